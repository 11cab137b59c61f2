/*
 * Shows a dialog with no title holding one text CustomAuditField, labelled for the bin weight,
 * with a Save button under it. Save stops without a message if CheckValue fails. Otherwise it
 * stores the value in the server's tempData under bin_weight and calls SendTagBinWeight. Save does
 * not close the dialog, so Close must be called separately to cancel it.
 */
package com.dsi.agsone.custom.Tags;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dsi.agsone.Globals;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.CustomAuditField;

public class TagEnterWeightOfTheBin {
    public Dialog initialDialog = null;
    ServerManager objServer = null;

    public void Initialize(ServerManager objSrv) {
        objServer = objSrv;
        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.empty_layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(initialDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        initialDialog.getWindow().setAttributes(lp);

        RelativeLayout ly = (RelativeLayout) initialDialog.findViewById(R.id.mainLayoutTopT);
        LinearLayout ll = new LinearLayout(Globals.activity);
        // The vertical column fills the width available to it, while the dialog window itself
        // wraps its content.
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setPadding(
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_10),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_10),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_10),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_10)
        );
        ll.setLayoutParams(llparams);
        ll.setOrientation(LinearLayout.VERTICAL);

        // A new field is built on every Initialize, so each dialog starts without a value carried
        // over from an earlier one.
        CustomAuditField cafWB = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Weight of the bin", null, true);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins((int) Globals.activity.getResources().getDimension(R.dimen.margin_10),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_10),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_10),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_10));
        // Inside the vertical column, CENTER places the button in the middle horizontally under
        // the field.
        btnParams.gravity = Gravity.CENTER;
        Button btn = new Button(Globals.activity);
        btn.setPadding(
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_10),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_10),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_10),
                (int) Globals.activity.getResources().getDimension(R.dimen.margin_10)
        );
        // The label is a fixed English string, while the CAF list dialog takes its Save text from
        // resources.
        btn.setText("Save");
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btn.setLayoutParams(btnParams);
        btn.setOnClickListener(view ->
        {
            // A failed check returns without any toast, unlike the CAF list dialog, which shows
            // the field's error text.
            if(!cafWB.CheckValue())
                return;
            // The value goes into the server's shared tempData under bin_weight before the send
            // call, replacing any earlier entry for that key.
            objServer.tempData.put("bin_weight",cafWB.GetValue());
            objServer.SendTagBinWeight();
        });

        // The field's view is built with an empty starting value and added above the Save button.
        View view = cafWB.GetView(true, "", false);
        ll.addView(view);
        ll.addView(btn);

        ly.addView(ll);

        initialDialog.show();
    }


    public void Close() {
        initialDialog.cancel();
    }
}
