// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.ble.manager.listeners.simple;

import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.List;

/** IBeaconListener with empty bodies; override what is needed. */
public class SimpleIBeaconListener implements IBeaconListener {
    @Override
    public void onIBeaconDiscovered(IBeaconDevice iBeacon, IBeaconRegion region) {
    }

    @Override
    public void onIBeaconsUpdated(List<IBeaconDevice> iBeacons, IBeaconRegion region) {
    }
}
