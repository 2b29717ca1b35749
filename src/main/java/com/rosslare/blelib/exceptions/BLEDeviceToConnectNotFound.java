/*
 * Checked exception that the tests expect from connect when given null.
 */
package com.rosslare.blelib.exceptions;

public class BLEDeviceToConnectNotFound extends Exception {
    public BLEDeviceToConnectNotFound(String message) {
        super(message);
    }
}
