/*
 * Names the three template kinds: UNKNOWN, NEURO and TECH5.
 */
package com.prirorel.fedlib;

public enum TEMPLATE_TYPE {
    UNKNOWN,
    NEURO,
    TECH5
}
