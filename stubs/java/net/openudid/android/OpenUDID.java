/*
 * Stand-in for the OpenUDID library (net.openudid.android.OpenUDID): keeps one random device id in
 * the app's preferences, made on the first sync and read back on later ones.
 */
package net.openudid.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class OpenUDID {
    private static final String PREFS = "openudid_prefs";
    private static final String KEY = "openudid";

    /** The id after the last sync (null before any). */
    public static String id;

    public static void syncContext(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(KEY, null);
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY, value).commit();
        }
        id = value;
        Log.d("OpenUDID", "syncContext id=" + value);
    }
}
