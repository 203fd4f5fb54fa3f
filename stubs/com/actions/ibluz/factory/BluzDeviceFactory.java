/*
 * Replaces the speaker's SDK, which no registry serves: hands out the Bluetooth connector that
 * stands in for the speaker's link (BluzDevice).
 */
package com.actions.ibluz.factory;

import android.content.Context;

public class BluzDeviceFactory {

    public static IBluzDevice getDevice(Context context) {
        return new BluzDevice(context);
    }
}
