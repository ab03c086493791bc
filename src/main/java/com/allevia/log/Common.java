/*
 * Turns a throwable's full printed stack trace, causes included, into one string for logging.
 */
package com.allevia.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Common {
    public static String convertStackTraceToString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
