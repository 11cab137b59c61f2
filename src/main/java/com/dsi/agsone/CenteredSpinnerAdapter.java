/*
 * Centers the text of a spinner's selected item and of each row in its open drop-down list, by
 * taking the views the shared SpinnerAdapter builds and setting their gravity to center before
 * returning them.
 */
package com.dsi.agsone;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dsi.agsone.custom.GUI.SpinnerAdapter;

import java.util.List;

class CenteredSpinnerAdapter extends SpinnerAdapter {
    final MainActivity activity;

    CenteredSpinnerAdapter(MainActivity activity, Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast below needs the superclass to return a TextView, or a ClassCastException is
        // thrown; gravity is set on every call, including when convertView is reused.
        View view = super.getView(position, convertView, parent);

        ((TextView) view).setGravity(Gravity.CENTER);

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows get the same centering, so the open list lines up with the closed
        // spinner.
        View view = super.getDropDownView(position, convertView, parent);
        ((TextView) view).setGravity(Gravity.CENTER);

        return view;
    }
}
