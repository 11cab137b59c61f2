// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.ble.manager;

import android.content.Context;

/** Makes proximity managers. */
public final class ProximityManagerFactory {
    private ProximityManagerFactory() {
    }

    public static ProximityManager create(Context context) {
        return new ProximityManager();
    }
}
