/*
 * Mutable record of one log entry: level, message, optional stack trace, and a timestamp in epoch
 * milliseconds.
 */
package com.allevia.log;

import java.util.Date;

public class LogItem {
    public LogLevel level;
    public long time;
    public String message;
    public String stacktrace;

    public LogItem(LogLevel level, String message) {
        this.level = level;
        // Timestamped at construction.
        this.time = (new Date()).getTime();
        this.message = message;
    }

    public LogItem(LogLevel level, String message, String stacktrace) {
        this(level, message);
        this.stacktrace = stacktrace;
    }

    /**
     * Keeps a timestamp the caller supplies instead of the current time; stacktrace stays null.
     */
    public LogItem(LogLevel level, String message, long time) {
        this.level = level;
        this.time = time;
        this.message = message;
    }
}
