/*
 * Runs the app's one screen: five bottom tabs swap fragments into one container, a Bluetooth
 * connector drives connect and disconnect, and a local MediaPlayer plays audio files found on
 * external storage. onCreate sets the connector's listener. onConnected builds the BluzManager,
 * whose ready callback configures the device and asks for its colour and status; onDisconnected
 * releases it and returns to the scan screen. Notification buttons, media-command broadcasts, call
 * state and track completion all call playMusic, which shares musicList, play_id and mMediaPlayer.
 * Audio focus changes act on the player directly, and a single OnMusicStateChangleListener set
 * from outside receives scan and playback events.
 */
package com.valdetor.ioslightui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.devspark.appmsg.AppMsg;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements
        View.OnClickListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * The three action strings are registered for ControlBroadcast in onCreate and used as the
     * notification button actions in updateNotification. Each button's intent also carries its
     * FLAG value (1, 2 or 3), which ControlBroadcast switches on.
     */
    private static final String PAUSE_BROADCAST_NAME = "com.valdetor.pause.broadcast";
    /**
     * The value 1 is also playMusic's pause code, so onDisconnected and the phone listener pause
     * by calling playMusic(PAUSE_FLAG).
     */
    private static final int PAUSE_FLAG = 1;

    private static final String NEXT_BROADCAST_NAME = "com.valdetor.next.broadcast";
    private static final int NEXT_FLAG = 2;

    private static final String PRE_BROADCAST_NAME = "com.valdetor.broadcast";
    /**
     * Static, and non-null only from createBluzManager in onConnected until release in
     * onDisconnected or onDestroy. onResume and onPause use whether it is null to tell whether a
     * device is connected.
     */
    public static BluzManager mBluzManager;
    /**
     * Index into musicList of the current track. -1 means no track has been chosen, so the first
     * play, next or previous all start at index 0. Because it is static, the value stays when a
     * new activity instance is created.
     */
    public static int play_id = -1;
    private static final int PRE_FLAG = 3;
    /**
     * Filled by mOnCustomCommandListener from the high byte of the status word. isCheck takes the
     * low byte and mColor the decoded rgb.
     */
    public int Progress;
    /**
     * Written by the manager's onVolumeChanged callback with the volume the device reports.
     */
    public int Volume;
    public int select_Hour;
    public int select_Minute;
    public int mColor;

    public ArrayList<MusicData> musicList;
    public AudioManager mAudioManager;
    public ControlBroadcast mConrolBroadcast;
    public MediaPlayer mMediaPlayer;
    /**
     * Keeps 80 until the first status reply arrives, then holds the low byte of the status word.
     */
    public int isCheck = 80;
    /**
     * Index of the highlighted tab, 0 to 4. onClick ignores a tap on the tab recorded here and is
     * the only writer, so the fragment swaps done by onConnected, onDisconnected and onResume
     * leave it unchanged.
     */
    public int tabIndex;
    private ComponentName mBluetoothBoxControl;
    private ScanFragment scanFragment;
    private TextView linkText;
    private TextView musicText;
    private TextView LampText;
    private TextView offText;
    private TextView settingText;
    private TextView titleTextView;
    private OnMusicStateChangleListener musicStateChangleListener;
    private IBluzDevice mBluzConnector;
    /**
     * onPause clears it only while a manager exists. onDisconnected sets it back to true when it
     * was false, so that after a disconnect in the background onResume, now finding no manager,
     * swaps in scanFragment.
     */
    private boolean isForeground = true;
    private MusicControlBroadcast mMusicControlBroadcast;
    private boolean isExit;
    /**
     * Set only when a transient focus loss actually paused a playing player, and cleared on every
     * focus gain.
     */
    private boolean isPausedByFocusLoss;
    private MobliePhoneStateListener mPhoneStateListener;
    /**
     * Created on the main thread, so its messages run there. The scan thread posts one message
     * after filling musicList, and the listener is told only when the list is non-empty and a
     * listener is set.
     */
    Handler getMusicHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (musicList.size() != 0 && musicStateChangleListener != null) {
                musicStateChangleListener.onGetMusicComplete();
            }
        }
    };
    /**
     * Started on its own thread from onCreate so the MediaStore query stays off the UI thread. The
     * handler message is sent after getMusicList returns, so the list is complete when the UI side
     * sees it.
     */
    Runnable getMusicRunnable = new Runnable() {
        @Override
        public void run() {
            getMusicList();
            getMusicHandler.sendMessage(new Message());
        }
    };

    /**
     * Receives the delayed message that exit() posts, clearing isExit so a back press after 2000
     * ms starts a new double-press window.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };
    private IBluzDevice.OnConnectionListener mOnConnectionListener = new IBluzDevice.OnConnectionListener() {

        @Override
        public void onConnected(BluetoothDevice device) {
            // The manager is built first; setup that needs the device waits for its own ready
            // callback in createBluzManager.
            createBluzManager();
            // Sends an intent with only a "command" extra of "pause", as onResume also does on
            // each resume.
            Intent freshIntent = new Intent();
            freshIntent.putExtra("command", "pause");
            sendBroadcast(freshIntent);

            // Takes music focus and the media buttons, routing button events to
            // BluetoothBoxControl, then sets the music stream to its maximum with flags 0, so no
            // volume UI appears.
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.requestAudioFocus(MainActivity.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mBluzManager.setForeground(true);
            mBluetoothBoxControl = new ComponentName(getPackageName(),
                    BluetoothBoxControl.class.getName());
            mAudioManager.registerMediaButtonEventReceiver(mBluetoothBoxControl);

            int maxVolue = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolue, 0);

            // isFrist keeps the receiver for the music-service command action from being
            // registered twice when the device reconnects; onDestroy unregisters it once.
            if (isFrist) {
                mMusicControlBroadcast = new MusicControlBroadcast();
                IntentFilter filter2 = new IntentFilter();
                filter2.addAction("com.bluetooth.music.musicservicecommand");
                registerReceiver(mMusicControlBroadcast, filter2);
                isFrist = false;
            }

            // A new connection goes straight to a fresh music screen, and the toolbar highlight
            // follows with index 1.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new MusicFragment())
                    .commitAllowingStateLoss();
            setTooBarImage(1);
            setTitleStr(getString(R.string.music_text));

        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            // The UI listener is detached before release, and the static field is cleared so
            // onResume and onPause see no connection.
            if (mBluzManager != null) {
                mBluzManager.setOnGlobalUIChangedListener(null);
                mBluzManager.release();
                mBluzManager = null;
            }
            // Local playback is paused too. This goes through playMusic, so the listener is told
            // and the notification removed.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                playMusic(PAUSE_FLAG);

            // If the activity is in the background, the fragment swap waits. Flipping isForeground
            // back to true lets onResume's null-manager branch show the scan screen later.
            if (isForeground) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, scanFragment)
                        .commitAllowingStateLoss();
                setTooBarImage(0);
                setTitleStr(getString(R.string.link_text));
            } else {
                isForeground = !isForeground;
            }
        }
    };
    private boolean isFrist = true;
    /**
     * Unpacks two packed ints from the device. Example: rgb 0x102030 gives Color_R 0x10, Color_B
     * 0x20 and Color_G 0x30, so mColor becomes Color.rgb(0x10, 0x30, 0x20) because the middle byte
     * is read as blue. A status of 0x3250 gives Progress 0x32 (50) and isCheck 0x50 (80).
     */
    private BluzManagerData.OnCustomCommandListener mOnCustomCommandListener = new BluzManagerData.OnCustomCommandListener() {
        @Override
        public void onReady(int type, int rgb, int status, byte[] data) {
            int Color_R = (rgb >> 16) & 255;
            int Color_B = (rgb >> 8) & 255;
            int Color_G = rgb & 255;
            Progress = (status >> 8) & 255;
            isCheck = status & 255;
            mColor = Color.rgb(Color_R, Color_G, Color_B);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //umeng
        MobclickAgent.enableEncrypt(true);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        titleTextView = (TextView) findViewById(R.id.toolbar_title);
        linkText = (TextView) findViewById(R.id.bluetoothlink_textview);
        musicText = (TextView) findViewById(R.id.bluemusic_textview);
        LampText = (TextView) findViewById(R.id.bluetoothlamp_textview);
        offText = (TextView) findViewById(R.id.bluetoothoff_on_textview);
        settingText = (TextView) findViewById(R.id.bluetoothsetting_textview);
        linkText.setOnClickListener(this);
        musicText.setOnClickListener(this);
        LampText.setOnClickListener(this);
        offText.setOnClickListener(this);
        settingText.setOnClickListener(this);

        // musicList is null on every new instance, so each onCreate starts one scan. The list is
        // created before the thread starts, so the worker and getMusicHandler share the same
        // object.
        if (musicList == null) {
            musicList = new ArrayList<>();
            new Thread(getMusicRunnable).start();
        }

        // The listener is in place before any connection, so onConnected and onDisconnected can
        // drive the UI from the first link onward.
        mBluzConnector = getBluzConnector();
        mBluzConnector.setOnConnectionListener(mOnConnectionListener);

        // One ScanFragment instance is kept and reused by every return to the link tab or scan
        // screen; the other tabs get a new fragment on each switch.
        if (scanFragment == null) {
            scanFragment = new ScanFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, scanFragment)
                .commitAllowingStateLoss();

        // Call state is watched so a ringing or answered call pauses playback; onDestroy stops
        // listening with LISTEN_NONE.
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new MobliePhoneStateListener();
        telManager.listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);

        // Receives the notification button broadcasts for the activity's lifetime; onDestroy
        // unregisters it.
        mConrolBroadcast = new ControlBroadcast();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(PAUSE_BROADCAST_NAME);
        mIntentFilter.addAction(NEXT_BROADCAST_NAME);
        mIntentFilter.addAction(PRE_BROADCAST_NAME);
        registerReceiver(mConrolBroadcast, mIntentFilter);
    }

    /**
     * Creates the connector from the factory on first use and returns the same instance
     * afterwards. onDestroy releases it and sets it to null.
     */
    public IBluzDevice getBluzConnector() {
        if (mBluzConnector == null)
            mBluzConnector = BluzDeviceFactory.getDevice(this);
        return mBluzConnector;
    }

    /**
     * A null title leaves the current toolbar text in place.
     */
    public void setTitleStr(String titleStr) {
        if (titleStr != null)
            titleTextView.setText(titleStr);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every branch acts on mMediaPlayer directly rather than through playMusic, so the state
        // listener and the notification aren't updated on focus changes.
        switch (focusChange) {
            // Regaining focus starts only the music that a transient focus loss paused. Every kind
            // of focus loss, including a loss that would allow ducking, pauses.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mMediaPlayer != null && isPausedByFocusLoss && !mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                }
                isPausedByFocusLoss = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    isPausedByFocusLoss = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    isPausedByFocusLoss = true;
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // Each tab taps only when it differs from tabIndex. It records the new index, swaps the
        // fragment, then updates the title and the highlight using the same number.
        switch (v.getId()) {
            case R.id.bluetoothlink_textview:
                if (tabIndex != 0) {
                    tabIndex = 0;
                    if (scanFragment == null) {
                        scanFragment = new ScanFragment();
                    }
                    setTabSelection(scanFragment);

                    setTitleStr(getString(R.string.link_text));
                    setTooBarImage(0);
                }
                break;
            case R.id.bluemusic_textview:
                if (tabIndex != 1) {
                    tabIndex = 1;
                    MusicFragment musicFragment = new MusicFragment();
                    setTabSelection(musicFragment);
                    setTitleStr(getString(R.string.music_text));
                    setTooBarImage(1);
                }
                break;
            case R.id.bluetoothlamp_textview:
                if (tabIndex != 2) {
                    tabIndex = 2;
                    ColorFragment colorFragment = new ColorFragment();
                    setTabSelection(colorFragment);
                    setTitleStr(getString(R.string.lamp_text));
                    setTooBarImage(2);
                }
                break;
            case R.id.bluetoothoff_on_textview:
                if (tabIndex != 3) {
                    tabIndex = 3;
                    OpenCloseFragment openCloseFragment = new OpenCloseFragment();
                    setTabSelection(openCloseFragment);
                    setTitleStr(getString(R.string.open_text));
                    setTooBarImage(3);
                }
                break;
            case R.id.bluetoothsetting_textview:
                if (tabIndex != 4) {
                    tabIndex = 4;
                    SettingFragment settingFragment = new SettingFragment();
                    setTabSelection(settingFragment);
                    setTitleStr(getString(R.string.setting_text));
                    setTooBarImage(4);
                }
                break;
        }
    }

    /**
     * Gives one tab the active colour and filled icon and every other tab the plain colour and
     * grey icon. Indexes 0 to 4 map to link, music, lamp, on/off and settings. Any other value
     * changes nothing.
     */
    public void setTooBarImage(int index) {
        if (index == 0) {
            linkText.setTextColor(getResources().getColor(R.color.toolbar_layout_color));
            Drawable topDraw = getResources().getDrawable(R.drawable.link_mode);
            linkText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            musicText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.strong_mode_gray);
            musicText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            LampText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.toolbar_lamp_off);
            LampText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            offText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.toolbar_set_off);
            offText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            settingText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.setting_mode_gray);
            settingText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);
        } else if (index == 1) {
            linkText.setTextColor(getResources().getColor(R.color.toolbar_text));
            Drawable topDraw = getResources().getDrawable(R.drawable.link_mode_gray);
            linkText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            musicText.setTextColor(getResources().getColor(R.color.toolbar_layout_color));
            topDraw = getResources().getDrawable(R.drawable.strong_mode);
            musicText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            LampText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.toolbar_lamp_off);
            LampText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            offText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.toolbar_set_off);
            offText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            settingText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.setting_mode_gray);
            settingText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);
        } else if (index == 2) {
            linkText.setTextColor(getResources().getColor(R.color.toolbar_text));
            Drawable topDraw = getResources().getDrawable(R.drawable.link_mode_gray);
            linkText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            musicText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.strong_mode_gray);
            musicText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            LampText.setTextColor(getResources().getColor(R.color.toolbar_layout_color));
            topDraw = getResources().getDrawable(R.drawable.toolbar_lamp_on);
            LampText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            offText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.toolbar_set_off);
            offText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            settingText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.setting_mode_gray);
            settingText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);
        } else if (index == 3) {
            linkText.setTextColor(getResources().getColor(R.color.toolbar_text));
            Drawable topDraw = getResources().getDrawable(R.drawable.link_mode_gray);
            linkText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            musicText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.strong_mode_gray);
            musicText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            LampText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.toolbar_lamp_off);
            LampText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            offText.setTextColor(getResources().getColor(R.color.toolbar_layout_color));
            topDraw = getResources().getDrawable(R.drawable.toolbar_set_on);
            offText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            settingText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.setting_mode_gray);
            settingText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);
        } else if (index == 4) {
            linkText.setTextColor(getResources().getColor(R.color.toolbar_text));
            Drawable topDraw = getResources().getDrawable(R.drawable.link_mode_gray);
            linkText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            musicText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.strong_mode_gray);
            musicText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            LampText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.toolbar_lamp_off);
            LampText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            offText.setTextColor(getResources().getColor(R.color.toolbar_text));
            topDraw = getResources().getDrawable(R.drawable.toolbar_set_off);
            offText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);

            settingText.setTextColor(getResources().getColor(R.color.toolbar_layout_color));
            topDraw = getResources().getDrawable(R.drawable.setting_mode);
            settingText.setCompoundDrawablesWithIntrinsicBounds(null, topDraw, null, null);
        }
    }

    /**
     * Loads the audio files larger than 1 MB from external storage into musicList.
     */
    private void getMusicList() {
        // Cleared first so that a second scan doesn't duplicate entries. This runs on the worker
        // thread while the UI thread may read the same list.
        musicList.clear();

        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATA};
        Cursor localCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (localCursor == null) {
            // The scan runs on a thread without a Looper, so the toast is shown from the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, getString(R.string.no_music), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Walks exactly getCount() rows, and each moveToNext moves from before the first row
            // onward, so row i is read on pass i.
            for (int i = 0; i < localCursor.getCount(); i++) {
                localCursor.moveToNext();
                long id = localCursor.getLong(localCursor
                        .getColumnIndex(MediaStore.Audio.Media._ID));//音乐id
                String title = localCursor.getString(localCursor
                        .getColumnIndex(MediaStore.Audio.Media.TITLE));//音乐标题
                String artist = localCursor.getString(localCursor
                        .getColumnIndex(MediaStore.Audio.Media.ARTIST));//艺术家
                String album = localCursor
                        .getString(localCursor
                                .getColumnIndex(MediaStore.Audio.Media.ALBUM));//专辑
                long duration = localCursor
                        .getLong(localCursor
                                .getColumnIndex(MediaStore.Audio.Media.DURATION));//时长
                long size = localCursor.getLong(localCursor
                        .getColumnIndex(MediaStore.Audio.Media.SIZE)); //文件大小
                String url = localCursor.getString(localCursor
                        .getColumnIndex(MediaStore.Audio.Media.DATA));//文件路径

                // Example: a 1,048,576-byte file is rejected because the test is strictly greater,
                // and a 2 MB entry whose file was deleted is rejected by exists().
                File file = new File(url);
                // A file passes when it is over 1 MB (1024 * 1024 bytes) and its path still exists
                // on disk.
                if (file.exists() && size > 1024 * 1024) {
                    MusicData localMusicData = new MusicData();
                    localMusicData.setMusicID(id);
                    localMusicData.setMusicName(title);
                    localMusicData.setMusicArtist(artist);
                    localMusicData.setMusicAlbum(album);
                    localMusicData.setFileSize(size);
                    localMusicData.setFilePath(url);
                    localMusicData.setMusicDuration(duration);
                    musicList.add(localMusicData);
                }
            }
            localCursor.close();
        }
    }

    /**
     * commitAllowingStateLoss lets a tab switch proceed even after the activity's state has been
     * saved.
     */
    private void setTabSelection(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragment).commitAllowingStateLoss();
    }

    public void setOnMusicStateChangleListener(
            OnMusicStateChangleListener musicStateChangleListener) {
        this.musicStateChangleListener = musicStateChangleListener;
    }

    // play_method: 0 play, 1 pause, 2 previous, 3 next
    public synchronized void playMusic(int play_method) {

        // With no tracks, an alert is shown and nothing else happens, whatever code was passed.
        // The method is synchronized on the activity, so callers from receivers and player
        // callbacks don't interleave changes to play_id and mMediaPlayer.
        if (musicList.size() == 0) {
            AppMsg.makeText(this, getString(R.string.no_music), AppMsg.STYLE_ALERT).show();
        } else {
            switch (play_method) {
                // Play: the first call picks index 0. Later calls resume an existing paused player
                // in place and return without rebuilding it. If no player exists, the flow falls
                // through and rebuilds the current track.
                case 0:
                    if (play_id == -1) {
                        play_id = 0;
                    } else {
                        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                            mMediaPlayer.start();
                            if (musicStateChangleListener != null)
                                musicStateChangleListener.onMusicPlayChangle(
                                        mMediaPlayer, false);
                            return;
                        }
                    }
                    break;
                // Pause always returns here and never rebuilds the player. If nothing is playing,
                // it does nothing.
                case 1:
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        if (musicStateChangleListener != null)
                            musicStateChangleListener.onMusicPlayChangle(
                                    mMediaPlayer, false);
                        clearNotification();
                    }
                    return;

                // Previous and next move play_id by one; the wrap check below brings it back into
                // range.
                case 2:
                    if (play_id == -1) {
                        play_id = 0;
                    } else {
                        play_id--;
                    }
                    break;
                case 3:
                    if (play_id == -1) {
                        play_id = 0;
                    } else {
                        play_id++;
                    }
                    break;

                // An unknown code keeps play_id as it is and reloads that track. If play_id is
                // still -1, the wrap below turns it into the last index.
                default:
                    break;
            }

            // Wraps in both directions. Example with 3 tracks: next from index 2 gives 3, which is
            // over 2, so it becomes 0. Previous from 0 gives -1, which becomes 2.
            if (play_id > musicList.size() - 1) {
                play_id = 0;
            } else if (play_id < 0) {
                play_id = musicList.size() - 1;
            }

            // The listener hears this before the old player is released, so its UI can drop
            // references to it.
            if (musicStateChangleListener != null)
                musicStateChangleListener.onMediaPlayerPrepared();

            // Frees the old player, stopping it first if it plays, before a new one is created for
            // the chosen track. A paused player is freed too.
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            // play_id is in range here because of the wrap above. The final copy is what the
            // prepared callback shows in the notification.
            final MusicData music = musicList.get(play_id);
            String url = music.getFilePath();
            Uri mUri = Uri.parse(url);

            // A new player is built for every track change. The stream type is set before
            // setDataSource and prepare, which the MediaPlayer state order requires.
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mMediaPlayer.setDataSource(this, mUri);
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Once prepared, playback starts and the listener gets true, marking a new
                        // track rather than a pause or resume. The completion and error handlers
                        // are attached only after that.
                        mMediaPlayer.start();
                        if (musicStateChangleListener != null)
                            musicStateChangleListener.onMusicPlayChangle(
                                    mMediaPlayer, true);
                        mMediaPlayer
                                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        // When a track ends, playback moves to the next one,
                                        // wrapping to the first after the last.
                                        playMusic(3);
                                    }
                                });
                        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                            @Override
                            public boolean onError(MediaPlayer mp, int what,
                                                   int extra) {
                                playMusic(3);
                                // Handled: returning false would also fire onCompletion and skip a track.
                                return true;
                            }
                        });
                        // The old notification is removed and a new one posted with the new title
                        // and artist under the same id.
                        clearNotification();
                        updateNotification(music.getMusicName(),
                                music.getMusicArtist());
                    }
                });
                // Synchronous prepare on the calling thread. Any of the caught exceptions is only
                // printed, leaving the unprepared player in mMediaPlayer.
                mMediaPlayer.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 清空Notification
     */
    public void clearNotification() {
        // Cancels id 0, the only id updateNotification posts under, so it removes the playback
        // notification and nothing else.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(0);
    }

    private void updateNotification(String title, String name) {
        // Tapping the notification body reopens this activity with FLAG_ACTIVITY_CLEAR_TOP.
        // FLAG_UPDATE_CURRENT lets each new track reuse the same PendingIntent slot.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification();
        RemoteViews rv = new RemoteViews(getPackageName(),
                R.layout.notification);

        notification.tickerText = title;
        notification.icon = R.mipmap.ic_launcher;
        notification.contentIntent = pi;
        notification.contentView = rv;
        rv.setTextViewText(R.id.notification_title, title);
        rv.setTextViewText(R.id.notification_text, name);

        // 暂停
        Intent pauseIntent = new Intent(PAUSE_BROADCAST_NAME);
        // The FLAG extra tells ControlBroadcast which button was pressed. The three PendingIntents
        // share request code 0 but have different actions, so they remain distinct.
        pauseIntent.putExtra("FLAG", PAUSE_FLAG);
        PendingIntent pausePIntent = PendingIntent.getBroadcast(this, 0,
                pauseIntent, 0);
        rv.setOnClickPendingIntent(R.id.iv_pause, pausePIntent);
        // 下一个
        Intent nextIntent = new Intent(NEXT_BROADCAST_NAME);
        nextIntent.putExtra("FLAG", NEXT_FLAG);
        PendingIntent nextPIntent = PendingIntent.getBroadcast(this, 0,
                nextIntent, 0);
        rv.setOnClickPendingIntent(R.id.iv_next, nextPIntent);
        // 上一个
        Intent preIntent = new Intent(PRE_BROADCAST_NAME);
        preIntent.putExtra("FLAG", PRE_FLAG);
        PendingIntent prePIntent = PendingIntent.getBroadcast(this, 0,
                preIntent, 0);
        rv.setOnClickPendingIntent(R.id.iv_previous, prePIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under id 0 replaces any notification already shown with that id.
        mNotificationManager.notify(0, notification);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        // Back runs the double-press exit check and doesn't call super. Menu is reported as
        // handled so nothing further happens for it. Every other key gets the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exit();
                res = false;
                break;
            case KeyEvent.KEYCODE_MENU:
                res = true;
                break;

            default:
                res = super.onKeyDown(keyCode, event);
                break;
        }
        return res;
    }

    /**
     * 退出，2000ms内按两次有效
     */
    private void exit() {
        // The first press shows a toast, sets isExit and schedules mHandler to clear it after 2000
        // ms. A second press while isExit is still true finishes the activity.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), R.string.exit_text, Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors setup: focus, media button receiver, player, both receivers, the call
        // listener, the notification, then the connector and the manager. mAudioManager was set by
        // onResume, which always runs before destroy.
        mAudioManager.abandonAudioFocus(this);
        mAudioManager.unregisterMediaButtonEventReceiver(mBluetoothBoxControl);
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mConrolBroadcast != null) {
            unregisterReceiver(mConrolBroadcast);
        }
        if (mMusicControlBroadcast != null) {
            unregisterReceiver(mMusicControlBroadcast);
        }
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_NONE);

        clearNotification();
        // Listeners are cleared before release so no connection callback reaches this activity
        // after it is gone.
        if (mBluzConnector != null) {
            mBluzConnector.setOnDiscoveryListener(null);
            mBluzConnector.setOnConnectionListener(null);
            mBluzConnector.release();
            mBluzConnector = null;
        }

        if (mBluzManager != null) {
            mBluzManager.setOnGlobalUIChangedListener(null);
            mBluzManager.release();
            mBluzManager = null;
        }
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Each resume sends the same "pause" command intent as onConnected and takes music focus
        // again.
        Intent freshIntent = new Intent();
        freshIntent.putExtra("command", "pause");
        sendBroadcast(freshIntent);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioManager
                .requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);

        // With no manager, the scan screen is shown again whenever the activity is in the
        // foreground state. With a manager, the device is told the app is in front once more.
        if (isForeground && mBluzManager == null) {

            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, scanFragment)
                    .commitAllowingStateLoss();
            setTooBarImage(0);
            setTitleStr(getString(R.string.link_text));
        } else if (mBluzManager != null) {
            mBluzManager.setForeground(true);
            isForeground = true;
        }
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The device is told the app went to the background, and isForeground drops only when a
        // manager exists. This is what lets onDisconnected tell a background disconnect apart.
        if (mBluzManager != null) {
            mBluzManager.setForeground(false);
            isForeground = false;
        }
        MobclickAgent.onPause(this);
    }

    private void createBluzManager() {
        // Without a connector there is nothing to manage, so the static field is just cleared.
        if (mBluzConnector == null) {
            mBluzManager = null;
            return;
        }

        mBluzManager = new BluzManager(this, mBluzConnector,
                new BluzManagerData.OnManagerReadyListener() {
                    @Override
                    public void onReady() {
                        // Runs once the manager is ready: it sends the phone's time, marks the app
                        // as in front, installs the UI listener, then asks for colour and status.
                        mBluzManager.setSystemTime();
                        mBluzManager.setForeground(true);
                        isForeground = true;

                        mBluzManager.setOnGlobalUIChangedListener(new BluzManagerData.OnGlobalUIChangedListener() {

                            @Override
                            public void onModeChanged(int mode) {
                                // Any mode other than 0 that the device reports is reset to 0 at
                                // once, so the device stays in mode 0 while connected.
                                if (mode != 0)
                                    mBluzManager.setMode(0);
                            }

                            @Override
                            public void onVolumeChanged(int volume, boolean mute) {
                                Volume = volume;
                            }

                            @Override
                            public void onEQChanged(int eqOn) {

                            }

                            @Override
                            public void onBatteryChanged(int battery,
                                                         boolean isCharging) {

                            }
                        });
                        // Sends a custom command with the key built from 3 and 0x82 and an empty
                        // payload. It then registers mOnCustomCommandListener, whose onReady fills
                        // mColor, Progress and isCheck.
                        mBluzManager.sendCustomCommand(BluzManager.buildKey(3, 0x82), 0, 0, new byte[0]);
                        mBluzManager
                                .setOnCustomCommandListener(mOnCustomCommandListener);
                    }
                });
    }

    public void showDisconncetDialog() {
        // Asks for confirmation before dropping the link. Choosing OK disconnects the connected
        // device, and the connection listener's onDisconnected then handles the teardown and the
        // return to the scan screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_warning);
        builder.setMessage(getResources().getString(
                R.string.dialog_message_disconncect));
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBluzConnector.disconnect(mBluzConnector
                                .getConnectedDevice());
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.action_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 控制广播，处理点击通知栏后的动作
     */
    private class ControlBroadcast extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // A missing FLAG reads as -1 and matches no case, so other intents are ignored. The
            // pause button toggles: it pauses while playing and otherwise plays, which resumes or
            // starts a track.
            int flag = intent.getIntExtra("FLAG", -1);
            switch (flag) {
                case MainActivity.PAUSE_FLAG:
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                        playMusic(1);
                    else
                        playMusic(0);
                    break;
                case MainActivity.NEXT_FLAG:
                    playMusic(3);
                    break;
                case MainActivity.PRE_FLAG:
                    playMusic(2);
                    break;
            }
        }
    }


    private class MusicControlBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles the music-service command action registered in onConnected. A missing extra
            // is null and matches no branch.
            String commod = intent.getStringExtra("command");
            // "play-pause" toggles on the current player state; "play" only plays and "pause"
            // only pauses.
            if ("play-pause".equals(commod) || "play".equals(commod) || "pause".equals(commod)) {
                boolean playing = mMediaPlayer != null && mMediaPlayer.isPlaying();
                if (!playing && !"pause".equals(commod)) {
                    playMusic(0);
                } else if (playing && !"play".equals(commod)) {
                    playMusic(1);
                }

            } else if ("next".equals(commod)) {
                // "next" and "pre" map to playMusic codes 3 and 2, with the same wrap-around as
                // the notification buttons.
                playMusic(3);
            } else if ("pre".equals(commod)) {
                playMusic(2);
            }else if ("play".equals(commod)){
                playMusic(0);
            }
        }

    }

    /**
     * Callbacks for the one registered listener, all called on the thread that called playMusic or
     * on the main thread for the scan. onGetMusicComplete fires after a non-empty scan.
     * onMediaPlayerPrepared fires before the old player is freed. onMusicPlayChangle passes true
     * when a new track starts and false on a pause or resume.
     */
    public interface OnMusicStateChangleListener {
        void onGetMusicComplete();

        void onMediaPlayerPrepared();

        void onMusicPlayChangle(MediaPlayer music, boolean isUpdateUI);
    }


    /**
     * 来电监听
     */
    private class MobliePhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and an answered call both fall into the same branch and pause playback if it
            // is playing. The idle state has no case, so music stays paused after the call ends.
            switch (state) {
                // 电话已接听
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 电话振铃
                case TelephonyManager.CALL_STATE_RINGING:
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        playMusic(PAUSE_FLAG);
                    }
                    break;
            }
        }
    }
}
