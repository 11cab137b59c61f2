package com.dsi.agsone;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import com.dsi.agsone.custom.CustomAuditField;
import com.dsi.agsone.custom.TwoWayHashmap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerComm extends AsyncTask<String, Integer, Void>
{
	/**
	 * Builds one report page of at most three gauges from RepData6, starting at iStartIndex, then
	 * calls itself with the next index for the rest. For example, 7 gauges give pages of 3, 3 and
	 * 1.
	 */
	private void AddGaugeReportGroup (int iStartIndex)
	{
		LinearLayout ll = new LinearLayout(m_activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setTag("6");
		LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp0);

		LinearLayout llInternal = new LinearLayout(m_activity);
		llInternal.setOrientation(LinearLayout.VERTICAL);
		llInternal.setTag("60");
		llInternal.setLayoutParams(lp1);
		
		LinearLayout llInternal2 = new LinearLayout(m_activity);
		llInternal2.setOrientation(LinearLayout.HORIZONTAL);
		llInternal2.setLayoutParams(lp1);
		llInternal2.setGravity(Gravity.CENTER);
		
		int iCount = 0;
		
		// at most three gauges per group; the rest go to a new group
		for (int i = iStartIndex; i < RepData6.arYValues.size(); ++i)
		{
			View view1 = GetSeekArt(RepData6.arYValues.get(i)[0], RepData6.arXLabels.get(i));
			llInternal2.addView(view1);
			++iCount;
			if (iCount == 3)
			{
				// The weight sum equals the gauge count, so each gauge in the row gets an equal
				// share of the width.
				llInternal2.setWeightSum(iCount);
				llInternal.addView(llInternal2);
				ll.addView(GetChartHeader(RepData6.strTitle, false, 0));
				ll.addView(llInternal);
				
				// When arRepData1 has an even size, the page goes in at index arRepData1.size(),
				// which needs arReports to already hold at least that many entries. Each later
				// page goes in at that same index, ahead of the pages before it.
				if (arRepData1.size() % 2 == 0)
					objServer.arReports.add(arRepData1.size(), new CReport(ll, 6000));
				else
					objServer.arReports.add(new CReport(ll, 6000));
			
				// The return below keeps this call from also running the trailing code, which
				// would add the same group twice.
				AddGaugeReportGroup(i + 1);
				return;
			}
		}
		
		// Adds the last, partial page of fewer than three gauges.
		llInternal2.setWeightSum(iCount);
		llInternal.addView(llInternal2);
		ll.addView(GetChartHeader(RepData6.strTitle, false, 0));
		ll.addView(llInternal);
		
		if (arRepData1.size() % 2 == 0)
			objServer.arReports.add(arRepData1.size(), new CReport(ll, 6000));
		else
			objServer.arReports.add(new CReport(ll, 6000));
	}

	public void ParseReport3(JSONArray Data) throws JSONException
	{	
		
	}
	
	/// Read response stream 
	private String ConvertResponseToString(InputStream inp)
	{
		String answer = null;
		
		try
		{
			// ISO-8859-1 maps every byte to exactly one char, so decoding never fails on any
			// input. Multi-byte text comes out as one char per byte.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inp, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			// Every line, including the last, ends up followed by "\n".
			sb.append(reader.readLine() + "\n");
			
			String line = "0";

			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}
			inp.close();
			answer = sb.toString();
		}
		catch (Exception e)
		{
			// On any read failure this returns null, and the stream is not closed.
			e.printStackTrace();
		}

		if (answer != null)
			Log.d("COMMUNICATION", answer);
		return answer;
	}
	
	/**
	 * Rebuilds the client config map for the client at iCurrentActiveClientIndex. An entry whose
	 * "data" is missing, null or "true" is stored as "1". Any other value is stored as text. An
	 * exception stops the loop, and entries already read stay applied.
	 */
	private void LoadClientConfig(JSONArray JSONData, int iCurrentActiveClientIndex)
	{
		try
		{
			// map client configuration to HashMap
			objServer.arClients[iCurrentActiveClientIndex].mapClientConfig = new TwoWayHashmap<String, String>();
			JSONObject jsonz = null;
			for (int z = 0; z < JSONData.length(); ++z)
			{
				jsonz = JSONData.getJSONObject(z);
				if (!jsonz.has("data") || jsonz.isNull("data") || jsonz.getString("data").compareTo("true") == 0)
				{
					objServer.arClients[iCurrentActiveClientIndex].mapClientConfig.put(jsonz.getString("key"), "1");
				}
				else
					objServer.arClients[iCurrentActiveClientIndex].mapClientConfig.put(jsonz.getString("key"), jsonz.getString("data"));
				
				// Keys are matched by exact, case-sensitive equality.
				if (jsonz.getString("key").compareTo("rename_audit_types") == 0)
				{
					for (int k = 0; k < jsonz.getJSONArray("data").length(); ++k)
					{
						// audit type 2 is stored under key 4, the others under type + 1
						if (jsonz.getJSONArray("data").getJSONObject(k).getInt("AuditType") == 2)
						{
							objServer.arClients[iCurrentActiveClientIndex].mapAuditTypesNames.put(4, jsonz.getJSONArray("data").getJSONObject(k).getString("Name"));
						}
						else
							objServer.arClients[iCurrentActiveClientIndex].mapAuditTypesNames.put(jsonz.getJSONArray("data").getJSONObject(k).getInt("AuditType") + 1, jsonz.getJSONArray("data").getJSONObject(k).getString("Name"));
					}
				}
				else if (jsonz.getString("key").compareTo("signs_by_target") == 0)
				{
					// A later "signs_by_target" entry replaces the whole map, not merges into it.
					objServer.arClients[iCurrentActiveClientIndex].signs_by_target = new TwoWayHashmap<Integer, ArrayList<String>>();
					JSONArray signs_by_target = jsonz.getJSONArray("data");
					for (int p = 0; p < signs_by_target.length(); ++p)
					{
						int intMultiTargetId = signs_by_target.getJSONObject(p).getInt("MultiTargetID");
						ArrayList<String> arCurrentSignsNames = new ArrayList<String>();
						JSONArray CurrentSigns = signs_by_target.getJSONObject(p).getJSONArray("Signs");
						for (int r = 0; r < CurrentSigns.length(); ++r)
						{
							arCurrentSignsNames.add(CurrentSigns.getJSONObject(r).getString("Label"));
						}
						objServer.arClients[iCurrentActiveClientIndex].signs_by_target.put(intMultiTargetId, arCurrentSignsNames);
					}
				}
				
				if (jsonz.getString("key").compareTo("show_audits_on_create") == 0)
				{
					if (jsonz.getString("data").compareTo("true") == 0)
					{
						objServer.arClients[iCurrentActiveClientIndex].bHaveSantanderFunctionallity = true;
					}
				}
				
				if (jsonz.getString("key").compareTo("Subdash") == 0)
				{
					objServer.arClients[iCurrentActiveClientIndex].bSantanderDashboard = true;
				}
				
				if (jsonz.getString("key").compareTo("same_tag_scan_sublocations") == 0)
				{
					JSONArray sub_locations_symbols = jsonz.getJSONArray("data");
					for (int r = 0; r < sub_locations_symbols.length(); ++r)
					{
						// Used as a set; the value is always "". The map is not cleared here, so
						// symbols add up over repeated loads.
						objServer.arClients[iCurrentActiveClientIndex].mapSame_tag_scan_sublocations.put(sub_locations_symbols.getString(r), "");
					}
				}
				
				// Load Daily Audit dates if needed
				if (jsonz.getString("key").compareTo("create_daily_audit_custom_date") == 0)
				{
					objServer.arClients[iCurrentActiveClientIndex].mapDailyAuditDate = new TwoWayHashmap<Integer, String>();
					JSONArray daily_dates = jsonz.getJSONArray("data");
					for (int r = 0; r < daily_dates.length(); ++r)
					{
						// The value is just the key as text; for example, 15 maps to "15".
						objServer.arClients[iCurrentActiveClientIndex].mapDailyAuditDate.put(daily_dates.getInt(r), String.valueOf(daily_dates.getInt(r)));
					}
				}
	
				if (jsonz.getString("key").compareTo("dashboard-manager-filter") == 0)
				{
					objServer.arClients[iCurrentActiveClientIndex].bLoydsDashboard = true;
				}
				
				if (jsonz.getString("key").compareTo("comments_dash") == 0)
				{
					objServer.arClients[iCurrentActiveClientIndex].bParliamentDashboard = true;
				}
				
				if (jsonz.getString("key").compareTo("performed_by_machester_type") == 0)
				{
					Iterator<String> keys = null;
					// LinkedHashMap keeps the order in which the JSON keys are iterated. A key
					// that is not an integer throws NumberFormatException. The outer catch then
					// stops all later entries.
					objServer.arClients[iCurrentActiveClientIndex].mapAdditionalAuditTypes = new LinkedHashMap<Integer, String>();
					keys = jsonz.getJSONObject("data").keys();
					while (keys.hasNext())
					{
						String k = keys.next();
						objServer.arClients[iCurrentActiveClientIndex].mapAdditionalAuditTypes.put(Integer.parseInt(k), jsonz.getJSONObject("data").getString(k));
					}
				}

				if (jsonz.getString("key").compareTo("custom-average-per-location-location-dash") == 0)
				{
					objServer.arClients[iCurrentActiveClientIndex].mapCleaningLevelFilter = new TwoWayHashmap<Integer, String>();
					JSONArray data = jsonz.getJSONObject("data").getJSONArray("Options");

					for (int k = 0; k < data.length(); ++k)
					{
						// The key is the option's position in "Options", starting at 0.
						objServer.arClients[iCurrentActiveClientIndex].mapCleaningLevelFilter.put(k, data.getJSONObject(k).getString("Label"));
					}
				}

				if (jsonz.getString("key").compareTo("questions_dash") == 0)
				{
					objServer.arClients[iCurrentActiveClientIndex].bNetworkRailDashboard = true;
					JSONArray arDataJSON = jsonz.getJSONArray("data");
					// The array is sized to the data, so an empty array gives a zero-length
					// filter.
					objServer.arClients[iCurrentActiveClientIndex].arGroupIdsDashFilter = new int[arDataJSON.length()];
					for (int p = 0; p < arDataJSON.length(); ++p)
						objServer.arClients[iCurrentActiveClientIndex].arGroupIdsDashFilter[p] = arDataJSON.getInt(p);
				}
				
				if (jsonz.getString("key").compareTo("tag_types") == 0)
				{
					objServer.arClients[iCurrentActiveClientIndex].bCustomTags = true;
					objServer.arClients[iCurrentActiveClientIndex].mapTagTypes = new TwoWayHashmap<String, ArrayList<CustomAuditField>>();
					JSONArray arNfcTypes = jsonz.getJSONArray("data");
					for (int p = 0; p < arNfcTypes.length(); ++p)
					{
						ArrayList<CustomAuditField> arCustomFields = new ArrayList<CustomAuditField>();
						JSONArray custom_fields = arNfcTypes.getJSONObject(p).getJSONArray("nfcFields");
						for (int r = 0; r < custom_fields.length(); ++r)
						{
							arCustomFields.add(CustomAuditField.CustomAuditFieldFromJson(custom_fields.getJSONObject(r)));
						}
						objServer.arClients[iCurrentActiveClientIndex].mapTagTypes.put(
								arNfcTypes.getJSONObject(p).getString("Name"), arCustomFields);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same rules as the client config, but the key field is "K" and the value field is "data". The
	 * map is replaced on every call.
	 */
	private void LoadSystemConfig(JSONArray JSONData)
	{
		try
		{
			// map system configuration to HashMap
			objServer.mapSystemConfig = new TwoWayHashmap<String, String>();
			JSONObject json = null;
			for (int i = 0; i < JSONData.length(); ++i)
			{
				json = JSONData.getJSONObject(i);
				if (!json.has("data") || json.isNull("data") || json.getString("data").compareTo("true") == 0)
					objServer.mapSystemConfig.put(json.getString("K"), "1");
				else
					objServer.mapSystemConfig.put(json.getString("K"), json.getString("data"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The value field here is "V". The map is not cleared, so new keys are added and repeated keys
	 * overwrite earlier values.
	 */
	private void LoadUserConfig(JSONArray JSONData)
	{
		try
		{
			JSONObject json = null;
			for (int i = 0; i < JSONData.length(); ++i)
			{
				json = JSONData.getJSONObject(i);
				if (!json.has("V") || json.isNull("V") || json.getString("V").compareTo("true") == 0)
					objServer.mapUserConfig.put(json.getString("K"), "1");
				else
					objServer.mapUserConfig.put(json.getString("K"), json.getString("V"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private Activity m_activity;
	ServerManager objServer;
	private ArrayList<ReporData1> arRepData1;
	private ReporData2 RepData6;
	
	class ReporData1
	{
		String strTitle;
		ArrayList<String> arXLabels = new ArrayList<String>();
		double[] KPIAudits;
		double[] faileddAudits;
		double[] notCompletedAudits;
		double[] ReWorkAudits;
		double[] selfAudits;
		double[] clientAudits;
		double[] jointAudits;
	}

	class ReporData2
	{
		String strTitle;
		ArrayList<String> arXLabels = new ArrayList<String>();
		ArrayList<double[]> arYValues = new ArrayList<double[]>();
		ArrayList<String> arSeriesLabels = new ArrayList<String>();
	}

	class ReporData4
	{
		String strTitle;
		double[] arPercents;
		String[] arTexts;
	}
	
	class ReporData7
	{
		String strTitle;
		ArrayList<String> arXLabels = new ArrayList<String>();
		double[] arXVaules;
	}

	class BinsReportData
	{
		String strTitle;
		double[] arXVaules;
		ArrayList<String> arXLabels;
	}
}
