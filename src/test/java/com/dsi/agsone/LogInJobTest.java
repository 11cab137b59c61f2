package com.dsi.agsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.dsi.agsone.communication.SocketCommManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LogInJobTest extends AppTestBase {

    @Test
    public void logInShowsTheClientsAndTheirObjects() {
        LogIn("demo", "demo123");
        assertTrue(activity.objServer.bLoggedIn);
        ExpandableListView tree = activity.listView;
        assertEquals(2, tree.getExpandableListAdapter().getGroupCount());
        assertEquals("Northwind Facilities", tree.getExpandableListAdapter().getGroup(0));
        tree.performItemClick(null, 0, tree.getExpandableListAdapter().getGroupId(0));
        WaitForServer();
        tree = activity.listView;
        assertEquals("Head Office", tree.getExpandableListAdapter().getChild(0, 0));
        assertTrue(tree.isGroupExpanded(0));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStays() {
        LogIn("demo", "wrong");
        assertFalse(activity.objServer.bLoggedIn);
        assertEquals("Wrong user name or password.", LatestMessage());
        assertNotNull(FindByHint(Screen(), activity.getString(R.string.Password)));
    }

    @Test
    public void keepMeLoggedInLogsInByItselfOnTheNextStart() {
        ((CheckBox) FindByText(Screen(), activity.getString(R.string.KeepLoggedIn))).setChecked(true);
        LogIn("demo", "demo123");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WaitForServer();
        assertTrue(activity.objServer.bLoggedIn);
        assertNotNull(activity.listView);
    }

    @Test
    public void signOutDeletesTheSocketSettingsAndShowsTheLogin() {
        LogIn("demo", "demo123");
        assertTrue(SocketCommManager.SettingsExists(activity));
        Click(activity.getString(R.string.SignOut));
        assertFalse(SocketCommManager.SettingsExists(activity));
        assertFalse(activity.objServer.bLoggedIn);
        assertNotNull(FindByHint(Screen(), activity.getString(R.string.Password)));
    }

    @Test
    public void offlineLoginTakesTheLastDataOnlyForTheSameUserAndPassword() throws Exception {
        backend.store.user(1).getJSONArray("UserConfigs").put(new JSONObject().put("K", "offline_mode"));
        backend.store.client(1).getJSONArray("Config").put(new JSONObject().put("key", "offline_mode"));
        LogIn("demo", "demo123");
        assertTrue(new File(activity.getFilesDir(), "offline_data").exists());
        Click(activity.getString(R.string.SignOut));
        backend.stop();

        LogIn("demo", "other");
        assertFalse(activity.objServer.bLoggedIn);
        LogIn("demo", "demo123");
        assertTrue(activity.objServer.bLoggedIn);
        assertEquals("Head Office", activity.objServer.arClients[0].arObjects[0].strName);
    }

    @Test
    public void forgottenPasswordChecksTheCodeAndSetsTheNewPassword() {
        Click(activity.getString(R.string.ForgottenPassword));
        AnswerDialog("demo");
        WaitForServer();
        AnswerDialog("000000".equals(backend.store.resetCodes.get(1)) ? "111111" : "000000");
        assertEquals(activity.getString(R.string.WrongCode), LatestMessage());

        Click(activity.getString(R.string.ForgottenPassword));
        AnswerDialog("demo");
        WaitForServer();
        AnswerDialog(backend.store.resetCodes.get(1));
        AnswerDialog("fresh-pass");
        WaitForServer();
        assertEquals(activity.getString(R.string.PasswordChanged), LatestMessage());

        LogIn("demo", "demo123");
        assertFalse(activity.objServer.bLoggedIn);
        LogIn("demo", "fresh-pass");
        assertTrue(activity.objServer.bLoggedIn);
    }
}
