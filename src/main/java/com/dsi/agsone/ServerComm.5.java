package com.dsi.agsone;

import android.app.Activity;
import android.os.AsyncTask;

import com.dsi.agsone.DataModels.AmazonPerWeekTableData;
import com.dsi.agsone.DataModels.ParliamentV2DashData;
import com.dsi.agsone.DataModels.UniversalBarChartData;
import com.dsi.agsone.DataModels.UniversalTableData;
import com.dsi.agsone.communication.Misc.MySSLSocketFactory;
import com.dsi.agsone.custom.DashboardFilter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerComm extends AsyncTask<String, Integer, Void>{
	/**
	 * This is set only by GetReport: true after a full parse or a tolerated null answer.
	 */
	private boolean m_bResult = false;

	ServerManager objServer;
	/**
	 * SimpleDateFormat keeps mutable state, so each task has its own instance.
	 */
	private SimpleDateFormat binsDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private String m_strResult = "";
	private Exception m_exLastException = null;
	private int m_nLastError = 0;
	
	private int nFailedAudits = -1;
	
	private ArrayList<ReporData1> arRepData1;
	
	class ReporData2 {
		String strTitle;
		ArrayList<String> arXLabels;
		ArrayList<double[]> arYValues;
		ArrayList<String> arSeriesLabels;
		
		/**
		 * The lists start empty so parsers can add to them without null checks.
		 */
		public ReporData2(){
			arXLabels = new ArrayList<String>();
			arYValues = new ArrayList<double[]>();
			arSeriesLabels = new ArrayList<String>();
		}
	}
	
	private ReporData2 RepData6;
	private UniversalBarChartData surveyReport;
	
	private Activity m_activity;
	private ArrayList<ReporData4> arRepData4;
	
	private UniversalBarChartData SurveysReportCount;
	private UniversalBarChartData SurveysReportAvg;
	private UniversalBarChartData NumberOfAuditsAllReport;
	private UniversalBarChartData AverageScoreAllReport; 
	private UniversalTableData AmazonFailedQuestions;
	private UniversalTableData AmazonConsecutiveQuestions;
	private ArrayList<UniversalTableData> arLloydsBankingGroupNPSSurvey = new ArrayList<>();

	private void GetReport(int nIdx) {

		String strUrl = "";
		
		try{
			MySSLSocketFactory.getHttpClient(360);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			Charset chars = Charset.forName("utf-8");
			// Filter values are sent as UTF-8 plain text so that non-ASCII selections keep their
			// characters. The ID fields hold only numbers.
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

			builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
			builder.addTextBody("UserID", "" + objServer.nUserId);

			
			// A global filter is sent only when it is moved off its first choice or marked always
			// present, and only when its value is not null.
			for(int i=0 ; i < objServer.filters.size() ; i++){
				if(objServer.filters.get(i).nSelectedIndex != 0 || objServer.filters.get(i).bAlwaysPresent)
					if(objServer.filters.get(i).GetFilterValue() != null)
						builder.addTextBody(objServer.filters.get(i).GetFilterNamer(), objServer.filters.get(i).GetFilterValue(), contentType);
			}
			
			// When ObjectType is left at its first choice, report 11000 sends the title of the
			// first report 1 entry instead. This needs report 1 to have been loaded with at least
			// one row; otherwise get(0) throws and the request is recorded as failed.
			if (nIdx == 11000 && objServer.GetFilterByName("ObjectType") != null && objServer.GetFilterByName("ObjectType").nSelectedIndex == 0)
				builder.addTextBody("ObjectType", arRepData1.get(0).strTitle);
			
			// Santander V3 reports also send the filters of report 175000
			if (nIdx == 170000) {
				// Request 170000 also sends the selections of report 175000, using the same rule
				// as its own filters.
				if (objServer.mapReportFilters.containsKey(175000)) {
					for (int i=0 ; i < objServer.mapReportFilters.get(175000).size() ; i++) {
						if(objServer.mapReportFilters.get(175000).get(i).nSelectedIndex != 0 || objServer.mapReportFilters.get(175000).get(i).bAlwaysPresent)
							builder.addTextBody(objServer.mapReportFilters.get(175000).get(i).GetFilterNamer(), objServer.mapReportFilters.get(175000).get(i).GetFilterValue(), contentType);
					}
				}
			}

			// Report-specific filters are added after the global ones, so the same name can appear
			// twice in the request.
			if (objServer.mapReportFilters.containsKey(nIdx)) {
				for (int i=0 ; i < objServer.mapReportFilters.get(nIdx).size() ; i++) {
					if(objServer.mapReportFilters.get(nIdx).get(i).nSelectedIndex != 0 || objServer.mapReportFilters.get(nIdx).get(i).bAlwaysPresent)
						builder.addTextBody(objServer.mapReportFilters.get(nIdx).get(i).GetFilterNamer(), objServer.mapReportFilters.get(nIdx).get(i).GetFilterValue(), contentType);
				}
			}
			// Reports 1, 4 and 6 replace their containers before the request is sent, so a failed
			// request still discards the earlier data.
			switch (nIdx) {
			case 1:
				strUrl = CommonURLs.URL_GET_REPORT1;
				arRepData1 = new ArrayList<ServerComm.ReporData1>();
				break;
				
			case 2:
				strUrl = CommonURLs.URL_GET_REPORT2;
				break;
				
			case 3:
				strUrl = CommonURLs.URL_GET_REPORT3;
				break;
				
			case 4:
				strUrl = CommonURLs.URL_GET_REPORT4;
				arRepData4 = new ArrayList<ServerComm.ReporData4>();
				break;
				
			case 5:
				strUrl = CommonURLs.URL_GET_REPORT5;
				break;
				
			case 6:
				strUrl = CommonURLs.URL_GET_REPORT6;
				RepData6 = new ReporData2();
				break;
				
			case 7:
				strUrl = CommonURLs.URL_GET_REPORT7;
				break;
				
			case 8:
				if (objServer.GetActiveClient().mapClientConfig.containsKey("survey_detailed_results"))
					strUrl = CommonURLs.URL_GET_SURVEY_REPORT_BY_TYPE;
				else
					strUrl = CommonURLs.URL_GET_REPORT8;
				break;
				
			case 9000:
				strUrl = CommonURLs.URL_GET_REPORT5_BY_MONTH;
				break;
				
			case 10000:
				strUrl = CommonURLs.URL_GET_BINS_REPORT;
				// The bins date is sent as year-month-day with zero-padded fields.
				builder.addTextBody("Date", binsDateFormat.format(objServer.calBinsDate.getTime()));
				break;
				
			case 11000:
				strUrl = CommonURLs.URL_GET_SUBDASH_QUESIONS_RESULTS;
				break;
				
			case 18000:
				strUrl = CommonURLs.URL_GET_SURVEY_RESULTS;
				break;
				
			case 19000:
				strUrl = CommonURLs.URL_GET_REPORT_NUMBER_OF_AUDITS;
				break;

			case 20000:
				strUrl = CommonURLs.URL_GET_REPORT_AVERAGE_SCORE_FOR_OBJECTS;
				break;

			case 17000:
				strUrl = CommonURLs.URL_GET_REPORT_CLEANING_LEVEL_AVARAGE;
				break;
				
			case 170000:
				strUrl = CommonURLs.URL_GET_SANTANDER_V3_REPORTS;
				break;
				
			case 180000:
				strUrl = CommonURLs.URL_GET_PARLIAMENT_V2_REPORTS;
				break;

			case 21000:
				strUrl = CommonURLs.URL_GET_REPORT_AMAZON_PER_WEEK;
				break;

			case 22000:
				strUrl = CommonURLs.URL_GET_REPORT_AMAZON_FAILED_QUESTIONS;
				break;

			case 23000:
				strUrl = CommonURLs.URL_GET_REPORT_AMAZON_FAILED_CONSECUTIVE;
				break;
				
			case 190000:
				strUrl = CommonURLs.URL_GET_LOYDS_V2_REPORTS;
				break;

			// An unknown index returns before any request, and m_bResult keeps its previous value
			// (false on a new task).
			default:
				return;
			}

			JSONObject ansObj = DoHttpPostEx(strUrl, builder);
			// A null answer counts as success only when m_nLastError is 1. Any other error leaves
			// m_bResult unchanged.
			if (ansObj == null) {
				if (m_nLastError == 1)
					m_bResult = true;
				return;
			}
			
			
			// This switch must list the same indexes as the URL switch. An index matched there but
			// not here returns before m_bResult is set to true.
			switch (nIdx) {
			case 1:
				ParseReport1(ansObj.getJSONArray("Data"));
				break;
				
			case 2:
				ParseReport2(ansObj.getJSONArray("Data"));
				break;
				
			case 3:
				// nFailedAudits stays -1 until a report 3 answer has been parsed.
				nFailedAudits = ansObj.getJSONObject("Data").getInt("Value");
				break;
				
			case 4:
				ParseReport4(ansObj.getJSONArray("Data"));
				break;
				
			case 5:
				ParseReport5(ansObj.getJSONObject("Data").getJSONArray("Attributes"));
				break;
				
			case 9000:
				ParseReport5ByMonth(ansObj.getJSONObject("Data"));
				break;
				
			case 6:
				ParseReport6(ansObj.getJSONArray("Data"));
				break;
				
			case 7:
				// Only the first inner array of Data is passed to the parser.
				ParseReport7(ansObj.getJSONArray("Data").getJSONArray(0));
				break;
				
			case 8:
				// This check must stay the same as the one that picked the URL, or the answer goes
				// to the parser for the other shape.
				if (objServer.GetActiveClient().mapClientConfig.containsKey("survey_detailed_results"))
					ParseSurveyReport(ansObj.getJSONArray("Data"));
				else
					ParseReport8(ansObj.getJSONArray("Data").getJSONArray(0));
				break;
				
			case 10000:
				ParseBinsReport(ansObj.getJSONArray("Data"));
				break;
				
			case 11000:
				ParseQuestionResultsReport(ansObj.getJSONObject("Data"));
				break;
				
			case 18000:
				ParseSurveysReport(ansObj.getJSONObject("Data"));
				break;
				
			case 19000:
				ParseNumberOfAuditsAllReport(ansObj.getJSONArray("Data"));
				break;
			
			case 20000:
				ParseAverageScoreAllReport(ansObj.getJSONArray("Data"));
				break;
				
			case 17000: 
				ParseCleaningLevelAvarageReport(ansObj);
				break;	
				
			case 170000:
				ParseSantanderV3Reports(ansObj.getJSONObject("Data"));
				break;

			case 180000:
				ParseParliamentV2Reports(ansObj.getJSONObject("Data"));
				break;
				
			case 21000:
				// This result is stored on objServer rather than on this task.
				objServer.amazonTable1Data = new AmazonPerWeekTableData(ansObj.getJSONObject("Data"));
				break;

			case 22000:
				ParseAmazonFailedQuestions(ansObj.getJSONArray("Data"));
				break;
				
			case 23000:
				ParseAmazonConsicutiveQuestions(ansObj.getJSONArray("Data"));
				break;

			case 190000:
				ParseNPSSurvey(ansObj.getJSONArray("Data"));
				break;
				
			default:
				return;
			}
		}
		catch(Exception ex){
			// failures of the Santander V3 reports are ignored
			if (nIdx == 170000)
				return;
			
			// The message is prefixed with the URL. strUrl is still empty if the failure happened
			// before the URL switch.
			m_strResult = strUrl + " - " + ex.getMessage();
			m_exLastException = ex;
			m_bResult = false;

			return;
		}
		// This is reached only when both switches matched and parsing threw nothing.
		m_bResult = true;
	}
	
	/**
	 * Each table in the answer is appended to arLloydsBankingGroupNPSSurvey. This class never
	 * clears that list, so repeated calls add to the earlier tables.
	 */
	private void ParseNPSSurvey(JSONArray tables) throws JSONException {

		JSONObject currentTable;
		JSONObject currentRow;
		JSONArray rows;
		UniversalTableData currentTableData;
		for (int i=0 ; i < tables.length() ; i++) {
			currentTable = tables.getJSONObject(i);
			currentTableData = new UniversalTableData(191000, false);
			currentTableData.strTitle = currentTable.getString("Name");
			currentTableData.arColumnLabels.add("Score");
			currentTableData.arColumnLabels.add("Frequency");
			currentTableData.arColumnLabels.add("%");
			currentTableData.arColumnLabels.add("% Brand");
			currentTableData.arColumnLabels.add("NPS");
			
			rows = currentTable.getJSONArray("Data");
			for (int j=0 ; j < rows.length() ; j++) {
				currentRow = rows.getJSONObject(j);
				ArrayList<String> alrCurrentTableRowData = new ArrayList<String>();
				// A row without a Score is the total row. A missing NPS becomes a blank cell, so
				// every row keeps five cells to match the five column labels.
				if (currentRow.has("Score"))
					alrCurrentTableRowData.add("" + currentRow.get("Score"));
				else
					alrCurrentTableRowData.add("Total");
				alrCurrentTableRowData.add("" + currentRow.get("Frequency"));
				alrCurrentTableRowData.add("" + currentRow.get("%"));
				alrCurrentTableRowData.add("" + currentRow.get("% Band"));
				if (currentRow.has("NPS"))
					alrCurrentTableRowData.add("" + currentRow.get("NPS"));
				else
					alrCurrentTableRowData.add(" ");
				
				currentTableData.arValues.add(alrCurrentTableRowData);
			}
			
			this.arLloydsBankingGroupNPSSurvey.add(currentTableData);
		}
	}

	/**
	 * Rows are numbered from 1 in the row labels. Count is read as a string, so it is shown as the
	 * server sends it.
	 */
	private void ParseAmazonConsicutiveQuestions(JSONArray tableData) throws JSONException {
		AmazonConsecutiveQuestions = new UniversalTableData(23000, true);
		AmazonConsecutiveQuestions.strTitle = "";
		AmazonConsecutiveQuestions.arColumnLabels.add("City");
		AmazonConsecutiveQuestions.arColumnLabels.add("Question");
		AmazonConsecutiveQuestions.arColumnLabels.add("Fails Count");
		
		for (int iRowIdx = 0 ; iRowIdx < tableData.length() ; iRowIdx++) {
			JSONObject currentRowData = tableData.getJSONObject(iRowIdx);
			ArrayList<String> alrCurrentRowData = new ArrayList<String>();
			alrCurrentRowData.add(currentRowData.getString("Name"));
			alrCurrentRowData.add(currentRowData.getString("Text"));
			alrCurrentRowData.add(currentRowData.getString("Count"));
			
			AmazonConsecutiveQuestions.arRowLabels.add(""+(iRowIdx + 1));
			AmazonConsecutiveQuestions.arValues.add(alrCurrentRowData);
		}
		
		List<String> filterDefValues = new ArrayList<>();
		List<String> filterDefValuesForYear = new ArrayList<>();
		Calendar currentDate = Calendar.getInstance();
		int currentYear = currentDate.get(Calendar.YEAR);
		
		filterDefValues.add(m_activity.getString(R.string.Month1));
		filterDefValues.add(m_activity.getString(R.string.Month2));
		filterDefValues.add(m_activity.getString(R.string.Month3));
		filterDefValues.add(m_activity.getString(R.string.Month4));
		filterDefValues.add(m_activity.getString(R.string.Month5));
		filterDefValues.add(m_activity.getString(R.string.Month6));
		filterDefValues.add(m_activity.getString(R.string.Month7));
		filterDefValues.add(m_activity.getString(R.string.Month8));
		filterDefValues.add(m_activity.getString(R.string.Month9));
		filterDefValues.add(m_activity.getString(R.string.Month10));
		filterDefValues.add(m_activity.getString(R.string.Month11));
		filterDefValues.add(m_activity.getString(R.string.Month12));
		// The year list runs from 2014 to the current year inclusive. If the current year is 2014
		// + 2, it holds three entries, and the last index is the current year.
		for (int i=2014 ; i < currentYear + 1 ; i++)
			filterDefValuesForYear.add("" + i);
		
		// The filter map is created lazily the first time a report needs it.
		if (objServer.mapReportFilters == null)
			objServer.mapReportFilters = new HashMap<>();
		
		ArrayList<DashboardFilter> filters = new ArrayList<DashboardFilter>();
		DashboardFilter startDateYear = new DashboardFilter(Globals.activity.objServer, "StartYear", "", true, 2014);
		startDateYear.SetValues(filterDefValuesForYear);
		// The year and month filters are always present, so the next 23000 request sends them even
		// when left at their defaults.
		startDateYear.bAlwaysPresent = true;
		startDateYear.SetDefaultSelected(filterDefValuesForYear.size() - 1);
		filters.add(startDateYear);
		
		DashboardFilter startDateMonth = new DashboardFilter(Globals.activity.objServer, "StartMonth", "", true, 1);
		startDateMonth.SetValues(filterDefValues);
		startDateMonth.bAlwaysPresent = true;
		// Calendar.MONTH is 0-based, which matches index 0 of the list, Month1.
		startDateMonth.SetDefaultSelected(currentDate.get(Calendar.MONTH));
		filters.add(startDateMonth);
		
		DashboardFilter endDateYear = new DashboardFilter(Globals.activity.objServer, "EndYear", "", true, 2014);
		endDateYear.SetValues(filterDefValuesForYear);
		endDateYear.bAlwaysPresent = true;
		endDateYear.SetDefaultSelected(filterDefValuesForYear.size() - 1);
		filters.add(endDateYear);
		
		DashboardFilter endDateMonth = new DashboardFilter(Globals.activity.objServer, "EndMonth", "", true, 1);
		endDateMonth.SetValues(filterDefValues);
		endDateMonth.bAlwaysPresent = true;
		endDateMonth.SetDefaultSelected(currentDate.get(Calendar.MONTH));
		filters.add(endDateMonth);
		
		// Every successful parse replaces the 23000 filter list with new filter objects set to
		// their defaults.
		objServer.mapReportFilters.put(23000, filters);
	}

	private void ParseAmazonFailedQuestions(JSONArray tableData) throws JSONException {
		AmazonFailedQuestions = new UniversalTableData(22000, false);
		AmazonFailedQuestions.strTitle = "Failed Questions";
		AmazonFailedQuestions.arColumnLabels.add("Audit number");
		AmazonFailedQuestions.arColumnLabels.add("Date");
		AmazonFailedQuestions.arColumnLabels.add("Site");
		AmazonFailedQuestions.arColumnLabels.add("Question");
		AmazonFailedQuestions.arColumnLabels.add("Comment");
		
		for (int iRowIdx = 0 ; iRowIdx < tableData.length() ; iRowIdx++) {
			JSONObject currentRowData = tableData.getJSONObject(iRowIdx);
			ArrayList<String> alrCurrentRowData = new ArrayList<String>();
			alrCurrentRowData.add("" + currentRowData.getInt("ID"));
			alrCurrentRowData.add(currentRowData.getString("Date"));
			alrCurrentRowData.add(currentRowData.getString("Name"));
			alrCurrentRowData.add(currentRowData.getString("Question"));
			alrCurrentRowData.add(currentRowData.getString("Comment"));
			
			AmazonFailedQuestions.arValues.add(alrCurrentRowData);
		}
	}

	private void ParseNumberOfAuditsAllReport(JSONArray data) throws JSONException {

		NumberOfAuditsAllReport = new UniversalBarChartData(19000);	
		NumberOfAuditsAllReport.strTitle = "Number of audits - Zone";	
	
		JSONObject current = null;
		double [] val;
		for(int i=0 ; i < data.length() ; i++){
			current = data.getJSONObject(i);
			// Each zone becomes its own series whose only value sits at its own x position, with
			// zeros before it. For example, three zones give arrays [a], [0,b] and [0,0,c], each
			// with an empty x label.
			val = new double[i + 1];
			NumberOfAuditsAllReport.arXLabels.add("");
			val[i] = current.getInt("count");			
			NumberOfAuditsAllReport.arYValues.add(val);
			NumberOfAuditsAllReport.seriesTitle.add(data.getJSONObject(i).getString("Name"));
		}
	}
	
	private void ParseAverageScoreAllReport(JSONArray data) throws JSONException{

		AverageScoreAllReport = new UniversalBarChartData(20000);	
		AverageScoreAllReport.strTitle = "Average Audit Scores Per Zone %";	
	
		JSONObject current = null;
		double [] val;
		for(int i=0 ; i < data.length() ; i++){
			current = data.getJSONObject(i);
			val = new double[i + 1];
			AverageScoreAllReport.arXLabels.add("");
			val[i] = current.getInt("score");			
			AverageScoreAllReport.arYValues.add(val);
			AverageScoreAllReport.seriesTitle.add(data.getJSONObject(i).getString("Name"));
		}
	}

	/**
	 * This public overload fills the survey count and average charts, exactly as
	 * ParseSurveysReport does.
	 */
	public void ParseAverageScoreAllReport(JSONObject data) throws JSONException{

		SurveysReportCount = new UniversalBarChartData(18000);	
		JSONArray arrData = data.getJSONArray("Count");
		
		
		this.SurveysReportCount.strTitle = "Customer Survey";
		this.SurveysReportCount.seriesTitle.add("Count");
		JSONObject current = null;
		// Count and Avg are separate arrays, each with its own month labels, and they may differ
		// in length.
		double [] val1 = new double[arrData.length()];
		for(int i=0 ; i < arrData.length() ; i++){
			current = arrData.getJSONObject(i);
			SurveysReportCount.arXLabels.add(Globals.GetMonthByNumber(current.getInt("Month")));
			
			val1[i] = current.getInt("Count");
		}
		SurveysReportCount.arYValues.add(val1);

		
		
		SurveysReportAvg = new UniversalBarChartData(18001);	
		arrData = data.getJSONArray("Avg");
		
		
		this.SurveysReportAvg.strTitle = "Customer Survey - Average Results";		
		this.SurveysReportAvg.seriesTitle.add("Average");
		
		double [] val2 = new double[arrData.length()];
		for(int i=0 ; i < arrData.length() ; i++){
			current = arrData.getJSONObject(i);
			
			SurveysReportAvg.arXLabels.add(Globals.GetMonthByNumber(current.getInt("Month")));
			
			val2[i] = current.getInt("Avg");
		}
		SurveysReportAvg.arYValues.add(val2);

	}
	
	private void ParseSurveysReport(JSONObject data) throws JSONException{

		SurveysReportCount = new UniversalBarChartData(18000);	
		JSONArray arrData = data.getJSONArray("Count");
		
		
		this.SurveysReportCount.strTitle = "Customer Survey";
		this.SurveysReportCount.seriesTitle.add("Count");
		JSONObject current = null;
		double [] val1 = new double[arrData.length()];
		for(int i=0 ; i < arrData.length() ; i++){
			current = arrData.getJSONObject(i);
			SurveysReportCount.arXLabels.add(Globals.GetMonthByNumber(current.getInt("Month")));
			
			val1[i] = current.getInt("Count");
		}
		SurveysReportCount.arYValues.add(val1);

		
		
		SurveysReportAvg = new UniversalBarChartData(18001);	
		arrData = data.getJSONArray("Avg");
		
		
		this.SurveysReportAvg.strTitle = "Customer Survey - Average Results";		
		this.SurveysReportAvg.seriesTitle.add("Average");
		
		double [] val2 = new double[arrData.length()];
		for(int i=0 ; i < arrData.length() ; i++){
			current = arrData.getJSONObject(i);
			
			SurveysReportAvg.arXLabels.add(Globals.GetMonthByNumber(current.getInt("Month")));
			
			// getInt truncates fractional averages, so 4.7 is shown as 4.
			val2[i] = current.getInt("Avg");
		}
		SurveysReportAvg.arYValues.add(val2);

	}
		
	/**
	 * Month names are used for positions 1 to n of the first series. A later, longer series has
	 * values with no matching label.
	 */
	private void ParseSurveyReport(JSONArray data) throws JSONException {
		surveyReport = new UniversalBarChartData(8001);
		surveyReport.strTitle = "Customer Survey";

		// x labels are taken from the first series only
		boolean bAddXLabels = true;
		for (int i=0 ; i < data.length() ; i++) {
			JSONObject currData = data.getJSONObject(i);
			surveyReport.seriesTitle.add(currData.getString("Name"));
			JSONArray valuesData = currData.getJSONArray("Values");
			double [] val = new double[valuesData.length()];

			for (int j=0 ; j < valuesData.length() ; j++) {
				if (bAddXLabels)
					surveyReport.arXLabels.add(Globals.GetMonthByNumber(j + 1));
				val[j] = valuesData.getInt(j);
			}
			surveyReport.arYValues.add(val);
			bAddXLabels = false;
		}
	}
	
	private void ParseCleaningLevelAvarageReport(JSONObject data) throws JSONException{

		// Here the whole Data value is a single number, not an object or array.
		objServer.dbCleaningLevelScore =  data.getDouble("Data");
	}

	private void ParseParliamentV2Reports(JSONObject data) throws JSONException {
		objServer.objParliamentV2DashData = new ParliamentV2DashData(data);
	}
}
