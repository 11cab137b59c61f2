// Stand-in for the beacon SDK (Kontakt.io Android SDK), written for this app.
package com.kontakt.sdk.android.ble.manager;

import android.os.Handler;
import android.os.Looper;

import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.configuration.FiltersConfigurator;
import com.kontakt.sdk.android.ble.manager.configuration.GeneralConfigurator;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scans for beacons. There is no radio here: connect() calls back at once, and scanning reports
 * only the beacons handed in through {@link #feedIBeacons(Object...)} (nothing when none are).
 * Results reach the listener on the main thread when a main looper runs and the feed comes from
 * another thread; otherwise on the calling thread.
 */
public class ProximityManager {

    /** The single region every fed beacon is reported in. */
    public static final IBeaconRegion EVERYWHERE = new IBeaconRegion() {
        @Override
        public String toString() {
            return "IBeaconRegion[everywhere]";
        }
    };

    private static final List<ProximityManager> scanning = new CopyOnWriteArrayList<>();
    private static volatile List<IBeaconDevice> fed = Collections.emptyList();

    private final GeneralConfigurator configurator = new GeneralConfigurator();
    private final FiltersConfigurator filters = new FiltersConfigurator();
    private final Set<String> discovered = new HashSet<>();
    private volatile IBeaconListener iBeaconListener;

    ProximityManager() {
    }

    public GeneralConfigurator configuration() {
        return configurator;
    }

    public FiltersConfigurator filters() {
        return filters;
    }

    public void setIBeaconListener(IBeaconListener listener) {
        iBeaconListener = listener;
    }

    /** Connects at once and calls the callback on the calling thread. */
    public void connect(OnServiceReadyListener callback) {
        if (callback != null) {
            callback.onServiceReady();
        }
    }

    /** Starts scanning and reports the beacons currently fed, if any. */
    public void startScanning() {
        if (!scanning.contains(this)) {
            synchronized (discovered) {
                discovered.clear();
            }
            scanning.add(this);
        }
        List<IBeaconDevice> now = fed;
        if (!now.isEmpty()) {
            report(now);
        }
    }

    /** Stops scanning; idempotent. */
    public void disconnect() {
        scanning.remove(this);
    }

    // ---- feeding beacons (stands in for the radio) ----

    /**
     * Hands the stand-in the beacons now in sight, as alternating (String uniqueId, Number
     * distance in metres) pairs, e.g. feedIBeacons("abc1", 0.8, "xyz2", 3.5). They replace the
     * ones fed before. Every scanning manager reports those its filters accept, and a manager
     * that starts scanning later reports them at start. No arguments means none in sight.
     */
    public static void feedIBeacons(Object... uniqueIdDistancePairs) {
        if (uniqueIdDistancePairs.length % 2 != 0) {
            throw new IllegalArgumentException("expected (uniqueId, distance) pairs");
        }
        List<IBeaconDevice> list = new ArrayList<>();
        for (int i = 0; i < uniqueIdDistancePairs.length; i += 2) {
            list.add(beacon((String) uniqueIdDistancePairs[i], ((Number) uniqueIdDistancePairs[i + 1]).doubleValue()));
        }
        feedIBeacons(list);
    }

    /** As {@link #feedIBeacons(Object...)}, with the devices given as a list. */
    public static void feedIBeacons(List<? extends IBeaconDevice> devices) {
        List<IBeaconDevice> now = Collections.unmodifiableList(new ArrayList<IBeaconDevice>(devices));
        fed = now;
        if (now.isEmpty()) {
            return;
        }
        for (ProximityManager m : scanning) {
            m.report(now);
        }
    }

    /** Forgets the fed beacons, so nothing is reported any more. */
    public static void clearFedIBeacons() {
        fed = Collections.emptyList();
    }

    /** A plain beacon value for {@link #feedIBeacons(List)}. */
    public static IBeaconDevice beacon(final String uniqueId, final double distance) {
        return new IBeaconDevice() {
            @Override
            public String getUniqueId() {
                return uniqueId;
            }

            @Override
            public double getDistance() {
                return distance;
            }

            @Override
            public String toString() {
                return "IBeaconDevice[" + uniqueId + ", " + distance + " m]";
            }
        };
    }

    private void report(final List<IBeaconDevice> devices) {
        Looper main = Looper.getMainLooper();
        if (main != null && main.getThread() != Thread.currentThread()) {
            new Handler(main).post(new Runnable() {
                @Override
                public void run() {
                    deliver(devices);
                }
            });
        } else {
            deliver(devices);
        }
    }

    private void deliver(List<IBeaconDevice> devices) {
        IBeaconListener listener = iBeaconListener;
        if (listener == null || !scanning.contains(this)) {
            return;
        }
        List<IBeaconDevice> accepted = new ArrayList<>();
        for (IBeaconDevice d : devices) {
            if (filters.accepts(d)) {
                accepted.add(d);
            }
        }
        if (accepted.isEmpty()) {
            return;
        }
        for (IBeaconDevice d : accepted) {
            boolean isNew;
            synchronized (discovered) {
                isNew = discovered.add(d.getUniqueId());
            }
            if (isNew) {
                listener.onIBeaconDiscovered(d, EVERYWHERE);
            }
        }
        listener.onIBeaconsUpdated(accepted, EVERYWHERE);
    }
}
