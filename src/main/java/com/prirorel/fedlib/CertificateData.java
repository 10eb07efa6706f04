package com.prirorel.fedlib;

import java.time.Instant;
import java.util.List;

/**
 * The vaccination certificate request sent to the server to be signed. Its issuance date is the
 * time it was made.
 */
public class CertificateData {
    public String nonTransferable;
    public CredentialSubject credentialSubject;
    public List<CertificateEvidence> evidence;
    public String issuer;
    public String issuanceDate = Instant.now().toString();

    public void setNonTransferable(String nonTransferable) { this.nonTransferable = nonTransferable; }

    public void setCredentialSubject(CredentialSubject credentialSubject) { this.credentialSubject = credentialSubject; }

    public CredentialSubject getCredentialSubject() { return credentialSubject; }

    public void setEvidence(List<CertificateEvidence> evidence) { this.evidence = evidence; }

    public List<CertificateEvidence> getEvidence() { return evidence; }

    public void setIssuer(String issuer) { this.issuer = issuer; }

    public String getIssuanceDate() { return issuanceDate; }
}
