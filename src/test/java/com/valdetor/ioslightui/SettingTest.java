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
        assertFalse(dialog.isShowing());
    }

    @Test
    public void renameRefusesLongNamesAndCancelOnlyShowsAMessage() {
        connectSpeaker();
        click(R.id.bluetoothsetting_textview);
        int sent = speakerLog().size();
        char[] name = new char[57];
        Arrays.fill(name, 'a');
        rename(new String(name)).findViewById(R.id.edit_dialog_positive).performClick();
        assertTrue(showsMessage("The name is too long"));
        rename("Lamp").findViewById(R.id.edit_dialog_negative).performClick();
        assertTrue(showsMessage("Rename cancelled"));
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
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        Rect visible = new Rect();
        assertTrue(view.getGlobalVisibleRect(visible));
        assertEquals(view.getWidth() + "x" + view.getHeight(), visible.width() + "x" + visible.height());
        return view;
    }

    /** Picks the current time plus some hours, from the clock read just now, and taps set. */
    private void setTimerIn(int hours) {
        TimePicker picker = (TimePicker) activity.findViewById(R.id.clock_close_time);
        Calendar now = Calendar.getInstance();
        picker.setCurrentMinute(now.get(Calendar.MINUTE));
        picker.setCurrentHour((now.get(Calendar.HOUR_OF_DAY) + hours) % 24);
        scrolledTo(R.id.setting_Time_Close_Button).performClick();
    }

    @Test
    public void timerSendsTheDelayAndCancelResetsIt() {
        connectSpeaker();
        click(R.id.bluetoothsetting_textview);
        TextView label = (TextView) activity.findViewById(R.id.timer_set_text);
        setTimerIn(2);
        assertEquals(command(4, 0x81, 7200, 7200, "[]"), lastCommand());
        assertEquals("02:00 until shutdown", label.getText().toString());
        scrolledTo(R.id.setting_Time_Concel_Button).performClick();
        assertEquals(command(4, 132, 0, 0, "[]"), lastCommand());
        assertEquals("No shutdown timer", label.getText().toString());
        int sent = speakerLog().size();
        setTimerIn(0);
        assertTrue(showsMessage("Pick a time other than now"));
        assertEquals(sent, speakerLog().size());
    }
}
