// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.ble.configuration;

/** Scan period; stored only, there is no radio here. */
public final class ScanPeriod {
    /** Continuous scanning. */
    public static final ScanPeriod RANGING = new ScanPeriod();

    private ScanPeriod() {
    }
}
