/*
 * Top-level FHIR Bundle of type collection; entry starts empty so callers can append EntryObj
 * items directly.
 */
package com.prirorel.FHIRMessageHandler;

import java.util.ArrayList;

/**
 * Response data in FHIR format
 **/


public class ResponsInfo {

    public String resourceType = "Bundle";
    public String type = "collection";
    public ArrayList<EntryObj> entry;

    public ResponsInfo() {
        entry = new ArrayList<>();
    }
}
