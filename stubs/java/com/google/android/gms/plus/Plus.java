/*
 * Stand-in for Google Play services' com.google.android.gms.plus.Plus: the people API the app calls.
 */
package com.google.android.gms.plus;

public final class Plus {
    public static final People PeopleApi = new People();

    private Plus() {}
}
