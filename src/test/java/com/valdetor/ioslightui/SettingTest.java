/*
 * Robolectric tests of the settings tab's speaker rename and shutdown timer. Each test connects a
 * speaker or deliberately doesn't, opens the tab, and works the dialog or the time picker. The
 * commands the speaker received are then compared with command(...) through lastCommand() and
 * speakerLog(). Where the app must refuse input, the size of the speaker log is compared before
 * and after, to show that nothing was sent.
 */
package com.valdetor.ioslightui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTestCase {

    /**
     * Opens the rename dialog and types the name without pressing a button, so the caller chooses
     * to confirm or cancel.
     */
    private Dialog rename(String name) {
        activity.findViewById(R.id.Setting_Rename_Button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_dialog_input)).setText(name);
        return dialog;
    }

    @Test
    public void renameSendsTheNamePaddedToSevenBytes() {
        connectSpeaker();
        click(R.id.bluetoothsetting_textview);
        Dialog dialog = rename("Lamp");
        dialog.findViewById(R.id.edit_dialog_positive).performClick();
        byte[] payload = new byte[57];
        payload[0] = 3;
        System.arraycopy("Lamp   ".getBytes(), 0, payload, 1, 7);
        assertEquals(command(4, 0x80, 0, 0, Arrays.toString(payload)), lastCommand());
        // A confirmed rename closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void renameRefusesLongNamesAndCancelOnlyShowsAMessage() {
        connectSpeaker();
        click(R.id.bluetoothsetting_textview);
        int sent = speakerLog().size();
        // A name of 57 characters, the payload's full length, is refused.
        char[] name = new char[57];
        Arrays.fill(name, 'a');
        rename(new String(name)).findViewById(R.id.edit_dialog_positive).performClick();
        assertTrue(showsMessage("The name is too long"));
        rename("Lamp").findViewById(R.id.edit_dialog_negative).performClick();
        assertTrue(showsMessage("Rename cancelled"));
        // An unchanged log size proves that neither the refused name nor the cancelled dialog sent
        // anything.
        assertEquals(sent, speakerLog().size());
    }

    @Test
    public void renameWithoutSpeakerShowsTheError() {
        click(R.id.bluetoothsetting_textview);
        activity.findViewById(R.id.Setting_Rename_Button).performClick();
        assertTrue(noSpeakerDialogShown());
    }

    /** Scrolls the view onto the screen, as a person would before tapping it, and checks it shows whole. */
    private View scrolledTo(int id) {
        View view = activity.findViewById(id);
        // immediate=true asks the scrolling parents to move without animating, so idle() is enough
        // for the view to settle.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        Rect visible = new Rect();
        assertTrue(view.getGlobalVisibleRect(visible));
        // Width and height are compared as one "WxH" string, so a clipped view fails with both
        // sizes in the message.
        assertEquals(view.getWidth() + "x" + view.getHeight(), visible.width() + "x" + visible.height());
        return view;
    }

    /** Picks the current time plus some minutes, from the clock read just now, taps set and gives the time picked. */
    private String setTimerIn(int minutes) {
        TimePicker picker = (TimePicker) activity.findViewById(R.id.clock_close_time);
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        // Calendar.add rolls over hours and days, so a negative minute count, as at 00:00, gives
        // the previous day's 23:59.
        picker.setCurrentMinute(time.get(Calendar.MINUTE));
        picker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
        scrolledTo(R.id.setting_Time_Close_Button).performClick();
        // The returned time is not zero-padded (9:05 becomes "9:5"), matching how the caller joins
        // the picker's hour and minute.
        return time.get(Calendar.HOUR_OF_DAY) + ":" + time.get(Calendar.MINUTE);
    }

    /** Leaves the settings tab, opens it again and gives its timer label. */
    private String reopenedLabel() {
        // Leaving and reopening the tab makes the label come from what the tab restores when it
        // opens, not from text set in place.
        click(R.id.bluetoothlink_textview);
        click(R.id.bluetoothsetting_textview);
        return ((TextView) activity.findViewById(R.id.timer_set_text)).getText().toString();
    }

    @Test
    public void timerSendsTheDelayAndCancelResetsIt() {
        connectSpeaker();
        click(R.id.bluetoothsetting_textview);
        TextView label = (TextView) activity.findViewById(R.id.timer_set_text);
        setTimerIn(120);
        // 120 minutes is 7200 s, sent as both arguments.
        assertEquals(command(4, 0x81, 7200, 7200, "[]"), lastCommand());
        assertEquals("02:00 until shutdown", label.getText().toString());
        // A minute ago is 23:59 away; reopened, the page shows it and the picker the time picked.
        String picked = setTimerIn(-1);
        // One minute before now is 23 h 59 min ahead: 23 × 3600 + 59 × 60 = 86340 s.
        assertEquals(command(4, 0x81, 86340, 86340, "[]"), lastCommand());
        assertEquals("23:59 until shutdown", reopenedLabel());
        TimePicker picker = (TimePicker) activity.findViewById(R.id.clock_close_time);
        assertEquals(picked, picker.getCurrentHour() + ":" + picker.getCurrentMinute());
        scrolledTo(R.id.setting_Time_Concel_Button).performClick();
        // Cancelling sends command 132 (0x84) with no delay.
        assertEquals(command(4, 132, 0, 0, "[]"), lastCommand());
        assertEquals("No shutdown timer", ((TextView) activity.findViewById(R.id.timer_set_text)).getText().toString());
        assertEquals("No shutdown timer", reopenedLabel());
        int sent = speakerLog().size();
        // Picking the current time is refused and sends nothing.
        setTimerIn(0);
        assertTrue(showsMessage("Pick a time other than now"));
        assertEquals(sent, speakerLog().size());
    }
}
