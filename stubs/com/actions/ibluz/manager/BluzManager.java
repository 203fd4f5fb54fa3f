/*
 * Replaces the speaker's SDK, which no registry serves, and stands in for the speaker: each
 * command it gets is written to android.util.Log under the tag "BluzManager" with its values,
 * so a run can read what the speaker received. Each speaker keeps, by its address, the lamp state
 * of its last lamp command (key 4, 0x83) while it stays powered, across connections, and answers
 * the lamp query (key 3, 0x82) with it; volume and mode changes are reported back. Every answer
 * is posted to the main thread.
 */
package com.actions.ibluz.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.actions.ibluz.factory.IBluzDevice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BluzManager {
    private static final String TAG = "BluzManager";
    /** The speaker's lamp after power-on: off (colour 0, brightness 0) in custom mode 0x50. */
    private static final int LAMP_OFF_STATUS = 0x50;
    /** Each powered speaker's lamp, colour and status, by the speaker's address. */
    private static final Map<String, int[]> lamps = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluzManagerData.OnCustomCommandListener customCommandListener;
    private BluzManagerData.OnGlobalUIChangedListener globalUIChangedListener;
    /** The connected speaker's lamp: colour, then status. */
    private final int[] lamp;

    public BluzManager(Context context, IBluzDevice device,
                       final BluzManagerData.OnManagerReadyListener listener) {
        Log.i(TAG, "connected to " + device.getConnectedDevice());
        String address = device.getConnectedDevice().getAddress();
        if (!lamps.containsKey(address)) {
            lamps.put(address, new int[] {0, LAMP_OFF_STATUS});
        }
        lamp = lamps.get(address);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReady();
            }
        });
    }

    /** Combines a kind (0 to 15) and a custom command (0x80 to 0xFF) into one key; -1 if out of range. */
    public static int buildKey(int kind, int command) {
        if (kind < 0 || kind > 0x0F || command < 0x80 || command > 0xFF) {
            return -1;
        }
        return kind << 8 | command;
    }

    public void sendCustomCommand(final int key, int arg1, int arg2, byte[] data) {
        Log.i(TAG, "sendCustomCommand key=" + key + " arg1=" + arg1 + " arg2=" + arg2
                + " data=" + Arrays.toString(data));
        if (key == buildKey(4, 0x83)) {
            lamp[0] = arg1;
            lamp[1] = arg2;
        } else if (key == buildKey(3, 0x82)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (customCommandListener != null) {
                        customCommandListener.onReady(key, lamp[0], lamp[1], new byte[0]);
                    }
                }
            });
        }
    }

    /** Powers every speaker off: each lamp is back to its power-on state at the next connection. */
    public static void powerOffSpeakers() {
        lamps.clear();
    }

    public void setSystemTime() {
        Log.i(TAG, "setSystemTime time=" + System.currentTimeMillis());
    }

    public void setForeground(boolean foreground) {
        Log.i(TAG, "setForeground foreground=" + foreground);
    }

    public void setMode(final int mode) {
        Log.i(TAG, "setMode mode=" + mode);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (globalUIChangedListener != null) {
                    globalUIChangedListener.onModeChanged(mode);
                }
            }
        });
    }

    public void setVolume(final int volume) {
        Log.i(TAG, "setVolume volume=" + volume);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (globalUIChangedListener != null) {
                    globalUIChangedListener.onVolumeChanged(volume, false);
                }
            }
        });
    }

    public void setOnCustomCommandListener(BluzManagerData.OnCustomCommandListener listener) {
        customCommandListener = listener;
    }

    public void setOnGlobalUIChangedListener(BluzManagerData.OnGlobalUIChangedListener listener) {
        globalUIChangedListener = listener;
    }

    public void release() {
        Log.i(TAG, "release");
        handler.removeCallbacksAndMessages(null);
        customCommandListener = null;
        globalUIChangedListener = null;
    }
}
