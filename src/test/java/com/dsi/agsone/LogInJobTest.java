/*
 * Robolectric tests of logging in through the login screen against the in-process backend. They
 * cover a login that builds the client tree, a rejected password, auto-login surviving a rebuilt
 * activity, sign-out deleting the socket settings, and offline login from the data file saved at
 * the last login once the backend is stopped. The password reset reads the mailed code from the
 * backend's console output, then checks that a wrong code is refused and the right one sets a new
 * password.
 */
package com.dsi.agsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.dsi.agsone.communication.SocketCommManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LogInJobTest extends AppTestBase {

    @Test
    public void logInShowsTheClientsAndTheirObjects() {
        LogIn("demo", "demo123");
        assertTrue(activity.objServer.bLoggedIn);
        ExpandableListView tree = activity.listView;
        // This user sees two clients, each a group of the tree.
        assertEquals(2, tree.getExpandableListAdapter().getGroupCount());
        assertEquals("Northwind Facilities", tree.getExpandableListAdapter().getGroup(0));
        // The tree is read again after the click, since the server reply rebuilds the list view.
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
        // The password hint still being on screen shows that the app stayed on the login screen.
        assertNotNull(FindByHint(Screen(), activity.getString(R.string.Password)));
    }

    @Test
    public void keepMeLoggedInLogsInByItselfOnTheNextStart() {
        ((CheckBox) FindByText(Screen(), activity.getString(R.string.KeepLoggedIn))).setChecked(true);
        LogIn("demo", "demo123");
        // Destroying the activity and building a new one acts as the next start; the wait lets the
        // automatic login finish.
        controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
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
        LogIn("alex", "alex456");
        // A successful login writes the offline data file that later logins fall back on.
        assertTrue(new File(activity.getFilesDir(), "offline_data").exists());
        Click(activity.getString(R.string.NewAudit));
        assertEquals(activity.getString(R.string.SelectObject), ShadowToast.getTextOfLatestToast());
        Click(activity.getString(R.string.SignOut));
        // With the backend stopped, the following logins can only use the saved offline data.
        backend.stop();

        // The saved data is refused when the password differs from the one used to save it.
        LogIn("alex", "other");
        assertFalse(activity.objServer.bLoggedIn);
        LogIn("alex", "alex456");
        assertTrue(activity.objServer.bLoggedIn);
        // The restored data includes the second client's objects.
        assertEquals("Branch Salford", activity.objServer.arClients[1].arObjects[0].strName);
        // Cleared so that the next assertion reads a toast raised after the offline login.
        ShadowToast.reset();
        Click(activity.getString(R.string.NewAudit));
        assertEquals(activity.getString(R.string.SelectObject), ShadowToast.getTextOfLatestToast());
    }

    /** The code in the last reset mail the stand-in printed on its console. */
    static String MailedCode(ByteArrayOutputStream console) {
        // The loop keeps the last match, so the newest reset mail wins; with no mail sent it
        // returns null.
        Matcher m = Pattern.compile("--- mail to demo@example.com\nSubject: Password reset code\nYour password reset code is (\\d+)").matcher(console.toString());
        String strCode = null;
        while (m.find())
            strCode = m.group(1);
        return strCode;
    }

    @Test
    public void forgottenPasswordChecksTheCodeAndSetsTheNewPassword() {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        backend.store.console = new PrintStream(console, true);
        Click(activity.getString(R.string.ForgottenPassword));
        AnswerDialog("demo");
        WaitForServer();
        // Sends a code that is sure to differ from the mailed one: "111111" if the mailed code is
        // "000000", otherwise "000000".
        AnswerDialog("000000".equals(MailedCode(console)) ? "111111" : "000000");
        assertEquals(activity.getString(R.string.WrongCode), LatestMessage());

        Click(activity.getString(R.string.ForgottenPassword));
        AnswerDialog("demo");
        WaitForServer();
        // The right code is answered first, then the new password.
        AnswerDialog(MailedCode(console));
        AnswerDialog("fresh-pass");
        WaitForServer();
        assertEquals(activity.getString(R.string.PasswordChanged), LatestMessage());

        // The old password no longer logs in after the change.
        LogIn("demo", "demo123");
        assertFalse(activity.objServer.bLoggedIn);
        LogIn("demo", "fresh-pass");
        assertTrue(activity.objServer.bLoggedIn);
    }
}
