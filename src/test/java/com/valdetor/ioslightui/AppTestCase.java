/*
 * Base class for the Robolectric tests. Each test resets MainActivity's static state, powers the
 * speakers off, lets a subclass prepare data, and then builds MainActivity. The helpers act like a
 * user (tab clicks, list taps, dialog buttons) and drain the main looper after each action, so
 * posted work finishes before any assertion runs. Results are read back from the view tree, the
 * shown fragment, and the log lines tagged BluzManager, whose line format command() rebuilds.
 */
package com.valdetor.ioslightui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.actions.ibluz.manager.BluzManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity as the app does and plays the radio's part for the speakers. */
abstract class AppTestCase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startApp() {
        // Both are static in MainActivity and outlive one test.
        MainActivity.mBluzManager = null;
        MainActivity.play_id = -1;
        // The speakers keep their lamps while powered: no test finds another's lamp state.
        BluzManager.powerOffSpeakers();
        beforeStart();
        // setup() runs create, start, post-create, resume and visible, so the first tab is already
        // shown when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** What must be in place before the app starts, such as the media store's rows. */
    void beforeStart() {
    }

    Fragment shownTab() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper up to the current clock time, without moving
        // the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A speaker in range: the broadcast that discovery gets from the radio. */
    void found(String address, String name) {
        // getRemoteDevice returns equal devices for equal addresses, so a second find with the
        // same address is the same speaker.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    void tapDevice(int position) {
        ListView list = (ListView) activity.findViewById(R.id.scan_listView);
        // The row view is null and the id equals the position. ScanFragment's click handler reads
        // only the position.
        list.performItemClick(null, position, position);
        idle();
    }

    void connectSpeaker() {
        // Assumes the list is empty, so this speaker becomes row 0.
        found("00:11:22:33:44:55", "Lamp speaker");
        tapDevice(0);
    }

    /** Taps the connected speaker on the link tab and confirms the disconnect dialog. */
    void disconnectSpeaker() {
        click(R.id.bluetoothlink_textview);
        tapDevice(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** What the speaker stand-in received, as it logs it. */
    static List<String> speakerLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluzManager")) {
            lines.add(item.msg);
        }
        return lines;
    }

    static String lastCommand() {
        // Throws IndexOutOfBoundsException when nothing has been logged yet.
        return speakerLog().get(speakerLog().size() - 1);
    }

    static String command(int kind, int command, int arg1, int arg2, String data) {
        // For example, command(4, 0x83, 0x0000FF, 80, "[]") is the line expected for a green lamp
        // colour in custom mode, with the key built by BluzManager.buildKey.
        return "sendCustomCommand key=" + BluzManager.buildKey(kind, command) + " arg1=" + arg1
                + " arg2=" + arg2 + " data=" + data;
    }

    /** True when the no-speaker error dialog is the latest dialog shown. */
    static boolean noSpeakerDialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof SweetAlertDialog && dialog.isShowing()
                && "No speaker is connected".equals(((SweetAlertDialog) dialog).getContentText());
    }

    /** True when a message (AppMsg) with this text comes on the screen within 10 s; one shows at a time. */
    boolean showsMessage(String text) {
        // Checks 21 times in 500 ms steps and moves the looper clock 500 ms after each miss, so a
        // wait that fails advances the clock by 10.5 s.
        for (int waited = 0; waited <= 10000; waited += 500) {
            if (holdsText(activity.getWindow().getDecorView(), text)) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return false;
    }

    private static boolean holdsText(View view, String text) {
        // Searches the view tree depth-first for a TextView whose whole text matches exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holdsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
