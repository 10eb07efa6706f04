/*
 * Holds a list of codings, created empty with each new object.
 */
package com.prirorel.FHIRMessageHandler;

import java.util.ArrayList;

//Loinc code
public class Code {
    public ArrayList<Coding> coding = new ArrayList<>();
}
