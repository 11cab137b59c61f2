/*
 * Rebuilds the filter bar in location mode and reloads the main expandable list with a single
 * group: the active client or the active object, chosen by bForClient. The group holds the audit
 * names that objServer.GetAuditsByObject returns for that choice. On click it also resets the
 * location spinner to its first entry, numbers each audit with its array index, expands the group
 * and calls SetShowAll.
 */
package com.dsi.agsone;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dsi.agsone.custom.GUI.ExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class SearchClickListener implements View.OnClickListener {
    final MainActivity activity;
    final LinearLayout layoutFilters;
    final Spinner filterLocation;
    final ImageButton btnSearch;
    final boolean bForClient;
    SearchClickListener(MainActivity activity, LinearLayout layoutFilters, Spinner filterLocation, ImageButton btnSearch, boolean a_bForClient) {
        this.activity = activity;
        this.layoutFilters = layoutFilters;
        this.filterLocation = filterLocation;
        this.btnSearch = btnSearch;
        this.bForClient = a_bForClient;
    }

    @Override
    public void onClick(View v) {
        layoutFilters.removeAllViews();
        // Unlike the city filter, width follows the spinner's content, and weight 6 shares out any
        // leftover space.
        LinearLayout.LayoutParams layoutSpinnerFilter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutSpinnerFilter.setMargins(0, (int) (activity.getResources().getDimension(R.dimen.margin_5)), 0, 0);
        layoutSpinnerFilter.weight = 6.0f;
        filterLocation.setLayoutParams(layoutSpinnerFilter);
        layoutFilters.addView(btnSearch);
        layoutFilters.addView(filterLocation);
        // Selecting position 0 resets the location filter each time this search view is shown.
        filterLocation.setSelection(0);
        HashMap<String, List<String>> mapAuditsByName = new HashMap<>();
        ArrayList<String> arHeaders = new ArrayList<>();
        ArrayList<String> arAuditNames = activity.objServer.GetAuditsByObject(bForClient);

        // nTreeIndex records each audit's position in arAudits; each pass puts the same key and
        // list, so the map ends with at most one entry.
        for (int i = 0; i < activity.objServer.arAudits.length; i++) {
            activity.objServer.arAudits[i].nTreeIndex = i;
            if (bForClient) {
                mapAuditsByName.put(activity.objServer.GetActiveClient().strName, arAuditNames);
            } else {
                mapAuditsByName.put(activity.objServer.GetActiveObject().strName, arAuditNames);
            }
        }
        if (bForClient) {
            arHeaders.add(activity.objServer.GetActiveClient().strName);
        } else {
            arHeaders.add(activity.objServer.GetActiveObject().strName);
        }
        new ExpandableListAdapter(activity, arHeaders, mapAuditsByName);
        ((ExpandableListAdapter) activity.listView.getExpandableListAdapter()).UpdateData(arHeaders, mapAuditsByName);
        // Group 0 is the only group added above, so the list opens with it expanded.
        activity.listView.expandGroup(0);
        activity.objServer.SetShowAll();
    }
}
