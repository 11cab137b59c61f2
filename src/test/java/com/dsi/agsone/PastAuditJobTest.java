/*
 * Robolectric tests of looking at past audits against the in-process backend. Refresh forgets the
 * chosen object, and the city filter keeps no city from the user logged in before. An object's
 * audit list is searched, cleared and filtered by location, then the audit picked from the
 * narrowed list opens. An opened past audit shows its answers read-only, its comments, group
 * score, a photo checkbox and a PDF, with scores formatted under a German locale.
 */
package com.dsi.agsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.dsi.agsone.custom.GUI.ExpandableListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PastAuditJobTest extends AppTestBase {

    @Test
    public void refreshDropsTheChosenObjectWithTheObjects() {
        LogIn("demo", "demo123");
        // Picks an object so that the refresh has a chosen object to drop.
        ChooseObject(0, 1);
        Click(activity.getString(R.string.Refresh));
        WaitForServer();
        Click(activity.getString(R.string.NewAudit));
        // Having no object chosen any more, New Audit asks for one.
        assertEquals(activity.getString(R.string.SelectObject), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCityFilterOffersNoCityOfTheUserBefore() {
        LogIn("demo", "demo123");
        ExpandableListView tree = activity.listView;
        // Expanding the first client loads its objects and their cities before the user changes.
        tree.performItemClick(null, 0, tree.getExpandableListAdapter().getGroupId(0));
        WaitForServer();
        Click(activity.getString(R.string.SignOut));
        LogIn("alex", "alex456");
        // The only spinner on screen is the city filter; none of its items may be a city of the
        // earlier user.
        Adapter cities = ((Spinner) Find(Screen(), v -> v instanceof Spinner)).getAdapter();
        for (int i = 0; i < cities.getCount(); i++)
            assertFalse(List.of("Leeds", "York").contains(cities.getItem(i).toString()));
    }

    @Test
    public void pastAuditsAreSearchedAndFilteredByLocationAndOpenFromTheFilteredList() {
        LogIn("demo", "demo123");
        ChooseObject(1, 0);
        Click(activity.getString(R.string.Audits));
        WaitForServer();
        JSONObject stockroom = null, inspection = null;
        // Keeps the last audit at location 2012 and the last audit of object 201 with no location
        // set.
        for (JSONObject a : backend.store.audits)
            if (a.optInt("CustomAuditLocationID") == 2012)
                stockroom = a;
            else if (a.optInt("ObjectID") == 201 && !a.has("CustomAuditLocationID"))
                inspection = a;
        ExpandableListAdapter adapter = (ExpandableListAdapter) activity.listView.getExpandableListAdapter();

        EditText editSearch = (EditText) FindByHint(Screen(), activity.getString(R.string.Search));
        // The text is upper-cased, so the single match shows that the search ignores case.
        editSearch.setText(inspection.optString("Text").toUpperCase());
        Click(activity.getString(R.string.Search));
        assertEquals(1, adapter.getChildrenCount(0));
        // The image button clears the search and lists all three audits of the object again.
        Find(Screen(), v -> v instanceof ImageButton).performClick();
        assertEquals(3, adapter.getChildrenCount(0));
        // Emptied so that the search text plays no part in the location filtering below.
        editSearch.setText("");

        Spinner filterLocation = (Spinner) Find(Screen(), v -> v instanceof Spinner);
        int nStockroom = 0;
        // Index of the "Stockroom" item; the loop relies on that item being in the filter.
        while (!"Stockroom".equals(filterLocation.getAdapter().getItem(nStockroom)))
            nStockroom++;
        filterLocation.setSelection(nStockroom);
        // Frame lets the selection listener run before the list is counted.
        Frame();
        assertEquals(1, adapter.getChildrenCount(0));
        // the search button shows every audit again and puts the filter back to its first item
        Find(Screen(), v -> v instanceof ImageButton).performClick();
        Frame();
        assertEquals(3, adapter.getChildrenCount(0));
        filterLocation.setSelection(nStockroom);
        Frame();
        assertEquals(1, adapter.getChildrenCount(0));
        // Position 1 is the only audit left under the group header, which must be the stockroom
        // audit.
        activity.listView.performItemClick(null, 1, 0);
        WaitForServer();
        assertEquals(stockroom.optInt("ID"), activity.objServer.GetActiveAudit(false).nId);
    }

    @Test
    public void aPastAuditShowsAQuestionsCheckboxThatTakesPhotos() throws Exception {
        // The second checkbox of the first question in group 1001 gets the photo config.
        JSONObject box = Store.find(backend.store.groups, "ID", 1001).getJSONArray("Questions").getJSONObject(0).getJSONArray("Cafs").getJSONObject(1);
        box.put("Configs", new JSONArray().put(new JSONObject().put("K", "photo")));
        LogIn("demo", "demo123");
        ChooseObject(0, 0);
        Click(activity.getString(R.string.Audits));
        WaitForServer();
        activity.listView.performItemClick(null, 1, 0);
        WaitForServer();
        // In a past audit the photo checkbox is shown but disabled.
        assertFalse(FindByText(Screen(), " Photo taken").isEnabled());
    }

    @Test
    @Config(qualifiers = "de")  // a decimal comma
    public void anObjectsPastAuditOpensWithItsAnswersAndItsPdf() {
        JSONObject audit = null;
        String strComment = null;
        // Keeps the last audit of object 201 that has a commented answer, along with that comment.
        for (JSONObject a : backend.store.audits)
            for (JSONObject ans : Store.list(a.optJSONArray("Answers")))
                if (a.optInt("ObjectID") == 201 && ans.has("Comment")) {
                    audit = a;
                    strComment = ans.optString("Comment");
                }
        LogIn("demo", "demo123");
        ChooseObject(1, 0);
        Click(activity.getString(R.string.Audits));
        WaitForServer();

        ExpandableListAdapter adapter = (ExpandableListAdapter) activity.listView.getExpandableListAdapter();
        assertEquals("Store Manchester", adapter.getGroup(0));
        assertEquals(3, adapter.getChildrenCount(0));
        int nChild = 0;
        // Children read as "ID-...", so the prefix finds the chosen audit's row.
        while (!adapter.getChild(0, nChild).toString().startsWith(audit.optInt("ID") + "-"))
            nChild++;
        // One is added because flat position 0 is the group header.
        activity.listView.performItemClick(null, nChild + 1, 0);
        WaitForServer();

        // String.format uses the default locale, which under "de" writes the score with a decimal
        // comma.
        assertNotNull(FindByText(Screen(), String.format("%.2f%%", audit.optDouble("Score"))));
        for (QuestionGroup qg : activity.objServer.GetActiveObject().arqGroups)
            for (QuestionInfo qi : qg.arQuestion) {
                // Stays 0 when the audit has no answer to the question, and then no radio button
                // should be checked.
                int nCode = 0;
                for (JSONObject ans : Store.list(audit.optJSONArray("Answers")))
                    if (ans.optInt("QuestionID") == qi.nId)
                        nCode = ans.optInt("Code");
                if (qi.questRadioGroup != null)
                    for (int i = 0; i < qi.questRadioGroup.getRadioButtonCount(); i++) {
                        // Codes are one-based, so button i is checked only when the code is i + 1.
                        assertEquals(i + 1 == nCode, qi.questRadioGroup.getRadioButtonAt(i).isChecked());
                        assertFalse(qi.questRadioGroup.getRadioButtonAt(i).isEnabled());
                    }
            }
        assertNotNull(FindByText(Screen(), activity.getString(R.string.Comment) + ": " + strComment));
        assertNotNull(FindByText(Screen(), "Falling stock"));
        // The group heading shows group 2001's score as the backend computes it for this audit.
        assertNotNull(FindByText(Screen(), "Shop Floor - " + backend.store.groupScore(audit, 2001) + "%"));

        Click("PDF");
        WaitForServer();
        WebView web = (WebView) Find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof WebView);
        // The PDF opens in a dialog whose WebView loads the audit's HTML report.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/reports/audit-" + audit.optInt("ID") + ".html"));
    }
}
