// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.ble.manager.configuration;

import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;

/** Chainable scan settings; kept but without effect, as there is no radio here. */
public final class GeneralConfigurator {
    private ScanMode scanMode = ScanMode.BALANCED;
    private ScanPeriod scanPeriod = ScanPeriod.RANGING;
    private ActivityCheckConfiguration activityCheck = ActivityCheckConfiguration.DEFAULT;

    public GeneralConfigurator scanMode(ScanMode mode) {
        scanMode = mode;
        return this;
    }

    public GeneralConfigurator scanPeriod(ScanPeriod period) {
        scanPeriod = period;
        return this;
    }

    public GeneralConfigurator activityCheckConfiguration(ActivityCheckConfiguration configuration) {
        activityCheck = configuration;
        return this;
    }
}
