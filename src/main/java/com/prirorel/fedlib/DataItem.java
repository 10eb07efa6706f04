/*
 * Declares the common contract for record types built by DataFactory: conversion to and from a
 * map, metadata such as time, id and lock or upload flags, type-specific fields for images,
 * subjects, content, tests and vaccine barcodes, the backing document revision, and an attached
 * Proof.
 */
package com.prirorel.fedlib;

import com.cloudant.sync.documentstore.DocumentRevision;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties
public interface DataItem {

    /**
     * Together with fromMap, this is the map form used when records are built from or written as
     * documents.
     */
    public Map<String, Object> asMap();

    public void fromMap(Map<String, Object> map);

    public long getTime();

    public String getID();

    public Boolean getLocked();

    public Boolean getUploaded();

    public byte[] getmImage();

    public void setImageDataRecord(byte[] barrcode);

    public String getmSubject();

    public String getmContent();

    public String getmTestName();

    public String getmTestResult();

    public String  getEncounterID();

    public void setEncounterID(String eid);

    public String getmVaccineName_barcode();

    public DocumentRevision getDocumentRevision();

    public void setmVaccineName_barcode(String strVaccineName );

    public void setmDataType(DATA_TYPE DataType);

    public boolean isEditable();

    public void setmTestResult(String tr);

    public void setmTestName(String tn);

    /**
     * Pairs with setmDataType and uses the DATA_TYPE names that DataFactory also switches on.
     */
    public DATA_TYPE getmDataType();

    public void setmContent(String mTitle);

    public void setmSubject(String mInstructions);

    public void setProof(Proof mPoof);

    public Proof getProof();

    public void setmUploaded(boolean mUploaded);
    public void setmLocked(boolean mLocked);
}
