/*
 * Shows a modal picker of the active client's objects, optionally narrowed to hidden ones, and
 * makes the chosen object active. Initialize builds two parallel lists, the ObjectInfo entries and
 * their names, so that a spinner position indexes the matching object. The selection listener
 * passes that object's id to SetActiveObjectByIdsNoHidden. The confirm button requests questions
 * through GetInfo and then closes the dialog, which sits in a static field shared with Close.
 */
package com.dsi.agsone.custom.Popups;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dsi.agsone.Globals;
import com.dsi.agsone.MainActivity;
import com.dsi.agsone.ObjectInfo;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerComm;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.GUI.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreAuditPopupObject {
    ServerManager m_objServer;
    /**
     * Static so the listener and Close can reach the current dialog; each Initialize call replaces
     * it.
     */
    public static Dialog initialDialog;

    /**
     * Same id value as in PreAuditPopupLocations_SUB; the listener uses it to find the spinner
     * again.
     */
    private static final int SPIN_LOCATIONS = 90791;

    public void Initialize(final ServerManager objServer) {
        m_objServer = objServer;

        // *** Set default Location Item ID
        objServer.GetActiveAudit(true).nLocationsId = -1;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.pre_audit_layout);

        LinearLayout mainLinLayout = (LinearLayout) initialDialog.findViewById(R.id.mainLinLayout);

        Button btn_yes = (Button) initialDialog.findViewById(R.id.btn_binYes);
        btn_yes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The request goes through Globals.activity.objServer rather than through the
                // objServer passed to Initialize.
                Globals.activity.objServer.GetInfo(ServerComm.GET_QUESTIONS, false, false, 0, 0, "", false);

                Close();
            }
        });

        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        llParams.setMargins(10, 0, 10, 0);

        // Without the tag flag, arObjectsToShow starts as a copy of every client object in array
        // order, matching stringList because the loop appends every name. With the flag it starts
        // empty, and both lists receive only objects whose audit config has hide_object.
        List arObjectsToShow = new ArrayList();
        if(!objServer.tagInfo.mapTagConfig.containsKey("show_only_hidden_objects")) {
            arObjectsToShow = new ArrayList(Arrays.asList(objServer.GetActiveClient().arObjects));
        }
        ArrayList<String> stringList = new ArrayList<String>();
        // When the tag asks for hidden objects only, list just the hidden ones
        for(int i = 0; i < objServer.GetActiveClient().arObjects.length; i++) {
            if(objServer.tagInfo.mapTagConfig.containsKey("show_only_hidden_objects")) {
                if (objServer.GetActiveClient().arObjects[i].mapAuditConfig.containsKey("hide_object")) {
                        arObjectsToShow.add(objServer.GetActiveClient().arObjects[i]);
                        stringList.add(objServer.GetActiveClient().arObjects[i].strName);
                }
            } else {
                stringList.add(objServer.GetActiveClient().arObjects[i].strName);
            }
        }

        // Copied into a final local so the anonymous listener can capture it.
        final List finalArObjectsToShow = arObjectsToShow;

        // Example: with objects A (hidden), B and C (hidden) and the flag set, the spinner shows A
        // and C, and position 1 resolves to C; with no matching objects the spinner has no items.
        SpinnerAdapter lAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, stringList);
        lAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        String strLocations = Globals.activity.getString(R.string.Location);

        // The label is tag_object_label from the client config when present, otherwise the
        // Location string.
        MainActivity.CustomField lblLocations = MainActivity.GetDropDownField(
                -1, SPIN_LOCATIONS, null, true, 0, lAdapter, false, null, false,
                objServer.GetActiveClient().mapClientConfig.containsKey("tag_object_label") ?
                        objServer.GetActiveClient().mapClientConfig.get("tag_object_label").toString() : strLocations);
        lblLocations.layout.setLayoutParams(llParams);
        mainLinLayout.addView(lblLocations.layout, 0);

        lblLocations.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                if (v.isEnabled()) {
                    Spinner spinner = (Spinner) PreAuditPopupObject.initialDialog.findViewById(SPIN_LOCATIONS);
                    // The position is read from the spinner found by id, not from pos, and
                    // resolved through finalArObjectsToShow, which lines up with the adapter's
                    // names index for index.
                    objServer.SetActiveObjectByIdsNoHidden(
                            objServer.GetActiveClient().nId, ((ObjectInfo)finalArObjectsToShow.get(spinner.getSelectedItemPosition())).nId
                    );
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        initialDialog.show();
    }

    public static void Close() {
        // Must follow Initialize; before it, initialDialog is null and cancel throws
        // NullPointerException.
        initialDialog.cancel();
    }

}
