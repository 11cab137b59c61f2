/*
 * Restarts the app's two background services each time this receiver gets a broadcast, sending
 * both the same start-foreground action. Each start sits in its own try block, so an exception
 * from the first does not stop the second.
 */
package com.dsi.agsone.communication.Misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dsi.agsone.communication.BackgroundCommService;
import com.dsi.agsone.communication.Beacons.BackgroundBeaconService;

public class BroacastHandle extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent intentCommService = new Intent(context, BackgroundCommService.class);
            intentCommService.setAction("com.tests.action.startforeground");
            context.startService(intentCommService);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even if starting the comm service above threw.
        try {
            Intent intentBeaconService = new Intent(context, BackgroundBeaconService.class);
            intentBeaconService.setAction("com.tests.action.startforeground");
            context.startService(intentBeaconService);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
