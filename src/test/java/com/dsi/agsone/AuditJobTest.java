package com.dsi.agsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.dsi.agsone.custom.Popups.PreAuditPopup;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import backend.BackendServer;
import backend.Store;

import com.dsi.agsone.communication.AuditFIFO;

@RunWith(RobolectricTestRunner.class)
public class AuditJobTest extends AppTestBase {

    void OpenObject(int nGroup, int nChild) {
        LogIn("demo", "demo123");
        ChooseObject(nGroup, nChild);
    }

    void ChooseObject(int nGroup, int nChild) {
        ExpandableListView tree = activity.listView;
        if (!tree.isGroupExpanded(nGroup)) {
            tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(nGroup)), 0);
            WaitForServer();
            tree = activity.listView;
        }
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(nGroup, nChild)), 0);
    }

    @Test
    public void anAnsweredAuditIsQueuedAndTheServerHoldsItWithItsPhoto() throws Exception {
        OpenObject(0, 0);
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        ObjectInfo obj = activity.objServer.GetActiveObject();
        QuestionInfo first = obj.arqGroups[0].arQuestion[0];
        first.questRadioGroup.getRadioButtonAt(0).performClick();
        obj.arqGroups[0].arQuestion[1].questRadioGroup.getRadioButtonAt(4).performClick();
        first.Comment.setText("Dust on the desk");

        Click(activity.getString(R.string.SendAudit));
        assertEquals("Shift field is required", LatestMessage());
        ((Spinner) Find(obj.arCafs.get(1).GetLayoutField(), v -> v instanceof Spinner)).setSelection(2);

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Click(activity.getString(R.string.AttachPhoto));
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        try (FileOutputStream fos = new FileOutputStream(activity.photoFile)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
        }
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);

        int nAudits = backend.store.audits.size();
        Click(activity.getString(R.string.SendAudit));
        WaitForServer();
        assertNotNull(activity.listView);
        StartCommService();
        WaitUntil(() -> backend.store.audits.size() > nAudits && !backend.store.images.isEmpty(), 20000);

        JSONObject audit = backend.store.audits.get(nAudits);
        assertEquals(101, audit.getInt("ObjectID"));
        JSONArray answers = audit.getJSONArray("Answers");
        assertEquals(1, answers.getJSONObject(0).getInt("Code"));
        assertEquals("Dust on the desk", answers.getJSONObject(0).getString("Comment"));
        assertEquals(5, answers.getJSONObject(1).getInt("Code"));
        assertEquals("2", audit.getJSONArray("CustomFields").getJSONObject(1).getString("Value"));
        Store.StoredFile image = backend.store.images.get(0);
        assertEquals(audit.getInt("ID"), image.ownerId);
        assertTrue(image.bytes.length > 0);
    }

    @Test
    public void thePreAuditChoiceFollowsTheClientAndObjectConfig() {
        OpenObject(0, 1);
        Click(activity.getString(R.string.NewAudit));
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((Spinner) dlg.findViewById(90791)).setSelection(1);
        Frame();
        assertEquals(1022, activity.objServer.GetActiveAudit(true).nLocationsId);
        dlg.findViewById(R.id.btn_binYes).performClick();
        WaitForServer();
        ArrayList<String> arGroups = new ArrayList<>();
        for (QuestionGroup qg : activity.objServer.GetActiveObject().arqGroups)
            arGroups.add(qg.strName);
        assertEquals(Arrays.asList("Warehouse Safety"), arGroups);

        Click(activity.getString(R.string.Back));
        ChooseObject(1, 0);
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        assertTrue(PreAuditPopup.initialDialog.isShowing());
        PreAuditPopup.initialDialog.findViewById(R.id.btn_binYes).performClick();
        WaitForServer();
        assertTrue(activity.objServer.GetActiveAudit(true).nMultitargetID > 0);
        assertNotNull(FindByText(Screen(), activity.getString(R.string.SendAudit)));
    }

    void SendAudit(String strNote) {
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        ((Spinner) Find(activity.objServer.GetActiveObject().arCafs.get(1).GetLayoutField(), v -> v instanceof Spinner)).setSelection(1);
        ((EditText) FindByHint(Screen(), activity.getString(R.string.Note))).setText(strNote);
        Click(activity.getString(R.string.SendAudit));
        WaitForServer();
    }

    @Test
    public void theQueueSendsInOrderAndHoldsBackAfterAFailure() throws Exception {
        OpenObject(0, 0);
        SendAudit("first");
        SendAudit("second");
        int nAudits = backend.store.audits.size();
        StartCommService();
        WaitUntil(() -> backend.store.audits.size() == nAudits + 2, 20000);
        assertEquals("first", backend.store.audits.get(nAudits).getString("Text"));
        assertEquals("second", backend.store.audits.get(nAudits + 1).getString("Text"));

        StopCommService();
        SendAudit("third");
        SendAudit("fourth");
        int nPort = backend.getHttpPort(), nWsPort = backend.getWsPort();
        backend.stop();
        StartCommService();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        WaitUntil(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                activity.getString(R.string.FailedAudit).equals(shadowOf(n).getContentTitle().toString())), 20000);
        backend = BackendServer.start(nPort, nWsPort);
        assertTrue(AuditFIFO.HaveData());
        // the five-minute back-off ends early on an interrupt
        threadCommService.interrupt();
        WaitUntil(() -> !AuditFIFO.HaveData(), 30000);
        assertEquals(nAudits + 2, backend.store.audits.size());
        assertEquals("third", backend.store.audits.get(nAudits).getString("Text"));
        assertEquals("fourth", backend.store.audits.get(nAudits + 1).getString("Text"));
    }

    @Test
    public void groupMarksWeighTheAnsweredIntensitiesAndLeaveNAOut() {
        OpenObject(0, 0);
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        QuestionGroup group = activity.objServer.GetActiveObject().arqGroups[0];
        QuestionInfo box = group.arQuestion[0], scale = group.arQuestion[1];
        box.questRadioGroup.getRadioButtonAt(1).performClick();
        scale.questRadioGroup.getRadioButtonAt(4).performClick();
        assertEquals(100.0 * (box.arIntensities[1] + scale.arIntensities[4]) / (box.maxIntensity + scale.maxIntensity), group.dbMark, 0.01);
        box.questRadioGroup.getRadioButtonAt(2).performClick();
        assertEquals(3, box.nAnswer);
        assertEquals(100.0 * scale.arIntensities[4] / scale.maxIntensity, group.dbMark, 0.01);
        assertEquals(String.format("%.2f%%", group.dbMark), group.tvGroupMark.getText().toString());
    }

    @Test
    public void aCopiedGroupIsNamedAndSentWithItsGroup() throws Exception {
        backend.store.client(1).put("AuditCopyGroupsOption", 1);
        OpenObject(0, 0);
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        QuestionGroup[] arGroups = activity.objServer.GetActiveObject().arqGroups;
        assertFalse(arGroups[1].bIsActive);
        Click(activity.getString(R.string.CopyGroup));
        assertTrue(arGroups[1].bIsActive);
        ((EditText) FindByHint(Screen(), activity.getString(R.string.GroupName))).setText(" - east wing");
        assertEquals(arGroups[1].strName + " - east wing", arGroups[1].tvGroup.getText().toString());
        int nAudits = backend.store.audits.size();
        ((Spinner) Find(activity.objServer.GetActiveObject().arCafs.get(1).GetLayoutField(), v -> v instanceof Spinner)).setSelection(1);
        Click(activity.getString(R.string.SendAudit));
        WaitForServer();
        StartCommService();
        WaitUntil(() -> backend.store.audits.size() > nAudits, 20000);
        JSONObject info = backend.store.audits.get(nAudits).getJSONArray("AdditionalInformation").getJSONObject(0);
        assertEquals("" + arGroups[1].nId, info.getString("GroupID"));
        assertEquals(" - east wing", info.getString("AdditionalValue"));
    }
}
