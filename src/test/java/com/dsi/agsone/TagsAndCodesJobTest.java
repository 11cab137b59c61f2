/*
 * Drives MainActivity through NFC tag scans and barcode scans, then checks what the backend's
 * store recorded. Scan turns a hex string into id bytes and hands them over as an
 * ACTION_TAG_DISCOVERED intent. ScanCode answers the ZXing scan request with the given text. The
 * tests reach dialogs through the static initialDialog, NegativeDialog and spinner fields of the
 * tag classes, fill them with the helpers below, and read the last entry of the store's lists.
 * Expected ids, names and configs come from the store's fixture data, which some tests change
 * before logging in.
 */
package com.dsi.agsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.dsi.agsone.communication.AuditFIFO;
import com.dsi.agsone.custom.BarcodeReaderAssistant;
import com.dsi.agsone.custom.Popups.PreAuditPopupLocations_SUB;
import com.dsi.agsone.custom.Popups.PreAuditPopupObject;
import com.dsi.agsone.custom.Popups.ShowInfoPopup;
import com.dsi.agsone.custom.TaskListDialog;
import com.dsi.agsone.custom.Tags.TagCafsAudit_Dialog;
import com.dsi.agsone.custom.Tags.TagEndActivityQuestions;
import com.dsi.agsone.custom.Tags.TagRegister;
import com.dsi.agsone.custom.Tags.TagRegisterCustom;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagsAndCodesJobTest extends AppTestBase {

    /**
     * An NFC reader hands MainActivity the tag's id bytes.
     */
    void Scan(String strTagHex) {
        // Two hex digits make one byte, so "04B0000042" gives the five bytes 04, B0, 00, 00, 42.
        // An odd-length string drops its last digit, and a non-hex digit throws
        // NumberFormatException.
        byte[] arId = new byte[strTagHex.length() / 2];
        for (int i = 0; i < arId.length; i++)
            arId[i] = (byte) Integer.parseInt(strTagHex.substring(2 * i, 2 * i + 2), 16);
        // onNewIntent is called directly, as NFC dispatch would call it. Only EXTRA_ID is set,
        // with no Tag object.
        activity.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, arId));
        WaitForServer();
    }

    /**
     * Presses "Scan code"; the scanner app answers with the code's text.
     */
    void ScanCode(String strCode) {
        Click(activity.getString(R.string.ScanCode));
        // The scan request is captured rather than launched, and its action must be the ZXing scan
        // action.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The result carries the code under SCAN_RESULT, the key the activity reads. Idling then
        // runs the handling that opens the next dialog.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", strCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void Press(View v) {
        // The looper is idled after the click so handlers posted by the click have run before the
        // test asserts.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View Root(Dialog dlg) {
        return dlg.getWindow().getDecorView();
    }

    static List<EditText> Edits(Dialog dlg) {
        ArrayList<EditText> ar = new ArrayList<>();
        // ArrayList.add always returns true, so the predicate is false for every view. Find never
        // reports a match, and each EditText it tests is collected in tree order.
        Find(Root(dlg), v -> v instanceof EditText && !ar.add((EditText) v));
        return ar;
    }

    static JSONObject Last(List<JSONObject> ar) {
        // An empty list throws IndexOutOfBoundsException, since the index would be -1.
        return ar.get(ar.size() - 1);
    }

    /** Chooses an item of the dialog's spinner whose first item is strFirstItem. */
    static void Choose(Dialog dlg, String strFirstItem, String strItem) {
        // The spinner is identified by its first item, the placeholder, because a dialog can hold
        // several spinners.
        Spinner spinner = (Spinner) Find(Root(dlg), v -> v instanceof Spinner && strFirstItem.equals(((Spinner) v).getAdapter().getItem(0)));
        // Every item is compared. If the text appears twice the last match is selected, and if it
        // is missing the selection is left unchanged.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (strItem.equals(spinner.getAdapter().getItem(i)))
                spinner.setSelection(i);
        Frame();
    }

    static JSONObject ById(List<JSONObject> ar, int nId) {
        for (JSONObject o : ar)
            if (o.optInt("ID") == nId)
                return o;
        // Returns the first object whose ID matches, or null when none does.
        return null;
    }

    @Test
    public void unknownTagIsRegisteredAndThenStartsTheAuditOfItsObject() throws Exception {
        // Queued audits are deleted first so the final HaveData reflects only the audit sent in
        // this test.
        AuditFIFO.Delete();
        LogIn("demo", "demo123");
        Scan("04B0000042");
        Dialog dlg = TagRegister.initialDialog;
        assertTrue(dlg.isShowing());
        // Every text field gets the same value, so the fleet number field gets it whatever its
        // position.
        for (EditText edit : Edits(dlg))
            edit.setText("FL-9");
        Press(dlg.findViewById(R.id.btn_tagSave));
        WaitForServer();
        assertFalse(dlg.isShowing());
        JSONObject reg = Last(backend.store.tagRegistrations);
        assertEquals("04B0000042", reg.getString("TagID"));
        assertEquals(101, reg.getInt("ObjectID"));
        assertEquals(1011, reg.getInt("LocationID"));
        assertEquals("FL-9", reg.getString("FleetNumber"));

        // Once registered, the same tag opens the pre-audit popup instead of registration.
        // Confirming it starts an audit of the tag's object, marked as started by tag.
        Scan("04B0000042");
        Press(PreAuditPopupLocations_SUB.initialDialog.findViewById(R.id.btn_binYes));
        assertEquals("Head Office", activity.objServer.GetActiveObject().strName);
        assertTrue(activity.bAuditByTag);
        assertEquals("04B0000042", activity.objServer.startAuditTagInfo.strTagNumber);
        WaitForServer();
        assertNotNull(FindByText(Screen(), activity.getString(R.string.SendAudit)));

        // left for the dashboard, the object's next audit is sent
        Click(activity.getString(R.string.Back));
        Click(activity.getString(R.string.Dashboard));
        WaitForServer();
        Click(activity.getString(R.string.Back));
        Click(activity.getString(R.string.NewAudit));
        WaitForServer();
        ((Spinner) Find(activity.objServer.GetActiveObject().arCafs.get(1).GetLayoutField(), v -> v instanceof Spinner)).setSelection(1);
        Click(activity.getString(R.string.SendAudit));
        WaitForServer();
        assertTrue(AuditFIFO.HaveData());
    }

    @Test
    public void aTagOfAConfiguredObjectIsRegisteredWithTheChosenTarget() throws Exception {
        // Client 1 gets a single target, Lobby, and a config that fixes the scan's audit object at
        // 102. That object id, not one chosen in the dialog, is sent in the registration.
        backend.store.client(1).put("MultiTarget", 1).put("MultiTargets", new JSONArray().put(new JSONObject().put("ID", 1).put("Name", "Lobby")))
                .getJSONArray("Config").put(new JSONObject().put("key", "nfc_scan_audit_object_id").put("data", "102"));
        LogIn("demo", "demo123");
        ChooseObject(0, 0);  // the target list is drawn for the chosen object
        Scan("04B0000043");
        Dialog dlg = TagRegister.initialDialog;
        Frame();
        WaitForServer();
        // Hidden while the first client is selected, the object row becomes visible when the
        // client spinner is moved to index 1, where the other client's areas are listed.
        View objectRow = (View) TagRegister.spinObject.getParent();
        assertEquals(View.INVISIBLE, objectRow.getVisibility());
        TagRegister.spinClient.setSelection(1);
        Frame();
        WaitForServer();
        assertEquals(View.VISIBLE, objectRow.getVisibility());
        assertNotNull(Find(Root(dlg), v -> v instanceof Spinner && "Front of House".equals(((Spinner) v).getAdapter().getItem(1))));  // Store Manchester's areas
        // Switching back to client 0 lets Lobby be chosen from the target spinner whose first item
        // is the Select placeholder.
        TagRegister.spinClient.setSelection(0);
        Frame();
        WaitForServer();
        Choose(dlg, "--- " + activity.getString(R.string.Select) + " ---", "Lobby");
        for (EditText edit : Edits(dlg))
            edit.setText("FL-7");
        Press(dlg.findViewById(R.id.btn_tagSave));
        WaitForServer();
        JSONObject reg = Last(backend.store.tagRegistrations);
        assertEquals(102, reg.getInt("ObjectID"));
        assertEquals(1, reg.getInt("TargetID"));
    }

    @Test
    public void customerOnlyRegistrationSendsTheCustomerWithoutObjectOrType() throws Exception {
        // With register_only_customer_to_tag in client 1's config, the save sends ObjectID as an
        // empty string and only the customer.
        backend.store.client(1).getJSONArray("Config").put(new JSONObject().put("key", "register_only_customer_to_tag"));
        LogIn("demo", "demo123");
        Scan("04B0000045");
        Frame();
        WaitForServer();
        Press(TagRegister.initialDialog.findViewById(R.id.btn_tagSave));
        WaitForServer();
        JSONObject reg = Last(backend.store.tagRegistrations);
        assertEquals("04B0000045", reg.getString("TagID"));
        assertEquals(1, reg.getInt("CustomerID"));
        assertEquals("", reg.getString("ObjectID"));
        // Contoso's dialog starts on Northwind, customer-only, which has no type Bin
        ExpandableListView tree = activity.listView;
        // With groups collapsed, flat position 1 is the second group, so this click opens the
        // second client in the tree.
        tree.performItemClick(null, 1, tree.getExpandableListAdapter().getGroupId(1));
        WaitForServer();
        Scan("04B0000046");
        Frame();
        WaitForServer();
        // The scan made while the second client is open shows TagRegisterCustom instead of
        // TagRegister, and its save carries a TagType.
        Press(TagRegisterCustom.initialDialog.findViewById(R.id.btn_tagSave));
        WaitForServer();
        reg = Last(backend.store.tagRegistrations);
        assertEquals(1, reg.getInt("CustomerID"));
        assertEquals("Bin", reg.getString("TagType"));
    }

    @Test
    public void customerOnlyCustomTagRegistrationSendsTheChosenCustomer() throws Exception {
        backend.store.client(2).getJSONArray("Config").put(new JSONObject().put("key", "register_only_customer_to_tag"));
        LogIn("demo", "demo123");
        ExpandableListView tree = activity.listView;
        tree.performItemClick(null, 1, tree.getExpandableListAdapter().getGroupId(1));
        WaitForServer();
        Scan("04B0000047");
        Frame();
        WaitForServer();
        // The custom dialog starts on customer 1. Moving its client spinner to index 1 before the
        // next save sends customer 2.
        Press(TagRegisterCustom.initialDialog.findViewById(R.id.btn_tagSave));
        WaitForServer();
        assertEquals(1, Last(backend.store.tagRegistrations).getInt("CustomerID"));
        Scan("04B0000048");
        Frame();
        WaitForServer();
        activity.tagRegisterCustom.spinClient.setSelection(1);
        Frame();
        WaitForServer();
        Press(TagRegisterCustom.initialDialog.findViewById(R.id.btn_tagSave));
        WaitForServer();
        assertEquals(2, Last(backend.store.tagRegistrations).getInt("CustomerID"));
    }

    @Test
    public void cafTagStartsAScanAndTheNextScanQueuesTheFields() throws Exception {
        // offline_mode is set in both the user's and the client's config before login.
        backend.store.user(1).getJSONArray("UserConfigs").put(new JSONObject().put("K", "offline_mode"));
        backend.store.client(1).getJSONArray("Config").put(new JSONObject().put("key", "offline_mode"));
        AuditFIFO.Delete();
        LogIn("demo", "demo123");
        ExpandableListView tree = activity.listView;
        tree.performItemClick(null, 1, tree.getExpandableListAdapter().getGroupId(1));
        WaitForServer();
        Scan("04A0000002");
        assertEquals(1, activity.objServer.GetActiveClient().nId);
        assertTrue(PreAuditPopupLocations_SUB.initialDialog.isShowing());
        Press(PreAuditPopupLocations_SUB.initialDialog.findViewById(R.id.btn_binYes));
        // The first scan of this tag starts an activity. The second scan of the same tag opens the
        // CAF dialog.
        assertEquals("Activity Started!", LatestMessage());

        Scan("04A0000002");
        Press(PreAuditPopupLocations_SUB.initialDialog.findViewById(R.id.btn_binYes));
        Dialog dlg = TagCafsAudit_Dialog.initialDialog;
        Edits(dlg).get(0).setText("Sam");
        Press(FindByText(Root(dlg), activity.getString(R.string.Save)));
        WaitForServer();
        assertFalse(dlg.isShowing());
        // The saved CAF fields reach the store only after BackgroundCommService runs, so the test
        // starts it and waits up to 20000 for a scan to arrive.
        StartCommService();
        WaitUntil(() -> !backend.store.cafScans.isEmpty(), 20000);
        JSONObject scan = Last(backend.store.cafScans);
        assertEquals("04A0000002", scan.getString("TagID"));
        assertEquals(10111, scan.getInt("SublocationID"));
        assertEquals("Sam", scan.getJSONArray("Cafs").getJSONObject(0).getString("Value"));
    }

    @Test
    public void hiddenObjectsTagAsksWhichHiddenObjectToAudit() {
        LogIn("alex", "alex456");
        Scan("04C0000003");
        Dialog dlg = PreAuditPopupObject.initialDialog;
        assertTrue(dlg.isShowing());
        // The user alex's tag offers exactly one hidden object in the popup's spinner.
        assertEquals(1, ((Spinner) Find(Root(dlg), v -> v instanceof Spinner)).getCount());
        // Frame runs before the yes button so the spinner's selection has settled.
        Frame();
        Press(dlg.findViewById(R.id.btn_binYes));
        WaitForServer();
        assertEquals("Salford Vault", activity.objServer.GetActiveObject().strName);
        assertTrue(activity.bAuditByTag);
        assertNotNull(FindByText(Screen(), activity.getString(R.string.SendAudit)));
    }

    @Test
    public void taskListTagSendsTheTickedTasks() throws Exception {
        LogIn("demo", "demo123");
        Scan("04A0000003");
        Dialog dlg = TaskListDialog.initialDialog;
        ((CheckBox) FindByText(Root(dlg), " Sink cleaned")).setChecked(true);
        Edits(dlg).get(0).setText("Out of soap");
        Press(FindByText(Root(dlg), activity.getString(R.string.Save)));
        WaitForServer();
        assertFalse(dlg.isShowing());
        JSONObject res = Last(backend.store.taskListResults);
        assertEquals(301, res.getInt("tasklist_id"));
        assertEquals("Out of soap", res.getJSONArray("comments").getString(0));
        // The ticked task is expected third in child_results, with value "1".
        assertEquals("1", res.getJSONArray("child_results").getJSONObject(2).getString("value"));
    }

    @Test
    public void endOfActivityTagStoresTheAnswers() throws Exception {
        LogIn("demo", "demo123");
        Scan("04A0000004");
        // Answering the tag's question with the negative button opens the follow-up questions
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dlg = TagEndActivityQuestions.NegativeDialog;
        Edits(dlg).get(0).setText("Ran out of time");
        Press(dlg.findViewById(R.id.btnDone));
        WaitForServer();
        assertFalse(dlg.isShowing());
        JSONArray arAnswers = ById(backend.store.activityResults, 8101).getJSONArray("Answers");
        // Three answers are stored. The first is the "No" chosen above, and the third is the typed
        // reason.
        assertEquals(3, arAnswers.length());
        assertEquals("No", arAnswers.getJSONObject(0).getString("questionanswer"));
        assertEquals("Ran out of time", arAnswers.getJSONObject(2).getString("questionanswer"));
    }

    @Test
    public void trainingOrVisitTagRecordsTheChoice() {
        LogIn("demo", "demo123");
        Scan("04A0000005");
        Dialog dlg = ShadowDialog.getLatestDialog();
        Press(FindByText(Root(dlg), activity.getString(R.string.Visit)));
        assertFalse(dlg.isShowing());
        // Choosing Visit stores 1 as the choice and shows the site-visit toast.
        assertEquals(1, activity.objServer.nTagChooseTrainOrVisitResult);
        assertEquals("Site Visit Start", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void collectionTagSendsTheWeightOfTheBin() throws Exception {
        LogIn("demo", "demo123");
        Scan("04A0000006");
        Press(FindByText(Root(ShadowDialog.getLatestDialog()), "Collection"));
        Dialog dlg = Globals.objEnterWeightOfTheBin.initialDialog;
        Edits(dlg).get(0).setText("42.5");
        Press(FindByText(Root(dlg), "Save"));
        WaitForServer();
        assertFalse(dlg.isShowing());
        JSONObject weight = Last(backend.store.binWeights);
        assertEquals("42.5", weight.getString("Weight"));
        // The weight is sent as the text "42.5". ActionResultID links it to the activity result
        // holding the same weight.
        assertEquals("42.5", ById(backend.store.activityResults, weight.getInt("ActionResultID")).getString("Weight"));
    }

    @Test
    public void equipmentResultAndNoActionTags() {
        LogIn("demo", "demo123");
        Scan("04A0000007");
        // The same equipment tag scanned twice leaves one entry, so a repeated scan does not add a
        // duplicate.
        Scan("04A0000007");
        assertEquals(1, activity.objServer.currAuditInfo.arTagEquipment.size());
        assertEquals(8007, activity.objServer.currAuditInfo.arTagEquipment.get(0).nTagID);
        assertEquals("Equipment added successfully.", ShadowToast.getTextOfLatestToast());
        Scan("04A0000008");
        assertEquals("Patrol point checked in.", LatestMessage());
        // This tag has no action, so the message just shows the tag number.
        Scan("04A0000009");
        assertEquals("TAG # 04A0000009", LatestMessage());
    }

    @Test
    public void customTagTypesOfTheOpenClientAreOfferedWhenTheFirstClientIsNotLoaded() throws Exception {
        // Removing MultiTargetOptions from object 201 leaves that region without areas.
        backend.store.object(201).remove("MultiTargetOptions");  // a region without areas
        LogIn("demo", "demo123");
        ExpandableListView tree = activity.listView;
        tree.performItemClick(null, 1, tree.getExpandableListAdapter().getGroupId(1));
        WaitForServer();
        ChooseObject(1, 0);
        Scan("04B0000044");
        Dialog dlg = TagRegisterCustom.initialDialog;
        assertTrue(dlg.isShowing());
        Frame();
        WaitForServer();
        // Client index 1 is the open second client, whose custom tag types and areas are loaded
        // after Frame and WaitForServer.
        activity.tagRegisterCustom.spinClient.setSelection(1);
        Frame();
        WaitForServer();
        Edits(dlg).get(0).setText("Green");
        Choose(dlg, "--- " + activity.getString(R.string.Select) + " ---", "Back of House");
        Press(dlg.findViewById(R.id.btn_tagSave));
        WaitForServer();
        assertFalse(dlg.isShowing());
        JSONObject reg = Last(backend.store.tagRegistrations);
        assertEquals(2, reg.getInt("CustomerID"));
        assertEquals(2, reg.getInt("TargetID"));
        assertEquals("Bin", reg.getString("TagType"));
        // The custom field is sent as a JSON array of K/V pairs inside a string.
        assertEquals("[{\"K\":\"Colour\",\"V\":\"Green\"}]", reg.getString("NFCFields"));
    }

    @Test
    public void binCodeSendsTheRejectionWithItsPhoto() throws Exception {
        LogIn("alex", "alex456");
        // A code holding only an ID is read as a bin number, 42.
        ScanCode("{\"ID\":42}");
        Press(BarcodeReaderAssistant.initialDialog.findViewById(R.id.btn_binNo));
        BarcodeReaderAssistant.RemedialAction.setText("Move it");
        BarcodeReaderAssistant.Comment.setText("Blocks the exit");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // A camera entry is registered so ACTION_IMAGE_CAPTURE resolves in the shadow package
        // manager, and the attach button starts the capture.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Dialog dlg = BarcodeReaderAssistant.NegativeDialog;
        Press(dlg.findViewById(R.id.btnAtach));
        Intent photo = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Three bytes are written to the photo file before the result is delivered, so the sent
        // image has content. The result itself carries no data.
        try (FileOutputStream fos = new FileOutputStream(BarcodeReaderAssistant.photoFile)) {
            fos.write(new byte[]{1, 2, 3});
        }
        shadowOf(activity).receiveResult(photo, Activity.RESULT_OK, null);
        Press(dlg.findViewById(R.id.btnDone));
        WaitForServer();
        assertFalse(dlg.isShowing());
        JSONObject scan = Last(backend.store.binScans);
        assertEquals(42, scan.getInt("BinNumber"));
        // Pressing No gives Mark 0, and the image's owner is the bin scan's ScanID.
        assertEquals(0, scan.getInt("Mark"));
        assertEquals("Move it", scan.getString("RemedialAction"));
        assertTrue(scan.getBoolean("Confirmed"));
        assertEquals(scan.getInt("ScanID"), backend.store.images.get(backend.store.images.size() - 1).ownerId);
    }

    @Test
    public void assetCodeShowsItsInformationAndStartsItsAudit() {
        // This code carries customer, object and location ids, which the assistant offers as
        // either asset details or an asset report.
        String strCode = "{\"data\":{\"CustomerID\":1,\"ObjectID\":101,\"LocationID\":1011}}";
        LogIn("demo", "demo123");
        ScanCode(strCode);
        Press(FindByText(Root(BarcodeReaderAssistant.initialDialog), "Asset Details"));
        WaitForServer();
        assertTrue(ShowInfoPopup.initialDialog.isShowing());
        assertNotNull(FindByText(Root(ShowInfoPopup.initialDialog), "Ground Floor"));

        // The same code is scanned again because the first choice closed the assistant. Asset
        // Report starts an audit of object Head Office.
        ScanCode(strCode);
        Press(FindByText(Root(BarcodeReaderAssistant.initialDialog), "Asset Report"));
        WaitForServer();
        assertEquals("Head Office", activity.objServer.GetActiveObject().strName);
        assertNotNull(FindByText(Screen(), activity.getString(R.string.SendAudit)));
    }
}
