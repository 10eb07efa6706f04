/*
 * Enumerates the biometric modalities, with UNKNOWN as its first constant.
 */
package com.prirorel.fedlib;

public enum BIOMETRIC_TYPE {
    UNKNOWN,
    FACE,
    FINGER,
    IRIS}
