/*
 * Builds string rows like SpinnerAdapter and shows rows whose position is flagged in the
 * RedNegative colour. The first time a row is set up, its layout colours are stored in its tag.
 * Unflagged rows, including recycled ones that were red, get those colours back.
 */
package com.dsi.agsone.custom.GUI;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dsi.agsone.Globals;
import com.dsi.agsone.R;

/**
 * String adapter that draws the flagged items (areas already started) in red.
 */
public class SpinnerAdapterMultiColor extends ArrayAdapter<String> {
    private boolean[] arFlags = null;

    public SpinnerAdapterMultiColor(Context context, int nLayoutRes, String[] arItems) {
        super(context, nLayoutRes, arItems);
    }

    public void setFlags(boolean[] flags) {
        arFlags = flags;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return SetupView(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return SetupView(position, super.getDropDownView(position, convertView, parent));
    }

    private View SetupView(int position, View view) {
        view.setEnabled(true);
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (Globals.txtSize > 0)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            // Rows are recycled, so each keeps its layout colours in its tag to put back.
            if (!(tv.getTag() instanceof ColorStateList))
                tv.setTag(tv.getTextColors());
            // A null flag array or a position past its end counts as unflagged, so rows beyond a
            // short array keep their own colour.
            if (arFlags != null && position < arFlags.length && arFlags[position])
                tv.setTextColor(getContext().getResources().getColor(R.color.RedNegative));
            else
                tv.setTextColor((ColorStateList) tv.getTag());
        }
        return view;
    }
}
