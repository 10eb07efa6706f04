/*
 * Holds a list of codings, created empty by the constructor.
 */
package com.prirorel.FHIRMessageHandler;

import java.util.ArrayList;

public class Type {
    public ArrayList<Coding> coding;

    public Type() {
        coding = new ArrayList<>();
    }

}
