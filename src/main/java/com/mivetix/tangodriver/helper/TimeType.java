/*
 * Declares two constants, Start and End, with no fields or behavior of their own.
 */
package com.mivetix.tangodriver.helper;

public enum TimeType {
    Start,
    End
}
