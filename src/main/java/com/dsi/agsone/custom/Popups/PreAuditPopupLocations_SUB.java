/*
 * Shows a modal picker of the floors belonging to the tag's location and, on confirm, acts on the
 * tag according to its action. Initialize builds the dialog and fills the spinner from
 * mapLocationFloors keyed by tagInfo.nLocationID. The spinner listener writes the chosen floor's
 * key into the active audit's nLocationsFloorId. The confirm button copies that field into
 * tagInfo.nSubLocationID, then either starts an audit from the tag or toggles a scanned
 * sub-location, and finally closes the dialog. The dialog sits in a static field, so Close works
 * only after Initialize and acts on the most recently built dialog.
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

import com.dsi.agsone.DataModels.NfcTagInfo;
import com.dsi.agsone.Globals;
import com.dsi.agsone.MainActivity;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.GUI.SpinnerAdapter;
import com.dsi.agsone.custom.Tags.TagCafsAudit_Dialog;

import java.util.Map;

public class PreAuditPopupLocations_SUB {
    /**
     * Static so Close and the spinner listener can reach the dialog without an instance; each
     * Initialize call replaces it.
     */
    public static Dialog initialDialog;
    /**
     * View id given to the generated spinner so the selection listener can find it again with
     * findViewById on the dialog.
     */
    private static final int SPIN_LOCATIONS = 90791;

    public void Initialize(final ServerManager objServer) {
        // *** Set default Location Item ID
        objServer.GetActiveAudit(true).nLocationsId = -1;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.pre_audit_layout);

        final LinearLayout mainLinLayout = (LinearLayout) initialDialog.findViewById(R.id.mainLinLayout);
        mainLinLayout.setWeightSum(2);

        final Button btn_yes = (Button) initialDialog.findViewById(R.id.btn_binYes);
        btn_yes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The floor id is the one the spinner listener last stored; if it never stored
                // one, whatever value the active audit already held is used.
                objServer.tagInfo.nSubLocationID = objServer.GetActiveAudit(true).nLocationsFloorId;

                // For START_AUDIT, the tag snapshot is kept and the new-audit flow entered only
                // when StartAuditByTag reports success; on failure the dialog just closes.
                if (objServer.tagInfo.action == ServerManager.TagActions.START_AUDIT) {
                    if (objServer.StartAuditByTag()) {
                        try {
                            // If cloning throws, the stack trace is printed and startAuditTagInfo
                            // keeps its previous value, but the audit flow below still runs.
                            objServer.startAuditTagInfo = (NfcTagInfo) objServer.tagInfo.clone();
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }

                        Globals.activity.bAuditByTag = true;
                        Globals.activity.OnNewAudit();
                    }
                }
                // CAF_SCAN acts as a toggle per sub-location: a first scan records the tag and
                // reports the activity started, and a repeat scan removes the stored entry and
                // opens the CAF dialog for that sub-location.
                if (objServer.tagInfo.action == ServerManager.TagActions.CAF_SCAN) {
                    boolean bFound = false;
                    // Every stored entry whose nSubLocationID matches is removed, and bFound
                    // records whether there was at least one.
                    for (int i = 0; i < objServer.arScannedTags.size(); i++) {
                        if (objServer.arScannedTags.get(i).nSubLocationID == objServer.tagInfo.nSubLocationID) {
                            objServer.arScannedTags.remove(i);
                            bFound = true;
                        }
                    }

                    if (!bFound) {
                        // If cloning fails, the stack trace is printed and neither the tag nor the
                        // message is added.
                        try {
                            NfcTagInfo newTag = (NfcTagInfo) objServer.tagInfo.clone();
                            objServer.arScannedTags.add(newTag);
                            Globals.ShowMessage(Globals.activity, "Activity Started!");
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        TagCafsAudit_Dialog tagCaf = new TagCafsAudit_Dialog();
                        // The CAF list goes into the static arCafs field before Initialize is
                        // called on the new instance.
                        TagCafsAudit_Dialog.arCafs = objServer.mapCafsToSubLocation.get(objServer.tagInfo.nSubLocationID);
                        tagCaf.Initialize(objServer);
                    }
                }

                // Runs for every action, including ones that match neither branch, so confirming
                // always dismisses the picker.
                PreAuditPopupLocations_SUB.Close();
            }
        });


        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        llParams.setMargins(10, 0, 10, 0);
        // Spinner entries are the floor names in the map's value iteration order; the listener
        // maps a chosen name back to its key by searching the same map.
        SpinnerAdapter lAdapter = new SpinnerAdapter(
                Globals.activity,
                android.R.layout.simple_spinner_item,
                objServer.GetActiveObject().mapLocationFloors.get(objServer.tagInfo.nLocationID).values().toArray(
                        new String[objServer.GetActiveObject().mapLocationFloors.get(objServer.tagInfo.nLocationID).size()]
                )
        );
        lAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Label priority is the LocationsLabel audit config entry if present, then the Task string
        // on AGSOne systems, otherwise the Location string.
        String strLocations = Globals.activity.getString(R.string.Location);

        // *** On AGSOne systems show Task instead of Location
        if (Globals.GetSystemType() == Globals.eSystemTypes.AGSOne)
            strLocations = Globals.activity.getString(R.string.Task);

        MainActivity.CustomField lblLocations = MainActivity.GetDropDownField(
                -1,
                SPIN_LOCATIONS,
                null,
                true,
                0,
                lAdapter,
                false,
                null,
                false,
                objServer.GetActiveObject().mapAuditConfig.containsKey("LocationsLabel") ? objServer.GetActiveObject().mapAuditConfig.get("LocationsLabel") : strLocations
        );
        lblLocations.layout.setLayoutParams(llParams);
        // Index 0 places the field before any children the layout already has.
        mainLinLayout.addView(lblLocations.layout, 0);

        lblLocations.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections reported for a disabled item view are ignored.
                if (view.isEnabled()) {
                    Spinner spinner = (Spinner) PreAuditPopupLocations_SUB.initialDialog.findViewById(SPIN_LOCATIONS);
                    // Lookup is by display text. With floors {3:"Ground", 7:"Roof"}, choosing
                    // "Roof" stores 7; if two floors share a name, the first one met in iteration
                    // wins.
                    String location = spinner.getSelectedItem().toString();

                    for (Map.Entry<Integer, String> mapEntry : objServer.GetActiveObject().mapLocationFloors.get(objServer.tagInfo.nLocationID).entrySet()) {
                        if (location.equals(mapEntry.getValue())) {
                            // An unchanged selection returns without writing; either way the
                            // search stops at the first match.
                            if (objServer.GetActiveAudit(true).nLocationsFloorId == mapEntry.getKey())
                                return;

                            objServer.GetActiveAudit(true).nLocationsFloorId = mapEntry.getKey();
                            return;
                        }
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        initialDialog.show();
    }

    public static void Close() {
        // Cancels whichever dialog the last Initialize stored; before any Initialize,
        // initialDialog is null and this throws NullPointerException.
        initialDialog.cancel();
    }

}
