/*
 * Shows a full-screen dialog listing the views of the given custom audit fields, each built from
 * its current value, with a Done button that closes it. Initialize stores the list in the static
 * arCafs field. It places a scroll view holding a vertical layout inside mainLayoutTopT and adds
 * one view per field, followed by the button. A null list shows a message instead and the dialog
 * is never displayed; an empty list shows only the button.
 */
package com.dsi.agsone.custom.Popups;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dsi.agsone.Globals;
import com.dsi.agsone.MainActivity;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.CustomAuditField;

import java.util.ArrayList;

public class ShowInfoPopup {
    ServerManager m_objServer;
    public static Dialog initialDialog;
    /**
     * Reassigned on each Initialize, including to null when null is passed.
     */
    public static ArrayList<CustomAuditField> arCafs = new ArrayList<>();

    /**
     * The parameter shadows the static field; after the next line both refer to the same list, and
     * the code below reads the parameter.
     */
    public void Initialize(final ServerManager objServer, final ArrayList<CustomAuditField> arCafs) {
        m_objServer = objServer;
        ShowInfoPopup.arCafs = arCafs;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.empty_layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the current attributes first keeps the window's other settings and changes only
        // the width and height so the dialog fills the screen.
        lp.copyFrom(initialDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        initialDialog.getWindow().setAttributes(lp);

        RelativeLayout mainLayoutTopT = (RelativeLayout) initialDialog.findViewById(R.id.mainLayoutTopT);

        ScrollView scrollView = new ScrollView(Globals.activity);
        scrollView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        mainLayoutTopT.addView(scrollView);

        // This vertical layout is the scroll view's single child, and every field view goes into
        // it so that a long list can scroll.
        LinearLayout linMain = new LinearLayout(Globals.activity);
        linMain.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        linMain.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(linMain);

        scrollView.setId(MainActivity.generateViewId());

        Button btnSure = new Button(Globals.activity);
        btnSure.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btnSure.setText(Globals.activity.getResources().getString(R.string.Done));
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llParams.setMargins(10, 10, 10, 10);
        btnSure.setLayoutParams(llParams);
        btnSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Close();
            }
        });

        if (arCafs != null) {
            for (int i = 0; i < arCafs.size(); i++) {
                // The flag is set on the caller's CustomAuditField objects and stays set after the
                // dialog closes; GetView receives the field's Value converted with toString.
                arCafs.get(i).bBiggerMargins = true;
                linMain.addView(arCafs.get(i).GetView(false, arCafs.get(i).Value.toString(), false));
            }

            // Added after the loop so the button sits below the last field.
            linMain.addView(btnSure);
            initialDialog.show();

        } else {
            // On this path initialDialog still holds the newly built dialog, unshown, so a later
            // Close would cancel that one.
            Globals.ShowMessage(Globals.activity, "No CAFs Assigned!");
        }
    }

    public static void Close() {
        // Must follow Initialize; before it, initialDialog is null and cancel throws
        // NullPointerException.
        initialDialog.cancel();
    }


}
