/*
 * At the end of an activity, asks whether all tasks were completed. The wording depends on whether
 * the system type is Cordant. The answer becomes a JSON array in the server's tagInfo.arAnswers,
 * which is then sent with SendTagQueryResult. Yes sends one answered question at once. No opens a
 * second dialog, which cannot be cancelled, asking whether a supervisor was told and for a reason.
 * Its Done button sends three entries: the first question answered No, the supervisor answer, and
 * the comment. nAuditResult records which branch ran, and Close cancels the negative dialog only
 * when it is 0, because the alert's own buttons already dismiss it.
 */
package com.dsi.agsone.custom.Tags;

import android.app.AlertDialog;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dsi.agsone.Globals;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.GUI.EditText_Ext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagEndActivityQuestions {
    /**
     * Static so the Done handler, built inside the static ShowNegativeScreen, can read the typed
     * reason.
     */
    public static EditText Comment;
    public static Dialog NegativeDialog;
    static ServerManager m_objServer;
    /**
     * Set to 1 by Yes and to 0 by Done. The No button leaves it alone, so it keeps its earlier
     * value until Done is pressed.
     */
    public static int nAuditResult;

    public void Initialize(ServerManager objSrv)
    {
        m_objServer = objSrv;

        AlertDialog.Builder builder = new AlertDialog.Builder(Globals.activity);
        builder.setTitle("");
        // Not cancelable, so the Back key cannot dismiss the question without an answer.
        builder.setCancelable(false);

        if(Globals.GetSystemType() == Globals.eSystemTypes.Cordant)
            builder.setMessage("Did you complete all tasks as per the specification?");
        else
            builder.setMessage("Did you complete all tasks as per your task card?");
        builder.setPositiveButton(Globals.activity.getString(R.string.Yes), (di, i) ->
        {
            nAuditResult = 1;

            try {
                // A new array replaces any earlier answers, so Yes sends exactly one entry.
                m_objServer.tagInfo.arAnswers = new JSONArray();
                JSONObject objQ1 = new JSONObject();
                objQ1.put("type", "question");
                if(Globals.GetSystemType() == Globals.eSystemTypes.Cordant)
                    objQ1.put("text", "Did you complete all tasks as per the specification?");
                else
                    objQ1.put("text", "Did you complete all tasks as per your task card?");

                objQ1.put("questionanswer", "Yes");
                m_objServer.tagInfo.arAnswers.put(objQ1);
            } catch (JSONException e) {
                // If building the JSON fails, the stack trace is printed and the send below still
                // runs with whatever entries were added.
                e.printStackTrace();
            }
            m_objServer.SendTagQueryResult();
        });
        builder.setNegativeButton(Globals.activity.getString(R.string.No), (dialog, which) -> {
            ShowNegativeScreen();
        });
        builder.show();
    }

    public static void ShowNegativeScreen()
    {
        NegativeDialog = new Dialog(Globals.activity, R.style.Dialog);
        NegativeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        NegativeDialog.setCanceledOnTouchOutside(false);
        NegativeDialog.setCancelable(false);
        NegativeDialog.setContentView(R.layout.tag_query);

        TextView lbl = new TextView(Globals.activity);
        lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        lbl.setGravity(Gravity.CENTER_HORIZONTAL);
        lbl.setText("Did you inform your supervisor/manager?");

        // Created as EditText_Ext but held in a plain EditText field.
        Comment = new EditText_Ext(Globals.activity);
        Comment.setLines(1);
        Comment.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        Comment.setGravity(Gravity.CENTER_HORIZONTAL);
        Comment.setHint("Please state the reason here");

        RadioButton rbNo = (RadioButton) NegativeDialog.findViewById(R.id.rbNo);
        rbNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

        RadioButton rbYes = (RadioButton) NegativeDialog.findViewById(R.id.rbYes);
        rbYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

        LinearLayout ll = NegativeDialog.findViewById(R.id.mainLayout);

        // The label goes in at index 0. The comment then goes in at index 2, after the label and
        // the layout's first child, so tag_query's mainLayout must already hold at least one child
        // or this insert throws.
        ll.addView(lbl,0);
        ll.addView(Comment,2);

        Button btnOK = (Button) NegativeDialog.findViewById(R.id.btnDone);
        btnOK.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btnOK.setOnClickListener(view -> {
            // Value 0 lets Close know the negative dialog is the one to cancel.
            nAuditResult = 0;
            try {
                m_objServer.tagInfo.arAnswers = new JSONArray();
                JSONObject objQ1 = new JSONObject();
                objQ1.put("type", "question");
                if(Globals.GetSystemType() == Globals.eSystemTypes.Cordant)
                    objQ1.put("text", "Did you complete all tasks as per the specification?");
                else
                objQ1.put("text", "Did you complete all tasks as per your task card?");

                objQ1.put("questionanswer", "No");
                m_objServer.tagInfo.arAnswers.put(objQ1);

                JSONObject objQ2 = new JSONObject();
                objQ2.put("type", "question");
                objQ2.put("text", "Did you inform your supervisor/manager?");
                // Only rbNo is checked, so when neither radio button is selected the supervisor
                // answer is recorded as Yes.
                RadioButton rbNo1 = (RadioButton) NegativeDialog.findViewById(R.id.rbNo);
                if(rbNo1.isChecked())
                    objQ2.put("questionanswer", "No");
                else
                    objQ2.put("questionanswer", "Yes");
                m_objServer.tagInfo.arAnswers.put(objQ2);
                JSONObject objQ3 = new JSONObject();
                objQ3.put("type", "comment");
                objQ3.put("text", "comment");
                objQ3.put("questionanswer", Comment.getText());
                m_objServer.tagInfo.arAnswers.put(objQ3);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Done sends the answers but leaves the dialog open; it stays until Close is called
            // with nAuditResult at 0.
            m_objServer.SendTagQueryResult();
        });
        NegativeDialog.show();
    }

    public void Close() {
        // After a Yes answer nothing is cancelled here. If NegativeDialog was never built, it is
        // null, and the check keeps it from being touched.
        if(nAuditResult == 0)
            NegativeDialog.cancel();
    }
}
