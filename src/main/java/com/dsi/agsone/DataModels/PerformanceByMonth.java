/*
 * Holds a titled bar-chart dataset; the constructor only sets the title from a string resource,
 * leaving the lists null.
 */
package com.dsi.agsone.DataModels;

import com.dsi.agsone.Globals;
import com.dsi.agsone.R;

import java.util.ArrayList;

public class PerformanceByMonth
{
	public String strTitle;
	public ArrayList<String> arXLabels;
	public ArrayList<double[]> arYValues;
	public ArrayList<String> seriesTitle;

	public PerformanceByMonth()
	{
		strTitle     = Globals.activity.getString(R.string.PerformanceReportName);
	}

}
