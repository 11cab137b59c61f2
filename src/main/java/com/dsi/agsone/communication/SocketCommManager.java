/*
 * Keeps one WebSocket connection to a server whose address, user ID and Android ID come from a
 * serialized settings file in the app's files directory. Incoming JSON messages are routed by
 * their "Action" field into system notifications, a replacement web token, or updates to the chat
 * window. The constructor connects only when the settings load. Connect needs a non-empty
 * Globals.strWebToken, and once connected a Register message carrying the IDs and token is sent
 * before anything else. The chat requests send only while IsConnected is true, and their replies
 * come back through the same listener; the static helpers read, compare, write and delete the
 * settings file, and SendBeaconActivation queues an HTTP packet through BeaconsFIFO instead of
 * using the socket.
 */
package com.dsi.agsone.communication;

import URLS.URLS_2;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dsi.agsone.CommonURLs;
import com.dsi.agsone.DataModels.ChatMessage;
import com.dsi.agsone.Globals;
import com.dsi.agsone.MainActivity;
import com.dsi.agsone.NotificationActivity;
import com.dsi.agsone.R;
import com.dsi.agsone.TaskInfo;
import com.dsi.agsone.communication.Beacons.BeaconsFIFO;
import com.dsi.agsone.custom.ChatPopup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketCommManager
{
    /**
     * Created on the first Connect call that gets past the token check, then kept and reused;
     * CloseSocket disconnects it but does not clear it.
     */
    private WebSocketClient socket;
    /**
     * Set true in onConnect and false in onError and onDisconnect, but IsConnected reads it only
     * while socket is still null.
     */
    private boolean bConnected = false;
    /**
     * Used for system services, the settings file path and the notification intents.
     */
    Context serviceContext;

    /**
     * These three are filled by ReadSettings; while the settings file is missing they keep their
     * defaults (null and 0).
     */
    public String strServerAddress;
    public String strAndroidID;
    public int nUserID;
    /**
     * Appended straight onto the files directory path by the settings helpers; DeleteFile builds
     * the same path from the literal name.
     */
    public static String strSettingsFileName = "SocketSettings.dat";

    public SocketCommManager(Context cntxt) {
        super();
        serviceContext = cntxt;

        // ReadSettings also rewrites the file with "Changed" set to false; when it fails, the
        // instance stays unconnected until Connect is called.
        if (ReadSettings()) Connect();
    }

    // Strips the web token fields from a JSON text before it is logged
    private static String WithoutToken(String strJson) {
        // Text that is not a JSON object fails to parse and is returned unchanged, so it is logged
        // exactly as received.
        try {
            JSONObject json = new JSONObject(strJson);
            // "update" is removed too because the Update action delivers a new token in that
            // field.
            json.remove("jwt");
            json.remove("update");
            return json.toString();
        } catch (Exception e) {
            return strJson;
        }
    }

    /**
     * Only disconnects: the client object is kept, so a later Connect reuses it and calls connect
     * on it again.
     */
    public void CloseSocket()
    {
        try {
            Log.d("WEB SOCKET", "Disconnecting from -> " + strServerAddress);
            if (socket != null) {
                socket.disconnect();
            }

        } catch (Exception e) {
            Log.d("WEB SOCKET", "EXCEPTION: " + e.toString());
        }
    }

    /**
     * Returns true once connect has been issued, not once the link is up; onConnect reports
     * success later. Returns false on a missing token or on any exception, such as a malformed
     * server address rejected by the URI constructor.
     */
    public boolean Connect()
    {
        try {
            // Every outgoing request carries this token, so connecting without one is refused
            // before any client is created.
            if(Globals.strWebToken.length()==0) {
                Log.d("WEB SOCKET", "Aborting connection - no JWT (web token)");
                return false;
            }

            Log.d("WEB SOCKET", "Connecting to -> " + strServerAddress);

            // The listener is attached only when the client is first built, so repeated Connect
            // calls share one listener and one client.
            if (socket == null) {

                socket = new WebSocketClient(new URI(strServerAddress), new WebSocketClient.Listener() {

                    // Binary frames are ignored; only text frames are handled.
                    public void onMessage(byte[] data) {

                    }

                    @Override
                    public void onMessage(String strMessage) {
                        Log.d("WEB SOCKET", "SOCKET RCV DATA -> " + WithoutToken(strMessage));

                        try {
                            // A message made of a single space is dropped here. Without this check
                            // it would fail JSON parsing and be logged as a socket error.
                            if (strMessage.compareTo(" ") == 0) return;

                            JSONObject jsonMessage = new JSONObject(strMessage);
                            // Each branch compares "Action" case-insensitively and checks that the
                            // key exists first, so a message without "Action" matches no branch
                            // and is ignored. The server's reply to Register is accepted and
                            // ignored.
                            if (jsonMessage.has("Action") && jsonMessage.getString("Action").compareToIgnoreCase("register") == 0)
                            {
                                // Do nothing
                            }
                            else if(jsonMessage.has("Action") && jsonMessage.getString("Action").compareToIgnoreCase("notify") == 0){

                                // The notify branch fills a TaskInfo from the whole message; its
                                // Subject and Message become the title and text. Its nId is both
                                // the PendingIntent request code and the notification ID, so a
                                // second message for the same task replaces the earlier
                                // notification.
                                TaskInfo ti = new TaskInfo();
                                ti.LoadData (jsonMessage);

                                NotificationManager notificationManager = (NotificationManager) serviceContext.getSystemService(Context.NOTIFICATION_SERVICE);

                                // Create the NotificationChannel, but only on API 26+ because
                                // the NotificationChannel class is new and not in the support library
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // Creating a channel with an ID that already exists does not
                                    // add a second channel, so this step runs again for every
                                    // message.
                                    int importance = NotificationManager.IMPORTANCE_HIGH;
                                    NotificationChannel channel = new NotificationChannel(Globals.CHANNEL_ID, serviceContext.getString(R.string.app_name), importance);

                                    if (notificationManager != null) notificationManager.createNotificationChannel(channel);
                                }

                                NotificationCompat.Builder builder =
                                        new NotificationCompat.Builder(serviceContext)
                                                .setSmallIcon(R.drawable.ic_launcher)
                                                .setContentTitle(ti.Subject)
                                                .setContentText(ti.Message)
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(ti.Message));

                                // The builder is made without a channel, so the channel ID is set
                                // here; on API 26 and above a notification posted without a
                                // channel is not shown.
                                builder.setChannelId(Globals.CHANNEL_ID);

                                // Creates an Intent for the Activity
                                Intent notifyIntent = new  Intent(serviceContext, NotificationActivity.class);
                                // Reuses a running instance of the Activity
                                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // The whole incoming message plus the user ID is handed to
                                // NotificationActivity as one JSON string extra.
                                jsonMessage.put("UserID", nUserID);
                                notifyIntent.putExtra("NotificationMessage", jsonMessage.toString());

                                // Creates the PendingIntent
                                PendingIntent notifyPendingIntent =
                                        PendingIntent.getActivity(
                                                serviceContext,
                                                ti.nId,
                                                notifyIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT
                                        );

                                // FLAG_UPDATE_CURRENT with the task ID as request code keeps one
                                // PendingIntent per task, and it carries the newest extras.
                                builder.setContentIntent(notifyPendingIntent);

                                //Show the notification
                                if (notificationManager != null) notificationManager.notify(ti.nId, builder.build());
                            }

                            else if(jsonMessage.has("Action") && jsonMessage.getString("Action").compareToIgnoreCase("Notification") == 0)
                            {
                                // Only TaskID is read from the message, so ti.Message keeps
                                // whatever TaskInfo starts with; the title comes from
                                // NotificationTitle or a resource string.
                                TaskInfo ti = new TaskInfo();
                                ti.nId = jsonMessage.getInt("TaskID");

                                NotificationManager notificationManager = (NotificationManager) serviceContext.getSystemService(Context.NOTIFICATION_SERVICE);

                                // Create the NotificationChannel, but only on API 26+ because
                                // the NotificationChannel class is new and not in the support library
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    int importance = NotificationManager.IMPORTANCE_HIGH;
                                    NotificationChannel channel = new NotificationChannel(Globals.CHANNEL_ID, serviceContext.getString(R.string.app_name), importance);

                                    if (notificationManager != null) notificationManager.createNotificationChannel(channel);
                                }

                                // The keyguard is disabled while the notification is built and
                                // posted, and it is re-enabled in the finally block even if a step
                                // throws.
                                KeyguardManager.KeyguardLock lock = null;
                                KeyguardManager myKM = (KeyguardManager) serviceContext.getSystemService(Context.KEYGUARD_SERVICE);
                                lock = myKM.newKeyguardLock("IN");
                                lock.disableKeyguard();
                                try {
                                    // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen
                                    // on when acquired. The tag string is read from
                                    // Globals.activity, so that global must already be set.
                                    PowerManager.WakeLock wakeLock = ((PowerManager) serviceContext.getSystemService(Context.POWER_SERVICE)).newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), Globals.activity.getString(R.string.app_name));
                                    wakeLock.acquire();

                                    Uri intentSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    String strTitle = Globals.activity.getString(R.string.NewTaskAssigned);
                                    // A NotificationTitle that is present and not JSON null
                                    // replaces the default "new task" resource title.
                                    if(jsonMessage.has("NotificationTitle") && !jsonMessage.isNull("NotificationTitle"))
                                    {
                                        strTitle = jsonMessage.getString("NotificationTitle");
                                    }

                                    // The default notification sound, a green light blinking two
                                    // seconds on and two off, and public visibility so the content
                                    // shows on the lock screen.
                                    NotificationCompat.Builder builder =
                                            new NotificationCompat.Builder(serviceContext)
                                                    .setSmallIcon(R.drawable.ic_launcher)
                                                    .setCategory(NotificationCompat.CATEGORY_PROMO)
                                                    .setSound(intentSound)
                                                    .setLights(Color.GREEN,2000,2000)
                                                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                                    .setContentTitle(strTitle)
                                                    .setContentText(ti.Message)
                                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(ti.Message));

                                    builder.setChannelId(Globals.CHANNEL_ID);

                                    // The wake lock is released as soon as the builder is ready,
                                    // before the intent is prepared and the notification is
                                    // posted.
                                    wakeLock.release();

                                    // Creates an Intent for the Activity
                                    Intent notifyIntent = new  Intent(serviceContext, NotificationActivity.class);
                                    // Reuses a running instance of the Activity
                                    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    jsonMessage.put("UserID", nUserID);
                                    // TaskID is written back with the same integer read above, so
                                    // the activity receives it along with UserID.
                                    jsonMessage.put("TaskID", ti.nId);
                                    notifyIntent.putExtra("NotificationMessage", jsonMessage.toString());

                                    // Creates the PendingIntent
                                    PendingIntent notifyPendingIntent =
                                            PendingIntent.getActivity(
                                                    serviceContext,
                                                    ti.nId,
                                                    notifyIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT
                                            );

                                    builder.setContentIntent(notifyPendingIntent);

                                    //Show the notification
                                    if (notificationManager != null) notificationManager.notify(ti.nId, builder.build());
                                } finally {
                                    lock.reenableKeyguard();
                                }
                            }

                            else if(jsonMessage.has("Action") && jsonMessage.getString("Action").compareToIgnoreCase("Update") == 0)
                            {
                                // The new token replaces the global one that Connect and every
                                // outgoing request read. A missing or null "update" leaves the old
                                // token in place.
                                if(jsonMessage.has("update") && !jsonMessage.isNull("update"))
                                {
                                    Globals.strWebToken = jsonMessage.getString("update");
                                }
                            }

                                // Chat related part //
                                else if(jsonMessage.has("Action") && jsonMessage.getString("Action").compareToIgnoreCase("InitializeSupportChat") == 0)
                            {
                                // The server's chat ID is stored globally and the first page of
                                // messages is requested right away; without a ChatID nothing
                                // happens.
                                if(jsonMessage.has("ChatID") && !jsonMessage.isNull("ChatID"))
                                {
                                    Globals.nChatId = jsonMessage.getInt("ChatID");
                                    ChatGetMessages();
                                }
                            }
                            else if(jsonMessage.has("Action") && jsonMessage.getString("Action").compareToIgnoreCase("ReceiveMessages") == 0)
                            {
                                // A missing "messages" array throws and lands in the outer catch.
                                // Entries whose LoadData returns false are skipped, so the list
                                // may be shorter than the array.
                                JSONArray arJsonMessages = jsonMessage.getJSONArray("messages");
                                ArrayList<ChatMessage> arMessages = new ArrayList<>();

                                for(int nChatMsgCount=0; nChatMsgCount<arJsonMessages.length(); nChatMsgCount++)
                                {
                                    ChatMessage chatMessage = new ChatMessage();
                                    if(chatMessage.LoadData(arJsonMessages.getJSONObject(nChatMsgCount)))
                                    {
                                        arMessages.add(chatMessage);
                                    }
                                }
                                // Globals.chatWindow must exist; if it is null the exception goes
                                // to the outer catch and nothing is shown.
                                Globals.chatWindow.ReceivedMessages(arMessages);
                            }
                            else if(jsonMessage.has("Action") && jsonMessage.getString("Action").compareToIgnoreCase("NewMessage") == 0)
                            {
                                // The list holds at most one message. If LoadData fails, the empty
                                // list is still passed to the chat window.
                                ArrayList<ChatMessage> arMessages = new ArrayList<>();
                                ChatMessage chatMessage = new ChatMessage();

                                if(chatMessage.LoadData(jsonMessage))
                                {
                                    arMessages.add(chatMessage);
                                }
                                // This call has its own try so that a chat window failure still
                                // lets the notification below be posted.
                                try {
                                    Globals.chatWindow.ReceivedSingleMessage(arMessages);
                                }
                                catch(Exception e){ e.printStackTrace(); }
                                // show notification if the chat popup is not showing
                                if (ChatPopup.initialDialog == null || !ChatPopup.initialDialog.isShowing() && Globals.activity.objServer.mapUserConfig.containsKey("enable_chat")) {

                                        // This branch takes the system service and builder context
                                        // from Globals.activity instead of serviceContext, so it
                                        // needs that activity to be set.
                                        NotificationManager notificationManager = (NotificationManager) Globals.activity.getSystemService(Context.NOTIFICATION_SERVICE);

                                        // Create the NotificationChannel, but only on API 26+ because
                                        // the NotificationChannel class is new and not in the support library
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            int importance = NotificationManager.IMPORTANCE_HIGH;
                                            NotificationChannel channel = new NotificationChannel(Globals.CHANNEL_ID, Globals.activity.getString(R.string.app_name), importance);

                                            if (notificationManager != null)
                                                notificationManager.createNotificationChannel(channel);
                                        }

                                        NotificationCompat.Builder builder =
                                                new NotificationCompat.Builder(Globals.activity)
                                                        .setSmallIcon(R.drawable.ic_launcher)
                                                        .setContentTitle(chatMessage.strSender)
                                                        .setContentText(chatMessage.strText)
                                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(chatMessage.strText));
                                        builder.setChannelId(Globals.CHANNEL_ID);

                                        // Creates an Intent for the Activity
                                        Intent notifyIntent = new Intent(serviceContext, MainActivity.class);
                                        // The "SupportChat" action tells MainActivity to open the
                                        // chat. CLEAR_TOP with SINGLE_TOP delivers it to a running
                                        // instance instead of stacking a new one.
                                        notifyIntent.setAction("SupportChat");
                                        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                        // Creates the PendingIntent
                                        PendingIntent notifyPendingIntent =
                                                PendingIntent.getActivity(
                                                        serviceContext,
                                                        0,
                                                        notifyIntent,
                                                        PendingIntent.FLAG_UPDATE_CURRENT
                                                );

                                        //Set the intent that will fire when the user taps the notification and make it so notification disappears once accessed
                                        builder.setAutoCancel(true);
                                        // Request code 0 and notification ID 0 are used for every
                                        // chat message, so each new chat notification replaces the
                                        // previous one. FLAG_UPDATE_CURRENT keeps the intent
                                        // current.
                                        builder.setContentIntent(notifyPendingIntent);

                                        //Show the notification
                                        if (notificationManager != null) notificationManager.notify(0, builder.build());
                                }

                            }

                        }
                        catch (Exception e) {
                            // Any parse failure, missing key or null global in the branches above
                            // ends here; the raw text is logged with the token fields removed.
                            e.printStackTrace();
                            Log.d("WEB SOCKET", "SOCKET ERROR -> strRead = " + WithoutToken(strMessage));
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        // An error disconnects and marks the link down. This listener makes no
                        // reconnect attempt, so reconnecting is left to callers of Connect.
                        Log.d("WEB SOCKET", "ON ERROR: " + error.toString());
                        if (socket != null) socket.disconnect();
                        bConnected = false;
                    }

                    @Override
                    public void onDisconnect(int code, String reason) {
                        Log.d("WEB SOCKET", "DISCONNECTED code: " + code + " reason: " +reason);
                        // A disconnect is handled the same way as an error.
                        if (socket != null) socket.disconnect();
                        bConnected = false;
                    }

                    @Override
                    public void onConnect() {
                        // Registration is sent as the first message after connecting, carrying the
                        // user ID, Android ID and current token loaded from settings.
                        bConnected = true;

                        try {
                            JSONObject objJRegister = new JSONObject();
                            objJRegister.put("UserID", nUserID);
                            objJRegister.put("AndroidID", strAndroidID);
                            objJRegister.put("Action", "Register");
                            objJRegister.put("jwt", Globals.strWebToken);
                            socket.send(objJRegister.toString());
                            Log.d("WEB SOCKET", "SOCKET CONNECTED -> " + socket.toString() + "  Data Sent: " + WithoutToken(objJRegister.toString()));
                        } catch (Exception e) {
                            Log.d("WEB SOCKET", "EXCEPTION: " + e.toString());
                        }
                    }
                }, null);
            }

            // Runs on every Connect call, including reuse of an existing client after a
            // disconnect.
            socket.connect();
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.d("WEB SOCKET", "SOCKET ERROR -> " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Does nothing when no client was ever created.
     */
    public void Stop()
    {
        if(socket != null) CloseSocket();
    }

    /**
     * Once a client exists, its own state decides the result; bConnected is then not consulted.
     */
    public boolean IsConnected()
    {
        if(socket != null) return socket.IsConn();
        else return bConnected;
    }


    /**
     * Returns true even when there is no client and nothing was sent.
     */
    public boolean Ping()
    {
        if(socket != null) socket.send("{\"Action\":\"Ping\"}");
        return true;
    }

    /**
     * The file holds one Java-serialized String containing JSON with ServerAddress, UserID and
     * AndroidID. The fields are assigned in that order, so a missing later key returns false after
     * the earlier fields are already set. On success the same JSON is force-saved with "Changed"
     * set to false.
     */
    private boolean ReadSettings() {
        try {
            // A missing file makes the FileInputStream constructor throw; the outer catch then
            // returns false.
            String strSettingsPath = serviceContext.getFilesDir().getPath()+strSettingsFileName;
            File file = new File(strSettingsPath);
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            try {
                String strMessage = "";
                strMessage = ois.readObject().toString();

                ois.close();

                JSONObject jsonMessage = new JSONObject(strMessage);
                strServerAddress = jsonMessage.getString("ServerAddress");
                nUserID = jsonMessage.getInt("UserID");
                strAndroidID = jsonMessage.getString("AndroidID");
                jsonMessage.put("Changed", false);
                SaveSettingsToFile(jsonMessage, true, serviceContext);
                return true;
            } catch (Exception e) {
                Log.d("WEB SOCKET", "EXCEPTION: " + e.toString());
                return false;
            }

        } catch (Exception e) {
            Log.d("WEB SOCKET", "EXCEPTION: " + e.toString());
            return false;
        }
    }

    /**
     * Returns false on any read or parse failure, so a missing or corrupt file counts as
     * different. objJNew must contain a boolean "Changed", or getBoolean throws and the result is
     * false.
     */
    private static boolean AreSettingsTheSame(JSONObject objJNew, Context context)
    {
        try {
            String strSettingsPath = context.getFilesDir().getPath()+strSettingsFileName;
            File file = new File(strSettingsPath);
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            try {
                String strMessage;
                strMessage = ois.readObject().toString();

                ois.close();

                JSONObject jsonMessage = new JSONObject(strMessage);
                // The stored flag is overwritten with the new one so that "Changed" never decides
                // the comparison. For example, stored JSON with Changed false matches new JSON
                // that has the same fields in the same order and Changed true.
                jsonMessage.put("Changed", objJNew.getBoolean("Changed"));
                // The serialized text is compared, not the parsed values.
                return jsonMessage.toString().compareTo(objJNew.toString()) == 0;
            } catch (Exception e) {
                Log.d("WEB SOCKET", "EXCEPTION: " + e.toString());
                return false;
            }

        } catch (Exception e) {
            Log.d("WEB SOCKET", "EXCEPTION: " + e.toString());
            return false;
        }
    }

    /**
     * Checks only that the file exists, not that it parses.
     */
    public static boolean SettingsExists(Context context)
    {
        String strSettingsPath = context.getFilesDir().getPath() + strSettingsFileName;
        File file = new File(strSettingsPath);
        if (!file.exists()) return false;
        return true;
    }

    /**
     * Returns the stored "Changed" flag, and false when the file is missing, unreadable or has no
     * such key. ReadSettings resets the flag to false each time settings are loaded.
     */
    public static boolean SettingsChanged(Context context)
    {
        String strSettingsPath = context.getFilesDir().getPath() + strSettingsFileName;
        File file = new File(strSettingsPath);
        if (!file.exists()) return false;

        try {
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            try {
                String strMessage;
                strMessage = ois.readObject().toString();

                ois.close();

                JSONObject jsonMessage = new JSONObject(strMessage);
                if (jsonMessage.has("Changed"))
                {
                    return jsonMessage.getBoolean("Changed");
                }

                return false;
            } catch (Exception e) {
                Log.d("WEB SOCKET", "EXCEPTION: " + e.toString());
                return false;
            }

        } catch (Exception e) {
            Log.d("WEB SOCKET", "EXCEPTION: " + e.toString());
            return false;
        }
    }

    /**
     * When bForce is false, an identical stored copy skips the write. A missing or unreadable file
     * always leads to a write because the comparison returns false.
     */
    public static void SaveSettingsToFile(JSONObject objJSender, boolean bForce, Context context)
    {
        if (!bForce)
        {
            // skip writing when the stored settings are unchanged
            if (AreSettingsTheSame(objJSender, context)) return;
        }

        try {
            String strSettingsPath = context.getFilesDir().getPath()+strSettingsFileName;
            File file = new File(strSettingsPath);
            // The old file is deleted and created again, and the stream opens without append, so
            // any earlier content is replaced.
            if (!file.exists())
            {
                file.createNewFile();
            }
            else
            {
                file.delete();
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(file, false);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // The JSON is written as a serialized String, which is the form every reader here
            // expects from readObject.
            oos.writeObject(objJSender.toString());
        }
        catch (Exception e)
        {
            Log.d("WEB SOCKET", "EXCEPTION: " + e.toString());
        }
    }

    public static void DeleteFile(Context context)
    {
        // The literal matches strSettingsFileName, so this deletes the same file the other helpers
        // use.
        String strSettingsPath = context.getFilesDir().getPath()+"SocketSettings.dat";
        File file = new File(strSettingsPath);
        if (!file.exists())
        {
            return;
        }
        else
        {
            file.delete();
        }
    }

    // Chat related functions
    public boolean InitChat()
    {
        // Returns true once the request is sent. The chat ID arrives later in the
        // InitializeSupportChat branch, which then calls ChatGetMessages.
        if(IsConnected()) {
            try {
                JSONObject jsonOut = new JSONObject();
                jsonOut.put("Action", "InitializeSupportChat");
                jsonOut.put("jwt", Globals.strWebToken);
                socket.send(jsonOut.toString());
                Log.d("WEB SOCKET", "SOCKET -> " + socket.toString() + "  Data Sent: " + WithoutToken(jsonOut.toString()));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void ChatGetMessages()
    {
        // Nothing is sent and nothing is reported when disconnected; the reply is handled by the
        // ReceiveMessages branch.
        if(IsConnected())
        {
            try {
                JSONObject jsonOut = new JSONObject();
                jsonOut.put("Action", "GetMessages");
                jsonOut.put("ChatID", Globals.nChatId);
                // Fixed values are sent with every request: -1 for LastMessageID and 20 for Take.
                jsonOut.put("LastMessageID", -1);
                jsonOut.put("Take", 20);
                jsonOut.put("jwt", Globals.strWebToken);
                socket.send(jsonOut.toString());
                Log.d("WEB SOCKET", "SOCKET -> " + socket.toString() + "  Data Sent: " + WithoutToken(jsonOut.toString()));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public boolean ChatSendMessage(String strMessage)
    {
        // Returns false when disconnected or when building or sending the request throws.
        if(IsConnected()) {
            try {
                JSONObject jsonOut = new JSONObject();
                jsonOut.put("Action", "SendMessage");
                jsonOut.put("Message", strMessage);
                jsonOut.put("ChatID", Globals.nChatId);
                jsonOut.put("jwt", Globals.strWebToken);
                socket.send(jsonOut.toString());
                Log.d("WEB SOCKET", "SOCKET -> " + socket.toString() + "  Data Sent: " + WithoutToken(jsonOut.toString()));

                // After sending, a local copy is shown in the chat window at once, using the
                // logged-in user's ID and name and the current time to the minute.
                ArrayList<ChatMessage> lstMessages = new ArrayList<>();
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.strText = strMessage;
                chatMessage.nUserID = Globals.activity.objServer.nUserId;
                chatMessage.strSender = Globals.activity.objServer.strUserName;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                chatMessage.strDateTime = sdf.format(Calendar.getInstance().getTime());

                lstMessages.add(chatMessage);
                Globals.chatWindow.ReceivedSingleMessage(lstMessages);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Queues a beacon activation packet to the beacons file
    public boolean SendBeaconActivation(String strName, double distance) {
        // Returns false unless the user is logged in or a debugger is attached.
        if(!Globals.activity.objServer.bLoggedIn && !Debug.isDebuggerConnected()) return false;
        // Only the message depends on this config key; the packet below is built either way.
        if (Globals.activity.objServer.mapUserConfig.containsKey("debug_beacons_range"))
            Globals.ShowMessage(Globals.activity, "Sending beacon activation : " + strName);

            ArrayList<CommPacket> arComPacket = new ArrayList<>();
            CommPacket packet = new CommPacket(URLS_2.SERVER_BEACONS_URL + CommonURLs.URL_BEACON_INIT, CommPacket.PacketType.PT_BEACON);

            try {
                JSONArray arJSON = new JSONArray();
                JSONObject json = new JSONObject();
                json.put("BeaconID", "" + strName);
                // Every value is sent as text. Distance is rounded to the nearest whole number, so
                // 2.5 becomes "3" and 2.4 becomes "2".
                json.put("Distance", "" + Math.round(distance));
                json.put("Time", "" + Calendar.getInstance().getTimeInMillis());
                arJSON.put(json);

                // "Scans" is a JSON array holding this one scan, serialized to text, and it is
                // sent together with the user ID loaded from settings.
                packet.arData.add(new HttpData("Scans", HttpData.DataType.DT_TEXT, "" + arJSON.toString()));
                packet.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + nUserID));
            } catch (Exception e) {
                return false;
            }

            arComPacket.add(packet);
            try {
                // A failure to queue the packet returns false; a return of true means the packet
                // was handed to BeaconsFIFO.SaveToFile, not that it reached the server.
                BeaconsFIFO.SaveToFile(arComPacket, true);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return false;
            }

        return true;
    }
}
