/*
 * Models one dashboard filter, shown either as a spinner of choices or as a date button; the
 * server manager reads its current choice as a string through GetFilterValue. The choices live in
 * an insertion-ordered TwoWayHashmap from integer ID to label. nSelectedIndex is a position in
 * that order, which is also the spinner's position. A choice becomes a value in one of three ways:
 * the offset plus the index, the label itself, or the ID found by looking the label up backwards.
 * Changing the spinner or picking a date asks objServer to reload reports, and a non-zero spinner
 * choice first resets the filters named in arFiltersToReset.
 */
package com.dsi.agsone.custom;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.agsone.Globals;
import com.dsi.agsone.MainActivity;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.GUI.SpinnerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DashboardFilter {
    public enum FilterTypes {
        SPINNER, DATE_TIME
    }

    /**
     * Position of the current choice in mapValues' insertion order; 0 is the first entry.
     */
    public int nSelectedIndex = 0;
    Spinner filterSpinner;
    Button timePickerControl;
    /**
     * Date text in dd/MM/yyyy shown on the date button; it is carried across rebuilds of that
     * view.
     */
    public Object Value;
    ServerManager objServer;

    SpinnerAdapter dataAdapter;
    public String strFilterName;
    String strFilterValue;
    boolean isIndexValueType = false;
    public boolean isStringValueType = false;
    String strLabel = "";
    /**
     * Added to nSelectedIndex when isIndexValueType is set; for example, offset 1 and index 2 give
     * "3".
     */
    int nValueOffset = 0;
    /**
     * Names passed to objServer.ResetFilters when this spinner moves off its first entry.
     */
    public ArrayList<String> arFiltersToReset;
    public boolean bAlwaysPresent = false;
    public boolean bIsManagersFilter = false;
    public boolean bIsMultitargetFilter = false;
    public boolean bHide = false;
    public FilterTypes nType;
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Date that a DATE_TIME filter reports; the picker edits it in place.
     */
    public Calendar calDateTime;
    TwoWayHashmap<Integer, String> mapValues = new TwoWayHashmap<>();

    public DashboardFilter(ServerManager objServer, String strFilterName, String strLabel, boolean isIndexValueType, int nValueOffset) {
        this.objServer = objServer;
        this.strFilterName = strFilterName;
        this.strLabel = strLabel;
        this.isIndexValueType = isIndexValueType;
        this.nValueOffset = nValueOffset;
        // Only index-type filters get a value here; the others keep strFilterValue null until a
        // choice is set.
        if (isIndexValueType)
            strFilterValue = "" + (this.nValueOffset + nSelectedIndex);
        arFiltersToReset = new ArrayList<String>();
        nType = FilterTypes.SPINNER;
        calDateTime = Calendar.getInstance();
        // The shown date starts at today.
        Value = dateTimeFormat.format(calDateTime.getTime());
    }

    public void ResetValue() {
        nSelectedIndex = 0;
        if (isIndexValueType)
            strFilterValue = "" + (nValueOffset + nSelectedIndex);
        else if (isStringValueType)
            strFilterValue = "" + (mapValues.values().toArray(new String[mapValues.size()])[nSelectedIndex]);
        else
            strFilterValue = "" + String.valueOf(mapValues.getSwapped("" + (mapValues.values().toArray(new String[mapValues.size()])[nSelectedIndex])));
    }

    public String GetFilterValue() {
        if (nType == FilterTypes.DATE_TIME) {
            try {
                // The server format differs from the displayed dd/MM/yyyy, and Locale.US keeps the
                // digits Western whatever the device locale.
                SimpleDateFormat objDFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                return objDFormat.format(calDateTime.getTime());
            } catch (Exception e) {
                return null;
            }
        } else
            return strFilterValue;
    }


    public String GetFilterNamer() {
        return strFilterName;
    }

    public void SetValues(TwoWayHashmap<Integer, String> mapNewValues) {
        // Keeps the caller's map itself, so later changes to that map show up in this filter.
        mapValues = mapNewValues;
    }

    public void SetValues(List<String> arRawValues) {
        // Keys are list positions 0 to size-1. Entries from an earlier call at those keys are
        // replaced, and entries at higher keys stay.
        for (int i = 0; i < arRawValues.size(); i++)
            mapValues.put(i, arRawValues.get(i));
    }

    /**
     * nIndex is a position in the map's insertion order. For map-backed filters it must be below
     * mapValues.size().
     */
    public void SetDefaultSelected(int nIndex) {
        // This does not move a spinner that is already built; the index is applied when
        // GetSpinnerView next runs.
        nSelectedIndex = nIndex;
        if (isIndexValueType)
            strFilterValue = "" + (nValueOffset + nSelectedIndex);
        else if (isStringValueType)
            strFilterValue = "" + (mapValues.values().toArray(new String[mapValues.size()])[nSelectedIndex]);
        else
            strFilterValue = "" + String.valueOf(mapValues.getSwapped("" + (mapValues.values().toArray(new String[mapValues.size()])[nSelectedIndex])));
    }

    public void SetDefaultSelectedMapType(int nID) {
        // An unknown ID leaves both the value and the index untouched.
        if (mapValues.containsKey(nID)) {
            strFilterValue = "" + nID;
            // Walks the keys in insertion order to find the key's position; for example, keys 5,
            // 9, 12 and ID 9 give index 1.
            for (int i = 0; i < mapValues.keySet().toArray().length; i++) { // This just in case to find the index of the selected filter
                if (strFilterValue.compareTo("" + mapValues.keySet().toArray()[i]) == 0) {
                    nSelectedIndex = i;
                    break;
                }
            }
        }

    }

    public View GetView() {
        if (nType == FilterTypes.SPINNER)
            return GetSpinnerView();
        else if (nType == FilterTypes.DATE_TIME)
            return GetDateTimeField();
        else
            return GetSpinnerView();
    }

    /**
     * Lays out the label and a button showing the date, with the button placed right of the label
     * on its baseline.
     */
    RelativeLayout GetDateTimeField() {
        RelativeLayout.LayoutParams paramsFFValue = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsFFValue.setMargins(10, 0, (int) Globals.activity.getResources().getDimension(R.dimen.margin_10), 0);
        RelativeLayout.LayoutParams paramsTL = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsFFValue.setMargins(15, 0, 0, 0);

        RelativeLayout relativeLayout = new RelativeLayout(Globals.activity);
        relativeLayout.setLayoutParams(paramsTL);


        TextView tbLbl = new TextView(Globals.activity);
        tbLbl.setText(strLabel);
        tbLbl.setLayoutParams(paramsFFValue);
        tbLbl.setId(MainActivity.generateViewId());
        tbLbl.setGravity(Gravity.LEFT);
        tbLbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        tbLbl.setTextColor(Globals.activity.getResources().getColor(R.color.SupportBtnColor));
        relativeLayout.addView(tbLbl);

        RelativeLayout.LayoutParams paramsFF = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        paramsFF.addRule(RelativeLayout.ALIGN_BASELINE, tbLbl.getId());
        paramsFF.addRule(RelativeLayout.RIGHT_OF, tbLbl.getId());
        paramsFF.setMargins(0, 0, 0, 0);

        // When the view is rebuilt, the old button's text carries the shown date over.
        if (timePickerControl != null) {
            Value = timePickerControl.getText();
        }
        timePickerControl = new Button(Globals.activity);
        timePickerControl.setBackgroundResource(R.drawable.item_rounded_gray);
        timePickerControl.setId(MainActivity.generateViewId());
        timePickerControl.setSingleLine();
        timePickerControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        timePickerControl.setGravity(Gravity.CENTER);
        timePickerControl.setLayoutParams(paramsFF);

        timePickerControl.setPadding(5, 5, 5, 5);
        if (Value != null)
            timePickerControl.setText(Value.toString());
        // An empty or missing date falls back to today and resets calDateTime to now.
        if (Value == null || Value.toString().length() == 0) {
            calDateTime = Calendar.getInstance();
            Value = dateTimeFormat.format(calDateTime.getTime());
            timePickerControl.setText(Value.toString());
        }

        timePickerControl.setOnClickListener(v -> {
            // The picker opens at calDateTime. A chosen date updates it in place and reloads all
            // reports, which read it through GetFilterValue.
            DatePickerDialog datePickerDialog = new DatePickerDialog(Globals.activity, R.style.MaterialDatePickerTheme, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                    calDateTime.set(Calendar.YEAR, year);
                    calDateTime.set(Calendar.MONTH, monthOfYear);
                    calDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    objServer.GetAllReports();
                }
            }, calDateTime.get(Calendar.YEAR), calDateTime.get(Calendar.MONTH), calDateTime.get(Calendar.DAY_OF_MONTH));
            // Dismissal also follows a cancel, so the button text is refreshed from calDateTime
            // either way.
            datePickerDialog.setOnDismissListener(dialog -> {
                Value = dateTimeFormat.format(calDateTime.getTime());
                timePickerControl.setText(Value.toString());
            });
            // Future dates can't be picked.
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            datePickerDialog.show();
        });


        relativeLayout.addView(timePickerControl);
        return relativeLayout;

    }


    public View GetSpinnerView() {
        filterSpinner = new Spinner(Globals.activity);
        filterSpinner.setBackgroundResource(R.drawable.item_rounded_gray);
        filterSpinner.setGravity(Gravity.CENTER);

        // Labels are listed in mapValues' insertion order, so spinner positions match
        // nSelectedIndex.
        dataAdapter = new SpinnerAdapter(Globals.activity,
                android.R.layout.simple_spinner_item, mapValues.values().toArray(new String[mapValues.size()]));
        // Drop down layout style - list view with radio button
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        filterSpinner.setAdapter(dataAdapter);

        filterSpinner.setSelection(nSelectedIndex);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean bFirst = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Skip the selection event fired when the spinner is first laid out
                if (bFirst) {
                    bFirst = false;
                    return;
                }
                nSelectedIndex = position;
                // Applies the same three rules as SetDefaultSelected, but reads the label from the
                // adapter at the new position.
                if (isIndexValueType)
                    strFilterValue = "" + (nValueOffset + nSelectedIndex);
                else if (isStringValueType)
                    strFilterValue = "" + parent.getItemAtPosition(nSelectedIndex);
                else
                    strFilterValue = "" + String.valueOf(mapValues.getSwapped("" + parent.getItemAtPosition(nSelectedIndex)));

                // Moving back to the first entry leaves dependent filters as they are.
                if (nSelectedIndex != 0) {
                    objServer.ResetFilters(arFiltersToReset);
                }
                // A managers filter reloads the managers' reports; every other filter reloads all
                // reports.
                if (bIsManagersFilter)
                    objServer.GetManagersReports();
                else if (bIsMultitargetFilter)
                    objServer.GetAllReports();
                else
                    objServer.GetAllReports();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, (int) Globals.activity.getResources().getDimension(R.dimen.margin_10), 0);

        LinearLayout.LayoutParams spinner_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        spinner_layout_params.setMargins(15, 0, 0, 0);

        filterSpinner.setLayoutParams(spinner_layout_params);

        // With no label, the bare spinner is returned; otherwise a horizontal row holds a white
        // label followed by the spinner.
        if (strLabel.length() == 0) {
            return filterSpinner;
        } else {

            LinearLayout.LayoutParams paramsS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsS.setMargins(10, 0, 0, 0);

            TextView tv = new TextView(Globals.activity);
            tv.setText(strLabel);
            tv.setLayoutParams(paramsS);
            tv.setGravity(Gravity.START);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

            LinearLayout parentLay = new LinearLayout(Globals.activity);
            parentLay.setOrientation(LinearLayout.HORIZONTAL);

            parentLay.addView(tv);
            parentLay.addView(filterSpinner);

            return parentLay;
        }
    }

}
