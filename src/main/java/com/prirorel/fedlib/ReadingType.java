/*
 * Kinds of reading: none, or temperature.
 */
package com.prirorel.fedlib;

public enum ReadingType {
	NONE, TEMPERATURE;
}
