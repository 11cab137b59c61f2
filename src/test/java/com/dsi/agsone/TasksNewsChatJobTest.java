/*
 * Robolectric tests drive the app's main activity against a backend whose store the tests edit
 * before login and read afterwards, and which is also reached over HTTP at backend.getServerUrl().
 * The tests cover task creation and completion, task form rules, a task that starts an audit,
 * pushed task and news notifications, the news list, and support chat. The helpers ClickIn,
 * OpenTask and PassStartedIntent each end by letting queued work run, so the next lookup sees the
 * dialog that step opened. StartSocket must follow LogIn. StopSocket clears the static
 * Globals.socketManager after every test, so one test's socket does not reach into the next.
 */
package com.dsi.agsone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.agsone.communication.AuditFIFO;
import com.dsi.agsone.communication.BackgroundCommService;
import com.dsi.agsone.communication.SocketCommManager;
import com.dsi.agsone.custom.ChatPopup;
import com.dsi.agsone.custom.GUI.SignatureView;
import com.dsi.agsone.custom.Tasks.TaskRegister;
import com.dsi.agsone.custom.Tasks.TaskViewer;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class TasksNewsChatJobTest extends AppTestBase {

    /**
     * Goes by the latest dialog, so once a click opens another dialog this returns the new one.
     * That is why the completion test keeps the finish form in a variable before the signature pad
     * covers it.
     */
    static View Dlg() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Idling the main looper after performClick runs whatever the click posted, such as showing a
     * dialog, before the caller looks for the result.
     */
    static void ClickIn(View root, String strText) {
        FindByText(root, strText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the task list and one task's details.
     */
    View OpenTask(String strSubject) {
        Click(activity.getString(R.string.Task));
        WaitForServer();
        // The task details open inside this same dialog window. That is why callers find the
        // Status spinner and the CompleteTask buttons under the returned view.
        View viewer = TaskViewer.initialDialog.getWindow().getDecorView();
        ClickIn(viewer, strSubject);
        WaitForServer();
        return viewer;
    }

    /**
     * The button of the task details starts MainActivity with an action, which Android hands to
     * the running activity.
     */
    void PassStartedIntent() {
        // Robolectric records started activities instead of launching them, and
        // getNextStartedActivity takes the recorded intent off the queue, so each call hands over
        // exactly one start.
        activity.onNewIntent(shadowOf(activity).getNextStartedActivity());
        WaitForServer();
    }

    /**
     * Connects the socket from the settings file written at login, as BackgroundCommService does.
     */
    void StartSocket() {
        // LogIn must come first: it queues the start of BackgroundCommService. This check consumes
        // that queued start, and with no start queued the lookup fails before the socket is built.
        assertEquals(BackgroundCommService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Robolectric only records the service start, so the service is built here, with onCreate
        // run, and given to SocketCommManager. The app reaches it through the static field.
        Globals.socketManager = new SocketCommManager(Robolectric.buildService(BackgroundCommService.class).create().get());
        // Pushes from the backend reach the app only once the user's id is registered on the
        // socket, so the notification and chat tests wait here with a limit of 10000.
        WaitUntil(() -> backend.isRegistered(activity.objServer.nUserId), 10000);
    }

    @After
    public void StopSocket() {
        if (Globals.socketManager != null)
            Globals.socketManager.Stop();
        Globals.socketManager = null;
    }

    /**
     * Native graphics mode makes Bitmap drawing and JPEG/PNG encoding real, which the photo file
     * and the signature pixel checks at the end need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTaskCreatedIsListedAndItsFinishReachesTheServerWithTheSignature() throws Exception {
        AuditFIFO.Delete();
        // A resolvable camera activity is registered for ACTION_IMAGE_CAPTURE so the photo button
        // finds a handler for its capture intent. Robolectric's package manager would otherwise
        // resolve that intent to nothing.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        LogIn("demo", "demo123");
        ChooseObject(0, 0);
        Click(activity.getString(R.string.CreateTask));
        WaitForServer();
        ((EditText) Find((View) FindByText(Dlg(), "Subject").getParent(), v -> v instanceof EditText)).setText("Clean the lobby windows in Łódź");
        ClickIn(Dlg(), activity.getString(R.string.AttachPhoto));
        // The test writes a 40x30 JPEG into TaskRegister.photoFile, as a camera would, then
        // returns RESULT_OK for the recorded capture intent. No data intent is needed because the
        // picture is read from that file.
        try (FileOutputStream fos = new FileOutputStream(TaskRegister.photoFile)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
        }
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        ClickIn(Dlg(), activity.getString(R.string.Save));
        WaitForServer();

        View viewer = OpenTask("Clean the lobby windows in Łódź");
        ((Spinner) Find((View) FindByText(viewer, "Status").getParent(), v -> v instanceof Spinner)).setSelection(1);
        Frame();
        ClickIn(viewer, activity.getString(R.string.CompleteTask));
        PassStartedIntent();
        // The finish form is kept because Sign opens the signature pad in a newer dialog, and Save
        // is pressed on this form afterwards.
        View finish = Dlg();
        ((EditText) Find(finish, v -> v instanceof EditText)).setText("Done and checked");
        ClickIn(finish, activity.getString(R.string.Sign));
        SignatureView sign = (SignatureView) Find(Dlg(), v -> v instanceof SignatureView);
        // A down at (10,10) and an up at (80,40) make one stroke. The pixel check at the end
        // expects black where the stroke began.
        long t = SystemClock.uptimeMillis();
        sign.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sign.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 80, 40, 0));
        // The pad's own Sign button sits under the pad's parent. The finish form has another Sign
        // button, the one that opened the pad.
        ClickIn((View) sign.getParent(), activity.getString(R.string.Sign));
        ClickIn(finish, activity.getString(R.string.Save));
        StartCommService();
        // The backend's addTask appends, so the newest task is the last entry. The wait needs both
        // uploaded images and status 5 on that task before any assertion.
        WaitUntil(() -> backend.store.images.size() == 2 && backend.store.tasks.get(backend.store.tasks.size() - 1).optInt("StatusCode") == 5, 20000);

        JSONObject task = backend.store.tasks.get(backend.store.tasks.size() - 1);
        assertEquals("Clean the lobby windows in Łódź", task.getString("Title"));
        // Each call to the backend's change-field and change-status endpoints appends one entry
        // here, so two entries mean the status edit plus one completion request.
        assertEquals(2, backend.store.taskChanges.size());
        assertEquals("2", backend.store.taskChanges.get(0).getString("Value"));
        // The backend sets CompletionMessage only in changeTaskField, and only when the form has a
        // Message part. The completion text therefore came in with a field change.
        assertEquals("Done and checked", task.getString("CompletionMessage"));
        assertEquals(5, task.getInt("StatusCode"));
        // The images are stored in upload order: first the photo saved with the task, then the
        // signature sent at completion.
        Store.StoredFile photo = backend.store.images.get(0), signature = backend.store.images.get(1);
        assertEquals(task.getInt("ID"), photo.ownerId);
        assertEquals("true", photo.fields.getString("DuringTaskCreation"));
        assertEquals(task.getInt("ID"), signature.ownerId);
        assertEquals("2", signature.fields.getString("Type"));
        // Bytes 1 to 3 of any PNG file are the ASCII letters P, N and G, so this shows the
        // signature was sent as PNG.
        assertEquals("PNG", new String(signature.bytes, 1, 3));
        // the strokes on white, without the pad's frame
        Bitmap bmpSign = BitmapFactory.decodeByteArray(signature.bytes, 0, signature.bytes.length);
        // The top-left corner would take the frame's colour if the pad's border had been drawn
        // into the saved picture.
        assertEquals(Color.WHITE, bmpSign.getPixel(0, 0));
        assertEquals(Color.BLACK, bmpSign.getPixel(10, 10));
    }

    @Test
    public void aTaskFormWhoseFirstGroupIsHiddenStillOffersTheAssignee() throws Exception {
        // Hiding the first field group must not remove the assignee choice. The backend's addTask
        // refuses a task whose Assignee is not a known user, so the saved task also proves an
        // assignee was sent.
        backend.store.taskFieldGroups.getJSONObject(0).put("HiddenGroup", true);
        // Counted before login, so the single Save below must add exactly one task.
        int nTasks = backend.store.tasks.size();
        LogIn("demo", "demo123");
        ChooseObject(0, 0);
        Click(activity.getString(R.string.CreateTask));
        WaitForServer();
        assertNotNull(FindByText(Dlg(), activity.getString(R.string.Assignee)));
        ClickIn(Dlg(), activity.getString(R.string.Save));
        WaitForServer();
        assertEquals(nTasks + 1, backend.store.tasks.size());
    }

    @Test
    public void aFormWithARequiredPartLeftEmptyIsRefused() throws Exception {
        AuditFIFO.Delete();
        // Task 7002 is made to require a signature. The completion attempt at the end expects the
        // refusal that follows from it.
        backend.store.task(7002).put("RequiredSign", "Yes");
        backend.store.taskFieldGroups.getJSONObject(0).getJSONArray("Fields").getJSONObject(1).put("Validation", "email");
        LogIn("demo", "demo123");
        ChooseObject(0, 0);
        Click(activity.getString(R.string.CreateTask));
        WaitForServer();
        // Counted once the form is open. The refused Save must leave this count unchanged, and the
        // later valid Save must raise it by one.
        int nTasks = backend.store.tasks.size();
        ClickIn(Dlg(), activity.getString(R.string.Save));
        WaitForServer();
        assertEquals("Subject field is required", ShadowToast.getTextOfLatestToast());
        assertEquals(nTasks, backend.store.tasks.size());
        // After the refusal the form stays open, so the same dialog can be corrected and saved
        // again.
        assertTrue(TaskRegister.initialDialog.isShowing());
        // a list of e-mails, each after a comma and a space, is taken
        ((EditText) Find((View) FindByText(Dlg(), "Subject").getParent(), v -> v instanceof EditText)).setText("Check the gate");
        ((EditText) Find((View) FindByText(Dlg(), "Message").getParent(), v -> v instanceof EditText)).setText("ann@example.com, ben@example.com");
        ClickIn(Dlg(), activity.getString(R.string.Save));
        WaitForServer();
        assertEquals(nTasks + 1, backend.store.tasks.size());

        ClickIn(OpenTask("Restock soap dispensers"), activity.getString(R.string.CompleteTask));
        PassStartedIntent();
        ClickIn(Dlg(), activity.getString(R.string.Save));
        assertEquals("Sign is required!", ShadowToast.getTextOfLatestToast());
        // The queue was emptied at the start, so an empty queue here shows the refused completion
        // queued nothing for sending.
        assertFalse(AuditFIFO.HaveData());
    }

    @Test
    public void taskFieldsWithOptionsWithoutCodesADateAndACheckboxPhotoOpenAndSave() throws Exception {
        JSONArray arFields = backend.store.taskFieldGroups.getJSONObject(0).getJSONArray("Fields");
        // Field 1, shown under the label Message, is given date validation, and field 3's first
        // option loses its Code. The added multiselect likewise mixes an option without Code and
        // one with it, and both forms must still open.
        arFields.getJSONObject(1).put("Configs", new JSONArray().put(new JSONObject().put("K", "validate_date")));
        arFields.getJSONObject(3).getJSONArray("Options").getJSONObject(0).remove("Code");
        // The photo config on field 4 puts an AttachPhoto button beside the checkbox labelled "
        // Needs a follow-up visit". The button is searched under the label's grandparent.
        arFields.getJSONObject(4).put("Configs", new JSONArray().put(new JSONObject().put("K", "photo")));
        arFields.put(new JSONObject("{Type:multiselect,Label:Areas,Key:areas,ID:8,Options:[{Option:Lobby},{Option:Yard,Code:'2'}]}"));
        arFields.put(new JSONObject("{Type:text,Label:'Visit date',Key:visit,ID:9,Configs:[{K:validate_date}]}"));
        LogIn("demo", "demo123");
        ChooseObject(0, 0);
        Click(activity.getString(R.string.CreateTask));
        WaitForServer();
        View dlg = TaskRegister.initialDialog.getWindow().getDecorView();
        assertNotNull(FindByText(dlg, "Areas"));
        assertNotNull(Find((View) FindByText(dlg, " Needs a follow-up visit").getParent().getParent(),
                v -> v instanceof Button && activity.getString(R.string.AttachPhoto).contentEquals(((Button) v).getText())));
        ((EditText) Find((View) FindByText(dlg, "Subject").getParent(), v -> v instanceof EditText)).setText("Check the yard");
        EditText editMessage = (EditText) Find((View) FindByText(dlg, "Message").getParent(), v -> v instanceof EditText);
        editMessage.setText("next week");
        int nTasks = backend.store.tasks.size();
        ClickIn(dlg, activity.getString(R.string.Save));
        // Free text in the date-validated field is refused with a message naming the expected
        // day/month/year format. The dialog stays open, so the value is corrected in place and
        // saved again.
        assertEquals("Message field is not in the correct format (dd/mm/yyyy)", ShadowToast.getTextOfLatestToast());
        editMessage.setText("12/05/2026");
        ClickIn(dlg, activity.getString(R.string.Save));
        WaitForServer();
        assertEquals(nTasks + 1, backend.store.tasks.size());
        // In the saved task's details the checkbox is shown but disabled.
        assertFalse(FindByText(OpenTask("Check the yard"), " Needs a follow-up visit").isEnabled());
    }

    @Test
    public void aTaskThatAsksForAnAuditStartsTheAuditOfItsObject() throws Exception {
        // a hidden object ahead of the client's others
        backend.store.objects.add(0, new JSONObject(backend.store.object(102).toString()).put("ID", 100)
                .put("AuditConfig", new JSONArray().put(new JSONObject().put("key", "hide_object"))));
        LogIn("demo", "demo123");
        ChooseObject(0, 0);
        // Choosing index 0 is expected to give Head Office, not the hidden copy ahead of it.
        assertEquals("Head Office", activity.objServer.GetActiveObject().strName);
        // Switching to another object first shows that completing the task for audit moves the
        // active object back to the task's own object.
        ChooseObject(1, 0);
        View viewer = OpenTask("Re-audit the reception");
        ClickIn(viewer, activity.getString(R.string.CompleteTaskAudit));
        PassStartedIntent();
        assertEquals("Head Office", activity.objServer.GetActiveObject().strName);
        // The audit remembers the task it completes, and the audit screen with SendAudit appears
        // once the server answers.
        assertEquals(7003, activity.objServer.curTaskForAudit.nId);
        WaitForServer();
        assertNotNull(FindByText(Screen(), activity.getString(R.string.SendAudit)));
    }

    @Test
    public void aTaskAssignedThroughTheServerNotifiesAndOpensThatTask() throws Exception {
        LogIn("demo", "demo123");
        StartSocket();
        // The task is created straight through the backend's HTTP endpoint, with user 2 as creator
        // and the logged-in user 1 as assignee. The backend's addTask then pushes a Notification
        // action to the assignee over the socket.
        HttpPost post = new HttpPost(backend.getServerUrl() + "api-add-new-task");
        post.setEntity(MultipartEntityBuilder.create().addTextBody("CreatedBy", "2").addTextBody("CustomerID", "2").addTextBody("ObjectID", "201")
                .addTextBody("Assignee", "1").addTextBody("CustomFields", "[{\"K\":\"subject\",\"V\":\"Check the fire exits\"}]").build());
        int nTaskId = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity())).getJSONObject("Data").getInt("TaskID");
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the new task's id, so the app is expected to post it
        // under that id.
        WaitUntil(() -> shadowOf(nm).getNotification(nTaskId) != null, 10000);
        // Tapping is replayed by starting NotificationActivity with the intent saved in the
        // notification's PendingIntent. The activity it starts is then handed to the main
        // activity, as Android would do for the running activity.
        Intent tap = shadowOf(shadowOf(nm).getNotification(nTaskId).contentIntent).getSavedIntent();
        Activity notified = Robolectric.buildActivity(NotificationActivity.class, tap).create().get();
        activity.onNewIntent(shadowOf(notified).getNextStartedActivity());
        WaitForServer();
        assertEquals(nTaskId, activity.objServer.GetActiveTask().nId);
        assertNotNull(FindByText(TaskViewer.initialDialog.getWindow().getDecorView(), "Check the fire exits"));
    }

    @Test
    public void theNewsAreShown() {
        LogIn("demo", "demo123");
        Click(activity.getString(R.string.News));
        WaitForServer();
        assertNotNull(FindByText(Dlg(), "Welcome to Site Audits"));
        assertNotNull(FindByText(Dlg(), "New store checklist"));
    }

    @Test
    public void aNewsNotificationOpensItsItem() {
        LogIn("demo", "demo123");
        // The extra carries the same JSON a pushed news message would. Only item 2 must appear in
        // the dialog, not the whole news list.
        Intent tap = new Intent().putExtra("NotificationMessage", "{\"Action\":\"NewsNotify\",\"ID\":2,\"Title\":\"New store checklist\"}");
        Activity notified = Robolectric.buildActivity(NotificationActivity.class, tap).create().get();
        activity.onNewIntent(shadowOf(notified).getNextStartedActivity());
        WaitForServer();
        View single = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(FindByText(single, "New store checklist"));
        assertNull(FindByText(single, "Welcome to Site Audits"));
    }

    @Test
    public void aChatMessageGoesToSupportAndItsAnswerAppears() throws Exception {
        // The static chat id is reset so the wait below sees an id set by this test, not one left
        // over from an earlier test.
        Globals.nChatId = -1;
        LogIn("demo", "demo123");
        StartSocket();
        Click(activity.getString(R.string.Chat));
        WaitUntil(() -> Globals.nChatId > 0, 10000);
        View chat = ChatPopup.initialDialog.getWindow().getDecorView();
        ((EditText) FindByHint(chat, activity.getString(R.string.SendMessage))).setText("The printer is jammed");
        ClickIn(chat, "Send");
        WaitUntil(() -> !backend.store.chatMessages.isEmpty(), 10000);
        assertEquals("The printer is jammed", backend.store.chatMessages.get(0).getString("Text"));
        // The reply is entered on the backend side. The app is expected to show it under the label
        // Support, with CRLF between the label and the text.
        backend.typed("demo: Try tray 2 for now");
        WaitUntil(() -> Find(chat, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Support\r\nTry tray 2 for now")) != null, 10000);

        // Closing and reopening the chat makes it load the history again. The wait checks that the
        // support answer is in the new window too.
        ChatPopup.initialDialog.cancel();
        Click(activity.getString(R.string.Chat));
        View history = ChatPopup.initialDialog.getWindow().getDecorView();
        WaitUntil(() -> Find(history, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Support")) != null, 10000);
        // The user's own messages are expected to be disabled TextViews. The first one found must
        // be the earlier message, so the history keeps the sending order.
        TextView first = (TextView) Find(history, v -> v instanceof TextView && !v.isEnabled());
        assertTrue(first.getText().toString().startsWith("The printer is jammed"));
    }
}
