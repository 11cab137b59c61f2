package com.dsi.agsone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import com.dsi.agsone.communication.AuditFIFO;
import com.dsi.agsone.communication.BackgroundCommService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the backend stand-in on free ports, points the app at it and starts MainActivity.
 */
public abstract class AppTestBase {

    protected BackendServer backend;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    Thread threadCommService;

    @Before
    public void StartApp() throws Exception {
        SetQueueEnds(0, 0);
        // FileProvider keeps the paths of the first app it served; each test has new ones
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        backend = BackendServer.start(0, 0);
        System.setProperty("agsone.server.url", backend.getServerUrl());
        System.setProperty("agsone.websocket.url", backend.getWebSocketUrl());
        SetDeviceId();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Sets where the audit queue's HEAD and TAIL stand in memory, as a new process or a long
     * time offline leaves them.
     */
    static void SetQueueEnds(int nHead, int nTail) throws Exception {
        int[] arEnds = {nHead, nTail};
        String[] arFields = {"pHEAD", "pTAIL"};
        for (int i = 0; i < 2; i++) {
            Field field = AuditFIFO.class.getDeclaredField(arFields[i]);
            field.setAccessible(true);
            field.setInt(null, arEnds[i]);
        }
    }

    /**
     * A device has an ANDROID_ID, which the login sends; Robolectric starts without one.
     */
    static void SetDeviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e7a3c9b2f4e60");
    }

    @After
    public void StopBackend() throws InterruptedException {
        // as when the app closes: the activity's beacon scan ends with it
        controller.destroy();
        if (threadCommService != null)
            StopCommService();
        backend.stop();
        System.clearProperty("agsone.server.url");
        System.clearProperty("agsone.websocket.url");
    }

    /**
     * Runs BackgroundCommService's loop on a thread of its own, as the started service does;
     * StopCommService ends it.
     */
    void StartCommService() throws Exception {
        BackgroundCommService service = Robolectric.buildService(BackgroundCommService.class).create().get();
        Method onHandleIntent = BackgroundCommService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        threadCommService = new Thread(() -> {
            try {
                onHandleIntent.invoke(service, (Intent) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        threadCommService.setDaemon(true);
        threadCommService.start();
    }

    /**
     * Interrupts BackgroundCommService's loop until it ends: an interrupt in the wait between
     * passes ends it, one in the back-off after a failure ends the back-off. Only a waiting thread
     * is interrupted, as an interrupt also closes the file channel the queue is written through.
     */
    void StopCommService() throws InterruptedException {
        while (threadCommService.isAlive()) {
            Thread.State state = threadCommService.getState();
            if (state == Thread.State.TIMED_WAITING || state == Thread.State.WAITING)
                threadCommService.interrupt();
            threadCommService.join(50);
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after the timeout.
     */
    static void WaitUntil(BooleanSupplier condition, long nTimeoutMs) {
        long nEnd = System.currentTimeMillis() + nTimeoutMs;
        while (true) {
            Frame();
            if (condition.getAsBoolean())
                break;
            if (System.currentTimeMillis() > nEnd)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        Frame();
    }

    /**
     * Runs what the main looper has due, then one frame: layout, and the selection callbacks that
     * come with it.
     */
    static void Frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Waits for the running server operation and its handler.
     */
    void WaitForServer() {
        final ServerComm sc = activity.objServer.serverComm;
        if (sc != null)
            WaitUntil(() -> sc.getStatus() == AsyncTask.Status.FINISHED, 20000);
        WaitUntil(() -> activity.objServer.serverComm == null || activity.objServer.serverComm.getStatus() == AsyncTask.Status.FINISHED, 20000);
    }

    static String LatestMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Types into the latest alert dialog's edit box and presses its positive button.
     */
    static void AnswerDialog(String strText) {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Find(dlg.getWindow().getDecorView(), v -> v instanceof EditText)).setText(strText);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Frame();
    }

    static View FindByText(View root, String strText) {
        return Find(root, v -> v instanceof TextView && strText.contentEquals(((TextView) v).getText()));
    }

    static View FindByHint(View root, String strHint) {
        return Find(root, v -> v instanceof EditText && ((EditText) v).getHint() != null && strHint.contentEquals(((EditText) v).getHint()));
    }

    static View Find(View root, java.util.function.Predicate<View> test) {
        if (test.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = Find(((ViewGroup) root).getChildAt(i), test);
                if (found != null)
                    return found;
            }
        return null;
    }

    View Screen() {
        return activity.getWindow().getDecorView();
    }

    void Click(String strText) {
        ((Button) FindByText(Screen(), strText)).performClick();
        Frame();
    }

    /**
     * Opens the client in the tree (its objects load) and chooses one of its objects.
     */
    void ChooseObject(int nGroup, int nChild) {
        ExpandableListView tree = activity.listView;
        if (!tree.isGroupExpanded(nGroup)) {
            tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(nGroup)), 0);
            WaitForServer();
            tree = activity.listView;
        }
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(nGroup, nChild)), 0);
        Frame();
    }

    void LogIn(String strUser, String strPassword) {
        ((EditText) FindByHint(Screen(), activity.getString(R.string.UserName))).setText(strUser);
        ((EditText) FindByHint(Screen(), activity.getString(R.string.Password))).setText(strPassword);
        Click(activity.getString(R.string.LogIn));
        WaitForServer();
    }
}
