/*
 * Holds one bar chart: report type code, title, x labels, and parallel lists of series titles and
 * value arrays, all starting empty.
 */
package com.dsi.agsone.DataModels;

import java.util.ArrayList;

public class UniversalBarChartData
{
    public int ReportType;
    public String strTitle;
    public ArrayList<String> arXLabels;
    public ArrayList<double[]> arYValues;
    public ArrayList<String> seriesTitle;

    public UniversalBarChartData(int RT)
    {
        ReportType  = RT;

        strTitle    = "";
        arXLabels   = new ArrayList<>();
        arYValues   = new ArrayList<>();
        seriesTitle = new ArrayList<>();
    }
}
