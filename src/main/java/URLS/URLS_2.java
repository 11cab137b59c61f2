/*
 * Holds the app's server endpoints as shared static fields: the REST server, beacon server and
 * WebSocket server, each with a current, main and test value, plus the relative path of the user
 * manual. Other code, such as AboutBox, reads these fields directly. Init lets the system
 * properties agsone.server.url and agsone.websocket.url overwrite all three variants of a group at
 * once, so it has to run before the URLs are read. GetTypeFace returns a bold or normal typeface
 * of one named font family.
 */
package URLS;

import android.content.Context;
import android.graphics.Typeface;

import com.dsi.agsone.Globals;

public class URLS_2 {

    /**
     * The beacon URLs start empty and only get a value in Init, where they take the same address
     * as the REST server.
     */
    public static String SERVER_BEACONS_URL = "";
    public static String SERVER_BEACONS_URL_MAIN = "";
    public static String SERVER_BEACONS_URL_TEST = "";

    public static String SERVER_URL = "https://app-server.example:454/";
    public static String SERVER_URL_MAIN = "https://app-server.example:454/";
    public static String SERVER_URL_TEST = "http://test-server.example";

    public static String WEB_SOCKET_SERVER_URL = "ws://203.0.113.10:8769";
    public static String WEB_SOCKET_SERVER_URL_MAIN = "ws://203.0.113.10:8769";
    public static String WEB_SOCKET_SERVER_URL_TEST = "ws://203.0.113.20:8769";

    public static Globals.eSystemTypes SystemType = Globals.eSystemTypes.AGSOne;

    public static String URL_USER_MANUAL = "/public/AGS/documents/user-guide.pdf";


    public static void Init(Context context) {
        // A local backend (stubs/backend) is set with -Dagsone.server.url and -Dagsone.websocket.url
        String strServerUrl = System.getProperty("agsone.server.url");
        String strSocketUrl = System.getProperty("agsone.websocket.url");
        // A missing or empty property counts as unset, so the built-in addresses stay. The chained
        // assignment puts the one string into the current, main and test fields alike.
        if (strServerUrl != null && strServerUrl.length() > 0) {
            SERVER_URL = SERVER_URL_MAIN = SERVER_URL_TEST = strServerUrl;
            SERVER_BEACONS_URL = SERVER_BEACONS_URL_MAIN = SERVER_BEACONS_URL_TEST = strServerUrl;
        }
        // The socket property is checked on its own, so setting only the server URL leaves the
        // WebSocket addresses at their defaults.
        if (strSocketUrl != null && strSocketUrl.length() > 0)
            WEB_SOCKET_SERVER_URL = WEB_SOCKET_SERVER_URL_MAIN = WEB_SOCKET_SERVER_URL_TEST = strSocketUrl;
    }


    public static Typeface GetTypeFace(Context context, boolean bIsBold) {
        if (bIsBold)
            return Typeface.create("Calibri", Typeface.BOLD);
        return Typeface.create("Calibri", Typeface.NORMAL);
    }
}
