/*
 * Plain holder for a reference string and its display text.
 */
package com.prirorel.FHIRMessageHandler;

public class BasedOn {
    public String display;
    public String reference;
}
