/*
 * Builds and shows a dialog that lists the shared static arCafs fields and puts a Save button
 * under them. Each field draws itself through its own GetView and starts with its current value.
 * Save checks the fields in list order and stops at the first one whose CheckValue fails, showing
 * that field's label and error text as a toast. When all fields pass, Save hands the list to the
 * server's tag info, calls SendNFC_CAFs and closes the dialog. Callers fill arCafs before
 * Initialize, and Close cancels the dialog built most recently.
 */
package com.dsi.agsone.custom.Tags;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.agsone.Globals;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.CustomAuditField;

import java.util.ArrayList;

public class TagCafsAudit_Dialog
{
    public static Dialog initialDialog = null;
    /**
     * Static and shared. Initialize reads it to build the rows, and the Save handler reads it
     * again, so any change made between those two moments is what gets checked and sent.
     */
    public static ArrayList<CustomAuditField> arCafs = new ArrayList<>();
    ServerManager m_objServer;

    public void Initialize(ServerManager objServer)
    {
        m_objServer = objServer;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.task_list_layout);
        // Joining with an empty string means a null task list name shows as the text "null"
        // instead of passing null to setTitle.
        initialDialog.setTitle("" +objServer.tagInfo.strTaskListName);
        TextView title = (TextView) initialDialog.findViewById(android.R.id.title);
        title.setSingleLine(false);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

        title.setGravity(Gravity.CENTER);

        LinearLayout ll = initialDialog.findViewById(R.id.mainLayout);

        Button btn = new Button(Globals.activity);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btn.setText(Globals.activity.getResources().getString(R.string.Save));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10,10,10,10);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        btn.setLayoutParams(params);
        btn.setOnClickListener(view -> {
            // The loop returns at the first failing field, so when several fields are invalid only
            // the first one's message is shown and nothing is sent.
            for(int i = 0; i < arCafs.size(); i++)
            {
                if(!arCafs.get(i).CheckValue())
                {
                    String msg =  arCafs.get(i).strLabel+arCafs.get(i).strValueError;
                    Toast.makeText(Globals.activity, msg, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // This assigns the same list object, so the server's tag info and this class share one
            // list from here on. The server is reached through Globals.activity, not through
            // m_objServer.
            Globals.activity.objServer.tagInfo.arTagCafs = arCafs;
            Globals.activity.objServer.SendNFC_CAFs();

            Close();
        });
        // If the list is empty, the dialog shows only the Save button. Pressing it passes the
        // check loop and sends an empty list.
        if (arCafs != null) {
            for (int i = 0; i < arCafs.size(); i++) {
                // Bigger margins are set on the field object itself, so the setting stays on that
                // shared field after this dialog closes.
                arCafs.get(i).bBiggerMargins = true;
                View view = arCafs.get(i).GetView(true, arCafs.get(i).GetValue(), false);
                // Appending at getChildCount keeps the fields in list order after any views the
                // layout already holds.
                ll.addView(view,ll.getChildCount());
            }
            ll.addView(btn);
            initialDialog.show();
        }
        else
        {
            Globals.ShowMessage(Globals.activity,"No CAFs Assigned!");
        }

    }

    /**
     * Static, so the Save handler can close the dialog without an instance. Close must come after
     * Initialize, because initialDialog is null until then.
     */
    public static void Close()
    {
        initialDialog.cancel();
    }
}
