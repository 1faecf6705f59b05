/*
 * Stand-in for the Facebook SDK 3 com.facebook.SessionLoginBehavior: the one behaviour the app asks for.
 */
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
