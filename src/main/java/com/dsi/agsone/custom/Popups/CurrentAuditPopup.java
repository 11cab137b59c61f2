/*
 * Builds and shows a dialog that offers the areas of the audit in progress other than the one
 * being audited, under a locked drop-down holding the audit's multi-target. Initialize must run
 * first: it fills the static dialog and the fields that Show, the area listener and the confirm
 * button read. Show rebuilds the area list for the multi-target in the locked drop-down and
 * selects its first entry. Each area pick writes the multi-target and area ids into the server's
 * currAuditInfo. Confirming copies the chosen area id to currRiskArea, asks the server for the
 * current audit's questions and cancels the dialog.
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.agsone.Globals;
import com.dsi.agsone.MainActivity;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerComm;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.GUI.SpinnerAdapter;
import com.dsi.agsone.custom.TwoWayHashmap;

public class CurrentAuditPopup {
    /**
     * Static, so Close can cancel it without an instance; each Initialize replaces it, and Close
     * always acts on the dialog of the latest Initialize.
     */
    public static Dialog initialDialog;
    ServerManager m_objServer;

    private MainActivity.CustomField multiField;
    private Spinner areaSpinner;
    /**
     * Maps a multi-target id to its area map (area id to name). The listener and Show turn spinner
     * text back into ids through it, so it must hold the same names the area spinner shows.
     */
    public TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> mapRiskAreas = null;
    /**
     * Set only by the confirm button, from currAuditInfo.nRiskAreaId at the moment of the click,
     * which by then holds the last area the area listener stored.
     */
    public int currRiskArea;

    /**
     * Ids given to the views built in code, so the listeners can find them with findViewById and
     * the area spinner can be placed right of the label in the RelativeLayout.
     */
    private static final int SPIN_AREA = 9064;
    private static final int TV_AUDIT_AREA = 9063;
    private static final int SPIN_MULTI_TARGET = 9079;

    public void Initialize(ServerManager objServer) {
        m_objServer = objServer;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        // The dialog cannot be dismissed by a touch outside it; Globals.activity must already be
        // set when this runs.
        initialDialog.setCanceledOnTouchOutside(false);

        initialDialog.setContentView(R.layout.pre_audit_layout);

        LinearLayout mainLinLayout = (LinearLayout) initialDialog.findViewById(R.id.mainLinLayout);
        Button btnYes = (Button) initialDialog.findViewById(R.id.btn_binYes);
        btnYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captures the area the area listener last stored, before the questions are
                // requested and the dialog is cancelled.
                currRiskArea = objServer.currAuditInfo.nRiskAreaId;
                Globals.activity.objServer.GetInfo(ServerComm.GET_QUESTIONS_FOR_CURRENT_AUDIT, false, false, 0, 0, "", false);
                Close();
            }
        });

        // Works on the map returned by deepCopy and removes, from the current multi-target's
        // entry, the area being audited now, so it is not offered again; e.g. with {3: {7:"A",
        // 8:"B"}} and an audit on 3/7, only "B" stays.
        mapRiskAreas = TwoWayHashmap.deepCopy(objServer.GetActiveObject().mapRiskAreas);

        mapRiskAreas.get(objServer.currAuditInfo.nMultitargetID).remove(objServer.currAuditInfo.nRiskAreaId);

        //title text view
        TextView tvTitle = (TextView) initialDialog.findViewById(android.R.id.title);
        // Lets a long title wrap over several lines.
        tvTitle.setSingleLine(false);

        // Everything below, including the area spinner and multi-target field that Show relies on,
        // is built only when the client has multi-targets and a multi-target map.
        if (objServer.GetActiveClient().bHaveMultiTargets && objServer.GetActiveClient().mapMultiTargets != null) {
            LayoutParams mainParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mainParams.setMargins(0, 0, 10, 0);

            TwoWayHashmap<Integer, String> mapMultiTargets;

            // The active object's own multi-target map takes precedence; the client's map is the
            // fallback.
            if (objServer.GetActiveObject().mapMultiTargets != null) {
                mapMultiTargets = objServer.GetActiveObject().mapMultiTargets;
            } else {
                mapMultiTargets = objServer.GetActiveClient().mapMultiTargets;
            }

            final SpinnerAdapter mtAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item,
                    mapMultiTargets.values().toArray(new String[mapMultiTargets.size()]));
            mtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Position of the current audit's multi-target name in the adapter, used to preselect
            // it in the locked spinner.
            int nIdx = mtAdapter.getPosition(mapMultiTargets.get(objServer.currAuditInfo.nMultitargetID));

            // Default label, replaced for client types 14 and 12/15 and overridden by a
            // MultiTargetLabel entry in the client config; e.g. nType 14 without that entry shows
            // the Region string.
            int nLbl = R.string.TypeOfAudit;

            if (objServer.GetActiveClient().nType == 14) {
                nLbl = R.string.Region;
            } else if (objServer.GetActiveClient().nType == 12 || objServer.GetActiveClient().nType == 15) {
                nLbl = R.string.TypeOfCleaning;
            }

            String multiTarget = objServer.GetActiveClient().mapClientConfig.containsKey("MultiTargetLabel") ?
                    objServer.GetActiveClient().mapClientConfig.get("MultiTargetLabel") : Globals.activity.getString(nLbl);

            multiField = MainActivity.GetDropDownField(-1, SPIN_MULTI_TARGET, null, true, nIdx, mtAdapter, false, null, false, multiTarget);

            multiField.layout.setLayoutParams(mainParams);

            multiField.spinner.setSelection(nIdx);
            // Disabled so the audit's multi-target cannot be changed here; only the area is
            // picked.
            multiField.spinner.setEnabled(false);
            // Index 0 here and index 1 for the area row put both rows before any children the
            // layout already holds.
            mainLinLayout.addView(multiField.layout, 0);

            //areas
            if (mapRiskAreas != null) {
                areaSpinner = new Spinner(Globals.activity);
                // The area list is the copied map's entry for the multi-target shown in the locked
                // spinner, found by mapping its text back to an id with getSwapped.
                int size = mapRiskAreas.get(mapMultiTargets.getSwapped(multiField.spinner.getSelectedItem().toString())).size();
                final SpinnerAdapter arAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, mapRiskAreas.get(mapMultiTargets.getSwapped(multiField.spinner.getSelectedItem().toString()))
                        .values().toArray(new String[size]));
                arAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                areaSpinner.setAdapter(arAdapter);

                areaSpinner.setSelection(arAdapter.getPosition(mapRiskAreas.get(Globals.activity.objServer.currAuditInfo.nMultitargetID)
                        .get(objServer.currAuditInfo.nRiskAreaId)));

                // Label width is a fifth of Globals.width, e.g. 216 px for a width of 1080; the
                // spinner fills the rest to its right, aligned on the label's baseline.
                int nSizeParam = (int) (Globals.width * 0.2f);
                RelativeLayout.LayoutParams areaParams = new RelativeLayout.LayoutParams(nSizeParam, LayoutParams.WRAP_CONTENT);
                areaParams.setMargins(0, 10, 0, 0);

                RelativeLayout layout = new RelativeLayout(Globals.activity);
                layout.setLayoutParams(mainParams);
                TextView tvObjectArea;

                if (mapRiskAreas != null) {
                    tvObjectArea = new TextView(Globals.activity);
                    tvObjectArea.setText(R.string.Area);
                    if (objServer.GetActiveClient().mapClientConfig.containsKey("AreaLabel")) {
                        tvObjectArea.setText(objServer.GetActiveClient().mapClientConfig.get("AreaLabel"));
                    }
                    tvObjectArea.setLayoutParams(areaParams);
                    tvObjectArea.setId(TV_AUDIT_AREA);
                    tvObjectArea.setGravity(Gravity.LEFT);
                    tvObjectArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                    layout.addView(tvObjectArea);

                    RelativeLayout.LayoutParams spinAreaParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    spinAreaParams.setMargins(0, 10, 0, 0);
                    spinAreaParams.addRule(RelativeLayout.ALIGN_BASELINE, TV_AUDIT_AREA);
                    spinAreaParams.addRule(RelativeLayout.RIGHT_OF, TV_AUDIT_AREA);
                    // Same adapter as set above; Show replaces it each time the dialog opens.
                    areaSpinner.setAdapter(arAdapter);
                    areaSpinner.setId(SPIN_AREA);
                    areaSpinner.setLayoutParams(spinAreaParams);
                    areaSpinner.setBackgroundResource(R.drawable.item_rounded_gray);

                    final TwoWayHashmap<Integer, String> mapMultiTargetsToUse = mapMultiTargets;

                    AdapterView.OnItemSelectedListener mSelectMultiTarget = new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            Spinner spinMultiTarget = (Spinner) initialDialog.findViewById(SPIN_MULTI_TARGET);
                            String sz = spinMultiTarget.getSelectedItem().toString();

                            objServer.currAuditInfo.nMultitargetID = mapMultiTargetsToUse.getSwapped(sz);

                            if (mapRiskAreas != null) {
                                Spinner spinArea = (Spinner) initialDialog.findViewById(SPIN_AREA);
                                sz = spinArea.getSelectedItem().toString();

                                int nRAId = mapRiskAreas.get(objServer.currAuditInfo.nMultitargetID).getSwapped(sz);

                                if (objServer.currAuditInfo.nRiskAreaId != nRAId) {
                                    objServer.currAuditInfo.nRiskAreaId = nRAId;
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    };

                    // Attached to the area spinner: on each pick it re-reads both spinners, turns
                    // their texts into ids and writes them to currAuditInfo, so the confirm button
                    // sees the latest choice.
                    AdapterView.OnItemSelectedListener mSelectArea = new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Spinner spinMultiTarget = (Spinner) initialDialog.findViewById(SPIN_MULTI_TARGET);
                            String sz = spinMultiTarget.getSelectedItem().toString();
                            // The multi-target id comes from the locked spinner's text, not its
                            // position, so that text must be a value of mapMultiTargetsToUse.
                            objServer.currAuditInfo.nMultitargetID = mapMultiTargetsToUse.getSwapped(sz);

                            if (mapRiskAreas != null) {
                                // Any exception in this block is printed, and since the assignment
                                // is its last step, nRiskAreaId then keeps its previous value.
                                try {
                                    // Waits 40 ms on the thread that delivers the selection before
                                    // reading the area spinner.
                                    Thread.sleep(40);

                                    Spinner spinArea = (Spinner) initialDialog.findViewById(SPIN_AREA);
                                    sz = spinArea.getSelectedItem().toString();

                                    // The area name is looked up in the area map of the
                                    // multi-target just read, so a name is resolved only within
                                    // that multi-target.
                                    objServer.currAuditInfo.nRiskAreaId = mapRiskAreas.get(objServer.currAuditInfo.nMultitargetID).getSwapped(sz);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    };

                    areaSpinner.setOnItemSelectedListener(mSelectArea);
                    layout.addView(areaSpinner);

                    mainLinLayout.addView(layout, 1);
                }
            }
        }
    }

    /**
     * Rebuilds the area adapter on every opening from mapRiskAreas for the multi-target now in the
     * locked spinner, then selects the first area; that selection reaches the area listener, which
     * stores its ids before the user picks another.
     */
    public void Show() {
        try {
            TwoWayHashmap<Integer, String> mapMultiTargets;

            // Same precedence as in Initialize: the active object's multi-target map, else the
            // client's.
            if (m_objServer.GetActiveObject().mapMultiTargets != null) {
                mapMultiTargets = m_objServer.GetActiveObject().mapMultiTargets;
            } else {
                mapMultiTargets = m_objServer.GetActiveClient().mapMultiTargets;
            }


            int size = mapRiskAreas.get(mapMultiTargets.getSwapped(multiField.spinner.getSelectedItem().toString())).size();
            final SpinnerAdapter arAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, mapRiskAreas.get(mapMultiTargets.getSwapped(multiField.spinner.getSelectedItem().toString()))
                    .values().toArray(new String[size]));

            arAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            areaSpinner.setAdapter(arAdapter);
            areaSpinner.setSelection(0);
            initialDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and acting on the shared dialog, so the confirm button or other code can call it once
     * Initialize has run.
     */
    public static void Close() {
        initialDialog.cancel();
    }
}
