package com.dsi.agsone.DataModels;

import java.util.ArrayList;

//universal data model for parsing universal reports
public class UniversalTableData
{
	public int ReportType;
	public String strTitle;
	//HEADER
	public ArrayList<String>	arColumnLabels;
	//in case where we have 2 levels of rows instead of columns
	public ArrayList<String>	arRowLabels;
	//VALUES
	public ArrayList<ArrayList<String>> arValues;

	/**
	 * arRowLabels stays null unless bRowLabels is true, so callers must check it before use.
	 */
	public UniversalTableData(int RT, boolean bRowLabels)
	{
		ReportType  = RT;
		strTitle = "";

		arColumnLabels = null;
		arRowLabels = null;
		arValues    = null;

		arColumnLabels  = new ArrayList<>();
		arValues    = new ArrayList<>();

		if(bRowLabels)
		{
			arRowLabels = new ArrayList<>();
		}

	}
}
