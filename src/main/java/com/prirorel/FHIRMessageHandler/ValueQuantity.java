/*
 * Observation value as a nullable Float, with unit and system strings.
 */
package com.prirorel.FHIRMessageHandler;

//Observation value
public class ValueQuantity {

    public Float value;
    public String unit;
    public String system;
}
