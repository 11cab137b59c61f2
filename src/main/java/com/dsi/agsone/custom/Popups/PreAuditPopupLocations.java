/*
 * Shows a dialog with one drop-down of the active object's custom locations and stores the id of
 * the picked location in the active audit. Initialize finds where the audit's current location
 * sits among the location ids, resets the stored id to -1 and opens the drop-down on that
 * position. The listener then writes the id of the chosen name. Confirming asks the server for the
 * questions and cancels the dialog.
 */
package com.dsi.agsone.custom.Popups;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;

import com.dsi.agsone.Globals;
import com.dsi.agsone.MainActivity;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerComm;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.GUI.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Map;

public class PreAuditPopupLocations {
    public static Dialog initialDialog;
    ServerManager m_objServer;

    private static final int SPIN_LOCATIONS = 90791;

    public void Initialize(ServerManager objServer) {
        m_objServer = objServer;

        // A tag or code that started the audit carries its location: it stays chosen.
        int nCarried = new ArrayList<>(objServer.GetActiveObject().mapCustomLocation.keySet()).indexOf(objServer.GetActiveAudit(true).nLocationsId);
        //SET MAJOR vars
        m_objServer.GetActiveAudit(true).nLocationsId = -1;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        // The title has to be removed before setContentView, as Android requires window features
        // to be requested before content is added.
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);

        initialDialog.setContentView(R.layout.pre_audit_layout);

        LinearLayout mainLinLayout = (LinearLayout) initialDialog.findViewById(R.id.mainLinLayout);
        Button btnYes = (Button) initialDialog.findViewById(R.id.btn_binYes);
        btnYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.activity.objServer.GetInfo(ServerComm.GET_QUESTIONS, false, false, 0, 0, "", false);
                Close();
            }
        });

        LayoutParams mainParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mainParams.setMargins(10, 0, 10, 0);

        // Items are the location names in the map's value order.
        SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item,
                objServer.GetActiveObject().mapCustomLocation.values().toArray(new String[objServer.GetActiveObject().mapCustomLocation.size()]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String szLoc = Globals.activity.getString(R.string.Location);

        // The starting position is the carried location's index among the map's keys, or 0 when
        // that id is not a key: keys [10, 20, 30] with id 20 give 1, and id 99 gives -1 and thus
        // 0. The -1 just stored in the audit makes this first selection register as a change.
        MainActivity.CustomField locationsField = MainActivity.GetDropDownField(-1, SPIN_LOCATIONS, null, true, Math.max(nCarried, 0), adapter, false, null, false,
                objServer.GetActiveObject().mapAuditConfig.containsKey("LocationsLabel") ? objServer.GetActiveObject().mapAuditConfig.get("LocationsLabel") : szLoc);

        locationsField.layout.setLayoutParams(mainParams);
        mainLinLayout.addView(locationsField.layout, 0);

        // Finds the first location whose name equals the selected text and stores its key; a
        // repeat of the stored id returns early, and a name with no match leaves the stored id
        // unchanged, -1 before the first pick.
        locationsField.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reacts only when the selected item's view is enabled.
                if (view.isEnabled()) {
                    Spinner spinLocations = (Spinner) initialDialog.findViewById(SPIN_LOCATIONS);
                    String szLocation = spinLocations.getSelectedItem().toString();

                    for (Map.Entry<Integer, String> pair : objServer.GetActiveObject().mapCustomLocation.entrySet()) {
                        if (szLocation.equals(pair.getValue())) {
                            if (objServer.GetActiveAudit(true).nLocationsId == pair.getKey())
                                return;
                            objServer.GetActiveAudit(true).nLocationsId = pair.getKey();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        initialDialog.show();
    }

    /**
     * Static: cancels the dialog of the latest Initialize.
     */
    public static void Close() {
        initialDialog.cancel();
    }
}
