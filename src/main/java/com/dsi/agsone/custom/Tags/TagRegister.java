/*
 * Builds and shows the modal dialog that registers a tag. In customer-only mode, set by
 * register_only_customer_to_tag in the active client's config, the tag is registered under a
 * customer alone; otherwise it also gets an object, site location, optional target and area, and a
 * tag type with its own input fields. Initialize puts the fixed rows into arViews and wires one
 * listener per spinner; each listener changes arViews, arCafs or the target pickers and then calls
 * RefreshCafs, which rebuilds the dialog's main layout from those lists. Choosing a customer makes
 * it the active client and fetches its objects through the server, and the result handler refills
 * the object spinner. Save checks arCafs, copies the chosen ids and field values into the server's
 * tagInfo and calls SendTagInfo. Each Initialize overwrites the static dialog, spinners and arCafs
 * that these handlers read.
 */
package com.dsi.agsone.custom.Tags;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class TagRegister
{
    /**
     * Set to true when the active client defines its own tag types in mapTagTypes. It is reset to
     * false on each object-list result before that check.
     */
    static boolean bCustomTagTypes = false;
    /**
     * Input fields shown below the fixed rows and checked by Save. The type listener replaces this
     * list, a client's mapTagTypes list can replace it, and in customer-only mode it is the very
     * list held in tagInfo.arTagCafs.
     */
    public static ArrayList<CustomAuditField> arCafs;

    /**
     * Created anew by each Initialize. spinObject and spinType exist only outside customer-only
     * mode, and spinLocation is only built when an object with custom locations is shown.
     */
    public static Spinner spinType, spinLocation, spinObject, spinClient;

    /**
     * Stays null in customer-only mode, because that path returns before the type row is built;
     * the Save handler and the object-result handler test it to tell the two modes apart.
     */
    RelativeLayout layoutFieldType;
    /**
     * Starts as a layout with no parent, so the object listener's getParent() check builds the
     * Site row for the first object that has custom locations.
     */
    RelativeLayout layoutFieldLoc = new RelativeLayout(Globals.activity);
    ServerManager m_objServer;
    /**
     * Fixed rows in the order RefreshCafs adds them. btnSave is added first, so it ends up last on
     * screen.
     */
    ArrayList<View> arViews;

    /**
     * Shown by Initialize and cancelled by Close; RefreshCafs finds the main layout inside it.
     */
    public static Dialog initialDialog = null;

    /**
     * Double dropdown for target and area. The object listener builds it when the client has
     * targets and the selected object has risk areas.
     */
    CustomAuditField cafMultiTargets = null;
    /**
     * Single target dropdown that is built instead when the selected object has no risk areas.
     * Save parses its value as the target id.
     */
    CustomAuditField cafRiskAreas = null;

    /**
     * Requires objServer to hold arClientNames in the same order as arClients, together with a
     * tagInfo. Outside customer-only mode the first client must have at least one object, since
     * arClients[0].arObjects[0] is read directly.
     */
    public void Initialize(ServerManager objServer)
    {
        m_objServer = objServer;
        arViews = new ArrayList<View>();
        arCafs= new ArrayList<CustomAuditField>();

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);

        initialDialog.setCanceledOnTouchOutside(false);

        initialDialog.setContentView(R.layout.tag_layout);

        initialDialog.setTitle("Register TAG # " + objServer.strTagID);

        // Uses the platform's dialog title view so a long tag id can wrap over several lines,
        // centred and sized like the other text.
        TextView title = initialDialog.findViewById(android.R.id.title);
        title.setSingleLine(false);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        title.setGravity(Gravity.CENTER);
        LinearLayout mainLayout = (LinearLayout) initialDialog.findViewById(R.id.mainLayout);

        Button btnSave = (Button) initialDialog.findViewById(R.id.btn_tagSave);
        btnSave.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btnSave.setOnClickListener(new View.OnClickListener()
        {
             @Override
             public void onClick(View v)
             {
                 // Checks each field in display order and stops at the first whose CheckValue
                 // fails, showing its label followed by its error text. Nothing is written to
                 // tagInfo in that case.
                 for(int t=0; t<arCafs.size(); t++)
                 {
                     if(!arCafs.get(t).CheckValue())
                     {
                         String msg = arCafs.get(t).strLabel + arCafs.get(t).strValueError;
                         Toast.makeText(Globals.activity, msg, Toast.LENGTH_SHORT).show();
                         return;
                     }
                 }

                 // Spinner positions index arClients directly, so the customer list must stay in
                 // the same order as arClients.
                 Globals.activity.objServer.tagInfo.strCustomerID = "" + Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].nId;
                 // Customer-only registration built no object, location or type rows, so it sends
                 // the customer and the tag's own fields.
                 if(layoutFieldType == null)
                 {
                     Globals.activity.objServer.tagInfo.arTagCafs = arCafs;
                     Globals.activity.objServer.SendTagInfo();
                     return;
                 }
                 // Indexes the chosen client's arObjects by the object spinner's position, so that
                 // array must match the order of the list that GetObjectsByClient gave the
                 // spinner.
                 Globals.activity.objServer.tagInfo.strObjectID = "" + Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].arObjects[spinObject.getSelectedItemPosition()].nId;
                 Globals.activity.objServer.tagInfo.strTagType = spinType.getSelectedItem().toString();
                 // The type is stored both as its shown name and as its position, from 0 for
                 // Vehicle to 4 for Equipment.
                 Globals.activity.objServer.tagInfo.nTagType = spinType.getSelectedItemPosition();

                 ObjectInfo selectedObject = Globals.activity.objServer.GetObjectByIDFromAll(Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].arObjects[spinObject.getSelectedItemPosition()].nId);
                 ClientInfo selectedClient = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()];

                 // Both ids are reset to 0 first, so a parse failure or a missing picker below
                 // leaves 0 rather than a value from an earlier save.
                 Globals.activity.objServer.tagInfo.nMultitargetID = 0;
                 Globals.activity.objServer.tagInfo.nRiskAreaID = 0;

                 if(selectedClient.bHaveMultiTargets && selectedClient.mapMultiTargets != null)
                 {
                     // Makes the same choice the object listener made when it built the pickers:
                     // the double dropdown when the object has risk areas, the single target
                     // dropdown otherwise.
                     if(selectedObject.mapRiskAreas != null && cafMultiTargets != null)
                     {
                         try
                         {
                             // GetValue holds the target and GetValue2 the area. If the second
                             // parse fails, the target is already set while the area stays 0, and
                             // the exception is only logged.
                             Globals.activity.objServer.tagInfo.nMultitargetID = Integer.parseInt(cafMultiTargets.GetValue());
                             Globals.activity.objServer.tagInfo.nRiskAreaID = Integer.parseInt(cafMultiTargets.GetValue2());
                         }
                         catch(Exception e)
                         {
                             e.printStackTrace();
                         }
                     }
                     else
                     {
                         try
                         {
                             // If cafRiskAreas is null or its value is not a number, the exception
                             // is caught and logged, and the target id stays 0.
                             Globals.activity.objServer.tagInfo.nMultitargetID = Integer.parseInt(cafRiskAreas.GetValue());
                         }
                         catch(Exception e)
                         {
                             e.printStackTrace();
                         }
                     }
                 }

                 // These indices follow the lists the type listener builds. Vehicle gives fleet
                 // number, registration, description and Notes; Station and Offices give Address
                 // and Notes; University gives only Notes; Equipment gives Label and Additional
                 // info. If arCafs came from the client's mapTagTypes, the same indices read
                 // whatever that list holds.
                 if(spinType.getSelectedItemPosition() == 0)
                 {
                     Globals.activity.objServer.tagInfo.strFleetNumber = arCafs.get(0).GetValue();
                     Globals.activity.objServer.tagInfo.strRegistrationNumber = arCafs.get(1).GetValue();
                     Globals.activity.objServer.tagInfo.strVehicleDescription = arCafs.get(2).GetValue();
                     Globals.activity.objServer.tagInfo.strNotes = arCafs.get(3).GetValue();
                 }
                 else
                 {
                     // Every type except Vehicle needs location services. When they are off, the
                     // settings prompt is shown and nothing is sent, but the ids already written
                     // to tagInfo above remain.
                     if(!Globals.activity.gps.canGetLocation())
                     {
                         Globals.activity.gps.showSettingsAlert();
                         return;
                     }


                     // This is deliberately not chained with the next check: positions 1 and 2
                     // pass it and then match neither 3 nor 4.
                     if (spinType.getSelectedItemPosition() == 1 ||
                             spinType.getSelectedItemPosition() == 2) {
                         Globals.activity.objServer.tagInfo.strAddress = arCafs.get(0).GetValue();
                         Globals.activity.objServer.tagInfo.strNotes = arCafs.get(1).GetValue();
                     }
                     if (spinType.getSelectedItemPosition() == 3) {
                         Globals.activity.objServer.tagInfo.strNotes = arCafs.get(0).GetValue();
                     } else if (spinType.getSelectedItemPosition() == 4) {
                         Globals.activity.objServer.tagInfo.strLabel = arCafs.get(0).GetValue();
                         Globals.activity.objServer.tagInfo.strAdditionalInfo = arCafs.get(1).GetValue();
                     }
                 }

                 // Looks up the same object again by the id used for selectedObject.
                 LinkedHashMap<Integer, String> selObjectLocation = Globals.activity.objServer.GetObjectByIDFromAll(Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].arObjects[spinObject.getSelectedItemPosition()].nId).mapCustomLocation;
                 if(selObjectLocation != null)
                 {
                     String selItem = spinLocation.getSelectedItem().toString();
                     // Maps the shown site name back to its key. With duplicate names, the first
                     // entry in insertion order wins; with no match, nLocationID keeps whatever it
                     // held before.
                     for (Map.Entry<Integer, String> entry : selObjectLocation.entrySet())
                     {
                         if (selItem.equals(entry.getValue()))
                         {
                             Globals.activity.objServer.tagInfo.nLocationID = entry.getKey();
                             break;
                         }
                     }
                 }

                // After this assignment tagInfo.arTagCafs and arCafs are one list, so later
                // RefreshCafs calls add those fields only once.
                Globals.activity.objServer.tagInfo.arTagCafs = arCafs;
                Globals.activity.objServer.SendTagInfo();
             }
        });
        arViews.add(btnSave);

        // Sets the column unit for every row: the label is 20% of Globals.width and the value is
        // twice that. For example, a width of 1000 gives a 200 label and a 400 spinner.
        int selectWidth = (int)(Globals.width * 0.2f);

        // This single params object is set on the customer, object, first location and type rows,
        // so a change to it affects all of them.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 10, 10, 0);

        final RelativeLayout layoutFieldClient = new RelativeLayout(Globals.activity);
        layoutFieldClient.setLayoutParams(lp);

        RelativeLayout.LayoutParams lpLabel = new RelativeLayout.LayoutParams(selectWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpLabel.setMargins(10, 10, 10, 0);

        TextView txtLabelName = new TextView(Globals.activity);
        txtLabelName.setText("Customer");
        txtLabelName.setLayoutParams(lpLabel);
        txtLabelName.setId(MainActivity.generateViewId());
        txtLabelName.setGravity(Gravity.LEFT);
        txtLabelName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

        layoutFieldClient.addView(txtLabelName);

        RelativeLayout.LayoutParams lpValue = new RelativeLayout.LayoutParams(selectWidth * 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpValue.setMargins(10, 10, 10, 0);
        // Places the spinner to the right of the label on the same baseline. These rules resolve
        // through the label's generated id, so setId must come before them.
        lpValue.addRule(RelativeLayout.ALIGN_BASELINE, txtLabelName.getId());
        lpValue.addRule(RelativeLayout.RIGHT_OF, txtLabelName.getId());

        spinClient= new Spinner(Globals.activity);
        SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, objServer.arClientNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinClient.setLayoutParams(lpValue);

        spinClient.setBackgroundResource(R.drawable.item_rounded_gray);

        layoutFieldClient.addView(spinClient);
        spinClient.setAdapter(adapter);

        // Each customer choice, including the spinner's first report after layout, makes that
        // client active and requests its objects. The Handler is created inside the listener on
        // the UI thread, so its results arrive on that thread.
        spinClient.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Handler mHandler = new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        // result of GetClientObjectsExternal
                        if(msg.what == ServerComm.EXTERNAL_GET_OBJECTS)
                        {
                            // Without an OK result, the else branch below shows the last error and
                            // reports the exception under "LOG_IN".
                            if(objServer.isResultOK())
                            {
                                // Customer-only registration has no object or type rows to fill.
                                if(layoutFieldType == null)
                                    return;
                                int selObjID;
                                // Replaces the object list with the chosen client's objects.
                                SpinnerAdapter adapterObjects = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, objServer.GetObjectsByClient(objServer.arClients[spinClient.getSelectedItemPosition()].nId));
                                adapterObjects.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinObject.setAdapter(adapterObjects);

                                // When nfc_scan_audit_object_id is in the client config, that
                                // object is preselected by its nTreeIndex, and its row is made
                                // INVISIBLE, which keeps the row's space. Without the key the row
                                // is shown again. The value must parse as an int.
                                if(objServer.arClients[spinClient.getSelectedItemPosition()].mapClientConfig.containsKey("nfc_scan_audit_object_id"))
                                {
                                    selObjID = Integer.parseInt(objServer.arClients[spinClient.getSelectedItemPosition()].mapClientConfig.get("nfc_scan_audit_object_id"));
                                    if(objServer.GetObjectByID(selObjID) != null)
                                    {
                                        spinObject.setSelection(objServer.GetObjectByID(selObjID).nTreeIndex);
                                        if(spinObject.getParent() != null)
                                        {
                                            if(arViews.contains(spinObject.getParent()))
                                            {
                                                ((ViewGroup)spinObject.getParent()).setVisibility(View.INVISIBLE); // hide spinner(s) if config nfc_scan_audit_object_id found
                                            }
                                        }
                                    }
                                    else
                                        Globals.ShowMessage(Globals.activity, "nfc_scan_audit_object_id Object not found");
                                }
                                else if(spinObject.getParent() != null && arViews.contains(spinObject.getParent()))
                                {
                                    ((ViewGroup)spinObject.getParent()).setVisibility(View.VISIBLE);
                                }

                                // A client without mapTagTypes leaves the built-in type fields as
                                // they are.
                                bCustomTagTypes = false;
                                ClientInfo activeClient = objServer.GetActiveClient();
                                if(activeClient.mapTagTypes != null) //check if custom types are defined
                                {
                                    bCustomTagTypes = true;

                                    // The type row and the current field views are detached before
                                    // arCafs is swapped for the client's list for the selected
                                    // type name, for example "Vehicle".
                                    if (layoutFieldType.getParent() != null) //remove spinner
                                        mainLayout.removeView(layoutFieldType);

                                    if (arCafs != null)
                                    {
                                        for(int t=0; t<arCafs.size(); t++)
                                        {
                                            View v = arCafs.get(t).GetLayoutField();
                                            if (v != null)
                                                mainLayout.removeView(v);
                                        }
                                    }

                                    arCafs = activeClient.mapTagTypes.get(spinType.getSelectedItem().toString());
                                    // When the map holds no list under that name, arCafs becomes
                                    // null and the layout is not rebuilt here.
                                    if(arCafs != null)
                                    {
                                        for(CustomAuditField cafFields:arCafs)
                                        {
                                            // These flags are set on the client's own list
                                            // objects, so they persist into later dialogs for the
                                            // same client.
                                            cafFields.bBiggerMargins = true;
                                        }

                                        RefreshCafs();
                                    }
                                }
                            }
                            else
                            {
                                Toast.makeText(Globals.activity, "Operation failed!" + "\r\n" + objServer.GetLastError(), Toast.LENGTH_LONG).show();
                                objServer.SendError("LOG_IN", objServer.GetLastException());
                            }
                        }
                    }
                };
                // The client is made active before the request, because the result handler reads
                // GetActiveClient for its tag types.
                Globals.activity.objServer.SetActiveClient(spinClient.getSelectedItemPosition());
                objServer.GetClientObjectsExternal(mHandler);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        arViews.add(layoutFieldClient);


        // Customer-only mode shows the customer row plus the tag's own fields, then returns before
        // the object, location and type rows exist. This leaves layoutFieldType null and the
        // dialog at its default window size.
        if(objServer.GetActiveClient().mapClientConfig.containsKey("register_only_customer_to_tag"))
        {
            // Makes arCafs the same list as tagInfo.arTagCafs, so RefreshCafs adds those fields
            // once and Save checks them. The tag list must be non-null here.
            arCafs = objServer.tagInfo.arTagCafs;
            RefreshCafs();
            initialDialog.show();
            return;
        }
        else // register Location
        {
            // Object row; it sits after the customer row in arViews.
            final RelativeLayout layoutFieldObject = new RelativeLayout(Globals.activity);
            layoutFieldObject.setLayoutParams(lp);

            RelativeLayout.LayoutParams lpLabel2 = new RelativeLayout.LayoutParams(selectWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpLabel2.setMargins(10, 10, 10, 0);

            TextView txtLabelName2 = new TextView(Globals.activity);
            txtLabelName2.setText("Location");
            txtLabelName2.setLayoutParams(lpLabel2);
            txtLabelName2.setId(MainActivity.generateViewId());
            txtLabelName2.setGravity(Gravity.LEFT);
            txtLabelName2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);


            layoutFieldObject.addView(txtLabelName2);

            RelativeLayout.LayoutParams lpValue2 = new RelativeLayout.LayoutParams(selectWidth * 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpValue2.setMargins(10, 10, 10, 0);
            lpValue2.addRule(RelativeLayout.ALIGN_BASELINE, txtLabelName2.getId());
            lpValue2.addRule(RelativeLayout.RIGHT_OF, txtLabelName2.getId());

            spinObject = new Spinner(Globals.activity);
            spinObject.setBackgroundResource(R.drawable.item_rounded_gray);
            spinObject.setLayoutParams(lpValue2);

            spinObject.setBackgroundResource(R.drawable.item_rounded_gray);
            // On each object choice, rebuilds the optional Site row and the target pickers in
            // arViews, then the whole layout. Any exception is logged and skips RefreshCafs, so
            // the screen keeps its previous layout while arViews may be partly changed.
            spinObject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    try
                    {
                        ObjectInfo selectedObject = Globals.activity.objServer.GetObjectByIDFromAll(Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()].arObjects[spinObject.getSelectedItemPosition()].nId);

                        LinkedHashMap<Integer, String> selObjectLocation = selectedObject.mapCustomLocation;
                        if (selObjectLocation != null) {
                            // The Site row is built once and reused while it is on screen. Once it
                            // has been dropped from arViews, the next RefreshCafs leaves it
                            // without a parent, so a later object with locations gets a fresh row
                            // and spinner.
                            if (layoutFieldLoc.getParent() == null) {
                                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                lp2.setMargins(10, 10, 10, 0);

                                layoutFieldLoc = new RelativeLayout(Globals.activity);
                                layoutFieldLoc.setLayoutParams(lp2);

                                int selectWidth = (int) (Globals.width * 0.2f);

                                RelativeLayout.LayoutParams lp2Label = new RelativeLayout.LayoutParams(selectWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                lp2Label.setMargins(10, 10, 10, 0);

                                TextView txtLabel = new TextView(Globals.activity);
                                txtLabel.setText("Site");
                                txtLabel.setLayoutParams(lp2Label);
                                txtLabel.setId(MainActivity.generateViewId());
                                txtLabel.setGravity(Gravity.LEFT);
                                txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);


                                layoutFieldLoc.addView(txtLabel);

                                RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(selectWidth * 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                lp3.setMargins(10, 10, 10, 0);
                                lp3.addRule(RelativeLayout.ALIGN_BASELINE, txtLabel.getId());
                                lp3.addRule(RelativeLayout.RIGHT_OF, txtLabel.getId());

                                spinLocation = new Spinner(Globals.activity);
                                spinLocation.setLayoutParams(lp3);

                                spinLocation.setBackgroundResource(R.drawable.item_rounded_gray);
                                layoutFieldLoc.addView(spinLocation);

                                // Appending puts the Site row after the rows already in arViews,
                                // for example below the Type row when it first appears after a
                                // change of object.
                                arViews.add(layoutFieldLoc);
                            }

                            // Entries are the location names in the map's insertion order; Save
                            // maps the chosen name back to its key.
                            SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, selObjectLocation.values().toArray(new String[selObjectLocation.size()]));
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            spinLocation.setAdapter(adapter);
                        } else {
                            // Removing a row that is not in arViews changes nothing.
                            arViews.remove(layoutFieldLoc);
                        }
                        // Old pickers are dropped from arViews only while their view is on screen,
                        // and the field is then cleared; new ones are built below.
                        if (cafMultiTargets != null) {
                            if (cafMultiTargets.GetLayoutField() != null) {
                                if (cafMultiTargets.GetLayoutField().getParent() != null) {
                                    arViews.remove(cafMultiTargets.GetLayoutField());
                                    cafMultiTargets = null;
                                }
                            }
                        }
                        if (cafRiskAreas != null) {
                            if (cafRiskAreas.GetLayoutField() != null) {
                                if (cafRiskAreas.GetLayoutField().getParent() != null) {
                                    arViews.remove(cafRiskAreas.GetLayoutField());
                                    cafRiskAreas = null;
                                }
                            }
                        }


                        ClientInfo selectedClient = Globals.activity.objServer.arClients[spinClient.getSelectedItemPosition()];
                        // Targets appear only when the client has bHaveMultiTargets and a target
                        // map. Objects with risk areas get the target-and-area double dropdown;
                        // other objects get a single target dropdown.
                        if (selectedClient.bHaveMultiTargets && selectedClient.mapMultiTargets != null) {
                            if (selectedObject.mapRiskAreas != null) {
                                TwoWayHashmap<Integer, String> mapMultiTargets = selectedObject.mapMultiTargets;
                                // An object without its own targets uses the client's.
                                if (mapMultiTargets == null)
                                    mapMultiTargets = selectedClient.mapMultiTargets;
                                // The label comes from MultiTargetLabel in the client config, or
                                // the Region string when that key is absent.
                                String strMultiTargets = Globals.activity.getString(R.string.Region);
                                if (selectedClient.mapClientConfig.containsKey("MultiTargetLabel"))
                                    strMultiTargets = selectedClient.mapClientConfig.get("MultiTargetLabel");

                                String strRiskAreas = Globals.activity.getString(R.string.Area);
                                if (selectedClient.mapClientConfig.containsKey("AreaLabel"))
                                    strRiskAreas = selectedClient.mapClientConfig.get("AreaLabel");

                                cafMultiTargets = new CustomAuditField(CustomAuditField.Types.DOUBLE_DROPDOWN, strMultiTargets, mapMultiTargets, false);

                                // Adds a placeholder entry under key 0, labelled with the Select
                                // string, ahead of the targets.
                                TwoWayHashmap<Integer, String> arTargets = new TwoWayHashmap<Integer, String>();
                                arTargets.put(0, "--- " + Globals.activity.getString(R.string.Select) + " ---");
                                arTargets.putAll(mapMultiTargets);

                                // Areas come from the object's mapRiskAreas and are labelled by
                                // AreaLabel from the client config, or by the Area string.
                                cafMultiTargets.InitDoubleSpinner(arTargets, selectedObject.mapRiskAreas, strRiskAreas);
                                cafMultiTargets.strValueName = "TargetID";
                                cafMultiTargets.strValue2Name = "AreaID";
                                cafMultiTargets.bBiggerMargins = true;
                                cafMultiTargets.contextParent = initialDialog.getContext();

                                // The view is built with the field's current value and appended
                                // after the rows already in arViews.
                                arViews.add(cafMultiTargets.GetView(true, cafMultiTargets.GetValue(), false));
                            } else {
                                TwoWayHashmap<Integer, String> mapMultiTargets = selectedClient.mapMultiTargets;
                                if (selectedObject.mapMultiTargets != null)
                                    mapMultiTargets = selectedClient.mapMultiTargets; // todo : remove this

                                String strMultiTargets = Globals.activity.getString(R.string.Region);
                                if (selectedClient.mapClientConfig.containsKey("MultiTargetLabel"))
                                    strMultiTargets = selectedClient.mapClientConfig.get("MultiTargetLabel");

                                TwoWayHashmap<Integer, String> arTargets = new TwoWayHashmap<Integer, String>();
                                arTargets.put(0, "--- " + Globals.activity.getString(R.string.Select) + " ---");
                                arTargets.putAll(mapMultiTargets);

                                // The single dropdown lists the client's targets under the
                                // MultiTargetLabel or Region label, with the same key 0
                                // placeholder first.
                                cafRiskAreas = new CustomAuditField(CustomAuditField.Types.TYPE_DROPDOWN, strMultiTargets, arTargets, false);
                                cafRiskAreas.strValueName = "TargetID";
                                cafRiskAreas.bBiggerMargins = true;
                                cafRiskAreas.contextParent = initialDialog.getContext();
                                arViews.add(cafRiskAreas.GetView(true, cafRiskAreas.GetValue(), false));
                            }
                        }

                        RefreshCafs();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });


            layoutFieldObject.addView(spinObject);
            // objects of the first client
            SpinnerAdapter adapterObjects = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, objServer.GetObjectsByClient(objServer.arClients[0].nId));
            adapterObjects.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinObject.setAdapter(adapterObjects);
            arViews.add(layoutFieldObject);

            // Builds a Location row up front only when the first client's first object has custom
            // locations. The object listener later builds or drops its own Site row.
            if (objServer.arClients[0].arObjects[0].mapCustomLocation != null) {
                layoutFieldLoc = new RelativeLayout(Globals.activity);
                layoutFieldLoc.setLayoutParams(lp);

                RelativeLayout.LayoutParams lpLabel3 = new RelativeLayout.LayoutParams(selectWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpLabel3.setMargins(10, 10, 10, 0);

                TextView txtLabePropName3 = new TextView(Globals.activity);
                txtLabePropName3.setText("Location");
                txtLabePropName3.setLayoutParams(lpLabel3);
                txtLabePropName3.setId(MainActivity.generateViewId());
                txtLabePropName3.setGravity(Gravity.LEFT);
                txtLabePropName3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

                layoutFieldLoc.addView(txtLabePropName3);

                RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(selectWidth * 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp3.setMargins(10, 10, 10, 0);
                lp3.addRule(RelativeLayout.ALIGN_BASELINE, txtLabePropName3.getId());
                lp3.addRule(RelativeLayout.RIGHT_OF, txtLabePropName3.getId());

                spinLocation = new Spinner(Globals.activity);
                spinLocation.setLayoutParams(lp3);

                spinLocation.setBackgroundResource(R.drawable.item_rounded_gray);
                layoutFieldLoc.addView(spinLocation);

                // Entries are the location names of that first object, in insertion order.
                SpinnerAdapter adapter2 = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, objServer.arClients[0].arObjects[0].mapCustomLocation.values().toArray(new String[objServer.arClients[0].arObjects[0].mapCustomLocation.size()]));
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinLocation.setAdapter(adapter2);
                arViews.add(layoutFieldLoc);
            }
        }

        // Built after the object and location rows, so at this point it is the last fixed row in
        // arViews, before any rows the object listener appends.
        layoutFieldType = new RelativeLayout(Globals.activity);
        layoutFieldType.setLayoutParams(lp);

        RelativeLayout.LayoutParams lpLabel1 = new RelativeLayout.LayoutParams(selectWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpLabel1.setMargins(10, 10, 10, 0);

        TextView txtLabelPropName1 = new TextView(Globals.activity);
        txtLabelPropName1.setText("Type");
        txtLabelPropName1.setLayoutParams(lpLabel1);
        txtLabelPropName1.setId(MainActivity.generateViewId());
        txtLabelPropName1.setGravity(Gravity.LEFT);
        txtLabelPropName1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

        layoutFieldType.addView(txtLabelPropName1);

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(selectWidth * 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.setMargins(10, 10, 10, 0);
        lp1.addRule(RelativeLayout.ALIGN_BASELINE, txtLabelPropName1.getId());
        lp1.addRule(RelativeLayout.RIGHT_OF, txtLabelPropName1.getId());

        spinType = new Spinner(Globals.activity);
        spinType.setLayoutParams(lp1);

        spinType.setBackgroundResource(R.drawable.item_rounded_gray);
        layoutFieldType.addView(spinType);

        // This order fixes the positions that Save and the type listener use: 0 Vehicle, 1
        // Station, 2 Offices, 3 University, 4 Equipment.
        ArrayList<String> arTypes = new ArrayList<String>();
        arTypes.add("Vehicle");
        arTypes.add("Station");
        arTypes.add("Offices");
        arTypes.add("University");
        arTypes.add("Equipment");

        SpinnerAdapter typeAdapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, arTypes);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinType.setAdapter(typeAdapter);
        // Each type choice empties both field lists, builds the fields for that type and redraws
        // the layout. Save then reads those fields back by index.
        spinType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                int nTagType = spinType.getSelectedItemPosition();

                // arCafs is replaced, not emptied in place, as it may be a list of the client's
                // mapTagTypes. The tag's list is emptied in place, so any other holder of it sees
                // it empty as well.
                if(arCafs != null)
                {
                    for(int t = 0; t < arCafs.size(); t++)
                    {
                        View v = arCafs.get(t).GetLayoutField();
                        if(v != null)
                            mainLayout.removeView(v);
                    }
                    arCafs = new ArrayList<CustomAuditField>();
                }
                else
                    arCafs = new ArrayList<CustomAuditField>();

                if(objServer.tagInfo.arTagCafs != null)
                {
                    for(int t = 0; t < objServer.tagInfo.arTagCafs.size(); t++)
                    {
                        View v = objServer.tagInfo.arTagCafs.get(t).GetLayoutField();
                        if(v != null)
                            mainLayout.removeView(v);
                    }
                    objServer.tagInfo.arTagCafs.clear();
                }
                else
                    objServer.tagInfo.arTagCafs = new ArrayList<CustomAuditField>();

                // The resulting field counts are Vehicle 4, Station 2, Offices 2, University 1
                // (only Notes is added) and Equipment 2, which match the indices Save reads.
                if(nTagType == 0) // vehicle
                {
                    CustomAuditField cafFleetNumber = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Fleet number", null, true);
                    cafFleetNumber.bBiggerMargins = true;

                    CustomAuditField cafRegistration = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Registration Number", null, true);
                    cafRegistration.bBiggerMargins = true;

                    CustomAuditField cafDescription = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Vehicle description", null, true);
                    cafDescription.bBiggerMargins = true;

                    arCafs.add(cafFleetNumber);
                    arCafs.add(cafRegistration);
                    arCafs.add(cafDescription);
                }
                else if(nTagType == 1) // station
                {
                    CustomAuditField cafAddress = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Address", null, false);
                    cafAddress.bBiggerMargins = true;

                    arCafs.add(cafAddress);
                }
                else if(nTagType == 2) // offices
                {
                    CustomAuditField cafAddress = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Address", null, false);
                    cafAddress.bBiggerMargins = true;

                    arCafs.add(cafAddress);
                }
                else if(nTagType == 3) // University
                {
                    CustomAuditField cafInfo = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Additional info", null, true);
                    cafInfo.bBiggerMargins = true;

                    CustomAuditField cafInfo2 = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Additional info", null, true);
                    cafInfo2.bBiggerMargins = true;
                }
                else if(nTagType == 4) // Equipment
                {
                    CustomAuditField cafLabel = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Label", null, true);
                    cafLabel.bBiggerMargins = true;

                    CustomAuditField cafInfo = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Additional info", null, true);
                    cafInfo.bBiggerMargins = true;

                    arCafs.add(cafLabel);
                    arCafs.add(cafInfo);
                }

                // Notes is appended last, so it sits at index 3 for Vehicle, 1 for Station and
                // Offices, and 0 for University.
                if(nTagType != 4) // not equipment
                {
                    CustomAuditField cafNotes = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Notes", null, false);
                    cafNotes.bBiggerMargins = true;

                    arCafs.add(cafNotes);
                }

                RefreshCafs();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        arViews.add(layoutFieldType);

        // First full build of the layout. arCafs is still the empty list from above, and
        // tagInfo.arTagCafs must be non-null for RefreshCafs.
        RefreshCafs();

        // Sets the width to 3.1 columns: with Globals.width 1000, that is 200 * 3.1 = 620 pixels.
        // The height wraps the content, and the attributes are applied after show().
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(initialDialog.getWindow().getAttributes());

        wmlp.width = (int)(selectWidth * 3.1f);
        wmlp.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        initialDialog.show();
        initialDialog.getWindow().setAttributes(wmlp);

    }

    /**
     * Rebuilds the layout from arViews, then arCafs, then tagInfo.arTagCafs unless it is arCafs
     * itself. Expects arCafs and tagInfo.arTagCafs to be non-null.
     */
    public void RefreshCafs()
    {
        // Requires Initialize to have created initialDialog first.
        LinearLayout mainLayout = (LinearLayout) initialDialog.findViewById(R.id.mainLayout);
        // Clearing every child first lets the same View objects be added again, since a View can
        // only have one parent.
        mainLayout.removeAllViews();

        // Inserting at childCount - 1 keeps the first view last. A goes in at -1, which is the
        // end; B goes in at 0, before A; C goes in at 1, before A, giving B, C, A. With btnSave
        // first in arViews, the save button stays at the bottom and the other views keep their
        // order above it.
        for(int t=0; t<arViews.size(); t++)
            mainLayout.addView(arViews.get(t), mainLayout.getChildCount() - 1);

        for(int t=0; t<arCafs.size(); t++)
            mainLayout.addView(arCafs.get(t).GetView(true, arCafs.get(t).GetValue(), false), mainLayout.getChildCount() - 1);

        // Without this identity check, the same field views would be added twice when both names
        // refer to one list, and the second add fails because each View has a single parent.
        if(Globals.activity.objServer.tagInfo.arTagCafs != arCafs)
            for(int t=0; t<Globals.activity.objServer.tagInfo.arTagCafs.size(); t++)
                mainLayout.addView(Globals.activity.objServer.tagInfo.arTagCafs.get(t).GetView(true, Globals.activity.objServer.tagInfo.arTagCafs.get(t).GetValue(), false), mainLayout.getChildCount() - 1);

    }

    public void Close()
    {
        // Cancels the dialog created by the last Initialize, which must have run first.
        initialDialog.cancel();
    }
}
