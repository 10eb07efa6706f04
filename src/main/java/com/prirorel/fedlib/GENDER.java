/*
 * Package-private gender choice that includes an UNKNOWN value.
 */
package com.prirorel.fedlib;

enum GENDER {
    MALE,
    FEMALE,
    UNKNOWN
}
