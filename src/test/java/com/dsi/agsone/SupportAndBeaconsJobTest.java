package com.dsi.agsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dsi.agsone.communication.BackgroundCommService;
import com.dsi.agsone.communication.Beacons.BackgroundBeaconService;
import com.dsi.agsone.communication.Beacons.BeaconsFIFO;
import com.dsi.agsone.communication.Misc.VersionControl;
import com.dsi.agsone.custom.AlarmReceiver;
import com.dsi.agsone.custom.Tasks.TaskViewer;
import com.kontakt.sdk.android.ble.manager.ProximityManager;

import org.json.JSONObject;

import backend.Store;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import URLS.URLS_2;

@RunWith(RobolectricTestRunner.class)
public class SupportAndBeaconsJobTest extends AppTestBase {

    /**
     * Runs after every test so the static beacon feed, socket manager and version flag start empty
     * in the next one. The socket manager is stopped before being dropped so its work does not
     * keep running.
     */
    @After
    public void ForgetBeaconsAndSocket() {
        ProximityManager.clearFedIBeacons();
        if (Globals.socketManager != null)
            Globals.socketManager.Stop();
        Globals.socketManager = null;
        Globals.bShowVersionDialog = false;
    }

    /**
     * Acts on whatever alert dialog was shown last, so it must follow the click that opened the
     * support box. Idling after the positive click lets the dialog's handlers run before the
     * caller asserts.
     */
    static void FillSupportBox(String strSubject, String strMessage) {
        View root = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.supportSubject)).setText(strSubject);
        ((EditText) root.findViewById(R.id.supportMessage)).setText(strMessage);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void supportTicketIsRefusedWithoutSubjectThenSent() {
        LogIn("demo", "demo123");
        Click(activity.getString(R.string.Support));
        // An empty subject is refused with a toast. Nothing is stored, and the dialog keeps the
        // typed message, which the next lines check before the same box is filled again.
        FillSupportBox("", "The tablet app freezes on photos.");
        assertEquals("Please enter subject.", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.store.supportTickets.isEmpty());
        View root = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("The tablet app freezes on photos.", ((EditText) root.findViewById(R.id.supportMessage)).getText().toString());

        // The second fill reuses the same still-open dialog, this time with a subject, and
        // WaitForServer lets the send reach the store.
        FillSupportBox("Photos", "The tablet app freezes on photos.");
        WaitForServer();
        assertEquals(activity.getString(R.string.TicketSent), ShadowToast.getTextOfLatestToast());
        JSONObject ticket = backend.store.supportTickets.get(0);
        assertEquals("1", ticket.optString("UserID"));
        assertEquals("Photos", ticket.optString("Subject"));
        assertEquals("The tablet app freezes on photos.", ticket.optString("Message"));
    }

    @Test
    public void aboutBoxShowsTheVersionAndHidesTheManualForAgsOne() {
        LogIn("demo", "demo123");
        Click(activity.getString(R.string.About));
        View root = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The about text is the version line followed by two newlines, and for this app the manual
        // button is INVISIBLE rather than GONE.
        assertEquals("Version 6.5.1\n\n", ((TextView) root.findViewById(R.id.aboutText)).getText().toString());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.btnManual).getVisibility());
    }

    @Test
    public void failedTaskFetchAndFailedQueuedSendReachTheErrorStore() throws Exception {
        LogIn("demo", "demo123");
        Click(activity.getString(R.string.Task));
        WaitForServer();
        // The task is deleted from the store after the list was fetched, so clicking it makes the
        // task-info request fail and produce an EXTERNAL_GET_TASK_INFO error report.
        backend.store.tasks.remove(backend.store.task(7002));
        FindByText(TaskViewer.initialDialog.getWindow().getDecorView(), "Restock soap dispensers").performClick();
        WaitForServer();
        JSONObject report = Store.find(backend.store.errorReports, "ErrorString", "EXTERNAL_GET_TASK_INFO");
        assertEquals("1", report.optString("UserID"));

        // The beacons server is down: the queued packet fails and CommPacket reports it
        StartBeaconService();
        // Nothing listens on port 1 of the loopback address, so the beacon packet's send fails.
        // The expected error string is this URL plus /beacons/init; the URL's trailing slash gives
        // the double slash.
        URLS_2.SERVER_BEACONS_URL = "http://127.0.0.1:1/";
        ProximityManager.feedIBeacons("near", 0.8);
        String strFailed = "http://127.0.0.1:1//beacons/init Exception.";
        WaitUntil(() -> Store.find(backend.store.errorReports, "ErrorString", strFailed) != null, 10000);
        // The failed packet's report carries UserID "-1", unlike the "1" on the logged-in user's
        // task report above.
        assertEquals("-1", Store.find(backend.store.errorReports, "ErrorString", strFailed).optString("UserID"));
    }

    @Test
    public void newerVersionOnTheServerIsOfferedAfterLogin() throws Exception {
        BackgroundCommService service = Robolectric.buildService(BackgroundCommService.class).create().get();
        NotificationManager nm = (NotificationManager) service.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // With the store's default version code, Update leaves the version dialog flag off.
        new VersionControl().Update(service);
        assertFalse(Globals.bShowVersionDialog);

        // Raising the store's versionCode makes Update post notification 110999, and the next
        // login shows the update message.
        backend.store.versionCode = 652;
        new VersionControl().Update(service);
        Notification notification = shadowOf(nm).getNotification(110999);
        assertEquals("A new version is available", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        LogIn("demo", "demo123");
        assertEquals("Please, update your app", LatestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the positive button starts an activity whose data is the market URI of the
        // package, and the flag is cleared again.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.dsi.agsone", market.getDataString());
        assertFalse(Globals.bShowVersionDialog);
    }

    @Test
    public void nearestBeaconInRangeGoesThroughTheBeaconQueue() throws Exception {
        LogIn("demo", "demo123");
        AlarmManager am = (AlarmManager) activity.getSystemService(android.content.Context.ALARM_SERVICE);
        // Login has scheduled an alarm whose PendingIntent targets AlarmReceiver, which is checked
        // through the saved intent's component.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        StartBeaconService();
        // A lone beacon at distance 7.0 queues nothing.
        ProximityManager.feedIBeacons("far", 7.0);
        assertFalse(BeaconsFIFO.HaveData());

        // Among the three sightings the one at 0.8 is sent, and its distance arrives as "1". For
        // example, 0.8 is reported whole.
        ProximityManager.feedIBeacons("far", 7.0, "mid", 2.4, "near", 0.8);
        WaitUntil(() -> !backend.store.beaconScans.isEmpty(), 10000);
        JSONObject scan = backend.store.beaconScans.get(0);
        assertEquals("1", scan.optString("UserID"));
        assertEquals("near", scan.getJSONArray("Scans").getJSONObject(0).getString("BeaconID"));
        assertEquals("1", scan.getJSONArray("Scans").getJSONObject(0).getString("Distance"));
    }

    @Test
    public void aBeaconSeenBeforeTheSocketManagerIsSentByTheNextUpdateOnceItExists() throws Exception {
        // Queued packets from earlier tests would inflate the counts below, so they are drained
        // first.
        ForgetEarlierTests();
        LogIn("demo", "demo123");
        // Before a socket manager exists a sighting queues nothing, and the same sighting once it
        // exists queues one.
        ProximityManager.feedIBeacons("near", 0.8);
        assertEquals(0, Queued());
        StartSocketManager();
        ProximityManager.feedIBeacons("near", 0.8);
        assertEquals(1, Queued());
    }

    @Test
    public void afterTheScreenTurnsAnActivationIsQueuedOnce() throws Exception {
        ForgetEarlierTests();
        LogIn("demo", "demo123");
        // After recreate, Globals.activity holds the new instance, so the field is repointed
        // before logging in again. The single queued item shows the old activity does not add a
        // second activation.
        activity.recreate();
        Frame();
        activity = Globals.activity;
        LogIn("demo", "demo123");
        StartSocketManager();
        ProximityManager.feedIBeacons("mid", 2.4);
        assertEquals(1, Queued());
    }

    /**
     * Forgets the socket manager and the queued beacon packets an earlier test left in this JVM.
     */
    static void ForgetEarlierTests() {
        // Queued is called only for its draining side effect, and its count is ignored.
        Globals.socketManager = null;
        Queued();
    }

    /**
     * Takes every queued beacon packet out of the queue and counts them.
     */
    static int Queued() {
        Frame();
        int n = 0;
        // Each pass adds the size of the peeked packet and then advances the tail. The result
        // counts entries rather than packets, for example two packets of one entry each give 2,
        // and the queue ends empty.
        for (; BeaconsFIFO.HaveData(); BeaconsFIFO.IncTail())
            n += BeaconsFIFO.PeekFromFile().size();
        return n;
    }

    /**
     * Runs the beacon service MainActivity started after login, and the socket manager.
     */
    void StartBeaconService() throws Exception {
        // Services started by the activity are popped in order until the beacon service's intent
        // appears. If it was never started, getNextStartedService returns null and the loop fails
        // with an exception.
        Intent started;
        do
            started = shadowOf(activity).getNextStartedService();
        while (!BackgroundBeaconService.class.getName().equals(started.getComponent().getClassName()));
        // The service is built from the captured intent so it sees the activity's extras.
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(BackgroundBeaconService.class, started).create().startCommand(0, 1);
        StartSocketManager();
    }

    /**
     * Runs BackgroundCommService, whose loop makes the socket manager once the login wrote the
     * socket settings.
     */
    void StartSocketManager() throws Exception {
        StartCommService();
        // BackgroundCommService builds the socket manager asynchronously, so the helper blocks
        // until Globals.socketManager is set, or the wait times out.
        WaitUntil(() -> Globals.socketManager != null, 10000);
    }
}
