/*
 * Scans for iBeacons with the Kontakt SDK's ProximityManager and reports the nearest one within a
 * set distance to the server through Globals.socketManager. The constructor checks for Bluetooth,
 * asks for the adapter to be switched on, configures the manager, installs the listener and an id
 * filter, registers the beacon alarm and starts scanning. On each update, and only while the user
 * is logged in, the closest beacon in range goes to SetActiveBeacon. SetActiveBeacon sends an
 * activation when the beacon id changes, or on every call while a debugger is attached. onDestroy
 * disconnects the manager.
 */
package com.dsi.agsone;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Debug;
import android.os.PowerManager;
import android.widget.Toast;

import com.dsi.agsone.custom.AlarmForBeacons;
import com.dsi.agsone.custom.AlarmReceiver;
import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.EddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleEddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleIBeaconListener;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.kontakt.sdk.android.common.profile.IEddystoneDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Beacons_BL {

    private ProximityManager proximityManager;
    /**
     * Points to the beacon list from the most recent update that finished without an exception.
     */
    private List<IBeaconDevice> listLastData;
    /**
     * The threshold passed to the constructor. Only beacons whose getDistance() is strictly below
     * it count as candidates.
     */
    private double dbDistanceToActivate;
    /**
     * The id of the last beacon sent to the server, used to skip repeat sends of the same beacon.
     */
    private String strCurrActiveBeacon = "";

    Beacons_BL(double dbDistance) {
        try {
            dbDistanceToActivate = dbDistance;
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Without an adapter and without a debugger, the constructor returns before the SDK is
            // set up, so proximityManager stays null and nothing is scanned. With a debugger
            // attached, setup goes on anyway.
            if (mBluetoothAdapter == null) {
                if (!Debug.isDebuggerConnected()) {
                    Globals.ShowMessage(Globals.activity, "Device does not support Bluetooth!");
                    return;
                }
            } else if (!mBluetoothAdapter.isEnabled()) {
                // This only asks the adapter to switch on. Scanning is started afterwards through
                // the manager's connect callback.
                mBluetoothAdapter.enable();
            }

            KontaktSDK.initialize("YOUR_KONTAKT_API_KEY");
            proximityManager = ProximityManagerFactory.create(Globals.activity);
            proximityManager.configuration()
                    .scanMode(ScanMode.BALANCED)
                    .scanPeriod(ScanPeriod.RANGING)
                    .activityCheckConfiguration(ActivityCheckConfiguration.DEFAULT);
            // Only the iBeacon listener is installed. Eddystone frames get no listener from this
            // class.
            proximityManager.setIBeaconListener(createIBeaconListener());

            // Devices whose unique id equals the fixed string "-----" are dropped before they
            // reach the listener.
            proximityManager.filters().iBeaconFilter((device) -> !"-----".equals(device.getUniqueId()));

            // The alarm is handed over through AlarmReceiver's static fields, with the activity as
            // the shared context.
            AlarmReceiver.alarm = new AlarmForBeacons(Globals.activity);
            AlarmReceiver.sContext = Globals.activity;

            startScanning();


        } catch (Exception e) {

            // Any failure during setup is shown to the user, with the class name as a prefix,
            // instead of being thrown.
            Globals.ShowMessage(Globals.activity, "(Beacons_BL) "+e.getMessage());
        }
    }

    /**
     * Writes the UUID as 16 big-endian bytes, with the most significant half first. For example,
     * high bits 0x0102030405060708 fill bytes 0 to 7 with 01 to 08.
     */
    public static byte[] getBytesFromUUID(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    private void startScanning() {
        // startScanning is only called from the connect callback, because the manager has to
        // finish connecting to the scanning service before a scan can start.
        proximityManager.connect(() -> {
            proximityManager.startScanning();
        });
    }

    public void onDestroy() {
        try {
            // If the constructor returned early, proximityManager is null here, and the catch
            // block absorbs the resulting exception.
            proximityManager.disconnect();
            proximityManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private IBeaconListener createIBeaconListener() {
        return new SimpleIBeaconListener() {
            @Override
            public void onIBeaconDiscovered(IBeaconDevice iBeacon, IBeaconRegion region) {
            }

            @Override
            public void onIBeaconsUpdated(List<IBeaconDevice> iBeacons, IBeaconRegion region) {

                try {
                    // Updates that arrive before login are dropped completely, and listLastData is
                    // not updated either.
                    if (!Globals.activity.objServer.bLoggedIn) {
                        return;
                    }
                    String strNearBeaconLine = "";
                    ArrayList<Integer> arCandidates = new ArrayList<Integer>();// range is below what is in preferences

                    int nIndexSmallest = 0;


                    for (int x = 0; x < iBeacons.size(); x++) { // search in all found beacons

                        // Only the indexes of in-range beacons are collected. For example, with a
                        // threshold of 2.0 and distances 1.5, 3.0 and 0.8, the candidates are
                        // indexes 0 and 2.
                        if (iBeacons.get(x).getDistance() < dbDistanceToActivate) {
                            arCandidates.add(x);// within range

                        }
                        // The debug text lists every beacon seen, including those out of range,
                        // with its distance rounded to two decimals.
                        strNearBeaconLine += iBeacons.get(x).getUniqueId() + " - " + String.format("%.2f", iBeacons.get(x).getDistance()) + "\r\n";
                    }

                    // When debug_beacons_range is in the user config, each update shows a toast
                    // and acquires another partial wake lock.
                    if (Globals.activity.objServer.mapUserConfig.containsKey("debug_beacons_range")) {
                        Toast.makeText(Globals.activity, strNearBeaconLine, Toast.LENGTH_LONG).show();

                        PowerManager pm = (PowerManager) Globals.activity.getSystemService(Context.POWER_SERVICE);
                        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
                        wl.acquire();
                    }

                    if (arCandidates.size() > 0) {
                        // pick the nearest beacon among those within range
                        nIndexSmallest = 0;
                        // nIndexSmallest is a position in arCandidates, not in iBeacons. The
                        // strict > keeps the earlier beacon when two are tied. In the example, the
                        // candidates at 1.5 and 0.8 give nIndexSmallest 1, which points to
                        // iBeacons[2].
                        for (int y = 0; y < arCandidates.size(); y++) {
                            if (iBeacons.get(arCandidates.get(nIndexSmallest)).getDistance() > iBeacons.get(arCandidates.get(y)).getDistance()) {
                                nIndexSmallest = y;
                            }
                        }

                        SetActiveBeacon(iBeacons.get(arCandidates.get(nIndexSmallest)).getUniqueId(), iBeacons.get(arCandidates.get(nIndexSmallest)).getDistance());

                    }

                    listLastData = iBeacons;
                } catch (Exception e) {
                    // An exception here only shows a toast, and listLastData keeps the previous
                    // list.
                    Toast.makeText(Globals.activity, "Operation Failed: onIBeaconsUpdated " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * Only the id is stored; the distance goes with the activation sent to the server.
     */
    public void SetActiveBeacon(String strNewActivieBeacon, double dbDistance) {

        // If the new id equals the stored one, nothing is sent, unless a debugger is attached, in
        // which case every call sends again.
        if (Debug.isDebuggerConnected() || strCurrActiveBeacon.compareTo(strNewActivieBeacon) != 0) {
            // Until the comm service has made the socket manager nothing is stored, so a later
            // update sends the activation.
            if (Globals.socketManager == null)
                return;
            strCurrActiveBeacon = strNewActivieBeacon;
            // The id is stored before the send, so the same beacon is not sent again on the next
            // update whatever the send does.
            Globals.socketManager.SendBeaconActivation(strNewActivieBeacon, dbDistance);
        }
    }

    private EddystoneListener createEddystoneListener() {
        return new SimpleEddystoneListener() {
            @Override
            public void onEddystoneDiscovered(IEddystoneDevice eddystone, IEddystoneNamespace namespace) {
            }
        };
    }
}
