/*
 * Checks the link tab's device list and the connect and disconnect flows. It covers one row per
 * speaker, each row's state text, the switch to the music tab after connecting, and the lamp query
 * that the speaker answers. It also checks that a disconnect brings the link tab back, either at
 * once or on resume.
 */
package com.valdetor.ioslightui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkTest extends AppTestCase {

    private String row(int position, int textId) {
        ListView list = (ListView) activity.findViewById(R.id.scan_listView);
        // Builds a fresh row from the adapter with no view to reuse, so the text reflects the
        // current state.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(textId)).getText().toString();
    }

    @Test
    public void discoveryListsEachSpeakerOnceWithItsState() {
        found("00:11:22:33:44:55", "Speaker A");
        found("00:11:22:33:44:66", "Speaker B");
        // A second find of the same address adds no row.
        found("00:11:22:33:44:55", "Speaker A");
        ListView list = (ListView) activity.findViewById(R.id.scan_listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Speaker A", row(0, android.R.id.text1));
        assertEquals("Speaker B", row(1, android.R.id.text1));
        assertEquals("Not connected", row(1, android.R.id.text2));
    }

    @Test
    public void tapConnectsAndTheSpeakerAnswersTheLampQuery() {
        found("00:11:22:33:44:55", "Speaker A");
        // These non-default values are set before connecting, so the assertions below prove that
        // the speaker's answer overwrote them.
        activity.mColor = Color.RED;
        activity.Progress = 7;
        activity.isCheck = 81;
        ListView list = (ListView) activity.findViewById(R.id.scan_listView);
        list.performItemClick(null, 0, 0);
        // Read before idle: the connecting state shows until the queued work runs.
        assertEquals("A2DP connecting", row(0, android.R.id.text2));
        idle();
        assertTrue(shownTab() instanceof MusicFragment);
        assertEquals("music", title());
        assertTrue(speakerLog().toString().contains("setSystemTime time="));
        // command(3, 0x82, 0, 0, "[]") is the lamp query sent after connecting.
        assertTrue(speakerLog().contains(command(3, 0x82, 0, 0, "[]")));
        // The speaker's lamp is off after power-on: colour 0, brightness 0, custom mode 80.
        assertEquals(Color.BLACK, activity.mColor);
        assertEquals(0, activity.Progress);
        assertEquals(80, activity.isCheck);
        click(R.id.bluetoothlink_textview);
        assertEquals("A2DP connected", row(0, android.R.id.text2));
        // The speaker keeps its lamp across connections: yellow in auto mode comes back.
        click(R.id.bluetoothlamp_textview);
        activity.findViewById(R.id.mycolor_button_03).performClick();
        click(R.id.burner_auto_control);
        disconnectSpeaker();
        // The same speaker is still row 0, so this tap reconnects it.
        tapDevice(0);
        int yellow = activity.getResources().getColor(R.color.yellow);
        assertEquals(yellow, activity.mColor);
        // Brightness stays 0 because only a preset colour and auto mode were set.
        assertEquals(0, activity.Progress);
        assertEquals(81, activity.isCheck);
        click(R.id.bluetoothlamp_textview);
        assertEquals(yellow, ((ColorPicker) activity.findViewById(R.id.push_burner_colorpicker)).getColor());
    }

    @Test
    public void confirmedDisconnectBringsTheLinkTabBack() {
        connectSpeaker();
        disconnectSpeaker();
        // The static manager is cleared on disconnect.
        assertNull(MainActivity.mBluzManager);
        assertEquals("A2DP disconnected", row(0, android.R.id.text2));
        assertTrue(shownTab() instanceof ScanFragment);
    }

    @Test
    public void disconnectWhilePausedShowsTheLinkTabOnResume() {
        connectSpeaker();
        controller.pause();
        // The disconnect arrives while the activity is paused, and the tab switch waits until
        // resume.
        activity.getBluzConnector().disconnect(activity.getBluzConnector().getConnectedDevice());
        idle();
        assertTrue(shownTab() instanceof MusicFragment);
        controller.resume();
        idle();
        assertTrue(shownTab() instanceof ScanFragment);
        assertEquals("link", title());
        // The music tab was the current one before: a tap must open it again.
        click(R.id.bluemusic_textview);
        assertTrue(shownTab() instanceof MusicFragment);
    }
}
