/*
 * Jackson-mapped request holding a list of tests, which starts as an empty list.
 */
package com.prirorel.FHIRMessageHandler;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * Request data in FHIR format
 **/

@JsonIgnoreProperties
public class RequestInfo {

    public ArrayList<Test> tests = new ArrayList<>();
}
