/*
 * Parses one dashboard response into a five-column table and two bar-chart datasets. The
 * constructor first reads ParliamentTable rows into parallel arrays. It then builds the
 * non-conformance chart, only when both of its keys exist, and appends a Total series. Finally it
 * builds the monthly average-score chart. A JSONException at any point is printed and ends
 * parsing, so fields not yet reached stay null.
 */
package com.dsi.agsone.DataModels;

import com.dsi.agsone.Globals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParliamentV2DashData
{
	public ArrayList<String> arLabels;
	public String arAuditNumber[];
	public String arAuditDate[];
	public String arSite[];
	public String arQuestion[];
	public String arComment[];

	public UniversalBarChartData nonConfirmancesData;
	public UniversalBarChartData AverageScoresData;



	public ParliamentV2DashData(JSONObject jResponse)
	{
		try
		{
			// ParliamentTable is required; if it is missing, getJSONArray throws before any field
			// is assigned.
			JSONArray jReport =  jResponse.getJSONArray("ParliamentTable");

			arLabels = new ArrayList<>();
			arAuditNumber  = new String[jReport.length()];
			arAuditDate  = new String[jReport.length()];
			arSite  = new String[jReport.length()];
			arQuestion  = new String[jReport.length()];
			arComment  = new String[jReport.length()];

			//set ar labels
			arLabels.add("Audit Number");
			arLabels.add("Audit Date");
			arLabels.add("Site");
			arLabels.add("Question");
			arLabels.add("Comment");

			//Start data
			for(int i=0;i<jReport.length();i++)
			{
				JSONObject row = jReport.getJSONObject(i);

				arAuditNumber[i] = row.getString("ID");
				arAuditDate[i] = row.getString("Date");
				arSite[i] = row.getString("Name");
				arQuestion[i] = row.getString("Question");
				arComment[i] = row.getString("Comment");

			}

			//non conf
			if (jResponse.has("NonConformancesLables") && jResponse.has("NonConformances")) {
				// 182000 is stored as the report type of this chart.
				nonConfirmancesData = new UniversalBarChartData(182000);
				JSONArray jValues = jResponse.getJSONArray("NonConformancesLables");

				for (int i = 0; i < jValues.length(); i++)
					nonConfirmancesData.arXLabels.add(jValues.getString(i));

				jValues = jResponse.getJSONArray("NonConformances");//arr:[{name and values}]

				// dTotal sums every value of every series, not one series.
				double dTotal = 0;
				for (int i = 0; i < jValues.length(); i++) {
					JSONObject jVals = jValues.getJSONObject(i);
					nonConfirmancesData.seriesTitle.add(jVals.getString("Name"));

					JSONArray jSeries = jVals.getJSONArray("Values");
					// Each series gets one extra trailing slot set to 0, so the Total series can
					// hold its value at the last index without colliding with real values; Values
					// [2,3] become [2,3,0].
					double dValues[] = new double[jSeries.length() + 1];
					for (int j = 0; j < jSeries.length(); j++) {
						dValues[j] = jSeries.getDouble(j);
						dTotal+=dValues[j];
					}
					dValues[jSeries.length()] = 0;

					nonConfirmancesData.arYValues.add(dValues);
				}
				if(nonConfirmancesData.arYValues.size() > 0) {
					// The Total series uses the first series' length, is 0 everywhere and puts the
					// grand total in the last slot; series [2,3,0] and [1,4,0] give dTotal 10 and
					// Total [0,0,10].
					double dValues[] = new double[nonConfirmancesData.arYValues.get(0).length];
					for (int k = 0; k < nonConfirmancesData.arYValues.get(0).length; k++) {
						dValues[k] = 0;
					}
					dValues[nonConfirmancesData.arYValues.get(0).length - 1] = dTotal;

					nonConfirmancesData.arYValues.add(dValues);
					nonConfirmancesData.seriesTitle.add("Total");
				}
			}

			//Average scores over time
			JSONArray jArrayVals = jResponse.getJSONArray("AverageScores");
			AverageScoresData = new UniversalBarChartData(183000);

			double dVals [] = new double[jArrayVals.length()];
			for(int i =0; i<jArrayVals.length();i++) {
				dVals[i] = jArrayVals.getDouble(i);

				// Labels come from the index plus one, so the first value is labelled with month
				// number 1.
				AverageScoresData.arXLabels.add(Globals.GetMonthByNumber(i+1));
			}
			AverageScoresData.seriesTitle.add("Average audit score");
			AverageScoresData.arYValues.add(dVals);


		}
		catch (JSONException e) {
			e.printStackTrace();
		}


	}
}
