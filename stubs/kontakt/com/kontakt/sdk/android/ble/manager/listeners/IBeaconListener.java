// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.ble.manager.listeners;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.List;

/** Receives iBeacon scan results. */
public interface IBeaconListener {
    /** A beacon seen for the first time since scanning started. */
    void onIBeaconDiscovered(IBeaconDevice iBeacon, IBeaconRegion region);

    /** All beacons currently in sight. */
    void onIBeaconsUpdated(List<IBeaconDevice> iBeacons, IBeaconRegion region);
}
