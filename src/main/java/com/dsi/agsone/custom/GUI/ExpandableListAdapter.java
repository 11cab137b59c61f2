/*
 * Feeds an expandable list with bold header rows and indented child rows, where each group's
 * children are found in the map by that group's header string. UpdateData swaps both collections
 * and calls notifyDataSetChanged so the list rebinds its rows. Both row kinds reuse a recycled
 * TextView when one is passed in, and take their text size from Globals only when that size is
 * positive.
 */
package com.dsi.agsone.custom.GUI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dsi.agsone.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Headers with a list of strings under each, keyed by the header text. Rows are plain TextViews.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private Context m_context;
    private List<String> lstHeaders;
    private HashMap<String, List<String>> mapChildren;

    /**
     * A null list or map is replaced by an empty one, so the counts come out as zero instead of
     * throwing.
     */
    public ExpandableListAdapter(Context context, List<String> headers, HashMap<String, List<String>> children) {
        m_context = context;
        lstHeaders = headers != null ? headers : new ArrayList<String>();
        mapChildren = children != null ? children : new HashMap<String, List<String>>();
    }

    public void UpdateData(List<String> headers, HashMap<String, List<String>> children) {
        lstHeaders = headers != null ? headers : new ArrayList<String>();
        mapChildren = children != null ? children : new HashMap<String, List<String>>();
        notifyDataSetChanged();
    }

    /**
     * A header missing from the map gives an empty list rather than null. For example, headers
     * ["A","B"] with only "A" in the map give getChildrenCount(1) == 0. Duplicate headers share
     * one child list.
     */
    private List<String> GetChildren(int groupPosition) {
        List<String> lst = mapChildren.get(lstHeaders.get(groupPosition));
        return lst != null ? lst : new ArrayList<String>();
    }

    @Override
    public int getGroupCount() {
        return lstHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return GetChildren(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return lstHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return GetChildren(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * The ids are plain positions, so after UpdateData the same id can name a different row; false
     * tells the list not to rely on them.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Any recycled view that is not a TextView is ignored and a fresh one is built.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(m_context);
        // Left padding leaves room for the list's expand indicator.
        tv.setPadding(100, 25, 20, 25);
        tv.setTypeface(null, Typeface.BOLD);
        // Zero or a negative value keeps the TextView's default size.
        if (Globals.txtSizeLarge > 0)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        tv.setText(lstHeaders.get(groupPosition));
        return tv;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(m_context);
        tv.setPadding(120, 20, 20, 20);
        if (Globals.txtSize > 0)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        tv.setText(GetChildren(groupPosition).get(childPosition));
        return tv;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
