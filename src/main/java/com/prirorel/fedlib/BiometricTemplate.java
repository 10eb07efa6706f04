package com.prirorel.fedlib;

/**
 * A biometric template of a BiometricDataItem. Nothing in the app builds one yet.
 */
public class BiometricTemplate {
}
