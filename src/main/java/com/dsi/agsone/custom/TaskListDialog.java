/*
 * Builds and immediately shows a dialog listing the task controls of the server's tagInfo, with a
 * Save button below them that sends the task list. The controls and the dialog are kept in static
 * fields, so Close can cancel the most recent dialog without an instance, but only after
 * Initialize has run.
 */
package com.dsi.agsone.custom;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dsi.agsone.Globals;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerManager;

import java.util.ArrayList;

public class TaskListDialog {
    public static ArrayList<CustomAuditField> arCafs;
    public static Dialog initialDialog = null;
    ServerManager m_objServer;

    public void Initialize(ServerManager objServer) {
        m_objServer = objServer;
        arCafs = objServer.tagInfo.arTaskControls;
        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.setCanceledOnTouchOutside(false);

        initialDialog.setContentView(R.layout.task_list_layout);
        // The title text is the task list name; the platform title view is then set to wrap and
        // centre.
        initialDialog.setTitle("" + objServer.tagInfo.strTaskListName);
        TextView titleView = initialDialog.findViewById(android.R.id.title);
        titleView.setSingleLine(false);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout layMain = initialDialog.findViewById(R.id.mainLayout);

        Button btnSave = new Button(Globals.activity);
        btnSave.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btnSave.setText(Globals.activity.getResources().getString(R.string.Save));
        LinearLayout.LayoutParams paramsBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsBtn.setMargins(10, 10, 10, 10);

        paramsBtn.gravity = Gravity.CENTER_HORIZONTAL;
        btnSave.setLayoutParams(paramsBtn);
        // Saving goes through Globals.activity.objServer, not the manager passed in.
        btnSave.setOnClickListener(v -> Globals.activity.objServer.SendTaskList());

        for (int i = 0; i < arCafs.size(); i++) {
            // Each control is appended at the current end, in list order, showing its current
            // value; the button goes last.
            layMain.addView(arCafs.get(i).GetView(true, arCafs.get(i).GetValue(), false), layMain.getChildCount());
        }
        layMain.addView(btnSave);

        initialDialog.show();
    }

    public static void Close() {
        initialDialog.cancel();
    }
}
