/*
 * Holds one DriverModel in a static field shared across the process; getDriver returns null until
 * setDriver is called.
 */
package com.mivetix.tangodriver.models;

public class StaticDriver {
    private static DriverModel mDriver;

    public static DriverModel getDriver() {
        return mDriver;
    }

    public static void setDriver(DriverModel mDriver) {
        StaticDriver.mDriver = mDriver;
    }
}
