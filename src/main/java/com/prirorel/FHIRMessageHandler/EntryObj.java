/*
 * One bundle entry; fullUrl starts empty and resource starts as a new observation.
 */
package com.prirorel.FHIRMessageHandler;

public class EntryObj {
    public String fullUrl;
    public ResourceObservation resource;

    public EntryObj() {
        fullUrl = "";
        resource = new ResourceObservation();
    }
}
