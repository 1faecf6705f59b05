/*
 * Stand-in for the Facebook SDK 3 com.facebook.FacebookRequestError: the error the Graph server
 * answered a request with (code, type, message), also as an exception.
 */
package com.facebook;

public class FacebookRequestError {
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;
    private final FacebookServiceException exception;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        exception = new FacebookServiceException(this, errorMessage);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The stand-in's server gives no sub-codes. */
    public int getSubErrorCode() {
        return -1;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public FacebookException getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "{errorCode: " + errorCode + ", errorType: " + errorType + ", errorMessage: " + errorMessage + "}";
    }
}
