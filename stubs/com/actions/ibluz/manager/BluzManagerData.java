/*
 * Replaces the speaker's SDK, which no registry serves: the listener types of BluzManager, which
 * stands in for the speaker.
 */
package com.actions.ibluz.manager;

public class BluzManagerData {

    public interface OnManagerReadyListener {
        void onReady();
    }

    public interface OnCustomCommandListener {
        void onReady(int type, int rgb, int status, byte[] data);
    }

    public interface OnGlobalUIChangedListener {
        void onModeChanged(int mode);

        void onVolumeChanged(int volume, boolean mute);

        void onEQChanged(int eqOn);

        void onBatteryChanged(int battery, boolean isCharging);
    }
}
