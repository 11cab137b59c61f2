/*
 * Sends one multipart POST to a server endpoint and records how it went. The class is
 * Serializable, but its multipart builder is transient, so a deserialized packet needs
 * CreateEntity again before Send. Callers fill arData and arFilePhotImg, call CreateEntity, may
 * add an audit or result ID, then call Send. Send expects a JSON reply whose Status.Error is 0; it
 * stores the ID returned for start packets, deletes the photo files and marks the packet sent.
 * Transport or reply-format failures raise an Android notification and post a report to the error
 * endpoint through SendError.
 */
package com.dsi.agsone.communication;

import URLS.URLS_2;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ParseException;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dsi.agsone.CommonURLs;
import com.dsi.agsone.ErrorDescription;
import com.dsi.agsone.Globals;
import com.dsi.agsone.R;
import com.dsi.agsone.communication.Misc.MySSLSocketFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommPacket implements Serializable
{
    /**
     * Only PT_AUDIT_START and PT_CAF_RESULT_START change how Send reads the reply; the other
     * values are handled alike here.
     */
    public enum PacketType {PT_UNDEFINED, PT_AUDIT_START, PT_AUDIT_END, PT_TASK, PT_CAF_RESULT_START, PT_CAF_RESULT, PT_BEACON}

    public PacketType m_eType = PacketType.PT_UNDEFINED;
    /**
     * Holds the audit or result ID, set by SetAuditID or SetCafResultID, or read from the reply of
     * a start packet.
     */
    public int nAuditID;
    public String strUrlToSend = "";
    /**
     * Filled only when the server rejects the request: the URL, a line break, " - " and the
     * server's ErrorString.
     */
    public String m_strResult = "";
    /**
     * Becomes true only after a fully successful Send, and nothing here resets it.
     */
    private boolean m_bIsSent = false;

    /**
     * When Send returns false, true means the server answered with a non-zero Status.Error rather
     * than failing in transport or format.
     */
    public boolean bHaveLogicalError = false;
    /**
     * Only its emptiness is read: non-empty text changes the failure notification title.
     */
    public String strNotificationText = "";
    /**
     * Compared by reference, so rethrowing the same exception instance is neither notified nor
     * reported twice, while a new exception of the same kind still is.
     */
    private Exception eLastException;

    /**
     * Static, so a change affects every packet's next Send.
     */
    public static int CONNECTION_TIMEOUT = 60;
    public ArrayList<File> arFilePhotImg;
    public ArrayList<HttpData> arData;
    private static final long serialVersionUID = 2L;
    /**
     * Transient fields are null after deserialization, so CreateEntity must run before SetAuditID,
     * SetCafResultID or Send.
     */
    public transient MultipartEntityBuilder mpEntity;

    public CommPacket(String strURL, PacketType eType)
    {
        strUrlToSend = strURL;
        m_eType = eType;
        arFilePhotImg = new ArrayList<>();
        arData = new ArrayList<HttpData>();
    }


    public boolean IsPacketSent()
    {
        return m_bIsSent;
    }

    /**
     * Returns true once the server accepts the packet and false on any failure; nNotificationID is
     * reused so a later failure replaces the earlier notification.
     */
    public boolean Send(IntentService service, int nNotificationID)
    {
        try
        {
            // Cleared on each attempt so a retry does not keep the flag from a previous rejection.
            bHaveLogicalError = false;
            InputStream is;
            org.apache.http.client.HttpClient httpClient = MySSLSocketFactory.getHttpClient(CONNECTION_TIMEOUT);
            HttpPost httpPost = new HttpPost(strUrlToSend);

            httpPost.setEntity(mpEntity.build());
            httpPost.addHeader("key", "YOUR_SERVER_KEY");

            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();
            is = entity.getContent();
            // Rebuilds the sent fields into a JSON-like string for the debug log. A part header
            // line holding name="UserID" gives "UserID", and the line four below it gives the
            // value, producing "UserID":"-1",.
            if (Debug.isDebuggerConnected())
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                httpPost.getEntity().writeTo(bos);
                String[] arMessage = bos.toString().split("\r\n");
                String strPlainHeader = "";
                for (int i = 0; i < arMessage.length; i++)
                {
                    String sg = arMessage[i];
                    if (sg.contains("name="))
                    {
                        strPlainHeader += sg.substring(sg.indexOf("name=") + 5);
                        strPlainHeader += ":\"" + arMessage[i+4] + "\",";
                    }
                }
                // Drops the trailing comma left by the loop before wrapping the text in braces.
                strPlainHeader = "{" + strPlainHeader.substring(0, strPlainHeader.length() - 1) + "}";

                Log.d("COMMUNICATION SEND", "SEND ENDPOINT - " + httpPost.getURI().toString() + " ---- " + strPlainHeader);
            }


            String strJson = ConvertResponseToString(is);

            // A reply that is neither a JSON object nor an array, such as an HTML error page,
            // counts as failure and never reaches the Status check.
            if (!isJSONValid(strJson)) {

                try
                {
                    NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Since android Oreo notification channel is needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        NotificationChannel channel = new NotificationChannel(Globals.CHANNEL_ID,
                                service.getString(R.string.app_name),
                                NotificationManager.IMPORTANCE_HIGH);
                        if (notificationManager != null) notificationManager.createNotificationChannel(channel);
                    }


                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(service)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(service.getString(R.string.FailedAudit))
                            .setContentText(strUrlToSend + " doctype")
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(strUrlToSend + " doctype"));

                    mBuilder.setChannelId(Globals.CHANNEL_ID);

                    if (notificationManager != null) notificationManager.notify(nNotificationID, mBuilder.build());

                    String strErrorMessage = "";
                    // For a reply containing <span id="plain-exception">Boom</span>, the text from
                    // the marker up to the first "span>" is taken, giving
                    // id="plain-exception">Boom</ as the message.
                    int nStartIndex = strJson.indexOf("id=\"plain-exception");
                    if (nStartIndex < 0)
                    {
                        // With no marker, the HTTP status line is reported instead, for example
                        // "HTTP/1.1 500 Internal Server Error".
                        strErrorMessage = httpResponse.getStatusLine().toString();
                    }
                    else
                    {
                        String strJS = (String) strJson.subSequence(nStartIndex, strJson.length() - 1);
                        strErrorMessage = (String) strJS.subSequence(0, strJS.indexOf("span>"));
                    }
                    String strErrorDescription = strUrlToSend + " doctype error.";
                    SendError(strErrorDescription, strErrorMessage);
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }

                return false;
            }

            // The reply must hold a "Status" object; if it is missing, the JSONException goes to
            // the outer handler and is treated as a transport failure.
            JSONObject jsonObjectResult = new JSONObject(strJson);
            JSONObject jsonStatus = jsonObjectResult.getJSONObject("Status");
            if (!IsOperationOK(jsonStatus))
            {
                // A server rejection is not notified or reported, only recorded for the caller to
                // show.
                m_strResult = strUrlToSend + "\r\n - " + jsonObjectResult.getJSONObject("Status").getString("ErrorString");
                bHaveLogicalError = true;

                return false;
            }

            // The reply key depends on the packet type, but both land in nAuditID.
            if (m_eType == PacketType.PT_AUDIT_START)
                nAuditID = jsonObjectResult.getInt("AuditID");
            else if (m_eType == PacketType.PT_CAF_RESULT_START)
                nAuditID = jsonObjectResult.getInt("ResultID");

            try
            {
                // Photos are deleted only after the server has confirmed the upload. File.delete
                // signals failure by returning false, which is ignored here.
                for (int i = 0; i < arFilePhotImg.size(); i++)
                    arFilePhotImg.get(i).delete();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            m_bIsSent = true;

            return true;
        }
        catch (FileNotFoundException fn)
        {
            fn.printStackTrace();
            return true;
        }
        catch (Exception ex)
        {
            if (ex != eLastException)
            {
                // The notification channel is recreated on each failure, and Android keeps an
                // existing channel with the same ID as it is.
                NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

                // Since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    NotificationChannel channel = new NotificationChannel(Globals.CHANNEL_ID,
                            service.getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_HIGH);
                    if (notificationManager != null) notificationManager.createNotificationChannel(channel);
                }

                String strMessage = ex.getMessage();
                String strTitle = service.getString(R.string.FailedAudit);
                // A packet with notification text gets a generic title in place of the
                // audit-failure string.
                if (strNotificationText.length() > 0)
                {
                    strTitle = "Sending failed";
                }

                // Without an internet connection no error report is sent.
                if (ex instanceof UnknownHostException)
                {
                    strMessage = "Problem with Internet Connection";
                }
                else
                {
                    SendError(strUrlToSend + " Exception.", ex);
                }

                // The short text may be the connection message, while the expanded text always
                // shows the raw exception message.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(service)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(strTitle)
                        .setContentText(strMessage)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(ex.getMessage()));
                mBuilder.setChannelId(Globals.CHANNEL_ID);


                // Offline mode suppresses the notification, but the error report above has already
                // been attempted.
                if (!Globals.bOfflineMode && (notificationManager != null))
                    notificationManager.notify(nNotificationID, mBuilder.build());

                eLastException = ex;
            }

            ex.printStackTrace();

            return false;
        }
    }

    /**
     * Connection loss is not reported because the report itself needs the network. Other
     * exceptions are wrapped in ErrorDescription, and its ErrorDescription field is sent as the
     * message.
     */
    public void SendError(String strErrorDescription, Exception ex)
    {
        if(ex != null && ex instanceof UnknownHostException)
            return;

        ErrorDescription ers = new ErrorDescription(null, ex, strErrorDescription);
        SendError(strErrorDescription, ers.ErrorDescription);
    }

    /**
     * Posts a text-only multipart report to the fixed error endpoint, with UTF-8 text bodies for
     * the description and message. The whole method swallows every exception, so reporting one
     * failure cannot raise another.
     */
    private void SendError(String strErrorDescription, String strErrorMessage)
    {
        try{
            MultipartEntityBuilder mPBuilder;
            mPBuilder = MultipartEntityBuilder.create();

            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            int nConnection_TimeOut = 360;
            org.apache.http.client.HttpClient httpClient = MySSLSocketFactory.getHttpClient(nConnection_TimeOut);
            HttpParams params = httpClient.getParams();

            // These Apache parameters are in milliseconds, giving six minutes both to connect and
            // to wait for data.
            HttpConnectionParams.setConnectionTimeout(params, 360000);
            HttpConnectionParams.setSoTimeout(params, 360000);
            HttpConnectionParams.setTcpNoDelay(params, true);
            HttpConnectionParams.setStaleCheckingEnabled(params, false);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            // Fixed values are sent for the user, customer and object fields in place of real
            // ones.
            mPBuilder.addTextBody("UserID", "-1");
            mPBuilder.addTextBody("ErrorString", strErrorDescription, contentType);
            mPBuilder.addTextBody("ErrorDescription", strErrorMessage, contentType);
            mPBuilder.addTextBody("CustomerID", "0");
            mPBuilder.addTextBody("ObjectID", "0");

            HttpPost httpPost = new HttpPost(URLS_2.SERVER_URL + CommonURLs.URL_REPORT_ERROR);

            httpPost.setEntity(mPBuilder.build());
            httpPost.addHeader("key", "YOUR_SERVER_KEY");

            // The request is executed only for its effect; the reply is not read or checked.
            httpClient.execute(httpPost).getEntity().getContent();

            if (Debug.isDebuggerConnected())
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                httpPost.getEntity().writeTo(bos);
                String[] arMessage = bos.toString().split("\r\n");
                String strPlainHeader = "";
                for (int i = 0; i < arMessage.length; i++)
                {
                    String sg = arMessage[i];
                    if (sg.contains("name="))
                    {
                        strPlainHeader += sg.substring(sg.indexOf("name=") + 5);
                        strPlainHeader += ":\"" + arMessage[i+4] + "\",";
                    }
                }
                strPlainHeader = "{" + strPlainHeader.substring(0, strPlainHeader.length() - 1) + "}";

                Log.d("COMMUNICATION SEND", "SEND ENDPOINT - " + httpPost.getURI().toString() + " ---- " + strPlainHeader);
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Accepts text that parses as either a JSON object or a JSON array, so "[]" passes although
     * Send later needs an object.
     */
    private boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // A JSON array counts as valid too.
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a new builder each time, so IDs added earlier with SetAuditID or SetCafResultID are
     * lost when it runs again. DT_FILE values must be File instances, DT_TEXT values are turned
     * into strings (null becomes "null"), and DT_UNDEFINED entries are skipped.
     */
    public void CreateEntity()
    {
        mpEntity = MultipartEntityBuilder.create();
        Charset chars = Charset.forName("utf-8");
        ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

        for (HttpData oData : arData)
        {
            switch (oData.m_eType)
            {
                case DT_FILE:
                {
                    mpEntity.addPart(oData.FieldName, new FileBody(((File) oData.Value)));
                    break;
                }
                case DT_TEXT:
                {
                    mpEntity.addTextBody(oData.FieldName, (oData.Value + ""), contentType);
                    break;
                }
            }
        }
    }

    /**
     * Each call adds another AuditID part, so calling it twice sends the field twice.
     */
    public void SetAuditID(int nAuditID)
    {
        this.nAuditID = nAuditID;
        mpEntity.addTextBody("AuditID", "" + nAuditID);
    }

    /**
     * Shares the nAuditID field with SetAuditID but sends it under the name ResultID.
     */
    public void SetCafResultID(int nAuditID)
    {
        this.nAuditID = nAuditID;
        mpEntity.addTextBody("ResultID", "" + nAuditID);
    }

    /**
     * True only when Status.Error exists and equals 0; a missing or non-integer key falls into the
     * catch and yields false.
     */
    private static boolean IsOperationOK(JSONObject jsonObjectResult)
    {
        boolean OK = false;

        try
        {
            int nError = jsonObjectResult.getInt("Error");
            if (nError == 0)
                OK = true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return OK;
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return OK;
        }

        return OK;
    }

    /**
     * Returns the reply as text with "\n" after every line, or null if reading throws.
     */
    public static String ConvertResponseToString(InputStream is)
    {
        String result = null;
        try
        {
            // ISO-8859-1 maps each byte to one character, so decoding never fails, but multi-byte
            // UTF-8 text appears garbled in the result.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // The first line is appended before the null check, so an empty stream yields
            // "null\n".
            line = reader.readLine();
            sb.append(line + "\n");
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }
            result = sb.toString();
            is.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Log.d("COMMUNICATION", result + "");

        return result;
    }
}
