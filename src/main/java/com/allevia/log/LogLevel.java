/*
 * Severity levels; fromInteger clamps any integer into their range.
 */
package com.allevia.log;

public enum LogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR;

    public static LogLevel fromInteger(int level) {
        // Example: -1 gives DEBUG, 2 gives WARNING, 9 gives ERROR.
        return values()[Math.max(0, Math.min(level, values().length - 1))];
    }
}
