/*
 * Immutable pair of a success flag and a text, fixed at construction and only read afterwards.
 */
package com.allevia;

public class Message {
    private final boolean status;
    private final String message;

    public Message(boolean status, String message) {
        this.status = status;
        this.message = message;
    }

    public boolean isStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
