/*
 * Access levels with int values from NONE 0 to CUSTODIAN 4.
 */
package com.prirorel.fedlib;

public enum ReadWritePermission {
	NONE(0), EXPIRED(1), READ(2), WRITE(3), CUSTODIAN(4);
	public final int value;
	ReadWritePermission(int value) {
		this.value = value;
	}
}
