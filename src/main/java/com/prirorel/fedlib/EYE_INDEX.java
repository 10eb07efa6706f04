/*
 * Names an eye as left or right, or as UNKNOWN.
 */
package com.prirorel.fedlib;

public enum EYE_INDEX {
    UNKNOWN,
    LEFT,
    RIGHT
};
