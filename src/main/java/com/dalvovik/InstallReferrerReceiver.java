/*
 * Keeps the "referrer" extra from the last broadcast in a static field that GetReffererString
 * returns; it stays empty before any broadcast and when the extra is missing.
 */
package com.dalvovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = "InstallReferrerReceiver";

    private static String referrer = "";

    @Override
    public void onReceive (Context context, Intent intent) {

        referrer = intent.getStringExtra("referrer");

        if (referrer == null) {
            referrer = "";
        }
        Log.d(TAG, referrer);
    }

    public static String GetReffererString () {
        Log.d(TAG, "GetReffererString");
        Log.d(TAG, referrer);
        return referrer;
    }
}
