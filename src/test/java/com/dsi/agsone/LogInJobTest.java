package com.dsi.agsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogInJobTest extends AppTestBase {

    @Test
    public void logInShowsTheClientsAndTheirObjects() {
        LogIn("demo", "demo123");
        assertTrue(activity.objServer.GetLastError(), activity.objServer.bLoggedIn);
        ExpandableListView tree = activity.listView;
        assertNotNull(tree);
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
        assertNotNull(FindByHint(Screen(), activity.getString(R.string.Password)));
    }
}
