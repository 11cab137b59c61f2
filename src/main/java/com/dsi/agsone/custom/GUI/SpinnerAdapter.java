/*
 * Wraps ArrayAdapter so each row and drop-down view it returns is enabled and, when
 * Globals.txtSize is positive, set to that text size.
 */
package com.dsi.agsone.custom.GUI;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dsi.agsone.Globals;

import java.util.List;

/**
 * String adapter whose rows are the layout's TextView, always enabled and in the app's text size.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, int nLayoutRes, String[] arItems) {
        super(context, nLayoutRes, arItems);
    }

    public SpinnerAdapter(Context context, int nLayoutRes, List<String> lstItems) {
        super(context, nLayoutRes, lstItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return SetupView(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return SetupView(super.getDropDownView(position, convertView, parent));
    }

    private View SetupView(View view) {
        view.setEnabled(true);
        // The size is applied in sp, so it scales with the user's font setting. A zero or negative
        // Globals.txtSize leaves the layout's own size.
        if (view instanceof TextView && Globals.txtSize > 0)
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        return view;
    }
}
