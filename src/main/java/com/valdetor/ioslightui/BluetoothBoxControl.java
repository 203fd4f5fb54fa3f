/*
 * Turns media-button presses from a Bluetooth speaker or headset into short text commands and
 * rebroadcasts them. Only the first key-down of a press is used. Each supported key code becomes
 * one of five command strings, sent under one fixed action with the string in the "command" extra.
 */
package com.valdetor.ioslightui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the speaker's media buttons (android.intent.action.MEDIA_BUTTON) and turns each key
 * press into the command broadcast that MainActivity's MusicControlBroadcast plays from.
 */
public class BluetoothBoxControl extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Each press sends a down and an up event, so only the first down counts.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        String command;
        // The headset hook key counts as play-pause. Any key other than the handled ones returns
        // with no broadcast.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                command = "play-pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                command = "play";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = "pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = "next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = "pre";
                break;
            default:
                return;
        }
        Intent commandIntent = new Intent("com.bluetooth.music.musicservicecommand");
        commandIntent.putExtra("command", command);
        context.sendBroadcast(commandIntent);
    }
}
