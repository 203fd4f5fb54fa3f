/*
 * Checks MainActivity's tab bar, its back-key handling and the foreground check. Each of the five
 * tab labels must show its own fragment and title and take the highlight colour, while the next
 * label goes back to the normal toolbar text colour. Clicking the current tab again must keep the
 * same fragment instance. Back must show a hint first and finish only on a second press within two
 * seconds.
 */
package com.valdetor.ioslightui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.actions.ibluz.process.AppForegroundChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestCase {

    private int highlight() {
        // The text colour that a selected tab label takes.
        return activity.getResources().getColor(R.color.toolbar_layout_color);
    }

    @Test
    public void startShowsTheHighlightedLinkTab() {
        assertTrue(shownTab() instanceof ScanFragment);
        assertEquals("link", title());
        assertEquals(highlight(), ((TextView) activity.findViewById(R.id.bluetoothlink_textview)).getCurrentTextColor());
        // The update check runs on start and logs under the UmengUpdateAgent tag.
        assertFalse(ShadowLog.getLogsForTag("UmengUpdateAgent").isEmpty());
    }

    @Test
    public void eachTabSwapsItsFragmentTitleAndHighlight() {
        int[] tabs = {R.id.bluemusic_textview, R.id.bluetoothlamp_textview, R.id.bluetoothoff_on_textview,
                R.id.bluetoothsetting_textview, R.id.bluetoothlink_textview};
        Class<?>[] fragments = {MusicFragment.class, ColorFragment.class, OpenCloseFragment.class,
                SettingFragment.class, ScanFragment.class};
        String[] titles = {"music", "lamp", "on/off", "settings", "link"};
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = (TextView) activity.findViewById(tabs[i]);
            tab.performClick();
            idle();
            assertEquals(fragments[i], shownTab().getClass());
            assertEquals(titles[i], title());
            assertEquals(highlight(), tab.getCurrentTextColor());
            // (i + 1) % 5 wraps around, so on the last pass the music label is the one checked as
            // not highlighted.
            assertEquals(activity.getResources().getColor(R.color.toolbar_text),
                    ((TextView) activity.findViewById(tabs[(i + 1) % tabs.length])).getCurrentTextColor());
        }
        Fragment shown = shownTab();
        click(R.id.bluetoothlink_textview);
        // Clicking the tab that is already current keeps the same fragment instance instead of
        // replacing it.
        assertSame(shown, shownTab());
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The second press comes at once, inside the two-second window.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTwoSecondsOnlyHintsAgainAndMenuIsConsumed() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // 2001 ms moves the clock just past the two-second window, so the next press only shows
        // the hint again.
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMillis(2001));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        // The menu key returns true, so it is consumed here.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
    }

    @Test
    public void foregroundOnlyForThePackageProcessAtForegroundImportance() {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(process);
        shadowOf(manager).setProcesses(processes);
        // True only when a process named after the package has foreground importance.
        assertTrue(AppForegroundChecker.isAppInForeground(activity));
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Changing the importance on the object already in the list is enough to turn the answer
        // false.
        assertFalse(AppForegroundChecker.isAppInForeground(activity));
        shadowOf(manager).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        // With no running processes listed, the check is false.
        assertFalse(AppForegroundChecker.isAppInForeground(activity));
    }
}
