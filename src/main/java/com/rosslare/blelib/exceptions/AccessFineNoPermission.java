/*
 * Checked exception whose message names the missing permission, as tests check.
 */
package com.rosslare.blelib.exceptions;

public class AccessFineNoPermission extends Exception {
    public AccessFineNoPermission(String message) {
        super(message);
    }
}
