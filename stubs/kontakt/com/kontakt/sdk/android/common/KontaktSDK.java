// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.common;

/** Holds the API key; there is no cloud here, so nothing else happens. */
public final class KontaktSDK {
    private static volatile String apiKey;

    private KontaktSDK() {
    }

    public static void initialize(String key) {
        apiKey = key;
    }
}
