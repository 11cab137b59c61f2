// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.ble.configuration;

/** Radio scan mode; stored only, there is no radio here. */
public enum ScanMode {
    BALANCED
}
