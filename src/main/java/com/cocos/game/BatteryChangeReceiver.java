/*
 * Listens for battery-changed broadcasts and, at most once per second, stores the charge as a
 * whole-number percent in Constants.battery for other code to read.
 */
package com.cocos.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "BatteryChangeReceiver";
    private long timeGap = 1000L;
    private long timeOld = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            long currentTime = System.currentTimeMillis();
            // timeOld starts at 0, so the first broadcast always passes; later ones within 1000 ms
            // of the last accepted one are dropped.
            if (currentTime - timeOld > timeGap) {
                timeOld = currentTime;
                // 获取当前电量
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // 获取电池的最大值，通常为100
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // 计算电池电量百分比
                int batteryPct = level * 100 / scale;
                // Integer division truncates: level 57 of scale 100 gives 57, and level 2 of scale
                // 3 gives 66.
                Constants.battery = batteryPct;
            }
        }
    }
}
