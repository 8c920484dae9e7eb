/*
 * Prepares each app process: before anything else runs, it gives WebView a data-directory suffix
 * equal to the current process name, then on create it hands the application context to
 * SystemUtils.
 */
package com.cocos.game;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

import com.cocos.game.utils.SystemUtils;

public class BaseApplication extends Application {
    public void onCreate() {
        super.onCreate();
        SystemUtils.setContext(getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Any failure, including one thrown by the WebView call, is only printed, so process start
        // continues.
        try {
            fixWebViewMultiProcessCrashBug(base);
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    private void fixWebViewMultiProcessCrashBug(Context context) {
        String processName = getProcessName(context);
        WebView.setDataDirectorySuffix(processName);
    }

    /**
     * Finds this process's name by matching its pid among the running app processes; returns null
     * when the context is null or nothing matches.
     */
    private String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }
}
