/*
 * Static holder for app-wide state and helpers. It stores text sizes, screen metrics, test and
 * offline flags, the main activity, the socket manager, the pending packet list and chat state. It
 * also offers small utilities for dialogs, dividers, downloads, rounding, email checks, month
 * names and JSON conversion. Most helpers read the static activity field for a Context or
 * resources, so it must be assigned before they run. Init and ReInitURLs set derived values
 * (channel id, packet list, server URLs) and must be called again whenever the values they read
 * change.
 */
package com.dsi.agsone;

import URLS.URLS_2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dsi.agsone.DataModels.NfcTagInfo;
import com.dsi.agsone.communication.CommPacket;
import com.dsi.agsone.communication.SocketCommManager;
import com.dsi.agsone.custom.ChatPopup;
import com.dsi.agsone.custom.CustomAuditField;
import com.dsi.agsone.custom.Tags.TagEnterWeightOfTheBin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Globals {
    public static float txtSize;
    public static float txtSizeDash;
    public static float txtSizeDashLabels;
    public static float txtSizeDashLabelsSmall;
    public static float txtSizeLarge;
    public static boolean bOfflineMode = false;
    public static boolean bTestMode = false;

    public static float txtExtraSizeLarge;
    public static float txtSizeMedium;
    public static ArrayList<JSONObject> arBeacons;

    /**
     * Distance limit used when matching beacons, default 5.
     */
    public static double beaconsRange = 5;
    public static int width;
    public static int height;
    public static float density;
    public static Handler hndMain;
    public static int nMultitargetID = 0;
    public static NfcTagInfo tmpTagInfo;
    public static String CHANNEL_ID;
    public static ArrayList<CommPacket> listCommPackets;
    public static SocketCommManager socketManager;
    public static boolean bShowVersionDialog = false;
    public static boolean bContinueAuditWithAnotherArea = false;
    public static MainActivity activity;
    /**
     * -1 marks that no chat is selected.
     */
    public static int nChatId = -1;
    /**
     * A private constructor blocks instantiation; every member is static.
     */
    private Globals() {
    }

    public static ChatPopup chatWindow = new ChatPopup();
    public static TagEnterWeightOfTheBin objEnterWeightOfTheBin;
    public static CustomAuditField currPhotoCaf;
    public static String strWebToken = "";
    /**
     * Must run after activity is set, since the channel id is built from the app name, which it
     * reads through activity; it also replaces any existing packet list with an empty one.
     */
    public static void Init() {
        listCommPackets = new ArrayList<>();
        CHANNEL_ID = activity.getString(R.string.app_name) + "_channel_0001";
    }

    /**
     * Builds a full-width strip 5 pixels high whose background is the current theme's list divider
     * drawable.
     */
    public static View GetSeparator() {
        LinearLayout layout = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
        layout.setLayoutParams(layoutParams);

        int[] attrs = {android.R.attr.listDivider};
        // The TypedArray is recycled right after the drawable is read, because it must not be used
        // after recycle.
        TypedArray ta = activity.getTheme().obtainStyledAttributes(attrs);
        Drawable divider = ta.getDrawable(0);
        ta.recycle();
        // SET AS BACKGROUND
        layout.setBackgroundDrawable(divider);
        return layout;
    }
    /**
     * Shows a modal dialog with one OK button. Touching outside or pressing back cannot close it,
     * and the empty handler relies on the default behavior of dismissing the dialog when a button
     * is pressed.
     */
    public static void ShowMessage(Context a_act, String a_message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(a_act);
        builder.setMessage(a_message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Downloads a URL into the app cache directory under the given name, replacing any existing
     * file. It uses a 10 s connect timeout and a 5 s read timeout, and copies in 5 KB chunks. It
     * returns true on success; any exception is printed and false is returned.
     */
    static public boolean downloadFile(String a_strURL, String a_strTargetFileName) {
        try {
            URL url = new URL(a_strURL);
            URLConnection conection = url.openConnection();
            conection.setReadTimeout(5000);
            conection.setConnectTimeout(10000);
            int nRead;
            // download the file
            InputStream input = conection.getInputStream();
            BufferedInputStream in = new BufferedInputStream(input, 5 * 1024);
            File fFile = new File(activity.getCacheDir(), a_strTargetFileName);
            // An existing file is deleted and recreated, so the result holds only the new
            // download.
            if (fFile.exists()) {
                fFile.delete();
            }
            fFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(fFile);
            byte data[] = new byte[5 * 1024];

            // read returns -1 at end of stream; each chunk writes only nRead bytes, so a short
            // last read adds no stale buffer bytes.
            while ((nRead = in.read(data)) != -1) {
                fos.write(data, 0, nRead);
            }
            fos.flush();
            fos.close();
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Rounds to the given number of decimal places with HALF_DOWN. For example, 2.5 with 0 places
     * gives 2.0, while 2.51 gives 3.0. Negative places throw IllegalArgumentException and NaN
     * returns 0.0.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        if (Double.isNaN(value)) {
            return 0.0d;
        }

        // new BigDecimal(double) keeps the exact binary value, so 2.675 (stored just below 2.675)
        // rounds to 2.67 at 2 places; infinite values make this constructor throw
        // NumberFormatException.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_DOWN);
        return bd.doubleValue();
    }
    /**
     * Points the shared server, web socket and beacon URLs at either the test set or the main set,
     * depending on bTestMode; call it again after changing that flag.
     */
    public static void ReInitURLs() {
        if (!bTestMode) {
            URLS_2.SERVER_URL = URLS_2.SERVER_URL_MAIN;
            URLS_2.WEB_SOCKET_SERVER_URL = URLS_2.WEB_SOCKET_SERVER_URL_MAIN;
            URLS_2.SERVER_BEACONS_URL = URLS_2.SERVER_BEACONS_URL_MAIN;
        } else {
            URLS_2.SERVER_URL = URLS_2.SERVER_URL_TEST;
            URLS_2.WEB_SOCKET_SERVER_URL = URLS_2.WEB_SOCKET_SERVER_URL_TEST;
            URLS_2.SERVER_BEACONS_URL = URLS_2.SERVER_BEACONS_URL_TEST;
        }
    }

    public static eSystemTypes GetSystemType() {
        return URLS_2.SystemType;
    }

    public enum eSystemTypes {MiAudit, Churchill, Cordant, EfmAudit, CitAudit, Kamarrah, AGSOne, CITPestConnect}

    public enum eUserTypes {ADMIN, CLIENT}

    public static boolean ValidateEmails(String a_strEmails) {
        String strEmails = a_strEmails;
        if (strEmails.contains(";")) {
            strEmails = strEmails.replace(';', ',');
        }
        if (strEmails.contains(",")) {
            // Multiple emails
            String[] arEmails = strEmails.split(",");
            for (String strName : arEmails) {
                if (!Globals.isValidEmail(strName.trim())) {
                    return false;
                }
            }
            return true;
        } else {
            return Globals.isValidEmail(strEmails);
        }
    }
    /**
     * Maps 1 to 12 to the localized month string resources; any other number gives an empty
     * string.
     */
    public static String GetMonthByNumber(int a_nMonth) {
        switch (a_nMonth) {
            case 1:
                return activity.getString(R.string.Month1);
            case 2:
                return activity.getString(R.string.Month2);
            case 3:
                return activity.getString(R.string.Month3);
            case 4:
                return activity.getString(R.string.Month4);
            case 5:
                return activity.getString(R.string.Month5);
            case 6:
                return activity.getString(R.string.Month6);
            case 7:
                return activity.getString(R.string.Month7);
            case 8:
                return activity.getString(R.string.Month8);
            case 9:
                return activity.getString(R.string.Month9);
            case 10:
                return activity.getString(R.string.Month10);
            case 11:
                return activity.getString(R.string.Month11);
            case 12:
                return activity.getString(R.string.Month12);
        }
        return "";
    }
    /**
     * Empty or null input is rejected before the platform email pattern is matched against the
     * whole sequence.
     */
    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    /**
     * Writes each byte as two lowercase hex digits, high nibble first. The do-while runs exactly
     * twice per byte, so 0x3F gives "3f". Masking with 0x0F keeps negative bytes correct: -1 gives
     * "ff".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();

        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append(halfbyte <= 9 ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }

        return buf.toString();
    }
    public static String SHA1(String a_strText) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return a_strText;
    }
    /**
     * Copies each element of the array into a list in order; a JSONException stops the copy and
     * returns whatever was collected so far.
     */
    public static ArrayList<Object> convertJsonToList(JSONArray a_jArray) {
        ArrayList<Object> arRes = new ArrayList<>();
        try {
            int nSize = a_jArray.length();
            for (int i = 0; i < nSize; i++) {
                arRes.add(a_jArray.get(i));
            }
        } catch (JSONException ignored) {
        }
        return arRes;
    }
}
