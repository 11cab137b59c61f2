package com.dsi.agsone;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dsi.agsone.custom.DashboardFilter;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerComm extends AsyncTask<String, Integer, Void> {

	class ReporData1
	{
		String strTitle;
		ArrayList<String> arXLabels;
		double [] jointAudits;
		double[] selfAudits;
		double[] clientAudits;
		double[] ReWorkAudits;
		double[] notCompletedAudits;
		double[] faileddAudits;
		double[] KPIAudits;
		
		ReporData1()
		{
			arXLabels = new ArrayList<String>();
			// A null clientAudits means there is no client series, and ParseReport1 checks for
			// that before writing.
			clientAudits = null;
		}
	}
	
	class ReporData2
	{
		String strTitle;
		ArrayList<String> arXLabels;
		ArrayList<String> arSeriesLabels;
		ArrayList<double[]> arYValues;
		
		ReporData2()
		{
			arXLabels = new ArrayList<String>();
			arYValues = new ArrayList<double[]>();
			arSeriesLabels = new ArrayList<String>();
		}
	};
	
	class ReporData4
	{
		String strTitle;
		String[] arTexts;
		double[] arPercents;
	}
	
	class ReporData7
	{
		String strTitle;
		ArrayList<String> arXLabels;
		double[] arXVaules;
		
		ReporData7()
		{
			arXLabels = new ArrayList<String>();
		}
	}
	
	private ArrayList<ReporData1> arRepData1;
	private ArrayList<ReporData4> arRepData4;
	private ReporData2 RepData2;
	private ReporData2 RepData5_1;	// QHSE results
	private ReporData2 RepData5_2;	// QHSE results
	private ReporData2 RepData6;
	
	private ReporData7 RepData7;
	private ReporData7 RepData8;
	
	private Activity m_activity;
	ServerManager objServer;

	private View GetNoDataView() {
		LinearLayout ll = new LinearLayout(m_activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tvNoData = new TextView(m_activity);
		tvNoData.setText("No Data!");
		tvNoData.setTextColor(Color.RED);
		ll.addView(tvNoData);
		return ll;
	}
	
	private View GetChartHeader(String txt, boolean RedText, int nColor)
	{
		LinearLayout llTitle = new LinearLayout(m_activity);
		llTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		llTitle.setGravity(Gravity.CENTER);
		TextView tvTitle = new TextView(m_activity);
		tvTitle.setText(txt);

		tvTitle.setTextSize(Globals.txtSizeDash);
		
		// Red text overrides nColor. An nColor of 0 leaves the default text color.
		if (RedText)
			tvTitle.setTextColor(Color.RED);
		else if (nColor != 0)
			tvTitle.setTextColor(nColor);
		
		llTitle.addView(tvTitle);
		return llTitle;
	}

	private void ParseReport1(JSONArray jaData) throws JSONException {
		
		// Object types are collected only while the shared list is still empty, so parsing again
		// never adds duplicate types.
		boolean bNewTypes = true;
		if (objServer.arObjectTypes.size() != 0)
			bNewTypes = false;

		int nPoints = 0;
		for (int i = 0; i < jaData.length(); ++i) {
			JSONObject jobjData = jaData.getJSONObject(i);
			
			// Entries are read back by the loop index i, which assumes arRepData1 is empty when
			// this method starts.
			arRepData1.add(new ReporData1());
			arRepData1.get(i).strTitle = jobjData.getString("Type");
			
			if (bNewTypes)
				objServer.arObjectTypes.add(arRepData1.get(i).strTitle);

			JSONArray jaObjectData = jobjData.getJSONArray("ObjectData");

			arRepData1.get(i).arXLabels = new ArrayList<String>();
			// The Total chart uses this count, which comes from the last type parsed. It assumes
			// every type reports the same number of months.
			nPoints = jaObjectData.length();
			
			arRepData1.get(i).jointAudits = new double[jaObjectData.length()];
			// The self series exists only when "audit_no_self" is absent. The write below checks
			// the same key, so it never touches a null array.
			if(!objServer.GetActiveClient().mapClientConfig.containsKey("audit_no_self"))
				arRepData1.get(i).selfAudits = new double[jaObjectData.length()];
			if(objServer.GetActiveClient().bHaveClientOption) {
				arRepData1.get(i).clientAudits = new double[jaObjectData.length()];
			}
			
			for (int j = 0; j < jaObjectData.length(); ++j) {
				JSONObject jobjObjectData = jaObjectData.getJSONObject(j);
				String monthNumber = Globals.GetMonthByNumber(jobjObjectData.getInt("Month"));
				arRepData1.get(i).arXLabels.add(monthNumber);
				
				if (jobjObjectData.has("JointCount"))
					arRepData1.get(i).jointAudits[j] = jobjObjectData.getInt("JointCount");
				if (jobjObjectData.has("SelfCount") && !objServer.GetActiveClient().mapClientConfig.containsKey("audit_no_self"))
					arRepData1.get(i).selfAudits[j] = jobjObjectData.getInt("SelfCount");
				if (jobjObjectData.has("ClientCount") && arRepData1.get(i).clientAudits != null)
					arRepData1.get(i).clientAudits[j] = jobjObjectData.getInt("ClientCount");
				// These optional series are allocated the first time a month carries their key.
				// Earlier months and months without the key stay 0.
				if (jobjObjectData.has("NotCompletedAudits")) {
					if (arRepData1.get(i).notCompletedAudits == null)
						arRepData1.get(i).notCompletedAudits = new double[jaObjectData.length()];

					arRepData1.get(i).notCompletedAudits[j] = jobjObjectData.getInt("NotCompletedAudits");
				}
				if (jobjObjectData.has("FailedCount")) {
					if (arRepData1.get(i).faileddAudits == null)
						arRepData1.get(i).faileddAudits = new double[jaObjectData.length()];
					
					arRepData1.get(i).faileddAudits[j] = jobjObjectData.getInt("FailedCount");
				}
				if (jobjObjectData.has("ReWorkCount")) {
					if (arRepData1.get(i).ReWorkAudits == null)
						arRepData1.get(i).ReWorkAudits = new double[jaObjectData.length()];
					
					arRepData1.get(i).ReWorkAudits[j] = jobjObjectData.getInt("ReWorkCount");
				}
				if (jobjObjectData.has("KPICount")) {
					if (arRepData1.get(i).KPIAudits == null)
						arRepData1.get(i).KPIAudits = new double[jaObjectData.length()];

					arRepData1.get(i).KPIAudits[j] = jobjObjectData.getInt("KPICount");
				}
			}
		}
		
		// Create Total Chart if needed
		if (objServer.GetActiveClient().nType == 5 || objServer.GetActiveClient().nType == 8 || objServer.GetActiveClient().nType == 11
				|| objServer.GetActiveClient().mapClientConfig.containsKey("dashboard_total_audits_chart"))
		{
			// The Total entry goes last, so size() - 2 always points at the last real type.
			arRepData1.add(new ReporData1());
			arRepData1.get(arRepData1.size() - 1).strTitle = Globals.activity.getString(R.string.Total);
			arRepData1.get(arRepData1.size() - 1).arXLabels = new ArrayList<String>();
			
			arRepData1.get(arRepData1.size() - 1).jointAudits = new double[nPoints];
			if (!objServer.GetActiveClient().mapClientConfig.containsKey("audit_no_self"))
				arRepData1.get(arRepData1.size() - 1).selfAudits = new double[nPoints];
			if (objServer.GetActiveClient().bHaveClientOption)
				arRepData1.get(arRepData1.size() - 1).clientAudits = new double[nPoints];
			// Whether Total gets re-work and KPI series is decided only by the last real type.
			if (arRepData1.get(arRepData1.size() - 2).ReWorkAudits != null)	// Have Re-Work Data
				arRepData1.get(arRepData1.size() - 1).ReWorkAudits = new double[nPoints];
			
			if (arRepData1.get(arRepData1.size() - 2).KPIAudits != null)	// Have KPI Data
				arRepData1.get(arRepData1.size() - 1).KPIAudits = new double[nPoints];
			
			// Month labels are copied from the first type. Each month sums that series over every
			// real type, skipping types where the series is null.
			for (int i = 0; i < nPoints; ++i) {
				arRepData1.get(arRepData1.size() - 1).arXLabels.add(arRepData1.get(0).arXLabels.get(i));
				for (int j = 0; j < arRepData1.size() - 1; j++) {
					if(arRepData1.get(j).jointAudits != null)
						arRepData1.get(arRepData1.size() - 1).jointAudits[i] += arRepData1.get(j).jointAudits[i];
					if(arRepData1.get(j).selfAudits != null)
						arRepData1.get(arRepData1.size() - 1).selfAudits[i] += arRepData1.get(j).selfAudits[i];
					if(arRepData1.get(j).clientAudits != null)
						arRepData1.get(arRepData1.size() - 1).clientAudits[i] += arRepData1.get(j).clientAudits[i];
					if(arRepData1.get(j).ReWorkAudits != null)
						arRepData1.get(arRepData1.size() - 1).ReWorkAudits[i] += arRepData1.get(j).ReWorkAudits[i];
					if(arRepData1.get(j).KPIAudits != null)
						arRepData1.get(arRepData1.size() - 1).KPIAudits[i] += arRepData1.get(j).KPIAudits[i];
				}
			}
		}
		
		// The filter is built once, on the first parse that finds more than one type. The heading
		// is inserted at index 0, so it shows as the first choice.
		if (bNewTypes && objServer.arObjectTypes.size() > 1 && objServer.GetActiveClient().nType != 2 && !objServer.GetActiveClient().bLoydsDashboard)
		{
			DashboardFilter f = new DashboardFilter(objServer, "ObjectType", "", false, 0);
			String strFilterName;
			if (objServer.GetActiveClient().bSantanderDashboard) {
				strFilterName = m_activity.getString(R.string.MitieRegion);
				objServer.arObjectTypes.add(0, "--- " + strFilterName + " ---");
				
				f.arFiltersToReset.add("auditorFilter");
				f.arFiltersToReset.add("auditorLocationFilter");
				f.arFiltersToReset.add("Region");
			}
			else {
				strFilterName = m_activity.getString(R.string.Type);
				objServer.arObjectTypes.add(0, "--- " + strFilterName + " ---");
			}
			
			f.SetValues(objServer.arObjectTypes);
			f.isStringValueType = true;
			if (objServer.GetActiveClient().bSantanderDashboard)
				objServer.filters.add(3, f);
			else
				objServer.filters.add(f);
		}
	}
	
	/**
	 * Values are always written into the first entry of arRepData4.
	 */
	private void ParseReport4(JSONArray jaData) throws JSONException {
		
		// TODO - This will only work for one serie!!!
		
		arRepData4.add(new ReporData4());
		arRepData4.get(0).arTexts = new String[jaData.length()];
		arRepData4.get(0).arPercents = new double[jaData.length()];
		double dPercentSum = 0.0;
		
		for (int i = 0; i < jaData.length(); ++i) {
			JSONObject jobjData = jaData.getJSONObject(i);
			
			arRepData4.get(0).arTexts[i] = jobjData.getString("Question");
			
			dPercentSum += jobjData.getDouble("Percent");
			
			arRepData4.get(0).arPercents[i] = jobjData.getDouble("Percent");
		}
		
		// When every percent is 0, dividing by 1 keeps them at 0 instead of producing NaN. For
		// example, 20 and 30 sum to 50 and become 40% and 60%.
		if (dPercentSum == 0)
			dPercentSum = 1.0;
		
		for (int i = 0; i < jaData.length(); ++i) {
			JSONObject jobjData = jaData.getJSONObject(i);
			arRepData4.get(0).arPercents[i] = jobjData.getDouble("Percent") / dPercentSum * 100.0;
		}
	}
	
	private void ParseReport2(JSONArray jaData) throws JSONException {
		RepData2 = new ReporData2();
		RepData2.strTitle = Globals.activity.getString(R.string.NetworkAvarage);
		
		double [] arTmpValues1 = null;
		double [] arTmpValues2 = null;

		// X labels come from the first type only. The target series is taken from the last type
		// only.
		for (int i = 0; i < jaData.length(); ++i)
		{
			JSONObject jobjData = jaData.getJSONObject(i);
			
			RepData2.arSeriesLabels.add(jobjData.getString("Type"));
			JSONArray jaObjectData = jobjData.getJSONArray("ObjectData");
			
			arTmpValues1 = new double[jaObjectData.length()];
			arTmpValues2 = new double[jaObjectData.length()];
			for (int j = 0; j < jaObjectData.length(); ++j) {
				JSONObject jobjObjectData = jaObjectData.getJSONObject(j);
				String monthNumber = Globals.GetMonthByNumber(jobjObjectData.getInt("Month"));
				if (i == 0) 
					RepData2.arXLabels.add(monthNumber);
				
				arTmpValues1[j] = jobjObjectData.getDouble("Value");
				arTmpValues2[j] = jobjObjectData.getDouble("Target");
			}
			
			RepData2.arYValues.add(arTmpValues1.clone());
		}
		
		// With an empty jaData, arTmpValues2 is still null here and clone() throws
		// NullPointerException.
		RepData2.arSeriesLabels.add("KPI Target");
		RepData2.arYValues.add(arTmpValues2.clone());
	}
	
	private void ParseReport5(JSONArray jaData) throws JSONException {
		
		RepData5_1 = new ReporData2();
		RepData5_2 = new ReporData2();
		RepData5_1.strTitle = Globals.activity.getString(R.string.QHSE1);
		if (objServer.GetActiveClient().nType == 10)
			RepData5_2.strTitle = Globals.activity.getString(R.string.QHSE2);
		else
			RepData5_2.strTitle = Globals.activity.getString(R.string.QHSE3);
		
		for (int i = 0; i < jaData.length(); ++i) {
			
			JSONObject jobjData = jaData.getJSONObject(i);
			// The entry at index 3 goes to the second chart and every other entry goes to the
			// first. Each entry must have keys "1" to "12" in AttributeValues.
			if(i == 3) {
				RepData5_2.arSeriesLabels.add(jobjData.getString("Name"));
			}
			else {
				RepData5_1.arSeriesLabels.add(jobjData.getString("Name"));
			}
			double [] arResults = new double[12];
			
			JSONObject jobjResults = jobjData.getJSONObject("AttributeValues");
			for (int j = 1; j < 13; ++j) {	// need to start from 1 - according to month enum
				String monthNumber;
				// Labels are added only for the first entry, so both charts get exactly 12 month
				// labels.
				if(i == 0) {
					monthNumber = Globals.GetMonthByNumber(j);
					RepData5_1.arXLabels.add(monthNumber);
					RepData5_2.arXLabels.add(monthNumber);
				}
				arResults[j - 1] = jobjResults.getInt("" + j);
			}
			if(i == 3) {
				RepData5_2.arYValues.add(arResults.clone());
			}
			else {
				RepData5_1.arYValues.add(arResults.clone());
			}
			
		}
	}
	private void ParseReport5ByMonth(JSONObject jobjData) throws JSONException {
		
		RepData5_2 = new ReporData2();
		
		if (objServer.GetActiveClient().nType == 10) {
			RepData5_2.strTitle = Globals.activity.getString(R.string.QHSE2);
			RepData5_2.arSeriesLabels.add(Globals.activity.getString(R.string.QHSE2));
		}
		else {
			RepData5_2.strTitle = Globals.activity.getString(R.string.QHSE3);
			RepData5_2.arSeriesLabels.add(Globals.activity.getString(R.string.QHSE3));
		}
		
		// The keys must run from "1" to the key count without gaps. A missing key makes getInt
		// throw JSONException.
		double [] arResults = new double[jobjData.length()];
		
		for (int j = 0; j < jobjData.length(); ++j) { // keys start from 1
			RepData5_2.arXLabels.add(1 + j + "");
			arResults[j] = jobjData.getInt("" + (1 + j));
		}
		RepData5_2.arYValues.add(arResults.clone());
		
	}

	private void ParseReport6(JSONArray jaData) throws JSONException {
		// RepData6 is not created here, so it must already exist before this runs.
		RepData6.strTitle = Globals.activity.getString(R.string.AverageperLocation);
		for (int i = 0; i < jaData.length(); ++i) {
			JSONObject jobjData = jaData.getJSONObject(i);
			
			// Each location is its own one-point series with an empty label.
			RepData6.arSeriesLabels.add("");
			RepData6.arXLabels.add(jobjData.getString("Type"));

			double [] tmpArr = new double[1];
			tmpArr[0] = jobjData.getDouble("Value");
			RepData6.arYValues.add(tmpArr.clone());

			// When several entries carry thresholds, the last one read wins.
			if (jobjData.has("YellowOver"))
				objServer.GetActiveClient().nYellowOver = jobjData.getInt("YellowOver");
			if (jobjData.has("RedOver"))
				objServer.GetActiveClient().nRedOver = jobjData.getInt("RedOver");
		}
	}
	
	private void ParseReport7(JSONArray jaData) throws JSONException {
		RepData7 = new ReporData7();
		RepData7.arXVaules = new double[jaData.length()];
		RepData7.strTitle = Globals.activity.getString(R.string.CustomerSurvey);
		
		for (int i = 0; i < jaData.length(); ++i) {
			JSONObject jobjData = jaData.getJSONObject(i);
			
			RepData7.arXLabels.add(Globals.GetMonthByNumber(jobjData.getInt("Month")));
			RepData7.arXVaules[i] = jobjData.getInt("Count");
		}
	}
	private void ParseReport8(JSONArray jaData) throws JSONException {
		RepData8 = new ReporData7();
		RepData8.arXVaules = new double[jaData.length()];
		RepData8.strTitle = Globals.activity.getString(R.string.CustomerSurveyAvg);
		
		for (int i = 0; i < jaData.length(); ++i) {
			JSONObject jobjData = jaData.getJSONObject(i);
			
			RepData8.arXLabels.add(Globals.GetMonthByNumber(jobjData.getInt("Month")));
			// getInt drops any fraction, so an average of 3.7 is stored as 3.
			RepData8.arXVaules[i] = jobjData.getInt("Avg");
		}
	}
}
