// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.ble.connection;

/** Called once the proximity manager is connected. */
public interface OnServiceReadyListener {
    void onServiceReady();
}
