/*
 * Recovery status: none, recovered, or not recovered.
 */
package com.prirorel.fedlib;

public enum RecoveryData {
	NONE, RECOVERED, NOT_RECOVERED;
}
