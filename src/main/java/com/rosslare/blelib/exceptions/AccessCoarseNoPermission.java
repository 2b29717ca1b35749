/*
 * Checked exception; tests expect scan to throw it without coarse location.
 */
package com.rosslare.blelib.exceptions;

public class AccessCoarseNoPermission extends Exception {
    public AccessCoarseNoPermission(String message) {
        super(message);
    }
}
