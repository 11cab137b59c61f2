/*
 * Turns a JSON array of site rows into arrays indexed by row, plus per-row lists of joint-audit
 * values and their months. Every fixed array is sized to the input length up front. Each row is
 * parsed inside its own try, so a row that throws is printed and skipped while later rows still
 * load. After a skipped row, arLabels, arJointAuditComp and arMonths hold fewer entries than the
 * fixed arrays, whose slot for that row keeps 0 or whatever was set before the failure.
 */
package com.dsi.agsone.DataModels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SantanderV3TableData
{
	public ArrayList<String> arLabels;
	public double arAuditScores[];
	public double arManagement[];
	public double arInternal[];
	public double arExternal[];
	public ArrayList<double[]> arJointAuditComp;
	public ArrayList<int[]> arMonths;
	public double FailedSitesWeekly[];
	public double FailedSitesWeekly48[];
	public double FailedSitesWeeklySignage[];
	public double ConsFailes[];

	public SantanderV3TableData(JSONArray jReport)
	{
		arLabels = new ArrayList<>();

		arAuditScores = new double[jReport.length()];
		arManagement = new double[jReport.length()];
		arInternal = new double[jReport.length()];
		arExternal = new double[jReport.length()];

		arJointAuditComp = new ArrayList<>();
		arMonths  = new ArrayList<>();

		FailedSitesWeekly = new double[jReport.length()];
		FailedSitesWeekly48 = new double[jReport.length()];
		FailedSitesWeeklySignage = new double[jReport.length()];
		ConsFailes = new double[jReport.length()];

		//strart loading data
		for(int i =0;i<jReport.length();i++)
		{
			try {
				// Values are read in order, so a failure on, say, "External" leaves the label and
				// earlier scores of that row stored.
				JSONObject jRow = jReport.getJSONObject(i);

				arLabels.add(jRow.getString("Name"));
				arAuditScores[i] = jRow.getDouble("AuditScore");
				arManagement[i] = jRow.getDouble("Management");
				arInternal[i] = jRow.getDouble("Internal");
				arExternal[i] = jRow.getDouble("External");

				FailedSitesWeekly[i] = jRow.getDouble("FailedSitesWeekly");
				FailedSitesWeekly48[i] = jRow.getDouble("FailedSitesWeekly48");
				FailedSitesWeeklySignage[i] = jRow.getDouble("FailedSitesWeeklySignage");
				ConsFailes[i] = jRow.getDouble("ConsecutiveFails");

				JSONArray jJointAudit = jRow.getJSONArray("JointAuditComp");
				double dRowAuditComp[] = new double[jJointAudit.length()];
				// Values and months share an index; entries {value 80, month 3} and {value 75,
				// month 4} give [80,75] and [3,4].
				int nRowMonths[] = new int[jJointAudit.length()];
				for(int ii=0;ii<jJointAudit.length();ii++)
				{
					dRowAuditComp[ii] = jJointAudit.getJSONObject(ii).getDouble("value");
					nRowMonths[ii] = jJointAudit.getJSONObject(ii).getInt("month");
				}

				// Both arrays are added only after the whole row succeeds, keeping these two lists
				// the same length.
				arJointAuditComp.add(dRowAuditComp);
				arMonths.add(nRowMonths);
			}
			catch (JSONException e) {
				e.printStackTrace();}
		}

	}

}
