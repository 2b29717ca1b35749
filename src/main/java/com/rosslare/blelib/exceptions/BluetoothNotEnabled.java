/*
 * Checked exception that tests expect from scan while the adapter is off.
 */
package com.rosslare.blelib.exceptions;

public class BluetoothNotEnabled extends Exception {
    public BluetoothNotEnabled(String message) {
        super(message);
    }
}
