// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.ble.configuration;

/** How beacons are judged lost; stored only, there is no radio here. */
public final class ActivityCheckConfiguration {
    public static final ActivityCheckConfiguration DEFAULT = new ActivityCheckConfiguration();

    private ActivityCheckConfiguration() {
    }
}
