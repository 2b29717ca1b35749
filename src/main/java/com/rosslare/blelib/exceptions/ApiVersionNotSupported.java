/*
 * Checked exception that carries only the message its caller passes in.
 */
package com.rosslare.blelib.exceptions;

public class ApiVersionNotSupported extends Exception {
    public ApiVersionNotSupported(String message) {
        super(message);
    }
}
