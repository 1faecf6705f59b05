/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Status: the status code a
 * call on the stand-in services was answered with (0 is success).
 */
package com.google.android.gms.common.api;

/**
 * No isSuccess here, unlike Play services.
 */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
