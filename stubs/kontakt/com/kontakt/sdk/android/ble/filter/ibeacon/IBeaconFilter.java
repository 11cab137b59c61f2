// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.ble.filter.ibeacon;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;

/** Decides whether a found iBeacon is reported to the listener. */
public interface IBeaconFilter {
    boolean apply(IBeaconDevice device);
}
