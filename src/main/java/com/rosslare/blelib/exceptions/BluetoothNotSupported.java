/*
 * Checked exception that tests expect from scan when no adapter is reported.
 */
package com.rosslare.blelib.exceptions;

public class BluetoothNotSupported extends Exception {
    public BluetoothNotSupported(String message) {
        super(message);
    }
}
