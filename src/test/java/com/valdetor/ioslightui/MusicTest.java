/*
 * Robolectric tests of the music tab, run against a media store that the test supplies itself.
 * MediaProvider answers every media-store query with the static `rows` cursor, which beforeStart
 * builds anew for each test, or leaves null for tests whose names start with "withoutSongs". Each
 * song row points at a file in a temporary folder and has ShadowMediaPlayer info registered for
 * it, so the app can scan, list and play it. The tests then drive the activity through the list,
 * its buttons, broadcasts, media keys, the volume popup, call state and audio focus, and check the
 * player, the notification and `MainActivity.play_id`.
 */
package com.valdetor.ioslightui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MusicTest extends AppTestCase {
    /**
     * Song files are created under this folder, so every path in the cursor is a real location
     * that is removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Lets beforeStart pick the fixture from the running test method's name.
     */
    @Rule
    public TestName name = new TestName();
    /**
     * Robolectric builds the MediaProvider instance, not the test, so the provider can reach the
     * test's rows only through this static field; beforeStart sets it again for every test.
     */
    private static MatrixCursor rows;

    /** The media store's audio table, served from rows that each test makes. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection, arguments and sort order are all ignored, so the app sees
            // every column in the order beforeStart declares, and the rows in insertion order,
            // whatever it asks for.
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Read-only: inserts, deletes and updates change nothing and report nothing changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Adds one row to `rows`; with exists false the row still points at a path, but no file is
     * created there.
     */
    private void song(String title, long size, boolean exists) throws IOException {
        File file = new File(folder.getRoot(), title + ".mp3");
        if (exists) {
            file.createNewFile();
        }
        // Registers the path with ShadowMediaPlayer as 180000 ms long with no preparation delay,
        // so a player given this path can be prepared; 180000 ms is the "03:00" that the list
        // shows.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Values follow the column order declared in beforeStart; the _ID is the row count plus
        // one, so the four songs get ids 1 to 4.
        rows.addRow(new Object[]{rows.getCount() + 1, title + ".mp3", title, 180000, "Artist " + title,
                "Album", 2020, "audio/mpeg", size, file.getPath()});
    }

    @Override
    void beforeStart() {
        // Without songs, the media store answers no cursor at all.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        if (name.getMethodName().startsWith("withoutSongs")) {
            rows = null;
            return;
        }
        // This column order must match the value order that song() writes.
        rows = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA});
        try {
            // Small is exactly 1,000,000 bytes and Missing has no file, so only One (1.5 MB) and
            // Two (3 MB) are expected in the list, in that order; the tests refer to them as
            // positions 0 and 1.
            song("Small", 1000 * 1000, true);
            song("Missing", 3000000, false);
            song("One", 1500000, true);
            song("Two", 3000000, true);
        } catch (IOException e) {
            // beforeStart declares no checked exceptions, so a failed file creation is rethrown as
            // an AssertionError and fails the test.
            throw new AssertionError(e);
        }
    }

    /** Waits for the scan that onCreate starts, then opens the music tab. */
    private ListView openMusic() throws InterruptedException {
        // Polls at most 100 times, 20 ms apart (about 2 s), until the two playable songs are in
        // musicList; when rows is null no songs can come, so it doesn't wait at all.
        for (int i = 0; i < 100 && rows != null && activity.musicList.size() < 2; i++) {
            Thread.sleep(20);
        }
        // This pause and idle() always run, even after an early loop exit, so that main-looper
        // work queued after the list filled is processed before the tab opens.
        Thread.sleep(50);
        idle();
        click(R.id.bluemusic_textview);
        // The list is looked up only after the tab click; findViewById gives null if that id is
        // not in the view tree.
        return (ListView) activity.findViewById(R.id.fragment_music_listView);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the notification that was posted with id 0 and no tag; with none posted this is
        // null, and the callers then fail with a NullPointerException.
        return shadowOf(manager).getNotification(0);
    }

    private String notificationText(int id) {
        // Inflates the notification's RemoteViews against the activity so its text views can be
        // read like ordinary views.
        View view = notification().contentView.apply(activity, null);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private boolean playing() {
        // False, not an error, before any player has been created.
        return activity.mMediaPlayer != null && activity.mMediaPlayer.isPlaying();
    }

    @Test
    public void libraryListsExistingFilesOverOneMegabyte() throws Exception {
        ListView list = openMusic();
        // Four rows in the cursor but two in the list; see the fixture in beforeStart.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("One", ((TextView) row.findViewById(R.id.music_list_item_name)).getText().toString());
        // Duration 180000 ms is 180 s, shown as minutes and seconds: 03:00.
        assertEquals("03:00", ((TextView) row.findViewById(R.id.music_list_item_time)).getText().toString());
        assertTrue(activity.findViewById(R.id.music_play).isEnabled());
        assertTrue(activity.findViewById(R.id.music_foward).isEnabled());
    }

    @Test
    public void playbackPlaysInOrderWithWrapAroundAndNotification() throws Exception {
        ListView list = openMusic();
        // Position 1 is "Two".
        list.performItemClick(null, 1, 1);
        idle();
        assertTrue(playing());
        assertEquals("Two", notificationText(R.id.notification_title));
        assertEquals("Artist Two", notificationText(R.id.notification_text));
        View row = list.getAdapter().getView(1, null, list);
        // The playing row is drawn with the selection colour.
        assertEquals(activity.getResources().getColor(R.color.muaic_item_select),
                ((ColorDrawable) row.findViewById(R.id.music_list_item_bg_layout).getBackground()).getColor());
        // With two songs, forward from position 1 wraps to 0: 1 + 1 = 2, which is past the end.
        click(R.id.music_foward);
        assertEquals(0, MainActivity.play_id);
        assertEquals("One", notificationText(R.id.notification_title));
        // Rewind from position 0 wraps back to the last song, 1.
        click(R.id.music_rewind);
        assertEquals(1, MainActivity.play_id);
        // The play button toggles between pause and resume; the song does not change.
        click(R.id.music_play);
        assertFalse(playing());
        click(R.id.music_play);
        assertTrue(playing());
        assertEquals(1, MainActivity.play_id);
        click(R.id.music_play);
        MediaPlayer paused = activity.mMediaPlayer;
        click(R.id.music_foward);
        // Skipping while paused releases the paused player (the shadow's END state) rather than
        // reusing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
    }

    @Test
    public void notificationButtonsDriveThePlayer() throws Exception {
        openMusic();
        // Nothing is playing yet, so this action with FLAG 1 starts the first song, position 0.
        activity.sendBroadcast(new Intent("com.valdetor.pause.broadcast").putExtra("FLAG", 1));
        idle();
        assertTrue(playing());
        assertEquals(0, MainActivity.play_id);
        activity.sendBroadcast(new Intent("com.valdetor.next.broadcast").putExtra("FLAG", 2));
        idle();
        assertEquals(1, MainActivity.play_id);
        // This action with FLAG 3 moves back from position 1 to 0.
        activity.sendBroadcast(new Intent("com.valdetor.broadcast").putExtra("FLAG", 3));
        idle();
        assertEquals(0, MainActivity.play_id);
        // While playing, the FLAG 1 action pauses.
        activity.sendBroadcast(new Intent("com.valdetor.pause.broadcast").putExtra("FLAG", 1));
        idle();
        assertFalse(playing());
    }

    @Test
    public void speakerMediaKeyPlaysTheNextSongOncePerPress() throws Exception {
        connectSpeaker();
        openMusic();
        // One key press arrives as a down event and an up event; play_id ending at 0, not 1, shows
        // only one of them advanced from "nothing playing" to the first song.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_NEXT)));
            idle();
        }
        assertTrue(playing());
        assertEquals(0, MainActivity.play_id);
    }

    @Test
    public void volumePopupSetsTheSpeakerVolume() throws Exception {
        connectSpeaker();
        activity.Volume = 12;
        // The popup opens only with a speaker connected; without one the test further down gets
        // the no-speaker dialog instead.
        click(R.id.push_volue_sound_image);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        SeekBar bar = (SeekBar) popup.getContentView().findViewById(R.id.pop_sound_seekbar);
        // The seek bar spans 0 to 31 and starts at the activity's current Volume, 12.
        assertEquals(31, bar.getMax());
        assertEquals(12, bar.getProgress());
        bar.setProgress(20);
        ((ShadowSeekBar) Shadow.extract(bar)).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        // BluzManager.setVolume logs this line, so its presence shows the value reached the
        // speaker.
        assertTrue(speakerLog().contains("setVolume volume=20"));
        // After idle(), Volume also holds the new value, 20.
        assertEquals(20, activity.Volume);
    }

    @Test
    public void withoutSongsOrSpeakerPlayAndVolumeShowErrors() throws Exception {
        openMusic();
        // rows is null for this test, so the scan finds nothing and the app reports it.
        assertEquals("No music", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.musicList.size());
        assertFalse(activity.findViewById(R.id.music_play).isEnabled());
        activity.sendBroadcast(new Intent("com.valdetor.pause.broadcast").putExtra("FLAG", 1));
        assertTrue(showsMessage("No music"));
        click(R.id.push_volue_sound_image);
        assertTrue(noSpeakerDialogShown());
    }

    @Test
    public void callsAndFocusLossPauseTheMusic() throws Exception {
        ListView list = openMusic();
        // Plays position 0, "One".
        list.performItemClick(null, 0, 0);
        idle();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call reaches the app through the PhoneStateListener it registered, which
        // pauses playback.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertFalse(playing());
        // Starting the player directly, outside the app's controls, gives the focus changes below
        // something to pause.
        activity.mMediaPlayer.start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener of the app's latest audio-focus request stands in for the system's focus
        // callbacks.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(playing());
        // Gain after a transient loss starts only music that the loss paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(playing());
        activity.mMediaPlayer.start();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());
        // Destroying the activity must unregister its call-state listener; LISTEN_NONE shows
        // nothing is still listened for.
        controller.pause().stop().destroy();
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
    }
}
