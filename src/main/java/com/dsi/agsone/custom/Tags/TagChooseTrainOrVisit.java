/*
 * Shows a dialog with no title holding Visit and Training buttons in one row. The pick is stored
 * as 1 or 2 in the server's nTagChooseTrainOrVisitResult, then the dialog closes and a toast
 * confirms it. Sizing and padding follow the same steps as the collection/wash chooser, but these
 * buttons are plain text buttons with their default background. Close cancels the dialog from the
 * latest Initialize, so it must not run before Initialize.
 */
package com.dsi.agsone.custom.Tags;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dsi.agsone.Globals;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerManager;

public class TagChooseTrainOrVisit {
    public Dialog initialDialog = null;
    ServerManager objServer = null;

    public void Initialize(ServerManager objSrv) {
        objServer = objSrv;
        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.empty_layout);

        // Only width and height change to wrap content after the theme's attributes are copied, so
        // the dialog fits its row.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(initialDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        initialDialog.getWindow().setAttributes(lp);

        RelativeLayout ly = (RelativeLayout) initialDialog.findViewById(R.id.mainLayoutTopT);
        LinearLayout ll = new LinearLayout(Globals.activity);
        // The row and both buttons share this one LayoutParams object, so margin changes here
        // affect all three.
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llparams.setMargins((int) Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_5));
        ll.setPadding(
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25)
        );
        ll.setLayoutParams(llparams);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        Button btn = new Button(Globals.activity);

        // Button labels come from string resources, while the toast texts below are fixed English
        // strings.
        btn.setText(Globals.activity.getString(R.string.Visit));

        btn.setPadding(
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25)
        );
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btn.setLayoutParams(llparams);
        btn.setOnClickListener(view ->
        {
            // Visit records 1 and Training records 2, the opposite of the order in the class name.
            objServer.nTagChooseTrainOrVisitResult = 1;

            // The toast is built on the activity context, not the dialog, so it still shows after
            // the dialog is cancelled.
            Close();
            Toast.makeText(Globals.activity, "Site Visit Start", Toast.LENGTH_SHORT).show();
        });

        Button btn2 = new Button(Globals.activity);

        btn2.setText(Globals.activity.getString(R.string.Training));
        btn2.setPadding(
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25)
        );
        btn2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btn2.setLayoutParams(llparams);

        btn2.setOnClickListener(view ->
        {
            objServer.nTagChooseTrainOrVisitResult = 2;

            Close();
            Toast.makeText(Globals.activity, "Driver Training Start", Toast.LENGTH_SHORT).show();
        });

        // Visit is added first, so it sits on the left of the horizontal row.
        ll.addView(btn);
        ll.addView(btn2);

        ly.addView(ll);

        initialDialog.show();
    }

    public void Close() {
        initialDialog.cancel();
    }
}
