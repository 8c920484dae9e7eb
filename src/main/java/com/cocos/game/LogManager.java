/*
 * Lazily created single instance that writes messages to logcat at debug level, then passes each
 * message's text to every registered LogObserver in registration order.
 */
package com.cocos.game;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LogManager {
    private static LogManager instance;
    private final List<LogObserver> observers = new ArrayList<>();
    private String TAG = "LogManager";

    private LogManager() {
    }

    public static LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    public void addObserver(LogObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(LogObserver observer) {
        observers.remove(observer);
    }

    /**
     * Uses the manager's own tag; the overloads below use the caller's tag.
     */
    public void log(String message) {
        // 打印日志
        Log.d(TAG, message);
        // 通知所有观察者
        for (LogObserver observer : observers) {
            observer.onLogReceived(message);
        }
    }

    public void log(String tag, String message) {
        log(tag, message, null);
    }

    /**
     * Observers get only the message, never the tag or the throwable.
     */
    public void log(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
        for (LogObserver observer : observers) {
            observer.onLogReceived(message);
        }
    }
}
