/*
 * Drives the lamp and on/off tabs and the colour picker, then checks the exact lamp commands that
 * reach BluzManager. arg1 carries the colour with its bytes in red, blue, green order. arg2
 * carries the brightness in its high byte and the mode in its low byte: 80 for custom and 81 for
 * auto. Without a speaker, each control must show the error dialog and send nothing.
 */
package com.valdetor.ioslightui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LampTest extends AppTestCase {

    private void touch(ColorPicker picker, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // ColorPicker acts on the down event only; the up event just ends the gesture.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void ringAndBrightnessTouchesSendTheLampCommand() {
        connectSpeaker();
        click(R.id.bluetoothlamp_textview);
        ColorPicker picker = (ColorPicker) activity.findViewById(R.id.push_burner_colorpicker);
        float width = picker.getWidth();
        float ring = Math.min(width, picker.getHeight() * 5f / 6f);
        // Matches ColorPicker's ringRadius: (ring - ring / 8) / 2 = 7 * ring / 16.
        float radius = ring * 7f / 16f;
        // 120 degrees clockwise from the right is pure green, sent as red, blue, green: 0x0000FF.
        touch(picker, width / 2 - radius / 2, ring / 2 + radius * (float) Math.sqrt(3) / 2);
        assertEquals(command(4, 0x83, 0x0000FF, 80, "[]"), lastCommand());
        // x at the right edge clamps to full brightness. y halfway between the ring's bottom and
        // the view's bottom falls inside the bar. The expected arg2 is 255 << 8 | 80 = 0xFF50.
        touch(picker, width, (ring + picker.getHeight()) / 2);
        assertEquals(command(4, 0x83, 0, 255 << 8 | 80, "[]"), lastCommand());
        // The brightness command carries colour 0 in arg1, and the activity's mColor must also be
        // 0.
        assertEquals(0, activity.mColor);
    }

    @Test
    public void presetsAndAutoMode() {
        connectSpeaker();
        click(R.id.bluetoothlamp_textview);
        activity.findViewById(R.id.mycolor_button_04).performClick();
        // gree is #4CD964: red 0x4C, blue 0x64, green 0xD9.
        assertEquals(command(4, 0x83, 0x4C64D9, 80, "[]"), lastCommand());
        activity.findViewById(R.id.burner_auto_control).performClick();
        // Switching to auto resends the same colour with mode 81.
        assertEquals(command(4, 0x83, 0x4C64D9, 81, "[]"), lastCommand());
        int sent = speakerLog().size();
        activity.findViewById(R.id.mycolor_button_01).performClick();
        // In auto mode a preset tap sends nothing and only shows the message.
        assertEquals(sent, speakerLog().size());
        assertTrue(showsMessage("Auto mode is on: switch to custom to pick a colour"));
        activity.findViewById(R.id.burner_custem_control).performClick();
        // Back in custom mode the command carries 0xFF0000, which is pure red in red, blue, green
        // order, not the earlier gree preset.
        assertEquals(command(4, 0x83, 0xFF0000, 80, "[]"), lastCommand());
    }

    @Test
    public void presetWithoutSpeakerShowsTheError() {
        click(R.id.bluetoothlamp_textview);
        activity.findViewById(R.id.mycolor_button_02).performClick();
        assertTrue(noSpeakerDialogShown());
        assertTrue(speakerLog().isEmpty());
    }

    @Test
    public void toggleSendsOnAndOffAndSwapsTheBulb() {
        // The speaker's lamp is off after power-on: it answers black with brightness 0.
        connectSpeaker();
        int sent = speakerLog().size();
        click(R.id.bluetoothoff_on_textview);
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.lightbutton);
        ImageView bulb = (ImageView) activity.findViewById(R.id.light_Open_imageView);
        assertEquals(R.drawable.light_off_image, shadowOf(bulb.getDrawable()).getCreatedFromResId());
        assertFalse(toggle.isChecked());
        // Opening the on/off tab sends nothing, and the toggle and bulb show the off state that
        // the speaker reported.
        assertEquals(sent, speakerLog().size());
        toggle.performClick();
        // 131 is 0x83, the same lamp command. Turning on sends brightness 255 with mode 80 as
        // 0xFF50, and turning off sends 0x0050.
        assertEquals(command(4, 131, 0, 0xFF50, "[]"), lastCommand());
        assertEquals(R.drawable.light_on_image, shadowOf(bulb.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        assertEquals(command(4, 131, 0, 0x0050, "[]"), lastCommand());
        assertEquals(R.drawable.light_off_image, shadowOf(bulb.getDrawable()).getCreatedFromResId());
        // Back on the tab, the lamp still shows off and nothing is sent.
        sent = speakerLog().size();
        click(R.id.bluetoothsetting_textview);
        click(R.id.bluetoothoff_on_textview);
        assertFalse(((ToggleButton) activity.findViewById(R.id.lightbutton)).isChecked());
        assertEquals(sent, speakerLog().size());
    }

    @Test
    public void toggleWithoutSpeakerShowsTheError() {
        click(R.id.bluetoothoff_on_textview);
        activity.findViewById(R.id.lightbutton).performClick();
        assertTrue(noSpeakerDialogShown());
    }
}
