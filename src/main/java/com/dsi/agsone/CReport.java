/*
 * Wraps a report view in an optional filter bar. The filters for the report type are looked up in
 * objServer.mapReportFilters. If there are any, their views go in a centered horizontal row placed
 * above the report inside a vertical layout, and viewReport is replaced by that wrapper.
 * AddFilters has to run before the size check, because the check decides whether the wrapping
 * happens.
 */
package com.dsi.agsone;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.dsi.agsone.custom.DashboardFilter;

import java.io.Serializable;
import java.util.ArrayList;

public class CReport implements Serializable {

    View viewReport;
    int nReportType = 0;
    /**
     * Starts as an empty list. AddFilters may replace it with the list object held in the server's
     * map.
     */
    private ArrayList<DashboardFilter> arFilters;

    CReport(View rep, int nTypeOfReport) {

        viewReport = rep;
        nReportType = nTypeOfReport;
        arFilters = new ArrayList<>();
        // If the lookup throws or finds no entry, the list stays empty and the report view is used
        // as it is.
        AddFilters();

        if (arFilters.size() > 0) {
            LinearLayout.LayoutParams llpMaster = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins are in pixels: 10 on the left and 5 at the top.
            llpMaster.setMargins(10, 5, 0, 0);

            LinearLayout llFiltersMain = new LinearLayout(Globals.activity);
            llFiltersMain.setLayoutParams(llpMaster);
            llFiltersMain.setOrientation(LinearLayout.HORIZONTAL);
            llFiltersMain.setGravity(Gravity.CENTER);

            for (int x = 0; x < arFilters.size(); x++) {
                llFiltersMain.addView(arFilters.get(x).GetView());
            }

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout llMasterLayout = new LinearLayout(Globals.activity);
            llMasterLayout.setLayoutParams(llp);
            llMasterLayout.setOrientation(LinearLayout.VERTICAL);
            llMasterLayout.addView(llFiltersMain);
            llMasterLayout.addView(viewReport);
            // From here on, viewReport is the wrapper, so callers get the filter row and the
            // report together.
            viewReport = llMasterLayout;
        }
    }

    private void AddFilters() {
        try {
            if (Globals.activity.objServer.mapReportFilters.containsKey(nReportType)) {
                arFilters = Globals.activity.objServer.mapReportFilters.get(nReportType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
