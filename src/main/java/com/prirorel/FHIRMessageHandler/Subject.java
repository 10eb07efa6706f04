/*
 * Patient reference wrapping one Identifier, which the constructor creates.
 */
package com.prirorel.FHIRMessageHandler;

//patient reference
public class Subject {
    public Identifier identifier;

    public Subject() {
        identifier = new Identifier();
    }
}
