package com.prirorel.fedlib;

/**
 * One context (schema URL) of a vaccination certificate.
 */
public class CertificateContext {
    public String schema;

    public CertificateContext(String schema) {
        this.schema = schema;
    }

    public String getSchema() { return schema; }
}
