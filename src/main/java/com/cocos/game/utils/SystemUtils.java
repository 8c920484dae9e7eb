/*
 * Keeps one application Context in a static field for code that has no Context of its own;
 * getContext returns null until setContext runs.
 */
package com.cocos.game.utils;

import android.content.Context;

/**
 * Holds the application's context, which BaseApplication.onCreate hands in.
 */
public class SystemUtils {
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }
}
