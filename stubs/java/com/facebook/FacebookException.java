/*
 * Stand-in for the Facebook SDK 3 com.facebook.FacebookException: any SDK failure.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
