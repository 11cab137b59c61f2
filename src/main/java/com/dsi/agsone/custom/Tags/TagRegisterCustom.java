/*
 * Builds and runs the dialog that registers a scanned tag. It shows a customer row and, unless the
 * customer's config has register_only_customer_to_tag, type, object and optional location rows,
 * plus custom fields. Rows live in arViews and fields in arCafs, and the selection handlers
 * rebuild the dialog layout from those lists through RefreshCafs. Choosing a customer makes it
 * active on the server and fetches its objects; the reply refills the object and type spinners and
 * calls OnObjectSelected, which rebuilds the location and region rows. Save validates arCafs,
 * copies the selections into the server's tagInfo and calls SendTagInfo.
 */
package com.dsi.agsone.custom.Tags;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.agsone.ClientInfo;
import com.dsi.agsone.Globals;
import com.dsi.agsone.MainActivity;
import com.dsi.agsone.ObjectInfo;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerComm;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.CustomAuditField;
import com.dsi.agsone.custom.GUI.SpinnerAdapter;
import com.dsi.agsone.custom.TwoWayHashmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TagRegisterCustom {

    ServerManager m_objServer;
    /**
     * Static, so Close on any instance cancels the dialog built by the latest Initialize call.
     */
    public static Dialog initialDialog;
    /**
     * Ordered rows that RefreshCafs re-adds on each rebuild; the save button is added first, then
     * one row per selector in the order they are built.
     */
    ArrayList<View> arViews;
    /**
     * spinType and spinObject stay null when Initialize returns early in customer-only mode;
     * spinLocation is created only together with a location row.
     */
    public Spinner spinObject, spinClient, spinType, spinLocation;
    /**
     * Starts as an unattached layout; OnObjectSelected builds a new location row whenever this has
     * no parent, so the first object with locations gets a fresh row.
     */
    LinearLayout layoutFieldLoc = new LinearLayout(Globals.activity);
    /**
     * OnObjectSelected builds at most one of these per call, cafRiskAreas for a single region
     * dropdown or cafMultiTargets for a region and area pair, and the save handler picks which one
     * to read.
     */
    CustomAuditField cafMultiTargets = null, cafRiskAreas = null;
    /**
     * Fields of the selected tag type, or tagInfo.arTagCafs when the dialog opens; static,
     * replaced when the type or customer changes, and read by the save handler.
     */
    public static ArrayList<CustomAuditField> arCafs;


    /**
     * Builds all rows, wires the listeners and shows the dialog. objServer must already hold the
     * tag id, the client list and tagInfo; arClients needs at least one client with a first
     * object, since index 0 is read without checks when the object and location rows are built.
     */
    public void Initialize(final ServerManager objServer) {
        m_objServer = objServer;
        arViews = new ArrayList<>();
        arCafs = new ArrayList<>();


        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.tag_layout);
        // The title carries the scanned tag id from the server state.
        initialDialog.setTitle("Register TAG # " + objServer.strTagID);
        TextView title = (TextView) initialDialog.findViewById(android.R.id.title);
        title.setSingleLine(false);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        title.setGravity(Gravity.CENTER);
        // Final so the customer and type listeners can remove old field views from it.
        final LinearLayout dialogLayout = (LinearLayout) initialDialog.findViewById(R.id.mainLayout);
        Button btnSave = (Button) initialDialog.findViewById(R.id.btn_tagSave);
        btnSave.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        // Runs on Save: validation first, then tagInfo is filled and sent; nothing is sent if any
        // field fails its check.
        btnSave.setOnClickListener(v -> {
            String strError = null;
            // Checks fields in list order and stops at the first failure, showing its label joined
            // to its error text; later fields are not checked.
            for (int i = 0; i < arCafs.size(); i++) {
                if (!arCafs.get(i).CheckValue()) {
                    strError = arCafs.get(i).strLabel + arCafs.get(i).strValueError;
                    Toast.makeText(Globals.activity, strError, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Prepare response
            Globals.activity.objServer.tagInfo.nMultitargetID = 0;
            // Together with the line above, both ids are reset before each save so a customer
            // without regions, or a parse failure below, sends 0 instead of ids from an earlier
            // save.
            Globals.activity.objServer.tagInfo.nRiskAreaID = 0;

            // Labeled so that a location match can leave the whole block; the code after the block
            // runs either way.
            label:
            {
                // Object, region and location are skipped in customer-only mode, where spinObject
                // is null or the active client, set by the customer listener, has
                // register_only_customer_to_tag.
                if (spinObject != null && !objServer.GetActiveClient().mapClientConfig.containsKey("register_only_customer_to_tag")) {
                    // The spinner position indexes arClients directly, as everywhere else in this
                    // class.
                    int customerId = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].nId;
                    // The object id is stored as a string, read from the selected customer's
                    // object list at the object spinner's position; oi below is the full record
                    // for that id.
                    Globals.activity.objServer.tagInfo.strObjectID = Globals.activity.objServer.GetObjectInfoByClient(customerId).get(spinObject.getSelectedItemPosition()).nId + "";
                    ObjectInfo oi = Globals.activity.objServer.GetObjectByIDFromAll(Globals.activity.objServer.GetObjectInfoByClient(customerId).get(spinObject.getSelectedItemPosition()).nId);
                    ClientInfo ci = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()];
                    if (ci.bHaveMultiTargets && ci.mapMultiTargets != null) {
                        // Mirrors the branch choice in OnObjectSelected: without risk areas, or
                        // without a double dropdown, the region comes from cafRiskAreas.
                        if (oi.mapRiskAreas == null || cafMultiTargets == null) {
                            // Region
                            try {
                                // If cafRiskAreas is null or its value is not an integer, the
                                // exception is printed and the id stays 0 from the reset above.
                                Globals.activity.objServer.tagInfo.nMultitargetID = Integer.parseInt(cafRiskAreas.GetValue());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Region and Area
                            try {
                                // Region first, then area; if only the area parse fails, the
                                // region id is kept and the area id stays 0.
                                Globals.activity.objServer.tagInfo.nMultitargetID = Integer.parseInt(cafMultiTargets.GetValue());
                                Globals.activity.objServer.tagInfo.nRiskAreaID = Integer.parseInt(cafMultiTargets.GetValue2());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Maps the shown location text back to its id by scanning the entries; the
                    // first entry whose text matches wins, so duplicate names resolve to the
                    // earliest key.
                    if (oi.mapCustomLocation != null) {
                        String strLoc = spinLocation.getSelectedItem().toString();
                        for (Map.Entry<Integer, String> entry : oi.mapCustomLocation
                                .entrySet()) {
                            if (strLoc.equals(entry.getValue())) {
                                Globals.activity.objServer.tagInfo.nLocationID = entry.getKey();
                                // If no entry matches, nLocationID keeps whatever value it had
                                // before; it is not reset.
                                break label;
                            }
                        }
                    }
                }
            }


            // Set on every save, in customer-only mode too.
            Globals.activity.objServer.tagInfo.strCustomerID = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].nId + "";

            // spinType is null in customer-only mode, so the tag type is then left untouched.
            if (spinType != null)
                Globals.activity.objServer.tagInfo.strTagType = spinType.getSelectedItem().toString();
            // Hands the current field list to tagInfo, where SendTagInfo reads it. RefreshCafs
            // does not render it a second time.
            Globals.activity.objServer.tagInfo.arTagCafs = arCafs;
            // Reached only after every field passed CheckValue.
            Globals.activity.objServer.SendTagInfo();

        });
        // Added first so RefreshCafs appends it before anything else and then inserts every later
        // row above it, keeping Save at the bottom.
        arViews.add(btnSave);


        // Shared by every row: full width, 10 px margins on the left, top and right.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 0);


        LinearLayout hlayout = new LinearLayout(Globals.activity);
        hlayout.setOrientation(LinearLayout.HORIZONTAL);
        // A weight sum of 100 with label weight 40 and spinner weight 60 splits each row 40/60;
        // the zero widths let the weights decide.
        hlayout.setWeightSum(100);
        hlayout.setGravity(Gravity.CENTER_VERTICAL);
        hlayout.setLayoutParams(params);

        LinearLayout.LayoutParams paramsWeight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsWeight.weight = 40;

        LinearLayout.LayoutParams paramsWeight2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsWeight2.weight = 60;

        TextView textNameLabel = new TextView(Globals.activity);
        textNameLabel.setText("Customer");
        textNameLabel.setLayoutParams(paramsWeight);
        textNameLabel.setId(MainActivity.generateViewId());
        textNameLabel.setGravity(Gravity.LEFT);
        textNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        hlayout.addView(textNameLabel);

        spinClient = new Spinner(Globals.activity);
        spinClient.setBackgroundResource(R.drawable.item_rounded_gray);
        // Filled from arClientNames, while selections are resolved through arClients at the same
        // position.
        SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, objServer.arClientNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinClient.setLayoutParams(paramsWeight2);
        spinClient.setBackgroundResource(R.drawable.item_rounded_gray);
        hlayout.addView(spinClient);
        spinClient.setAdapter(adapter);
        spinClient.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Only messages with what == EXTERNAL_GET_OBJECTS are handled. Anything else is ignored.
                Handler mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == ServerComm.EXTERNAL_GET_OBJECTS) {
                            if (objServer.isResultOK()) {
                                // A customer-only dialog has no object or type rows to fill.
                                if (spinType == null)
                                    return;
                                // Checked on the newly selected client; when set, the object and
                                // type spinners keep their previous contents.
                                boolean bDisabled = objServer.arClients[spinClient.getSelectedItemPosition()].mapClientConfig.containsKey("register_only_customer_to_tag");
                                if (!bDisabled) {
                                    // Refills the objects for the new customer and selects the
                                    // first one.
                                    SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, objServer.GetObjectsByClient(Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].nId));
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinObject.setAdapter(adapter);
                                    spinObject.setSelection(0);
                                    // Called directly so the location and region rows follow the
                                    // new object list, whether or not setSelection fires the
                                    // object listener.
                                    OnObjectSelected();
                                    if (spinObject.getParent() != null && !arViews.contains(spinObject.getParent()))
                                        ((ViewGroup) spinObject.getParent()).setVisibility(View.VISIBLE);
                                    // Types come from the active client, which SetActiveClient
                                    // switched before the fetch.
                                    ArrayList<String> arTypes = new ArrayList<>(objServer.GetActiveClient().mapTagTypes.keySet());
                                    SpinnerAdapter adapter2 = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, arTypes);
                                    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinType.setAdapter(adapter2);
                                }

                                // Old type fields are removed here because arCafs is replaced next
                                // and RefreshCafs may not run.
                                if (arCafs != null) {
                                    for (int i = 0; i < arCafs.size(); i++) {
                                        View view = arCafs.get(i).GetLayoutField();
                                        if (view != null)
                                            dialogLayout.removeView(view);
                                    }
                                }

                                // Null means the selected type has no custom fields. RefreshCafs
                                // is then skipped, and an empty list is kept, because it and the
                                // save handler call arCafs.size().
                                arCafs = objServer.GetActiveClient().mapTagTypes.get(spinType.getSelectedItem().toString());
                                // Wider margins are set before RefreshCafs builds the views.
                                if (arCafs != null) {
                                    for (CustomAuditField caf : arCafs)
                                        caf.bBiggerMargins = true;
                                    RefreshCafs();
                                } else
                                    arCafs = new ArrayList<>();

                            } else {
                                // On a failed fetch the spinners keep their old contents; the
                                // error is shown and reported with the operation name.
                                Toast.makeText(Globals.activity, "Operation failed!\r\n" + objServer.GetLastError(),
                                        Toast.LENGTH_LONG).show();
                                objServer.SendError(
                                        "EXTERNAL_GET_OBJECTS",
                                        objServer.GetLastException());

                            }
                        }
                    }
                };
                // Order matters: the client is made active before the fetch, so GetActiveClient in
                // the reply handler sees the new customer. The no-argument Handler binds to the
                // calling thread's Looper, here the UI thread, so the reply updates views there.
                Globals.activity.objServer.SetActiveClient(spinClient.getSelectedItemPosition());
                objServer.GetClientObjectsExternal(mHandler);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // Customer row, present in both modes.
        arViews.add(hlayout);


        // Customer-only mode keeps just Save and the customer row and shows the fields already in
        // tagInfo. Since arCafs then is tagInfo.arTagCafs, RefreshCafs renders that list once.
        if (objServer.GetActiveClient().mapClientConfig.containsKey("register_only_customer_to_tag")) {
            arCafs = objServer.tagInfo.arTagCafs;
            RefreshCafs();
            initialDialog.show();
            return;
        }


        hlayout = new LinearLayout(Globals.activity);
        hlayout.setOrientation(LinearLayout.HORIZONTAL);
        hlayout.setWeightSum(100);
        hlayout.setLayoutParams(params);
        hlayout.setGravity(Gravity.CENTER_VERTICAL);


        textNameLabel = new TextView(Globals.activity);
        textNameLabel.setText("Type");
        textNameLabel.setLayoutParams(paramsWeight);
        textNameLabel.setId(MainActivity.generateViewId());
        textNameLabel.setGravity(Gravity.LEFT);
        textNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        hlayout.addView(textNameLabel);

        spinType = new Spinner(Globals.activity);
        spinType.setLayoutParams(paramsWeight2);
        spinType.setBackgroundResource(R.drawable.item_rounded_gray);
        hlayout.addView(spinType);
        // Type choices are the active client's tag-type keys at the moment the dialog opens.
        ArrayList<String> arTypes = new ArrayList<>(objServer.GetActiveClient().mapTagTypes.keySet());
        SpinnerAdapter adapter2 = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, arTypes);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinType.setAdapter(adapter2);
        // On a type change, swaps arCafs for that type's fields.
        spinType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // Needed when the new type has no fields: RefreshCafs is skipped then, so only
                // this removal takes the old fields off the screen. It must run before arCafs is
                // reassigned.
                if (arCafs != null) {
                    for (int i = 0; i < arCafs.size(); i++) {
                        View view = arCafs.get(i).GetLayoutField();
                        if (view != null)
                            dialogLayout.removeView(view);
                    }
                }

                arCafs = objServer.GetActiveClient().mapTagTypes.get(spinType.getSelectedItem().toString());
                if (arCafs != null) {
                    for (CustomAuditField caf : arCafs)
                        caf.bBiggerMargins = true;
                    // The rebuild also adds tagInfo.arTagCafs after the type fields, since arCafs
                    // is now a different list.
                    RefreshCafs();
                } else
                    arCafs = new ArrayList<>();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        arViews.add(hlayout);


        hlayout = new LinearLayout(Globals.activity);
        hlayout.setOrientation(LinearLayout.HORIZONTAL);
        hlayout.setWeightSum(100);
        hlayout.setLayoutParams(params);
        hlayout.setGravity(Gravity.CENTER_VERTICAL);


        textNameLabel = new TextView(Globals.activity);
        // The object row's label depends on the system type; only the text differs.
        if (Globals.GetSystemType() == Globals.eSystemTypes.AGSOne)
            textNameLabel.setText("Task");
        else
            textNameLabel.setText("Location");

        textNameLabel.setLayoutParams(paramsWeight);
        textNameLabel.setId(MainActivity.generateViewId());
        textNameLabel.setGravity(Gravity.LEFT);
        textNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        hlayout.addView(textNameLabel);

        spinObject = new Spinner(Globals.activity);
        spinObject.setBackgroundResource(R.drawable.item_rounded_gray);
        spinObject.setLayoutParams(paramsWeight2);

        // Each object pick rebuilds the location and region rows.
        spinObject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                OnObjectSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        hlayout.addView(spinObject);

        // Starts with the first client's objects, matching the customer spinner's initial position
        // 0.
        SpinnerAdapter adapter3 = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, objServer.GetObjectsByClient(objServer.arClients[0].nId));
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinObject.setAdapter(adapter3);


        arViews.add(hlayout);


        // The initial location row is shown only if the first object of the first client has
        // custom locations; OnObjectSelected later refills, drops or rebuilds it.
        if (objServer.arClients[0].arObjects[0].mapCustomLocation != null) {
            layoutFieldLoc = new LinearLayout(Globals.activity);
            layoutFieldLoc.setOrientation(LinearLayout.HORIZONTAL);
            layoutFieldLoc.setWeightSum(100);
            layoutFieldLoc.setLayoutParams(params);
            layoutFieldLoc.setGravity(Gravity.CENTER_VERTICAL);


            textNameLabel = new TextView(Globals.activity);
            textNameLabel.setText("Location");
            textNameLabel.setLayoutParams(paramsWeight);
            textNameLabel.setId(MainActivity.generateViewId());
            textNameLabel.setGravity(Gravity.LEFT);
            textNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

            layoutFieldLoc.addView(textNameLabel);


            spinLocation = new Spinner(Globals.activity);
            spinLocation.setLayoutParams(paramsWeight2);
            spinLocation.setBackgroundResource(R.drawable.item_rounded_gray);
            layoutFieldLoc.addView(spinLocation);


            // Spinner text is the map's values; the save handler maps the chosen text back to its
            // key.
            SpinnerAdapter adapter4 = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, objServer.arClients[0].arObjects[0].mapCustomLocation.values().toArray(new String[objServer.arClients[0].arObjects[0].mapCustomLocation.size()]));
            adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinLocation.setAdapter(adapter4);

            arViews.add(layoutFieldLoc);
        }


        if (!objServer.GetActiveClient().mapClientConfig.containsKey("register_only_customer_to_tag"))
            arCafs = objServer.tagInfo.arTagCafs;
        // arCafs is the same list as tagInfo.arTagCafs here, so RefreshCafs shows the stored
        // fields once; a later type selection swaps in the type's fields ahead of them.
        RefreshCafs();

        initialDialog.show();
    }


    /**
     * Rebuilds the rows that depend on the selected object, the location spinner and the region or
     * region/area dropdown, then calls RefreshCafs. Any exception is printed and the remaining
     * steps are skipped.
     */
    public void OnObjectSelected() {

        try {


            // Looks the object up by customer and object spinner positions; null leaves the rows
            // as they are.
            ObjectInfo oi = Globals.activity.objServer.GetObjectByIndex(spinClient.getSelectedItemPosition(), spinObject.getSelectedItemPosition());
            if (oi == null) {
                Globals.ShowMessage(Globals.activity, "Could not get active object!");
                return;
            }
            LinkedHashMap<Integer, String> mapLocation = oi.mapCustomLocation;
            // With no locations, the else branch drops the row from arViews; the RefreshCafs below
            // detaches it, and the next object with locations finds no parent and builds a new row
            // labelled Site.
            if (mapLocation != null) {

                // No parent means the row is not on screen, whether never built or dropped
                // earlier, so a new row and spinner are created; otherwise only the adapter
                // changes.
                if (layoutFieldLoc.getParent() == null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 10, 10, 0);

                    layoutFieldLoc = new LinearLayout(Globals.activity);
                    layoutFieldLoc.setOrientation(LinearLayout.HORIZONTAL);
                    layoutFieldLoc.setWeightSum(100);
                    layoutFieldLoc.setLayoutParams(params);
                    layoutFieldLoc.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout.LayoutParams paramsWeight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsWeight.weight = 40;

                    LinearLayout.LayoutParams paramsWeight2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsWeight2.weight = 60;

                    TextView textNameLabel = new TextView(Globals.activity);
                    textNameLabel.setText("Site");
                    textNameLabel.setLayoutParams(paramsWeight);
                    textNameLabel.setId(MainActivity.generateViewId());
                    textNameLabel.setGravity(Gravity.LEFT);
                    textNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

                    layoutFieldLoc.addView(textNameLabel);

                    spinLocation = new Spinner(Globals.activity);
                    spinLocation.setLayoutParams(paramsWeight2);
                    spinLocation.setBackgroundResource(R.drawable.item_rounded_gray);
                    layoutFieldLoc.addView(spinLocation);

                    // Appended after the existing rows, so it sits below the object row and above
                    // the region row added further down.
                    arViews.add(layoutFieldLoc);
                }

                SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, mapLocation.values().toArray(new String[mapLocation.size()]));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinLocation.setAdapter(adapter);
            } else
                arViews.remove(layoutFieldLoc);

            // Earlier region rows come out of arViews so the RefreshCafs below drops them, and the
            // fields are nulled so save reads only the row built in this call.
            if (cafMultiTargets != null && cafMultiTargets.GetLayoutField() != null) {
                arViews.remove(cafMultiTargets.GetLayoutField());
                cafMultiTargets = null;
            }
            if (cafRiskAreas != null && cafRiskAreas.GetLayoutField() != null && cafRiskAreas.GetLayoutField().getParent() != null) {
                arViews.remove(cafRiskAreas.GetLayoutField());
                cafRiskAreas = null;
            }

            // Region rows are shown only when the selected customer has region data and the
            // object's audit config lacks no_multitarget_object.
            ClientInfo ci = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()];
            if (ci.bHaveMultiTargets && ci.mapMultiTargets != null && !oi.mapAuditConfig.containsKey("no_multitarget_object")) {
                // No risk areas gives a single region dropdown in cafRiskAreas. With risk areas, a
                // region/area double dropdown goes in cafMultiTargets. The save handler reads the
                // one that was built.
                if (oi.mapRiskAreas == null) {
                    // Object-specific regions take precedence over the client's list.
                    TwoWayHashmap<Integer, String> rawData = ci.mapMultiTargets;
                    if (oi.mapMultiTargets != null)
                        rawData = oi.mapMultiTargets;
                    String label = Globals.activity.getString(R.string.Region);
                    if (ci.mapClientConfig.containsKey("MultiTargetLabel"))
                        label = ci.mapClientConfig.get("MultiTargetLabel");
                    TwoWayHashmap<Integer, String> dataWithSelect = new TwoWayHashmap<>();
                    // The placeholder gets key 0, the same value the save handler resets the ids
                    // to.
                    dataWithSelect.put(0, "--- " + Globals.activity.getString(R.string.Select) + " ---");
                    dataWithSelect.putAll(rawData);
                    cafRiskAreas = new CustomAuditField(CustomAuditField.Types.TYPE_DROPDOWN, label, dataWithSelect, false);


                    cafRiskAreas.strValueName = "TargetID";
                    cafRiskAreas.bBiggerMargins = true;
                    cafRiskAreas.contextParent = initialDialog.getContext();
                    // The view is built once here and kept in arViews, so later RefreshCafs calls
                    // re-add this same view.
                    arViews.add(cafRiskAreas.GetView(true, cafRiskAreas.GetValue(), false));
                } else {
                    TwoWayHashmap<Integer, String> data = oi.mapMultiTargets;
                    TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> dataAreas = oi.mapRiskAreas;
                    // As in the single case, object regions take precedence over the client's.
                    if (oi.mapMultiTargets == null)
                        data = ci.mapMultiTargets;
                    // Labels default to the Region and Area strings; MultiTargetLabel and
                    // AreaLabel in the client config replace them.
                    String label = Globals.activity.getString(R.string.Region);
                    String labelArea2 = Globals.activity.getString(R.string.Area);
                    if (ci.mapClientConfig.containsKey("MultiTargetLabel"))
                        label = ci.mapClientConfig.get("MultiTargetLabel");
                    if (ci.mapClientConfig.containsKey("AreaLabel"))
                        labelArea2 = ci.mapClientConfig.get("AreaLabel");
                    cafMultiTargets = new CustomAuditField(CustomAuditField.Types.DOUBLE_DROPDOWN, label, data, false);


                    TwoWayHashmap<Integer, String> dataWithSelect = TwoWayHashmap.deepCopyOriginal(data);

                    // The placeholder is added to dataWithSelect. data, which also came from the
                    // object or client, is passed to the constructor without it.
                    dataWithSelect.put(0, "--- " + Globals.activity.getString(R.string.Select) + " ---");

                    // Areas come from oi.mapRiskAreas; the region list passed here is the copy
                    // with the placeholder.
                    cafMultiTargets.InitDoubleSpinner(dataWithSelect, dataAreas, labelArea2);
                    cafMultiTargets.strValueName = "TargetID";
                    // TargetID and AreaID name the two values, which the save handler reads
                    // through GetValue and GetValue2.
                    cafMultiTargets.strValue2Name = "AreaID";
                    cafMultiTargets.bBiggerMargins = true;
                    cafMultiTargets.contextParent = initialDialog.getContext();
                    arViews.add(cafMultiTargets.GetView(true, cafMultiTargets.GetValue(), false));
                }
            }

            // Runs even when no region row was built, so removed rows leave the screen.
            RefreshCafs();
        } catch (Exception e) {
            // Any failure above, such as a spinner position with no matching client, ends here and
            // leaves the rows as far as they got.
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the dialog's main layout from scratch: tracked rows, then the current type's
     * fields, then the fields in tagInfo.arTagCafs unless it is arCafs itself. Requires arCafs to
     * be non-null.
     */
    public void RefreshCafs() {
        LinearLayout parentView = (LinearLayout) initialDialog.findViewById(R.id.mainLayout);
        // Clearing first frees every tracked view from its parent, so the same views can be added
        // again without an exception.
        parentView.removeAllViews();

        // The first view goes in at index -1, which appends; each later one is inserted at
        // childCount - 1, just above the last child. With Save first: Save; customer at 0 gives
        // customer, Save; type at 1 gives customer, type, Save.
        for (int i = 0; i < arViews.size(); i++)
            parentView.addView(arViews.get(i), parentView.getChildCount() - 1);


        for (int i = 0; i < arCafs.size(); i++) {
            // GetView is given the value left after ResetValue, so each rebuild builds the type
            // fields from that state.
            arCafs.get(i).ResetValue();
            parentView.addView(arCafs.get(i).GetView(true, arCafs.get(i).GetValue(), false), parentView.getChildCount() - 1);
        }


        // An identity check, skipped only when arCafs is the very list in tagInfo. These fields
        // get no ResetValue, and tagInfo.arTagCafs must be non-null.
        if (Globals.activity.objServer.tagInfo.arTagCafs != arCafs)
            for (int i = 0; i < Globals.activity.objServer.tagInfo.arTagCafs.size(); i++)
                parentView.addView(Globals.activity.objServer.tagInfo.arTagCafs.get(i).GetView(true, Globals.activity.objServer.tagInfo.arTagCafs.get(i).GetValue(), false), parentView.getChildCount() - 1);

    }

    /**
     * Cancels the static dialog, that is, the one from the latest Initialize.
     */
    public void Close() {
        initialDialog.cancel();
    }


}
