/*
 * Shows the server manager's news items in a full-screen, untitled dialog, two items per row
 * inside a scroll view. Initialize must run first: it takes arNews from the server and builds the
 * dialog and every row once. Show then displays the dialog. When the server has a pending news
 * notification, Show also opens the matching item on its own and clears that notification.
 */
package com.dsi.agsone.custom;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dsi.agsone.DataModels.NewsInfo;
import com.dsi.agsone.Globals;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerManager;

import java.util.ArrayList;

public class NewsViewer {
    private ArrayList<NewsInfo> arNews;
    public Dialog initialDialog = null;
    ServerManager m_objServer;

    public void Initialize(ServerManager objServer) {
        m_objServer = objServer;
        // Rows are built from this list as it stands now; Show later searches the same list
        // object.
        arNews = objServer.arNews;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside the dialog don't close it.
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.empty_layout);

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(initialDialog.getWindow().getAttributes());
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        initialDialog.getWindow().setAttributes(wmlp);

        RelativeLayout layEvents = initialDialog.findViewById(R.id.mainLayoutTopT);

        ScrollView sv = new ScrollView(Globals.activity);
        sv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        layEvents.addView(sv);

        LinearLayout main = new LinearLayout(Globals.activity);
        main.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        main.setOrientation(LinearLayout.VERTICAL);

        // Rounds up; for example, 5 items give 2 + 1 = 3 rows.
        int nRowCount = (arNews.size() / 2) + (arNews.size() % 2);

        sv.addView(main);
        LinearLayout row = null;
        // Each row is 70% of Globals.height tall.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (Globals.height * 0.7));

        // Two news items per row
        int nItemsAdded = 0;
        for (int i = 0; i < nRowCount; i++) {
            for (int j = 0; j < 2; j++) {
                if (nItemsAdded < arNews.size()) {
                    // A row opens on an even-numbered item and is attached once its second item is
                    // in. The last item of an odd count is attached alone; for example, with 5
                    // items the rows hold 0-1, 2-3 and 4.
                    if (j == 0) {
                        row = new LinearLayout(Globals.activity);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setWeightSum(2);
                        row.setLayoutParams(param);
                        row.addView(arNews.get(nItemsAdded).GetView());
                        if (nItemsAdded == arNews.size() - 1)
                            if (arNews.size() % 2 == 1)
                                main.addView(row);
                    } else {
                        row.addView(arNews.get(nItemsAdded).GetView());
                        main.addView(row);
                    }
                    nItemsAdded++;
                }
            }
        }
    }

    public void Show() {
        initialDialog.show();
        // Looks up the notified item by nID among arNews. If none matches, only the dialog shows,
        // and the notification is cleared either way.
        if (Globals.activity.objServer.curNewsNotify != null) {
            for (int i = 0; i < arNews.size(); i++) {
                if (arNews.get(i).nID == Globals.activity.objServer.curNewsNotify.nID) {
                    arNews.get(i).ShowSingleNewDialog();
                    break;
                }
            }
            Globals.activity.objServer.curNewsNotify = null;
        }
    }
}
