/*
 * Builds the dashboard views used by the app: pie, vertical bar, horizontal bar and line charts
 * from the charting library, weighted LinearLayout grids used as tables, a grid of clickable bin
 * cells, and the manager summary panels. Each static method takes plain arrays or a data-model
 * object, builds and styles fresh views, and returns the top view for the caller to attach. Most
 * methods read Globals.activity for resources, text sizes, screen size and as the view context, so
 * it must be set before any of them run. The one shared state is mapIndexToType, which the
 * multi-series bar chart fills and its tap listener reads. That listener turns a tapped bar into
 * an audit type, and GetNumberByMonth turns the bar's label into a month index, before the server
 * request is made. The two private scroll helpers at the end stop outer ScrollViews from taking
 * touches meant for the scrollable manager bar lists.
 */
package com.dsi.agsone;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dsi.agsone.DataModels.AmazonPerWeekTableData;
import com.dsi.agsone.DataModels.ParliamentV2DashData;
import com.dsi.agsone.DataModels.SantanderV3TableData;
import com.dsi.agsone.DataModels.UniversalBarChartData;
import com.dsi.agsone.DataModels.UniversalTableData;
import com.dsi.agsone.custom.GUI.EditText_Ext;
import com.dsi.agsone.custom.TwoWayHashmap;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Holds only static factory methods and one static field, so it is used without creating
 * instances.
 */
public class Graphs {

    /**
     * Maps the position of each data set in the last bar chart built with customIndex 0 to the
     * audit type code that the tap listener sends to the server. For example, if arAir is null and
     * arLive and arFailed are given, it holds 0 -> 1 and 1 -> 4. Calls with any other customIndex
     * neither clear nor add to it, so their listeners read whatever the last customIndex-0 call
     * stored.
     */
    public static TwoWayHashmap<Integer, Integer> mapIndexToType;

    /**
     * Builds a full pie with one slice per non-zero value. The legend, not the slices, shows the
     * label names, and each slice shows its value with two decimals and a percent sign. The loop
     * runs over labels.length, so values must have at least that many entries.
     */
    public static View getPieView(Context context, double[] values, String[] labels, String title) {
        ArrayList<Entry> yValues = new ArrayList<>();
        ArrayList<String> xValues = new ArrayList<>();

        //creating data range
        for (int i = 0; i < labels.length; i++) {
            // Zero values are dropped so they get neither a slice nor a legend entry. With values
            // {0, 3, 5} and labels {A, B, C}, the slices are 3 and 5 and the legend shows B and C.
            if(values[i] == 0){
                continue;
            }
            // Each entry keeps its original array index i as its x index, while xValues only gains
            // the labels that were kept. In the example above, the entries carry x indices 1 and
            // 2, and the two legend names sit at positions 0 and 1.
            yValues.add(new Entry((float) values[i], i));
            xValues.add(labels[i]);
        }

        // Only five palette colours are given. Slices beyond the fifth take colours from this same
        // list again.
        int[] colors = {context.getResources().getColor(R.color.ChartColor1),
                context.getResources().getColor(R.color.ChartColor2),
                context.getResources().getColor(R.color.ChartColor3),
                context.getResources().getColor(R.color.ChartColor4),
                context.getResources().getColor(R.color.ChartColor5)};

        //create pie data set
        PieDataSet dataSet = new PieDataSet(yValues, title);
        dataSet.setColors(colors);
        // Leaves a gap of 3 between neighbouring slices so that slices of the same colour stay
        // apart.
        dataSet.setSliceSpace(3);

        //add labels
        dataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Locale.US keeps the decimal point a dot on every device locale. A slice value of
                // 12.5 shows as "12.50 %". The value printed is the raw entry value, because this
                // chart does not switch on percent values.
                return String.format(Locale.US, "%.2f", value) + " %";
            }
        });

        // The chart is created with Globals.activity, not the context parameter. The context is
        // only used here to read the palette colours.
        PieChart chart = new PieChart(Globals.activity);
        chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // A hole radius, centre-text radius and transparent circle of 0, with a transparent hole
        // colour, draw a solid pie instead of a ring.
        chart.setHoleRadius(0);
        chart.setCenterTextRadiusPercent(0f);
        chart.setTransparentCircleRadius(0f);
        chart.setHoleColor(Color.TRANSPARENT);
        // Slice names are not drawn on the slices. They appear only in the legend enabled below.
        chart.setDrawSliceText(false);

        // An empty description stops the chart from drawing any description text in its corner.
        chart.setDescription("");
        //create pie data object
        PieData data = new PieData(xValues, dataSet);
        data.setValueTextSize(Globals.txtSizeDashLabels);
        chart.setData(data);
        // Word wrap lets a long list of legend names break over several lines instead of running
        // past the chart's edge.
        chart.getLegend().setEnabled(true);
        chart.getLegend().setWordWrapEnabled(true);
        chart.getLegend().setTextSize(Globals.txtSizeDash);
        // The chart is redrawn with its new data and then animated, over 5000 ms on the x axis and
        // 7000 ms on the y axis.
        chart.invalidate();
        chart.animateXY(5000, 7000);

        return chart;
    }

    /**
     * Builds a grouped bar chart with one data set for each non-null series array, in a fixed
     * order: air, joint, client, failed, not completed, rework, KPI. Every array is read by index
     * against arLabels, so arLabels must cover the longest array. The tap listener also reads
     * arLabels. When setOnListener is true, tapping a bar sends a server request for that bar's
     * audit type and month.
     */
    public static View getBarCharView(Context context, double[] arAir, double[] arLive, double[] arClientsAudits, double[] arFailed, double[] arNotCompleted, double[] arReWork, double[] arKPI, boolean showAll, ArrayList<String> arLabels, final String strTitle, boolean screenIsRotated, String title, int customColor, boolean setOnListener, int customIndex) {
        //colors here
        if (customIndex == 0) {
            // The type map is rebuilt only for customIndex 0. Calls with any other index leave the
            // previous map in place.
            mapIndexToType = new TwoWayHashmap<>();
        }

        // There are seven palette slots, and each series uses a fixed slot. A customColor of 0
        // counts as "no override", so slot 0 keeps ChartColor1. As a result, fully transparent
        // black can never be chosen as the custom colour.
        int[] colors = new int[7];
        ArrayList<Integer> selectedColors = new ArrayList<>();

        if (customColor != 0) {
            colors[0] = customColor;
        } else {
            colors[0] = context.getResources().getColor(R.color.ChartColor1);
        }
        colors[1] = context.getResources().getColor(R.color.ChartColor2);
        colors[2] = context.getResources().getColor(R.color.ChartColor3);
        colors[3] = context.getResources().getColor(R.color.ChartColor4);
        colors[4] = context.getResources().getColor(R.color.ChartColor5);
        colors[5] = context.getResources().getColor(R.color.ChartColor6);
        colors[6] = context.getResources().getColor(R.color.ChartColor7);

        ArrayList<IBarDataSet> bars = new ArrayList<>();
        // Holds the largest value across every series, truncated to an int, and later sets the
        // y-axis range.
        int maxYAxisValue = 0;
        // The position the next added data set will have in the chart. It is advanced only while
        // the type map is being rebuilt.
        int count = 0;

        // One formatter is shared by every data set. It truncates toward zero, so a bar of 3.7 is
        // labelled "3".
        ValueFormatter formatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return "" + (int) value;
            }
        };

        // The first series takes its legend name from the title parameter and the overridable
        // colour slot 0.
        if (arAir != null) {
            selectedColors.add(colors[0]);
            ArrayList<BarEntry> yValueGroup1 = new ArrayList<>();
            // The entry list is handed to the data set while still empty and filled by the loop
            // below. The data set keeps this list, so the filled entries are the ones the chart
            // shows.
            BarDataSet barDataSet1 = new BarDataSet(yValueGroup1, title);
            barDataSet1.setColor(colors[0]);
            barDataSet1.setValueTextColor(colors[0]);
            barDataSet1.setValueTextSize(Globals.txtSizeDashLabels);
            barDataSet1.setDrawValues(true);
            barDataSet1.setValueFormatter(formatter);
            for (int i = 0; i < arAir.length; i++) {
                yValueGroup1.add(new BarEntry((float) arAir[i], i));
                // The comparison is done in double, but the stored maximum is truncated. A value
                // of 5.9 stores 5, and a later 5.5 still counts as larger and stores 5 again.
                if (maxYAxisValue < arAir[i]) {
                    maxYAxisValue = (int) arAir[i];
                }
            }
            if (customIndex == 0) {
                // The air series is always the first data set when present, so its position is
                // fixed at 0 and it maps to type 0.
                mapIndexToType.put(0, 0);
                count++;
            }
            bars.add(barDataSet1);
        }


        //Joint Audits
        if (arLive != null) {
            selectedColors.add(colors[1]);
            ArrayList<BarEntry> yValueGroup1 = new ArrayList<>();
            // The joint series is named from a string resource. Its map position depends on
            // whether the air series came before it, for example position 1 when arAir is present.
            BarDataSet barDataSet2 = new BarDataSet(yValueGroup1, Globals.activity.getString(R.string.JointAudits));
            barDataSet2.setColor(colors[1]);
            barDataSet2.setValueTextColor(colors[1]);
            barDataSet2.setValueTextSize(Globals.txtSizeDashLabels);
            barDataSet2.setDrawValues(true);
            barDataSet2.setValueFormatter(formatter);
            for (int i = 0; i < arLive.length; i++) {
                yValueGroup1.add(new BarEntry((float) arLive[i], i));
                if (maxYAxisValue < arLive[i]) {
                    maxYAxisValue = (int) arLive[i];
                }
            }
            if (customIndex == 0) {
                // The joint series maps to type 1. If it is the only series, count is 0 and the
                // map holds 0 -> 1.
                mapIndexToType.put(count, 1);
                count++;
            }
            bars.add(barDataSet2);
        }

        //Clients Audits
        if (arClientsAudits != null) {
            selectedColors.add(colors[2]);
            ArrayList<BarEntry> yValueGroup1 = new ArrayList<>();

            BarDataSet barDataSet3 = null;

            // When the active client defines its own name for audit type key 4, that name labels
            // this series. Otherwise the ClientAudits string is used. The series itself maps to
            // type 2 below.
            if (Globals.activity.objServer.GetActiveClient().mapAuditTypesNames.containsKey(4)) {
                barDataSet3 = new BarDataSet(yValueGroup1, Globals.activity.objServer.GetActiveClient().mapAuditTypesNames.get(4));
            } else {
                barDataSet3 = new BarDataSet(yValueGroup1, Globals.activity.getString(R.string.ClientAudits));
            }

            barDataSet3.setColor(colors[2]);
            barDataSet3.setValueTextColor(colors[2]);
            barDataSet3.setValueTextSize(Globals.txtSizeDashLabels);
            barDataSet3.setDrawValues(true);
            barDataSet3.setValueFormatter(formatter);
            for (int i = 0; i < arClientsAudits.length; i++) {
                yValueGroup1.add(new BarEntry((float) arClientsAudits[i], i));
                if (maxYAxisValue < arClientsAudits[i]) {
                    maxYAxisValue = (int) arClientsAudits[i];
                }
            }
            if (customIndex == 0) {
                mapIndexToType.put(count, 2);
                count++;
            }
            bars.add(barDataSet3);
        }

        //Failed
        if (arFailed != null) {
            selectedColors.add(colors[3]);
            ArrayList<BarEntry> yValueGroup1 = new ArrayList<>();
            BarDataSet barDataSet4 = new BarDataSet(yValueGroup1, Globals.activity.getString(R.string.FailedAudits));
            barDataSet4.setColor(colors[3]);
            barDataSet4.setValueTextColor(colors[3]);
            barDataSet4.setValueTextSize(Globals.txtSizeDashLabels);
            barDataSet4.setDrawValues(true);
            barDataSet4.setValueFormatter(formatter);
            for (int i = 0; i < arFailed.length; i++) {
                yValueGroup1.add(new BarEntry((float) arFailed[i], i));
                if (maxYAxisValue < arFailed[i]) {
                    maxYAxisValue = (int) arFailed[i];
                }
            }
            if (customIndex == 0) {
                // The failed series maps to type 4, whatever position it ends up in.
                mapIndexToType.put(count, 4);
                count++;
            }
            bars.add(barDataSet4);
        }

        //Not Completed
        if (arNotCompleted != null) {
            selectedColors.add(colors[0]);
            ArrayList<BarEntry> yValueGroup1 = new ArrayList<>();
            BarDataSet barDataSet4 = new BarDataSet(yValueGroup1, Globals.activity.getString(R.string.NotCompletedAudits));
            barDataSet4.setColor(colors[0]);
            barDataSet4.setValueTextColor(colors[0]);
            barDataSet4.setValueTextSize(Globals.txtSizeDashLabels);
            barDataSet4.setDrawValues(true);
            barDataSet4.setValueFormatter(formatter);
            for (int i = 0; i < arNotCompleted.length; i++) {
                yValueGroup1.add(new BarEntry((float) arNotCompleted[i], i));
                if (maxYAxisValue < arNotCompleted[i]) {
                    maxYAxisValue = (int) arNotCompleted[i];
                }
            }
            if (customIndex == 0) {
                // The not-completed series maps to type 3. The tap listener checks for this value
                // and sends a different request for it.
                mapIndexToType.put(count, 3);
                count++;
            }
            bars.add(barDataSet4);
        }

        //ReWork Audits
        if (arReWork != null) {
            selectedColors.add(colors[5]);
            ArrayList<BarEntry> yValueGroup1 = new ArrayList<>();
            BarDataSet barDataSet4 = new BarDataSet(yValueGroup1, "ReWork Audits");
            barDataSet4.setColor(colors[5]);
            barDataSet4.setValueTextColor(colors[5]);
            barDataSet4.setValueTextSize(Globals.txtSizeDashLabels);
            barDataSet4.setDrawValues(true);
            barDataSet4.setValueFormatter(formatter);
            for (int i = 0; i < arReWork.length; i++) {
                yValueGroup1.add(new BarEntry((float) arReWork[i], i));
                if (maxYAxisValue < arReWork[i]) {
                    maxYAxisValue = (int) arReWork[i];
                }
            }
            if (customIndex == 0) {
                // The rework series maps to type 8.
                mapIndexToType.put(count, 8);
                count++;
            }
            bars.add(barDataSet4);
        }

        //KPI Audits
        if (arKPI != null) {
            selectedColors.add(colors[6]);
            ArrayList<BarEntry> yValueGroup1 = new ArrayList<>();
            BarDataSet barDataSet4 = new BarDataSet(yValueGroup1, "KPI Audits");
            barDataSet4.setColor(colors[6]);
            barDataSet4.setValueTextColor(colors[6]);
            barDataSet4.setValueTextSize(Globals.txtSizeDashLabels);
            barDataSet4.setDrawValues(true);
            barDataSet4.setValueFormatter(formatter);
            for (int i = 0; i < arKPI.length; i++) {
                yValueGroup1.add(new BarEntry((float) arKPI[i], i));
                if (maxYAxisValue < arKPI[i]) {
                    maxYAxisValue = (int) arKPI[i];
                }
            }
            if (customIndex == 0) {
                // The KPI series maps to type 7. It is the last series, so count is not advanced
                // afterwards.
                mapIndexToType.put(count, 7);
            }
            bars.add(barDataSet4);
        }

        //setup data
        BarData barData = new BarData(arLabels, bars);

        // Sets the spacing between neighbouring groups of bars that share an x index.
        barData.setGroupSpace(80);
        barData.setValueTextSize(Globals.txtSizeDashLabels);
        // create Bar Chart View
        BarChart chart = new BarChart(Globals.activity);

        // modify future bar chart view

        chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        chart.setDescription("");
        // The right axis is fully hidden, so the only y scale is on the left.
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setEnabled(false);
        // Month labels sit below the bars, with no vertical grid lines.
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        // The y range is at least 0–5. With maxYAxisValue 3, labelCount becomes 4, six labels are
        // forced and the axis runs 0 to 5 in steps of 1. With 6, eight labels run 0 to 7. With 20
        // or more, no label count is forced and the axis ends at 21, leaving the library to choose
        // the steps.
        int labelCount = maxYAxisValue < 4 ? 4 : maxYAxisValue;
        if (labelCount < 8) {
            // Forcing labelCount + 2 labels over 0 to labelCount + 1 gives a step of exactly 1, so
            // every label is a whole number.
            chart.getAxisLeft().setLabelCount(labelCount + 2, true);
        }
        // The axis top is one above the tallest bar, or at least 5, which leaves room for the
        // value text drawn above the bars.
        chart.getAxisLeft().setAxisMaxValue(labelCount + 1);
        chart.getAxisLeft().setAxisMinValue(0f);
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisLeft().setGridColor(Globals.activity.getResources().getColor(R.color.Gray));
        chart.getAxisLeft().setDrawLimitLinesBehindData(false);
        chart.getAxisLeft().setTextSize(Globals.txtSizeDashLabels);
        chart.getXAxis().setTextSize(Globals.txtSizeDashLabels);
        // Y labels are cast to int, so fractional steps chosen by the library for large ranges
        // show truncated.
        chart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                return String.valueOf((int) value);
            }
        });
        chart.setDrawGridBackground(false);
        chart.setData(barData);
        // Scaling is turned off so the chart cannot be zoomed away from its fixed layout.
        chart.setScaleEnabled(false);
        chart.getLegend().setEnabled(true);
        chart.getLegend().setWordWrapEnabled(true);
        chart.getLegend().setTextSize(Globals.txtSizeDash);
        // Values are drawn above each bar instead of inside it.
        chart.setDrawValueAboveBar(true);
        chart.animateXY(2000, 2000);
        // Turning off highlight on drag means only taps select a bar.
        chart.setHighlightPerDragEnabled(false);
        // Tap handling is attached only on request, so charts without a listener never send server
        // calls.
        if (setOnListener) {
            chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                    // Bars with value 0 or less do nothing when tapped.
                    if (e.getVal() > 0) {
                        // The data set index is turned into an audit type through mapIndexToType.
                        // A type of 3 sends the not-completed-locations request. The month index
                        // comes from the tapped bar's label, and a label that matches no month
                        // resource gives 0.
                        if (mapIndexToType.get(dataSetIndex) == 3) {
                            Globals.activity.objServer.GetInfo(ServerComm.GET_NOT_COMPLETED_LOCATIONS, true, true, GetNumberByMonth(arLabels.get(e.getXIndex())), dataSetIndex, strTitle, false);
                        } else {
                            // Every other series requests audits for the mapped type and the
                            // tapped month, using strTitle as the title of the result.
                            Globals.activity.objServer.GetInfo(ServerComm.GET_AUDITS, true, true, GetNumberByMonth(arLabels.get(e.getXIndex())), mapIndexToType.get(dataSetIndex), strTitle, false);
                        }
                    }
                }

                @Override
                public void onNothingSelected() {

                }
            });
        }

        return chart;
    }

    /**
     * Builds a vertical grouped bar chart from UniversalBarChartData, with one data set per entry
     * of arYValues. seriesTitle needs at least as many entries, and arXLabels gives the x labels.
     * ReportType changes the colours, whether zero bars and value text are shown, and how the x
     * labels are rotated.
     */
    public static View getBarCharView(Context context, UniversalBarChartData barChartData) {
        //colors here

        int[] colors = new int[12];
        ArrayList<Integer> selectedColors = new ArrayList<>();


        // The first five slots come from the app palette and the other seven are fixed platform
        // colours. Together they give twelve colours before random ones are used.
        colors[0] = context.getResources().getColor(R.color.ChartColor1);
        colors[1] = context.getResources().getColor(R.color.ChartColor2);
        colors[2] = context.getResources().getColor(R.color.ChartColor3);
        colors[3] = context.getResources().getColor(R.color.ChartColor4);
        colors[4] = context.getResources().getColor(R.color.ChartColor5);
        // There is no override here, so these slots only change through the report-type switch
        // below.
        colors[5] = Color.GRAY;
        colors[6] = Color.CYAN;

        colors[7] = Color.DKGRAY;
        colors[8] = Color.LTGRAY;
        colors[9] = Color.YELLOW;
        colors[10] = Color.GREEN;
        colors[11] = Color.MAGENTA;

////// //////////////////////////// SPECIAL CORPORATE COLOURS  //////////////////
        switch (barChartData.ReportType) {
            // The switch runs after the base palette is filled, so each case only overrides the
            // slots it names. Case 8001 replaces the first three colours with the three rgb values
            // given. The other cases change only slot 0.
            case 8001:
                int greenR = 146;
                int greenG = 182;
                int greenB = 107;

                int yellowR = 255;
                int yellowG = 255;
                int yellowB = 111;

                int redR = 254;
                int redG = 34;
                int redB = 34;

                colors[0] = Color.rgb(greenR, greenG, greenB);
                colors[1] = Color.rgb(yellowR, yellowG, yellowB);
                colors[2] = Color.rgb(redR, redG, redB);
                break;
            case 18001:
                // For 18001, the first series takes ChartColor3, which is the value slot 2 holds
                // at this point.
                colors[0] = colors[2];
                break;
            case 173000:
                // Report type 173000 draws its first series in gray.
                colors[0] = Color.GRAY;
                break;
            case 177000:
                colors[0] = context.getResources().getColor(R.color.ChartColor3);
                break;
        }
/////////////////////////////// END OF SPECIAL COLOURS  ///////////////

        ArrayList<IBarDataSet> bars = new ArrayList<>();
        int maxYAxisValue = 0;

        ValueFormatter formatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return "" + (int) value;
            }
        };

        int seriesColor;
        // Series past the twelfth get a random opaque colour. These colours change every time the
        // chart is built, so they are not stable across refreshes.
        for (int i = 0; i < barChartData.arYValues.size(); i++) {
            if (colors.length <= i) {
                // A new Random is made for each extra series. Its three calls give red, green and
                // blue values from 0 to 255, and the alpha is fixed at 255.
                Random rnd = new Random();
                seriesColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
            } else {
                seriesColor = colors[i];
            }

            selectedColors.add(seriesColor);
            ArrayList<BarEntry> yValueGroup1 = new ArrayList<>();
            BarDataSet barDataSet1 = new BarDataSet(yValueGroup1, barChartData.seriesTitle.get(i));
            barDataSet1.setColor(seriesColor);
            barDataSet1.setValueTextColor(seriesColor);
            barDataSet1.setValueTextSize(Globals.txtSizeDashLabels);
            // Report types 19000 and 20000 hide the value text on every bar. All other types show
            // it.
            if (barChartData.ReportType == 19000 || barChartData.ReportType == 20000) {
                barDataSet1.setDrawValues(false);
            } else {
                barDataSet1.setDrawValues(true);
            }
            barDataSet1.setValueFormatter(formatter);
            for (int j = 0; j < barChartData.arYValues.get(i).length; j++) {
                // zero values are skipped for these report types
                if ((barChartData.ReportType == 182000 || barChartData.ReportType == 19000 || barChartData.ReportType == 20000) && barChartData.arYValues.get(i)[j] == 0.0)
                    continue;

                // The entry keeps x index j even when earlier zeros were skipped, so every bar
                // stays under its own label. For report 182000 with values {0, 4, 0}, only one
                // entry is added, at x index 1.
                yValueGroup1.add(new BarEntry((float) barChartData.arYValues.get(i)[j], j));
                // Skipped zeros never reach this check, so they cannot change the y range.
                if (maxYAxisValue < barChartData.arYValues.get(i)[j]) {
                    maxYAxisValue = (int) barChartData.arYValues.get(i)[j];
                }
            }

            bars.add(barDataSet1);
        }

        //setup data
        BarData barData = new BarData(barChartData.arXLabels, bars);

        // Gives the same group spacing and value text size as the multi-series chart.
        barData.setGroupSpace(80);
        barData.setValueTextSize(Globals.txtSizeDashLabels);
        // BarData.setDrawValues applies to every data set. Skipping it for 19000 and 20000 keeps
        // the per-set false set above, and calling it for the others turns values on for every set
        // again.
        if (barChartData.ReportType != 20000 && barChartData.ReportType != 19000) {
            barData.setDrawValues(true);
        }
        float defaultText = Globals.activity.getResources().getDimension(R.dimen.text_size_dash);
        // create Bar Chart View
        BarChart chart = new BarChart(Globals.activity);

        //  modify future bar chart view

        int labelCount = maxYAxisValue < 4 ? 4 : maxYAxisValue;

        // The axis setup below matches the multi-series chart, including the left-axis range rule:
        // the axis runs from 0 to max(4, largest value) + 1.
        chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        chart.setDescription("");
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        chart.setDrawValueAboveBar(true);
        // Below 8, the forced labelCount + 2 labels give whole-number steps of 1. For example, a
        // largest value of 2 gives six labels from 0 to 5.
        if (labelCount < 8) {
            chart.getAxisLeft().setLabelCount(labelCount + 2, true);
        }
        // The axis top is one above the tallest bar or at least 5, so bars never touch the top
        // edge.
        chart.getAxisLeft().setAxisMaxValue(labelCount + 1);
        chart.getAxisLeft().setAxisMinValue(0f);
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisLeft().setGridColor(Globals.activity.getResources().getColor(R.color.Gray));
        chart.getAxisLeft().setDrawLimitLinesBehindData(false);
        chart.getAxisLeft().setTextSize(Globals.txtSizeDashLabels);
        // X labels use the smaller dashboard text size, since this chart may carry many category
        // labels.
        chart.getXAxis().setTextSize(Globals.txtSizeDashLabelsSmall);
        // Report types above 170000 tilt the x labels by -45 degrees and skip none, so every
        // category label is drawn even when labels are crowded.
        if (barChartData.ReportType > 170000) {
            chart.getXAxis().setLabelRotationAngle(-45f);
            chart.getXAxis().setLabelsToSkip(0);
        }
        chart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                return String.valueOf((int) value);
            }
        });
        chart.setDrawGridBackground(false);
        chart.setData(barData);
        chart.setScaleEnabled(false);
        chart.getLegend().setEnabled(true);
        chart.getLegend().setWordWrapEnabled(true);
        chart.getLegend().setTextSize(Globals.txtSizeDash);
        chart.animateXY(2000, 2000);
        chart.setHighlightPerDragEnabled(false);

        return chart;
    }

    /**
     * Builds the horizontal form of the universal bar chart. It uses the same colour, range and
     * label rules, but has fewer report-type colour overrides and no value text. colors[i] is read
     * directly, so arYValues may hold at most twelve series.
     */
    public static View getHorisontalBarCharView(Context context, UniversalBarChartData barChartData) {
        //colors here

        int[] colors = new int[12];
        ArrayList<Integer> selectedColors = new ArrayList<>();


        colors[0] = context.getResources().getColor(R.color.ChartColor1);
        colors[1] = context.getResources().getColor(R.color.ChartColor2);
        colors[2] = context.getResources().getColor(R.color.ChartColor3);
        colors[3] = context.getResources().getColor(R.color.ChartColor4);
        colors[4] = context.getResources().getColor(R.color.ChartColor5);
        colors[5] = Color.GRAY;
        colors[6] = Color.CYAN;

        colors[7] = Color.DKGRAY;
        colors[8] = Color.LTGRAY;
        colors[9] = Color.YELLOW;
        colors[10] = Color.GREEN;
        colors[11] = Color.MAGENTA;
//////////////////////////// SPECIAL CORPORATE COLOURS  //////////////////
        switch (barChartData.ReportType) {
            case 173000:
                colors[0] = Color.GRAY;
                break;
            case 177000:
                colors[0] = context.getResources().getColor(R.color.ChartColor3);
                break;
            case 183000:
                // Report type 183000 draws its first series in the opaque rgb colour given here.
                colors[0] = Color.argb(255, 79, 129, 189);
                break;
        }
/////////////////////////////// END OF SPECIAL COLOURS  ///////////////


        ArrayList<IBarDataSet> bars = new ArrayList<>();
        int maxYAxisValue = 0;

        ValueFormatter formatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return "" + (int) value;
            }
        };

        // Each series takes palette slot i. There is no random fallback here, unlike the vertical
        // chart.
        for (int i = 0; i < barChartData.arYValues.size(); i++) {
            selectedColors.add(colors[i]);
            ArrayList<BarEntry> yValueGroup1 = new ArrayList<>();
            BarDataSet barDataSet1 = new BarDataSet(yValueGroup1, barChartData.seriesTitle.get(i));
            barDataSet1.setColor(colors[i]);
            barDataSet1.setValueTextColor(colors[i]);
            barDataSet1.setValueTextSize(Globals.txtSizeDashLabels);
            barDataSet1.setDrawValues(true);
            barDataSet1.setValueFormatter(formatter);
            // Only report 182000 skips zero values here. Skipped entries keep their x index j, so
            // the remaining bars stay beside their own labels.
            for (int j = 0; j < barChartData.arYValues.get(i).length; j++) {
                // zero values are skipped for this report type
                if (barChartData.ReportType == 182000 && barChartData.arYValues.get(i)[j] == 0.0)
                    continue;


                // Value text is turned on for each set here but turned off for all sets at the
                // data level below, so no values are shown.
                yValueGroup1.add(new BarEntry((float) barChartData.arYValues.get(i)[j], j));
                if (maxYAxisValue < barChartData.arYValues.get(i)[j]) {
                    maxYAxisValue = (int) barChartData.arYValues.get(i)[j];
                }
            }

            bars.add(barDataSet1);
        }

        //setup data
        BarData barData = new BarData(barChartData.arXLabels, bars);

        barData.setGroupSpace(80);
        barData.setValueTextSize(Globals.txtSizeDashLabels);
        // Called after the data sets are added, so it overrides the per-set true above and hides
        // values on every bar.
        barData.setDrawValues(false);
        float defaultText = Globals.activity.getResources().getDimension(R.dimen.text_size_dash);
        // create Bar Chart View
        HorizontalBarChart chart = new HorizontalBarChart(Globals.activity);

        //  modify future bar chart view

        int labelCount = maxYAxisValue < 4 ? 4 : maxYAxisValue;

        chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        chart.setDescription("");
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        // The value axis uses the same range rule as the vertical chart: from 0 to max(4, largest
        // value) + 1, with forced steps of 1 below 8.
        if (labelCount < 8) {
            chart.getAxisLeft().setLabelCount(labelCount + 2, true);
        }
        chart.getAxisLeft().setAxisMaxValue(labelCount + 1);
        chart.getAxisLeft().setAxisMinValue(0f);
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisLeft().setGridColor(Globals.activity.getResources().getColor(R.color.Gray));
        chart.getAxisLeft().setDrawLimitLinesBehindData(false);
        chart.getAxisLeft().setTextSize(Globals.txtSizeDashLabels);
        chart.getXAxis().setTextSize(Globals.txtSizeDashLabelsSmall);
        if (barChartData.ReportType > 170000) {
            chart.getXAxis().setLabelRotationAngle(-45f);
            chart.getXAxis().setLabelsToSkip(0);
        }
        chart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                return String.valueOf((int) value);
            }
        });
        chart.setDrawGridBackground(false);
        chart.setData(barData);
        chart.setScaleEnabled(false);
        chart.getLegend().setEnabled(true);
        chart.getLegend().setWordWrapEnabled(true);
        chart.getLegend().setTextSize(Globals.txtSizeDash);
        // Value text would be drawn inside the bars, but values are already hidden at the data
        // level.
        chart.setDrawValueAboveBar(false);
        chart.animateXY(2000, 2000);
        chart.setHighlightPerDragEnabled(false);

        return chart;
    }

    /**
     * Builds a five-column score table as nested LinearLayouts. The header row has a blank corner
     * and four fixed headings, and there is one row per label. arAuditScores, arManagement,
     * arInternal and arExternal must each have at least arLabels.size() entries.
     */
    public static View getSantanderV3Table(Context context, final SantanderV3TableData santanderV3TableData) {
        final LinearLayout outer = new LinearLayout(context);
        LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // A weight of 1 lets the table share space with its siblings in a parent LinearLayout.
        outerParams.weight = 1.00f;
        outer.setLayoutParams(outerParams);
        // The weight sum counts the header plus one per label. With 3 labels it is 4, so each of
        // the four rows takes a quarter of the table's height.
        outer.setWeightSum(santanderV3TableData.arLabels.size() + 1);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setBackgroundColor(Color.argb(255, 241, 231, 234));

        // A height of 0 with weight 1 makes the row's height come only from its share of the outer
        // weight sum.
        LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0
        );
        innerLayoutParams.weight = 1.00f;
        // One LayoutParams object with width 0 and weight 1 is shared by every cell. Against a row
        // weight sum of 5, each of the five columns gets a fifth of the width.
        LinearLayout.LayoutParams textViewParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins(0, 0, 0, 0);
        textViewParams.weight = 1.00f;
        // Header row. Its first cell is blank so the headings sit above the four value columns.
        LinearLayout inner = new LinearLayout(context);
        inner.setLayoutParams(innerLayoutParams);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setWeightSum(5);
        TextView auditNumber = new TextView(context);
        auditNumber.setLayoutParams(textViewParams);
        auditNumber.setText("");
        auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        inner.addView(auditNumber);
        TextView auditScore = new TextView(context);
        auditScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        auditScore.setLayoutParams(textViewParams);
        auditScore.setText("Avarage Audit Score %");
        auditScore.setGravity(Gravity.CENTER);
        inner.addView(auditScore);
        TextView management = new TextView(context);
        management.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        management.setLayoutParams(textViewParams);
        management.setText("Management Avarage");
        management.setGravity(Gravity.CENTER);
        inner.addView(management);
        TextView internal = new TextView(context);
        internal.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        internal.setLayoutParams(textViewParams);
        internal.setText("Internal Avarage");
        internal.setGravity(Gravity.CENTER);
        inner.addView(internal);
        TextView external = new TextView(context);
        external.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        external.setLayoutParams(textViewParams);
        external.setText("External Avarage");
        external.setGravity(Gravity.CENTER);
        inner.addView(external);
        outer.addView(inner);


        // Builds one row per label, reusing the header's variable names for the new views.
        for (int i = 0; i < santanderV3TableData.arLabels.size(); i++) {
            inner = new LinearLayout(context);
            inner.setLayoutParams(innerLayoutParams);
            inner.setOrientation(LinearLayout.HORIZONTAL);
            inner.setWeightSum(5);

            auditNumber = new TextView(context);
            auditNumber.setLayoutParams(textViewParams);
            auditNumber.setText(santanderV3TableData.arLabels.get(i));
            auditNumber.setGravity(Gravity.CENTER);
            auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            inner.addView(auditNumber);


            auditNumber = new TextView(context);
            auditNumber.setLayoutParams(textViewParams);
            // String.format without a Locale uses the device's default locale, so the decimal
            // separator may be a comma. Only this column gets a percent sign: 87.456 shows as
            // "87.46%".
            auditNumber.setText(String.format("%.2f", santanderV3TableData.arAuditScores[i]) + "%");
            auditNumber.setGravity(Gravity.CENTER);
            auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            inner.addView(auditNumber);

            auditNumber = new TextView(context);
            auditNumber.setLayoutParams(textViewParams);
            // The three average columns use the same two-decimal format, without a percent sign.
            auditNumber.setText(String.format("%.2f", santanderV3TableData.arManagement[i]));
            auditNumber.setGravity(Gravity.CENTER);
            auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            inner.addView(auditNumber);

            auditNumber = new TextView(context);
            auditNumber.setLayoutParams(textViewParams);
            auditNumber.setText(String.format("%.2f", santanderV3TableData.arInternal[i]));
            auditNumber.setGravity(Gravity.CENTER);
            auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            inner.addView(auditNumber);

            auditNumber = new TextView(context);
            auditNumber.setLayoutParams(textViewParams);
            auditNumber.setText(String.format("%.2f", santanderV3TableData.arExternal[i]));
            auditNumber.setGravity(Gravity.CENTER);
            auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            inner.addView(auditNumber);


            outer.addView(inner);
        }
        return outer;
    }


    /**
     * Builds a bordered grid with a bold header of column labels and one row per row label. Each
     * row's cells come from arValues.get(i), so arValues needs an entry for every row label.
     */
    public static View getAmazonPerWeekTable(Context context, final AmazonPerWeekTableData data) {
        // One extra column is reserved for the row labels.
        int columns = data.arColumnLabels.size() + 1;

        final LinearLayout outer = new LinearLayout(context);
        LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        outerParams.weight = 1.00f;
        outer.setLayoutParams(outerParams);
        // The weight sum is the header plus one per row label, so every row gets an equal share of
        // the height.
        outer.setWeightSum(data.arRowLabels.size() + 1);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0
        );
        innerLayoutParams.weight = 1.00f;
        LinearLayout.LayoutParams textViewParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins(0, 0, 0, 0);
        textViewParams.weight = 1.00f;


        // Weight-2 params make a cell twice as wide as a weight-1 cell. They are used for each
        // row's label and for its first value.
        LinearLayout.LayoutParams firstRowFirstColParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        firstRowFirstColParams.setMargins(0, 0, 0, 0);
        firstRowFirstColParams.weight = 2.00f;


        // A single drawable with a 1-pixel black stroke and no fill is set as the background of
        // every cell, which draws the grid lines.
        GradientDrawable border = new GradientDrawable();
        border.setStroke(1, Color.BLACK); //black border with full opacity


        LinearLayout inner = new LinearLayout(context);
        inner.setLayoutParams(innerLayoutParams);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        // In the header, every cell has weight 1, the blank corner included, so the header is
        // split into equal columns.
        inner.setWeightSum(columns);
        TextView auditNumber = new TextView(context);
        auditNumber.setLayoutParams(textViewParams);
        auditNumber.setText("");
        auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        auditNumber.setBackground(border);
        inner.addView(auditNumber);

        for(int j =0; j< data.arColumnLabels.size(); j++){
            auditNumber = new TextView(context);
            auditNumber.setLayoutParams(textViewParams);
            auditNumber.setGravity(Gravity.CENTER);
            auditNumber.setText(data.arColumnLabels.get(j));
            auditNumber.setTypeface(null, Typeface.BOLD);
            auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            auditNumber.setBackground(border);
            inner.addView(auditNumber);
        }
        outer.addView(inner);

        // Data rows use a different weight split from the header.
        for (int i = 0; i < data.arRowLabels.size(); i++) {
            inner = new LinearLayout(context);
            inner.setLayoutParams(innerLayoutParams);
            inner.setOrientation(LinearLayout.HORIZONTAL);
            // The label cell has weight 2, the first value weight 2, and each other value weight
            // 1, so the total is n + 3 for n values. With 4 values, 2 + 2 + 1 + 1 + 1 = 7.
            inner.setWeightSum(data.arValues.get(i).size() + 3);

            auditNumber = new TextView(context);
            auditNumber.setLayoutParams(firstRowFirstColParams);
            auditNumber.setText(data.arRowLabels.get(i));
            auditNumber.setGravity(Gravity.CENTER);
            auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            auditNumber.setBackground(border);
            inner.addView(auditNumber);

            for (int j = 0; j < data.arValues.get(i).size(); j++) {
                // Fresh weight-2 params are made on each pass, but they are used only for the
                // first value. The variable also ends up as the params for the next row's label
                // cell, which has the same values.
                firstRowFirstColParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                firstRowFirstColParams.setMargins(0, 0, 0, 0);
                firstRowFirstColParams.weight = 2.00f;
                auditNumber = new TextView(context);
                if (j == 0) {
                    auditNumber.setLayoutParams(firstRowFirstColParams);
                } else {
                    auditNumber.setLayoutParams(textViewParams);
                }

                auditNumber.setText(data.arValues.get(i).get(j));
                auditNumber.setGravity(Gravity.CENTER);
                auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                auditNumber.setBackground(border);
                inner.addView(auditNumber);
            }

            outer.addView(inner);
        }
        return outer;
    }

    /**
     * Builds a bordered table from UniversalTableData in one of two modes. When arRowLabels is
     * non-null, a row-label column is added, there is one row per label, and there is a blank
     * header corner. When it is null, the rows come from arValues and no label column is added.
     * boolShowFilePath picks the smaller dashboard text sizes and drops the outer margin.
     */
    public static View getTable(Context context, UniversalTableData tableData, boolean boolShowFilePath) {
        // This first assumes a row-label column. With 3 column labels it gives 4 columns, or 3
        // when arRowLabels is null.
        int columns = tableData.arColumnLabels.size() + 1;
        int rows;
        // Without row labels, the row count comes from the number of value rows, and the extra
        // column is taken back.
        if (tableData.arRowLabels == null) {
            rows = tableData.arValues.size();
            columns = tableData.arColumnLabels.size();
        } else {
            rows = tableData.arRowLabels.size();
        }

        final LinearLayout outer = new LinearLayout(context);
        LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        outerParams.weight = 1.00f;
        // The 5-pixel outer margin is applied only when boolShowFilePath is false.
        if (!boolShowFilePath) {
            outerParams.setMargins(5, 5, 5, 5);
        }
        outer.setLayoutParams(outerParams);
        outer.setWeightSum(rows + 1);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        innerLayoutParams.weight = 1.00f;
        // The cells match the row height, so the cells in a row stretch to the tallest one and
        // their borders line up.
        LinearLayout.LayoutParams textViewParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        textViewParams.setMargins(0, 0, 0, 0);
        if (!boolShowFilePath) {
            outerParams.setMargins(5, 5, 5, 5);
        }
        textViewParams.weight = 1.00f;


        // The default border is a 1-pixel black stroke with no fill, shared by the header and, for
        // most report types, by every cell.
        GradientDrawable border = new GradientDrawable();
        border.setStroke(1, Color.BLACK); //black border with full opacity
        // Report 191000 uses a light gray stroke instead.
        if (tableData.ReportType == 191000) {
            border.setStroke(1, Color.argb(255, 220, 220, 220));
        }


        LinearLayout inner = new LinearLayout(context);
        inner.setLayoutParams(innerLayoutParams);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setWeightSum(columns);
        inner.setPadding(0, 0, 0, 0);
        TextView auditNumber = new TextView(context);
        auditNumber.setLayoutParams(textViewParams);
        auditNumber.setText("");
        auditNumber.setPadding(0, 0, 0, 0);
        // Header text is large when boolShowFilePath is false and uses the dashboard label size
        // when it is true. Body cells use txtSize instead of txtSizeLarge in the false case.
        if (boolShowFilePath) {
            auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        } else {
            auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        }
        auditNumber.setBackground(border);
        // The blank corner cell is added only when there is a row-label column, so the header
        // stays aligned with the data columns.
        if (tableData.arRowLabels != null) {
            inner.addView(auditNumber);
        }

        for (int j = 0; j < tableData.arColumnLabels.size(); j++) {
            auditNumber = new TextView(context);
            auditNumber.setLayoutParams(textViewParams);
            auditNumber.setGravity(Gravity.CENTER);
            auditNumber.setTypeface(null, Typeface.BOLD);
            auditNumber.setPadding(0, 0, 0, 0);
            auditNumber.setText(tableData.arColumnLabels.get(j));
            if (boolShowFilePath) {
                auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            } else {
                auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
            }
            auditNumber.setBackground(border);
            inner.addView(auditNumber);
        }
        outer.addView(inner);

        // arValues must have at least rows entries. Each row draws as many value cells as its own
        // list holds.
        for (int i = 0; i < rows; i++) {
            inner = new LinearLayout(context);
            inner.setPadding(0, 0, 0, 0);
            inner.setLayoutParams(innerLayoutParams);
            inner.setOrientation(LinearLayout.HORIZONTAL);
            inner.setWeightSum(columns);

            // A label cell is made on every pass but added to the row only when row labels exist.
            auditNumber = new TextView(context);
            auditNumber.setPadding(0, 0, 0, 0);
            if (tableData.arRowLabels != null) {
                auditNumber.setLayoutParams(textViewParams);
                auditNumber.setText(tableData.arRowLabels.get(i));
                auditNumber.setGravity(Gravity.CENTER);
                if (boolShowFilePath) {
                    auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                } else {
                    auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                }
                auditNumber.setBackground(border);
                inner.addView(auditNumber);
            }


            // The number of cells comes from this row's list, not from the column count. A shorter
            // row leaves part of its weight sum unused.
            for (int j = 0; j < tableData.arValues.get(i).size(); j++) {
                auditNumber = new TextView(context);
                auditNumber.setPadding(0, 0, 0, 0);
                auditNumber.setLayoutParams(textViewParams);

                auditNumber.setText(tableData.arValues.get(i).get(j));
                // For report 191000, each value cell gets its own drawable with a fill chosen by
                // row index: rows 0–6, rows 7–8, rows 9–10, and rows 11 and up each use a
                // different fill colour.
                if (tableData.ReportType == 191000) {
                    border = new GradientDrawable();
                    border.setStroke(1, Color.argb(255, 220, 220, 220));
                    // For example, row 8 falls in the second band and row 12 in the last.
                    if (i < 7) {
                        border.setColor(Color.argb(255, 250, 203, 176));
                    } else if (i < 9) {
                        border.setColor(Color.argb(255, 255, 191, 63));
                    } else if (i < 11) {
                        border.setColor(Color.argb(255, 0, 176, 92));
                    } else {
                        border.setColor(Color.argb(255, 204, 204, 204));
                    }

                }
                auditNumber.setGravity(Gravity.CENTER);
                if (boolShowFilePath) {
                    auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                } else {
                    auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                }
                auditNumber.setBackground(border);
                inner.addView(auditNumber);
            }

            outer.addView(inner);
        }
        return outer;
    }

    /**
     * Uses the same layout as the score table, but the cells come from five parallel string arrays,
     * one entry per row.
     */
    public static View getParliamentV2Table(Context context, final ParliamentV2DashData parliamentV2DashData) {
        final LinearLayout outer = new LinearLayout(context);
        LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        outerParams.weight = 1.00f;
        outer.setLayoutParams(outerParams);
        // The weight sum counts arLabels plus the header, while the data rows below come from
        // arAuditNumber.
        outer.setWeightSum(parliamentV2DashData.arLabels.size() + 1);
        outer.setOrientation(LinearLayout.VERTICAL);
        // Unlike the score table, these rows wrap their content, so rows with long question or
        // comment text grow taller.
        LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        innerLayoutParams.weight = 1.00f;
        LinearLayout.LayoutParams textViewParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins(0, 0, 0, 0);
        textViewParams.weight = 1.00f;
        LinearLayout inner = new LinearLayout(context);
        inner.setLayoutParams(innerLayoutParams);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        // Five equal columns: audit number, date, site, question and comment.
        inner.setWeightSum(5);
        TextView auditNumber = new TextView(context);
        auditNumber.setLayoutParams(textViewParams);
        auditNumber.setText("Audit Number");
        auditNumber.setGravity(Gravity.CENTER);
        auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        inner.addView(auditNumber);
        TextView auditDate = new TextView(context);
        auditDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        auditDate.setLayoutParams(textViewParams);
        auditDate.setText("Audit Date");
        auditDate.setGravity(Gravity.CENTER);
        inner.addView(auditDate);
        TextView site = new TextView(context);
        site.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        site.setLayoutParams(textViewParams);
        site.setText("Site");
        site.setGravity(Gravity.CENTER);
        inner.addView(site);
        TextView question = new TextView(context);
        question.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        question.setLayoutParams(textViewParams);
        question.setText("Question");
        question.setGravity(Gravity.CENTER);
        inner.addView(question);
        TextView comment = new TextView(context);
        comment.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        comment.setLayoutParams(textViewParams);
        comment.setText("Comment");
        comment.setGravity(Gravity.CENTER);
        inner.addView(comment);
        outer.addView(inner);

        // An exception while building a row ends the loop. Rows already added stay, the partly
        // built row is dropped, and the table is still returned.
        try {
            // The row count comes from arAuditNumber. Each of the other four arrays is indexed
            // with the same i.
            for (int i = 0; i < parliamentV2DashData.arAuditNumber.length; i++) {
                inner = new LinearLayout(context);
                inner.setLayoutParams(innerLayoutParams);
                inner.setOrientation(LinearLayout.HORIZONTAL);
                inner.setWeightSum(5);

                auditNumber = new TextView(context);
                auditNumber.setLayoutParams(textViewParams);
                auditNumber.setText(parliamentV2DashData.arAuditNumber[i]);
                auditNumber.setGravity(Gravity.CENTER);
                auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                inner.addView(auditNumber);


                auditNumber = new TextView(context);
                auditNumber.setLayoutParams(textViewParams);
                auditNumber.setText(parliamentV2DashData.arAuditDate[i]);
                auditNumber.setGravity(Gravity.CENTER);
                auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                inner.addView(auditNumber);

                auditNumber = new TextView(context);
                auditNumber.setLayoutParams(textViewParams);
                auditNumber.setText(parliamentV2DashData.arSite[i]);
                auditNumber.setGravity(Gravity.CENTER);
                auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                inner.addView(auditNumber);

                auditNumber = new TextView(context);
                auditNumber.setLayoutParams(textViewParams);
                auditNumber.setText(parliamentV2DashData.arQuestion[i]);
                auditNumber.setGravity(Gravity.CENTER);
                auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                inner.addView(auditNumber);

                auditNumber = new TextView(context);
                auditNumber.setLayoutParams(textViewParams);
                auditNumber.setText(parliamentV2DashData.arComment[i]);
                auditNumber.setGravity(Gravity.CENTER);
                auditNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                inner.addView(auditNumber);


                outer.addView(inner);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outer;
    }

    /**
     * Builds a line chart with one line per array in arData. Points are placed at x index 0, 1, 2
     * and so on. arSeriesTitles supplies the x-axis labels, and arLabels.get(i) names each line in
     * the legend. setYAxisMax fixes the top of the y axis when it is positive.
     */
    public static View getXYView(Context context, ArrayList<double[]> arData, ArrayList<String> arLabels, ArrayList<String> arSeriesTitles, String title, int setYAxisMax) {
        int[] colors;
        // A single line is always drawn in ChartColor3. With several lines, the first four take
        // the palette in order.
        if (arData.size() == 1) {
            colors = new int[]{
                    context.getResources().getColor(R.color.ChartColor3)
            };
        } else {
            colors = new int[]{
                    context.getResources().getColor(R.color.ChartColor1),
                    context.getResources().getColor(R.color.ChartColor2),
                    context.getResources().getColor(R.color.ChartColor3),
                    context.getResources().getColor(R.color.ChartColor4)};
        }


        // Only used for lines beyond the palette. Their colours differ on each build.
        Random rnd = new Random();
        // The constructor argument gives the x labels, and the data sets are added to it one by
        // one in the loop.
        LineData lineData = new LineData(arSeriesTitles);
        int randomColor;
        int maxValue = 0;
        for (int i = 0; i < arData.size(); i++) {
            ArrayList<Entry> yValuesOne = new ArrayList<>();
            // m always equals j, so the point for arData.get(i)[j] sits at x label j.
            int m = 0;
            for (int j = 0; j < arData.get(i).length; j++) {
                yValuesOne.add(new Entry((float) arData.get(i)[j], m));
                if (maxValue < arData.get(i)[j]) {
                    maxValue = (int) arData.get(i)[j];
                }
                m++;
            }

            // The legend name of line i comes from arLabels, so arLabels needs an entry for every
            // line.
            LineDataSet dataSet = new LineDataSet(yValuesOne, arLabels.get(i));
            dataSet.setCircleRadius(5);
            dataSet.setHighlightEnabled(true);
            // Lines past the palette get a random opaque colour, used for the line, its circles
            // and their holes.
            if (i < colors.length) {
                int color = colors[i];
                dataSet.setCircleColor(color);
                dataSet.setCircleColorHole(color);
                dataSet.setColor(color);
            } else {
                randomColor = Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
                dataSet.setCircleColor(randomColor);
                dataSet.setCircleColorHole(randomColor);
                dataSet.setColor(randomColor);
            }

            // The line width is a dimension resource in pixels, so it scales with screen density.
            dataSet.setLineWidth(context.getResources().getDimension(R.dimen.margin_4));
            lineData.addDataSet(dataSet);
        }

        // Point values are not drawn. Only the lines and circles show.
        lineData.setDrawValues(false);
        lineData.setValueTextSize(Globals.txtSizeDashLabels);

        LineChart chart = new LineChart(context);
        chart.getAxisRight().setEnabled(false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        chart.setLayoutParams(params);
        chart.setData(lineData);
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        chart.setDescription("");
        chart.getXAxis().setTextSize(Globals.txtSizeDashLabels);
        // A positive setYAxisMax fixes the top of the axis. Otherwise the library picks it from
        // the data.
        if (setYAxisMax > 0) {
            chart.getAxisLeft().setAxisMaxValue(setYAxisMax);
        }
        // When both the requested maximum and the data maximum are below 4, the axis is forced to
        // 0–4 with five labels 0, 1, 2, 3, 4. This also replaces a requested maximum of 1 to 3, so
        // a data maximum of 2 with setYAxisMax 3 still ends at 4.
        if (setYAxisMax < 4 && maxValue < 4) {
            chart.getAxisLeft().setAxisMaxValue(4);
            chart.getAxisLeft().setLabelCount(5, true);
        }

        // Labels are cast to int, which keeps the 0–4 steps whole and truncates any fractional
        // steps the library picks.
        chart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                return String.valueOf((int) value);
            }
        });
        // The y axis always starts at 0, whatever the data holds.
        chart.getAxisLeft().setAxisMinValue(0f);
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisLeft().setGridColor(context.getResources().getColor(R.color.Gray));
        chart.getAxisLeft().setDrawLimitLinesBehindData(false);
        chart.getAxisLeft().setTextSize(Globals.txtSizeDashLabels);
        chart.setScaleEnabled(false);
        chart.getLegend().setWordWrapEnabled(true);
        chart.getLegend().setTextSize(Globals.txtSizeDash);
        // Only the x axis is animated, so each line is drawn from left to right over 2500 ms.
        chart.animateX(2500);
        return chart;
    }

    /**
     * Builds a grid with one column per rack in arRacks and 24 rows numbered 0 to 23. A cell turns
     * green and opens a dialog when tapped if map holds, for that rack, a value equal to the row
     * number. All other cells are gray and do nothing.
     */
    public static View GetBinsTable(Integer[] arRacks, HashMap<Integer, double[]> map) {
        LinearLayout layoutTable = new LinearLayout(Globals.activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        layoutTable.setLayoutParams(params);
        // The weight sum of 25 is the header plus 24 rows, so each row takes a twenty-fifth of the
        // height.
        layoutTable.setWeightSum(25);
        layoutTable.setOrientation(LinearLayout.VERTICAL);
        // Rows have a height of 0 and weight 1, so their height comes only from the shared weight.
        LinearLayout.LayoutParams rrows = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        rrows.weight = 1;
        // One params object is shared by every cell. Its right and bottom margins of margin_5
        // leave gaps between cells, and weight 1 gives equal widths.
        LinearLayout.LayoutParams rcollomn = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        rcollomn.setMargins(0, 0, (int) Globals.activity.getResources().getDimension(R.dimen.margin_5), (int) Globals.activity.getResources().getDimension(R.dimen.margin_5));
        rcollomn.weight = 1;

        // adding header
        LinearLayout row = new LinearLayout(Globals.activity);
        row.setLayoutParams(rrows);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The weight sum is the rack count plus one for the row-number column.
        row.setWeightSum(arRacks.length + 1);

        // A blank corner cell sits above the row-number column.
        TextView textView = new TextView(Globals.activity);
        textView.setLayoutParams(rcollomn);
        textView.setText("");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        row.addView(textView);
        for (int j = 0; j < arRacks.length; j++) {
            textView = new TextView(Globals.activity);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            textView.setLayoutParams(rcollomn);
            textView.setText("" + arRacks[j]);
            textView.setGravity(Gravity.CENTER);
            row.addView(textView);
        }
        layoutTable.addView(row);


        // Exactly 24 rows are built, whatever the map holds. A value outside 0–23 never matches a
        // row.
        for (int i = 0; i < 24; i++) {
            row = new LinearLayout(Globals.activity);
            row.setLayoutParams(rrows);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setWeightSum(arRacks.length + 1);

            textView = new TextView(Globals.activity);
            textView.setLayoutParams(rcollomn);
            // The row number is shown as the row label.
            textView.setText("" + i);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            row.addView(textView);

            for (int j = 0; j < arRacks.length; j++) {
                ImageButton button = new ImageButton(Globals.activity);
                button.setLayoutParams(rcollomn);
                boolean drawButton = false;
                // A rack missing from the map, or mapped to an empty array, gets a gray cell.
                if (map.containsKey(arRacks[j]) && map.get(arRacks[j]).length > 0) {
                    for (int m = 0; m < map.get(arRacks[j]).length; m++) {
                        // The double value is compared exactly with the int row. 3.0 matches row
                        // 3, but 3.5 matches no row.
                        if (map.get(arRacks[j])[m] == i) {
                            drawButton = true;
                            // A repeated value only sets the same colour, tag and listener again,
                            // with the same result.
                            button.setBackgroundColor(Globals.activity.getResources().getColor(R.color.Green));
                            // The tag holds the rack number on the view. The dialog opened below
                            // does not read it.
                            button.setTag(arRacks[j]);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The dialog cannot be closed by back or an outside touch, so
                                    // Done is the only way to close it.
                                    final Dialog dialog = new Dialog(Globals.activity, R.style.Dialog);

                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setCancelable(false);

                                    // reject_bin_layout must contain a LinearLayout with id
                                    // mainLayout and a Button with id btnDone, since both are
                                    // looked up and used without a null check.
                                    dialog.setContentView(R.layout.reject_bin_layout);

                                    // Two disabled single-line fields are inserted at the top of
                                    // mainLayout. They only show their hints, remedial action and
                                    // comment, and cannot be edited.
                                    EditText etRemedialAction = new EditText_Ext(Globals.activity);
                                    etRemedialAction.setLines(1);
                                    etRemedialAction.setEnabled(false);
                                    etRemedialAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                                    etRemedialAction.setGravity(Gravity.CENTER_HORIZONTAL);
                                    etRemedialAction.setHint(Globals.activity.getString(R.string.RemedialAction));

                                    EditText etComent = new EditText_Ext(Globals.activity);
                                    etComent.setLines(1);
                                    etComent.setEnabled(false);
                                    etComent.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                                    etComent.setGravity(Gravity.CENTER_HORIZONTAL);
                                    etComent.setHint(Globals.activity.getString(R.string.Comment));

                                    LinearLayout layout = dialog.findViewById(R.id.mainLayout);
                                    layout.addView(etRemedialAction, 0);
                                    layout.addView(etComent, 1);

                                    // Done only closes the dialog. Nothing entered in it is saved
                                    // or sent.
                                    Button btnDone = dialog.findViewById(R.id.btnDone);
                                    btnDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                                    btnDone.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            dialog.dismiss();
                                        }
                                    });

                                    // A new dialog is built on every tap, so the two fields are
                                    // added to a fresh layout each time.
                                    dialog.show();
                                }
                            });
                        }
                    }
                }
                // Only a cell with no match gets the gray background and no click listener.
                if (!drawButton) {
                    button.setBackgroundColor(Globals.activity.getResources().getColor(R.color.Gray));
                }

                row.addView(button);

            }
            layoutTable.addView(row);
        }
        return layoutTable;
    }

    /**
     * Builds a row of three equal columns, each an icon over a count, shown from left to right as
     * green, yellow, red. The arguments come in the opposite order: red, yellow, green.
     */
    public static View GetManagerAudits(int red, int yellow, int green) {
        LinearLayout topLayout = new LinearLayout(Globals.activity);
        topLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The weight sum is 3 and each column has weight 1, so the three panels share the width
        // equally.
        topLayout.setWeightSum(3);

        // first part of the top panel (green smiley + green audit count)
        LinearLayout layoutFirst = new LinearLayout(Globals.activity);
        // Each column wraps its content and carries weight 1. A new params object is made for each
        // column.
        LinearLayout.LayoutParams paramsMainField = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsMainField.weight = 1;
        layoutFirst.setLayoutParams(paramsMainField);
        layoutFirst.setOrientation(LinearLayout.VERTICAL);

        //image SMILEY GREEN
        ImageView smiley = new ImageView(Globals.activity);
        smiley.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The green count is passed in last but shown in the first column.
        smiley.setImageResource(R.drawable.manager_green);
        layoutFirst.addView(smiley);

        //GREEN AUDIT COUNT
        TextView auditCount = new TextView(Globals.activity);
        auditCount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        auditCount.setText("" + green);
        auditCount.setGravity(Gravity.CENTER);
        auditCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        layoutFirst.addView(auditCount);
        topLayout.addView(layoutFirst);

        // second part of the top panel
        LinearLayout layoutSecond = new LinearLayout(Globals.activity);
        paramsMainField = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsMainField.weight = 1;
        layoutSecond.setLayoutParams(paramsMainField);
        layoutSecond.setOrientation(LinearLayout.VERTICAL);

        //image SMILEY YELLOW
        ImageView smileyYellow = new ImageView(Globals.activity);
        smileyYellow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        smileyYellow.setImageResource(R.drawable.managers_yellow);
        layoutSecond.addView(smileyYellow);

        //YELLOW AUDIT COUNT
        TextView auditCountYellow = new TextView(Globals.activity);
        auditCountYellow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        auditCountYellow.setText("" + yellow);
        auditCountYellow.setGravity(Gravity.CENTER);
        auditCountYellow.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        layoutSecond.addView(auditCountYellow);
        topLayout.addView(layoutSecond);

        // third part of the top panel
        LinearLayout layoutThird = new LinearLayout(Globals.activity);
        paramsMainField = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsMainField.weight = 1;
        layoutThird.setLayoutParams(paramsMainField);
        layoutThird.setOrientation(LinearLayout.VERTICAL);

        //image SMILEY RED
        ImageView smileyRedIcon = new ImageView(Globals.activity);
        smileyRedIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        smileyRedIcon.setImageResource(R.drawable.managers_red);
        layoutThird.addView(smileyRedIcon);

        //RED AUDIT COUNT
        TextView auditCountRed = new TextView(Globals.activity);
        auditCountRed.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The red count, passed in first, is shown in the last column.
        auditCountRed.setText("" + red);
        auditCountRed.setGravity(Gravity.CENTER);
        auditCountRed.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        layoutThird.addView(auditCountRed);
        topLayout.addView(layoutThird);

        return topLayout;
    }

    /**
     * Builds a right-aligned stack of four text blocks: the audit and account totals, then the
     * highest, lowest and average scores. Each score is shown with two decimals and a percent
     * sign.
     */
    public static View GetManagerTotals(int totalAudits, int accountsAudited, double lowestScore, double highestScore, double averageScore) {
        LinearLayout mainLayout = new LinearLayout(Globals.activity);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Gravity END aligns each child block to the right edge of the panel.
        mainLayout.setGravity(Gravity.END);

        //first part of the main panel:
        LinearLayout layoutFirst = new LinearLayout(Globals.activity);
        layoutFirst.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutFirst.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(Globals.activity);
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // For 12 audits and 4 accounts this gives "12 audits across 4 accounts". The trailing
        // newline adds an empty line below it.
        text.setText(totalAudits + " audits across " + accountsAudited + " accounts\n");
        text.setTypeface(null, Typeface.BOLD);
        text.setGravity(Gravity.END);
        text.setTextColor(Globals.activity.getResources().getColor(R.color.DarkPurple));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        layoutFirst.addView(text);
        mainLayout.addView(layoutFirst);

        //second part of the main panel:
        LinearLayout layoutSecond = new LinearLayout(Globals.activity);
        layoutSecond.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutSecond.setOrientation(LinearLayout.VERTICAL);

        TextView textSecond = new TextView(Globals.activity);
        textSecond.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textSecond.setText("Highest Score");
        textSecond.setTypeface(null, Typeface.BOLD);
        textSecond.setGravity(Gravity.END);
        textSecond.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        layoutSecond.addView(textSecond);

        TextView textSecondValue = new TextView(Globals.activity);
        textSecondValue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Formats with the default locale, so 91.5 shows as "91.50%", or with a comma on locales
        // that use one.
        textSecondValue.setText(String.format("%.2f", highestScore) + "%");
        textSecondValue.setGravity(Gravity.END);
        textSecondValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        layoutSecond.addView(textSecondValue);
        mainLayout.addView(layoutSecond);

        //third part of the main panel
        LinearLayout layoutThird = new LinearLayout(Globals.activity);
        // This block matches the parent width, while the other blocks wrap their content.
        layoutThird.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutThird.setOrientation(LinearLayout.VERTICAL);

        TextView text3 = new TextView(Globals.activity);
        text3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        text3.setText("Lowest Score");
        text3.setTypeface(null, Typeface.BOLD);
        text3.setGravity(Gravity.END);
        text3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        layoutThird.addView(text3);

        TextView textSecondValue2 = new TextView(Globals.activity);
        textSecondValue2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The lowest score uses the same two-decimal, percent-sign format as the highest.
        textSecondValue2.setText(String.format("%.2f", lowestScore) + "%");
        textSecondValue2.setGravity(Gravity.END);
        textSecondValue2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        layoutThird.addView(textSecondValue2);
        mainLayout.addView(layoutThird);

//fourth part of the main panel

        LinearLayout layoutFour = new LinearLayout(Globals.activity);
        layoutFour.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutFour.setOrientation(LinearLayout.VERTICAL);

        TextView text4 = new TextView(Globals.activity);
        text4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        text4.setText("Average Score");
        text4.setTypeface(null, Typeface.BOLD);
        text4.setGravity(Gravity.END);
        text4.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        layoutFour.addView(text4);

        TextView text5Value = new TextView(Globals.activity);
        text5Value.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        text5Value.setText(String.format("%.2f", averageScore) + "%");
        text5Value.setGravity(Gravity.END);
        text5Value.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        layoutFour.addView(text5Value);
        mainLayout.addView(layoutFour);

        return mainLayout;

    }

    /**
     * Builds a scrollable list of labelled bars, one per account. The bars are drawn right-aligned
     * in dark purple, and the list runs from the last account to the first. arValues must have an
     * entry for every account and is read as percentages.
     */
    public static View GetManagerBarBottom(ArrayList<String> arAccounts, ArrayList<Double> arValues) {

        LinearLayout mainLayout = new LinearLayout(Globals.activity);
        // The list width is 40% of Globals.width, and each bar's width is measured against it.
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams((int) (Globals.width * 0.4f), LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(mainParams);
        mainLayout.setOrientation(LinearLayout.VERTICAL);


        // Going backwards puts the last account at the top of the list.
        for (int i = arAccounts.size() - 1; i >= 0; i--) {
            LinearLayout newLayout = new LinearLayout(Globals.activity);
            LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            secondaryParams.setMargins(0, 10, 0, 0);
            newLayout.setLayoutParams(secondaryParams);
            newLayout.setOrientation(LinearLayout.VERTICAL);
            newLayout.setGravity(Gravity.END);

            TextView text = new TextView(Globals.activity);
            text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            text.setText(arAccounts.get(i));
            text.setGravity(Gravity.CENTER);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
            newLayout.addView(text);

            // bar sized by the value as a percentage of the layout width
            LinearLayout animated = new LinearLayout(Globals.activity);
            // With Globals.width 1000, the container is 400 pixels wide, so a value of 75 gives a
            // 300-pixel bar. A value of 0 gives a zero-width bar, which also hides its value text.
            LinearLayout.LayoutParams paramsAnimatedPart = new LinearLayout.LayoutParams((int) ((Globals.width * 0.4f) * arValues.get(i) / 100), LinearLayout.LayoutParams.WRAP_CONTENT);
            animated.setGravity(Gravity.END);
            animated.setLayoutParams(paramsAnimatedPart);
            animated.setOrientation(LinearLayout.VERTICAL);
            // The bar and its text share the same background colour, so the filled area reads as
            // one solid bar.
            animated.setBackgroundColor(Globals.activity.getResources().getColor(R.color.DarkPurple));

            TextView textForAnimatedArea = new TextView(Globals.activity);
            textForAnimatedArea.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textForAnimatedArea.setBackgroundColor(Globals.activity.getResources().getColor(R.color.DarkPurple));
            // The value is formatted with the default locale and two decimals. Unlike the totals
            // panel, no percent sign is added.
            textForAnimatedArea.setText(String.format("%.2f", arValues.get(i)));
            textForAnimatedArea.setGravity(Gravity.END);
            textForAnimatedArea.setTextColor(Globals.activity.getResources().getColor(R.color.white));
            textForAnimatedArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);


            animated.addView(textForAnimatedArea);

            newLayout.addView(animated);
            mainLayout.addView(newLayout);

        }

//scroll view

        ScrollView mainScroll = new ScrollView(Globals.activity);
        mainScroll.addView(mainLayout);
        // The scroll area is 55% of Globals.height tall. A longer list scrolls inside it.
        int scrollViewHeight = (int) (Globals.height * 0.55f);

        mainScroll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scrollViewHeight));
        // When the list is shorter than the scroll area, the content is stretched to fill it.
        mainScroll.setFillViewport(true);
        // Hooks the touch listener so that outer ScrollViews do not take this list's scroll
        // gestures.
        makeMyScrollSmart(mainScroll);
        return mainScroll;
    }

    /**
     * Matches GetManagerBarBottom in width, bar sizing and scroll setup. The differences are that
     * it keeps the accounts in forward order, aligns the bars to the start edge, and uses ManPink.
     */
    public static View GetManagerBarTop(ArrayList<String> arAccounts, ArrayList<Double> arValues) {

        LinearLayout mainLayout = new LinearLayout(Globals.activity);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams((int) (Globals.width * 0.4f), LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(mainParams);
        mainLayout.setOrientation(LinearLayout.VERTICAL);


        // Forward order puts the first account at the top.
        for (int i = 0; i < arAccounts.size(); i++) {
            LinearLayout newLayout = new LinearLayout(Globals.activity);
            LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            secondaryParams.setMargins(0, 10, 0, 0);
            newLayout.setLayoutParams(secondaryParams);
            newLayout.setOrientation(LinearLayout.VERTICAL);
            // Start gravity left-aligns the bars, mirroring the end alignment of the bottom list.
            newLayout.setGravity(Gravity.START);

            TextView text = new TextView(Globals.activity);
            text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            text.setText(arAccounts.get(i));
            text.setGravity(Gravity.CENTER);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
            newLayout.addView(text);


            // bar sized by the value as a percentage of the layout width
            LinearLayout animated = new LinearLayout(Globals.activity);
            // The bar width is the same percentage of 40% of the screen width as in the bottom
            // list.
            LinearLayout.LayoutParams paramsAnimatedPart = new LinearLayout.LayoutParams((int) ((Globals.width * 0.4f) * arValues.get(i) / 100), LinearLayout.LayoutParams.WRAP_CONTENT);
            animated.setGravity(Gravity.START);
            animated.setLayoutParams(paramsAnimatedPart);
            animated.setOrientation(LinearLayout.VERTICAL);
            animated.setBackgroundColor(Globals.activity.getResources().getColor(R.color.ManPink));

            TextView textForAnimatedArea = new TextView(Globals.activity);
            textForAnimatedArea.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textForAnimatedArea.setBackgroundColor(Globals.activity.getResources().getColor(R.color.ManPink));
            textForAnimatedArea.setText(String.format("%.2f", arValues.get(i)));
            textForAnimatedArea.setGravity(Gravity.START);
            textForAnimatedArea.setTextColor(Globals.activity.getResources().getColor(R.color.white));
            textForAnimatedArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);


            animated.addView(textForAnimatedArea);


            newLayout.addView(animated);
            mainLayout.addView(newLayout);

        }

        ScrollView mainScroll = new ScrollView(Globals.activity);
        mainScroll.addView(mainLayout);
        int scrollViewHeight = (int) (Globals.height * 0.55f);

        mainScroll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scrollViewHeight));
        mainScroll.setFillViewport(true);
        makeMyScrollSmart(mainScroll);
        return mainScroll;
    }

    /**
     * Builds a three-part pie chart whose slices show percentages of the total. A part gets a
     * slice and a legend name only when it is above zero.
     */
    public static View GetManagerPie(double under, double between, double above) {
        ArrayList<Entry> yValues = new ArrayList<>();
        ArrayList<String> xValues = new ArrayList<>();

        //creating data range
        if (under > 0) {
            // Each part keeps a fixed x index (0, 1 or 2) even when an earlier part is left out.
            // The value formatter below chooses its padding by that index.
            yValues.add(new Entry((float) under, 0));
            xValues.add("Below specifications");
        }
        if (between > 0) {
            yValues.add(new Entry((float) between, 1));
            xValues.add("Needs improvement");
        }
        if (above > 0) {
            yValues.add(new Entry((float) above, 2));
            xValues.add("Meeting specifications");
        }

        //changing colors
        int[] colors = new int[3];
        // m counts the slices already added, so the colours fill from slot 0 in the same order as
        // the entries. For under 0, between 3 and above 7, the colours are Yellow then Green, and
        // the third slot stays 0 and is never used.
        int m = 0;
        // When under is positive, its slice is always first, so it goes straight into slot 0.
        if (under > 0) {
            colors[0] = Globals.activity.getResources().getColor(R.color.Red);
            m++;
        }

        if (between > 0) {
            // The yellow colour goes in the next free slot, which is 0 or 1 depending on whether
            // the under slice exists.
            colors[m] = Globals.activity.getResources().getColor(R.color.Yellow);
            m++;
        }

        if (above > 0) {
            colors[m] = Globals.activity.getResources().getColor(R.color.Green);
        }

        //create pie data set
        PieDataSet dataSet = new PieDataSet(yValues, "");
        // The colour array always has three slots, but only the first m slots match slices.
        dataSet.setColors(colors);
        dataSet.setSliceSpace(3);

        //add labels
        dataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                String result = "";
                // A zero percentage returns an empty label. This only happens if a slice's share
                // rounds to zero, since non-positive parts were never added.
                if (value == 0) {
                    return "";
                }
                // The padding differs by fixed index. Index 0 is pushed down by two line breaks
                // with trailing spaces, index 1 gets leading tabs and spaces, and index 2 gets
                // none. This shifts where each slice's label text is drawn.
                if (entry.getXIndex() == 0) {
                    result = String.format(Locale.US, "\r\n\r\n%.2f", value) + " %         ";
                } else if (entry.getXIndex() == 1) {
                    result = String.format(Locale.US, "\t\t             %.2f", value) + " %";
                } else if (entry.getXIndex() == 2) {
                    result = String.format(Locale.US, "%.2f", value) + " %";
                }
                return result;
            }
        });

        PieChart chart = new PieChart(Globals.activity);
        chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        chart.setHoleRadius(0);
        chart.setCenterTextRadiusPercent(0f);
        chart.setTransparentCircleRadius(0f);
        // With percent values on, the formatter receives each slice's share of the total instead
        // of the raw value. Inputs 3 and 7 show as 30.00 % and 70.00 %.
        chart.setUsePercentValues(true);
        chart.setHoleColor(Color.TRANSPARENT);
        chart.setDescription("");
        // Slice names are kept off the pie. Only the legend shows the three category names.
        chart.setDrawSliceText(false);
        //create pie data object


        PieData data = new PieData(xValues, dataSet);
        data.setValueTextSize(Globals.txtSizeDashLabels);
        chart.setData(data);
        chart.getLegend().setEnabled(true);
        chart.getLegend().setWordWrapEnabled(true);
        chart.getLegend().setTextSize(Globals.txtSizeDash);
        chart.invalidate();
        chart.animateXY(2000, 4000);

        return chart;
    }

    /**
     * Builds a vertical list of bold, underlined issue headings, numbered from 1.
     */
    public static View GetManagerMainIssues(String[] arIssues) {
        LinearLayout mainLayout = new LinearLayout(Globals.activity);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.START);

        // An empty array gives an empty layout with no headings.
        for (int i = 0; i < arIssues.length; i++) {
            LinearLayout ll = new LinearLayout(Globals.activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 15, 0, 0);
            ll.setLayoutParams(layoutParams);
            ll.setOrientation(LinearLayout.VERTICAL);
            TextView text = new TextView(Globals.activity);
            text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // For arIssues {"Late delivery"}, the only heading reads "Issue 1 - Late delivery".
            SpannableString content = new SpannableString("Issue " + (i + 1) + " - " + arIssues[i]);
            // The underline covers the whole heading, from index 0 to its full length.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            text.setText(content);
            text.setTypeface(null, Typeface.BOLD);

            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
            ll.addView(text);
            mainLayout.addView(ll);
        }

        return mainLayout;
    }

    /**
     * Turns a month label into a 0-based index by comparing it with the twelve Month string
     * resources in order. A match with Month3 returns 2.
     */
    public static int GetNumberByMonth(String month) {
        // The default of 0 is also what Month1 returns, so a label that matches no resource cannot
        // be told apart from the first month.
        int result = 0;
        // compareTo returning 0 means an exact, case-sensitive match with the resource text.
        if (month.compareTo(Globals.activity.getString(R.string.Month1)) == 0) {
            result = 0;
        } else if (month.compareTo(Globals.activity.getString(R.string.Month2)) == 0) {
            result = 1;
        } else if (month.compareTo(Globals.activity.getString(R.string.Month3)) == 0) {
            result = 2;
        } else if (month.compareTo(Globals.activity.getString(R.string.Month4)) == 0) {
            result = 3;
        } else if (month.compareTo(Globals.activity.getString(R.string.Month5)) == 0) {
            result = 4;
        } else if (month.compareTo(Globals.activity.getString(R.string.Month6)) == 0) {
            result = 5;
        } else if (month.compareTo(Globals.activity.getString(R.string.Month7)) == 0) {
            result = 6;
        } else if (month.compareTo(Globals.activity.getString(R.string.Month8)) == 0) {
            result = 7;
        } else if (month.compareTo(Globals.activity.getString(R.string.Month9)) == 0) {
            result = 8;
        } else if (month.compareTo(Globals.activity.getString(R.string.Month10)) == 0) {
            result = 9;
        } else if (month.compareTo(Globals.activity.getString(R.string.Month11)) == 0) {
            result = 10;
        } else if (month.compareTo(Globals.activity.getString(R.string.Month12)) == 0) {
            result = 11;
        }
        // The first matching resource wins. If two month resources had the same text, the earlier
        // one's index would be returned.
        return result;
    }

    ////////////////////////////////////
//    unfreeze scroll
    ////////////////////////////////////
    private static void makeMyScrollSmart(final ScrollView s) {
        // On touch down, every ScrollView ancestor is asked not to intercept, so this inner scroll
        // view gets the whole drag. On up or cancel, interception is allowed again so the outer
        // views scroll normally afterwards.
        s.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Other actions, such as move, do not change the setting made on down.
                if (event.getAction() == MotionEvent.ACTION_DOWN) requestDisallowParentInterceptTouchEvent(v, true);
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) requestDisallowParentInterceptTouchEvent(v, false);
                // Returning false leaves the event unconsumed, so the ScrollView still handles its
                // own scrolling.
                return false;
            }
        });
    }

    /**
     * Walks up from v through each parent that is a View, and calls
     * requestDisallowInterceptTouchEvent on every ScrollView it passes. The walk stops at the
     * first parent that is null or not a View, which is the top of the view tree.
     */
    private static void requestDisallowParentInterceptTouchEvent(View v, Boolean disallow) {
        View parent = v;
        while (parent.getParent() != null && parent.getParent() instanceof View) {
            // Only ScrollView ancestors are called here.
            // ViewGroup.requestDisallowInterceptTouchEvent also passes the flag up to its own
            // parents.
            if (parent.getParent() instanceof ScrollView) parent.getParent().requestDisallowInterceptTouchEvent(disallow);
            parent = (View) parent.getParent();
        }
    }
}
