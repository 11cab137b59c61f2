/*
 * Robolectric tests that drive the dashboards through the real screens, against the in-process
 * backend whose store each test edits before it logs in, so that the app loads the edited data.
 * Helpers move chosen audits into the current month, open a client's dashboard from the login
 * tree, find a chart by the text of its header, and read this month's bar. Expected figures come
 * from filtering backend.store.audits by customer id, month and a predicate, and are compared with
 * bar values, report types, table contents and the audit list the app shows after a bar or card
 * tap. Ids from both sides are sorted so that the comparison ignores order.
 */
package com.dsi.agsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.dsi.agsone.DataModels.SantanderV3TableData;
import com.dsi.agsone.custom.GUI.ExpandableListAdapter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.Entry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class DashboardJobTest extends AppTestBase {

    /**
     * Taken once per test instance; both the month filter in Audits and the bar index in Bar use
     * it, so the two always agree on which month counts as this month.
     */
    final LocalDate today = LocalDate.now();

    /** Dates the latest audit that passes the test today, so this month holds it whatever the day. */
    void Today(Predicate<JSONObject> test) throws Exception {
        // Walks from the end, so the last matching audit in the list is the one re-dated, and only
        // that one; calling again with the same predicate changes the same audit.
        for (int i = backend.store.audits.size() - 1; i >= 0; i--)
            if (test.test(backend.store.audits.get(i))) {
                // Written with Store.DATE, the same format that Store.date parses back when Audits
                // checks the month.
                backend.store.audits.get(i).put("Date", java.time.LocalDateTime.now().format(Store.DATE));
                return;
            }
    }

    /**
     * nClient is the zero-based position of the client in the tree, while CustomerID is one-based:
     * OpenDashboard(1) re-dates an audit of customer 2 and opens the second group.
     */
    void OpenDashboard(int nClient) throws Exception {
        Today(a -> a.optInt("CustomerID") == nClient + 1);
        LogIn("demo", "demo123");
        ExpandableListView tree = activity.listView;
        // Clicking the group's flat position selects that client; each WaitForServer lets the
        // request that the step starts finish before the next click.
        tree.performItemClick(null, nClient, tree.getExpandableListAdapter().getGroupId(nClient));
        WaitForServer();
        Click(activity.getString(R.string.Dashboard));
        WaitForServer();
    }

    /** Ids of the client's audits of this month in the stand-in that pass the test. */
    List<Integer> Audits(int nClient, Predicate<JSONObject> test) {
        // Unlike OpenDashboard, nClient here is the one-based CustomerID itself.
        List<Integer> ar = new ArrayList<>();
        for (JSONObject a : backend.store.audits)
            if (a.optInt("CustomerID") == nClient && Store.date(a, "Date").toLocalDate().withDayOfMonth(1).equals(today.withDayOfMonth(1)) && test.test(a))
                ar.add(a.optInt("ID"));
        // Natural order, so the list can be compared directly with the sorted ids from
        // ListedAudits.
        ar.sort(null);
        return ar;
    }

    String TypeOf(JSONObject audit) {
        // The type lives on the audited object, not on the audit, so it is looked up through
        // ObjectID.
        return backend.store.object(audit.optInt("ObjectID")).optString("Type");
    }

    BarChart Chart(String strTitle) {
        // The header text sits two levels below the container that holds both the header and its
        // chart, so the search for the first BarChart starts from there and depends on that
        // nesting.
        View header = FindByText(Screen(), strTitle);
        return (BarChart) Find((View) header.getParent().getParent(), v -> v instanceof BarChart);
    }

    /** This month's bar of one series. */
    Entry Bar(BarChart chart, int nSet) {
        // Entries are indexed by month from zero, so in March the bar read is entry 2; nSet picks
        // the series, where this file's assertions treat 0 as own audits and 1 as joint ones.
        return chart.getData().getDataSetByIndex(nSet).getEntries().get(today.getMonthValue() - 1);
    }

    /** Where the chart draws a bar. */
    RectF BarRect(BarChart chart, int nSet, Entry e) throws Exception {
        // The two methods are declared on different classes and are not public, so each is looked
        // up on its own declaring class and opened with setAccessible.
        Method geometry = BarLineChartBase.class.getDeclaredMethod("computeGeometry");
        Method rect = BarChart.class.getDeclaredMethod("barRect", int.class, Entry.class, RectF.class);
        geometry.setAccessible(true);
        rect.setAccessible(true);
        // The geometry is computed first so that the rectangle reflects the chart's current size;
        // barRect then fills r in place with where the bar is drawn.
        geometry.invoke(chart);
        RectF r = new RectF();
        rect.invoke(chart, nSet, e, r);
        return r;
    }

    /** Taps a bar where a finger would. */
    void TapBar(BarChart chart, int nSet) throws Exception {
        // Down and up at the same point, 50 ms apart, make the chart see a tap rather than a drag.
        RectF r = BarRect(chart, nSet, Bar(chart, nSet));
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        // The tap starts a request for the audits behind the bar; the wait lets the list arrive
        // before it is read.
        WaitForServer();
    }

    List<Integer> ListedAudits() {
        // Each child of group 0 reads as the audit id followed by "-", so "17-..." gives 17.
        ExpandableListAdapter adapter = (ExpandableListAdapter) activity.listView.getExpandableListAdapter();
        List<Integer> ar = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(0); i++)
            ar.add(Integer.parseInt(adapter.getChild(0, i).toString().split("-")[0]));
        ar.sort(null);
        return ar;
    }

    void Choose(String strFirstItem, String strItem) {
        // Several spinners can be on screen, so the one wanted is told apart by its first item; if
        // the item appears more than once, the loop ends on the last match.
        Spinner spinner = (Spinner) Find(Screen(), v -> v instanceof Spinner && strFirstItem.equals(((Spinner) v).getAdapter().getItem(0)));
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (strItem.equals(spinner.getAdapter().getItem(i)))
                spinner.setSelection(i);
        // Idling the main looper runs the selection listener, which starts the reload that
        // WaitForServer then waits for.
        shadowOf(Looper.getMainLooper()).idle();
        WaitForServer();
    }

    @Test
    public void dashboardWithExtraReportsShowsTheAuditsAndABarListsThem() throws Exception {
        // Each call re-dates only one audit: one for object 202, one for object 203 and one for
        // target 1.
        Today(a -> a.optInt("ObjectID") == 202);
        Today(a -> a.optInt("ObjectID") == 203);
        Today(a -> a.optInt("MultiTargetID") == 1);
        for (JSONObject sv : backend.store.surveys)
            for (JSONObject res : Store.list(sv.optJSONArray("Results")))
                res.put("Date", java.time.LocalDateTime.now().format(Store.DATE));  // ten scores, 7.5 on average
        // Position 1 opens customer 2, which is why the expected counts below use Audits(2, ...).
        OpenDashboard(1);
        // The header is the audit-count title followed directly by the object type.
        BarChart stores = Chart(activity.getString(R.string.NumberofAudits) + "Store");
        List<Integer> arSelf = Audits(2, a -> TypeOf(a).equals("Store") && a.optInt("IsJoint") == 0);
        // Series 0 holds the non-joint store audits and series 1 the joint ones.
        assertEquals(arSelf.size(), Bar(stores, 0).getVal(), 0);
        assertEquals(Audits(2, a -> TypeOf(a).equals("Store") && a.optInt("IsJoint") == 1).size(), Bar(stores, 1).getVal(), 0);
        assertEquals(Audits(2, a -> a.optInt("IsJoint") == 0).size(), Bar(Chart(activity.getString(R.string.NumberofAudits) + "Total"), 0).getVal(), 0);
        // The zone chart carries three series.
        assertEquals(3, Chart("Number of audits - Zone").getData().getDataSetCount());
        double dbSum = 0;
        // The gauge should show the mean of these scores rounded to two places, for example 70 and
        // 81.5 give 75.75, shown as "75.75 %".
        List<Integer> arManchester = Audits(2, a -> a.optInt("ObjectID") == 201);
        for (int nId : arManchester)
            dbSum += backend.store.audit(nId).optDouble("Score");
        // The score is looked for only inside the parent of the object's label, so it has to
        // belong to that gauge.
        View gauge = (View) FindByText(Screen(), "Store Manchester").getParent();
        assertNotNull(FindByText(gauge, String.format("%.2f", Math.round(dbSum / arManchester.size() * 100) / 100.0) + " %"));
        int nGauges = 0;
        // Exactly one report of type 6000 is expected.
        for (CReport rep : activity.objServer.arReports)
            nGauges += rep.nReportType == 6000 ? 1 : 0;
        assertEquals(1, nGauges);
        assertEquals(7.5, Bar(Chart(activity.getString(R.string.CustomerSurveyAvg)), 0).getVal(), 0);
        assertEquals(7.5, Bar(Chart("Customer Survey - Average Results"), 0).getVal(), 0);

        // the target filter narrows the figures and the bar's list to that target's audits
        Choose("--- All ---", "Front of House");
        // The reload after the filter change replaces the chart, so it is found again; the
        // expected set adds MultiTargetID == 1.
        stores = Chart(activity.getString(R.string.NumberofAudits) + "Store");
        arSelf = Audits(2, a -> TypeOf(a).equals("Store") && a.optInt("IsJoint") == 0 && a.optInt("MultiTargetID") == 1);
        assertEquals(arSelf.size(), Bar(stores, 0).getVal(), 0);
        TapBar(stores, 0);
        assertEquals(arSelf, ListedAudits());
        // Flat position 0 is the group header, so position 1 opens the first listed audit.
        activity.listView.performItemClick(null, 1, 0);
        WaitForServer();
        assertNotNull(FindByText(Screen(), "PDF"));
        // The opened audit's object name, looked up through the active audit, must be on screen.
        assertNotNull(FindByText(Screen(), backend.store.object(activity.objServer.GetActiveAudit(false).nObjectId).optString("Name")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // real font metrics for the value labels
    public void bankDashboardShowsThePerformanceOfEachRegion() throws Exception {
        // Only the non-joint audit of object 301 moves into this month; the joint one keeps its
        // date, yet its score is what arManagement[0] should show.
        Today(a -> a.optInt("ObjectID") == 301 && a.optInt("IsJoint") == 0);
        // get() throws if there is no joint audit of object 301, so the test needs one in the
        // store.
        JSONObject joint = backend.store.audits.stream().filter(a -> a.optInt("ObjectID") == 301 && a.optInt("IsJoint") == 1).findFirst().get();
        LogIn("alex", "alex456");
        // Opens the second client in the tree for this user.
        activity.listView.performItemClick(null, 1, 0);
        WaitForServer();
        Click(activity.getString(R.string.Dashboard));
        WaitForServer();
        SantanderV3TableData table = activity.objServer.objSantanderV3TableData;
        assertEquals(List.of("Salford", "Stockport"), table.arLabels);
        assertEquals(joint.optDouble("Score"), table.arManagement[0], 0.001);
        assertEquals(50, table.arJointAuditComp.get(0)[0], 0);  // Salford Vault has none
        // the first load, which sends no span, covers the span its filters then show: this month to three on, at most December
        assertEquals(today.getMonthValue(), table.arMonths.get(0)[0]);
        // The span ends three months on but never past December: in November 11 + 3 = 14 is capped
        // to 12.
        assertEquals(Math.min(today.getMonthValue() + 3, 12), table.arMonths.get(0)[table.arMonths.get(0).length - 1]);
        assertEquals(1, table.FailedSitesWeekly[0], 0);
        assertEquals(1, table.ConsFailes[0], 0);
        assertEquals(0, table.ConsFailes[1], 0);
        // the value label of the tallest bar, 3 dp above it, stays inside the chart
        BarChart completion = Chart("Joint Audit Completion %");
        // The bar with the highest value, whose label is the one most likely to run off the top.
        Entry tallest = completion.getData().getDataSetByIndex(0).getEntries().stream().max((a, b) -> Float.compare(a.getVal(), b.getVal())).get();
        float dp = activity.getResources().getDisplayMetrics().density;
        Paint label = new Paint();
        // The label size is in dp, so it is scaled by the display density to get pixels.
        label.setTextSize(completion.getData().getDataSetByIndex(0).getValueTextSize() * dp);
        // The label's top is the bar's top minus the 3 dp gap and the text height, descent minus
        // the negative ascent; it must not go below 0.
        assertTrue(BarRect(completion, 0, tallest).top - 3 * dp - label.descent() + label.ascent() >= 0);
    }

    @Test
    public void dashboardRightAfterLoginLoadsTheFirstClientsObjectsFirst() throws Exception {
        // No client is chosen before the dashboard is opened.
        LogIn("demo", "demo123");
        Click(activity.getString(R.string.Dashboard));
        WaitForServer();
        // The first client's two objects are loaded even though no group was clicked.
        assertEquals(2, activity.objServer.arClients[0].arObjects.length);
        assertNotNull(Chart(activity.getString(R.string.NumberofAudits) + "Office"));
    }

    @Test
    public void aClientWithoutObjectsOpensItsDashboard() throws Exception {
        // Every object of customer 2 is removed, and OpenDashboard(1) then opens that customer.
        backend.store.objects.removeAll(backend.store.objectsOf(2));
        OpenDashboard(1);
        assertNotNull(FindByText(Screen(), "No Data!"));
    }

    @Test
    public void theCommentsTableShowsEveryRowAtItsCommentsHeight() throws Exception {
        // Every answer gets a three-line comment, so the comment cell is the tallest cell of its
        // row.
        for (JSONObject a : backend.store.audits)
            for (JSONObject ans : Store.list(a.optJSONArray("Answers")))
                ans.put("Comment", "Seen on the walk round\ntold the shift manager\nnoted for the next visit");
        OpenDashboard(1);
        // Two levels up from the "Comment" header is the table that holds the header row and the
        // data rows.
        ViewGroup table = (ViewGroup) FindByText(Screen(), "Comment").getParent().getParent();
        assertTrue(activity.objServer.objParliamentV2DashData.arAuditNumber.length > 5);
        // One header row plus one row for each audit number.
        assertEquals(1 + activity.objServer.objParliamentV2DashData.arAuditNumber.length, table.getChildCount());
        ViewGroup row = (ViewGroup) table.getChildAt(1);
        // The fifth cell is the comment cell; the row must be exactly as tall as it measured.
        assertEquals(row.getChildAt(4).getMeasuredHeight(), row.getHeight());
    }

    @Test
    public void failedCardAndNotCompletedBarListWhatIsBehindThem() throws Exception {
        // A copy of object 101 under id 103 with another name and city; no audit in the store
        // points to it.
        backend.store.objects.add(new JSONObject(backend.store.object(101).toString()).put("ID", 103).put("Name", "Branch Office").put("City", "Hull"));
        // Moves the last failed audit of customer 1 into this month, so the failed card has at
        // least one audit to show.
        Today(a -> a.optInt("CustomerID") == 1 && backend.store.auditFailed(a));
        OpenDashboard(0);
        // This client's dashboard has no zone chart.
        assertNull(FindByText(Screen(), "Number of audits - Zone"));
        List<Integer> arFailed = Audits(1, a -> backend.store.auditFailed(a));
        // The failed card is a button whose text is just the count of failed audits this month.
        Button failed = (Button) FindByText(Screen(), "" + arFailed.size());
        failed.performClick();
        WaitForServer();
        assertEquals(arFailed, ListedAudits());

        Click(activity.getString(R.string.Back));
        BarChart offices = Chart(activity.getString(R.string.NumberofAudits) + "Office");
        // The fourth series of the office chart counts objects with no completed audit.
        assertEquals(activity.getString(R.string.NotCompletedAudits), offices.getData().getDataSetByIndex(3).getLabel());
        assertEquals(1, Bar(offices, 3).getVal(), 0);
        TapBar(offices, 3);
        // Tapping that bar opens a dialog listing each such object as "Name - City".
        assertNotNull(FindByText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Branch Office - Hull"));
    }

    @Test
    public void aFilterWithoutAuditsReloadsToTheNoDataCards() throws Exception {
        OpenDashboard(0);
        assertNull(FindByText(Screen(), "No Data!"));
        // The year spinner is the one whose first item is that year; choosing it leaves the
        // filters with no audits.
        Choose("2014", "2014");
        assertEquals("2014", activity.objServer.GetFilterValueByName("Year"));
        assertNotNull(FindByText(Screen(), "No Data!"));
        // After the reload only the no-data cards remain, with no bar chart left on screen.
        assertNull(Find(Screen(), v -> v instanceof BarChart));
    }

    @Test
    public void aDateFilterIsSentInWesternDigitsOnADeviceInArabic() throws Exception {
        // This config key gives customer 1 the dashboard that sends a BeginDate filter.
        backend.store.client(1).getJSONArray("Config").put(new JSONObject().put("key", "loyds_subdash_1"));
        Locale locale = Locale.getDefault();
        // The default locale switches to Arabic for the app's formatting and is restored in
        // finally, so later tests run in the usual locale.
        Locale.setDefault(new Locale("ar"));
        try {
            OpenDashboard(0);
            // LocalDate.toString always gives yyyy-MM-dd in ASCII digits, so it is the expected
            // western-digit form of the first day of this month.
            assertEquals(today.withDayOfMonth(1).toString(), activity.objServer.GetFilterValueByName("BeginDate"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void managersDashboardCountsTheAuditsOfAllClientsAndFiltersByClient() throws Exception {
        for (JSONObject a : backend.store.auditsOf(1))
            a.put("Score", 0.0);  // Northwind, the first account in the store, scores lowest
        LogIn("demo", "demo123");
        Click(activity.getString(R.string.ManagersDashboard));
        WaitForServer();
        int nAll = Audits(1, a -> true).size() + Audits(2, a -> true).size() + Audits(3, a -> true).size();
        assertNotNull(FindByText(Screen(), nAll + " audits across 3 accounts\n"));
        assertEquals(List.of("Contoso Retail", "Fabrikam Bank", "Northwind Facilities"), activity.objServer.objManagersDashboardData.Customers);  // Top 5 best first
        // The customer spinner is told apart by its first item; choosing one narrows the count to
        // that customer's audits.
        Choose("--- Customer ---", "Contoso Retail");
        assertNotNull(FindByText(Screen(), Audits(2, a -> true).size() + " audits across 1 accounts\n"));
    }

    @Test
    public void clientTypeAndConfigChooseTheReports() throws Exception {
        // Customer 1 gets type 7 and two config keys; the reports chosen for its dashboard should
        // follow them.
        backend.store.client(1).put("Type", 7).getJSONArray("Config")
                .put(new JSONObject().put("key", "disable_team_percentage_and_qhse")).put(new JSONObject().put("key", "dashboard_show_survey"));
        OpenDashboard(0);
        List<Integer> arTypes = new ArrayList<>();
        for (CReport rep : activity.objServer.arReports)
            arTypes.add(rep.nReportType);
        // With these settings report type 51000 is left out and type 7000 is included.
        assertFalse(arTypes.contains(51000));
        assertTrue(arTypes.contains(7000));
        BarChart perMonth = Chart(activity.getString(R.string.QHSE3));
        // This month's bar of the QHSE chart counts every audit of customer 1 this month, whatever
        // its type.
        assertEquals(Audits(1, a -> true).size(), Bar(perMonth, 0).getVal(), 0);
    }
}
