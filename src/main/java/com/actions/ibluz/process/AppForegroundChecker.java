/*
 * Reports whether the app is in the foreground by scanning ActivityManager's running processes for
 * one named like the package with foreground importance.
 */
package com.actions.ibluz.process;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppForegroundChecker {

	private static Context appContext = null;

	/**
     * 应用是否处于前台
     */
    public static boolean isAppInForeground(Context context) {
    	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    	// A null or empty process list is treated as background.
    	if (appProcesses == null || appProcesses.size() == 0) {
    		return false;
        }

    	for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
    		// Only a process named exactly like the package matches, so a separately named process
    		// of the same app is ignored.
    		if (appProcess.processName.equals(context
                    .getPackageName())
                    && (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
    			return true;
    		}
    	}

        return false;
    }
    
}
