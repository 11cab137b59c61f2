/*
 * Shows a dialog with no title, sized to its content, holding two icon buttons side by side:
 * Collection and Wash. The choice is written to the server's nTagChooseCollectionOrWashResult as 1
 * or 2, and the dialog closes. Collection then opens a new TagEnterWeightOfTheBin, kept in
 * Globals, to capture the bin weight. Wash only shows a toast. Close cancels the dialog from the
 * latest Initialize call.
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

public class TagChooseCollectionOrWash {
    public Dialog initialDialog = null;
    ServerManager objServer = null;

    public void Initialize(ServerManager objSrv) {
        objServer = objSrv;
        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.empty_layout);

        // The window's current attributes are copied first so the theme's other settings stay in
        // place. Only width and height change to wrap content, so the dialog fits its row of
        // buttons.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(initialDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        initialDialog.getWindow().setAttributes(lp);

        RelativeLayout ly = (RelativeLayout) initialDialog.findViewById(R.id.mainLayoutTopT);
        LinearLayout ll = new LinearLayout(Globals.activity);
        // The row and both buttons share this one LayoutParams object, so changing these margins
        // moves all three.
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llparams.setMargins((int) Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_5));
        // getDimension returns pixels as a float and the int cast drops the fraction; for example,
        // 12.75 px becomes 12.
        ll.setPadding(
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_25)
        );
        ll.setLayoutParams(llparams);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        Button btn = new Button(Globals.activity);
        // With the background removed, only the icon and label draw, not a standard button frame.
        btn.setBackground(null);
        // A drawable only in the top slot places the icon above the label text.
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.collection, 0, 0);
        btn.setText("Collection");
        btn.setTextColor(Globals.activity.getColor(R.color.SubMenuItemColor));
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
            // Value 1 marks Collection. The choice is kept only on the server object, because
            // Initialize returns nothing.
            objServer.nTagChooseCollectionOrWashResult = 1;

            Close();
            // A new weight dialog replaces whatever Globals held, so later calls through
            // Globals.objEnterWeightOfTheBin reach this one.
            Globals.objEnterWeightOfTheBin = new TagEnterWeightOfTheBin();
            Globals.objEnterWeightOfTheBin.Initialize(objServer);
        });

        Button btn2 = new Button(Globals.activity);
        btn2.setBackground(null);
        btn2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.washing, 0, 0);
        btn2.setTextColor(Globals.activity.getColor(R.color.SubMenuItemColor));
        btn2.setText("Wash");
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
            // Value 2 marks Wash. Unlike Collection, no follow-up dialog opens, only a
            // confirmation toast.
            objServer.nTagChooseCollectionOrWashResult = 2;

            Close();
            Toast.makeText(Globals.activity, "Bin wash started!", Toast.LENGTH_SHORT).show();
        });

        ll.addView(btn);
        ll.addView(btn2);

        // The horizontal row is the only view this code adds to the RelativeLayout from
        // empty_layout.
        ly.addView(ll);

        initialDialog.show();
    }

    public void Close() {
        initialDialog.cancel();
    }
}
