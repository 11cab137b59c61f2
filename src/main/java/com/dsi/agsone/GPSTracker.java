/*
 * Keeps the newest device location by combining two sources: GPS and network updates pushed into
 * onLocationChanged, and the providers' last known fixes read on demand. The constructor calls
 * StartUpdates at once, and getLocation calls it again on every read, so registration still
 * happens once providers or permission become available. Updates are delivered on the main looper
 * and stored in a volatile field, so getLocation can run on another thread and still see the
 * latest fix. canGetLocation and showSettingsAlert let callers check whether any provider is on
 * and, if not, offer the system location settings.
 */
package com.dsi.agsone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Latest device location from the GPS and network providers. Safe to read from any thread;
 * missing location permission just gives no location.
 */
public class GPSTracker implements LocationListener {
    /**
     * Update limits passed to requestLocationUpdates: at most one update per minute (60,000 ms),
     * and only after the device has moved 10 metres.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private final Context m_context;
    private final LocationManager m_locationManager;
    /**
     * Written by onLocationChanged on the main thread and read by getLocation on any thread. It is
     * volatile so that a read sees the latest write; it stays null until the first update.
     */
    private volatile Location m_location;
    /**
     * Becomes true once either provider has registered, which makes later StartUpdates calls
     * return at once. It stays false while both providers are off or permission is missing.
     */
    private volatile boolean bListening = false;

    public GPSTracker(Context context) {
        m_context = context;
        m_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        StartUpdates();
    }

    /**
     * Asks both providers for updates on the main thread, so the last location stays fresh. Tried
     * again on each read until the permission is granted.
     */
    private synchronized void StartUpdates() {
        // Synchronized with this check, so two threads cannot both pass it and register the
        // listener twice.
        if (bListening || m_locationManager == null)
            return;
        String[] arProviders = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String strProvider : arProviders) {
            try {
                if (m_locationManager.isProviderEnabled(strProvider)) {
                    m_locationManager.requestLocationUpdates(strProvider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                    // Set after each successful registration, so one working provider is enough. A
                    // SecurityException caught below leaves it false, and the next read tries
                    // again.
                    bListening = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the newest fix from the updates or the providers' last known locations, or null.
     */
    public Location getLocation() {
        // Registration is retried here, so a permission granted after construction starts updates
        // on the next read.
        StartUpdates();
        Location best = m_location;
        if (m_locationManager == null)
            return best;
        String[] arProviders = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String strProvider : arProviders) {
            try {
                Location loc = m_locationManager.getLastKnownLocation(strProvider);
                // The most recent timestamp wins. For example, a pushed fix at time 1000 is
                // replaced by a last known GPS fix at time 1500, while a network fix at time 1200
                // is then ignored.
                if (loc != null && (best == null || loc.getTime() > best.getTime()))
                    best = loc;
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return best;
    }

    public boolean canGetLocation() {
        if (m_locationManager == null)
            return false;
        try {
            return m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Offers to open the location settings. Shown on the main thread whatever thread calls it.
     */
    public void showSettingsAlert() {
        // Builder and show must run on the main thread, so the dialog is posted to the main
        // looper. The calling thread returns before the dialog appears.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                builder.setTitle("Location settings");
                builder.setMessage("Location is not enabled. Do you want to go to the settings menu?");
                builder.setPositiveButton("Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Starting an activity from a context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK; without it, startActivity throws.
                    if (!(m_context instanceof Activity))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    m_context.startActivity(intent);
                });
                builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Replaces the stored fix unconditionally. getLocation still compares it with the
        // providers' last known fixes by time.
        m_location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
