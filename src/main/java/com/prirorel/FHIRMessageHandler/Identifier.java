/*
 * Identifier with system, use and value strings; type starts as a fresh Type.
 */
package com.prirorel.FHIRMessageHandler;

public class Identifier {

    public String system;
    public String use;
    public String value;
    public Type type;

    public Identifier() {
        type = new Type();
    }
}
