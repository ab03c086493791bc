/*
 * Callback that turns a CAdESVerifyResponse into a caller-chosen result and may throw checked
 * exceptions.
 */
package com.allevia.cms;

@FunctionalInterface
public interface CAdESVerifyCallback<T> {
    T process(CAdESVerifyResponse response) throws Exception;
}
