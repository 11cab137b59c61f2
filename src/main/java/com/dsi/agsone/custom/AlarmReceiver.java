/*
 * On each broadcast, briefly wakes the device by taking a screen-dim wake lock, holding it for
 * about 100 ms while the thread sleeps, and then releasing it.
 */
package com.dsi.agsone.custom;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    public static Context sContext;
    public static AlarmForBeacons alarm;

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "teest:TAG");
        // The 100 ms timeout releases the lock on its own if the explicit release below is never
        // reached.
        mWakeLock.acquire(100);
        try {
            Thread.sleep( 100 );
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mWakeLock.release();
    }


}
