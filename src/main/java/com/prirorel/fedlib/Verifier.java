package com.prirorel.fedlib;

/**
 * Who verified a vaccination.
 */
public class Verifier {
    public String name;

    public void setName(String name) { this.name = name; }
}
