/*
 * Shows the dialog that opens a new audit: a multi-target drop-down and, when the active object
 * has risk areas, an area drop-down whose list depends on the chosen multi-target. Initialize
 * resets the active audit's multi-target to -1, builds both rows, attaches the listeners and then
 * selects the starting multi-target, which makes the multi-target listener fill the area list.
 * Each area pick then stores the multi-target and area ids in the active audit. The starting
 * choice and the locking of the multi-target drop-down come from objServer.tagInfo and the
 * continue-audit flag in Globals. Confirming sets nAuditResult, asks for the questions and cancels
 * the dialog.
 */
package com.dsi.agsone.custom.Popups;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.agsone.Globals;
import com.dsi.agsone.MainActivity;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerComm;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.GUI.SpinnerAdapter;
import com.dsi.agsone.custom.GUI.SpinnerAdapterMultiColor;
import com.dsi.agsone.custom.TwoWayHashmap;

import java.util.Map;

public class PreAuditPopup {
    /**
     * Static, so Close can cancel it without an instance; each Initialize replaces it.
     */
    public static Dialog initialDialog;
    ServerManager m_objServer;

    /**
     * Ids given to the spinners so the listeners can fetch them from the dialog with findViewById.
     */
    private static final int SPIN_AREA = 9064;
    private static final int SPIN_MULTI_TARGET = 9079;

    /**
     * Static result of the dialog: reset to 0 by Initialize and set to 1 only when the confirm
     * button is pressed, so it stays 0 when the dialog is closed any other way.
     */
    public static int nAuditResult = 0;

    public void Initialize(ServerManager objServer) {
        m_objServer = objServer;

        //SET MAJOR vars
        m_objServer.GetActiveAudit(true).nMultitargetID = -1;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.setCanceledOnTouchOutside(false);

        initialDialog.setContentView(R.layout.pre_audit_layout);

        LinearLayout mainLinLayout = (LinearLayout) initialDialog.findViewById(R.id.mainLinLayout);
        Button btnYes = (Button) initialDialog.findViewById(R.id.btn_binYes);
        btnYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);

        nAuditResult = 0;
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nAuditResult = 1;
                Globals.activity.objServer.GetInfo(ServerComm.GET_QUESTIONS, false, false, 0, 0, "", false);
                Close();
            }

        });

        //title text view
        TextView tvTitle = (TextView) initialDialog.findViewById(android.R.id.title);

        tvTitle.setSingleLine(false);

        // Without client multi-targets no rows are added and the dialog shows only what its XML
        // layout holds.
        if (objServer.GetActiveClient().bHaveMultiTargets && objServer.GetActiveClient().mapMultiTargets != null) {
            // The active object's multi-target map if it has one, else the client's.
            TwoWayHashmap<Integer, String> mapMultiTargets = objServer.GetActiveObject().mapMultiTargets == null ?
                    objServer.GetActiveClient().mapMultiTargets : objServer.GetActiveObject().mapMultiTargets;

            SpinnerAdapter mtAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, mapMultiTargets.values().toArray(new String[mapMultiTargets.size()]));
            mtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Starting position, 0 unless the tag or a continued audit names a multi-target; e.g.
            // tagInfo.nMultitargetID 4 whose name sits third in the adapter gives 2.
            int nIdx = 0;

            // Label text: TypeOfAudit by default, Region for client type 14, TypeOfCleaning for
            // types 12 and 15; a MultiTargetLabel in the client config overrides all of these.
            int nLbl = R.string.TypeOfAudit;

            if (objServer.GetActiveClient().nType == 14) {
                nLbl = R.string.Region;
            } else if (objServer.GetActiveClient().nType == 12 || objServer.GetActiveClient().nType == 15) {
                nLbl = R.string.TypeOfCleaning;
            }

            String multiTarget = objServer.GetActiveClient().mapClientConfig.containsKey("MultiTargetLabel") ?
                    objServer.GetActiveClient().mapClientConfig.get("MultiTargetLabel") : Globals.activity.getString(nLbl);

            // The tag's multi-target counts only when it is positive and the audit config has
            // tag_choose_area.
            if (objServer.GetActiveObject().mapAuditConfig.containsKey("tag_choose_area") &&
                    objServer.tagInfo != null &&
                    objServer.tagInfo.nMultitargetID > 0){
                nIdx = mtAdapter.getPosition(mapMultiTargets.get(objServer.tagInfo.nMultitargetID));
            }

            // Runs after the tag check, so when both apply the continue-audit multi-target wins: the
            // one of the audit just sent, which SendAudit kept in Globals.
            if (Globals.bContinueAuditWithAnotherArea &&
                    objServer.GetActiveObject().mapAuditConfig.containsKey(("continue_audit_with_other_area")) &&
                    Globals.nMultitargetID > 0) {
                nIdx = mtAdapter.getPosition(mapMultiTargets.get(Globals.nMultitargetID));
            }

            final MainActivity.CustomField multiField = MainActivity.GetDropDownField(-1, SPIN_MULTI_TARGET, null, true, nIdx, mtAdapter, false, null, false, multiTarget);
            mainLinLayout.addView(multiField.layout, 0);

            //areas
            if (objServer.GetActiveObject().mapRiskAreas != null) {
                final Spinner areaSpinner = new Spinner(Globals.activity);

                final TwoWayHashmap<Integer, String> mapMultiTargetsToUse = mapMultiTargets;

                // Fires on multi-target selections, including the one made at the end of
                // Initialize, and rebuilds the area list for the new multi-target.
                multiField.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Reacts only when the selected item's view is enabled.
                        if (view.isEnabled()) {
                            Spinner spinMultiTarget = (Spinner) initialDialog.findViewById(SPIN_MULTI_TARGET);
                            String sz = spinMultiTarget.getSelectedItem().toString();

                            int nMultiTargetNew = mapMultiTargetsToUse.getSwapped(sz);

                            // The same id as already stored means the area list is current, so
                            // nothing is rebuilt and the chosen area is kept.
                            if (objServer.GetActiveAudit(true).nMultitargetID == nMultiTargetNew) {
                                return;
                            } else {
                                objServer.GetActiveAudit(true).nMultitargetID = nMultiTargetNew;
                            }

                            // The wait and all the rebuilding sit in this try, so any exception is
                            // printed and the area list may stay cleared by the setAdapter(null)
                            // below.
                            try {
                                // Waits 40 ms on the thread that delivers the selection before the
                                // area list is rebuilt.
                                Thread.sleep(40);

                                areaSpinner.setAdapter(null);

                                // Area names for the selected multi-target, read straight from the
                                // active object's map with no area removed.
                                SpinnerAdapterMultiColor areaAdapter = new SpinnerAdapterMultiColor(Globals.activity, android.R.layout.simple_spinner_item,
                                        objServer.GetActiveObject().mapRiskAreas.get(mapMultiTargetsToUse.getSwapped(multiField.spinner.getSelectedItem().toString()))
                                                .values().toArray(new String[objServer.GetActiveObject().mapRiskAreas.get(mapMultiTargetsToUse.getSwapped(multiField.spinner.getSelectedItem().toString())).size()]));

                                // Flags stay null unless the server has a list of uncompleted
                                // object areas; otherwise there is one flag per area, in the order
                                // the area map's entries are walked, true where IsAfterAudit holds
                                // for the area id, e.g. areas {5, 6} with IsAfterAudit(6) true
                                // give [false, true].
                                boolean[] arFlags = null;
                                if (objServer.arUncompletedObjectAreas != null) {
                                    TwoWayHashmap<Integer, String> mapCurrAreas = objServer.GetActiveObject().mapRiskAreas.get(objServer.GetActiveAudit(true).nMultitargetID);
                                    arFlags = new boolean[mapCurrAreas.size()];
                                    int nIdx = 0;
                                    for (Map.Entry<Integer, String> entry : mapCurrAreas.entrySet()) {
                                        arFlags[nIdx] = false;
                                        if (objServer.IsAfterAudit(entry.getKey()))
                                            arFlags[nIdx] = true;
                                        nIdx++;
                                    }

                                }
                                areaAdapter.setFlags(arFlags);
                                areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                areaSpinner.setAdapter(areaAdapter);
                                // The area starts at position 0; with tag_choose_area and tag info
                                // the multi-target spinner is locked and, for a positive tag area
                                // id, the tag's area name is looked up and selected.
                                int nAreaIdx = 0;
                                if (objServer.GetActiveObject().mapAuditConfig.containsKey("tag_choose_area") &&
                                        objServer.tagInfo != null) {
                                    spinMultiTarget.setEnabled(false);
                                    if (objServer.tagInfo.nRiskAreaID > 0){
                                        nAreaIdx = areaAdapter.getPosition(objServer.GetActiveObject().mapRiskAreas.get(objServer.tagInfo.nMultitargetID).get(objServer.tagInfo.nRiskAreaID));
                                    }
                                }
                                // A continued audit also locks the multi-target; the flag is
                                // cleared right after, so it acts only on the first area list
                                // built after it was set.
                                if(Globals.bContinueAuditWithAnotherArea &&
                                        objServer.GetActiveObject().mapAuditConfig.containsKey(("continue_audit_with_other_area"))) {
                                    spinMultiTarget.setEnabled(false);
                                }
                                Globals.bContinueAuditWithAnotherArea = false;
                                // Selecting the area lets the area listener store the ids for it.
                                areaSpinner.setSelection(nAreaIdx);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Row under the multi-target field: label and spinner share a weight sum of 100,
                // 40 for the label and 60 for the spinner.
                LayoutParams mainParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                mainParams.setMargins(0, 10, 0, 0);

                LinearLayout layout = new LinearLayout(Globals.activity);
                layout.setLayoutParams(mainParams);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setWeightSum(100);
                layout.setGravity(Gravity.CENTER_VERTICAL);

                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                labelParams.weight = 40;
                LinearLayout.LayoutParams areaParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                areaParams.weight = 60;

                TextView tvObjectArea;

                if (objServer.GetActiveObject().mapRiskAreas != null) {
                    tvObjectArea = new TextView(Globals.activity);
                    tvObjectArea.setText(R.string.Area);
                    if (objServer.GetActiveClient().mapClientConfig.containsKey("AreaLabel")) {
                        tvObjectArea.setText(objServer.GetActiveClient().mapClientConfig.get("AreaLabel"));
                    }
                    tvObjectArea.setLayoutParams(labelParams);
                    tvObjectArea.setId(MainActivity.generateViewId());
                    tvObjectArea.setGravity(Gravity.START);
                    tvObjectArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                    layout.addView(tvObjectArea);

                    // A single NA item fills the spinner until the multi-target listener sets the
                    // real area adapter.
                    String[] arItems = {"NA"};
                    SpinnerAdapterMultiColor placeholderAdapter = new SpinnerAdapterMultiColor(Globals.activity, android.R.layout.simple_spinner_item, arItems);

                    placeholderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    areaSpinner.setAdapter(placeholderAdapter);
                    areaSpinner.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
                    areaSpinner.setSelection(0);

                    areaSpinner.setId(SPIN_AREA);
                    areaSpinner.setLayoutParams(areaParams);
                    areaSpinner.setBackgroundResource(R.drawable.item_rounded_gray);

                    // On each area pick, reads both spinners' texts and writes their ids into the
                    // active audit; the area id is looked up in the area map of the multi-target
                    // just read.
                    areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Spinner spinMultiTarget = (Spinner) initialDialog.findViewById(SPIN_MULTI_TARGET);
                            String sz = spinMultiTarget.getSelectedItem().toString();
                            m_objServer.GetActiveAudit(true).nMultitargetID = mapMultiTargetsToUse.getSwapped(sz);

                            if (objServer.GetActiveObject().mapRiskAreas != null) {
                                try {
                                    Spinner spinArea = (Spinner) initialDialog.findViewById(SPIN_AREA);
                                    sz = spinArea.getSelectedItem().toString();
                                    m_objServer.GetActiveAudit(true).nRiskAreaId = objServer.GetActiveObject().mapRiskAreas.get(m_objServer.GetActiveAudit(true).nMultitargetID).getSwapped(sz);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    layout.addView(areaSpinner);

                    // Index 1 places the area row directly below the multi-target row added at
                    // index 0.
                    mainLinLayout.addView(layout, 1);

                }

                // Set only after both listeners are attached, so the selection reaches the
                // multi-target listener and the area list is built for the starting multi-target.
                multiField.spinner.setSelection(nIdx);
            }
        }
        // Shown in every case, even when no rows were added.
        initialDialog.show();
    }

    /**
     * Static: cancels the dialog of the latest Initialize.
     */
    public static void Close() {
        initialDialog.cancel();
    }
}
