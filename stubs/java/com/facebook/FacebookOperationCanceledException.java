/*
 * Stand-in for the Facebook SDK 3 com.facebook.FacebookOperationCanceledException: the person
 * cancelled a login, permission prompt or dialog.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException() {
        super("canceled");
    }
}
