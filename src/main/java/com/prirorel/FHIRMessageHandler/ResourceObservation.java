package com.prirorel.FHIRMessageHandler;

/**
 * A FHIR Observation: one measured value with its LOINC code.
 */
public class ResourceObservation {
    public String resourceType = "Observation";
    public String status;
    public Code code = new Code();
    public String effectiveDateTime;
    public ValueQuantity valueQuantity = new ValueQuantity();
}
