package com.prirorel.FHIRMessageHandler;

/**
 * One requested test of a RequestInfo.
 */
public class Test {
}
