/*
 * Turns a scanned QR code into one of two dialog flows. When the enable_asset_scan config key is
 * present, the code is parsed as JSON and the user chooses between asset report and asset details
 * requests to the ServerManager. Otherwise the code is read as a bin, and the user confirms or
 * rejects it; a rejection opens a second dialog for remedial action, comment and photo. Both bin
 * answers store nAuditResult and call SendBinInfo, and Close later uses that value to pick which
 * dialog to cancel.
 */
package com.dsi.agsone.custom;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dsi.agsone.Globals;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerComm;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.GUI.EditText_Ext;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class BarcodeReaderAssistant {

    /**
     * These static dialogs hold the latest scan's screens, so a new scan replaces the references
     * that Close acts on.
     */
    public static Dialog initialDialog;
    public static Dialog NegativeDialog;
    public ArrayList<File> arFilePhotImg;
    private String m_strQrCode;
    ServerManager m_objServer;

    /**
     * Static inputs and results from the latest bin scan, filled by ShowNegativeScreen and the
     * button handlers.
     */
    public static EditText RemedialAction;
    public static EditText Comment;
    public static int     nAuditID;
    public static int     nAuditResult;

    /**
     * Set by the attach button to the file the camera writes into. It is static, so its value
     * carries across dialogs and scans.
     */
    public static File photoFile;

    /**
     * The bin ID read from the QR code's ID field. It is set before any dialog is built.
     */
    public static int nBinID;

    public void Initialize(String strQrCode, ServerManager objServer) {
        // Only the key's presence matters; its value is not read.
        if(objServer.mapSystemConfig.containsKey("enable_asset_scan")) {
            InitializeAssetScan(strQrCode, objServer);
            return;
        }

        try{
            JSONObject jsonQrCode = new JSONObject(strQrCode);

            // A code that is not JSON, or that lacks an integer ID, throws here. The method then
            // shows a toast and returns before any dialog or field below is set.
            nBinID = jsonQrCode.getInt("ID");

        } catch (Exception ex){
            ex.printStackTrace();
            Toast.makeText(Globals.activity,"Invalid QR Code.",Toast.LENGTH_SHORT).show();
            return;
        }

        m_objServer = objServer;

        m_strQrCode = strQrCode;

        arFilePhotImg = new ArrayList<>();

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.bin_layout);

        // CitAudit systems word the confirmation as an emptied bin; all other systems word it as a
        // health and safety check.
        if(Globals.GetSystemType() == Globals.eSystemTypes.CitAudit)
            initialDialog.setTitle("This bin has been emptied\n");
        else
            initialDialog.setTitle("The bin is checked and everything is in accordance to the Health and Safety regulations.\n");

        Button btn_binYes =  initialDialog.findViewById(R.id.btn_binYes);
        btn_binYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btn_binYes.setOnClickListener(v -> {
            // 1 marks a positive answer, which makes Close cancel initialDialog rather than
            // NegativeDialog.
            nAuditResult = 1;
            Globals.activity.objServer.SendBinInfo();
        });

        Button btn_binNo =  initialDialog.findViewById(R.id.btn_binNo);
        btn_binNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btn_binNo.setOnClickListener(v -> {
            // The first dialog is closed before the rejection dialog opens, so only one is on
            // screen at a time.
            initialDialog.dismiss();

            ShowNegativeScreen();
        });

        TextView title = initialDialog.findViewById(android.R.id.title);
        // Lets the long title wrap onto several lines instead of being cut to one.
        title.setSingleLine(false);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        initialDialog.show();
    }

    public  void InitializeAssetScan(String strQrCode, ServerManager objServer) {

        JSONObject jsonQrCode;

        try{
            jsonQrCode = new JSONObject(strQrCode);

            // Stored on the server manager only after parsing succeeds; an invalid code shows a
            // toast and leaves jsonQRInfo unchanged.
            objServer.jsonQRInfo = jsonQrCode;

        } catch (Exception ex){
            ex.printStackTrace();
            Toast.makeText(Globals.activity,"Invalid QR Code.",Toast.LENGTH_SHORT).show();
            return;
        }

        m_objServer = objServer;

        m_strQrCode = strQrCode;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);

        // Removes the title bar and shrinks the window to fit its content.
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.empty_layout);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(initialDialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        initialDialog.getWindow().setAttributes(layoutParams);

        RelativeLayout mainLayout = initialDialog.findViewById(R.id.mainLayoutTopT);

        LinearLayout lynBtns = new LinearLayout(Globals.activity);
        LinearLayout.LayoutParams lyprmsBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same params object, with a 5 margin on every side, is shared by the row and both
        // buttons.
        lyprmsBtn.setMargins((int)Globals.activity.getResources().getDimension(R.dimen.margin_5),(int)Globals.activity.getResources().getDimension(R.dimen.margin_5),(int)Globals.activity.getResources().getDimension(R.dimen.margin_5),(int)Globals.activity.getResources().getDimension(R.dimen.margin_5));
        lynBtns.setPadding((int)Globals.activity.getResources().getDimension(R.dimen.margin_5),(int)Globals.activity.getResources().getDimension(R.dimen.margin_5),(int)Globals.activity.getResources().getDimension(R.dimen.margin_5),(int)Globals.activity.getResources().getDimension(R.dimen.margin_5));
        lynBtns.setLayoutParams(lyprmsBtn);
        lynBtns.setOrientation(LinearLayout.HORIZONTAL);

        Button btnAssetReport = new Button(Globals.activity);
        btnAssetReport.setText("Asset Report");
        btnAssetReport.setPadding((int)Globals.activity.getResources().getDimension(R.dimen.margin_25),(int)Globals.activity.getResources().getDimension(R.dimen.margin_25),(int)Globals.activity.getResources().getDimension(R.dimen.margin_25),(int)Globals.activity.getResources().getDimension(R.dimen.margin_25));
        btnAssetReport.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btnAssetReport.setLayoutParams(lyprmsBtn);
        btnAssetReport.setOnClickListener(view -> {
            // data.CustomerID is looked up twice. If the key is missing or the lookup throws, the
            // exception is printed and the dialog stays open.
            try {
                // If the customer already has objects, an audit starts straight away. The dialog
                // closes only when StartAuditByQR returns true. Otherwise the client is marked and
                // objects are requested with GET_OBJECTS_FOR_QR.
                if(objServer.GetClientByID(jsonQrCode.getJSONObject("data").getInt("CustomerID")).arObjects != null && objServer.GetClientByID(jsonQrCode.getJSONObject("data").getInt("CustomerID")).arObjects.length != 0){
                    if(objServer.StartAuditByQR()){
                        Globals.activity.OnNewAudit();
                        initialDialog.cancel();
                    }
                } else
                {
                    objServer.MarkClientByClientId(jsonQrCode.getJSONObject("data").getInt("CustomerID"));
                    objServer.GetClientObjectsParam(ServerComm.GET_OBJECTS_FOR_QR);
                    initialDialog.cancel();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        Button btnAssetDetails = new Button(Globals.activity);
        btnAssetDetails.setText("Asset Details");
        btnAssetDetails.setPadding((int)Globals.activity.getResources().getDimension(R.dimen.margin_25),(int)Globals.activity.getResources().getDimension(R.dimen.margin_25),(int)Globals.activity.getResources().getDimension(R.dimen.margin_25),(int)Globals.activity.getResources().getDimension(R.dimen.margin_25));
        btnAssetDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btnAssetDetails.setLayoutParams(lyprmsBtn);
        btnAssetDetails.setOnClickListener(view -> {
            try {
                // Unlike the report button, this always marks the client and requests location
                // info, whatever objects the client already has.
                objServer.MarkClientByClientId(jsonQrCode.getJSONObject("data").getInt("CustomerID"));
                objServer.GetClientObjectsParam(ServerComm.GET_INFO_FOR_LOCATION);
                initialDialog.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });


        lynBtns.addView(btnAssetReport);
        lynBtns.addView(btnAssetDetails);


        mainLayout.addView(lynBtns);


        initialDialog.show();
    }

    public static void ShowNegativeScreen() {

        // Neither the back key nor an outside touch can dismiss this dialog, so it closes only
        // when code cancels it, as Close does.
        NegativeDialog = new Dialog(Globals.activity, R.style.Dialog);
        NegativeDialog.setCanceledOnTouchOutside(false);
        NegativeDialog.setCancelable(false);
        NegativeDialog.setContentView(R.layout.reject_bin_layout);

        // New inputs are built on every call and stored in the static fields, replacing any from
        // an earlier rejection.
        RemedialAction =  new EditText_Ext(Globals.activity);
        RemedialAction.setLines(1);
        RemedialAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        RemedialAction.setGravity(Gravity.CENTER_HORIZONTAL);
        RemedialAction.setHint(Globals.activity.getString(R.string.RemedialAction));

        Comment = new EditText_Ext(Globals.activity);
        Comment.setLines(1);
        Comment.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        Comment.setGravity(Gravity.CENTER_HORIZONTAL);
        Comment.setHint(Globals.activity.getString(R.string.Comment));

        LinearLayout mainLayout = NegativeDialog.findViewById(R.id.mainLayout);
        // Indexes 0 and 1 put the two inputs above whatever reject_bin_layout already places in
        // mainLayout.
        mainLayout.addView(RemedialAction,0);
        mainLayout.addView(Comment,1);

        Button btnAtach =  NegativeDialog.findViewById(R.id.btnAtach);
        btnAtach.setVisibility(View.VISIBLE);
        btnAtach.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btnAtach.setOnClickListener(view -> {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The tap does something only when some activity can handle the capture intent.
            if (takePictureIntent.resolveActivity(Globals.activity.getPackageManager()) != null) {
                // Create the File where the photo should go
                try {
                    photoFile = Globals.activity.createImageFile();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(Globals.activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority string must match a FileProvider declared for the app, or
                    // getUriForFile fails.
                    Uri photoURI = FileProvider.getUriForFile(Globals.activity,
                            "com.dsi.agsone.provider",
                            photoFile);
                    // The camera writes the full image into photoFile through this content URI.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The result comes back to Globals.activity's onActivityResult under this
                    // request code.
                    Globals.activity.startActivityForResult(takePictureIntent, 15603);
                }
            }
        });

        Button btnDone =  NegativeDialog.findViewById(R.id.btnDone);
        btnDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btnDone.setOnClickListener(v -> {
            // 0 marks a rejection, which makes Close cancel NegativeDialog.
            nAuditResult = 0;
            Globals.activity.objServer.SendBinInfo();
        });

        NegativeDialog.show();
    }

    public static void Close(){
        // Cancels the dialog that gave the last answer: 0 from Done cancels NegativeDialog, and 1
        // from Yes cancels initialDialog.
        if(nAuditResult == 0)
            NegativeDialog.cancel();
        else
            initialDialog.cancel();
    }
}
