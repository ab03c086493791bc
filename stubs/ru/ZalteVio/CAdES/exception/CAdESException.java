// Stand-in for the CryptoPro CAdES exception (ru.CryptoPro.CAdES.exception.CAdESException): a message, a cause and an error code.
package ru.ZalteVio.CAdES.exception;

public class CAdESException extends Exception {
    private final int errorCode;

    public CAdESException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public CAdESException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
