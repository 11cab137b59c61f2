/*
 * Holds one task group's heading, read from a JSON object, and builds a banner view for it. The
 * constructor fills in the text and the hidden flag. GetView then makes a new LinearLayout that
 * wraps a centred TextView, and keeps both in public fields, replacing any built by an earlier
 * call.
 */
package com.dsi.agsone.custom;

import URLS.URLS_2;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dsi.agsone.Globals;
import com.dsi.agsone.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomTaskGroupView {
    public String strGroupText = "";
    public boolean bHidden = false;
    public LinearLayout layTaskGroup;
    public TextView tvGroup;
    public int nGroupID = 0;

    public CustomTaskGroupView(JSONObject objGroup, int nGroupID) {
        try {
            // The ID is set before parsing, so it survives a bad JSON object. A missing key stops
            // parsing at that point, so fields after it keep their defaults: an empty text and a
            // false flag.
            this.nGroupID = nGroupID;
            strGroupText = objGroup.getString("Group");
            bHidden = objGroup.getBoolean("HiddenGroup");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public View GetView(boolean isRTL) {
        layTaskGroup = new LinearLayout(Globals.activity);
        layTaskGroup.setBackgroundDrawable(Globals.activity.getResources().getDrawable(R.drawable.group_back));

        tvGroup = new TextView(Globals.activity);
        tvGroup.setText(strGroupText);
        tvGroup.setTypeface(URLS_2.GetTypeFace(Globals.activity.getBaseContext(), true));
        if (Globals.GetSystemType() == Globals.eSystemTypes.Kamarrah)
            tvGroup.setTextColor(Globals.activity.getResources().getColor(R.color.TextColor));
        else
            tvGroup.setTextColor(Color.WHITE);
        tvGroup.setGravity(Gravity.CENTER);
        tvGroup.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        LinearLayout.LayoutParams paramsTV = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tvGroup.setLayoutParams(paramsTV);

        LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (isRTL) {
            // In RTL mode the banner is 45% of Globals.width wide instead of full width (for
            // example, 1080 gives 486), and its content is pushed to the right.
            paramsLayout = new LinearLayout.LayoutParams((int) (Globals.width * 0.45f), ViewGroup.LayoutParams.WRAP_CONTENT);
            layTaskGroup.setGravity(Gravity.RIGHT);
        }
        // These margins are raw pixels, not dp.
        paramsLayout.setMargins(10, 20, 10, 0);
        layTaskGroup.setLayoutParams(paramsLayout);
        layTaskGroup.addView(tvGroup);

        return layTaskGroup;
    }
}
