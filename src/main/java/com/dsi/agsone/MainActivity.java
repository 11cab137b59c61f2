/*
 * Runs the app's whole user interface in one activity: every screen is built in code on a page
 * from NewPage, which replaces the content view, and its buttons either switch screens or start
 * requests through objServer. Replies arrive on hndMain, a main-thread Handler given to
 * ServerManager, and HandleMessage sends each operation code to the screen, popup or next request
 * that follows from it. The active client, object and audit live in objServer, which is shared
 * with the dialogs and popups, while Globals.activity lets static helpers build views. onCreate
 * must run first, since it fills Globals and creates objServer, gps and db. Camera, scanner and
 * task photos come back through onActivityResult, keyed by request code.
 */
package com.dsi.agsone;

import URLS.URLS_2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dsi.agsone.communication.BackgroundCommService;
import com.dsi.agsone.communication.Beacons.BackgroundBeaconService;
import com.dsi.agsone.communication.SocketCommManager;
import com.dsi.agsone.custom.BarcodeReaderAssistant;
import com.dsi.agsone.custom.CustomAuditField;
import com.dsi.agsone.custom.CustomTaskField;
import com.dsi.agsone.custom.GUI.ExpandableListAdapter;
import com.dsi.agsone.custom.GUI.ExtendedRadioGroup;
import com.dsi.agsone.custom.GUI.SignatureView;
import com.dsi.agsone.custom.NewsViewer;
import com.dsi.agsone.custom.Popups.CurrentAuditPopup;
import com.dsi.agsone.custom.Popups.PreAuditPopup;
import com.dsi.agsone.custom.Popups.PreAuditPopupLocations;
import com.dsi.agsone.custom.Popups.PreAuditPopupLocations_SUB;
import com.dsi.agsone.custom.Popups.PreAuditPopupObject;
import com.dsi.agsone.custom.Popups.ShowInfoPopup;
import com.dsi.agsone.custom.TaskListDialog;
import com.dsi.agsone.custom.Tags.TagChooseCollectionOrWash;
import com.dsi.agsone.custom.Tags.TagChooseTrainOrVisit;
import com.dsi.agsone.custom.Tags.TagEndActivityQuestions;
import com.dsi.agsone.custom.Tags.TagRegister;
import com.dsi.agsone.custom.Tags.TagRegisterCustom;
import com.dsi.agsone.custom.Tasks.TaskFinishDialog;
import com.dsi.agsone.custom.Tasks.TaskRegister;
import com.dsi.agsone.custom.Tasks.TaskViewer;
import com.dsi.agsone.DataModels.NewsInfo;
import com.dsi.agsone.DataModels.NfcTagInfo;
import com.dsi.agsone.DataModels.QuestionScoreInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The start of the app: the login screen, the client/object tree, the audit screen, the lists and
 * the dashboard, and the handler that reacts to every server operation.
 */
public class MainActivity extends Activity {

    /**
     * The next id generateViewId will hand out; it moves only by compare-and-set.
     */
    private static final AtomicInteger nNextGeneratedId = new AtomicInteger(100000);
    /**
     * Set in onCreate to a third of the screen width, for example 360 px on a 1080 px screen. It
     * is the side of the square WebViews that show audit and question images.
     */
    public static int nCustomFieldsWidth = 300;

    /**
     * Created in onCreate with hndMain, so every reply to a request it starts is handled by
     * HandleMessage unless the request carries its own Handler.
     */
    public ServerManager objServer;
    public GPSTracker gps;
    /**
     * The file the camera writes to for request 15604. TakePhoto creates it just before starting
     * the camera, and onActivityResult adds it to the pending lists.
     */
    public File photoFile;
    /**
     * Set when an audit starts from an NFC tag, and cleared when a sent audit returns to the main
     * screen without continuing in another area.
     */
    public boolean bAuditByTag = false;
    public BarcodeReaderAssistant barAssist;
    public AuditInfo objCurrAudit;
    /**
     * Holds the tree of whichever list screen was built last; ShowMain and ShowAudits each replace
     * it, and ShowTree and ShowAuditTree update that current one.
     */
    public ExpandableListView listView;

    Handler hndMain;
    DataBase db;
    /**
     * Taken from the login checkbox; OnLoggedIn stores it in db after a manual login, and it
     * decides whether the next start logs in by itself.
     */
    boolean bKeepLoggedIn = false;
    Beacons_BL beacons;
    TagRegister tagRegister;
    TagRegisterCustom tagRegisterCustom;
    TagEndActivityQuestions tagEndActivity;
    /**
     * Keeps the user's client index while a tag registration loads the objects of client 0;
     * OnTagObjectsLoaded restores it.
     */
    int nTagClientIndex = -1;
    TaskRegister taskRegister;
    /**
     * Root of the audit screen. onActivityResult rebuilds the audit only while this layout is
     * attached, that is, while the audit screen is showing.
     */
    LinearLayout layoutAudit;
    TextView tvAuditMark;
    /**
     * The lists TakePhoto was last given. A camera result adds to them only when no audit field's
     * photo (Globals.currPhotoCaf) is pending.
     */
    public ArrayList<File> arPhotoFiles;
    public ArrayList<Bitmap> arPhotoBitmaps;
    /**
     * Chosen by the Send or Send-and-continue button before OnSendAudit, and copied to Globals
     * when the SEND_AUDIT reply arrives.
     */
    boolean bContinueWithOtherArea = false;

    /**
     * A spinner with its label, as the pre-audit popups lay it out. The views are transient, so a
     * question that holds one can still be written to "offline_data".
     */
    public static class CustomField implements Serializable {
        public transient Spinner spinner;
        public transient LinearLayout layout;
    }

    /**
     * Like View.generateViewId, but above the fixed ids the dialogs use; safe from any thread.
     */
    public static int generateViewId() {
        // Compare-and-set loop: the read value is returned only if no other thread moved the
        // counter in between; otherwise it reads again. From 100000 it returns 100000 and leaves
        // 100001. Once it hands out 0x00FFFFFF, the counter restarts at 100000.
        for (;;) {
            int nResult = nNextGeneratedId.get();
            int nNewValue = nResult + 1;
            if (nNewValue > 0x00FFFFFF)
                nNewValue = 100000;
            if (nNextGeneratedId.compareAndSet(nResult, nNewValue))
                return nResult;
        }
    }

    public static CustomField GetDropDownField(int nParentId, int nSpinnerId, View parentView, boolean bEnabled, int nSelected,
                                               SpinnerAdapter adapter, boolean bRequired, View.OnClickListener listener, boolean bBold, String strLabel) {
        // The label gets weight 1 and the spinner weight 2, so the spinner takes two thirds of the
        // row. The views are built on Globals.activity, so onCreate must have set it.
        CustomField field = new CustomField();
        field.layout = new LinearLayout(Globals.activity);
        field.layout.setOrientation(LinearLayout.HORIZONTAL);
        TextView tvLabel = new TextView(Globals.activity);
        tvLabel.setText(strLabel);
        tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        field.layout.addView(tvLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        field.spinner = new Spinner(Globals.activity);
        field.spinner.setId(nSpinnerId);
        field.spinner.setAdapter(adapter);
        field.spinner.setEnabled(bEnabled);
        // A negative or too large index leaves the spinner on its first item, for example the -1
        // that indexOf returns for a missing value.
        if (nSelected >= 0 && nSelected < adapter.getCount())
            field.spinner.setSelection(nSelected);
        field.layout.addView(field.spinner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        return field;
    }

    public static Bitmap getBitmapFromView(View view) {
        // Width and height are at least 1 px, because createBitmap rejects a zero size, which a
        // view has before it is laid out.
        Bitmap bmp = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        if (view instanceof SignatureView) {
            // the pad's frame is for the screen: the signature sent is its strokes on white
            canvas.drawColor(Color.WHITE);
            ((SignatureView) view).onDraw(canvas);
            return bmp;
        }
        // Other views are drawn over their background, or over white when they have none, so
        // transparent areas become white rather than transparent in the ARGB_8888 bitmap.
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bmp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, because GetDropDownField and the dialogs build their views on
        // Globals.activity.
        Globals.activity = this;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Globals.width = dm.widthPixels;
        Globals.height = dm.heightPixels;
        Globals.density = dm.density;
        Globals.txtSize = 16;
        Globals.txtSizeMedium = 18;
        Globals.txtSizeLarge = 20;
        Globals.txtExtraSizeLarge = 24;
        Globals.txtSizeDash = 14;
        Globals.txtSizeDashLabels = 12;
        Globals.txtSizeDashLabelsSmall = 10;
        nCustomFieldsWidth = Globals.width / 3;
        URLS_2.Init(this);
        Globals.Init();
        // Creating the Handler with the main looper and HandleMessage as its callback runs every
        // server reply on the UI thread. objServer, created next, needs it.
        hndMain = new Handler(Looper.getMainLooper(), this::HandleMessage);
        objServer = new ServerManager(this, hndMain);
        gps = new GPSTracker(this);
        db = new DataBase(this);
        StartService();

        // The login page shows first. With a stored auto-login, LogIn starts at once with the
        // saved credentials, and the page stays until the LOG_IN reply replaces it.
        ShowLogin();
        if (db.GetAutoLogIn())
            objServer.LogIn(db.Username, db.Password, true);
        // Before login, HandleIntent returns without acting. The launching intent is kept, and
        // OnLoggedIn passes it in again.
        HandleIntent(getIntent());
    }

    void StartService() {
        try {
            Intent intent = new Intent(this, BackgroundCommService.class);
            // The service is started with this action string; the same call is repeated after each
            // login.
            intent.setAction("com.tests.action.startforeground");
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, because the flag can be set while the activity is in the
        // background.
        ShowVersionDialog();
    }

    @Override
    protected void onDestroy() {
        // a new activity (the screen turned) starts a scan of its own
        if (beacons != null)
            beacons.onDestroy();
        super.onDestroy();
    }

    /**
     * VersionControl (run by BackgroundCommService) found a newer version: offers the store page once.
     */
    void ShowVersionDialog() {
        if (!Globals.bShowVersionDialog)
            return;
        // The flag is cleared before the dialog is built, so the offer appears at most once per
        // time the flag is set.
        Globals.bShowVersionDialog = false;
        new AlertDialog.Builder(this).setTitle("A new version is available").setMessage("Please, update your app")
                .setPositiveButton(getString(R.string.OK), (d, w) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))))
                .setNegativeButton(getString(R.string.No), null).show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent, as in OnLoggedIn, sees this intent and not the one
        // that launched the activity.
        setIntent(intent);
        HandleIntent(intent);
    }

    void HandleIntent(Intent intent) {
        // The intent is left in place when nobody is logged in, so OnLoggedIn can handle it after
        // login.
        if (intent == null || intent.getAction() == null || !objServer.bLoggedIn)
            return;
        String strAction = intent.getAction();
        // handled once: a later login does not repeat it
        setIntent(new Intent(this, MainActivity.class));
        try {
            if (strAction.equals("ShowViewer")) {
                // The notification carries JSON. A NewsNotify action loads that news item and
                // fetches news; any other action must carry a TaskID, stored in curTaskNotify
                // before all tasks are fetched. A missing TaskID throws and is printed below.
                JSONObject jObj = new JSONObject(intent.getStringExtra("NotificationMessage"));
                if (jObj.has("Action") && jObj.getString("Action").compareToIgnoreCase("NewsNotify") == 0) {
                    objServer.curNewsNotify = new NewsInfo();
                    objServer.curNewsNotify.LoadData(jObj);
                    objServer.GetInformation(ServerComm.GET_NEWS);
                } else {
                    objServer.curTaskNotify = new TaskInfo();
                    objServer.curTaskNotify.nId = jObj.getInt("TaskID");
                    objServer.GetInformation(ServerComm.GET_ALL_TASKS);
                }
            } else if (strAction.equals("SupportChat")) {
                Globals.chatWindow.Initialize(objServer);
                Globals.socketManager.InitChat();
            } else if (strAction.equals("TaskStartAudit")) {
                // The active task becomes the audit's task. Once its objects are loaded, the
                // GET_OBJECTS_FOR_TASK reply calls StartAuditForObject with the task's client and
                // object ids.
                objServer.curTaskForAudit = objServer.GetActiveTask();
                objServer.StartAuditByTask(objServer.curTaskForAudit);
                objServer.GetClientObjectsParam(ServerComm.GET_OBJECTS_FOR_TASK);
            } else if (strAction.equals("CompleteTask")) {
                new TaskFinishDialog().Initialize(objServer);
            } else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(strAction) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(strAction)
                    || NfcAdapter.ACTION_TECH_DISCOVERED.equals(strAction)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // The id comes from the Tag extra when there is one, otherwise from the raw
                // EXTRA_ID bytes.
                byte[] arId = tag != null ? tag.getId() : intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                StringBuilder sb = new StringBuilder();
                // Each byte becomes two uppercase hex digits, so the bytes 0x04 and 0xA1 give
                // "04A1".
                for (byte b : arId)
                    sb.append(String.format("%02X", b));
                // The scan time is stored before the request; the GET_TAG_INFO reply leads to
                // OnTagInfo.
                objServer.calTagScanTime = Calendar.getInstance();
                objServer.GetTagInfo(sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or scanner adds nothing, even though photoFile already points at an
        // empty file.
        if (resultCode != RESULT_OK)
            return;
        // 15603 is the barcode assistant's own photo, which is appended to its file list.
        if (requestCode == 15603 && BarcodeReaderAssistant.photoFile != null) {
            barAssist.arFilePhotImg.add(BarcodeReaderAssistant.photoFile);
        } else if (requestCode == 15604 && photoFile != null && (Globals.currPhotoCaf != null || arPhotoFiles != null)) {
            // an audit field's photo, or one that TakePhoto or a task field asked for
            (Globals.currPhotoCaf != null ? Globals.currPhotoCaf.arFilePhotImg : arPhotoFiles).add(photoFile);
            (Globals.currPhotoCaf != null ? Globals.currPhotoCaf.arPhotImg : arPhotoBitmaps).add(ScaledImage(photoFile));
            // While the audit screen shows, it is rebuilt with bRefresh so the new image appears
            // and the answers are kept. Otherwise, in an open task dialog, the image goes under
            // the task field whose file list is the same list object (compared with ==).
            if (layoutAudit != null && layoutAudit.isAttachedToWindow())
                InitializeNewAuditLayout(true, true);
            else if (TaskRegister.initialDialog != null && TaskRegister.initialDialog.isShowing())
                for (CustomTaskField ctf : objServer.GetActiveObject().newTaskInfo.arTaskCafs)
                    if (ctf.arFilePhotImg == arPhotoFiles)
                        AddImage((ViewGroup) ctf.GetLayoutField(), arPhotoBitmaps.get(arPhotoBitmaps.size() - 1));
        } else if ((requestCode == 15605 && TaskFinishDialog.photoFile != null) || (requestCode == 15606 && TaskRegister.photoFile != null)) {
            File fImage = requestCode == 15605 ? TaskFinishDialog.photoFile : TaskRegister.photoFile;
            Dialog dialog = requestCode == 15605 ? TaskFinishDialog.initialDialog : TaskRegister.initialDialog;
            objServer.GetActiveTask().arImages.add(fImage);
            Bitmap bmp = ScaledImage(fImage);
            if (bmp != null && dialog != null)
                objServer.GetActiveTask().AddImage(bmp, dialog.findViewById(R.id.mainLayout), 0);
        } else if (requestCode == 15607 && data != null) {
            barAssist = new BarcodeReaderAssistant();
            barAssist.Initialize(data.getStringExtra("SCAN_RESULT"), objServer);
        }
    }

    Bitmap ScaledImage(File fImage) {
        Bitmap bmp = BitmapFactory.decodeFile(fImage.getAbsolutePath());
        // A file that cannot be decoded, such as one the camera never wrote, gives null.
        if (bmp == null)
            return null;
        // Scaled to 200 px wide with the aspect ratio kept, so 4000 x 3000 becomes 200 x 150. Both
        // max calls keep the division and the height away from zero.
        int nHeight = 200 * bmp.getHeight() / Math.max(bmp.getWidth(), 1);
        return Bitmap.createScaledBitmap(bmp, 200, Math.max(nHeight, 1), true);
    }

    /**
     * Starts the camera; its result (15604) adds the photo to these lists.
     */
    void TakePhoto(ArrayList<File> arFiles, ArrayList<Bitmap> arBitmaps) {
        // The permission request is asynchronous; the camera is started in this same call either
        // way.
        CheckForPermissions();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app on the device, nothing happens.
        if (intent.resolveActivity(getPackageManager()) == null)
            return;
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Clearing the pending audit field sends this result into arFiles and arBitmaps in
        // onActivityResult.
        Globals.currPhotoCaf = null;
        arPhotoFiles = arFiles;
        arPhotoBitmaps = arBitmaps;
        // The camera writes the full-size picture to photoFile through a content URI. The
        // authority must match the FileProvider declared in the manifest.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.dsi.agsone.provider", photoFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 15604);
    }

    /**
     * The attach-photo button and, below it, the photos taken.
     */
    void AddPhotos(ViewGroup parent, ArrayList<File> arFiles, ArrayList<Bitmap> arBitmaps) {
        AddButton(parent, getString(R.string.AttachPhoto), v -> TakePhoto(arFiles, arBitmaps));
        // Photos already taken are shown again each time the page is rebuilt.
        for (Bitmap bmp : arBitmaps)
            AddImage(parent, bmp);
    }

    void AddImage(ViewGroup parent, Bitmap bmp) {
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(bmp);
        parent.addView(iv);
    }

    public File createImageFile() throws IOException {
        // createTempFile adds its own suffix to the timestamp, so two photos taken in the same
        // second get different names.
        String strTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
        File storageDir = getExternalFilesDir("Pictures");
        // getExternalFilesDir returns null when shared storage is not available; the app's
        // internal files directory is used instead.
        if (storageDir == null)
            storageDir = new File(getFilesDir(), "Pictures");
        storageDir.mkdirs();
        return File.createTempFile("JPEG_" + strTimeStamp + "_", ".jpg", storageDir);
    }

    public void CheckForPermissions() {
        // Before Android 6.0, permissions are granted at install, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        ArrayList<String> arMissing = new ArrayList<>();
        for (String strPermission : new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION})
            if (checkSelfPermission(strPermission) != PackageManager.PERMISSION_GRANTED)
                arMissing.add(strPermission);
        if (arMissing.size() > 0)
            requestPermissions(arMissing.toArray(new String[0]), 1);
    }

    //////////////////////////////////////////////////////////////////////////
    // Screens

    LinearLayout NewPage(boolean bScroll) {
        // Each call replaces the whole content view, so the previous screen's views are detached;
        // callers add to the returned inner layout.
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        // The same margin_10 padding is subtracted in AddQuestionView when it works out the usable
        // page width.
        int nPad = (int) getResources().getDimension(R.dimen.margin_10);
        ll.setPadding(nPad, nPad, nPad, nPad);
        if (bScroll) {
            ScrollView sv = new ScrollView(this);
            sv.addView(ll);
            setContentView(sv);
        } else
            setContentView(ll);
        return ll;
    }

    Button AddButton(ViewGroup parent, String strText, View.OnClickListener listener) {
        Button btn = new Button(this);
        btn.setText(strText);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btn.setOnClickListener(listener);
        parent.addView(btn);
        return btn;
    }

    TextView AddText(ViewGroup parent, String strText, float fSize) {
        TextView tv = new TextView(this);
        tv.setText(strText);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fSize);
        tv.setTextColor(getResources().getColor(R.color.TextColor));
        parent.addView(tv);
        return tv;
    }

    EditText AddEdit(ViewGroup parent, String strHint, int nInputType) {
        EditText edit = new EditText(this);
        edit.setHint(strHint);
        edit.setInputType(nInputType);
        parent.addView(edit);
        return edit;
    }

    void ShowLogin() {
        LinearLayout ll = NewPage(true);
        AddText(ll, getString(R.string.app_name), Globals.txtExtraSizeLarge);
        final EditText editUser = AddEdit(ll, getString(R.string.UserName), InputType.TYPE_CLASS_TEXT);
        final EditText editPass = AddEdit(ll, getString(R.string.Password), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final CheckBox chkKeep = new CheckBox(this);
        chkKeep.setText(getString(R.string.KeepLoggedIn));
        ll.addView(chkKeep);
        // The checkbox is read when the button is pressed; OnLoggedIn then stores it for manual
        // logins.
        AddButton(ll, getString(R.string.LogIn), v -> {
            bKeepLoggedIn = chkKeep.isChecked();
            objServer.LogIn(editUser.getText().toString(), editPass.getText().toString(), false);
        });
        AddButton(ll, getString(R.string.ForgottenPassword), v -> {
            // Prefilled with the user name typed so far. The FORGOTTEN_PASSWORD_STEP1 reply then
            // opens AskPassCode.
            final EditText editMail = new EditText(this);
            editMail.setHint(getString(R.string.UserName));
            editMail.setText(editUser.getText());
            new AlertDialog.Builder(this).setTitle(getString(R.string.ForgottenPassword)).setView(editMail)
                    .setPositiveButton(getString(R.string.OK), (d, w) -> {
                        objServer.strRecoverPassMail = editMail.getText().toString();
                        objServer.ForgottenPasswordStep1();
                    }).show();
        });
    }

    void OnLoggedIn(boolean bAutoLogin) {
        objServer.bLoggedIn = true;
        // No object is selected after a login, so New audit, Audits and Create task first ask the
        // user to pick one.
        objServer.nActiveObjectIndex = -1;
        // Credentials are saved only after a manual login, with bKeepLoggedIn deciding whether
        // later starts log in by themselves. An automatic login leaves the stored values
        // unchanged.
        if (!bAutoLogin)
            db.SetAutoLogIn(objServer.strUserName, objServer.strPassword, bKeepLoggedIn);
        objServer.arClientNames = objServer.GetAllClients();
        try {
            // The server address, user id and device id are written through SocketCommManager with
            // Changed set; SignOut deletes the file.
            JSONObject jSettings = new JSONObject();
            jSettings.put("ServerAddress", objServer.WSAddress);
            jSettings.put("UserID", objServer.nUserId);
            jSettings.put("AndroidID", objServer.AndroidID);
            jSettings.put("Changed", true);
            SocketCommManager.SaveSettingsToFile(jSettings, true, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StartService();
        // Beacon scanning starts once per activity; onDestroy stops it.
        if (beacons == null) {
            beacons = new Beacons_BL(Globals.beaconsRange);
            startService(new Intent(this, BackgroundBeaconService.class));
        }
        ShowMain();
        ShowVersionDialog();
        // Handles the intent held back before login, such as a notification or an NFC tag.
        HandleIntent(getIntent());
    }

    void SignOut() {
        objServer.SignOut();
        SocketCommManager.DeleteFile(this);
        // Empty credentials with false turn off the automatic login on the next start.
        db.SetAutoLogIn("", "", false);
        ShowLogin();
    }

    /**
     * The client/object tree with the search and city filters, and one entry to each job.
     */
    void ShowMain() {
        LinearLayout ll = NewPage(false);
        LinearLayout llMenu = new LinearLayout(this);
        llMenu.setOrientation(LinearLayout.VERTICAL);
        LinearLayout llRow1 = new LinearLayout(this);
        LinearLayout llRow2 = new LinearLayout(this);
        llMenu.addView(llRow1);
        llMenu.addView(llRow2);
        ll.addView(llMenu);
        AddButton(llRow1, getString(R.string.NewAudit), v -> {
            if (objServer.nActiveObjectIndex < 0)
                Toast.makeText(this, getString(R.string.SelectObject), Toast.LENGTH_SHORT).show();
            else
                OnNewAudit();
        });
        AddButton(llRow1, getString(R.string.Dashboard), v -> {
            // Without a chosen client, the dashboard uses the first one.
            if (objServer.nActiveClientIndex < 0)
                objServer.nActiveClientIndex = 0;
            // When the client's objects are not loaded yet, they are fetched with a one-off
            // Handler. Its reply opens the dashboard directly, without going through
            // HandleMessage.
            if (objServer.GetActiveClient().arObjects.length == 0) {
                // the dashboard's filters need the client's objects (its cities)
                objServer.GetClientObjectsExternal(new Handler(Looper.getMainLooper(), msg -> {
                    if (objServer.isResultOK())
                        OpenDashboard();
                    else
                        Globals.ShowMessage(this, objServer.GetLastError());
                    return true;
                }));
            } else
                OpenDashboard();
        });
        AddButton(llRow1, getString(R.string.ManagersDashboard), v -> {
            objServer.InitializeManagerDashboard();
            objServer.GetManagersReports();
        });
        AddButton(llRow1, getString(R.string.Audits), v -> {
            if (objServer.nActiveObjectIndex < 0)
                Toast.makeText(this, getString(R.string.SelectObject), Toast.LENGTH_SHORT).show();
            else
                objServer.GetInfo(ServerComm.GET_AUDITS, false, false, 0, 0, "", false);
        });
        AddButton(llRow1, getString(R.string.Task), v -> objServer.GetInformation(ServerComm.GET_ALL_TASKS));
        AddButton(llRow1, getString(R.string.CreateTask), v -> {
            if (objServer.nActiveObjectIndex < 0)
                Toast.makeText(this, getString(R.string.SelectObject), Toast.LENGTH_SHORT).show();
            else
                objServer.GetInformation(ServerComm.GET_USERS_FOR_TASK);
        });
        AddButton(llRow2, getString(R.string.News), v -> objServer.GetInformation(ServerComm.GET_NEWS));
        // The chat button appears only when the user configuration has the enable_chat key.
        if (objServer.mapUserConfig.containsKey("enable_chat"))
            AddButton(llRow2, getString(R.string.Chat), v -> {
                Globals.chatWindow.Initialize(objServer);
                if (Globals.socketManager != null)
                    Globals.socketManager.InitChat();
            });
        AddButton(llRow2, getString(R.string.ScanCode), v -> {
            try {
                // The scanner is a separate app reached through its intent action. When it is
                // missing, the thrown exception's message is shown as a toast.
                startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 15607);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        AddButton(llRow2, getString(R.string.Support), v -> SupportBox.Show(this));
        AddButton(llRow2, getString(R.string.About), v -> AboutBox.Show(this));
        AddButton(llRow2, getString(R.string.Refresh), v -> objServer.GetInformation(ServerComm.SYNC_DATA));
        AddButton(llRow2, getString(R.string.SignOut), v -> SignOut());

        final LinearLayout layoutFilters = new LinearLayout(this);
        ll.addView(layoutFilters);
        final ImageButton btnSearch = new ImageButton(this);
        btnSearch.setImageResource(android.R.drawable.ic_menu_search);
        final Spinner filterCity = new Spinner(this);
        // A copy is handed to the adapter, so the adapter does not share the server's list.
        ArrayList<String> arCities = new ArrayList<>(objServer.arAllCLientsCities);
        filterCity.setAdapter(new CenteredSpinnerAdapter(this, this, R.layout.simple_spinner_item, arCities));
        final EditText editSearch = new EditText(this);
        editSearch.setHint(getString(R.string.Search));
        ll.addView(editSearch);
        // The typed text is searched with the flag true; the city spinner below uses the same call
        // with false.
        AddButton(ll, getString(R.string.Search), v -> ShowTree(objServer.GetClientsByCity(editSearch.getText().toString().toLowerCase(), true)));
        btnSearch.setOnClickListener(new CityFilterClickListener(this, layoutFilters, filterCity, btnSearch));
        layoutFilters.addView(btnSearch);
        layoutFilters.addView(filterCity);
        filterCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first entry never filters.
                if (position > 0)
                    ShowTree(objServer.GetClientsByCity(parent.getItemAtPosition(position).toString().toLowerCase(), false));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        listView = new ExpandableListView(this);
        ll.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        listView.setAdapter(new ExpandableListAdapter(this, new ArrayList<>(), new HashMap<>()));
        // Selecting a group makes that client active. If the group is open or its objects are
        // loaded, the default expand or collapse goes ahead. Otherwise the click is consumed and
        // the objects are fetched; the GET_OBJECTS reply rebuilds this screen, which expands that
        // client.
        listView.setOnGroupClickListener((parent, v, nGroup, id) -> {
            objServer.SetActiveClient(nGroup);
            if (listView.isGroupExpanded(nGroup) || objServer.GetActiveClient().arObjects.length > 0)
                return false;
            objServer.GetClientObjects();
            return true;
        });
        listView.setOnChildClickListener((parent, v, nGroup, nChild, id) -> {
            // Client and object are both set from the tree position before GetActiveObject is
            // read.
            objServer.SetActiveClient(nGroup);
            objServer.SetActiveObject(nChild);
            Toast.makeText(this, objServer.GetActiveObject().strName, Toast.LENGTH_SHORT).show();
            return true;
        });
        // The tree starts with every client; only the search and city filters narrow it.
        objServer.SetShowAll();
        ArrayList<ClientInfo> arAll = new ArrayList<>();
        for (ClientInfo ci : objServer.arClients)
            arAll.add(ci);
        ShowTree(arAll);
        if (objServer.nActiveClientIndex >= 0 && objServer.GetActiveClient().arObjects.length > 0)
            listView.expandGroup(objServer.GetActiveClient().nTreeIndex);
    }

    void OpenDashboard() {
        // The dashboard is set up with its data reset before the reports are requested; the
        // GET_REPORT reply shows them.
        objServer.ResetData();
        objServer.InitializeDashboard();
        objServer.GetAllReports();
    }

    void ShowTree(ArrayList<ClientInfo> arClientsToShow) {
        ArrayList<String> arHeaders = new ArrayList<>();
        HashMap<String, List<String>> mapChildren = new HashMap<>();
        // Children are keyed by client name, so two clients with the same name share one entry,
        // and the later client's objects win.
        for (ClientInfo ci : arClientsToShow) {
            arHeaders.add(ci.strName);
            mapChildren.put(ci.strName, objServer.GetObjectsByClientFiltered(ci.nId, "", true));
        }
        ((ExpandableListAdapter) listView.getExpandableListAdapter()).UpdateData(arHeaders, mapChildren);
    }

    /**
     * Opens the pre-audit popup that the client's and object's configuration ask for; without one
     * the questions are loaded at once.
     */
    public void OnNewAudit() {
        // Recorded here so the audit's start time includes any pre-audit popup;
        // InitializeNewAuditLayout sets it only when it is still null.
        objServer.calAuditStarted = Calendar.getInstance();
        // Three paths: multi-target clients fetch the started areas (GET_STARTED_AREAS opens
        // PreAuditPopup); objects configured with pre-audit-location-choose and holding custom
        // locations open the location popup; all others fetch the questions, whose reply builds
        // the audit screen.
        if (objServer.GetActiveClient().bHaveMultiTargets && objServer.GetActiveClient().mapMultiTargets != null)
            objServer.GetInformation(ServerComm.GET_STARTED_AREAS);
        else if (objServer.GetActiveObject().mapAuditConfig.containsKey("pre-audit-location-choose") && objServer.GetActiveObject().mapCustomLocation != null)
            new PreAuditPopupLocations().Initialize(objServer);
        else
            objServer.GetInfo(ServerComm.GET_QUESTIONS, false, false, 0, 0, "", false);
    }

    /**
     * Builds the audit screen from the active object's groups: a new audit to answer (isNew) or a
     * stored one to read. bRefresh keeps what was already entered.
     */
    public void InitializeNewAuditLayout(final boolean isNew, boolean bRefresh) {
        final ObjectInfo obj = objServer.GetActiveObject();
        // Only a fresh new audit clears answers, signatures and photos; a refresh rebuilds the
        // views around the values already entered.
        if (isNew && !bRefresh) {
            objServer.ResetAnswers();
            objServer.mapFileSignImg.clear();
            objServer.arFilePhotImg.clear();
            objServer.arPhotImg.clear();
            if (objServer.calAuditStarted == null)
                objServer.calAuditStarted = Calendar.getInstance();
        }
        LinearLayout ll = NewPage(true);
        layoutAudit = ll;
        AddText(ll, obj.strName, Globals.txtSizeLarge);
        if (!isNew)
            AddText(ll, objServer.GetActiveAudit(false).strDate + "  " + objServer.GetActiveAudit(false).strUserName, Globals.txtSize);
        tvAuditMark = AddText(ll, "", Globals.txtSizeMedium);

        // The training-audit field comes first, only when the client enables it and the server
        // sent it.
        if (objServer.GetActiveClient().mapClientConfig.containsKey("enableTrainingAudit") && objServer.cafTrainingAudit != null)
            AddCafView(ll, objServer.cafTrainingAudit, isNew, null, bRefresh);
        for (int i = 0; i < obj.arCafs.size(); i++)
            AddCafView(ll, obj.arCafs.get(i), isNew, isNew ? null : ValueOfCaf(i), bRefresh);

        // On a refresh, the old group-name edits are kept so their text can be copied into the new
        // ones, because objServer's list is rebuilt below.
        ArrayList<EditText> arOldFields = bRefresh ? objServer.arAdditionalTextFields : null;
        objServer.arAdditionalTextFields = null;
        // A single additional-information field appears only when groups are not copied; with
        // copied groups, each copy gets its own name field instead.
        if (isNew && objServer.GetActiveClient().bHaveAdditionalTextFields && !objServer.GetActiveClient().bHaveCopiedGroups)
            objServer.arAdditionalTextFields = new ArrayList<>(Arrays.asList(AddEdit(ll, getString(R.string.AdditionalInformation), InputType.TYPE_CLASS_TEXT)));

        for (final QuestionGroup qg : obj.arqGroups) {
            if (!qg.bIsActive)
                continue;
            qg.layGroup = new LinearLayout(this);
            qg.layGroup.setOrientation(LinearLayout.VERTICAL);
            qg.tvGroup = AddText(qg.layGroup, qg.strName, Globals.txtSizeMedium);
            qg.tvGroup.setBackgroundColor(getResources().getColor(R.color.MainMenuItemColor));
            qg.tvGroup.setTextColor(getResources().getColor(R.color.white));
            // In multi-level audits, each group title also shows the risk-area name for the
            // audit's multi-target and the group's area id.
            if (obj.bQuestionsMultiLevel && obj.mapRiskAreas != null && obj.mapRiskAreas.containsKey(objServer.GetActiveAudit(isNew).nMultitargetID))
                qg.tvGroup.append(" - " + obj.mapRiskAreas.get(objServer.GetActiveAudit(isNew).nMultitargetID).get(qg.nGroupAreaId));
            qg.tvGroupMark = AddText(qg.layGroup, "", Globals.txtSize);
            // The group's position in the object's array decides whether it is a copy and which
            // old name belongs to it.
            int nGroup = Arrays.asList(obj.arqGroups).indexOf(qg);
            if (isNew && objServer.GetActiveClient().bHaveCopiedGroups && nGroup > 0) {
                // a copy of a group gets a name of its own, sent with the audit as AdditionalInformation
                EditText edit = AddEdit(qg.layGroup, getString(R.string.GroupName), InputType.TYPE_CLASS_TEXT);
                edit.setTag(nGroup);
                edit.addTextChangedListener(new GroupNameWatcher(this, edit));
                // The first group has no name field, so group nGroup takes old field nGroup - 1;
                // group 1 takes field 0.
                if (arOldFields != null && arOldFields.size() > nGroup - 1)
                    edit.setText(arOldFields.get(nGroup - 1).getText());
                if (objServer.arAdditionalTextFields == null)
                    objServer.arAdditionalTextFields = new ArrayList<>();
                objServer.arAdditionalTextFields.add(edit);
            }
            for (final QuestionInfo qi : qg.arQuestion)
                AddQuestionView(qg.layGroup, obj, qi, isNew, bRefresh);
            ll.addView(qg.layGroup);
        }

        if (isNew) {
            // Without red-select options, stale spinner references left on the questions are
            // cleared.
            if (obj.arRedSelect == null || obj.arRedSelect.size() == 0)
                for (QuestionGroup qg : obj.arqGroups)
                    for (QuestionInfo qi : qg.arQuestion)
                        qi.RedSelect = null;
            final EditText editNote = AddEdit(ll, getString(R.string.Note), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editNote.setText(objServer.GetActiveAudit(true).strNote);
            // Each keystroke is written straight to the audit, so a rebuild shows the current text
            // again.
            editNote.addTextChangedListener(new SimpleWatcher(s -> objServer.GetActiveAudit(true).strNote = s));
            final EditText editMail = AddEdit(ll, getString(R.string.Email), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editMail.setText(objServer.strEmailToSend);
            editMail.addTextChangedListener(new SimpleWatcher(s -> objServer.strEmailToSend = s));
            AddPhotos(ll, objServer.arFilePhotImg, objServer.arPhotImg);
            // The performed-with choice appears for client types other than 2 and 3.
            if (objServer.GetActiveClient().nType != 2 && objServer.GetActiveClient().nType != 3)
                AddPerformedWith(ll, obj);
            objServer.txtSelfSignedComment = AddEdit(ll, getString(R.string.SelfSignedComment), InputType.TYPE_CLASS_TEXT);
            if (objServer.GetActiveClient().mapClientConfig.containsKey("add_text_to_sign")) {
                EditText editSignedBy = AddEdit(ll, getString(R.string.SignedBy), InputType.TYPE_CLASS_TEXT);
                editSignedBy.setText(objServer.GetActiveAudit(true).strSignedBy);
                editSignedBy.addTextChangedListener(new SimpleWatcher(s -> objServer.GetActiveAudit(true).strSignedBy = s));
            }
            // The signature pad appears only when bit 0x20 of the object's type is clear.
            // Signature 1 is saved as a file by its own button, and Clear removes that entry.
            if ((obj.nType & 0x20) != 0x20) {
                AddText(ll, getString(R.string.Sign), Globals.txtSize);
                final SignatureView signView = new SignatureView(this, null);
                ll.addView(signView);
                AddButton(ll, getString(R.string.Clear), v -> {
                    signView.clear();
                    objServer.mapFileSignImg.remove(1);
                });
                AddButton(ll, getString(R.string.Save) + " " + getString(R.string.Sign), v -> SaveSignature(signView, 1));
            }
            // The copy button remains while some of the object's groups are still inactive. Each
            // press activates the next group and rebuilds the screen with the answers kept.
            if (objServer.GetActiveClient().bHaveCopiedGroups && obj.nActiveGroups < obj.arqGroups.length)
                AddButton(ll, getString(R.string.CopyGroup), v -> {
                    obj.arqGroups[obj.nActiveGroups++].bIsActive = true;
                    InitializeNewAuditLayout(true, true);
                });
            // another area's groups join this audit only where each answer carries its area (ChildID)
            if (obj.bQuestionsMultiLevel && objServer.GetActiveClient().bHaveMultiTargets)
                AddButton(ll, getString(R.string.Area), v -> {
                    CurrentAuditPopup popup = new CurrentAuditPopup();
                    popup.Initialize(objServer);
                    popup.Show();
                });
            if (obj.mapAuditConfig.containsKey("continue_audit_with_other_area"))
                AddButton(ll, getString(R.string.SendAndContinue), v -> {
                    bContinueWithOtherArea = true;
                    OnSendAudit();
                });
            AddButton(ll, getString(R.string.SendAudit), v -> {
                bContinueWithOtherArea = false;
                OnSendAudit();
            });
        } else {
            AddAuditResults(ll, obj);
            AddButton(ll, "PDF", v -> objServer.GetPdf());
        }
        AddButton(ll, getString(R.string.Back), v -> ShowMain());
        // Marks are computed from the answers just placed. A stored audit then shows its saved
        // score in place of the computed audit mark.
        CalcMarks();
        if (!isNew && objServer.GetActiveAudit(false).strScore.length() > 0)
            tvAuditMark.setText(objServer.GetActiveAudit(false).strScore + "%");
    }

    /**
     * Self, joint, client or another audit type (IsJoint), named as the dashboard's joint filter
     * names them; below it what the choice asks for: who accompanied a joint audit and the
     * object's performed-by fields of that type.
     */
    void AddPerformedWith(LinearLayout ll, final ObjectInfo obj) {
        final ClientInfo ci = objServer.GetActiveClient();
        final AuditInfo audit = objServer.GetActiveAudit(true);
        // Spinner values 0, 1, 2 and 5 stand for self, joint, client and planned joint. Their
        // names come from mapAuditTypesNames at keys 1, 2 and 4, and the defaults are used where a
        // key is absent.
        LinkedHashMap<Integer, String> mapTypes = new LinkedHashMap<>();
        if (!ci.mapClientConfig.containsKey("audit_no_self"))
            mapTypes.put(0, ci.mapAuditTypesNames.containsKey(1) ? ci.mapAuditTypesNames.get(1) : getString(R.string.Self));
        mapTypes.put(1, ci.mapAuditTypesNames.containsKey(2) ? ci.mapAuditTypesNames.get(2) : getString(R.string.Joint));
        if (ci.bHaveClientOption)
            mapTypes.put(2, ci.mapAuditTypesNames.containsKey(4) ? ci.mapAuditTypesNames.get(4) : getString(R.string.Client));
        if (ci.mapClientConfig.containsKey("joint_and_planned"))
            mapTypes.put(5, getString(R.string.PlannedJoint));
        // The client's extra types, then the object's, are added after the standard ones. putAll
        // replaces the name of an existing key but keeps that key's place in the LinkedHashMap
        // order.
        if (ci.mapAdditionalAuditTypes != null)
            mapTypes.putAll(ci.mapAdditionalAuditTypes);
        if (obj.mapAdditionalAuditTypes != null)
            mapTypes.putAll(obj.mapAdditionalAuditTypes);
        // Maps a spinner position to the type value stored in the audit, since the values are not
        // consecutive.
        final ArrayList<Integer> arTypes = new ArrayList<>(mapTypes.keySet());
        final LinearLayout llPerformedBy = new LinearLayout(this);
        llPerformedBy.setOrientation(LinearLayout.VERTICAL);
        final EditText editAccompanied = new EditText(this);
        editAccompanied.setHint(getString(R.string.AccompaniedBy));
        editAccompanied.setText(audit.strAccompaniedBy);
        editAccompanied.addTextChangedListener(new SimpleWatcher(s -> audit.strAccompaniedBy = s));
        // The audit's current type is preselected; a value not in the list gives indexOf -1, which
        // is clamped to the first entry.
        CustomField field = GetDropDownField(-1, generateViewId(), null, true, Math.max(arTypes.indexOf(audit.nPerformedWith), 0),
                new ArrayAdapter<>(this, R.layout.simple_spinner_item, new ArrayList<>(mapTypes.values())), false, null, false, getString(R.string.AuditBy));
        field.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A Spinner also reports its initial selection after layout, so the fields under
                // it are filled without a user choice and rebuilt on each change.
                audit.nPerformedWith = arTypes.get(position);
                llPerformedBy.removeAllViews();
                // The accompanied-by field is shown only for a joint audit (1) at clients that
                // have it.
                if (ci.bHaveAccompaniedBy && audit.nPerformedWith == 1)
                    llPerformedBy.addView(editAccompanied);
                if (obj.mapPerfomedByCafs != null && obj.mapPerfomedByCafs.containsKey(audit.nPerformedWith))
                    for (CustomAuditField caf : obj.mapPerfomedByCafs.get(audit.nPerformedWith))
                        AddCafView(llPerformedBy, caf, true, null, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ll.addView(field.layout);
        ll.addView(llPerformedBy);
    }

    /**
     * What a stored audit holds besides its answers: the note, the sign-off, the group scores and
     * the images not already shown under a question.
     */
    void AddAuditResults(LinearLayout ll, ObjectInfo obj) {
        AuditInfo audit = objServer.GetActiveAudit(false);
        if (audit.strNote != null && audit.strNote.length() > 0)
            AddText(ll, getString(R.string.Comment) + ": " + audit.strNote, Globals.txtSize);
        if (audit.strSignedBy.length() > 0)
            AddText(ll, getString(R.string.SignOff) + ": " + audit.strSignedBy, Globals.txtSize);
        if (audit.strSelfSignedComment.length() > 0)
            AddText(ll, getString(R.string.SelfSignedComment) + ": " + audit.strSelfSignedComment, Globals.txtSize);
        if (audit.arGroupScores != null)
            for (String strScore : audit.arGroupScores)
                AddText(ll, strScore, Globals.txtSize);
        // Collects the images already shown under questions. add fails for those and for repeats
        // within the audit's own list, so each URL gets one view.
        HashSet<String> setShown = new HashSet<>();
        for (QuestionGroup qg : obj.arqGroups)
            for (QuestionInfo qi : qg.arQuestion)
                setShown.addAll(qi.arImageUrl);
        for (String strUrl : audit.arImageUrls) {
            if (!setShown.add(strUrl))
                continue;
            WebView web = new WebView(this);
            web.loadUrl(strUrl);
            ll.addView(web, new LinearLayout.LayoutParams(nCustomFieldsWidth, nCustomFieldsWidth));
        }
    }

    String ValueOfCaf(int nIndex) {
        AuditInfo audit = objServer.GetActiveAudit(false);
        // A missing array, a short array or a null entry gives an empty value.
        if (audit.arCafVals != null && audit.arCafVals.length > nIndex && audit.arCafVals[nIndex] != null)
            return audit.arCafVals[nIndex];
        return "";
    }

    /**
     * strValue null takes the field's own value; bRefresh keeps what its controls hold.
     */
    void AddCafView(LinearLayout ll, CustomAuditField caf, boolean isNew, String strValue, boolean bRefresh) {
        // The field's value is converted to text, and an absent value becomes empty.
        if (strValue == null)
            strValue = caf.Value == null ? "" : caf.Value.toString();
        // Values are kept only when refreshing a new audit; a stored audit always shows its given
        // value.
        View v = caf.GetView(isNew, strValue, bRefresh && isNew);
        if (v != null) {
            // The field may hand back the view it built earlier, which is still attached to the
            // old page; addView throws for a view that has a parent.
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
            ll.addView(v);
            // The field's photos are shown only when its view is a container.
            if (v instanceof ViewGroup)
                for (Bitmap bmp : caf.arPhotImg)
                    AddImage((ViewGroup) v, bmp);
        }
    }

    void AddQuestionView(LinearLayout layGroup, final ObjectInfo obj, final QuestionInfo qi, final boolean isNew, boolean bRefresh) {
        qi.tvQuestion = AddText(layGroup, qi.strText, Globals.txtSize);
        if (qi.arStaticText != null)
            for (String str : qi.arStaticText)
                AddText(layGroup, str, Globals.txtSizeDashLabels);
        if (qi.IsTextQuestion()) {
            qi.questEditText = AddEdit(layGroup, "", InputType.TYPE_CLASS_TEXT);
            qi.questEditText.setText(qi.strAnswer);
            qi.questEditText.setEnabled(isNew);
            qi.questEditText.addTextChangedListener(new SimpleWatcher(s -> qi.strAnswer = s));
        } else {
            qi.questRadioGroup = new ExtendedRadioGroup(this);
            qi.questRadioGroup.setOrientation(LinearLayout.VERTICAL);
            // The answer count depends on the question's answer type; each answer gets one radio
            // button.
            int nAnswers = ObjectInfo.GetAnswersNumber(qi.eAnswerTypeQuestion);
            // the buttons go in rows as wide as the page, so none is squeezed out of reach
            int nPageWidth = Globals.width - 2 * (int) getResources().getDimension(R.dimen.margin_10), nRowWidth = 0;
            LinearLayout llRow = null;
            for (int i = 0; i < nAnswers; i++) {
                RadioButton rb = qi.GetRadioButton(i, getResources());
                rb.setId(generateViewId());
                // Answers without text are labelled by their number, except the N/A answer for
                // that type.
                if (rb.getText().length() == 0)
                    rb.setText(i + 1 == ObjectInfo.GetNAAnswerNumber(qi.eAnswerTypeQuestion) ? "N/A" : "" + (i + 1));
                // measure(0, 0) gives the button's natural width before any layout, which the row
                // packing needs.
                rb.measure(0, 0);
                if (llRow == null || nRowWidth + rb.getMeasuredWidth() > nPageWidth) {
                    llRow = new LinearLayout(this);
                    qi.questRadioGroup.addView(llRow);
                    nRowWidth = 0;
                }
                nRowWidth += rb.getMeasuredWidth();
                llRow.addView(rb);
                // Answers are 1-based, so the stored nAnswer 2 checks the second button.
                if (qi.nAnswer == i + 1)
                    rb.setChecked(true);
                rb.setEnabled(isNew);
            }
            qi.questRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                // The answer is the 1-based position of the checked button among all the group's
                // buttons, counted across rows.
                for (int i = 0; i < qi.questRadioGroup.getRadioButtonCount(); i++)
                    if (qi.questRadioGroup.getRadioButtonAt(i).getId() == checkedId)
                        qi.nAnswer = i + 1;
                for (int i = 0; i < qi.arQuestionCafs.size(); i++)
                    qi.arQuestionCafs.get(i).OnAnswerChecked(qi, layGroup, layGroup.indexOfChild(qi.questRadioGroup) + 1 + i, isNew);
                CalcMarks();
            });
            layGroup.addView(qi.questRadioGroup);
        }
        for (int i = 0; i < qi.arQuestionCafs.size(); i++)
            AddCafView(layGroup, qi.arQuestionCafs.get(i), isNew, null, bRefresh);
        // A stored audit only shows the saved comment, remedial action, red-select text and
        // images, and gets no input fields.
        if (!isNew) {
            if (qi.strComment != null && qi.strComment.length() > 0)
                AddText(layGroup, qi.strComment, Globals.txtSize);
            if (qi.strRemedialAction != null && qi.strRemedialAction.length() > 0)
                AddText(layGroup, qi.strRemedialAction, Globals.txtSize);
            if (qi.strRedSelect != null && qi.strRedSelect.length() > 0)
                AddText(layGroup, qi.strRedSelect, Globals.txtSize);
            for (String strUrl : qi.arImageUrl) {
                WebView web = new WebView(this);
                web.loadUrl(strUrl);
                layGroup.addView(web, new LinearLayout.LayoutParams(nCustomFieldsWidth, nCustomFieldsWidth));
            }
            return;
        }
        if (obj.bHaveComments) {
            // On a refresh, the old comment text carries over to the new edit; otherwise it starts
            // empty.
            String strOld = qi.Comment != null && bRefresh ? qi.Comment.getText().toString() : "";
            qi.Comment = AddEdit(layGroup, getString(R.string.Comment), InputType.TYPE_CLASS_TEXT);
            qi.Comment.setText(strOld);
        }
        if (obj.bHaveRemedialAction) {
            String strOld = qi.RemedialAction != null && bRefresh ? qi.RemedialAction.getText().toString() : "";
            qi.RemedialAction = AddEdit(layGroup, getString(R.string.RemedialAction), InputType.TYPE_CLASS_TEXT);
            qi.RemedialAction.setText(strOld);
        }
        if (obj.arRedSelect != null && obj.arRedSelect.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, obj.arRedSelect);
            // On a refresh, the earlier red-select choice is kept; otherwise the first option is
            // selected.
            int nSelected = qi.RedSelect != null && qi.RedSelect.spinner != null && bRefresh ? qi.RedSelect.spinner.getSelectedItemPosition() : 0;
            qi.RedSelect = GetDropDownField(-1, generateViewId(), null, true, nSelected, adapter, false, null, false, getString(R.string.Select));
            layGroup.addView(qi.RedSelect.layout);
        }
        if (obj.bHavePhotos)
            AddPhotos(layGroup, qi.arQuestionImages, qi.arQuestionScaledImage);
    }

    /**
     * Group marks: the answered intensity over the highest intensity of each answered question,
     * N/A answers left out; the audit mark is the same over all active groups, each group's
     * intensities weighed by its weight (groupIntensity, -1 when the server gave none, counted as 1),
     * changed by the object's question score rule. The custom question scores are computed the
     * same way, unweighted.
     */
    void CalcMarks() {
        ObjectInfo obj = objServer.GetActiveObject();
        float fAllAnswered = 0, fAllMax = 0;
        for (QuestionGroup qg : obj.arqGroups) {
            // A negative group intensity means the server gave none, and it counts as a weight of
            // 1.
            float fGroupMax = 0, fWeight = qg.groupIntensity < 0 ? 1 : qg.groupIntensity;
            qg.answeredGroupIntensity = 0;
            qg.bAllNAnswers = true;
            for (QuestionInfo qi : qg.arQuestion) {
                // Text, unanswered, out-of-range and N/A answers add nothing, neither to the
                // answered sum nor to the maximum.
                if (!IsScored(qi))
                    continue;
                qg.bAllNAnswers = false;
                // Takes the intensity of the chosen answer. For example, answers worth 3 of 5 and
                // 2 of 4 give 5 / 9, a group mark of 55.56%.
                qg.answeredGroupIntensity += qi.arIntensities[qi.nAnswer - 1];
                fGroupMax += qi.maxIntensity;
            }
            // A group with nothing scored gets mark 0 and a blank label.
            qg.dbMark = fGroupMax > 0 ? 100.0 * qg.answeredGroupIntensity / fGroupMax : 0;
            if (qg.tvGroupMark != null)
                qg.tvGroupMark.setText(qg.bAllNAnswers ? "" : String.format("%.2f%%", qg.dbMark));
            // Inactive groups still get their own mark, but only active groups count toward the
            // audit. With weight 2, the group above adds 10 to the answered sum and 18 to the
            // maximum.
            if (qg.bIsActive) {
                fAllAnswered += fWeight * qg.answeredGroupIntensity;
                fAllMax += fWeight * fGroupMax;
            }
        }
        for (QuestionScoreInfo qsi : obj.arQuestionScoresInfo) {
            qsi.dbAnswerIntensity = 0;
            qsi.dbMaxIntensity = 0;
            for (QuestionGroup qg : obj.arqGroups)
                for (QuestionInfo qi : qg.arQuestion)
                    if (qg.bIsActive && IsScored(qi) && (qsi.arQuestions.contains(qi.nId) || qsi.arQuestions.contains("" + qi.nId))) {
                        qsi.dbAnswerIntensity += qi.arIntensities[qi.nAnswer - 1];
                        qsi.dbMaxIntensity += qi.maxIntensity;
                    }
            qsi.dbScore = qsi.dbMaxIntensity > 0 ? 100.0 * qsi.dbAnswerIntensity / qsi.dbMaxIntensity : 0;
        }
        double dbMark = fAllMax > 0 ? 100.0 * fAllAnswered / fAllMax : 0;
        if (obj.objQuestionScoreRule != null)
            dbMark += obj.objQuestionScoreRule.GetScoreDif(obj.arqGroups);
        // Stored on objServer as currMark.
        objServer.currMark = (float) dbMark;
        if (tvAuditMark != null)
            tvAuditMark.setText(String.format("%.2f%%", dbMark));
    }

    static boolean IsScored(QuestionInfo qi) {
        // For example, with four intensities and N/A as answer 4, answer 3 is scored and answer 4
        // is not.
        return !qi.IsTextQuestion() && qi.nAnswer > 0 && qi.arIntensities != null && qi.nAnswer <= qi.arIntensities.length
                && qi.nAnswer != ObjectInfo.GetNAAnswerNumber(qi.eAnswerTypeQuestion);
    }

    void SaveSignature(SignatureView signView, int nIndex) {
        try {
            // The index and the current time in the name keep each save in a new file; the map
            // keeps only the latest file per index.
            File fSign = new File(getFilesDir(), "sign_" + nIndex + "_" + System.currentTimeMillis() + ".png");
            FileOutputStream fos = new FileOutputStream(fSign);
            getBitmapFromView(signView).compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            // Reached only after the file is written; a failed save leaves the previous signature
            // in place.
            objServer.mapFileSignImg.put(nIndex, fSign);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every custom field must pass CheckValue before the audit is queued.
     */
    void OnSendAudit() {
        ObjectInfo obj = objServer.GetActiveObject();
        // Object fields first, then the fields of questions in active groups; the first one that
        // fails stops the send and shows its label and error.
        ArrayList<CustomAuditField> arToCheck = new ArrayList<>(obj.arCafs);
        for (QuestionGroup qg : obj.arqGroups)
            if (qg.bIsActive)
                for (QuestionInfo qi : qg.arQuestion)
                    arToCheck.addAll(qi.arQuestionCafs);
        for (CustomAuditField caf : arToCheck) {
            if (!caf.CheckValue()) {
                Globals.ShowMessage(this, caf.strLabel + caf.strValueError);
                return;
            }
        }
        // The end time is stamped and the marks recomputed just before the send; the SEND_AUDIT
        // reply continues in HandleMessage.
        objServer.strAuditEnded = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        CalcMarks();
        objServer.SendAudit();
    }

    /**
     * The audits of the active object, or those behind a dashboard card or bar (bFromDashboard),
     * which may belong to any object of the client.
     */
    void ShowAudits(boolean bFromDashboard) {
        LinearLayout ll = NewPage(false);
        AddText(ll, getString(R.string.Audits), Globals.txtSizeLarge);
        AddButton(ll, getString(R.string.Back), v -> {
            if (bFromDashboard)
                ShowReports();
            else
                ShowMain();
        });
        final LinearLayout layoutFilters = new LinearLayout(this);
        ll.addView(layoutFilters);
        final ImageButton btnSearch = new ImageButton(this);
        btnSearch.setImageResource(android.R.drawable.ic_menu_search);
        // the locations of the object, or of every object of the client
        final HashMap<String, Integer> mapLocations = new HashMap<>();
        // Location names map to their ids; when two objects use the same name, the later one's id
        // is used.
        for (ObjectInfo obj : bFromDashboard ? objServer.GetActiveClient().arObjects : new ObjectInfo[]{objServer.GetActiveObject()})
            if (obj.mapCustomLocation != null)
                for (Integer nLocation : obj.mapCustomLocation.keySet())
                    mapLocations.put(obj.mapCustomLocation.get(nLocation), nLocation);
        ArrayList<String> arLocations = new ArrayList<>(mapLocations.keySet());
        // A placeholder at position 0, which the listener ignores.
        arLocations.add(0, "--- " + getString(R.string.Location) + " ---");
        final Spinner filterLocation = new Spinner(this);
        filterLocation.setAdapter(new CenteredSpinnerAdapter(this, this, R.layout.simple_spinner_item, arLocations));
        final EditText editSearch = AddEdit(ll, getString(R.string.Search), InputType.TYPE_CLASS_TEXT);
        AddButton(ll, getString(R.string.Search), v -> ShowAuditTree(objServer.GetAuditsFiltered(editSearch.getText().toString().toLowerCase(), bFromDashboard)));
        btnSearch.setOnClickListener(new SearchClickListener(this, layoutFilters, filterLocation, btnSearch, bFromDashboard));
        filterLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    return;
                // The text search is run again first, and the location filter's result is what
                // gets shown.
                objServer.GetAuditsFiltered(editSearch.getText().toString().toLowerCase(), bFromDashboard);
                ShowAuditTree(objServer.GetAuditsByObjectAndLocation(bFromDashboard, mapLocations.get(parent.getItemAtPosition(position).toString())));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        listView = new ExpandableListView(this);
        ll.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        listView.setAdapter(new ExpandableListAdapter(this, new ArrayList<>(), new HashMap<>()));
        listView.setOnChildClickListener((parent, v, nGroup, nChild, id) -> {
            // The audit is chosen by its row, and its object is marked before the details are
            // fetched; the GET_AUDIT_INFO reply shows it read-only.
            objServer.SetActiveAudit(nChild);
            objServer.MarkObjectByObjectId(objServer.GetAuditByChildIndex(nChild).nObjectId);
            objServer.GetInfo(ServerComm.GET_AUDIT_INFO, false, false, 0, 0, "", true);
            return true;
        });
        // the search button shows every audit, one group named after the client or object
        btnSearch.performClick();
    }

    /**
     * Shows the audits the search or the location filter found under the same one group.
     */
    void ShowAuditTree(ArrayList<String> arFound) {
        // The one group's name is read from the adapter, so a group must already exist there, as
        // the search button's first run provides.
        String strGroup = ((ExpandableListAdapter) listView.getExpandableListAdapter()).getGroup(0).toString();
        HashMap<String, List<String>> mapAudits = new HashMap<>();
        mapAudits.put(strGroup, arFound);
        ((ExpandableListAdapter) listView.getExpandableListAdapter()).UpdateData(new ArrayList<>(Arrays.asList(strGroup)), mapAudits);
    }

    void ShowReports() {
        LinearLayout ll = NewPage(true);
        AddButton(ll, getString(R.string.Back), v -> ShowMain());
        if (objServer.filters != null && objServer.filters.size() > 0)
            ll.addView(objServer.GetFilters(Globals.width));
        for (CReport rep : objServer.arReports) {
            // Report views are kept between pages, so each is detached from the previous page
            // before being added.
            if (rep.viewReport.getParent() != null)
                ((ViewGroup) rep.viewReport.getParent()).removeView(rep.viewReport);
            ll.addView(rep.viewReport);
        }
    }

    void ShowList(String strTitle, List<String> arItems) {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        for (String str : arItems)
            AddText(ll, str, Globals.txtSize);
        ScrollView sv = new ScrollView(this);
        sv.addView(ll);
        new AlertDialog.Builder(this).setTitle(strTitle).setView(sv).setPositiveButton(getString(R.string.OK), null).show();
    }

    void ShowPdf() {
        Dialog dialog = new Dialog(this, R.style.Dialog);
        WebView web = new WebView(this);
        // The WebViewClient is given the dialog, and JavaScript is enabled for the PDF page.
        web.setWebViewClient(new DialogWebViewClient(this, dialog));
        web.getSettings().setJavaScriptEnabled(true);
        dialog.setContentView(web);
        web.loadUrl(objServer.strVodafonePdfUrl);
        dialog.show();
    }

    /**
     * Acts on the action the server gave for a scanned tag.
     */
    void OnTagInfo() {
        NfcTagInfo tagInfo = objServer.tagInfo;
        switch (tagInfo.action) {
            case REGISTER_TAG:
                // The register dialogs start on the first client and its first object.
                if (objServer.arClients[0].arObjects.length == 0) {
                    // The user's client index is kept. Client 0's objects are then loaded, and the
                    // GET_OBJECTS_FOR_TAG reply restores the index and runs this method again, now
                    // with objects present.
                    nTagClientIndex = objServer.nActiveClientIndex;
                    objServer.nActiveClientIndex = 0;
                    objServer.GetClientObjectsParam(ServerComm.GET_OBJECTS_FOR_TAG);
                } else if (objServer.GetActiveClient().bCustomTags) {
                    tagRegisterCustom = new TagRegisterCustom();
                    tagRegisterCustom.Initialize(objServer);
                } else {
                    tagRegister = new TagRegister();
                    tagRegister.Initialize(objServer);
                }
                break;
            case START_AUDIT:
            case CAF_SCAN:
                // The tag's client becomes active, and its objects load before OnTagObjectsLoaded
                // decides on the audit.
                objServer.MarkClientByClientId(tagInfo.nClientID);
                objServer.GetClientObjectsParam(ServerComm.GET_OBJECTS_FOR_TAG);
                break;
            case SHOW_TASK_LIST:
                new TaskListDialog().Initialize(objServer);
                break;
            case END_ACTIVITY_START_QUERY:
                tagEndActivity = new TagEndActivityQuestions();
                tagEndActivity.Initialize(objServer);
                break;
            case TRAINING_OR_VISIT:
                new TagChooseTrainOrVisit().Initialize(objServer);
                break;
            case COLLECTION_OR_WASH:
                new TagChooseCollectionOrWash().Initialize(objServer);
                break;
            case ADD_TO_AUDIT:
                // Each piece of equipment is added once to the audit being entered; the toast
                // shows it on every scan.
                if (!objServer.GetActiveAudit(true).IsTagIncluded(tagInfo))
                    objServer.GetActiveAudit(true).arTagEquipment.add(tagInfo);
                Toast.makeText(this, tagInfo.strToShow, Toast.LENGTH_SHORT).show();
                break;
            default:
                // With no text from the server, the tag number is shown instead.
                Globals.ShowMessage(this, tagInfo.strToShow.length() > 0 ? tagInfo.strToShow : "TAG # " + tagInfo.strTagNumber);
                break;
        }
    }

    /**
     * The objects of the tag's client are loaded: a tag with show_only_hidden_objects opens the
     * choice of the client's hidden objects; otherwise the audit of the tag's object starts, or,
     * when the tag's location has floors, the floor is asked first (which also starts or stops a
     * CAF scan).
     */
    void OnTagObjectsLoaded() {
        NfcTagInfo tagInfo = objServer.tagInfo;
        if (tagInfo.action == ServerManager.TagActions.REGISTER_TAG) {
            // Undoes the switch to client 0 made in OnTagInfo before the register dialog opens.
            objServer.nActiveClientIndex = nTagClientIndex;
            OnTagInfo();
            return;
        }
        if (tagInfo.action == ServerManager.TagActions.START_AUDIT && tagInfo.mapTagConfig.containsKey("show_only_hidden_objects")) {
            // the user chooses which of the client's hidden objects the tag's audit is for
            bAuditByTag = true;
            new PreAuditPopupObject().Initialize(objServer);
            return;
        }
        // When StartAuditByTag returns false, the flow stops here.
        if (!objServer.StartAuditByTag())
            return;
        ObjectInfo obj = objServer.GetActiveObject();
        if (obj.mapLocationFloors != null && obj.mapLocationFloors.containsKey(tagInfo.nLocationID)) {
            new PreAuditPopupLocations_SUB().Initialize(objServer);
        } else if (tagInfo.action == ServerManager.TagActions.START_AUDIT) {
            try {
                // A clone of the tag is kept as the audit's starting tag; a failed clone is only
                // printed, and the audit still starts.
                objServer.startAuditTagInfo = (NfcTagInfo) tagInfo.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            bAuditByTag = true;
            OnNewAudit();
        } else
            Globals.ShowMessage(this, "No CAFs Assigned!");
    }

    /**
     * The objects are loaded for a task: the audit of its object starts.
     */
    void StartAuditForObject(int nClientID, int nObjectID) {
        // When SetActiveObjectByIds returns false, no audit starts.
        if (objServer.SetActiveObjectByIds(nClientID, nObjectID))
            OnNewAudit();
    }

    boolean HandleMessage(Message msg) {
        // A failed reply shows the server's error, except for SEND_ERROR. A GET_QUESTIONS failure
        // of error type 2 shows the no-locations text instead.
        if (!objServer.isResultOK()) {
            if (msg.what == ServerComm.GET_QUESTIONS && objServer.GetLastErrorType() == 2)
                Globals.ShowMessage(this, getString(R.string.NoLocations));
            else if (msg.what != ServerComm.SEND_ERROR)
                Globals.ShowMessage(this, objServer.GetLastError());
            // Every message is reported as handled, whether it succeeded or failed.
            return true;
        }
        switch (msg.what) {
            case ServerComm.LOG_IN:
                OnLoggedIn(msg.arg1 == 1);
                break;
            case ServerComm.GET_AUDITS:
                ShowAudits(msg.arg1 == 1);
                break;
            case ServerComm.GET_QUESTIONS:
                InitializeNewAuditLayout(true, false);
                break;
            case ServerComm.SEND_AUDIT:
                Toast.makeText(this, getString(R.string.AuditSent), Toast.LENGTH_SHORT).show();
                // Copied to Globals so that code beyond this activity sees whether the audit goes
                // on in another area.
                Globals.bContinueAuditWithAnotherArea = bContinueWithOtherArea;
                if (Globals.bContinueAuditWithAnotherArea) {
                    // the next audit goes on from the tag and multi-target that SendAudit kept
                    objServer.tagInfo = Globals.tmpTagInfo;
                    OnNewAudit();
                } else {
                    bAuditByTag = false;
                    ShowMain();
                }
                break;
            case ServerComm.GET_AUDIT_INFO:
                InitializeNewAuditLayout(false, false);
                break;
            case ServerComm.GET_REPORT:
            case ServerComm.GET_MANAGERS_REPORTS:
                ShowReports();
                break;
            case ServerComm.GET_PDF:
                ShowPdf();
                break;
            case ServerComm.SEND_BIN_INFO:
                BarcodeReaderAssistant.Close();
                break;
            case ServerComm.GET_QUESTIONS_FOR_CURRENT_AUDIT:
                InitializeNewAuditLayout(true, true);
                // the screen goes to the added area, whose groups start at nAddedAreaStartGroup
                QuestionGroup[] arGroups = objServer.GetActiveObject().arqGroups;
                // The scroll is posted because getTop is 0 until the rebuilt page has been laid
                // out. The page's parent is the ScrollView from NewPage(true).
                if (objServer.nAddedAreaStartGroup < arGroups.length && arGroups[objServer.nAddedAreaStartGroup].layGroup != null) {
                    final View vAdded = arGroups[objServer.nAddedAreaStartGroup].layGroup;
                    vAdded.post(() -> ((ScrollView) layoutAudit.getParent()).scrollTo(0, vAdded.getTop()));
                }
                break;
            case ServerComm.FORGOTTEN_PASSWORD_STEP1:
                AskPassCode();
                break;
            case ServerComm.FORGOTTEN_PASSWORD_STEP2:
                Globals.ShowMessage(this, getString(R.string.PasswordChanged));
                break;
            case ServerComm.GET_NOT_COMPLETED_LOCATIONS:
                ArrayList<String> arLocations = new ArrayList<>();
                for (Map.Entry<String, String> entry : objServer.mapNotCompletedLocations.entrySet())
                    arLocations.add(entry.getKey().substring(String.valueOf(arLocations.size()).length()) + " - " + entry.getValue());
                ShowList(getString(R.string.NotCompletedAudits), arLocations);
                break;
            case ServerComm.SEND_SUPPORT_TICKET:
                Toast.makeText(this, getString(R.string.TicketSent), Toast.LENGTH_SHORT).show();
                break;
            case ServerComm.GET_TAG_INFO:
                OnTagInfo();
                break;
            case ServerComm.SEND_TAG_INFO:
                if (tagRegister != null)
                    tagRegister.Close();
                if (tagRegisterCustom != null)
                    tagRegisterCustom.Close();
                Toast.makeText(this, getString(R.string.Done), Toast.LENGTH_SHORT).show();
                break;
            case ServerComm.SEND_TASK_LIST:
                TaskListDialog.Close();
                Toast.makeText(this, getString(R.string.Done), Toast.LENGTH_SHORT).show();
                break;
            case ServerComm.SEND_TAG_QUERY_RESULT:
                if (tagEndActivity != null)
                    tagEndActivity.Close();
                Toast.makeText(this, getString(R.string.Done), Toast.LENGTH_SHORT).show();
                break;
            case ServerComm.GET_USERS_FOR_TASK:
                // Creating a task is a chain: the users reply asks for the task fields, and that
                // reply opens TaskRegister.
                objServer.GetInformation(ServerComm.GET_TASK_FIELDS);
                break;
            case ServerComm.GET_TASK_FIELDS:
                taskRegister = new TaskRegister();
                taskRegister.Initialize(objServer);
                break;
            case ServerComm.CREATE_TASK:
                if (taskRegister != null)
                    taskRegister.Close();
                Toast.makeText(this, getString(R.string.Done), Toast.LENGTH_SHORT).show();
                break;
            case ServerComm.GET_ALL_TASKS:
                new TaskViewer().Initialize(objServer);
                break;
            case ServerComm.GET_OBJECTS:
            case ServerComm.GET_CLIENT:
                ShowMain();
                break;
            case ServerComm.SYNC_DATA:
                // the clients come back without their objects, so no object stays chosen
                objServer.nActiveObjectIndex = -1;
                ShowMain();
                break;
            case ServerComm.GET_OBJECTS_FOR_TAG:
                OnTagObjectsLoaded();
                break;
            case ServerComm.GET_OBJECTS_FOR_TASK:
                // The task chosen in HandleIntent supplies the client and object ids.
                StartAuditForObject(objServer.curTaskForAudit.nClientID, objServer.curTaskForAudit.nObjectID);
                break;
            case ServerComm.GET_OBJECTS_FOR_QR:
                if (objServer.StartAuditByQR())
                    OnNewAudit();
                break;
            case ServerComm.SEND_NFC_CAF_RESULT:
                Toast.makeText(this, getString(R.string.Done), Toast.LENGTH_SHORT).show();
                break;
            case ServerComm.GET_NEWS:
                NewsViewer viewer = new NewsViewer();
                viewer.Initialize(objServer);
                viewer.Show();
                break;
            case ServerComm.SEND_TAG_BIN_WEIGHT:
                if (Globals.objEnterWeightOfTheBin != null)
                    Globals.objEnterWeightOfTheBin.Close();
                Toast.makeText(this, getString(R.string.Done), Toast.LENGTH_SHORT).show();
                break;
            case ServerComm.GET_INFO_FOR_LOCATION:
                new ShowInfoPopup().Initialize(objServer, objServer.arInfoCafs);
                break;
            case ServerComm.GET_STARTED_AREAS:
                new PreAuditPopup().Initialize(objServer);
                break;
        }
        return true;
    }

    void AskPassCode() {
        final EditText editCode = new EditText(this);
        editCode.setHint(getString(R.string.Code));
        new AlertDialog.Builder(this).setTitle(getString(R.string.ForgottenPassword)).setView(editCode)
                .setPositiveButton(getString(R.string.OK), (d, w) -> {
                    // The code is checked by objServer before the new password is asked for; a
                    // wrong code only shows a message.
                    if (!objServer.VerifyPassCode(editCode.getText().toString())) {
                        Globals.ShowMessage(this, getString(R.string.WrongCode));
                        return;
                    }
                    final EditText editPass = new EditText(this);
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    new AlertDialog.Builder(this).setTitle(getString(R.string.Password)).setView(editPass)
                            .setPositiveButton(getString(R.string.OK), (d2, w2) -> {
                                // The new password is stored on objServer, and the step-two reply
                                // confirms the change.
                                objServer.strNewPassword = editPass.getText().toString();
                                objServer.ForgottenPasswordStep2();
                            }).show();
                }).show();
    }

    /**
     * A TextWatcher that hands each new text to one setter.
     */
    static class SimpleWatcher implements TextWatcher {
        final Consumer<String> setter;

        SimpleWatcher(Consumer<String> setter) {
            this.setter = setter;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Passes the whole text after every change, so the target always holds what the field
            // shows.
            setter.accept(s.toString());
        }
    }
}
