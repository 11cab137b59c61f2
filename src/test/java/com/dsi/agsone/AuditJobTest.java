/*
 * Drives whole audit flows through MainActivity under Robolectric and checks what the backend
 * server stores. A test may first change backend.store's configuration, then logs in, opens an
 * object from the tree, answers through the real views and sends. Sending only queues the audit in
 * AuditFIFO; StartCommService then runs the delivery loop. Store counts are taken before sending,
 * so the new audit's index in the store is that count.
 */
package com.dsi.agsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.dsi.agsone.custom.BarcodeReaderAssistant;
import com.dsi.agsone.custom.Popups.CurrentAuditPopup;
import com.dsi.agsone.custom.Popups.PreAuditPopup;
import com.dsi.agsone.custom.Popups.PreAuditPopupLocations;
import com.dsi.agsone.custom.Tasks.TaskRegister;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import backend.BackendServer;
import backend.Store;

import com.dsi.agsone.communication.AuditFIFO;

@RunWith(RobolectricTestRunner.class)
public class AuditJobTest extends AppTestBase {

    /**
     * Group is the client's position in the tree and child is the object's position under it.
     * Opening a group loads its objects from the server first.
     */
    void OpenObject(int nGroup, int nChild) {
        LogIn("demo", "demo123");
        ChooseObject(nGroup, nChild);
    }

    /**
     * Presses the nth "Attach photo" button below root (from the end when negative); the camera
     * answers with a small picture.
     */
    void TakePhoto(View root, int nButton) throws Exception {
        // Registers an activity for the capture intent so it resolves and the app's start for
        // result is recorded.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ArrayList<View> arButtons = new ArrayList<>();
        // The predicate never matches, because add returns true and is negated. Find therefore
        // walks the whole tree and collects every matching button in layout order.
        Find(root, v -> v instanceof Button && activity.getString(R.string.AttachPhoto).contentEquals(((Button) v).getText()) && !arButtons.add(v));
        // A negative index counts from the end: -1 picks the last button.
        arButtons.get(nButton < 0 ? arButtons.size() + nButton : nButton).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        // The JPEG is written to activity.photoFile before the result arrives, so the app finds a
        // 40 by 30 picture when it handles RESULT_OK.
        try (FileOutputStream fos = new FileOutputStream(activity.photoFile)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
        }
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        Frame();
    }

    /**
     * Goes from the label to its parent and takes the first Spinner under it. Frame then lets the
     * selection callback run.
     */
    void ChooseIn(View root, String strLabel, int nItem) {
        ((Spinner) Find((View) FindByText(root, strLabel).getParent(), v -> v instanceof Spinner)).setSelection(nItem);
        Frame();
    }

    /**
     * Waits until the store holds more than nAudits audits, that is, at least one beyond the count
     * taken before sending.
     */
    void Deliver(int nAudits) throws Exception {
        StartCommService();
        WaitUntil(() -> backend.store.audits.size() > nAudits, 20000);
    }

    @Test
    public void anAnsweredAuditIsQueuedAndTheServerHoldsItWithItsPhotosAndMark() throws Exception {
        OpenObject(0, 0);
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        ObjectInfo obj = activity.objServer.GetActiveObject();
        QuestionInfo first = obj.arqGroups[0].arQuestion[0];
        first.questRadioGroup.getRadioButtonAt(0).performClick();
        obj.arqGroups[0].arQuestion[1].questRadioGroup.getRadioButtonAt(4).performClick();
        obj.arqGroups[2].arQuestion[3].questRadioGroup.getRadioButtonAt(0).performClick();
        QuestionInfo score = obj.arqGroups[2].arQuestion[2];
        assertEquals(11, score.questRadioGroup.getRadioButtonCount()); // 0 to 10, no N/A
        score.questRadioGroup.getRadioButtonAt(10).performClick();
        first.Comment.setText("Dust on the desk");

        Click(activity.getString(R.string.SendAudit));
        // The send is refused while the required field is empty. Setting field 1's spinner to item
        // 2 is what later makes its stored Value "2".
        assertEquals("Shift field is required", LatestMessage());
        ((Spinner) Find(obj.arCafs.get(1).GetLayoutField(), v -> v instanceof Spinner)).setSelection(2);

        // the first question's field, the first question, the audit
        TakePhoto(Screen(), 0);
        TakePhoto(Screen(), 1);
        TakePhoto(Screen(), -1);
        assertNotNull(Find(first.arQuestionCafs.get(0).GetLayoutField(), v -> v instanceof ImageView));
        // After three photos and this save-and-sign step, four stored images are expected.
        Click(activity.getString(R.string.Save) + " " + activity.getString(R.string.Sign));
        // The on-screen mark is compared with the server's Score formatted the same way, for
        // example 87.5 shown as "87.50%".
        String strMark = activity.tvAuditMark.getText().toString();

        int nAudits = backend.store.audits.size();
        Click(activity.getString(R.string.SendAudit));
        WaitForServer();
        assertNotNull(activity.listView);
        Deliver(nAudits);
        // Images arrive after the audit itself, so they are waited for separately.
        WaitUntil(() -> backend.store.images.size() == 4, 20000);

        JSONObject audit = backend.store.audits.get(nAudits);
        assertEquals(101, audit.getInt("ObjectID"));
        JSONArray answers = audit.getJSONArray("Answers");
        // Radio button 0 arrives as Code 1 and button 4 as Code 5: the code is the button index
        // plus one.
        assertEquals(1, answers.getJSONObject(0).getInt("Code"));
        assertEquals("Dust on the desk", answers.getJSONObject(0).getString("Comment"));
        assertEquals(5, answers.getJSONObject(1).getInt("Code"));
        assertEquals("2", audit.getJSONArray("CustomFields").getJSONObject(1).getString("Value"));
        assertEquals(strMark, String.format("%.2f%%", audit.getDouble("Score")));
        HashSet<String> setTypes = new HashSet<>();
        for (Store.StoredFile image : backend.store.images) {
            assertEquals(audit.getInt("ID"), image.ownerId);
            assertTrue(image.bytes.length > 0);
            // Each key is Type plus QuestionID, or Type alone when there is none, since optString
            // gives an empty string. Audit-level files give "1" and "2"; the question's files give
            // "3" and "4" followed by its id.
            setTypes.add(image.fields.getString("Type") + image.fields.optString("QuestionID"));
        }
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3" + first.nId, "4" + first.nId)), setTypes);

        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        // Once the sent audit is delivered, the next new audit starts with no signature or photo
        // files left over.
        assertTrue(activity.objServer.mapFileSignImg.isEmpty() && activity.objServer.arFilePhotImg.isEmpty());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void everyAnswerButtonIsOnThePage() {
        OpenObject(0, 0);
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        int[] arXY = new int[2];
        for (QuestionGroup qg : activity.objServer.GetActiveObject().arqGroups)
            for (QuestionInfo qi : qg.arQuestion)
                for (int i = 0; qi.questRadioGroup != null && i < qi.questRadioGroup.getRadioButtonCount(); i++) {
                    RadioButton rb = qi.questRadioGroup.getRadioButtonAt(i);
                    rb.getLocationInWindow(arXY);
                    assertTrue(qi.strText + " " + i, rb.getWidth() > 0 && arXY[0] + rb.getWidth() <= activity.layoutAudit.getWidth());
                }
    }

    @Test
    public void thePreAuditChoiceFollowsTheClientAndObjectConfig() {
        OpenObject(0, 1);
        Click(activity.getString(R.string.NewAudit));
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((Spinner) dlg.findViewById(90791)).setSelection(1);
        Frame();
        // Choosing item 1 in the dialog's spinner sets the active audit's location before it is
        // confirmed.
        assertEquals(1022, activity.objServer.GetActiveAudit(true).nLocationsId);
        dlg.findViewById(R.id.btn_binYes).performClick();
        WaitForServer();
        ArrayList<String> arGroups = new ArrayList<>();
        for (QuestionGroup qg : activity.objServer.GetActiveObject().arqGroups)
            arGroups.add(qg.strName);
        // After confirming, only the group configured for that location remains in the audit.
        assertEquals(Arrays.asList("Warehouse Safety"), arGroups);

        Click(activity.getString(R.string.Back));
        ChooseObject(1, 0);
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        assertTrue(PreAuditPopup.initialDialog.isShowing());
        PreAuditPopup.initialDialog.findViewById(R.id.btn_binYes).performClick();
        WaitForServer();
        // Confirming the pre-audit dialog for this client's object gives the audit a positive
        // multitarget id and opens the audit screen.
        assertTrue(activity.objServer.GetActiveAudit(true).nMultitargetID > 0);
        assertNotNull(FindByText(Screen(), activity.getString(R.string.SendAudit)));

        // a code that starts an audit keeps its location
        Click(activity.getString(R.string.Back));
        Click(activity.getString(R.string.ScanCode));
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scan result names customer, object and location. After choosing the report in the
        // barcode dialog, the locations popup shows that location already selected.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "{\"data\":{\"CustomerID\":1,\"ObjectID\":102,\"LocationID\":1022}}"));
        FindByText(BarcodeReaderAssistant.initialDialog.getWindow().getDecorView(), "Asset Report").performClick();
        WaitForServer();
        Frame();
        assertEquals("Racking", ((Spinner) PreAuditPopupLocations.initialDialog.findViewById(90791)).getSelectedItem());
        assertEquals(1022, activity.objServer.GetActiveAudit(true).nLocationsId);
    }

    /**
     * Field 1 is required, so it is filled before sending. With no delivery loop running, the
     * audit stays in the queue.
     */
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
        // the app restarts: the queue's ends are read back from disk
        SetQueueEnds(0, 0);
        AuditFIFO.Initialize();
        int nAudits = backend.store.audits.size();
        StartCommService();
        // Delivery keeps queue order: first is stored before second.
        WaitUntil(() -> backend.store.audits.size() == nAudits + 2, 20000);
        assertEquals("first", backend.store.audits.get(nAudits).getString("Text"));
        assertEquals("second", backend.store.audits.get(nAudits + 1).getString("Text"));

        // Stopping the loop keeps the next two audits in the queue until it runs again.
        StopCommService();
        SendAudit("third");
        SendAudit("fourth");
        // The same ports are reused on restart because the app's server URLs were set from them
        // when the test started.
        int nPort = backend.getHttpPort(), nWsPort = backend.getWsPort();
        backend.stop();
        StartCommService();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The FailedAudit notification shows that a delivery attempt failed while the server was
        // down.
        WaitUntil(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                activity.getString(R.string.FailedAudit).equals(shadowOf(n).getContentTitle().toString())), 20000);
        backend = BackendServer.start(nPort, nWsPort);
        // A failed delivery leaves the audits queued.
        assertTrue(AuditFIFO.HaveData());
        // the five-minute back-off ends early on an interrupt
        threadCommService.interrupt();
        WaitUntil(() -> !AuditFIFO.HaveData(), 30000);
        assertEquals(nAudits + 2, backend.store.audits.size());
        assertEquals("third", backend.store.audits.get(nAudits).getString("Text"));
        // Both queued audits arrive in their sending order after the back-off.
        assertEquals("fourth", backend.store.audits.get(nAudits + 1).getString("Text"));

        // 127 audits wait, after a long time offline: the next one is refused, the queue kept
        StopCommService();
        // With the queue's head at 127 and tail at 0, the next send is refused with a message, and
        // the waiting audits stay queued.
        SetQueueEnds(127, 0);
        SendAudit("fifth");
        assertEquals("The audit queue is full", LatestMessage());
        assertTrue(AuditFIFO.HaveData());
    }

    @Test
    public void aFieldOfAnotherTypeLeavesTheNextFieldsConfigsInPlace() throws Exception {
        JSONObject config = backend.store.object(101).getJSONArray("AuditConfig").getJSONObject(0);
        JSONArray arCafs = config.getJSONArray("data");
        // Field 1 gets a multiselect config. A checkbox field is then put in front, so the old
        // fields move down one place.
        arCafs.getJSONObject(1).put("Configs", new JSONArray().put(new JSONObject().put("K", "multiselect").put("V", "true")));
        config.put("data", new JSONArray().put(new JSONObject().put("Type", "checkbox").put("Label", "Keys returned").put("Required", 0))
                .put(arCafs.get(0)).put(arCafs.get(1)));
        OpenObject(0, 0);
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        // The Shift field shows as an AutoCompleteTextView, so its config stayed with it rather
        // than with the inserted field.
        assertNotNull(Find((View) FindByText(Screen(), "Shift").getParent(), v -> v instanceof AutoCompleteTextView));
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
        // The mark is 100 times the sum of chosen intensities over the sum of the questions'
        // maxima. Chosen 1 and 3 against maxima 2 and 4 would give 66.67.
        assertEquals(100.0 * (box.arIntensities[1] + scale.arIntensities[4]) / (box.maxIntensity + scale.maxIntensity), group.dbMark, 0.01);
        box.questRadioGroup.getRadioButtonAt(2).performClick();
        assertEquals(3, box.nAnswer);
        // With button 2, whose nAnswer is 3, chosen, the box question leaves both sums and the
        // mark rests on the scale question alone.
        assertEquals(100.0 * scale.arIntensities[4] / scale.maxIntensity, group.dbMark, 0.01);
        // The group label shows the same mark with two decimals and a percent sign.
        assertEquals(String.format("%.2f%%", group.dbMark), group.tvGroupMark.getText().toString());
    }

    @Test
    public void aCopiedGroupIsNamedAndSentWithItsGroup() throws Exception {
        // The option is set before logging in, so it is in the client data the app loads.
        backend.store.client(1).put("AuditCopyGroupsOption", 1);
        OpenObject(0, 0);
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        QuestionGroup[] arGroups = activity.objServer.GetActiveObject().arqGroups;
        assertFalse(arGroups[1].bIsActive);
        Click(activity.getString(R.string.CopyGroup));
        // Group 1 stays inactive until CopyGroup is pressed.
        assertTrue(arGroups[1].bIsActive);
        ((EditText) FindByHint(Screen(), activity.getString(R.string.GroupName))).setText(" - east wing");
        // The typed text is appended to the copied group's name in its header.
        assertEquals(arGroups[1].strName + " - east wing", arGroups[1].tvGroup.getText().toString());
        int nAudits = backend.store.audits.size();
        ((Spinner) Find(activity.objServer.GetActiveObject().arCafs.get(1).GetLayoutField(), v -> v instanceof Spinner)).setSelection(1);
        Click(activity.getString(R.string.SendAudit));
        WaitForServer();
        StartCommService();
        WaitUntil(() -> backend.store.audits.size() > nAudits, 20000);
        JSONObject info = backend.store.audits.get(nAudits).getJSONArray("AdditionalInformation").getJSONObject(0);
        assertEquals("" + arGroups[1].nId, info.getString("GroupID"));
        // The copy is sent in AdditionalInformation as the group id in string form, with the typed
        // suffix as its value.
        assertEquals(" - east wing", info.getString("AdditionalValue"));
    }

    @Test
    public void aJointAuditIsSentWithWhoAccompaniedSignedAndPerformedIt() throws Exception {
        OpenObject(1, 0);
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        PreAuditPopup.initialDialog.findViewById(R.id.btn_binYes).performClick();
        WaitForServer();
        // This object's audit shows no Area button.
        assertNull(FindByText(Screen(), activity.getString(R.string.Area)));
        ChooseIn(Screen(), activity.getString(R.string.AuditBy), 2);
        assertEquals(2, activity.objServer.GetActiveAudit(true).nPerformedWith);
        // AuditBy item 2 sets nPerformedWith to 2 and shows no accompanied-by box. Item 1, chosen
        // next, makes that box appear.
        assertNull(FindByHint(Screen(), activity.getString(R.string.AccompaniedBy)));
        ChooseIn(Screen(), activity.getString(R.string.AuditBy), 1);
        ((EditText) FindByHint(Screen(), activity.getString(R.string.AccompaniedBy))).setText("Lee Grant");
        ((EditText) Find((View) FindByText(Screen(), "Manager's badge").getParent(), v -> v instanceof EditText)).setText("B-17");
        ((EditText) FindByHint(Screen(), activity.getString(R.string.SignedBy))).setText("Lee Grant, manager");
        // Visit type is found inside field 0's own layout, so a label of the same name elsewhere
        // cannot match.
        ChooseIn(activity.objServer.GetActiveObject().arCafs.get(0).GetLayoutField(), "Visit type", 1);
        QuestionInfo red = activity.objServer.GetActiveObject().arqGroups[2].arQuestion[0];
        red.questRadioGroup.getRadioButtonAt(0).performClick();
        red.RedSelect.spinner.setSelection(2);
        int nAudits = backend.store.audits.size();
        Click(activity.getString(R.string.SendAudit));
        WaitForServer();
        Deliver(nAudits);
        JSONObject audit = backend.store.audits.get(nAudits);
        // The red select's chosen option is stored on that question's answer by its text.
        assertEquals("Falling stock", Store.find(Store.list(audit.getJSONArray("Answers")), "QuestionID", red.nId).getString("EpsomRedSelect"));
        assertEquals(1, audit.getInt("IsJoint"));
        assertEquals("Lee Grant", audit.getString("AccompaniedBy"));
        assertEquals("Lee Grant, manager", audit.getString("SignedBy"));
        // PerformedByCafs is a JSON string inside Fields and has to be parsed again; its keys are
        // field ids.
        assertEquals("B-17", new JSONObject(audit.getJSONObject("Fields").getString("PerformedByCafs")).getString("701"));
    }

    @Test
    public void anotherAreaJoinsTheAuditAndTheNextAuditGoesOnInTheSameTarget() throws Exception {
        OpenObject(1, 2);
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        ((Spinner) PreAuditPopup.initialDialog.findViewById(9079)).setSelection(1);
        Frame();
        PreAuditPopup.initialDialog.findViewById(R.id.btn_binYes).performClick();
        WaitForServer();
        Click(activity.getString(R.string.Area));
        CurrentAuditPopup.initialDialog.findViewById(R.id.btn_binYes).performClick();
        WaitForServer();
        QuestionGroup[] arGroups = activity.objServer.GetActiveObject().arqGroups;
        assertEquals(6, arGroups.length);
        // Adding an area doubles the groups to 6, and each copy's header carries its area's name.
        assertEquals(arGroups[0].strName + " - Stockroom", arGroups[0].tvGroup.getText().toString());
        assertEquals(arGroups[3].strName + " - Yard", arGroups[3].tvGroup.getText().toString());
        Frame();
        // After the area is added, the audit's scroll view stands at the top of the new area's
        // first group.
        assertEquals(arGroups[3].layGroup.getTop(), ((View) activity.layoutAudit.getParent()).getScrollY());
        arGroups[0].arQuestion[0].questRadioGroup.getRadioButtonAt(3).performClick();
        arGroups[3].arQuestion[0].questRadioGroup.getRadioButtonAt(7).performClick();
        int nAudits = backend.store.audits.size();
        Click(activity.getString(R.string.SendAndContinue));
        WaitForServer();
        assertFalse(PreAuditPopup.initialDialog.findViewById(9079).isEnabled());
        // Send-and-continue reopens the pre-audit dialog with the area fixed and its spinner
        // disabled.
        assertEquals("Back of House", ((Spinner) PreAuditPopup.initialDialog.findViewById(9079)).getSelectedItem());

        Deliver(nAudits);
        JSONArray arAnswers = backend.store.audits.get(nAudits).getJSONArray("Answers");
        assertEquals(21, arAnswers.getJSONObject(0).getInt("ChildID"));
        assertEquals(4, arAnswers.getJSONObject(0).getInt("Code"));
        assertEquals(23, arAnswers.getJSONObject(8).getInt("ChildID"));
        // Each answer carries its area as ChildID: answer 0 is in 21 and answer 8, in the added
        // area, in 23. Buttons 3 and 7 arrive as Codes 4 and 8.
        assertEquals(8, arAnswers.getJSONObject(8).getInt("Code"));
        // The reopened pre-audit dialog is closed before going back.
        PreAuditPopup.Close();
        Click(activity.getString(R.string.Back));
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        // After that audit, both areas its answers named count as audited.
        assertTrue(activity.objServer.IsAfterAudit(21) && activity.objServer.IsAfterAudit(23));  // both areas the answers carry
    }

    @Test
    public void aQuestionsCheckboxTakesItsPhotoAndASelectNeedNotCodeEachOption() throws Exception {
        JSONArray arQuestions = Store.find(backend.store.groups, "ID", 1001).getJSONArray("Questions");
        arQuestions.getJSONObject(0).getJSONArray("Cafs").getJSONObject(1).put("Configs", new JSONArray().put(new JSONObject().put("K", "photo")));
        // Question 0's field 1 gets a photo config, and option 0 of question 3's first field loses
        // its Code.
        arQuestions.getJSONObject(3).getJSONArray("Cafs").getJSONObject(0).getJSONArray("Options").getJSONObject(0).remove("Code");
        OpenObject(0, 0);
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        QuestionInfo[] arQuestion = activity.objServer.GetActiveObject().arqGroups[0].arQuestion;
        ChooseIn(arQuestion[3].arQuestionCafs.get(0).GetLayoutField(), "Severity", 1);
        // With that option's Code removed, choosing item 1 still gives the field the value "Low".
        assertEquals("Low", arQuestion[3].arQuestionCafs.get(0).GetValue());
        TakePhoto(arQuestion[0].arQuestionCafs.get(1).GetLayoutField(), 0);
        // The photo taken through the field's own button is kept in that field's list.
        assertEquals(1, arQuestion[0].arQuestionCafs.get(1).arFilePhotImg.size());
    }

    @Test
    public void aTaskFieldsPhotoLandsInThatField() throws Exception {
        backend.store.taskFieldGroups.getJSONObject(0).getJSONArray("Fields").getJSONObject(1).put("Configs", new JSONArray().put(new JSONObject().put("K", "photo")));
        OpenObject(0, 0);
        Click(activity.getString(R.string.CreateTask));
        WaitForServer();
        View dlg = TaskRegister.initialDialog.getWindow().getDecorView();
        TakePhoto(dlg, 0);
        // Exactly one task field holds one photo file and one image after the shot.
        assertEquals(1, activity.objServer.GetActiveObject().newTaskInfo.arTaskCafs.stream().filter(ctf -> ctf.arFilePhotImg.size() == 1 && ctf.arPhotImg.size() == 1).count());
        // The picture's thumbnail appears within the Message field's block.
        assertNotNull(Find((View) FindByText(dlg, "Message").getParent().getParent(), v -> v instanceof ImageView));
        ((EditText) Find((View) FindByText(dlg, "Subject").getParent(), v -> v instanceof EditText)).setText("Oil the gate");
        ((Button) FindByText(dlg, activity.getString(R.string.Save))).performClick();
        WaitForServer();
        StartCommService();
        WaitUntil(() -> backend.store.images.size() == 1, 20000);
        // The task's image is sent under that field's key, "message".
        assertEquals("message", backend.store.images.get(0).fields.getString("FieldKey"));
    }
}
