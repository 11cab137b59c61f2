/*
 * Receives a notification's JSON message and forwards it to MainActivity with the action
 * "ShowViewer". It also reads the task id so that SignOff can mark that task done. onCreate parses
 * the extra, keeps a TaskInfo unless the action is NewsNotify, and starts or reuses MainActivity.
 * SignOff asks for confirmation, queues a mark-task packet to file, cancels the matching
 * notification and finishes.
 */
package com.dsi.agsone;

import URLS.URLS_2;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.dsi.agsone.communication.AuditFIFO;
import com.dsi.agsone.communication.CommPacket;
import com.dsi.agsone.communication.HttpData;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationActivity extends Activity {
    TaskInfo taskInfo;
    int nUserID;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intentData = getIntent();
        try {
            JSONObject jObj = new JSONObject(intentData.getStringExtra("NotificationMessage"));
            // TaskInfo is created only when the Action key is missing or differs from NewsNotify,
            // ignoring case; for news messages taskInfo stays null, and SignOff would then throw.
            if (!jObj.has("Action") || jObj.getString("Action").compareToIgnoreCase("NewsNotify") != 0) {
                taskInfo = new TaskInfo();
                taskInfo.nId = jObj.getInt("TaskID");
            }

            String strMessage = intentData.getStringExtra("NotificationMessage");
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setAction("ShowViewer");
            mainIntent.putExtra("NotificationMessage", strMessage);
            // These flags bring an existing MainActivity to the front and deliver the intent to
            // it, so no second copy is started.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mainIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Left empty so this activity never shows a layout of its own.
     */
    @Override
    public void setContentView(int layoutResID) {
    }
    public void SignOff() {
        final Dialog tDialog = new Dialog(NotificationActivity.this, R.style.Dialog);
        tDialog.setCanceledOnTouchOutside(false);
        tDialog.setContentView(R.layout.task_signoff);
        tDialog.setTitle(Globals.activity.getString(R.string.MarkTask) + " # " + taskInfo.nId + " " + Globals.activity.getString(R.string.asCompleted));
        Button btnYes = tDialog.findViewById(R.id.btn_taskYes);
        btnYes.setOnClickListener(vNew -> {
            ArrayList<CommPacket> arCommPackets = new ArrayList<>();
            // The packet goes to the mark-task endpoint on the current SERVER_URL, so ReInitURLs
            // must already have chosen the main or test server.
            CommPacket packet = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_MARK_TASK, CommPacket.PacketType.PT_TASK);
            packet.arData.add(new HttpData("TaskID", HttpData.DataType.DT_TEXT, "" + taskInfo.nId));
            packet.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + Globals.activity.objServer.nUserId));
            packet.arData.add(new HttpData("NewStatus", HttpData.DataType.DT_TEXT, "3"));
            arCommPackets.add(packet);

                try {
                    // Packets are saved to AuditFIFO rather than sent here; a save failure is only
                    // printed, and the dialog still closes.
                    AuditFIFO.SaveToFile(arCommPackets, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            NotificationManager tMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification whose id equals the task id.
            tMgr.cancel(taskInfo.nId);
            tDialog.cancel();
            finish();
        });
        Button btnNo = tDialog.findViewById(R.id.btn_taskNo);
        btnNo.setOnClickListener(vNew -> {
            tDialog.cancel();
            finish();
        });
        tDialog.show();
    }
}
