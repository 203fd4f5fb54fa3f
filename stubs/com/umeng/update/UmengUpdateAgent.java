/*
 * Stand-in for the update service's client, which no registry serves: its update server can't be
 * had here, so a check always finds no update and only logs that.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    private static final String TAG = "UmengUpdateAgent";
    private static boolean updateOnlyWifi = true;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void update(Context context) {
        Log.i(TAG, "No update found for " + context.getPackageName() + " (only on Wi-Fi: " + updateOnlyWifi + ")");
    }
}
