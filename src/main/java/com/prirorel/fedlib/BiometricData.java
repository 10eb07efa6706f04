/*
 * Holds a list of biometric items in a synchronized Vector.
 */
package com.prirorel.fedlib;

import java.util.Vector;

public class BiometricData {
    public Vector<BiometricDataItem> mBiometricData = new Vector<BiometricDataItem>();
}
