/*
 * Shows a given dialog once its WebView finishes loading a page, so the dialog only appears after
 * its content has loaded.
 */
package com.dsi.agsone;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class DialogWebViewClient extends WebViewClient {
    final MainActivity activity;
    final Dialog dialog;
    DialogWebViewClient(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        dialog.show();
    }

}
