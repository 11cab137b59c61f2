// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.ble.manager.configuration;

import com.kontakt.sdk.android.ble.filter.ibeacon.IBeaconFilter;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Chainable scan filters: a beacon is reported only when every iBeacon filter accepts it. */
public final class FiltersConfigurator {
    private final List<IBeaconFilter> iBeaconFilters = new CopyOnWriteArrayList<>();

    public FiltersConfigurator iBeaconFilter(IBeaconFilter filter) {
        if (filter != null) {
            iBeaconFilters.add(filter);
        }
        return this;
    }

    /** True when every iBeacon filter accepts the device. */
    public boolean accepts(IBeaconDevice device) {
        for (IBeaconFilter f : iBeaconFilters) {
            if (!f.apply(device)) {
                return false;
            }
        }
        return true;
    }
}
