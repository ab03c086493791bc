// Stand-in for the CryptoPro CAdES exception (ru.CryptoPro.CAdES.exception.CAdESException): a message and a cause (the error code is not kept).
package ru.ZalteVio.CAdES.exception;

public class CAdESException extends Exception {
    public CAdESException(String message, int errorCode) {
        super(message);
    }

    public CAdESException(String message, Throwable cause, int errorCode) {
        super(message, cause);
    }
}
