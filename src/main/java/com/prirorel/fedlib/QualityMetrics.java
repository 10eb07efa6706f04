/*
 * Holds confidence, quality, age and sharpness readings, each -1 until set, and a gender starting
 * UNKNOWN.
 */
package com.prirorel.fedlib;

public class QualityMetrics {
	public float mConfidence = -1;
	public float mQuality = -1;
	public int mAge = -1;
	public int mSharpness = -1;

	public GENDER mGender;
	
	public QualityMetrics() {
		mGender = GENDER.UNKNOWN;
	}
	
	public void setMale() {
		mGender = GENDER.MALE;
	}
	
	public void setFeMale() {
		mGender = GENDER.FEMALE;
	}
}
