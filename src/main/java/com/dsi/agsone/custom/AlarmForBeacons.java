package com.dsi.agsone.custom;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Wakes the device once a minute through AlarmReceiver, so beacon scanning keeps running while
 * the screen is off.
 */
public class AlarmForBeacons {
    private static final long INTERVAL_MS = 60 * 1000;

    public AlarmForBeacons(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            // The same request code replaces an earlier alarm instead of adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (alarmManager != null)
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL_MS,
                        INTERVAL_MS, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
