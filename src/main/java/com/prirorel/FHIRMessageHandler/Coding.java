package com.prirorel.FHIRMessageHandler;

/**
 * A FHIR Coding: a code in a code system.
 */
public class Coding {
    public String system;
    public String code;
    public String display;
}
