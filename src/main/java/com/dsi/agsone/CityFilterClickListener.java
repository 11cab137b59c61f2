/*
 * Resets the filter bar to city mode and reloads the main expandable list with every client as a
 * group, each holding that client's objects. On click it hides the soft keyboard, rebuilds the
 * filter row as the search button followed by the city spinner, and builds a header list and a
 * name-to-objects map from objServer.arClients. It pushes both into the adapter already attached
 * to activity.listView through UpdateData, then calls SetShowAll on the server object.
 */
package com.dsi.agsone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dsi.agsone.custom.GUI.ExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class CityFilterClickListener implements View.OnClickListener {
    final MainActivity activity;
    final LinearLayout layoutFilters;
    final Spinner filterCity;
    final ImageButton btnSearch;
    CityFilterClickListener(MainActivity activity, LinearLayout layoutFilters, Spinner filterCity, ImageButton btnSearch) {
        this.activity = activity;
        this.layoutFilters = layoutFilters;
        this.filterCity = filterCity;
        this.btnSearch = btnSearch;
    }

    @Override
    public void onClick(View v) {
        // The focused view supplies the window token needed to hide the keyboard; when nothing has
        // focus there is no keyboard to close, so that step is skipped.
        View view = Globals.activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        layoutFilters.removeAllViews();
        // A width of 0 with weight 6 lets the spinner share the row's width by weight, not by its
        // content size.
        LinearLayout.LayoutParams layoutSpinnerFilter = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutSpinnerFilter.setMargins(0, (int) (activity.getResources().getDimension(R.dimen.margin_5)), 0, 0);
        layoutSpinnerFilter.weight = 6;
        filterCity.setLayoutParams(layoutSpinnerFilter);
        // Views are re-added in this order after removeAllViews, so the search button always sits
        // left of the city spinner.
        layoutFilters.addView(btnSearch);
        layoutFilters.addView(filterCity);
        ArrayList<String> _listDataHeader = new ArrayList<>();
        HashMap<String, List<String>> mapObjectsByClient = new HashMap<>();
        ArrayList<String> arList;
        // Client names are map keys: if two clients share a name, the later one's objects replace
        // the earlier entry, while the header list holds that name twice.
        for (int i = 0; i < activity.objServer.arClients.length; i++) {
            arList = activity.objServer.GetObjectsByClient(activity.objServer.arClients[i].nId);
            mapObjectsByClient.put(activity.objServer.arClients[i].strName, arList);
            _listDataHeader.add(activity.objServer.arClients[i].strName);
        }
        new ExpandableListAdapter(activity, _listDataHeader, mapObjectsByClient);
        ((ExpandableListAdapter) activity.listView.getExpandableListAdapter()).UpdateData(_listDataHeader, mapObjectsByClient);
        activity.objServer.SetShowAll();
    }
}
