/*
 * Identifies each finger of both hands, plus an UNKNOWN value.
 */
package com.prirorel.fedlib;

public enum FINGER_INDEX {
    UNKNOWN   ,
    LEFTTHUMB,
    LEFTINDEX,
    LEFTMIDDLE,
    LEFTRING ,
    LEFTPINKY,

    RIGHTTHUMB,
    RIGHTINDEX,
    RIGHTMIDDLE,
    RIGHTRING ,
    RIGHTPINKY
}
