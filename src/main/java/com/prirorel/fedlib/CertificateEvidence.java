/*
 * Holds one dose's details: identifiers, URLs, vaccine data, validity bounds, its Verifier and
 * Facility. Everything except those two and the type list is a string.
 */
package com.prirorel.fedlib;

import java.util.List;

/**
 * One vaccination (dose) that a certificate attests.
 */
public class CertificateEvidence {
    public String id;
    public String feedbackUrl;
    public String infoUrl;
    public String certificateId;
    public List<String> type;
    public String batch;
    public String vaccine;
    public String manufacturer;
    public String effectiveStart;
    public String effectiveUntil;
    /**
     * Dose counts are kept as strings, so ordering or comparing doses means parsing them first.
     */
    public String dose;
    public String totalDoses;
    public Verifier verifier;
    public Facility facility;
    public String date;

    /**
     * Creates empty evidence; date stays null here as in the other constructor, until setDate
     * fills it.
     */
    public CertificateEvidence() {
    }

    /**
     * Sets every field except date. The type list is stored as passed, not copied, so later
     * changes made through the caller's list show here.
     */
    public CertificateEvidence(String id, String feedbackUrl, String infoUrl, String certificateId,
                               List<String> type, String batch, String vaccine, String manufacturer,
                               String effectiveStart, String effectiveUntil, String dose,
                               String totalDoses, Verifier verifier, Facility facility) {
        this.id = id;
        this.feedbackUrl = feedbackUrl;
        this.infoUrl = infoUrl;
        this.certificateId = certificateId;
        this.type = type;
        this.batch = batch;
        this.vaccine = vaccine;
        this.manufacturer = manufacturer;
        this.effectiveStart = effectiveStart;
        this.effectiveUntil = effectiveUntil;
        this.dose = dose;
        this.totalDoses = totalDoses;
        this.verifier = verifier;
        this.facility = facility;
    }

    public void setDate(String date) { this.date = date; }

    public Facility getFacility() { return facility; }
}
