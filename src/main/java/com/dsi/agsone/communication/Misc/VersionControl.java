/*
 * Checks the server for a newer app version and, if there is one, posts a notification that opens
 * the app's store page. Update calls GetVersion, which posts to the version URL and reads
 * VersionCode from the JSON reply, then compares that with the installed versionCode. Any failure
 * in either method is printed and swallowed, and a server version of 0 means nothing is shown.
 */
package com.dsi.agsone.communication.Misc;

import URLS.URLS_2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dsi.agsone.CommonURLs;
import com.dsi.agsone.Globals;
import com.dsi.agsone.R;
import com.dsi.agsone.communication.BackgroundCommService;
import com.dsi.agsone.communication.CommPacket;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class VersionControl {

    public void Update(BackgroundCommService objCommService){
        try {
            // GetVersion returns 0 on any network or parse error, so the check below skips it. For
            // example, installed 41 with server 42 notifies, while server 41 or 0 does not.
            int nServerVersion = GetVersion();

            if(nServerVersion != 0 && objCommService.getPackageManager().getPackageInfo(objCommService.getPackageName(), 0).versionCode < nServerVersion){


                Uri uri = Uri.parse("market://details?id=" + objCommService.getPackageName());
                PendingIntent pendingIntent = PendingIntent.getActivity(objCommService, 0,
                        new Intent(Intent.ACTION_VIEW, uri), 0);

                NotificationManager notificationManager = (NotificationManager) objCommService.getSystemService(Context.NOTIFICATION_SERVICE);
                //check if API >= 26
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Channels exist only from API 26 on. Creating a channel whose ID is already
                    // registered does not add a second one, so this can run on every check.
                    NotificationChannel notificationChannel = new NotificationChannel(Globals.CHANNEL_ID, objCommService.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

                    if(notificationManager != null)
                        notificationManager.createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(objCommService)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .setContentTitle("A new version is available")
                        .setContentText("Please, update your app")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText("Please, update your app"));

                    builder.setChannelId(Globals.CHANNEL_ID);

                // A fixed notification ID means a repeat check replaces the earlier notification
                // instead of adding another.
                if(notificationManager != null)
                    notificationManager.notify(110999, builder.build());

                // Set only when a newer version was found; nothing in this class clears it.
                Globals.bShowVersionDialog = true;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void Initialize(){

    }

    /**
     * Returns the server's version
     */
    private int GetVersion(){
        try {
            HttpClient httpclient = MySSLSocketFactory.getHttpClient(CommPacket.CONNECTION_TIMEOUT);
            HttpPost post = new HttpPost(URLS_2.SERVER_URL + CommonURLs.URL_GET_VERSION);
            post.addHeader("key", "YOUR_API_KEY");
            HttpResponse response = httpclient.execute(post);
            String strResponse = CommPacket.ConvertResponseToString(response.getEntity().getContent());

            // Any exception here, including a missing or non-integer VersionCode, falls through to
            // return 0.
            JSONObject jsonResponse = new JSONObject(strResponse);
            return jsonResponse.getInt("VersionCode");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
