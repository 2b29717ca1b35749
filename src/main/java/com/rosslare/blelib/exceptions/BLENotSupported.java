/*
 * Checked exception that tests expect from scan when LE is unsupported.
 */
package com.rosslare.blelib.exceptions;

public class BLENotSupported extends Exception {
    public BLENotSupported(String message) {
        super(message);
    }
}
