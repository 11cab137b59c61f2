/*
 * Shows an About dialog with the app's version and a button that opens the user manual. The dialog
 * body is inflated from the aboutbox layout. If inflation throws an InflateException, a plain
 * TextView is used instead, and that fallback has no manual button. The version text is linkified
 * and placed in a cancelable AlertDialog with a single OK button.
 */
package com.dsi.agsone;

import URLS.URLS_2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutBox {

    /**
     * Looks up this app's own package. If the package manager cannot find it, the version shows as
     * "Unknown" instead of failing.
     */
    static String VersionName(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "Unknown";
        }
    }

    public static void Show(final MainActivity ctx) {
        LayoutInflater inflater;
        TextView text;
        View view;
        String msg = "Version " + VersionName(ctx) + "\n\n";
        SpannableString message = new SpannableString(msg);

        try {
            inflater = ctx.getLayoutInflater();
            view = inflater.inflate(R.layout.aboutbox, ctx.findViewById(R.id.aboutView));
            text = view.findViewById(R.id.aboutText);

                Button btnManual = view.findViewById(R.id.btnManual);
                btnManual.setText(R.string.UserManual);
                btnManual.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                btnManual.setOnClickListener((v) -> {
                    // The URL is built when the button is clicked, not when the dialog opens, so
                    // it uses whatever SERVER_URL holds at that moment, with the manual path
                    // joined on directly.
                    final String url = URLS_2.SERVER_URL + URLS_2.URL_USER_MANUAL;
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // The intent is started from Globals.activity rather than the ctx passed in.
                    // ACTION_VIEW hands the URL to whichever app handles it.
                    Globals.activity.startActivity(i);
                });

                // For these two system types the button is made INVISIBLE, not GONE, so it is
                // hidden but still takes up its place in the layout.
                if (Globals.GetSystemType() == Globals.eSystemTypes.AGSOne || Globals.GetSystemType() == Globals.eSystemTypes.CITPestConnect) {
                    btnManual.setVisibility(View.INVISIBLE);
                }


        } catch (InflateException e) {
            // Inflating the aboutbox layout failed; fall back to a plain text view
            text = new TextView(ctx);
            view = text;
        }
        // The message holds only the version line. Linkify.ALL turns any web address, email or
        // phone number in it into a link.
        text.setText(message);
        text.setTextSize(Globals.txtSize);
        Linkify.addLinks(text, Linkify.ALL);

        // Passing null as the OK listener means OK simply dismisses the dialog. Because the dialog
        // is cancelable, back or an outside tap also closes it.
        new AlertDialog.Builder(ctx)

                .setTitle(ctx.getString(R.string.About) + " " + ctx.getString(R.string.app_name))
                .setCancelable(true)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton("OK", null)
                .setView(view)
                .show();
    }
}
