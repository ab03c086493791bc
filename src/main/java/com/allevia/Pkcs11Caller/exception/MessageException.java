/*
 * Checked exception that carries only a text message, no cause.
 */
package com.allevia.Pkcs11Caller.exception;

public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }
}
