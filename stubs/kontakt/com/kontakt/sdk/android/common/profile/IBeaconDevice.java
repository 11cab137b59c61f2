// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.common.profile;

/** An iBeacon as seen by a scan. */
public interface IBeaconDevice {
    String getUniqueId();

    /** Estimated distance in metres. */
    double getDistance();
}
