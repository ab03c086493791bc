/*
 * Plain mutable holder pairing a request string with an alias; both fields are public and start as
 * null.
 */
package com.allevia.IHelper;

public class WrapperJson {
    public String request;
    public String alias;
}
