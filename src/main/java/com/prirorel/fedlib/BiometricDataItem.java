/*
 * One biometric sample: image bytes, template and type, starting as UNKNOWN.
 */
package com.prirorel.fedlib;

public class BiometricDataItem {
    public byte[] mImageData = null;
    public BiometricTemplate mImageTemplate = null;
    public BIOMETRIC_TYPE mBiometricType = BIOMETRIC_TYPE.UNKNOWN;
}
