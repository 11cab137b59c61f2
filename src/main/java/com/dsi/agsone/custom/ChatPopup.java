/*
 * Shows a full-screen chat dialog with a scrolling message list above a text field and a Send
 * button. Send passes the typed text to Globals.socketManager. Incoming messages arrive through
 * ReceivedMessages or ReceivedSingleMessage, which use AddMessageToChat to build one view per
 * message into a fresh list and post that list to a Handler. The handler, bound to the thread that
 * ran Initialize, replaces or extends the visible list and scrolls to the bottom. Initialize must
 * run before either receive method, because it creates that handler.
 */
package com.dsi.agsone.custom;

import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.dsi.agsone.DataModels.ChatMessage;
import com.dsi.agsone.Globals;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.GUI.EditText_Ext;

import java.util.ArrayList;

public class ChatPopup {

    /**
     * Static, so the most recently opened chat dialog can be reached without an instance.
     */
    public static Dialog initialDialog;

    private LinearLayout layoutTop;
    private ScrollView lynTop;
    private EditText editChatNewMessage;

    ServerManager m_objServer;
    Handler myHandler;
    /**
     * The list being filled by the current receive call. AddMessageToChat appends to it, so it
     * must be set before that method is called.
     */
    ArrayList<EditText> arChatMessages;


    public void Initialize(ServerManager objServer) {
        m_objServer = objServer;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.empty_layout);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(initialDialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        initialDialog.getWindow().setAttributes(layoutParams);

        RelativeLayout mainLayout = initialDialog.findViewById(R.id.mainLayoutTopT);

        LinearLayout lynMain = new LinearLayout(Globals.activity);
        LinearLayout.LayoutParams lyprmsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lynMain.setLayoutParams(lyprmsMain);
        lynMain.setOrientation(LinearLayout.VERTICAL);
        // Weights of 28 and 4 out of 32 give the message area 87.5% of the height and the send bar
        // 12.5%.
        lynMain.setWeightSum(32);

        lynTop = new ScrollView(Globals.activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        params.weight = 28;
        lynTop.setLayoutParams(params);
        lynMain.addView(lynTop);

        LinearLayout lynSendMessage = new LinearLayout(Globals.activity);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        params2.weight = 4;
        params2.setMargins(0, 10, 0, 10);
        lynSendMessage.setLayoutParams(params2);
        lynMain.addView(lynSendMessage);

        layoutTop = new LinearLayout(Globals.activity);
        layoutTop.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layoutTop.setOrientation(LinearLayout.VERTICAL);

        // A ScrollView takes only one child, so every message view goes into layoutTop rather than
        // lynTop.
        lynTop.addView(layoutTop);

        LinearLayout sendMessageLayout = new LinearLayout(Globals.activity);
        // Field and button weights of 8 and 2 out of 10 split the row 80% to 20%.
        sendMessageLayout.setWeightSum(10);
        LinearLayout.LayoutParams lyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sendMessageLayout.setLayoutParams(lyParams);
        sendMessageLayout.setOrientation(LinearLayout.HORIZONTAL);
        lynSendMessage.addView(sendMessageLayout);

        editChatNewMessage = new EditText_Ext(Globals.activity);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(10,0,10,0);
        layoutParams2.weight = 8;
        editChatNewMessage.setLayoutParams(layoutParams2);

        editChatNewMessage.setHint(R.string.SendMessage);
        sendMessageLayout.addView(editChatNewMessage);

        Button btnSend = new Button(Globals.activity);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.weight = 2;
        layoutParams3.setMargins(10,0,10,0);
        btnSend.setLayoutParams(layoutParams3);
        btnSend.setText("Send");
        btnSend.setOnClickListener(view ->
        {
            // Empty input is ignored: nothing is sent and the field is left as it is.
            if (editChatNewMessage.getText() == null || editChatNewMessage.getText().toString().length() == 0)
                return;

            Globals.socketManager.ChatSendMessage(editChatNewMessage.getText().toString());
            editChatNewMessage.setText("");

        });
        sendMessageLayout.addView(btnSend);

        mainLayout.addView(lynMain);

        try {
            initialDialog.show();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // Created with no Looper argument, so it runs messages on the thread that called
        // Initialize, where the views below can be changed.
        myHandler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                // arg1 1 means a full list, so the current views are cleared first. 0 appends
                // below the existing views.
                ArrayList<EditText> arViews = (ArrayList<EditText>) msg.obj;
                if(msg.arg1 == 1) {
                    layoutTop.removeAllViews();
                }

                // Walks the list from the end, so the last view built is placed first. A list of
                // A, B, C shows C, B, A from top to bottom.
                for (int i = arViews.size() - 1; i >= 0; i--) {
                    layoutTop.addView(arViews.get(i));
                }
                // Posted so the scroll happens after the new views are laid out; scrolling at once
                // could stop short of them.
                lynTop.post(() -> lynTop.fullScroll(ScrollView.FOCUS_DOWN));
            }
        };
    }

    /**
     * The same deferred scroll the handler uses, for callers outside it.
     */
    public void ScrollToBottom() {
        lynTop.post(() -> lynTop.fullScroll(ScrollView.FOCUS_DOWN));
    }

    public synchronized void ReceivedMessages (ArrayList<ChatMessage> arTempChatMessages){
        // Each call starts a new list and hands it to the handler with the message, as the
        // socket thread and the UI thread may both call in before the handler runs.
        arChatMessages = new ArrayList<>();
        for (int i = 0; i < arTempChatMessages.size(); i++)
            AddMessageToChat(arTempChatMessages.get(i));

        Message msg = myHandler.obtainMessage(0, 1, 0, arChatMessages);
        myHandler.sendMessage(msg);
    }

    public synchronized void ReceivedSingleMessage (ArrayList<ChatMessage> arTempChatMessages){
        arChatMessages = new ArrayList<>();
        for (int i = 0; i < arTempChatMessages.size(); i++)
            AddMessageToChat(arTempChatMessages.get(i));

        // Unlike ReceivedMessages, this sends 0 so the new views are appended without clearing.
        Message msg = myHandler.obtainMessage(0, 0, 0, arChatMessages);
        myHandler.sendMessage(msg);
    }

    /**
     * Builds one read-only view for msg and appends it to arChatMessages. It puts nothing on the
     * screen itself.
     */
    public void AddMessageToChat(ChatMessage msg)  {
        EditText_Ext message = new EditText_Ext(Globals.activity);
        // Disabled so the message text cannot be edited.
        message.setEnabled(false);

        LinearLayout.LayoutParams lpMessage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lpMessage.setMargins(10, 15, 10, 0);

        Spannable spannable;
        // Messages whose user ID matches the server manager's nUserId are aligned to the end and
        // show no sender line.
        if(msg.nUserID == Globals.activity.objServer.nUserId) {
            lpMessage.gravity = Gravity.END;
            message.setGravity(Gravity.END);

            spannable = new SpannableString(msg.strText + "\r\n" + msg.strDateTime);
            // The small span starts one past the text, at the line break. For example, with text
            // Hi the break sits at indexes 2 and 3, so index 3 to the end, the line feed and the
            // date, is drawn at half size.
            spannable.setSpan(new RelativeSizeSpan(0.5f), msg.strText.length()+1, spannable.length(), 0);
        }
        else {
            spannable = new SpannableString(msg.strSender + "\r\n" + msg.strText + "\r\n" + msg.strDateTime);
            // The sender name is colored only on API 23 and later, where Context.getColor(int)
            // exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                spannable.setSpan(new ForegroundColorSpan(Globals.activity.getColor(R.color.TextColor)),0 , msg.strSender.length(), 0);

            // The start is sender length plus text length plus 2, which skips the first break. For
            // example, with sender Ann (3) and text Hi (2), the start is 7, the second carriage
            // return, so that break and the date are drawn at half size.
            spannable.setSpan(new RelativeSizeSpan(0.5f), msg.strSender.length() + msg.strText.length()+2, spannable.length(), 0);
        }

        message.setLayoutParams(lpMessage);
        message.setText(spannable);

        arChatMessages.add(message);
    }
}
