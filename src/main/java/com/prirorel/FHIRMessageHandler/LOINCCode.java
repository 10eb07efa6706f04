/*
 * Three fixed LOINC code strings, referenced by name instead of repeating the literals.
 */
package com.prirorel.FHIRMessageHandler;

public class LOINCCode {

    public static final String HEARTRATE_CODE = "8867-4";
    public static final String SPO2_CODE = "59408-5";
    public static final String THINKMD_TEMPERATURE_CODE = "8310-5";
}
