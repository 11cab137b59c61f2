/*
 * Runs one server request per instance on an AsyncTask. The caller picks an operation code with
 * SetParams, and doInBackground dispatches on it to a private method. That method builds a
 * multipart form, posts it through DoHttpPostEx and parses the JSON answer into the shared
 * ServerManager or into this task's report fields. Outgoing audits and NFC field results are not
 * posted directly; they become CommPacket lists saved to the audit FIFO file. Results sit in
 * m_bResult, m_strResult, m_nLastError and m_exLastException. On the UI thread onPostExecute
 * builds dashboard views, messages the handler and closes the spinner.
 */
package com.dsi.agsone;

import URLS.URLS_2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dsi.agsone.DataModels.AmazonPerWeekTableData;
import com.dsi.agsone.DataModels.IntIntPair;
import com.dsi.agsone.DataModels.ManagersDashboardData;
import com.dsi.agsone.DataModels.NewsInfo;
import com.dsi.agsone.DataModels.NfcTagInfo;
import com.dsi.agsone.DataModels.ParliamentV2DashData;
import com.dsi.agsone.DataModels.QuestionScoreInfo;
import com.dsi.agsone.DataModels.SantanderV3TableData;
import com.dsi.agsone.DataModels.UniversalBarChartData;
import com.dsi.agsone.DataModels.UniversalTableData;
import com.dsi.agsone.communication.AuditFIFO;
import com.dsi.agsone.communication.CommPacket;
import com.dsi.agsone.communication.HttpData;
import com.dsi.agsone.communication.Misc.MySSLSocketFactory;
import com.dsi.agsone.custom.BarcodeReaderAssistant;
import com.dsi.agsone.custom.CustomAuditField;
import com.dsi.agsone.custom.CustomTaskField;
import com.dsi.agsone.custom.CustomTaskGroupView;
import com.dsi.agsone.custom.DashboardFilter;
import com.dsi.agsone.custom.GUI.SeekArc;
import com.dsi.agsone.custom.QuestionScoreRule;
import com.dsi.agsone.custom.TwoWayHashmap;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerComm  extends AsyncTask<String, Integer, Void>{

	/**
	 * Holder for report 10000; ParseBinsReport creates an instance and stores it in RepBinsData.
	 */
	class BinsReportData {
		ArrayList<String> arXLabels;
		double[] arXVaules;
		String strTitle;
	}

	/**
	 * Single-series bar data for reports 7 and 8, with one month label per value. The constructor
	 * prepares the label list, while arXVaules stays null until the parser sizes it to the length
	 * of the answer.
	 */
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

	/**
	 * Pie data for report 4. arTexts and arPercents are parallel, and ParseReport4 rescales
	 * arPercents so the slices add up to 100.
	 */
	class ReporData4 {
		double[] arPercents;
		String[] arTexts;
		String strTitle;
	}

	/**
	 * Line-chart data with several series. arYValues holds one array per series, in step with
	 * arSeriesLabels, and every series shares arXLabels. Used for reports 2, 5, 6 and 11000.
	 */
	class ReporData2 {
		String strTitle;
		ArrayList<String> arXLabels;
		ArrayList<double[]> arYValues;
		ArrayList<String> arSeriesLabels;
		
		public ReporData2(){
			arXLabels = new ArrayList<String>();
			arYValues = new ArrayList<double[]>();
			arSeriesLabels = new ArrayList<String>();
		}
	}

	/**
	 * Audit counts for one object type from report 1, or for the summed Total chart. Every array
	 * is indexed by month position in step with arXLabels. A series array stays null when its data
	 * is absent, and Graphs.getBarCharView receives that null as a missing series.
	 */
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
			clientAudits = null;
		}
	}

	/**
	 * Operation codes for SetParams. doInBackground switches on the code, and onPostExecute copies
	 * it into Message.what so the handler knows which request has finished.
	 */
	public static final int LOG_IN = 1;
	public static final int GET_INFO = 2;
	public static final int GET_AUDITS = 3;
	public static final int GET_QUESTIONS = 4;
	public static final int SEND_AUDIT = 5;
	public static final int GET_AUDIT_INFO = 6;
	public static final int GET_REPORT = 7;
	public static final int GET_PDF = 8;
	public static final int SEND_BIN_INFO = 9;
	public static final int GET_QUESTIONS_FOR_CURRENT_AUDIT = 10;
	public static final int FORGOTTEN_PASSWORD_STEP1 = 11;
	public static final int FORGOTTEN_PASSWORD_STEP2 = 12;
	public static final int SANTANDER_GET_LAST_3_MONTHS_AUDIT_INFO = 13;
	public static final int GET_MANAGERS_REPORTS = 14;
	public static final int GET_NOT_COMPLETED_LOCATIONS = 15;
	public static final int SEND_SUPPORT_TICKET = 16;
	public static final int SEND_ERROR = 17;
	public static final int GET_TAG_INFO = 18;
	public static final int SEND_TAG_INFO = 19;
	public static final int SEND_TASK_LIST = 20;
	public static final int SEND_TAG_QUERY_RESULT = 21;
	public static final int GET_USERS_FOR_TASK = 22;
	public static final int CREATE_TASK = 23;
	public static final int GET_ALL_TASKS = 24;
	public static final int GET_OBJECTS = 25;
	public static final int GET_CLIENT = 26;
	public static final int GET_OBJECTS_FOR_TAG = 27;
	public static final int GET_OBJECTS_FOR_TASK = 28;
	public static final int SYNC_DATA = 29;
	public static final int SEND_NFC_CAF_RESULT = 30;
	public static final int GET_TASK_FIELDS = 31;
	public static final int GET_NEWS = 32;
	public static final int SEND_TAG_BIN_WEIGHT = 33;
	public static final int GET_OBJECTS_FOR_QR = 34;
	public static final int GET_INFO_FOR_LOCATION = 35;
	public static final int GET_STARTED_AREAS = 36;

	/**
	 * Codes outside the regular range. 125 runs the same object load as GET_OBJECTS, and 126 loads
	 * the fields of the selected task.
	 */
	public static final int EXTERNAL_GET_OBJECTS = 125;
	public static final int EXTERNAL_GET_TASK_INFO = 126;

	/**
	 * Report results kept on this task between doInBackground and onPostExecute. A field stays
	 * null when its report was not requested in this run, so onPostExecute checks most of them
	 * before building a view.
	 */
	private UniversalBarChartData SurveysReportCount;
	private UniversalBarChartData SurveysReportAvg;
	private UniversalBarChartData NumberOfAuditsAllReport;
	private UniversalBarChartData AverageScoreAllReport;
	private UniversalBarChartData surveyReport;

	/**
	 * Tables parsed from reports 22000 and 23000.
	 */
	private UniversalTableData AmazonFailedQuestions;
	private UniversalTableData AmazonConsecutiveQuestions;

	private BinsReportData RepBinsData;
	private ReporData2 RepData2;
	private ReporData2 RepData5_1;	// QHSE results
	private ReporData2 RepData5_2;	// QHSE results
	/**
	 * Average per location from report 6. GetReport creates it before the request because
	 * ParseReport6 only fills it.
	 */
	private ReporData2 RepData6;
	/**
	 * RepData7 holds survey counts from report 7 and RepData8 survey averages from report 8.
	 * onPostExecute reads both only under the same condition that lets the dashboard loop reach
	 * those reports.
	 */
	private ReporData7 RepData7;
	private ReporData7 RepData8;
	/**
	 * One chart per object type from report 1, plus an optional Total entry appended last.
	 * GetReport replaces the list before each report-1 request, so ParseReport1 can index it from
	 * 0.
	 */
	private ArrayList<ReporData1> arRepData1;
	/**
	 * Pie data from report 4; ParseReport4 adds a single entry to it.
	 */
	private ArrayList<ReporData4> arRepData4;
	/**
	 * Question score history from report 11000, drawn as a line chart of type 11000.
	 */
	private ReporData2 repQuestionAuditScore;

	/**
	 * Outcome read through isResultOK once the task ends. Each operation method sets it, and
	 * DoHttpPostEx clears it on every failure path. A method that returns on a null answer
	 * therefore leaves it false.
	 */
	private boolean m_bResult = false;
	/**
	 * Shared session state that every operation reads from and writes into: the user, clients,
	 * objects, audits, filters and the list of dashboard views.
	 */
	ServerManager objServer;
	/**
	 * Highest numbered dashboard report, counting from 1, fetched by the GET_REPORT loop.
	 */
	private static final int MAX_REPORTS = 8;

	
	/**
	 * Formats the Date part of the report 10000 request as year-month-day.
	 */
	private SimpleDateFormat binsDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * 0 asks GET_REPORT for the whole dashboard, and any other value is passed straight to
	 * GetReport. The value is also copied into nArg1 and so reaches the handler as Message.arg1.
	 */
	public int nReportType = -1;
	/**
	 * These choose the GetAudits endpoint. bFetchAuditByBar takes priority over bFetchFailedAudit,
	 * and with neither set the audits of the active object are listed.
	 */
	public boolean bFetchFailedAudit = false, bFetchAuditByBar = false;
	public int nAuditsMonth = 0;
	/**
	 * Sent as the object type part of the not-completed-locations and audits-by-bar requests. It
	 * is left out when objServer.strObjectType is Total.
	 */
	public String strObjectType = "";
	
	/**
	 * Last error text. GetLastError returns it, and GetReport puts the report URL in front of it.
	 */
	private String m_strResult = "";
	/**
	 * Last exception caught by any step, kept for the caller's diagnostics.
	 */
	private Exception m_exLastException = null;
	/**
	 * Returned to the handler as Message.arg1. It holds the login's third parameter, 1 or 0 for
	 * failed or normal audit lists, or the report type.
	 */
	private int nArg1 = 0;
	/**
	 * Set to 2 when the server returns an empty LocationsToShow list.
	 * Otherwise DoHttpPostEx sets it from Status.Error, where 1 means "no data"; GetReport
	 * and GetAuditImages count a null answer with error 1 as success.
	 */
	private int m_nLastError = 0;
	/**
	 * Error text with the URL in front, in the form URL=<path>| message; GetLastErrorDebug returns
	 * it.
	 */
	private String m_strResultDebug = "";
	
	/**
	 * Set through SetParams before execute. The default 0 matches no case in doInBackground.
	 */
	int operation;
	ArrayList<CommPacket> arPackets; // List of the packets to send to server, or to save in audit fifo file
	
	/**
	 * Failed-audit count from report 3. -1 means the report was not read, and onPostExecute builds
	 * the failed-audits button only for 0 or more.
	 */
	private int nFailedAudits = -1;
	/**
	 * Sent as the "Month" part of the not-completed-locations and audits-by-bar requests.
	 */
	int nMonth = 0;
	/**
	 * Sent as the "JointFilter" part of the not-completed-locations and audits-by-bar requests.
	 */
	public String strAuditTypes = "";
	/**
	 * NPS tables from report 190000, one per table in the answer, appended by ParseNPSSurvey.
	 */
	private ArrayList<UniversalTableData> arLloydsBankingGroupNPSSurvey = new ArrayList<>();
	public LinkedHashMap<String, String> mapCAFConfig = new LinkedHashMap<>();

	public boolean isResultOK(){
		return m_bResult;
	}

	/**
	 * Replaces any message that mentions the certificate hostname with a short fixed text. The
	 * text is written back into m_strResult, so later calls return the short form too.
	 */
	public String GetLastError(){
		if(m_strResult != null && m_strResult.contains("hostname in certificate")){
			m_strResult = "hostname in certificate didn’t match";
		}
		return m_strResult;
	}

	public int GetLastErrorType(){
		return m_nLastError;
	}

	public String GetLastErrorDebug(){
		return m_strResultDebug;
	}

	public Exception GetLastException(){
		return m_exLastException;
	}

	private Activity m_activity;
	private Handler m_hndMain;
	private ProgressDialog pdia;

	/**
	 * Keeps the activity for dialogs, strings and views, the handler that gets the completion
	 * message, and the ServerManager that every operation shares.
	 */
	public ServerComm(Activity act, Handler hndMain, ServerManager objServer)
	{
		m_activity = act;
		m_hndMain = hndMain;
		this.objServer = objServer;
	}
	 /**
	  * Must be called before execute, because doInBackground reads operation to pick the work.
	  * Without this call the value 0 selects nothing, and a message with what 0 is still sent.
	  */
	 public  void SetParams(int operation){
	    	this.operation = operation;
	    }
	
	/**
	 * Runs on the UI thread before the work starts and shows a spinner that cannot be cancelled;
	 * onPostExecute dismisses it.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			// Show the progress dialog
			pdia = new ProgressDialog(m_activity);
			pdia.setCancelable(false);
			pdia.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			SpannableString ss2 = new SpannableString(m_activity.getString(R.string.Loading));
			// AbsoluteSizeSpan takes pixels, so the text size is multiplied by the screen density.
			// A size of 16 on a 2.0 density screen gives 32 px.
			ss2.setSpan(new AbsoluteSizeSpan((int)(Globals.txtSize * Globals.density)), 0, ss2.length(), 0);
			pdia.setMessage(ss2);
			pdia.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a worker thread, and only LOG_IN reads params. Every branch leaves its result in
	 * fields, and the return value is always null.
	 */
	@Override
	protected Void doInBackground(String... params) {
		switch (operation) {
			// params[0] is the user name and params[1] the password. params[2] is an integer
			// handed back to the handler as arg1. The credentials are stored on objServer first,
			// so the offline restore below can compare against them.
			case LOG_IN:
				try{
				nArg1 = Integer.parseInt(params[2]);
				MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
				objServer.strUserName = params[0];
				objServer.strPassword = params[1];
				entityBuilder.addTextBody("Username", params[0]);
				entityBuilder.addTextBody("Password", params[1]);
				try {
					objServer.AndroidID = Settings.Secure.getString(Globals.activity.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				}
				catch (Exception ex) {
					// When the secure setting cannot be read, the current time in milliseconds
					// becomes the device ID. Such an ID differs on each login that takes this
					// path.
					objServer.AndroidID = "" + Calendar.getInstance().getTimeInMillis();
				}
				// Reported as N/A when the package information cannot be read.
				String APKversion = "N/A";
				try {
					PackageInfo pInfo = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0);
					APKversion = pInfo.versionName;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				entityBuilder.addTextBody("AndroidID", objServer.AndroidID);
				entityBuilder.addTextBody("Version", APKversion);
					// Builds a device memory report sent as the Android_Meta part. A failure here
					// only leaves that part out of the login form.
					try {
						ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
						ActivityManager activityManager = (ActivityManager) Globals.activity.getSystemService(Globals.activity.ACTIVITY_SERVICE);
						activityManager.getMemoryInfo(mi);
						// availMem is a long, so the division truncates to whole megabytes before
						// the double conversion. For example, 1,610,612,736 bytes gives 1536.0.
						double availableMegs = mi.availMem / 1048576L;

						//Calculate the max and currently used heap memory in megabytes
						long usedMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() ) / (1048576L);
						final long currMaxMemory = (Runtime.getRuntime().maxMemory() / (1048576L));
						// Free heap in megabytes: a 256 MB heap limit with 100 MB in use gives
						// 156.
						final long availableRAM = (currMaxMemory  - usedMemory);

						JSONObject JSONobject = new JSONObject();
						JSONobject.put("UserID", "0");
						JSONobject.put("AndroidID", objServer.AndroidID + "");
						JSONobject.put("FreeRAM", availableMegs);
						JSONobject.put("TotalRAM", (double) (mi.totalMem / 1048576L));
						JSONobject.put("availHeap", (double) availableRAM);
						JSONobject.put("Android_Version", Build.VERSION.RELEASE);

						entityBuilder.addTextBody("Android_Meta", JSONobject.toString());
					}catch (Exception e){
						e.printStackTrace();
					}

				// A null answer means the post failed, the page was not JSON or the server
				// reported an error status. DoHttpPostEx has already recorded which one.
				JSONObject JSONobject = DoHttpPostEx(CommonURLs.URL_LOGIN, entityBuilder);
				if (JSONobject == null) {
					// Offline fallback, for one system type only. It reads the ServerManager that
					// GetInitialData saved in offline mode and accepts it only when the stored
					// user name and password equal the ones just entered.
					if (Globals.GetSystemType() == Globals.eSystemTypes.AGSOne) {
						// Try to restore the last saved data
						try {
							FileInputStream fin = m_activity.openFileInput("offline_data");
							ObjectInputStream objectInputStream = new ObjectInputStream(fin);

							// The stored object replaces the activity's ServerManager and is
							// pointed at the current handler and activity. m_bResult becomes true
							// only on this path; any read or cast failure leaves it false.
							ServerManager objLastServer = (ServerManager) objectInputStream.readObject();
							if (objServer.strUserName.compareTo(objLastServer.strUserName) == 0 && objServer.strPassword.compareTo(objLastServer.strPassword) == 0) {
								// Load objects
								Globals.activity.objServer = objLastServer;
								objServer = Globals.activity.objServer;
								objServer.m_hndMain = Globals.hndMain;
								objServer.m_activity = Globals.activity;
								objectInputStream.close();
								fin.close();
								m_bResult = true;
							}
						} catch (Exception ex) {
							// No data or bad data
						}
					}

					// Returns before the Data parsing below; onPostExecute still sends the
					// completion message.
					return null;
				}

					// ID and Role are required, so a missing one throws into the catch below and
					// fails the login. The other keys are optional and keep their previous values
					// when missing.
					JSONObject JSONData = JSONobject.getJSONObject("Data");
					// The web token is stored only when present and not JSON null.
					if (JSONData.has("JWT") && !JSONData.isNull("JWT"))
						Globals.strWebToken = JSONData.getString("JWT");
					objServer.nUserId = JSONData.getInt("ID");
					objServer.nUserRights = JSONData.getInt("Role");
					if (JSONData.has("EnableBinScanning"))  objServer.bBinsEnabled = (JSONData.getInt("EnableBinScanning") == 1);
					if (JSONData.has("AllowedAuditTypes")) 	objServer.nAllowedAuditTypes = JSONData.getInt("AllowedAuditTypes");
					else 									objServer.nAllowedAuditTypes = 0;
					if (JSONData.has("LastAuditRequestID")) objServer.LastAuditRequestID = JSONData.getInt("LastAuditRequestID");
					if (JSONData.has("LastNFCRequestID"))   objServer.LastNFCRequestID = JSONData.getInt("LastNFCRequestID");
					if (JSONData.has("Email"))  			objServer.UserEmail = JSONData.getString("Email");
					// User configuration is loaded before GetInitialData, because GetInitialData
					// checks mapUserConfig for offline_mode to decide whether to cache everything
					// locally.
					if (JSONData.has("UserConfigs")) 		LoadUserConfig(JSONData.getJSONArray("UserConfigs"));
					if (JSONData.has("WSAddress")) 			objServer.WSAddress = JSONData.getString("WSAddress");
					if (JSONData.has("SystemConfigs")) 		LoadSystemConfig(JSONData.getJSONArray("SystemConfigs"));
					// Login counts as successful only when the client list also loads.
					m_bResult = GetInitialData();			
				}catch(Exception e){
					// Any parse failure, such as a missing ID, lands here, with the login URL
					// recorded for debugging.
					m_bResult = false;
					m_strResult = e.getMessage();
					m_strResultDebug = "URL="+CommonURLs.URL_LOGIN + "| " + m_strResult;
					m_exLastException = e;
				}
				break;
			case GET_TASK_FIELDS:
				GetTaskFields();
				break;
			case GET_NEWS:
				GetNews();
				break;
			// nArg1 tells the handler whether the list holds failed audits (1) or normal ones (0).
			case GET_AUDITS:
				if(bFetchFailedAudit)
					nArg1 = 1;
				else
					nArg1 = 0;
				GetAudits();
				break;
			case GET_QUESTIONS:
				GetQuestions(true, false);
				break;
			case SEND_AUDIT:
				SendAudit();
				break;
			// The audit's question groups load first, because GetAuditInfo matches each stored
			// answer against their question IDs. When that load fails, the answers are not
			// requested.
			case GET_AUDIT_INFO:
				GetQuestions(false, false);
				if(m_bResult)
					GetAuditInfo();
				break;
			case GET_REPORT:
				// A report type of 0 loads the whole dashboard, and any other value loads just
				// that report.
				nArg1 = nReportType;
				if(nArg1 == 0)
				{
					// Filters are prepared first, because every report request sends the selected
					// filter values.
					GetDashFilters();
					// Requests reports 1 to 8 in order. Clients with the Subdash key skip reports
					// 3 and 5, and disable_team_percentage_and_qhse also skips 5. The first
					// sub-dashboard key keeps only report 1.
					for( int i = 1; i < MAX_REPORTS + 1; i++ )
					{
						if(objServer.GetActiveClient().bSantanderDashboard && i == 3)
							continue;
						if(objServer.GetActiveClient().bSantanderDashboard && i == 5)
							continue;
						if(objServer.GetActiveClient().mapClientConfig.containsKey("disable_team_percentage_and_qhse") && i == 5)
							continue;
						if (objServer.GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1") && i > 1)
							continue;
						GetReport( i );
						// After report 6 the loop ends unless the client ID is 44 or
						// dashboard_show_survey is set. onPostExecute builds the survey charts
						// under the same condition, so the survey reports are requested whenever
						// it reads them.
						if( i == 6 )
						{
							if( objServer.GetActiveClient().nId != 44 &&
								!objServer.GetActiveClient().mapClientConfig.containsKey("dashboard_show_survey"))
								break;
						}
					}
					// Report 9000 runs after report 5 and replaces the second QHSE chart that
					// report 5 produced.
					if( objServer.GetActiveClient().nType == 7 )
						GetReport(9000);
					// Report 11000 runs after the loop because it may send the first report-1 type
					// title as its ObjectType. That happens when no object type is selected.
					if (objServer.GetActiveClient().bSantanderDashboard) {
						GetReport(11000);
						GetReport(170000);
					}
					if (objServer.GetActiveClient().bParliamentDashboard) {
						GetReport(180000);
					}
					if (objServer.GetActiveClient().bNetworkRailDashboard) {
						GetReport(11000);
					}
					if (objServer.GetActiveClient().mapClientConfig.containsKey("custom-average-per-location-location-dash")) {
						GetReport(17000);
					}
					if( objServer.GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1") )
					{
						GetReport(190000);
					}
					// Further reports are requested only for clients whose configuration names
					// them, and onPostExecute draws each one under the same key.
					if( objServer.GetActiveClient().mapClientConfig.containsKey("all_surveys_detailed_results") )
						GetReport(18000);

					if( objServer.GetActiveClient().mapClientConfig.containsKey("average_of_audits_all_objects") )
						GetReport(20000);
					if( objServer.GetActiveClient().mapClientConfig.containsKey("number_of_audits_all_objects") )
						GetReport(19000);
					if( objServer.GetActiveClient().mapClientConfig.containsKey("average_score_by_weeks_all_objects") )
						GetReport(21000);
					if( objServer.GetActiveClient().mapClientConfig.containsKey("failed_audit_questions_table") )
						GetReport(22000);
					if( objServer.GetActiveClient().mapClientConfig.containsKey("consecutive_question_fails_table") )
						GetReport(23000);
				}
				else
					GetReport(nArg1);
				break;
			case GET_PDF:
				GetPdf();
				break;
			case SEND_BIN_INFO:
				SendBinInfo();
				break;
			case GET_QUESTIONS_FOR_CURRENT_AUDIT:
				// Same question load as GET_QUESTIONS, except that new groups are appended after
				// the ones already loaded.
				GetQuestions(true, true);
				break;
			case FORGOTTEN_PASSWORD_STEP1:
				ForgottenPasswordStep1();
				break;
			case FORGOTTEN_PASSWORD_STEP2:
				ForgottenPasswordStep2();
				break;
			case SANTANDER_GET_LAST_3_MONTHS_AUDIT_INFO:
				SantanderLastMonthsAuditInfo();
				break;
			case GET_MANAGERS_REPORTS:
				GetManagersReports();
				break;
			case GET_NOT_COMPLETED_LOCATIONS:
				GetNotCompletedLocations();
				break;
			case SEND_SUPPORT_TICKET:
				CreateSupportTicket();
				break;
			case SEND_ERROR:
				SendError();
				break;
			case SEND_TAG_BIN_WEIGHT:
				SendTagBinWeight();
				break;
			case SEND_NFC_CAF_RESULT:
				SendNfc_caf_results();
				break;
			case GET_TAG_INFO:
				GetTagInfo();
				break;
			case SEND_TAG_INFO:
				SendTagInfo();
				break;
			case SEND_TAG_QUERY_RESULT:
				SendTagQuestionsInfo();
				break;
			case SEND_TASK_LIST:
				SendTaskList();
				break;
			case GET_USERS_FOR_TASK:
				GetUsersForTask();
				break;
			case CREATE_TASK:
				SendTaskInfo();
				break;
			case GET_ALL_TASKS:
				GetAllTasksInfo();
				break;
			case GET_CLIENT:
				GetCustomer();
				break;
			case GET_INFO_FOR_LOCATION:
				GetLocationInfo();
				break;
			// Four codes share the object load, and the handler tells them apart through
			// Message.what.
			case GET_OBJECTS:
			case GET_OBJECTS_FOR_TAG:
			case GET_OBJECTS_FOR_TASK:
			case GET_OBJECTS_FOR_QR:
				GetCustomerObjects();
				break;
			case GET_STARTED_AREAS:
				GetStartedAreas();
				break;

			case SYNC_DATA:
				// Re-reads the client list, and offline data when enabled, without logging in
				// again.
				m_bResult = GetInitialData();
				break;

			case EXTERNAL_GET_OBJECTS:
				GetCustomerObjects();
				break;
			case EXTERNAL_GET_TASK_INFO:
				GetTaskInfo();
				break;
		}
		return null;
	}
	
	/**
	 * Reloads the active client since its last update time. Each Data entry is loaded into the
	 * active client with its position, and that entry's Config goes to arClients at the same
	 * position.
	 */
	private void GetCustomer()
	{
		try {
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.addTextBody("UserID", objServer.nUserId + "");
			entityBuilder.addTextBody("LastUpdated", "" + objServer.GetActiveClient().strLastUpdated);
			entityBuilder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");
			JSONObject JSONobject = DoHttpPostEx(CommonURLs.URL_GET_CLIENTS, entityBuilder);
			if (JSONobject == null)
				return;

			JSONArray JSONData = JSONobject.getJSONArray("Data");
			for (int i = 0; i < JSONData.length(); ++i) {
				JSONObject jObject = JSONData.getJSONObject(i);
				// A load failure copies the client's own error text and exception, and stops at
				// that entry.
				if (!objServer.GetActiveClient().LoadData(jObject, i)) {
					m_bResult = false;
					m_strResult = objServer.GetActiveClient().strError;
					m_strResultDebug = "URL="+CommonURLs.URL_GET_CLIENTS + "| " + m_strResult;
					m_exLastException =objServer.GetActiveClient().lastEx;
					return;
				}
				if (jObject.has("Config")) {
					LoadClientConfig(jObject.getJSONArray("Config"), i);
				}
			}
		}
		catch (Exception ex) {
			m_strResult = ex.getMessage();
			m_exLastException = ex;
		}
	}
	
	/**
	 * Fetches every NFC tag of the user into a map keyed by tag number. GetInitialData calls it in
	 * offline mode, so tags can be resolved later without the network.
	 */
	private void GetAllNFCtags()
	{
		try {
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.addTextBody("UserID", objServer.nUserId + "");
			JSONObject JSONobject = DoHttpPostEx(CommonURLs.URL_GET_ALL_TAGS, entityBuilder);
			if (JSONobject == null)
				return;

			JSONArray JSONData = JSONobject.getJSONArray("Data");
			// The map is replaced only when the answer has tags, so an empty answer keeps the
			// previous map.
			if (JSONData.length() > 0)
				objServer.mapNFCTags = new TwoWayHashmap<>();
			for (int i = 0; i < JSONData.length(); ++i) {
				JSONObject jTag = JSONData.getJSONObject(i);
				NfcTagInfo tag = new NfcTagInfo();
				tag.LoadTagInfo(jTag);
				String strAction = jTag.getString("Action");
				// create_audit and caf_scan set the tag's action; any other action keeps what
				// LoadTagInfo set.
				if (strAction.compareTo("create_audit") == 0)
					tag.action = ServerManager.TagActions.START_AUDIT;
				else if (strAction.compareTo("caf_scan") == 0)
					tag.action = ServerManager.TagActions.CAF_SCAN;
				objServer.mapNFCTags.put(tag.strTagNumber, tag);
			}
		}
		catch (Exception ex) {
			// Errors are recorded but do not change m_bResult, so offline caching goes on with the
			// next step.
			m_strResult = ex.getMessage();
			m_exLastException = ex;
		}
	}
	
	/**
	 * Fetches, for each sublocation ID, the custom fields shown on a scan into
	 * mapCafsToSubLocation. Like the tag map, it is replaced only when the answer is not empty.
	 */
	private void GetAllNFCcafs()
	{
		try {
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.addTextBody("UserID", objServer.nUserId + "");
			JSONObject JSONobject = DoHttpPostEx(CommonURLs.URL_GET_ALL_USER_CAFS, entityBuilder);
			if (JSONobject == null)
				return;

			JSONArray JSONData = JSONobject.getJSONObject("Data").getJSONArray("SublocationCafs");
			if (JSONData.length() > 0)
				objServer.mapCafsToSubLocation = new TwoWayHashmap<>();
			for (int i = 0; i < JSONData.length(); ++i) {
				JSONObject jMap = JSONData.getJSONObject(i);
				ArrayList<CustomAuditField> arCafs = new ArrayList<CustomAuditField>();
				JSONArray JSONCaf = jMap.getJSONArray("Cafs");
				for (int j = 0; j < JSONCaf.length(); ++j) 
					arCafs.add(CustomAuditField.CustomAuditFieldFromJson(JSONCaf.getJSONObject(j)));
				objServer.mapCafsToSubLocation.put(jMap.getInt("ID"), arCafs);
			}
		}
		catch (Exception ex) {
			m_strResult = ex.getMessage();
			m_exLastException = ex;
		}
	}

    /**
     * Reloads the active client and its objects. An answer without a Customer part counts as
     * success and changes nothing. Otherwise the client, its configuration, each object, its audit
     * configuration and the city lists are refreshed, and in offline mode each object's questions
     * are cached.
     */
    private void GetCustomerObjects()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            reqEntity.addTextBody("CustomerID", ""+ objServer.GetActiveClient().nId);
            reqEntity.addTextBody("UserID", ""+objServer.nUserId);
            reqEntity.addTextBody("LastUpdated",""+objServer.GetActiveClient().strLastUpdated);
            json = DoHttpPostEx(CommonURLs.URL_GET_OBJECTS, reqEntity);
            if (json == null)
                return;
            if (!json.getJSONObject("Data").has("Customer"))
            {
                m_bResult = true;
                return;
            }
            long tStart = System.currentTimeMillis();
            JSONArray jso = json.getJSONObject("Data").getJSONArray("Customer");
            JSONObject joTemp = jso.getJSONObject(0);
            // The client is loaded at its own index, so its configuration lands on the same
            // arClients entry.
            if (!objServer.GetActiveClient().LoadData(joTemp,objServer.nActiveClientIndex))
            {
                m_bResult = false;
                m_strResult=objServer.GetActiveClient().strError;
                m_strResultDebug="URL="+ CommonURLs.URL_GET_CLIENTS +"| "+m_strResult;
                m_exLastException=objServer.GetActiveClient().lastEx;
                return;
            }
            if (joTemp.has("Config"))
            {
                LoadClientConfig(joTemp.getJSONArray("Config"),objServer.nActiveClientIndex);
            }
            jso = json.getJSONObject("Data").getJSONArray("Objects");
            // An empty object list keeps the previous objects and cities.
            if (jso.length() > 0)
            {
                {
                    // The city list is rebuilt with a header entry first, so index 0 is never a
                    // real city.
                    objServer.GetActiveClient().arCities = new ArrayList<String>();
                    objServer.GetActiveClient().arCities.add("--- " + m_activity.getString(R.string.City) + " ---");
                }
                // The array is kept when the object count is unchanged, so existing ObjectInfo
                // instances are refreshed in place. A new size resets the remembered last client
                // and object indexes to -1.
                if (objServer.GetActiveClient().arObjects == null || objServer.GetActiveClient().arObjects.length != jso.length())
                {
                    objServer.nActiveClientIndexLast = -1;
                    objServer.nActiveObjectIndexLast = -1;
                    objServer.GetActiveClient().arObjects = new ObjectInfo[jso.length()];
                }
                for (int i = 0; i < jso.length(); ++i)
                {
                    joTemp = jso.getJSONObject(i);
                    if (objServer.GetActiveClient().arObjects[i] == null)
                        objServer.GetActiveClient().arObjects[i] = new ObjectInfo();
                    if (!objServer.GetActiveClient().arObjects[i].LoadData(joTemp, i, objServer.GetActiveClient()))
                    {
                        m_bResult = false;
                        m_strResult = objServer.GetActiveClient().arObjects[i].strError;
                        m_strResultDebug = "URL=" + CommonURLs.URL_GET_OBJECTS + "| " + m_strResult;
                        m_exLastException = objServer.GetActiveClient().arObjects[i].lastEx;
                        return;
                    }
                    else
                    {
                        // arAllCLientsCities gathers cities across all clients and does not look
                        // at hide_object.
                        if (!objServer.arAllCLientsCities.contains(objServer.GetActiveClient().arObjects[i].strCity))
                            objServer.arAllCLientsCities.add(objServer.GetActiveClient().arObjects[i].strCity);
                    }
                    // Audit configuration is loaded before the city check below, because
                    // hide_object comes from it.
                    if (joTemp.has("AuditConfig"))
                    {
                        LoadAuditConfig(joTemp.getJSONArray("AuditConfig"), i);
                    }
                    // The client's city list skips duplicates and the cities of objects configured
                    // with hide_object.
                    if (!objServer.GetActiveClient().arCities.contains(objServer.GetActiveClient().arObjects[i].strCity))
                    {
                        {
                            if (!objServer.GetActiveClient().arObjects[i].mapAuditConfig.containsKey("hide_object"))
                                objServer.GetActiveClient().arCities.add(objServer.GetActiveClient().arObjects[i].strCity);
                        }
                    }

                    // Offline mode needs the key in both the user and the client configuration.
                    // Each object is made active in turn and its questions are loaded, so audits
                    // can start without the network.
                    if (objServer.mapUserConfig.containsKey("offline_mode") && objServer.GetActiveClient().mapClientConfig.containsKey("offline_mode"))
                    {
                        Globals.bOfflineMode=true;
                        objServer.SetActiveObject(i);
                        GetQuestions(true,false);
                    }
                    else
                        Globals.bOfflineMode=false;
                }
            }
            // LastUpdated is read from the top level of the answer, not from Data, and is sent
            // back on the next load.
            if (json.has("LastUpdated"))
                objServer.GetActiveClient().strLastUpdated = json.getString("LastUpdated");
            // Logs how long the parse took, in milliseconds.
            Log.d("TIME - ","GetCustomerObjects : "+(System.currentTimeMillis()-tStart));
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException=ex;
            m_bResult = false;
            return;
        }
        // Reached only after every object has loaded.
        m_bResult = true;
    }

    /**
     * Fetches the IDs of the active object's started areas into arUncompletedObjectAreas,
     * replacing the previous array. An empty Data gives an empty array.
     */
    private void GetStartedAreas()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            // Parts that use this content type are sent as UTF-8 text. Parts added without it get
            // the library default of text/plain in ISO-8859-1.
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
            reqEntity.addTextBody("UserID", ""+objServer.nUserId,contentType);
            reqEntity.addTextBody("ObjectID", ""+objServer.GetActiveObject().nId,contentType);
            json = DoHttpPostEx(CommonURLs.URL_GET_STARTED_AREAS, reqEntity);
            if (json == null)
                return;
            JSONArray jsArr=json.getJSONArray("Data");
            objServer.arUncompletedObjectAreas=new int[jsArr.length()];

            for (int i=0;i<jsArr.length();i++)
                objServer.arUncompletedObjectAreas[i]=jsArr.getInt(i);



        } catch (Exception ex) {
            m_strResult = ex.getMessage();
            m_exLastException=ex;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    /**
     * Fetches display rows for the location named in the scanned QR data. Each key/value pair
     * becomes a text field with its value preset, stored in arInfoCafs.
     */
    private void GetLocationInfo()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
            reqEntity.addTextBody("UserID", ""+objServer.nUserId,contentType);
            // The location ID comes from data.LocationID of the QR JSON; a missing value throws
            // and fails the operation.
            reqEntity.addTextBody("LocationID", ""+objServer.jsonQRInfo.getJSONObject("data").getInt("LocationID"),contentType);

            json = DoHttpPostEx(CommonURLs.URL_GET_LOCATION_INFO, reqEntity);
            if (json == null)
                return;
            JSONArray jsArr=json.getJSONObject("Data").getJSONArray("ViewData");
            objServer.arInfoCafs=new ArrayList<CustomAuditField>();

            for (int i=0;i<jsArr.length();i++)
            {
                JSONObject jo=jsArr.getJSONObject(i);
                CustomAuditField caf=new CustomAuditField(CustomAuditField.Types.TYPE_TEXT,jo.getString("key"),null,false);
                caf.Value=jo.getString("value");
                objServer.arInfoCafs.add(caf);
            }


        } catch (Exception ex) {
            m_strResult = ex.getMessage();
            m_exLastException=ex;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    /**
     * Loads the full definition of the task at nSelectedTask: its data, its groups and the fields
     * of each group.
     */
    private void GetTaskInfo()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
            reqEntity.addTextBody("TaskID", ""+objServer.arTasks.get(objServer.nSelectedTask).nId,contentType);

            json = DoHttpPostEx(CommonURLs.URL_GET_TASK_BY_ID, reqEntity);
            if (json == null)
                return;
            TaskInfo ti=	objServer.arTasks.get(objServer.nSelectedTask);
            // Groups are read before the task is touched, so an answer without Groups fails
            // without changing the task.
            JSONArray groups=json.getJSONObject("Data").getJSONArray("Groups");
            ti.LoadData(json.getJSONObject("Data"));
            // Field and group lists are rebuilt from scratch. Each field remembers its group index
            // k, and null fields from the factory are skipped.
            ti.arTaskCafs=new ArrayList<>();
            ti.arGroupViews=new ArrayList<>();
            for(int k=0;k<groups.length();k++)
            {
                JSONObject tjo=groups.getJSONObject(k);
                CustomTaskGroupView ctgv=new CustomTaskGroupView(tjo,k);
                ti.arGroupViews.add(ctgv);
                JSONArray jsArr=tjo.getJSONArray("Fields");

                for (int i=0;i<jsArr.length();i++)
                {
                    JSONObject jo=jsArr.getJSONObject(i);
                    CustomTaskField caf=CustomTaskField.CustomTaskFieldFromJson(jo);
                    if(caf!=null)
                    {
                        caf.nGroupID=k;
                        caf.bBiggerMargins=true;
                        ti.arTaskCafs.add(caf);
                    }
                }
            }

        } catch (Exception ex) {
            m_strResult = ex.getMessage();
            m_exLastException=ex;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    /**
     * Replaces the task list with the tasks of the user.
     */
    private void GetAllTasksInfo()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
            reqEntity.addTextBody("UserID", ""+objServer.nUserId,contentType);

            json = DoHttpPostEx(CommonURLs.URL_GET_ALL_USER_TASKS, reqEntity);
            if (json == null)
                return;
            // The list is replaced before parsing, so a failure at item n leaves the first n tasks
            // in it.
            objServer.arTasks=new ArrayList<>();
            JSONArray jsArr=json.getJSONObject("Data").getJSONArray("tasks");
            for (int i=0;i<jsArr.length();i++)
            {
                TaskInfo ti=new TaskInfo();
                ti.LoadData(jsArr.getJSONObject(i));
                objServer.arTasks.add(ti);
            }

        } catch (Exception ex) {
            m_strResult = ex.getMessage();
            m_exLastException=ex;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    /**
     * Creates a task for the active object. The form fields go as separate parts named by each
     * field, and the custom task fields go as one K/V JSON array. Once the server returns the new
     * task ID, each photo of each custom field becomes a packet sent by the active task.
     */
    private void SendTaskInfo()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
            reqEntity.addTextBody("CreatedBy", ""+objServer.nUserId,contentType);
            reqEntity.addTextBody("CustomerID", ""+objServer.GetActiveClient().nId);
            reqEntity.addTextBody("ObjectID", ""+objServer.GetActiveObject().nId);
            // A double-dropdown field adds a second part for its second value.
            for (int i=0;i<objServer.arCTFsToSend.size();i++)
            {
                reqEntity.addTextBody(objServer.arCTFsToSend.get(i).strValueName,objServer.arCTFsToSend.get(i).GetValue());
                if(objServer.arCTFsToSend.get(i).nType== CustomTaskField.Types.DOUBLE_DROPDOWN)
                    reqEntity.addTextBody(objServer.arCTFsToSend.get(i).strValue2Name,objServer.arCTFsToSend.get(i).GetValue2());
            }
            TaskInfo ti=objServer.GetActiveObject().newTaskInfo;
            JSONArray ja=new JSONArray();
            for (int i=0;i<ti.arTaskCafs.size();i++)
            {
                JSONObject jo=new JSONObject();
                jo.put("K",ti.arTaskCafs.get(i).strValueName);
                jo.put("V",ti.arTaskCafs.get(i).GetValue());
                ja.put(jo);
            }
            // CustomFields is sent only when there is at least one custom field.
            if(ti.arTaskCafs.size()>0)
                reqEntity.addTextBody("CustomFields",ja.toString(),contentType);
            json = DoHttpPostEx(CommonURLs.URL_ADD_NEW_TASK, reqEntity);
            if (json == null)
                return;
            // The new ID must be stored before the photo packets are built, because every packet
            // carries it as TaskID.
            objServer.GetActiveTask().nId=json.getJSONObject("Data").getInt("TaskID");
            // A field's photos go with the task's own, each under its field's key and id.
            objServer.GetActiveTask().arPackets = new ArrayList<>();
            for (CustomTaskField ctf : ti.arTaskCafs)
                for (File fPhoto : ctf.arFilePhotImg)
                {
                    CommPacket cpImage = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_ADD_TASK_IMAGE, CommPacket.PacketType.PT_TASK);
                    cpImage.arData.add(new HttpData("TaskID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveTask().nId));
                    cpImage.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + objServer.nUserId));
                    cpImage.arData.add(new HttpData("Type", HttpData.DataType.DT_TEXT, "1"));
                    cpImage.arData.add(new HttpData("Image", HttpData.DataType.DT_FILE, fPhoto));
                    cpImage.arData.add(new HttpData("DuringTaskCreation", HttpData.DataType.DT_TEXT, "true"));
                    cpImage.arData.add(new HttpData("FieldKey", HttpData.DataType.DT_TEXT, ctf.strValueName));
                    cpImage.arData.add(new HttpData("FieldID", HttpData.DataType.DT_TEXT, ctf.nID));
                    cpImage.arFilePhotImg.add(fPhoto);
                    objServer.GetActiveTask().arPackets.add(cpImage);
                }



        } catch (Exception ex) {
            m_strResult = ex.getMessage();
            m_exLastException=ex;
            m_bResult = false;
            return;
        }
        //Send Images!!!
        objServer.GetActiveTask().SendImages(true);
        objServer.GetActiveTask().ClearImages();
        m_bResult = true;
    }

    /**
     * Lists the users of the active object into a two-way map of user ID and name.
     */
    private void GetUsersForTask()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            reqEntity.addTextBody("CustomerID", ""+ objServer.GetActiveClient().nId);
            reqEntity.addTextBody("ObjectID", ""+objServer.GetActiveObject().nId);
            reqEntity.addTextBody("UserID", ""+objServer.nUserId);

            json = DoHttpPostEx(CommonURLs.URL_GET_OBJECT_USERS, reqEntity);
            if (json == null)
                return;
            objServer.mapUsersForTask= new TwoWayHashmap<>();
            JSONArray jso=json.getJSONArray("Data");
            for (int i=0;i<jso.length();i++)
            {
                objServer.mapUsersForTask.put(jso.getJSONObject(i).getInt("ID"),jso.getJSONObject(i).getString("Name"));
            }
        } catch (Exception ex) {
            m_strResult = ex.getMessage();
            m_exLastException=ex;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    /**
     * Lists the locations without completed audits for the chosen object type, audit types and
     * month, together with the other selected filters.
     */
    private void GetNotCompletedLocations()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();

            reqEntity.addTextBody("CustomerID", ""+objServer.GetActiveClient().nId);
            // The object type is left out when objServer.strObjectType is Total.
            if(!"Total".equals(objServer.strObjectType))
                reqEntity.addTextBody("ObjectType", strObjectType);
            reqEntity.addTextBody("JointFilter", strAuditTypes);

            reqEntity.addTextBody("Month", ""+nMonth);
            for (int i=0;i<objServer.filters.size();i++)
            {
                // Dashboard filters named Month or JointFilter are skipped, because those parts
                // were already added from this task's fields.
                if(objServer.filters.get(i).strFilterName.compareTo("Month")!=0 && objServer.filters.get(i).strFilterName.compareTo("JointFilter")!=0) {
                    // A filter is sent when an entry other than its first is chosen, or when it
                    // must always be sent.
                    if(objServer.filters.get(i).nSelectedIndex!=0 || objServer.filters.get(i).bAlwaysPresent)
                        reqEntity.addTextBody(objServer.filters.get(i).GetFilterNamer(), objServer.filters.get(i).GetFilterValue());
                }
            }

            json = DoHttpPostEx(CommonURLs.URL_GET_NOT_COMPLETED_LOCATIONS, reqEntity);
            if (json == null)
                return;
            objServer.mapNotCompletedLocations= new LinkedHashMap<>();
            JSONArray jso=json.getJSONArray("Data");
            for (int i=0;i<jso.length();i++)
            {
                // Each key gets its position in front, so equal names stay separate and in server
                // order. For example, two entries named Depot become 0Depot and 1Depot.
                objServer.mapNotCompletedLocations.put(i+jso.getJSONObject(i).getString("Name"),jso.getJSONObject(i).getString("Value"));
            }
        } catch (Exception ex) {
            m_strResult = ex.getMessage();
            m_exLastException=ex;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    /**
     * Loads the managers' dashboard using every selected filter; onPostExecute turns the result
     * into charts.
     */
    private void GetManagersReports()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
            for (int i=0;i<objServer.filters.size();i++)
            {
                if(objServer.filters.get(i).nSelectedIndex!=0 || objServer.filters.get(i).bAlwaysPresent)
                    reqEntity.addTextBody(objServer.filters.get(i).GetFilterNamer(),objServer.filters.get(i).GetFilterValue());
            }
            json = DoHttpPostEx(CommonURLs.URL_GET_MANGERS_REPORTS, reqEntity);
            if (json == null)
                return;
            objServer.objManagersDashboardData=new ManagersDashboardData(json.getJSONObject("Data"));
        } catch (Exception ex) {
            m_strResult = ex.getMessage();
            m_exLastException=ex;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    /**
     * Runs on the UI thread. For a full dashboard or a managers' report it builds the chart views
     * into objServer.arReports, whose order is the display order. It then tells the handler and
     * closes the spinner.
     */
    @Override
    protected void onPostExecute(final Void result) {
        Message msg = new Message();
        msg.what = operation;
        // arg1 carries nArg1, whose meaning depends on the operation.
        msg.arg1 = nArg1;

        try {
            if (operation == GET_REPORT && m_bResult) {
                if (nReportType == 0) {
                    // The report list is rebuilt from scratch each time the whole dashboard loads.
                    objServer.arReports.clear();

                    // One bar chart per object type from report 1, each with report type 1000.
                    for (int i = 0; i < arRepData1.size(); i++) {
                        LinearLayout llBarChartGroup = new LinearLayout(m_activity);
                        llBarChartGroup.setOrientation(LinearLayout.VERTICAL);
                        llBarChartGroup.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        String numberOfAudits=Globals.activity.getString(R.string.NumberofAudits);
                        // With the first sub-dashboard key, the chart title speaks of surveys
                        // instead of audits.
                        if(objServer.GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1")){
                            numberOfAudits="Number of surveys - ";
                        }
                        llBarChartGroup.addView(GetChartHeader(numberOfAudits+arRepData1.get(i).strTitle, false, 0));
                        llBarChartGroup.addView(Graphs.getBarCharView(m_activity, arRepData1.get(i).selfAudits, arRepData1.get(i).jointAudits, arRepData1.get(i).clientAudits, arRepData1.get(i).faileddAudits, arRepData1.get(i).notCompletedAudits, arRepData1.get(i).ReWorkAudits,arRepData1.get(i).KPIAudits, true, arRepData1.get(i).arXLabels, arRepData1.get(i).strTitle, false, Globals.activity.getString(R.string.SelfAudits), 0, true,i));

                        // With chart_all_audits_top, the last chart moves to the front; that is
                        // the Total when one was built.
                        if(objServer.GetActiveClient().mapClientConfig.containsKey("chart_all_audits_top") && i==arRepData1.size()-1){
                            objServer.arReports.add(0, new CReport(llBarChartGroup, 1000));
                        }else {
                            objServer.arReports.add(new CReport(llBarChartGroup, 1000));
                        }
                    }
                    // When there are no object types, a single no-data entry takes their place.
                    if (arRepData1.size() == 0) {
                        objServer.arReports.add(new CReport(GetNoDataView(), 1000));
                    }
                    //--Loyds
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1")){
                        for(int y=0;y<arLloydsBankingGroupNPSSurvey.size();y++){
                            LinearLayout llLloydsSubdash1 = new LinearLayout(m_activity);
                            llLloydsSubdash1.setOrientation(LinearLayout.VERTICAL);
                            llLloydsSubdash1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                            llLloydsSubdash1.addView(GetChartHeader(arLloydsBankingGroupNPSSurvey.get(y).strTitle, false, 0));
                            llLloydsSubdash1.addView(Graphs.getTable(m_activity,arLloydsBankingGroupNPSSurvey.get(y),true));
                            objServer.arReports.add(new CReport(llLloydsSubdash1, arLloydsBankingGroupNPSSurvey.get(y).ReportType));
                        }
                        m_hndMain.sendMessage(msg);
                        pdia.dismiss();
                        return;
                    }
                    if (RepData2 != null) {
                        LinearLayout llLineChartGroup = new LinearLayout(m_activity);
                        llLineChartGroup.setOrientation(LinearLayout.VERTICAL);
                        llLineChartGroup.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        llLineChartGroup.addView(GetChartHeader(RepData2.strTitle, false, 0));
                        // Client type 7 passes 5 instead of 100 as the last argument, the same
                        // split GetSeekArc uses for its maximum.
                        if (objServer.GetActiveClient().nType == 7) {
                            llLineChartGroup.addView(Graphs.getXYView(m_activity, RepData2.arYValues, RepData2.arSeriesLabels, RepData2.arXLabels, "", 5));
                        } else {
                            llLineChartGroup.addView(Graphs.getXYView(m_activity, RepData2.arYValues, RepData2.arSeriesLabels, RepData2.arXLabels, "", 100));
                        }
                        objServer.arReports.add(new CReport(llLineChartGroup, 2000));
                    } else {
                        objServer.arReports.add(new CReport(GetNoDataView(), 2000));
                    }
                    if (RepData6 != null) {
                        // Report 6 values become gauge groups of up to three, placed by
                        // AddGaugeReportGroup.
                        AddGaugeReportGroup(0);
                    } else {
                        objServer.arReports.add(new CReport(GetNoDataView(), 6000));
                    }

                    LinearLayout.LayoutParams llparam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                    // The failed-audits count is shown only when report 3 answered.
                    if (nFailedAudits >= 0) {
                        LinearLayout llFailesReport = new LinearLayout(m_activity);
                        llFailesReport.setLayoutParams(llparam);
                        llFailesReport.setOrientation(LinearLayout.VERTICAL);
                        llFailesReport.setTag("3");

                        Button btnFailedAudits = new Button(m_activity);
                        btnFailedAudits.setLayoutParams(llparam);
                        btnFailedAudits.setMinWidth(0);
                        btnFailedAudits.setMinHeight(0);
                        btnFailedAudits.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                        btnFailedAudits.setBackgroundResource(R.drawable.sel_btn);

                        btnFailedAudits.setTextColor(m_activity.getResources().getColor(R.color.TextColor));
                        if (Globals.GetSystemType() == Globals.eSystemTypes.Cordant) {
                            btnFailedAudits.setTextColor(m_activity.getResources().getColor(R.color.MainMenuItemColor));
                        }
                        btnFailedAudits.setText("" + nFailedAudits);
                        // Clicking the count asks for the list of failed audits, except when the
                        // count reads 0.
                        btnFailedAudits.setOnClickListener(v -> {
                            if ("0".equals(((Button) v).getText().toString())){return;}
                            objServer.GetInfo(GET_AUDITS, true, false, 0, 0, "", false);
                        });

                        llFailesReport.addView(GetChartHeader(m_activity.getString(R.string.AuditsFailed), false, 0));
                        llFailesReport.addView(btnFailedAudits);
                        objServer.arReports.add(new CReport(llFailesReport, 3000));
                    }

                    LinearLayout.LayoutParams llparamMP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                    // Pie charts of areas for improvement from report 4, or a no-data note when
                    // none came back.
                    LinearLayout llPieGroup = new LinearLayout(m_activity);
                    llPieGroup.setOrientation(LinearLayout.VERTICAL);
                    llPieGroup.setTag("4");

                    LinearLayout.LayoutParams llparamMP1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    LinearLayout.LayoutParams llparam1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    llPieGroup.setLayoutParams(llparamMP1);

                    for (int i = 0; i < arRepData4.size(); i++) {
                        LinearLayout llAreaGroup = new LinearLayout(m_activity);
                        llAreaGroup.setOrientation(LinearLayout.VERTICAL);
                        llAreaGroup.setTag("4" + i);
                        llAreaGroup.setLayoutParams(llparam1);
                        llAreaGroup.addView(GetChartHeader(Globals.activity.getString(R.string.Areasforimprovement), false, 0));
                        llAreaGroup.addView(Graphs.getPieView(m_activity, arRepData4.get(i).arPercents, arRepData4.get(i).arTexts, ""));
                        llPieGroup.addView(llAreaGroup);
                    }
                    if (arRepData4.size() == 0) {
                        llPieGroup.addView(GetChartHeader(Globals.activity.getString(R.string.Areasforimprovement), false, 0));
                        llPieGroup.addView(GetNoDataView());
                    }
                    // For clients with the Subdash key, the pie goes right after the report-1
                    // charts instead of at the end.
                    if(objServer.GetActiveClient().bSantanderDashboard){
                        objServer.arReports.add(arRepData1.size(),new CReport(llPieGroup, 4000));
                    }else{
                        objServer.arReports.add(new CReport(llPieGroup, 4000));
                    }

                    if (RepData5_1 != null && !objServer.GetActiveClient().mapClientConfig.containsKey("disable_team_only_qhse")) {
                        LinearLayout llLineChartGroup = new LinearLayout(m_activity);
                        llLineChartGroup.setOrientation(LinearLayout.VERTICAL);
                        llLineChartGroup.setLayoutParams(llparamMP);
                        llLineChartGroup.addView(GetChartHeader(RepData5_1.strTitle, false, 0));
                        llLineChartGroup.addView(Graphs.getXYView(m_activity, RepData5_1.arYValues, RepData5_1.arSeriesLabels, RepData5_1.arXLabels, "", 0));

                        // With an even number of type charts, the QHSE chart goes to index size+3.
                        // With two type charts, one gauge group, the failed-audit button and the
                        // pie, the list is c1, c2, gauge, line, failed, pie. Index 5 then puts the
                        // QHSE chart just before the pie.
                        if (arRepData1.size() % 2 == 0) {
                            objServer.arReports.add(arRepData1.size() + 3, new CReport(llLineChartGroup, 51000));
                        } else {
                            objServer.arReports.add(new CReport(llLineChartGroup, 51000));
                        }
                    }

                    // Client type 3 never shows the second QHSE chart. Client type 7 shows its
                    // first series as a bar chart instead of a line.
                    if (RepData5_2 != null && objServer.GetActiveClient().nType != 3) {
                        LinearLayout llLineChartGroup = new LinearLayout(m_activity);
                        llLineChartGroup.setOrientation(LinearLayout.VERTICAL);
                        llLineChartGroup.setLayoutParams(llparamMP);
                        llLineChartGroup.addView(GetChartHeader(RepData5_2.strTitle, false, 0));
                        if (objServer.GetActiveClient().nType != 7) {
                            llLineChartGroup.addView(Graphs.getXYView(m_activity, RepData5_2.arYValues, RepData5_2.arSeriesLabels, RepData5_2.arXLabels, "", 0));
                        } else {
                            llLineChartGroup.addView(Graphs.getBarCharView(m_activity, RepData5_2.arYValues.get(0), null, null, null, null, null, null, true, RepData5_2.arXLabels, RepData5_2.strTitle, false, RepData5_2.arSeriesLabels.get(0), m_activity.getResources().getColor(R.color.ChartColor3), false, 1));
                        }

                        objServer.arReports.add(new CReport(llLineChartGroup, 52000));
                    }

                    // When neither QHSE chart exists, one no-data entry takes their place.
                    if (RepData5_1 == null && RepData5_2 == null) {
                        objServer.arReports.add(new CReport(GetNoDataView(), 52000));
                    }
                    // The survey charts use the same condition as the survey check in the
                    // dashboard loop. The detailed survey chart replaces the average chart when
                    // survey_detailed_results is set and its data arrived.
                    if (objServer.GetActiveClient().nId == 44 || objServer.GetActiveClient().mapClientConfig.containsKey("dashboard_show_survey") ) {
                        LinearLayout llSurveys = new LinearLayout(m_activity);
                        llSurveys.setOrientation(LinearLayout.VERTICAL);
                        llSurveys.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        llSurveys.addView(GetChartHeader("" + RepData7.strTitle, false, 0));
                        llSurveys.addView(Graphs.getBarCharView(m_activity, RepData7.arXVaules, null, null, null, null, null, null, true, RepData7.arXLabels, RepData7.strTitle, false, Globals.activity.getString(R.string.Count), 0, false, 1));
                        objServer.arReports.add(new CReport(llSurveys, 7000));

                        if(objServer.GetActiveClient().mapClientConfig.containsKey("survey_detailed_results") && surveyReport!=null){
                            LinearLayout llSurveysVert = new LinearLayout(m_activity);
                            llSurveysVert.setOrientation(LinearLayout.VERTICAL);
                            llSurveysVert.setLayoutParams(llparamMP);
                            llSurveysVert.addView(GetChartHeader(surveyReport.strTitle, false, 0));
                            llSurveysVert.addView(Graphs.getBarCharView(m_activity, surveyReport));
                            objServer.arReports.add(new CReport(llSurveysVert, surveyReport.ReportType));
                        }else{
                            LinearLayout llSurveysAvg = new LinearLayout(m_activity);
                            llSurveysAvg.setOrientation(LinearLayout.VERTICAL);
                            llSurveysAvg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            llSurveysAvg.addView(GetChartHeader("" + RepData8.strTitle, false, 0));
                            llSurveysAvg.addView(Graphs.getBarCharView(m_activity, RepData8.arXVaules, null, null, null, null, null, null, true, RepData8.arXLabels, RepData8.strTitle, false, Globals.activity.getString(R.string.Avarage), m_activity.getResources().getColor(R.color.ChartColor3), false, 1));
                            objServer.arReports.add(new CReport(llSurveysAvg, 8000));
                        }
                    }
                    if(repQuestionAuditScore!=null){
                        LinearLayout repQuestionReport = new LinearLayout(m_activity);
                        repQuestionReport.setOrientation(LinearLayout.VERTICAL);
                        repQuestionReport.setLayoutParams(llparamMP);
                        repQuestionReport.addView(GetChartHeader(repQuestionAuditScore.strTitle,false,0));
                        repQuestionReport.addView(Graphs.getXYView(m_activity,repQuestionAuditScore.arYValues,repQuestionAuditScore.arSeriesLabels,repQuestionAuditScore.arXLabels,"",0));
                        objServer.arReports.add(new CReport(repQuestionReport,11000));
                    }
                    // This table data lives on objServer, not on this task, so a table from an
                    // earlier dashboard load is drawn again when this load did not refresh it.
                    // GetReport ignores report 170000 failures.
                    if(objServer.objSantanderV3TableData !=null){
                        LinearLayout repQuestionReport = new LinearLayout(m_activity);
                        repQuestionReport.setOrientation(LinearLayout.VERTICAL);
                        repQuestionReport.setLayoutParams(llparamMP);
                        repQuestionReport.addView(Graphs.getSantanderV3Table(m_activity,objServer.objSantanderV3TableData));
                        objServer.arReports.add(new CReport(repQuestionReport,171000));

                        // Each bar chart built while parsing report 170000 follows the table, with
                        // its own report type.
                        for(int i=0;i<objServer.arSantanderV3ReportsData.size();i++){
                            UniversalBarChartData repData=objServer.arSantanderV3ReportsData.get(i);
                            LinearLayout llBarChartGroup = new LinearLayout(m_activity);
                            llBarChartGroup.setOrientation(LinearLayout.VERTICAL);
                            llBarChartGroup.setLayoutParams(llparamMP);
                            llBarChartGroup.addView(GetChartHeader(repData.strTitle, false, 0));
                            llBarChartGroup.addView(Graphs.getBarCharView(m_activity, repData));
                            objServer.arReports.add(new CReport(llBarChartGroup, repData.ReportType));
                        }
                    }
                    // Report 180000 gives a table, a bar chart and a horizontal bar chart, in that
                    // order.
                    if(objServer.GetActiveClient().bParliamentDashboard && objServer.objParliamentV2DashData!=null){
                        LinearLayout repQuestionReport = new LinearLayout(m_activity);
                        repQuestionReport.setOrientation(LinearLayout.VERTICAL);
                        repQuestionReport.setLayoutParams(llparamMP);
                        repQuestionReport.addView(Graphs.getParliamentV2Table(m_activity,objServer.objParliamentV2DashData));
                        objServer.arReports.add(new CReport(repQuestionReport,181000));

                        UniversalBarChartData nonConfRepData=objServer.objParliamentV2DashData.nonConfirmancesData;
                        LinearLayout llnonConf = new LinearLayout(m_activity);
                        llnonConf.setOrientation(LinearLayout.VERTICAL);
                        llnonConf.setLayoutParams(llparamMP);
                        llnonConf.addView(GetChartHeader(nonConfRepData.strTitle, false, 0));
                        llnonConf.addView(Graphs.getBarCharView(m_activity, nonConfRepData));
                        objServer.arReports.add(new CReport(llnonConf, nonConfRepData.ReportType));

                        UniversalBarChartData aveScoreRepData=objServer.objParliamentV2DashData.AverageScoresData;
                        LinearLayout llAveScor = new LinearLayout(m_activity);
                        llAveScor.setOrientation(LinearLayout.VERTICAL);
                        llAveScor.setLayoutParams(llparamMP);
                        llAveScor.addView(GetChartHeader(aveScoreRepData.strTitle, false, 0));
                        llAveScor.addView(Graphs.getHorisontalBarCharView(m_activity, aveScoreRepData));
                        objServer.arReports.add(new CReport(llAveScor, aveScoreRepData.ReportType));
                    }
                    // A single gauge of the cleaning-level score from report 17000. Its color
                    // comes from the thresholds stored on the client, which ParseReport6 updates.
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("custom-average-per-location-location-dash")) {
                        LinearLayout llQualityCleaningKPIScore = new LinearLayout(m_activity);
                        llQualityCleaningKPIScore.setOrientation(LinearLayout.VERTICAL);
                        llQualityCleaningKPIScore.setLayoutParams(llparamMP);
                        llQualityCleaningKPIScore.addView(GetChartHeader("", false, 0));

                        LinearLayout llParent = new LinearLayout(m_activity);
                        llParent.setOrientation(LinearLayout.HORIZONTAL);
                        llParent.setLayoutParams(llparam1);
                        llParent.setWeightSum(1);
                        llParent.setGravity(Gravity.CENTER);
                        llParent.addView(GetSeekArc(objServer.dbCleaningLevelScore,""));
                        llQualityCleaningKPIScore.addView(llParent);
                        objServer.arReports.add(new CReport(llQualityCleaningKPIScore, 17000));
                    }
                    //--SURVEUYS ALL OBJECT
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("all_surveys_detailed_results")){
                        if(SurveysReportCount!=null){
                            LinearLayout llSurveysVert = new LinearLayout(m_activity);
                            llSurveysVert.setOrientation(LinearLayout.VERTICAL);
                            llSurveysVert.setLayoutParams(llparamMP);
                            llSurveysVert.addView(GetChartHeader(SurveysReportCount.strTitle, false, 0));
                            llSurveysVert.addView(Graphs.getBarCharView(m_activity, SurveysReportCount));
                            objServer.arReports.add(new CReport(llSurveysVert, SurveysReportCount.ReportType));
                        }
                        if(SurveysReportAvg!=null){
                            LinearLayout llSurveysAvg = new LinearLayout(m_activity);
                            llSurveysAvg.setOrientation(LinearLayout.VERTICAL);
                            llSurveysAvg.setLayoutParams(llparamMP);
                            llSurveysAvg.addView(GetChartHeader(SurveysReportAvg.strTitle, false, 0));
                            llSurveysAvg.addView(Graphs.getBarCharView(m_activity, SurveysReportAvg));
                            objServer.arReports.add(new CReport(llSurveysAvg, SurveysReportAvg.ReportType));
                        }
                    }
                    //--NUMBER OF AUDITS FOR ALL OBJECTS
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("number_of_audits_all_objects") && NumberOfAuditsAllReport!=null){
                        LinearLayout llSurveysVert = new LinearLayout(m_activity);
                        llSurveysVert.setOrientation(LinearLayout.VERTICAL);
                        llSurveysVert.setLayoutParams(llparamMP);
                        llSurveysVert.addView(GetChartHeader(NumberOfAuditsAllReport.strTitle, false, 0));
                        llSurveysVert.addView(Graphs.getBarCharView(m_activity, NumberOfAuditsAllReport));
                        if (RepData5_1 == null && RepData5_2 == null) {
                            objServer.arReports.add(objServer.arReports.size()-2,new CReport(llSurveysVert, NumberOfAuditsAllReport.ReportType));
                        } else {
                            objServer.arReports.add(new CReport(llSurveysVert, NumberOfAuditsAllReport.ReportType));
                        }
                    }
                    //--AVERAGE SCORE FOR ALL OBJECTS
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("average_of_audits_all_objects") && AverageScoreAllReport!=null){
                        LinearLayout llSurveysVert = new LinearLayout(m_activity);
                        llSurveysVert.setOrientation(LinearLayout.VERTICAL);
                        llSurveysVert.setLayoutParams(llparamMP);
                        llSurveysVert.addView(GetChartHeader(AverageScoreAllReport.strTitle, false, 0));
                        llSurveysVert.addView(Graphs.getBarCharView(m_activity, AverageScoreAllReport));
                        if (RepData5_1 == null && RepData5_2 == null) {
                            objServer.arReports.add(objServer.arReports.size()-2,new CReport(llSurveysVert, AverageScoreAllReport.ReportType));
                        } else {
                            objServer.arReports.add(new CReport(llSurveysVert, AverageScoreAllReport.ReportType));
                        }
                    }
                    // The per-week table is read from objServer, so it shows the last load that
                    // returned it.
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("average_score_by_weeks_all_objects") && objServer.amazonTable1Data!=null){
                        LinearLayout repQuestionReport = new LinearLayout(m_activity);
                        repQuestionReport.setOrientation(LinearLayout.VERTICAL);
                        repQuestionReport.setLayoutParams(llparamMP);
                        repQuestionReport.addView(GetChartHeader("Average scores per week",false,0));
                        repQuestionReport.addView(Graphs.getAmazonPerWeekTable(m_activity,objServer.amazonTable1Data));
                        objServer.arReports.add(new CReport(repQuestionReport,21000));
                    }
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("failed_audit_questions_table") && AmazonFailedQuestions!=null){
                        LinearLayout repQuestionReport = new LinearLayout(m_activity);
                        repQuestionReport.setOrientation(LinearLayout.VERTICAL);
                        repQuestionReport.setLayoutParams(llparamMP);
                        repQuestionReport.addView(GetChartHeader(AmazonFailedQuestions.strTitle,false,0));
                        repQuestionReport.addView(Graphs.getTable(m_activity,AmazonFailedQuestions,true));
                        objServer.arReports.add(new CReport(repQuestionReport, AmazonFailedQuestions.ReportType));
                    }
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("consecutive_question_fails_table") && AmazonConsecutiveQuestions!=null){
                        LinearLayout repQuestionReport = new LinearLayout(m_activity);
                        repQuestionReport.setOrientation(LinearLayout.VERTICAL);
                        repQuestionReport.setLayoutParams(llparamMP);
                        repQuestionReport.addView(GetChartHeader(AmazonConsecutiveQuestions.strTitle,false,0));
                        repQuestionReport.addView(Graphs.getTable(m_activity,AmazonConsecutiveQuestions,true));
                        objServer.arReports.add(new CReport(repQuestionReport,AmazonConsecutiveQuestions.ReportType));
                    }
                }
            } else if (operation == GET_MANAGERS_REPORTS && m_bResult) {
                LinearLayout llColScaleChart = new LinearLayout(m_activity);
                llColScaleChart.setOrientation(LinearLayout.VERTICAL);
                llColScaleChart.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                llColScaleChart.addView(GetChartHeader(Globals.activity.getString(R.string.Audits), false, 0));
                llColScaleChart.addView(Graphs.GetManagerAudits(objServer.objManagersDashboardData.Red, objServer.objManagersDashboardData.Yellow, objServer.objManagersDashboardData.Green));
                objServer.arReports.add(new CReport(llColScaleChart, 12000));

                LinearLayout llPieChart = new LinearLayout(m_activity);
                llPieChart.setOrientation(LinearLayout.VERTICAL);
                llPieChart.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                llPieChart.addView(Graphs.GetManagerPie(objServer.objManagersDashboardData.RedPercent, objServer.objManagersDashboardData.YellowPercent, objServer.objManagersDashboardData.GreenPercent));
                objServer.arReports.add(new CReport(llPieChart, 13000));

                LinearLayout llTotals = new LinearLayout(m_activity);
                llTotals.setOrientation(LinearLayout.VERTICAL);
                llTotals.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                // The totals show 1 customer instead of the list length when a particular Customer
                // is selected in the filter.
                int customers = objServer.objManagersDashboardData.Customers.size();
                if (objServer.DoesFilterExists("Customer") && objServer.GetFilterByName("Customer").nSelectedIndex != 0)
                    customers = 1;

                llTotals.addView(Graphs.GetManagerTotals(objServer.objManagersDashboardData.Audits, customers, objServer.objManagersDashboardData.Lowest, objServer.objManagersDashboardData.Highest, objServer.objManagersDashboardData.Average));
                objServer.arReports.add(new CReport(llTotals, 12000));

                LinearLayout llBottomPerf = new LinearLayout(m_activity);
                llBottomPerf.setOrientation(LinearLayout.VERTICAL);
                llBottomPerf.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                llBottomPerf.addView(GetChartHeader(Globals.activity.getString(R.string.Bottom5), false, Globals.activity.getResources().getColor(R.color.DarkPurple)));
                llBottomPerf.addView(Graphs.GetManagerBarBottom(objServer.objManagersDashboardData.Customers, objServer.objManagersDashboardData.CustomersScore));
                objServer.arReports.add(new CReport(llBottomPerf, 14000));

                LinearLayout llTopPerf = new LinearLayout(m_activity);
                llTopPerf.setOrientation(LinearLayout.VERTICAL);
                llTopPerf.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                llTopPerf.addView(GetChartHeader(Globals.activity.getString(R.string.Top5), false, Globals.activity.getResources().getColor(R.color.ManPink)));
                llTopPerf.addView(Graphs.GetManagerBarTop(objServer.objManagersDashboardData.Customers, objServer.objManagersDashboardData.CustomersScore));
                objServer.arReports.add(new CReport(llTopPerf, 14000));

                LinearLayout llMainIssues = new LinearLayout(m_activity);
                llMainIssues.setOrientation(LinearLayout.VERTICAL);
                llMainIssues.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                llMainIssues.addView(GetChartHeader(Globals.activity.getString(R.string.MainIssues), false, Globals.activity.getResources().getColor(R.color.DarkPurple)));
                llMainIssues.addView(Graphs.GetManagerMainIssues(objServer.objManagersDashboardData.Top5Questions));
                objServer.arReports.add(new CReport(llMainIssues, 15000));

                if (objServer.objManagersDashboardData.objPerformance != null) {
                    LinearLayout trendToDateLL = new LinearLayout(m_activity);
                    trendToDateLL.setOrientation(LinearLayout.VERTICAL);
                    trendToDateLL.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    trendToDateLL.addView(GetChartHeader(objServer.objManagersDashboardData.objPerformance.strTitle, false, 0));
                    trendToDateLL.addView(Graphs.getXYView(m_activity, objServer.objManagersDashboardData.objPerformance.arYValues, objServer.objManagersDashboardData.objPerformance.seriesTitle, objServer.objManagersDashboardData.objPerformance.arXLabels, "", 0));
                    objServer.arReports.add(new CReport(trendToDateLL, 16000));
                }
            }

            // The message goes out after the views are built, so the handler finds arReports
            // complete. An exception above skips the message.
            m_hndMain.sendMessage(msg);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        // Reached after the message is sent, or after an exception was printed.
        pdia.dismiss();
    }

	/**
	 * Placeholder with red No Data text, used where a report returned nothing.
	 */
	private View GetNoDataView() {
		LinearLayout ll = new LinearLayout(m_activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tvNoData = new TextView(m_activity);
		tvNoData.setText("No Data!");
		tvNoData.setTextColor(Color.RED);
		ll.addView(tvNoData);
		return ll;
	}
	
	/**
	 * Centered title row. RedText wins over nColor, and an nColor of 0 keeps the default text
	 * color.
	 */
	private View GetChartHeader(String txt, boolean RedText, int nColor)
	{
		LinearLayout llTitle = new LinearLayout(m_activity);
		llTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		llTitle.setGravity(Gravity.CENTER);
		TextView tvTitle = new TextView(m_activity);
		tvTitle.setText(txt);

		tvTitle.setTextSize(Globals.txtSizeDash);
		
		if (RedText)
			tvTitle.setTextColor(Color.RED);
		else if (nColor != 0)
			tvTitle.setTextColor(nColor);
		
		llTitle.addView(tvTitle);
		return llTitle;
	}

	/**
	 * Parses report 1 into arRepData1, one entry per object type, and may add a summed Total
	 * entry. The first time the types are seen, it also builds the object-type filter.
	 */
	private void ParseReport1(JSONArray jaData) throws JSONException {
		
		// Object types are collected only while the list is empty, so later dashboard loads do not
		// add them twice.
		boolean bNewTypes = true;
		if (objServer.arObjectTypes.size() != 0)
			bNewTypes = false;

		int nPoints = 0;
		for (int i = 0; i < jaData.length(); ++i) {
			JSONObject jobjData = jaData.getJSONObject(i);
			
			arRepData1.add(new ReporData1());
			// Indexing by i works because GetReport empties arRepData1 before the request.
			arRepData1.get(i).strTitle = jobjData.getString("Type");
			
			if (bNewTypes)
				objServer.arObjectTypes.add(arRepData1.get(i).strTitle);

			JSONArray jaObjectData = jobjData.getJSONArray("ObjectData");

			arRepData1.get(i).arXLabels = new ArrayList<String>();
			// The Total chart uses the fewest months any type reports, so every type has each
			// month it sums.
			nPoints = i == 0 ? jaObjectData.length() : Math.min(nPoints, jaObjectData.length());
			
			arRepData1.get(i).jointAudits = new double[jaObjectData.length()];
			// With audit_no_self the self series stays null and is drawn as missing.
			if(!objServer.GetActiveClient().mapClientConfig.containsKey("audit_no_self"))
				arRepData1.get(i).selfAudits = new double[jaObjectData.length()];
			// Client audits are tracked only for clients with that option.
			if(objServer.GetActiveClient().bHaveClientOption) {
				arRepData1.get(i).clientAudits = new double[jaObjectData.length()];
			}
			
			for (int j = 0; j < jaObjectData.length(); ++j) {
				JSONObject jobjObjectData = jaObjectData.getJSONObject(j);
				String strMonthName = Globals.GetMonthByNumber(jobjObjectData.getInt("Month"));
				arRepData1.get(i).arXLabels.add(strMonthName);
				
				if (jobjObjectData.has("JointCount"))
					arRepData1.get(i).jointAudits[j] = jobjObjectData.getInt("JointCount");
				if (jobjObjectData.has("SelfCount") && !objServer.GetActiveClient().mapClientConfig.containsKey("audit_no_self"))
					arRepData1.get(i).selfAudits[j] = jobjObjectData.getInt("SelfCount");
				if (jobjObjectData.has("ClientCount") && arRepData1.get(i).clientAudits != null)
					arRepData1.get(i).clientAudits[j] = jobjObjectData.getInt("ClientCount");
				// Not-completed, failed, re-work and KPI series are created the first time their
				// key appears, so months before that stay 0.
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
		if (jaData.length() > 0 && (objServer.GetActiveClient().nType == 5 || objServer.GetActiveClient().nType == 8 || objServer.GetActiveClient().nType == 11
				|| objServer.GetActiveClient().mapClientConfig.containsKey("dashboard_total_audits_chart")))
		{
			arRepData1.add(new ReporData1());
			arRepData1.get(arRepData1.size() - 1).strTitle = Globals.activity.getString(R.string.Total);
			arRepData1.get(arRepData1.size() - 1).arXLabels = new ArrayList<String>();
			
			arRepData1.get(arRepData1.size() - 1).jointAudits = new double[nPoints];
			if (!objServer.GetActiveClient().mapClientConfig.containsKey("audit_no_self"))
				arRepData1.get(arRepData1.size() - 1).selfAudits = new double[nPoints];
			if (objServer.GetActiveClient().bHaveClientOption)
				arRepData1.get(arRepData1.size() - 1).clientAudits = new double[nPoints];
			// Total gets re-work and KPI series when any real type has them.
			for (int j = 0; j < arRepData1.size() - 1; j++) {
				// The Total gets re-work and KPI arrays when any type has them.
				if (arRepData1.get(j).ReWorkAudits != null)	// Have Re-Work Data
					arRepData1.get(arRepData1.size() - 1).ReWorkAudits = new double[nPoints];
				
				if (arRepData1.get(j).KPIAudits != null)	// Have KPI Data
					arRepData1.get(arRepData1.size() - 1).KPIAudits = new double[nPoints];
			}
			
			// Not-completed and failed counts are not summed, so the Total has no such series.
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
		
		// The object-type filter is built once: the types must be new and at least two, the client
		// type must not be 2, and dashboard-manager-filter must be off. A header entry goes in at
		// index 0, so choosing it sends nothing.
		if (bNewTypes && objServer.arObjectTypes.size() > 1 && objServer.GetActiveClient().nType != 2 && !objServer.GetActiveClient().bLoydsDashboard)
		{
			DashboardFilter f = new DashboardFilter(objServer, "ObjectType", "", false, 0);
			String strFilterName;
			// With the Subdash key, the filter is labelled as a region and clears the auditor,
			// auditor-location and Region filters when it changes. It is placed at position 3 of
			// the filter list.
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
		
		// When every percentage is 0 the divisor becomes 1, so each slice stays 0 instead of
		// dividing by zero. Otherwise values 3 and 1 become 75 and 25.
		if (dPercentSum == 0)
			dPercentSum = 1.0;
		
		for (int i = 0; i < jaData.length(); ++i) {
			JSONObject jobjData = jaData.getJSONObject(i);
			arRepData4.get(0).arPercents[i] = jobjData.getDouble("Percent") / dPercentSum * 100.0;
		}
	}
	
	/**
	 * Builds the network-average line chart from report 2. There is one series per type, labelled
	 * with months from the first type, plus a KPI Target series taken from the Target values of
	 * the last type.
	 */
	private void ParseReport2(JSONArray jaData) throws JSONException {
		RepData2 = new ReporData2();
		RepData2.strTitle = Globals.activity.getString(R.string.NetworkAvarage);
		
		double [] arTmpValues1 = null;
		double [] arTmpValues2 = new double[0];

		for (int i = 0; i < jaData.length(); ++i)
		{
			JSONObject jobjData = jaData.getJSONObject(i);
			
			RepData2.arSeriesLabels.add(jobjData.getString("Type"));
			JSONArray jaObjectData = jobjData.getJSONArray("ObjectData");
			
			arTmpValues1 = new double[jaObjectData.length()];
			arTmpValues2 = new double[jaObjectData.length()];
			for (int j = 0; j < jaObjectData.length(); ++j) {
				JSONObject jobjObjectData = jaObjectData.getJSONObject(j);
				String strMonthName = Globals.GetMonthByNumber(jobjObjectData.getInt("Month"));
				if (i == 0) 
					RepData2.arXLabels.add(strMonthName);
				
				arTmpValues1[j] = jobjObjectData.getDouble("Value");
				// Each type overwrites the target array, so only the targets of the last type
				// remain.
				arTmpValues2[j] = jobjObjectData.getDouble("Target");
			}
			
			RepData2.arYValues.add(arTmpValues1.clone());
		}
		
		// With an empty jaData, the target series is empty.
		RepData2.arSeriesLabels.add("KPI Target");
		RepData2.arYValues.add(arTmpValues2.clone());
	}
	
	/**
	 * Splits report 5's attributes into two charts. The attribute at index 3 goes to the second
	 * chart and every other one to the first, each with twelve monthly values read from keys 1 to
	 * 12.
	 */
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
			if(i == 3) {
				RepData5_2.arSeriesLabels.add(jobjData.getString("Name"));
			}
			else {
				RepData5_1.arSeriesLabels.add(jobjData.getString("Name"));
			}
			double [] arResults = new double[12];
			
			JSONObject jobjResults = jobjData.getJSONObject("AttributeValues");
			for (int j = 1; j < 13; ++j) {	// need to start from 1 - according to month enum
				String strMonthName;
				// Month labels are added once, while the first attribute is read, to both charts.
				if(i == 0) {
					strMonthName = Globals.GetMonthByNumber(j);
					RepData5_1.arXLabels.add(strMonthName);
					RepData5_2.arXLabels.add(strMonthName);
				}
				// A missing month key throws and fails the whole report.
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
	/**
	 * Builds the second QHSE chart from an object whose keys run from 1 to the number of keys,
	 * labelling each point with its key number. Four keys give labels 1 to 4, with the values
	 * under keys 1, 2, 3 and 4.
	 */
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
		
		double [] arResults = new double[jobjData.length()];
		
		for (int j = 0; j < jobjData.length(); ++j) { // keys start from 1
			RepData5_2.arXLabels.add(1 + j + "");
			arResults[j] = jobjData.getInt("" + (1 + j));
		}
		RepData5_2.arYValues.add(arResults.clone());
		
	}

	/**
	 * Fills RepData6, which GetReport created, with one single-value series per type. It also
	 * stores the yellow and red thresholds on the client, where a later entry overwrites an
	 * earlier one.
	 */
	private void ParseReport6(JSONArray jaData) throws JSONException {
		RepData6.strTitle = Globals.activity.getString(R.string.AverageperLocation);
		for (int i = 0; i < jaData.length(); ++i) {
			JSONObject jobjData = jaData.getJSONObject(i);
			
			RepData6.arSeriesLabels.add("");
			RepData6.arXLabels.add(jobjData.getString("Type"));

			double [] tmpArr = new double[1];
			tmpArr[0] = jobjData.getDouble("Value");
			RepData6.arYValues.add(tmpArr.clone());

			if (jobjData.has("YellowOver"))
				objServer.GetActiveClient().nYellowOver = jobjData.getInt("YellowOver");
			if (jobjData.has("RedOver"))
				objServer.GetActiveClient().nRedOver = jobjData.getInt("RedOver");
		}
	}
	
	/**
	 * Survey counts per month, read from the first inner array of report 7's Data.
	 */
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
	/**
	 * Survey averages per month, read from the first inner array of report 8's Data.
	 */
	private void ParseReport8(JSONArray jaData) throws JSONException {
		RepData8 = new ReporData7();
		RepData8.arXVaules = new double[jaData.length()];
		RepData8.strTitle = Globals.activity.getString(R.string.CustomerSurveyAvg);
		
		for (int i = 0; i < jaData.length(); ++i) {
			JSONObject jobjData = jaData.getJSONObject(i);
			
			RepData8.arXLabels.add(Globals.GetMonthByNumber(jobjData.getInt("Month")));
			RepData8.arXVaules[i] = jobjData.getDouble("Avg");
		}
	}

	/**
	 * Requests one report. It sends customer, user, the selected filters and the report's own
	 * filters from mapReportFilters, picks the URL by number, posts, and hands the answer to the
	 * matching parser. An unknown number returns without a request and leaves m_bResult as it was.
	 */
	private void GetReport(int nIdx) {

		String strUrl = "";
		
		try{
			MySSLSocketFactory.getHttpClient(360);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			Charset chars = Charset.forName("utf-8");
			ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

			builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
			builder.addTextBody("UserID", "" + objServer.nUserId);

			
			// Selected filters that have a value are sent as UTF-8.
			for(int i=0 ; i < objServer.filters.size() ; i++){
				if(objServer.filters.get(i).nSelectedIndex != 0 || objServer.filters.get(i).bAlwaysPresent)
					if(objServer.filters.get(i).GetFilterValue() != null)
						builder.addTextBody(objServer.filters.get(i).GetFilterNamer(), objServer.filters.get(i).GetFilterValue(), contentType);
			}
			
			// Report 11000 needs an object type: when the type filter shows its header, the first
			// report-1 type title is sent. An empty arRepData1 throws here and fails the report.
			if (nIdx == 11000 && objServer.GetFilterByName("ObjectType") != null && objServer.GetFilterByName("ObjectType").nSelectedIndex == 0)
				builder.addTextBody("ObjectType", arRepData1.get(0).strTitle);
			
			// Santander V3 reports also send the filters of report 175000
			if (nIdx == 170000) {
				if (objServer.mapReportFilters.containsKey(175000)) {
					for (int i=0 ; i < objServer.mapReportFilters.get(175000).size() ; i++) {
						if(objServer.mapReportFilters.get(175000).get(i).nSelectedIndex != 0 || objServer.mapReportFilters.get(175000).get(i).bAlwaysPresent)
							builder.addTextBody(objServer.mapReportFilters.get(175000).get(i).GetFilterNamer(), objServer.mapReportFilters.get(175000).get(i).GetFilterValue(), contentType);
					}
				}
			}

			// Filters kept for this report number, such as date ranges, go after the general ones.
			if (objServer.mapReportFilters.containsKey(nIdx)) {
				for (int i=0 ; i < objServer.mapReportFilters.get(nIdx).size() ; i++) {
					if(objServer.mapReportFilters.get(nIdx).get(i).nSelectedIndex != 0 || objServer.mapReportFilters.get(nIdx).get(i).bAlwaysPresent)
						builder.addTextBody(objServer.mapReportFilters.get(nIdx).get(i).GetFilterNamer(), objServer.mapReportFilters.get(nIdx).get(i).GetFilterValue(), contentType);
				}
			}
			switch (nIdx) {
			case 1:
				strUrl = CommonURLs.URL_GET_REPORT1;
				// Cleared before the request so ParseReport1 can fill it from index 0. After a
				// failed request it stays empty, and onPostExecute shows the no-data entry.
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
				// Cleared for the same reason as arRepData1.
				arRepData4 = new ArrayList<ServerComm.ReporData4>();
				break;
				
			case 5:
				strUrl = CommonURLs.URL_GET_REPORT5;
				break;
				
			case 6:
				strUrl = CommonURLs.URL_GET_REPORT6;
				// Created here because ParseReport6 only fills it, so a no-data answer still
				// leaves an empty holder rather than null.
				RepData6 = new ReporData2();
				break;
				
			case 7:
				strUrl = CommonURLs.URL_GET_REPORT7;
				break;
				
			case 8:
				// The same key picks both the endpoint here and the parser below, so they stay
				// matched.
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
				// Report 10000 also sends the chosen date as year-month-day.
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

			default:
				return;
			}

			JSONObject ansObj = DoHttpPostEx(strUrl, builder);
			if (ansObj == null) {
				if (m_nLastError == 1)
					m_bResult = true;
				return;
			}
			
			
			switch (nIdx) {
			case 1:
				ParseReport1(ansObj.getJSONArray("Data"));
				break;
				
			case 2:
				ParseReport2(ansObj.getJSONArray("Data"));
				break;
				
			case 3:
				// Report 3 is a single count, read straight from Data.Value.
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
				ParseReport7(ansObj.getJSONArray("Data").getJSONArray(0));
				break;
				
			case 8:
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
				// The per-week table is built from Data and kept on objServer.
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
			
			// The URL goes in front of the message, so the failing report can be identified.
			m_strResult = strUrl + " - " + ex.getMessage();
			m_exLastException = ex;
			m_bResult = false;

			return;
		}
		// In the dashboard loop, each call that reaches a request overwrites this flag, so it ends
		// up reflecting the last report requested.
		m_bResult = true;
	}
	
	/**
	 * Builds one table per element of report 190000's Data, each with score, frequency,
	 * percentage, band percentage and NPS columns.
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
				// A row without Score is the totals row.
				if (currentRow.has("Score"))
					alrCurrentTableRowData.add("" + currentRow.get("Score"));
				else
					alrCurrentTableRowData.add("Total");
				alrCurrentTableRowData.add("" + currentRow.get("Frequency"));
				alrCurrentTableRowData.add("" + currentRow.get("%"));
				alrCurrentTableRowData.add("" + currentRow.get("% Band"));
				// Rows without NPS get a blank cell.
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
	 * Builds the consecutive-fail table from report 23000, then its date filters. Those filters
	 * replace the ones stored for 23000 each time this runs.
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
			
			// Rows are labelled 1, 2, 3 and so on.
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
		// One entry per year from the first listed year through the current one, so the last index
		// is the current year.
		for (int i=2014 ; i < currentYear + 1 ; i++)
			filterDefValuesForYear.add("" + i);
		
		if (objServer.mapReportFilters == null)
			objServer.mapReportFilters = new HashMap<>();
		
		ArrayList<DashboardFilter> filters = new ArrayList<DashboardFilter>();
		DashboardFilter startDateYear = new DashboardFilter(Globals.activity.objServer, "StartYear", "", true, 2014);
		startDateYear.SetValues(filterDefValuesForYear);
		startDateYear.bAlwaysPresent = true;
		// Year filters default to the last entry, which is the current year.
		startDateYear.SetDefaultSelected(filterDefValuesForYear.size() - 1);
		filters.add(startDateYear);
		
		DashboardFilter startDateMonth = new DashboardFilter(Globals.activity.objServer, "StartMonth", "", true, 1);
		startDateMonth.SetValues(filterDefValues);
		startDateMonth.bAlwaysPresent = true;
		// Calendar.MONTH counts from 0, which matches index 0 of the month list.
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
		
		objServer.mapReportFilters.put(23000, filters);
	}

	/**
	 * Builds the failed-questions table from report 22000, with audit number, date, site, question
	 * and comment on each row.
	 */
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

	/**
	 * Each zone becomes its own series whose array has length i+1 with only slot i set, so every
	 * zone draws one bar in its own position. Three zones give [a], [0, b] and [0, 0, c].
	 */
	private void ParseNumberOfAuditsAllReport(JSONArray data) throws JSONException {

		NumberOfAuditsAllReport = new UniversalBarChartData(19000);	
		NumberOfAuditsAllReport.strTitle = "Number of audits - Zone";	
	
		JSONObject current = null;
		double [] val;
		for(int i=0 ; i < data.length() ; i++){
			current = data.getJSONObject(i);
			val = new double[i + 1];
			NumberOfAuditsAllReport.arXLabels.add("");
			val[i] = current.getInt("count");			
			NumberOfAuditsAllReport.arYValues.add(val);
			NumberOfAuditsAllReport.seriesTitle.add(data.getJSONObject(i).getString("Name"));
		}
	}
	
	/**
	 * Same layout as the number-of-audits chart. getInt truncates the score, so 87.5 becomes 87.
	 */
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
	 * Fills the two all-object survey charts from the Count and Avg arrays, in the same way as
	 * ParseSurveysReport.
	 */
	public void ParseAverageScoreAllReport(JSONObject data) throws JSONException{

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
			
			val2[i] = current.getDouble("Avg");
		}
		SurveysReportAvg.arYValues.add(val2);

	}
	
	/**
	 * Fills the all-object survey count and average charts from report 18000. Counts are read as
	 * integers and averages as doubles, each with month labels from its own array.
	 */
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
			
			val2[i] = current.getDouble("Avg");
		}
		SurveysReportAvg.arYValues.add(val2);

	}
		
	/**
	 * Detailed survey chart for report 8, with one series per Data entry holding its Values.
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
				// Labels are month names 1 to n by position, so a first series of three values
				// gives the first three months.
				if (bAddXLabels)
					surveyReport.arXLabels.add(Globals.GetMonthByNumber(j + 1));
				val[j] = valuesData.getDouble(j);
			}
			surveyReport.arYValues.add(val);
			bAddXLabels = false;
		}
	}
	
	/**
	 * Report 17000's Data is a single number, the score shown by the cleaning-level gauge.
	 */
	private void ParseCleaningLevelAvarageReport(JSONObject data) throws JSONException{

		objServer.dbCleaningLevelScore =  data.getDouble("Data");
	}

	/**
	 * Report 180000's Data is parsed by its own data class and kept on objServer.
	 */
	private void ParseParliamentV2Reports(JSONObject data) throws JSONException {
		objServer.objParliamentV2DashData = new ParliamentV2DashData(data);
	}

    /**
     * Builds the table and bar charts of report 170000, in this order: average by group, audit
     * score, one regional chart per RegionalIndividual entry, failed sites, joint completion and
     * consecutive fails. The first time, it also adds the date filters that GetReport sends with
     * report 170000.
     */
    private void ParseSantanderV3Reports(JSONObject dataObj) throws JSONException
    {
        objServer.objSantanderV3TableData = new SantanderV3TableData(dataObj.getJSONArray("AvarageTable"));

       objServer.arSantanderV3ReportsData = new ArrayList<>();

        // Average table report
        UniversalBarChartData avgRepData = new UniversalBarChartData(172000);
        avgRepData.strTitle = "Average Scores per question group";
        // Each chart gets its own copy of the region labels, so changing one chart's list leaves
        // the table's list alone.
        avgRepData.arXLabels = (ArrayList<String>) objServer.objSantanderV3TableData.arLabels.clone();
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.arManagement);
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.arInternal);
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.arExternal);
        avgRepData.seriesTitle.add("Management Average");
        avgRepData.seriesTitle.add("Internal Average");
        avgRepData.seriesTitle.add("External Average");
        objServer.arSantanderV3ReportsData.add(avgRepData);

        // Average audit score %
        avgRepData = new UniversalBarChartData(173000);
        avgRepData.strTitle = "Average Audit Score %";
        avgRepData.arXLabels = (ArrayList<String>) objServer.objSantanderV3TableData.arLabels.clone();
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.arAuditScores);
        avgRepData.seriesTitle.add("Average Audit Score %");
        objServer.arSantanderV3ReportsData.add(avgRepData);

        // Regional individual question
        if (dataObj.has("RegionalIndividual"))
        {
            JSONArray arIndividual = dataObj.getJSONArray("RegionalIndividual");
            for (int nCurGraph= 0; nCurGraph < arIndividual.length(); nCurGraph++)
            {
                // One chart per RegionalIndividual entry, with one series per named item.
                avgRepData = new UniversalBarChartData(174000);
                avgRepData.strTitle = "Regional Individual Questions";
                avgRepData.arXLabels = (ArrayList<String>) objServer.objSantanderV3TableData.arLabels.clone();
                JSONArray arCurValues = arIndividual.getJSONObject(nCurGraph).getJSONArray("Data");
                for (int nCurIndiv = 0; nCurIndiv < arCurValues.length(); nCurIndiv++)
                {
                    avgRepData.seriesTitle.add(arCurValues.getJSONObject(nCurIndiv).getString("Name"));
                    JSONArray arCurIndivValues = arCurValues.getJSONObject(nCurIndiv).getJSONArray("Values");
                    double fValues[] = new double[arCurIndivValues.length()];
                    for (int nCurVal = 0; nCurVal < arCurIndivValues.length(); nCurVal++)
                        fValues[nCurVal] = arCurIndivValues.getDouble(nCurVal);
                    avgRepData.arYValues.add(fValues);
                }
                objServer.arSantanderV3ReportsData.add(avgRepData);
            }
        }

        // Number of failed sites per region
        avgRepData = new UniversalBarChartData(176000);
        avgRepData.strTitle = "Window Cleaning - Number of failed sites per region";
        avgRepData.arXLabels = (ArrayList<String>) objServer.objSantanderV3TableData.arLabels.clone();
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.FailedSitesWeekly);
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.FailedSitesWeekly48);
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.FailedSitesWeeklySignage);
        avgRepData.seriesTitle.add("Number of Failed sites-  Weekly window cleans");
        avgRepData.seriesTitle.add("Number of Failed sites -  4/8 Weekly window cleans");
        avgRepData.seriesTitle.add("Number of Failed sites -  Signage /Facia cleans");
        objServer.arSantanderV3ReportsData.add(avgRepData);

        // Joint Audit Completion %
        avgRepData = new UniversalBarChartData(175000);
        avgRepData.strTitle = "Joint Audit Completion %";
        avgRepData.arXLabels = (ArrayList<String>) objServer.objSantanderV3TableData.arLabels.clone();
        // Turns region-by-month values into one series per month holding every region's value. Two
        // regions and three months give three series of two values. The month count and names come
        // from the first entry of arMonths.
        for (int nCurMonth = 0; nCurMonth < objServer.objSantanderV3TableData.arMonths.get(0).length; nCurMonth++)
        {
            double arMonthValues[] = new double[objServer.objSantanderV3TableData.arJointAuditComp.size()];
            for (int nCurReg = 0; nCurReg < objServer.objSantanderV3TableData.arJointAuditComp.size(); nCurReg++)
                arMonthValues[nCurReg] = objServer.objSantanderV3TableData.arJointAuditComp.get(nCurReg)[nCurMonth];
            avgRepData.arYValues.add(arMonthValues);
            avgRepData.seriesTitle.add(Globals.GetMonthByNumber(objServer.objSantanderV3TableData.arMonths.get(0)[nCurMonth]) + " Joint Audit Completion %");
        }
        objServer.arSantanderV3ReportsData.add(avgRepData);

        // Number of sites consecutive fails
        avgRepData = new UniversalBarChartData(177000);
        avgRepData.strTitle = "Number of sites consecutive fails";
        avgRepData.arXLabels = (ArrayList<String>) objServer.objSantanderV3TableData.arLabels.clone();
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.ConsFailes);
        avgRepData.seriesTitle.add("Number of sites consecutive fails");
        objServer.arSantanderV3ReportsData.add(avgRepData);

        // Add the filters for each report
        if (objServer.mapReportFilters == null)
            objServer.mapReportFilters = new HashMap<>();

        // Added only once, so the user's choices survive later loads.
        if (!objServer.mapReportFilters.containsKey(175000))
        {
            ArrayList<DashboardFilter>arFilters = new ArrayList<>();
            List<String> tempItems = new ArrayList<>();
            List<String> tempItems2 = new ArrayList<>();
            int nCurrentYear;

            // Add the filters only the first time
            Calendar cal = Calendar.getInstance();
            nCurrentYear = cal.get(Calendar.YEAR);

            // Raised by one so the loop below includes the current year.
            nCurrentYear++;

            tempItems.add(m_activity.getString(R.string.Month1));
            tempItems.add(m_activity.getString(R.string.Month2));
            tempItems.add(m_activity.getString(R.string.Month3));
            tempItems.add(m_activity.getString(R.string.Month4));
            tempItems.add(m_activity.getString(R.string.Month5));
            tempItems.add(m_activity.getString(R.string.Month6));
            tempItems.add(m_activity.getString(R.string.Month7));
            tempItems.add(m_activity.getString(R.string.Month8));
            tempItems.add(m_activity.getString(R.string.Month9));
            tempItems.add(m_activity.getString(R.string.Month10));
            tempItems.add(m_activity.getString(R.string.Month11));
            tempItems.add(m_activity.getString(R.string.Month12));
            for (int nCurYear = 2014; nCurYear < nCurrentYear; nCurYear++)
                tempItems2.add("" + nCurYear);

            DashboardFilter fltStartMonth = new DashboardFilter(Globals.activity.objServer, "StartMonth", "", true, 1);
            fltStartMonth.SetValues(tempItems);
            fltStartMonth.bAlwaysPresent = true;
            fltStartMonth.SetDefaultSelected(cal.get(Calendar.MONTH));
            arFilters.add(fltStartMonth);

            DashboardFilter fltStartYear = new DashboardFilter(Globals.activity.objServer, "StartYear", "", true, 2014);
            fltStartYear.SetValues(tempItems2);
            fltStartYear.SetDefaultSelected(tempItems2.size() - 1);
            fltStartYear.bAlwaysPresent = true;
            arFilters.add(fltStartYear);

            DashboardFilter fltEndMonth = new DashboardFilter(Globals.activity.objServer, "EndMonth", "", true, 1);
            fltEndMonth.SetValues(tempItems);
            fltEndMonth.bAlwaysPresent = true;
            // The end month defaults to three months after the current one, capped at December.
            // From October (index 9) it would be 12, so it becomes 11.
            int nCurMonth = cal.get(Calendar.MONTH) + 3;
            if (nCurMonth > 11)
                nCurMonth = 11;
            fltEndMonth.SetDefaultSelected(nCurMonth);
            arFilters.add(fltEndMonth);

            DashboardFilter fltEndYear = new DashboardFilter(Globals.activity.objServer, "EndYear", "", true, 2014);
            fltEndYear.SetValues(tempItems2);
            fltEndYear.SetDefaultSelected(tempItems2.size() - 1);
            fltEndYear.bAlwaysPresent = true;
            arFilters.add(fltEndYear);

            objServer.mapReportFilters.put(175000, arFilters);
        }
    }

    /**
     * Builds the question score history from report 11000, with dates as labels and values parsed
     * as integers. Without Results, one zero value is shown with no labels.
     */
    private void ParseQuestionResultsReport(JSONObject dataObj) throws JSONException
    {
        repQuestionAuditScore = new ReporData2();
        repQuestionAuditScore.strTitle = "Question Audit Score";
        repQuestionAuditScore.arSeriesLabels.add("Question");
        if (dataObj.has("Results"))
        {
            JSONArray arResults = dataObj.getJSONArray("Results");
            double arValues[] = new double[arResults.length()];
            for (int nCurResult = 0; nCurResult < arResults.length(); nCurResult++)
            {
                JSONObject curResult = arResults.getJSONObject(nCurResult);
                repQuestionAuditScore.arXLabels.add(curResult.getString("Date"));
                // Values arrive as text; anything that is not an integer throws and fails the
                // report.
                arValues[nCurResult] = Integer.parseInt(curResult.getString("Value"));
            }
            repQuestionAuditScore.arYValues.add(arValues);
        }
        else
        {
            double arValues[] = new double[1];
            arValues[0] = 0;
            repQuestionAuditScore.arYValues.add(arValues);
        }
    }

    private void ParseBinsReport(JSONArray dataObj) throws JSONException
    {
        RepBinsData = new BinsReportData();
    }

    /**
     * Posts a multipart form to the server URL plus strURL and returns the parsed answer, or null
     * after recording the failure. Transport errors, a non-JSON page (also reported to the server)
     * and a nonzero Status.Error all return null.
     */
    private JSONObject DoHttpPostEx(String strURL, MultipartEntityBuilder reqData)
    {
        try
        {
            long lTime = System.currentTimeMillis();
            // Reset first, so an earlier error code is not taken for this request's.
            m_nLastError = 0;
            HttpClient httpClient = MySSLSocketFactory.getHttpClient(360);
            HttpPost httpRequest = new HttpPost(URLS_2.SERVER_URL + strURL);
            httpRequest.setEntity(reqData.build());
            httpRequest.addHeader("key", "YOUR_API_KEY");

            // While a debugger is attached, logs the form as name:value pairs such as
            // {"UserID":"12","ObjectID":"7"}. In the written body, a part's value sits four lines
            // below its Content-Disposition line.
            if (Debug.isDebuggerConnected())
            {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                httpRequest.getEntity().writeTo(outputStream);
                String str = outputStream.toString();
                String[] parts = str.split("\r\n");

                str = "";
                for (int nCurPart = 0; nCurPart < parts.length; nCurPart++)
                {
                    if (!parts[nCurPart].contains("name="))
                        continue;
                    str += parts[nCurPart].substring(parts[nCurPart].indexOf("name=") + "name=".length());
                    // Keep password values out of the log
                    if (parts[nCurPart].contains("name=\"Password\""))
                        str += ":\"***\",";
                    else
                        str += ":\"" + parts[nCurPart + 4] + "\",";
                }
                // The trailing comma is dropped before the closing brace.
                str = "{" + str.substring(0, str.length() - 1) + "}";
                Log.d("COMMUNICATION SEND", httpRequest.getURI().toString() + " ---- " + str);
            }

            HttpResponse httpResponse = httpClient.execute(httpRequest);
            // The body is read as ISO-8859-1 text by ConvertResponseToString.
            String strResult = ConvertResponseToString(httpResponse.getEntity().getContent());

            // If the page isn't in JSON format something is really wrong
            if (!isJSONValid(strResult))
            {
                m_bResult = false;
                m_strResultDebug = "URL=" + strURL + "|SRV ERROR| " + m_strResult;

                try
                {
                    // Cuts the text between id="plain-exception and span> out of an HTML error
                    // page and reports it. If either marker is missing, indexOf gives -1,
                    // subSequence throws, and the catch reports the parse failure instead.
                    strResult = (String) strResult.subSequence(strResult.indexOf("id=\"plain-exception"), strResult.length() - 1);
                    strResult = (String) strResult.subSequence(0, strResult.indexOf("span>"));
                    SendError(strURL + " doctype error.", strResult);
                }
                catch (Exception e)
                {
                    m_exLastException = e;
                    SendError(strURL + " doctype error (string parse error). - ", e.getMessage());
                    e.printStackTrace();
                }
                return null;
            }

            JSONObject dataObj = new JSONObject(strResult);
            // If Status has no Error value, IsOperationOK answers false and the getInt below
            // throws into the outer catch. That catch then records the exception text.
            if (!IsOperationOK(dataObj.getJSONObject("Status")))
            {
                m_bResult = false;
                m_nLastError = dataObj.getJSONObject("Status").getInt("Error");
                m_strResult = dataObj.getJSONObject("Status").getString("ErrorString");
                m_strResultDebug = "URL=" + strURL + "|SRV ERROR| " + m_strResult;
                return null;
            }

            // Logs each request's round-trip time in milliseconds.
            Log.d("DoHttpPostEx TIME", httpRequest.getURI().toString() + " : " + (System.currentTimeMillis() - lTime));
            try
            {
                // The client's connections are shut down once the answer has been read.
                httpClient.getConnectionManager().shutdown();
            }catch(Exception e){e.printStackTrace();}
            return dataObj;
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_strResultDebug = "URL=" + strURL + "| " + m_strResult;
            m_exLastException = e;
            m_bResult = false;
        }
        return null;
    }

    /**
     * True when the text parses as a JSON object or array. DoHttpPostEx then builds an object, so
     * an array body passes here but throws there.
     */
    private boolean isJSONValid(String test)
    {
        try
        {
            new JSONObject(test);
        }
        catch (JSONException ex)
        {
            try
            {
                new JSONArray(test);
            }
            catch (JSONException ex1)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * First step of password recovery: sends the user name or mail and keeps the returned Token
     * and UserID on objServer. Step 2 needs that user ID.
     */
    private void ForgottenPasswordStep1()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            reqContent.addTextBody("Username", objServer.strRecoverPassMail, contentType);
            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_FORGOTTEN_PASS_1, reqContent);
            if (dataObj == null)
                return;
            // The token is kept on objServer; step 2 does not send it.
            objServer.strRecoverPassCode = dataObj.getJSONObject("Data").getString("Token");
            objServer.nRecoverPassUserID = dataObj.getJSONObject("Data").getInt("UserID");
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    /**
     * Second step: sends the SHA-1 hash of the new password for the user ID from step 1, so step 1
     * must have succeeded first.
     */
    private void ForgottenPasswordStep2()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            reqContent.addTextBody("UserID", "" + objServer.nRecoverPassUserID, contentType);
            reqContent.addTextBody("Password", Globals.SHA1(objServer.strNewPassword), contentType);

            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_FORGOTTEN_PASS_2, reqContent);
            if (dataObj == null)
                return;
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    /**
     * Loads the recent audits of the active object into a map on objServer keyed by each returned
     * object ID. The map is created on first use, entries without audits are skipped, and a
     * repeated ID replaces the earlier array.
     */
    private void SantanderLastMonthsAuditInfo()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            reqContent.addTextBody("ObjectID", "" + objServer.GetActiveObject().nId, contentType);
            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_SANTANDER_GET_LAST_3_MONTHS_AUDIT_INFO, reqContent);
            if (dataObj == null)
                return;

            JSONArray arObjects = dataObj.getJSONArray("Data");
            for(int nCurObj = 0; nCurObj < arObjects.length(); nCurObj++)
            {
                if (objServer.mapSantanderAuditInfo == null)
                    objServer.mapSantanderAuditInfo = new LinkedHashMap<>();

                if (arObjects.getJSONObject(nCurObj).has("audits"))
                {
                    JSONArray arAudits = arObjects.getJSONObject(nCurObj).getJSONArray("audits");

                    AuditInfo arAuditInfos[] = new AuditInfo[arAudits.length()];
                    for (int nCurAudit = 0; nCurAudit < arAudits.length(); nCurAudit++)
                    {
                        arAuditInfos[nCurAudit] = new AuditInfo();
                        arAuditInfos[nCurAudit].LoadData(arAudits.getJSONObject(nCurAudit), nCurAudit, false, false);
                    }
                    objServer.mapSantanderAuditInfo.put(arObjects.getJSONObject(nCurObj).getInt("ID"), arAuditInfos);
                }
            }

        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    /**
     * Sends a bin scan result and stores the ScanID the server returns. It then uploads the scan
     * photos against that ID and confirms the scan only when every upload succeeded.
     */
    private void SendBinInfo()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            JSONObject joData = new JSONObject();
            joData.put("Mark", BarcodeReaderAssistant.nAuditResult);
            joData.put("BinNumber", BarcodeReaderAssistant.nBinID);
            joData.put("UserID", objServer.nUserId);
            // Remedial action and comment are sent only for a result of 0.
            if (BarcodeReaderAssistant.nAuditResult == 0)
            {
                joData.put("RemedialAction", BarcodeReaderAssistant.RemedialAction.getText().toString());
                joData.put("Comment", BarcodeReaderAssistant.Comment.getText().toString());
            }
            reqContent.addTextBody("Data", joData.toString(), contentType);
            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_SEND_BIN_AUDIT, reqContent);
            if (dataObj == null)
                return;

            BarcodeReaderAssistant.nAuditID = dataObj.getJSONObject("Data").getInt("ScanID");
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
        // SendBinImages leaves m_bResult false on the first failed upload, which skips the
        // confirmation.
        SendBinImages();
        if (m_bResult)
            ConfirmBinAudit();
    }

    /**
     * Sends the answers to a tag's questions, with the result ID that GetTagInfo stored for the
     * finish-with-questions action.
     */
    private void SendTagQuestionsInfo()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            reqContent.addTextBody("user_id", "" + objServer.nUserId, contentType);
            reqContent.addTextBody("action_result_id", "" + objServer.tagInfo.nResultID, contentType);
            reqContent.addTextBody("tag_id", objServer.strTagID, contentType);
            reqContent.addTextBody("Data", objServer.tagInfo.arAnswers.toString(), contentType);

            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_SEND_QUESTIONS_RESULTS, reqContent);
            if (dataObj == null)
                return;
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    /**
     * Reports objServer.lastError to the server, ignoring every failure.
     */
    private void SendError()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            reqContent.addTextBody("UserID", "" + objServer.lastError.UserID);
            reqContent.addTextBody("ErrorString", objServer.lastError.ErrorString, contentType);
            reqContent.addTextBody("ErrorDescription", objServer.lastError.ErrorDescription, contentType);
            reqContent.addTextBody("CustomerID", "" + objServer.lastError.CustomerID, contentType);
            reqContent.addTextBody("ObjectID", "" + objServer.lastError.ObjectID, contentType);

            DoHttpPostEx(CommonURLs.URL_REPORT_ERROR, reqContent);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Sends a bin weight for the current tag action. If bin_weight is missing from tempData, the
     * part carries the text null.
     */
    private void SendTagBinWeight()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            reqContent.addTextBody("UserID", "" + objServer.nUserId, contentType);
            reqContent.addTextBody("Weight", "" + objServer.tempData.get("bin_weight"), contentType);
            reqContent.addTextBody("ActionResultID", "" + objServer.tagInfo.action_result_id, contentType);

            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_SEND_BIN_WEIGHT, reqContent);
            if (dataObj == null)
                return;
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    /**
     * Loads the news items. The list on objServer is replaced only after every item has loaded, so
     * one bad item keeps the old list.
     */
    private void GetNews()
    {
        try
        {

            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            reqContent.addTextBody("UserID", "" + objServer.nUserId, contentType);

            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_GET_NEWS, reqContent);
            if (dataObj == null)
                return;

            ArrayList<NewsInfo> arNews = new ArrayList<>();
            // Items come from Data.items.
            JSONArray arItems = dataObj.getJSONObject("Data").getJSONArray("items");
            for (int nCurItem = 0; nCurItem < arItems.length(); nCurItem++)
            {
                NewsInfo CurNewsInfo = new NewsInfo();
                if (!CurNewsInfo.LoadData(arItems.getJSONObject(nCurItem)))
                    throw new Exception("Object cannot be null");

                arNews.add(CurNewsInfo);
            }

            objServer.arNews = arNews;
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    /**
     * Loads the groups and fields for a new task of the active client into a fresh TaskInfo on the
     * active object; SendTaskInfo later reads that TaskInfo.
     */
    private void GetTaskFields()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            reqContent.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId, contentType);

            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_GET_TASK_FIELDS, reqContent);
            if (dataObj == null)
                return;

            // Replaced before parsing, so a failure midway leaves a partial form.
            objServer.GetActiveObject().newTaskInfo = new TaskInfo();

            JSONArray arCafs = dataObj.getJSONArray("Data");
            for (int nCurCafGroup = 0; nCurCafGroup < arCafs.length(); nCurCafGroup++)
            {
                JSONObject objCafGroup = arCafs.getJSONObject(nCurCafGroup);
                CustomTaskGroupView cafGroup = new CustomTaskGroupView(objCafGroup, nCurCafGroup);
                objServer.GetActiveObject().newTaskInfo.arGroupViews.add(cafGroup);
                JSONArray arCurCafs = objCafGroup.getJSONArray("Fields");
                for (int nCurCaf = 0; nCurCaf < arCurCafs.length(); nCurCaf++)
                {
                    CustomTaskField curCaf = CustomTaskField.CustomTaskFieldFromJson(arCurCafs.getJSONObject(nCurCaf));
                    if (curCaf != null)
                    {
                        curCaf.nGroupID = nCurCafGroup;
                        curCaf.bBiggerMargins = true;
                        objServer.GetActiveObject().newTaskInfo.arTaskCafs.add(curCaf);
                    }
                }
            }
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

	/*
	 * Builds the packet with the in-memory CAF results, then one packet per
	 * attached photo, and saves the whole packet set to the audit FIFO file.
	 */
	private void SendNfc_caf_results()
	{
		JSONObject js;
		CustomAuditField c;
		try
		{
			// Fresh list: one start packet with every field value, then one packet per photo.
			arPackets = new ArrayList<CommPacket>();

			CommPacket p = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SAVE_NFC_CAF_RESULTS,
					CommPacket.PacketType.PT_CAF_RESULT_START);
			p.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + objServer.nUserId));
			// NFCRequestID tells the server one result set from another; it is raised only after
			// the packets are saved.
			p.arData.add(new HttpData("NFCRequestID", HttpData.DataType.DT_TEXT, "" + objServer.LastNFCRequestID));
			p.arData.add(new HttpData("AndroidID", HttpData.DataType.DT_TEXT, objServer.AndroidID));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The scan time is sent as year-month-day hours:minutes:seconds.
			p.arData.add(new HttpData("ScanDate", HttpData.DataType.DT_TEXT, sdf.format(objServer.calTagScanTime.getTime())));
			p.arData.add(new HttpData("TagID", HttpData.DataType.DT_TEXT, objServer.tagInfo.strTagNumber));
			// With two or more scans, the second to last is the previous tag; with three scans,
			// that is index 1.
			if (objServer.arScannedTags.size() > 1)
			{
				p.arData.add(new HttpData("StartScanDate", HttpData.DataType.DT_TEXT, sdf.format(objServer.arScannedTags.get(objServer.arScannedTags.size() - 2).calTagScanTime.getTime())));
				p.arData.add(new HttpData("PreviousTagID", HttpData.DataType.DT_TEXT, objServer.arScannedTags.get(objServer.arScannedTags.size() - 2).strTagNumber));
			}
			p.arData.add(new HttpData("SublocationID", HttpData.DataType.DT_TEXT, objServer.tagInfo.nSubLocationID));

			JSONArray array = new JSONArray();
			int i = 0;
			for (i = 0; i < objServer.tagInfo.arTagCafs.size(); i++)
			{
				js = new JSONObject();
				c = objServer.tagInfo.arTagCafs.get(i);
				js.put("ID", "" + c.GetID());
				js.put("Value", c.GetValue() + "");
				
				// Comments go out only when the comment box is attached to a parent view.
				if (c.bHaveComments && c.editComments != null)
					if (c.editComments.getParent() != null)
						js.put("Comments", c.GetCommentValue() + "");
				
				objServer.tagInfo.arTagCafs.get(i).ResetValue(); // The value is in the packet now, so it can be released
				array.put(js);
			}

			p.arData.add(new HttpData("Cafs", HttpData.DataType.DT_TEXT, array.toString()));

			arPackets.add(p);
			// The scanned sublocation's symbol is looked up through the object's location floors.
			// If same_tag_scan_sublocations lists it, the scan history is cleared and the next
			// scan has no previous tag. A failed lookup throws, and nothing is saved.
			if (objServer.GetActiveClient().mapSame_tag_scan_sublocations
					.containsKey(objServer.GetActiveObject().mapLocationFloors.get(
							objServer.tagInfo.nLocationID).get(objServer.tagInfo.nSubLocationID)))
				objServer.arScannedTags.clear();
		}
		catch (Exception ex)
		{
			m_strResult = ex.getMessage();
			m_exLastException = ex;
			m_bResult = false;
			return;
		}

		// After the result packet, one packet per photo
		int i, j;
		// Each photo list is set to null after packing, so the same photos are not packed again.
		for (i = 0; i < objServer.tagInfo.arTagCafs.size(); i++)
		{
			c = objServer.tagInfo.arTagCafs.get(i);
			if (c.arFilePhotImg != null && c.arFilePhotImg.size() > 0)
			{
				for (j = 0; j < c.arFilePhotImg.size(); j++)
				{
					try
					{
						CommPacket p = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SAVE_NFC_CAF_RESULT_IMAGE,
								CommPacket.PacketType.PT_CAF_RESULT);
						p.arData.add(new HttpData("CafID", HttpData.DataType.DT_TEXT, "" + c.GetID()));
						p.arData.add(new HttpData("Photo", HttpData.DataType.DT_FILE,
								c.arFilePhotImg.get(j)));

						p.arFilePhotImg.add(c.arFilePhotImg.get(j));

						arPackets.add(p);
					}
					catch (Exception ex)
					{
						m_strResult = ex.getMessage();
						m_exLastException = ex;
						m_bResult = false;
						return;
					}

				}
				c.arFilePhotImg = null;
			}
		}

		m_bResult = true; // The packets are ready

		try
		{
			AuditFIFO.SaveToFile(arPackets, true); // Saves the packets to the audit FIFO file
		}
		catch (Exception ex)
		{
			m_strResult = ex.getMessage();
			m_exLastException = ex;
			m_bResult = false;
			return;
		}

		// Raised only after a successful save, so each saved set has its own request ID.
		if (m_bResult)
			objServer.LastNFCRequestID++;
	}

	/**
	 * Sends a completed task list for the scanned tag. The free-text control goes as the comment
	 * part, and every other control as a child/parent/value entry in child_results.
	 */
	private void SendTaskList()
	{
		try
		{
			MultipartEntityBuilder m = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType contenttype = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

			m.addTextBody("TagID", objServer.strTagID + "", contenttype);
			m.addTextBody("user_id", objServer.nUserId + "");
			m.addTextBody("tasklist_id", objServer.tagInfo.nTaskListID + "");
			// Coordinates go only when GetTagInfo recorded a GPS fix.
			if (objServer.tagInfo != null)
				if (objServer.tagInfo.strGPS.length() > 0)
					m.addTextBody("Coordinates", objServer.tagInfo.strGPS + "");
					
			
			JSONArray j = new JSONArray();
			
			for (int i = 0; i < objServer.tagInfo.arTaskControls.size(); i++)
			{
				JSONObject js = new JSONObject();
				if (objServer.tagInfo.arTaskControls.get(i).nType == CustomAuditField.Types.TYPE_TEXT)
					m.addTextBody("comment", objServer.tagInfo.arTaskControls.get(i)
							.GetValue(), contenttype);
				else
				{
					js.put("child_id", objServer.tagInfo.arTaskControls.get(i).GetID());
					js.put("parent_id", objServer.tagInfo.arTaskControls.get(i).GetParentID());
					js.put("value", objServer.tagInfo.arTaskControls.get(i).GetValue());
					j.put(js);
				}

			}
			
			m.addTextBody("child_results", j.toString() + "");

			JSONObject js = DoHttpPostEx(CommonURLs.URL_SEND_TASK_LIST, m);
			if (js == null)
				return;
		}
		catch (Exception ex)
		{
			m_strResult = ex.getMessage();
			m_exLastException = ex;
			m_bResult = false;

			return;
		}

		m_bResult = true;
	}

	/**
	 * Registers a tag with its customer, object and type. Location is sent only when 0 or more,
	 * target and area only when above 0, with area only inside a target, and coordinates come from
	 * the live GPS fix.
	 */
	private void SendTagInfo()
	{
		try
		{
			MultipartEntityBuilder m = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType contenttype = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

			m.addTextBody("TagID", objServer.strTagID, contenttype);
			m.addTextBody("CustomerID", objServer.tagInfo.strCustomerID);
			m.addTextBody("ObjectID", objServer.tagInfo.strObjectID);
			m.addTextBody("TagType", objServer.tagInfo.strTagType);
			m.addTextBody("UserID", objServer.nUserId + "");
			if (objServer.tagInfo.nLocationID > -1)
				m.addTextBody("LocationID", objServer.tagInfo.nLocationID + "");
			if (objServer.tagInfo.nMultitargetID > 0)
			{
				m.addTextBody("TargetID", objServer.tagInfo.nMultitargetID + "");
				if (objServer.tagInfo.nRiskAreaID > 0)
					m.addTextBody("AreaID", objServer.tagInfo.nRiskAreaID + "");
			}
			if (Globals.activity.gps.getLocation() != null)
				m.addTextBody(
						"Coordinates",
						Globals.activity.gps.getLocation().getLatitude() + ":"
								+ Globals.activity.gps.getLocation().getLongitude());

			if (objServer.tagInfo.strTagType.compareTo("Vehicle") == 0)
			{
				// A Vehicle tag has 3 NFC CAF fields that describe it: FleetNumber, RegistrationNumber, VehicleDescription
				m.addTextBody("FleetNumber", objServer.tagInfo.arTagCafs.get(0).GetValue());
				m.addTextBody("RegistrationNumber", objServer.tagInfo.arTagCafs.get(1).GetValue());
				m.addTextBody("VehicleDescription", objServer.tagInfo.arTagCafs.get(2).GetValue());
			}
			JSONArray j = new JSONArray();

			// Every tag field also goes as a K/V pair keyed by its label.
			for (int i = 0; i < objServer.tagInfo.arTagCafs.size(); i++)
			{
				JSONObject js = new JSONObject();
				js.put("K", objServer.tagInfo.arTagCafs.get(i).strLabel);
				js.put("V", objServer.tagInfo.arTagCafs.get(i).GetValue());
				j.put(js);
			}
			m.addTextBody("NFCFields", j.toString());

			JSONObject js = DoHttpPostEx(CommonURLs.URL_SEND_TAG_INFO, m);
			if (js == null)
				return;
		}
		catch (Exception ex)
		{
			m_strResult = ex.getMessage();
			m_exLastException = ex;
			m_bResult = false;

			return;
		}
		m_bResult = true;
	}

    /**
     * Reports an error text and description. User, customer and object are added only when
     * objServer.lastError exists, the version when it can be read, and every failure is ignored.
     */
    private void SendError(String errorString, String errorDescription) {
    	try {
        	MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
        	
        	Charset chars = Charset.forName("utf-8");
        	ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
        	
        	if(objServer.lastError != null) {
				reqEntity.addTextBody("UserID", objServer.lastError.UserID + "");
			}
        	reqEntity.addTextBody("ErrorString", errorString, contentType);
        	reqEntity.addTextBody("ErrorDescription", errorDescription, contentType);
        	
        	if(objServer.lastError != null) {
				reqEntity.addTextBody("CustomerID", objServer.lastError.CustomerID + "", contentType);
			}
        	
        	if(objServer.lastError != null) {
				reqEntity.addTextBody("ObjectID", objServer.lastError.ObjectID + "", contentType);
			}
        	
        	try {
				reqEntity.addTextBody("Version", m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0).versionName);
			} catch (Exception err) {}
            
        	DoHttpPostEx(CommonURLs.URL_REPORT_ERROR, reqEntity);
		} catch (Exception e) {
		}
    }
    
    /**
     * Posts the subject and message stored on objServer as a support ticket.
     */
    private void CreateSupportTicket() {
    	try {
        	MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
        	
        	Charset chars = Charset.forName("utf-8");
        	ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
        	
        	reqEntity.addTextBody("UserID", objServer.nUserId + "");
			
        	reqEntity.addTextBody("Subject", objServer.supportSubject, contentType);
        	reqEntity.addTextBody("Message", objServer.supportMessage, contentType);
        	
        	JSONObject result = DoHttpPostEx(CommonURLs.URL_CREATE_SUPPORT_TICKET, reqEntity);
    		
    		if(result == null) {
    			return;
    		}
    		
        	m_bResult = true;
		} catch (Exception e) {
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
		}
    }
    
    /**
     * Uploads each scan photo in its own request under the ScanID from SendBinInfo and stops at
     * the first failure. With no photos, m_bResult keeps the true that SendBinInfo set.
     */
    private void SendBinImages() {
		for (int nCurPhoto = 0; nCurPhoto < Globals.activity.barAssist.arFilePhotImg.size(); nCurPhoto++) {
			try {
	        	MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
	 
	        	reqEntity.addTextBody("ScanID", BarcodeReaderAssistant.nAuditID + "");
	        	
	        	java.io.File fImg = Globals.activity.barAssist.arFilePhotImg.get(nCurPhoto);
	        	
	        	FileBody fb = new FileBody(fImg);
	 
	        	reqEntity.addPart("Picture", fb);
	        	
	        	JSONObject result = DoHttpPostEx(CommonURLs.URL_SEND_BIN_IMAGE, reqEntity);
	    		
	    		if(result == null) {
	    			return;
	    		}
	    		
	        	m_bResult = true;
			} catch (Exception e) {
				m_strResult = e.getMessage();
				m_exLastException = e;
				m_bResult = false;
	        	return;
			}
		}
    }
    
    /**
     * Confirms the bin scan after its photos are uploaded.
     */
    private void ConfirmBinAudit() {
    	try {
        	MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
 
        	reqEntity.addTextBody("ScanID", BarcodeReaderAssistant.nAuditID + "");
        	
        	JSONObject result = DoHttpPostEx(CommonURLs.URL_CONFIRM_BIN_AUDIT, reqEntity);
    		
    		if(result == null) {
    			return;
    		}
    		
        	m_bResult = true;
		} catch (Exception e) {
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
        	return;
		}
    }
    
    /**
     * Resolves a scanned tag into objServer.tagInfo and decides what the app does next, based on
     * the server's action. The outcome may be registering an unknown tag, doing nothing, asking
     * for GPS, starting an audit, scanning fields, showing a task list or logging an activity.
     */
    private void GetTagInfo() {
        try {
    		MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
        	
        	Charset chars = Charset.forName("utf-8");
        	ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
        	
        	reqEntity.addTextBody("UserID", objServer.nUserId + "");
        	reqEntity.addTextBody("TagID", objServer.strTagID, contentType);
        	
        	// Each scan gets a new tagInfo, so no field of an earlier tag carries over.
        	objServer.tagInfo = new NfcTagInfo();
        	if (Globals.activity.gps.getLocation() != null) {
        		objServer.tagInfo.strGPS = Globals.activity.gps.getLocation().getLatitude() + ":" + Globals.activity.gps.getLocation().getLongitude();
        	
        		reqEntity.addTextBody("Coordinates", objServer.tagInfo.strGPS);
        	}
        	
        	JSONObject result = DoHttpPostEx(CommonURLs.URL_GET_TAG_INFO, reqEntity);
    		
    		// Clearing tagInfo tells the caller that no tag information is available.
    		if(result == null) {
    			objServer.tagInfo = null;
    			return;
    		}
        	
        	JSONObject jData = result.getJSONObject("Data");
        		
        	objServer.tagInfo.strTagNumber = objServer.strTagID;
        	objServer.tagInfo.bTagExists = jData.getInt("tag_exists") == 1;
        	
        	// A missing action_exists counts as having an action.
        	if(jData.has("action_exists")) {
        		objServer.tagInfo.bTagHaveAction = jData.getInt("action_exists") == 1;
        	} else {
        		objServer.tagInfo.bTagHaveAction = true;
        	}
        	
        	// An unknown tag only needs registering, so nothing else is read.
        	if(!objServer.tagInfo.bTagExists) {
        		objServer.tagInfo.action = ServerManager.TagActions.REGISTER_TAG;
        		m_bResult = true;
        		return;
        	}
        	
        	if(!objServer.tagInfo.bTagHaveAction) {
        		objServer.tagInfo.action = ServerManager.TagActions.NO_ACTION;
        		m_bResult = true;
        		return;
        	}
        	
        	boolean bGPSRequired = false;
	        // gps_required of 1 turns the requirement on; an absent key or any other value leaves
	        // it off.
	        if(jData.has("gps_required")) {
	        	if(jData.getInt("gps_required") == 1) {
	        		bGPSRequired = true;
	        	} else {
	        		bGPSRequired = false;
	        	}
	        } else {
	        	bGPSRequired = false;
	        }
        	
	        objServer.tagInfo.bGPSRequired = bGPSRequired;
	        // When the tag requires GPS but there is no fix, the scan ends with a message and
	        // nothing else is read.
	        if(objServer.tagInfo.bGPSRequired && Globals.activity.gps.getLocation() == null) {
        		m_bResult = true;
        		objServer.tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
        		objServer.tagInfo.strToShow = "GPS location is required. Please make sure the GPS is turned on and permissions are granted!";
        		return;
        	}
	        
        	if(jData.has("Configs")) {
        		JSONArray arrConf = jData.getJSONArray("Configs");
        		
        		// A broken config entry is skipped, the rest are still read
        		for (int nC = 0; nC < arrConf.length(); nC++) {
        			try {
        				JSONObject objConf = arrConf.getJSONObject(nC);
        				
        				// Entries without data, with null data or with the text true are stored as
        				// 1.
        				if (objConf.has("data") == false ||
        						objConf.isNull("data") ||
        						objConf.getString("data").compareTo("true") == 0 ||
        						objConf.getString("data").compareTo("true") == 0) {
        					objServer.tagInfo.mapTagConfig.put(objConf.getString("key"), "1");
        				} else {
        					objServer.tagInfo.mapTagConfig.put(objConf.getString("key"), objConf.getString("data"));
        				}
        			} catch(Exception e) {
        				e.printStackTrace();
        			}
        		}
        	}
        	
	        int nActionResultID;
	        if(jData.has("action_result_id") && jData.isNull("action_result_id") == false) {
	        	nActionResultID = jData.getInt("action_result_id");
	        } else {
	        	nActionResultID = 0;
	        }
	        // action_result_id defaults to 0 when missing or null.
	        objServer.tagInfo.action_result_id = nActionResultID;
	        
	        JSONArray arNfcFields;
	        if (jData.has("NFCFields")) {
	        	arNfcFields = jData.getJSONArray("NFCFields");
	        	
	        	// Each NFC field becomes a text field with label K and value V.
	        	objServer.tagInfo.arTagCafs = new ArrayList<CustomAuditField>();
	        	
	        	for (int nField = 0; nField < arNfcFields.length(); nField++) {
	        		CustomAuditField caf =
	        			new CustomAuditField(CustomAuditField.Types.TYPE_TEXT,
	                				arNfcFields.getJSONObject(nField).getString("K"), null, false);
	        		caf.Value = arNfcFields.getJSONObject(nField).getString("V");
	        		objServer.tagInfo.arTagCafs.add(caf);
	        	}
	        }
	        
	        // Optional tag details. Strings default to empty, and target and area IDs to 0.
	        // Customer, object and location keep their values when missing.
	        if(jData.has("tag_info")) {
	        	JSONObject data = jData.getJSONObject("tag_info");
	        	
	        	if (data.has("NFCTagID") && data.isNull("NFCTagID") == false) {
	        		objServer.tagInfo.nTagID = data.getInt("NFCTagID");
	        	} else {
	        		objServer.tagInfo.nTagID = 0;
	        	}
	        	
	        	if (data.has("FleetNumber") && data.isNull("FleetNumber") == false) {
	        		objServer.tagInfo.strFleetNumber = data.getString("FleetNumber");
	        	} else {
	        		objServer.tagInfo.strFleetNumber = "";
	        	}
	        	
	        	if (data.has("RegistrationNumber") && data.isNull("RegistrationNumber") == false) {
	        		objServer.tagInfo.strRegistrationNumber = data.getString("RegistrationNumber");
	        	} else {
	        		objServer.tagInfo.strRegistrationNumber = "";
	        	}
	        	
	        	if (data.has("VehicleDescription") && data.isNull("VehicleDescription") == false) {
	        		objServer.tagInfo.strVehicleDescription = data.getString("VehicleDescription");
	        	} else {
	        		objServer.tagInfo.strVehicleDescription = "";
	        	}

	        	if (data.has("Address") && data.isNull("Address") == false) {
	        		objServer.tagInfo.strAddress = data.getString("Address");
	        	} else {
	        		objServer.tagInfo.strAddress = "";
	        	}
	        	
	        	if (data.has("TargetID") && data.isNull("TargetID") == false) {
	        		objServer.tagInfo.nMultitargetID = data.getInt("TargetID");
	        	} else {
	        		objServer.tagInfo.nMultitargetID = 0;
	        	}
	        	
	        	if (data.has("AreaID") && data.isNull("AreaID") == false) {
	        		objServer.tagInfo.nRiskAreaID = data.getInt("AreaID");
	        	} else {
	        		objServer.tagInfo.nRiskAreaID = 0;
	        	}
	        	
	        	if (data.has("Notes") && data.isNull("Notes") == false) {
	        		objServer.tagInfo.strNotes = data.getString("Notes");
	        	} else {
	        		objServer.tagInfo.strNotes = "";
	        	}
	        	
	        	if (data.has("Label") && data.isNull("Label") == false) {
	        		objServer.tagInfo.strLabel = data.getString("Label");
	        	} else {
	        		objServer.tagInfo.strLabel = "";
	        	}
	        	
	        	if (data.has("CustomerID") && data.isNull("CustomerID") == false) {
	        		objServer.tagInfo.nClientID = data.getInt("CustomerID");
	        	}
	        	
	        	if (data.has("ObjectID") && data.isNull("ObjectID") == false) {
	        		objServer.tagInfo.nObjectID = data.getInt("ObjectID");
	        	}
	        	
	        	if (data.has("LocationID") && data.isNull("LocationID") == false) {
	        		objServer.tagInfo.nLocationID = data.getInt("LocationID");
	        	}
	        	
	        }
	        
	        // The server's time is kept as text when it is sent.
	        if(jData.has("Time")) {
	        	objServer.tagInfo.strServerTime = jData.getString("Time");
	        }
	        
	        // action is required; without it the catch fails the scan.
	        String strActionType = jData.getString("action");
	        
	        if (jData.has("message") && jData.isNull("message") == false) {
	        	objServer.tagInfo.strToShow = jData.getString("message");
	        } else {
	        	objServer.tagInfo.strToShow = "";
	        }
	        
	        // create_audit requires customer_id and object_id. location_id overrides the one from
	        // tag_info only when present.
	        if(strActionType.compareTo("create_audit") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.START_AUDIT;
	        	objServer.tagInfo.nClientID = jData.getInt("customer_id");
	        	objServer.tagInfo.nObjectID = jData.getInt("object_id");
	        	
	        	if (jData.has("location_id") && jData.isNull("location_id") == false) {
		        	objServer.tagInfo.nLocationID = jData.getInt("location_id");
	        	}
	        	
	        }
	        else if(strActionType.compareTo("caf_scan") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.CAF_SCAN;
	        	
	        }
	        else if(strActionType.compareTo("create_task") == 0) {
	        	
	        	// A task list is flattened depth first. An entry with childs becomes a group box
	        	// followed by its descendants, and other entries become check boxes. A Comment
	        	// text field is appended last, and SendTaskList sends it as the comment part.
	        	objServer.tagInfo.action = ServerManager.TagActions.SHOW_TASK_LIST;
	            objServer.tagInfo.arTaskControls = new ArrayList<CustomAuditField>();
	            
	            objServer.tagInfo.strTaskListName = jData.getJSONObject("TaskList").getString("tasklist_name");
	            objServer.tagInfo.nTaskListID = jData.getJSONObject("TaskList").getInt("tasklist_id");
	        	JSONArray arr = jData.getJSONObject("TaskList").getJSONArray("tasklist_childs");
	        	
	        	for(int g = 0; g < arr.length(); g++) {

	                JSONObject objTask = arr.getJSONObject(g);
	        		if(objTask.has("childs")) {

	        			CustomAuditField caf =
	        					new CustomAuditField(CustomAuditField.Types.GROUP_BOX, 
	        							objTask.getString("text"), null, false);
	        			JSONArray childs = objTask.getJSONArray("childs");
	        			
	        			caf.SetID(objTask.getInt("child_id"));
	        			caf.SetParentID(objTask.getInt("parent_id"));
	        			caf.bBiggerMargins = true;
	        			
	        			objServer.tagInfo.arTaskControls.add(caf);
	        			
	        			ParseChilds(childs);
	        		
	        		} else {
	        			
	        			CustomAuditField caf =
	        					new CustomAuditField(CustomAuditField.Types.CHECK_BOX, 
	        							objTask.getString("text"), null, false);
	        			
	        			caf.SetID(objTask.getInt("child_id"));
	        			caf.SetParentID(objTask.getInt("parent_id"));
	        			caf.bBiggerMargins = true;
	        			
	        			objServer.tagInfo.arTaskControls.add(caf);
	        			
	        		}
	            }

	        	CustomAuditField caf =
	        					new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Comment", null, false);
	        	caf.bBiggerMargins = true;
	        	objServer.tagInfo.arTaskControls.add(caf);
	        	
	        }
	        else if(strActionType.compareTo("training_or_visit") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.TRAINING_OR_VISIT;
	        	
	        	// training_or_visit keeps the task ID. SendAudit sends it as the completed task
	        	// when no task is being audited.
	        	if (jData.has("TaskID") && jData.isNull("TaskID") == false) {
		        	objServer.tagInfo.nAuditTaskID = jData.getInt("TaskID");
	        	}
	        	
	        }
	        else if(strActionType.compareTo("collection_or_wash") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.COLLECTION_OR_WASH;
	        	
	        }
	        else if(strActionType.compareTo("register_action") == 0) {
	        	
	        	// The default texts below are used only when the server sent no message.
	        	objServer.tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
	        	if (objServer.tagInfo.strToShow.length() == 0) {
	        		objServer.tagInfo.strToShow = "Activity registered!";
	        	}
	        	
	        }
	        else if(strActionType.compareTo("equipment") == 0) {
	        	
	        	// equipment sets ADD_TO_AUDIT with a default confirmation text.
	        	objServer.tagInfo.action = ServerManager.TagActions.ADD_TO_AUDIT;
	        	if (objServer.tagInfo.strToShow.length() == 0) {
	        		objServer.tagInfo.strToShow = "Equipment added successfully.";
	        	}
	        	
	        }
	        else if(strActionType.compareTo("register_action_start_end") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
	        	// status is required for this action and decides between the start and finish
	        	// texts.
	        	if (jData.getString("status").compareTo("start") == 0) {
	        		if (objServer.tagInfo.strToShow.length() == 0) {
	        			objServer.tagInfo.strToShow = "Activity Started!";
	        		}
	        	} else {
	        		if (objServer.tagInfo.strToShow.length() == 0) {
	        			objServer.tagInfo.strToShow = "Activity Finished!";
	        		}
	        	}
	        	
	        }
	        else if(strActionType.compareTo("register_action_start_end_with_questions") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
	        	if (jData.getString("status").compareTo("start") == 0) {
	        		if (objServer.tagInfo.strToShow.length() == 0) {
	        			objServer.tagInfo.strToShow = "Activity Started!";
	        		}
	        	} else {
	        		// A client configured with an audit object starts an audit instead of the query
	        		if (objServer.GetClientByID(objServer.tagInfo.nClientID) != null
	        				&& objServer.GetClientByID(objServer.tagInfo.nClientID).mapClientConfig.containsKey("nfc_scan_audit_object_id")) {
	        			objServer.tagInfo.nObjectID = Integer.parseInt(objServer.GetClientByID(objServer.tagInfo.nClientID).mapClientConfig.get("nfc_scan_audit_object_id"));
	        			objServer.tagInfo.action = ServerManager.TagActions.START_AUDIT;
	        		} else {
			        	// Here action_result_id is required and kept as nResultID, which
			        	// SendTagQuestionsInfo sends back.
			        	objServer.tagInfo.action = ServerManager.TagActions.END_ACTIVITY_START_QUERY;
			        	
			        	objServer.tagInfo.nResultID = jData.getInt("action_result_id");
			        	
			        	if (objServer.tagInfo.strToShow.length() == 0) {
			        		objServer.tagInfo.strToShow =  "Activity Finished!";
			        	}
	        		}
	        	}
	        	
	        }
        	
        	// Unknown action strings still succeed and leave the action as NfcTagInfo set it.
        	m_bResult = true;
    	
    	} catch(Exception e) {
    		m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
    	}
    }
    
    /**
     * Adds nested task entries depth first, and group boxes here also get bigger padding. A
     * malformed entry stops the walk silently, keeping what was added so far.
     */
    private void ParseChilds(JSONArray arr) {
    	try {

	        for(int g = 0; g < arr.length(); g++) {

	        	JSONObject objTask = arr.getJSONObject(g);
				if(objTask.has("childs")) {
					
					CustomAuditField caf =
							new CustomAuditField(CustomAuditField.Types.GROUP_BOX, objTask.getString("text"), null, false);
			    	caf.SetID(objTask.getInt("child_id"));
			    	caf.SetParentID(objTask.getInt("parent_id"));
			    	caf.bBiggerMargins = true;
			    	caf.bBiggerPaddings = true;
					
			    	objServer.tagInfo.arTaskControls.add(caf);
			    	
					JSONArray childs = objTask.getJSONArray("childs");
					ParseChilds(childs);
				
				} else {
					
		    		CustomAuditField caf =
		    				new CustomAuditField(CustomAuditField.Types.CHECK_BOX, objTask.getString("text"), null, false);
		    		caf.SetID(objTask.getInt("child_id"));
		    		caf.SetParentID(objTask.getInt("parent_id"));
		    		caf.bBiggerMargins = true;
		        	objServer.tagInfo.arTaskControls.add(caf);
					
				}
	        }

        } catch (Exception e) {
        	
        }
    }

    /*
     * this function is called when we want to send audit data to server
     */
    private void SendAudit(){

        // Builds the audit as packets: a start packet with every form value, then the image and
        // mail packets from SendImages. All of them are saved to the audit FIFO file.
        try {
            arPackets = new ArrayList<>();
            CommPacket sh = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_AUDIT, CommPacket.PacketType.PT_AUDIT_START);

            // The start packet gets a single-space notification text in three cases. These are a
            // tag-started audit for a client with nfc_scan_audit_object_id, a before/after audit
            // that is not the after part, and an object with hide_object.
            if (Globals.activity.bAuditByTag && objServer.tagInfo != null) {
                if (objServer.GetClientByID(objServer.tagInfo.nClientID) != null) {
                    if (objServer.GetClientByID(objServer.tagInfo.nClientID).mapClientConfig.containsKey("nfc_scan_audit_object_id")) {
                        sh.strNotificationText = " ";
                    }
                }
            }
            if (objServer.GetActiveObject().mapAuditConfig.containsKey("before_after_questions")) {
                if (!objServer.IsAfterAudit(objServer.GetActiveAudit(true).nRiskAreaId)) {
                    sh.strNotificationText = " ";
                }
            }
            if (objServer.GetActiveObject().mapAuditConfig.containsKey("hide_object")) {
                sh.strNotificationText = " ";
            }

            if (objServer.curTaskForAudit != null) {
                // The task being audited is sent as ComletedTaskID. The tag's own task ID below is
                // used only when there is no current task.
                sh.arData.add(new HttpData("ComletedTaskID", HttpData.DataType.DT_TEXT, "" + objServer.curTaskForAudit.nId));
            }


            sh.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + objServer.nUserId));
            sh.arData.add(new HttpData("RequestID", HttpData.DataType.DT_TEXT, "" + objServer.LastAuditRequestID));
            sh.arData.add(new HttpData("AndroidID", HttpData.DataType.DT_TEXT, objServer.AndroidID));
            // Automatic mails are requested by a separate packet that SendImages queues after the
            // images.
            sh.arData.add(new HttpData("SkipAutomaticEmails", HttpData.DataType.DT_TEXT, "true"));

            if (objServer.GetActiveClient().mapClientConfig.containsKey("enableTrainingAudit")) {
                sh.arData.add(new HttpData("IsTraining", HttpData.DataType.DT_TEXT, objServer.cafTrainingAudit.GetValue()));
            }
            if (objServer.tagInfo != null && objServer.tagInfo.strGPS.length() > 0) {
                sh.arData.add(new HttpData("Coordinates", HttpData.DataType.DT_TEXT, objServer.tagInfo.strGPS));
            }

            if (Globals.activity.bAuditByTag && objServer.tagInfo != null) {
                sh.arData.add(new HttpData("TagID", HttpData.DataType.DT_TEXT, objServer.strTagID));
                sh.arData.add(new HttpData("action_result_id", HttpData.DataType.DT_TEXT, objServer.tagInfo.action_result_id));
                if (objServer.tagInfo.nAuditTaskID > 0 && objServer.curTaskForAudit == null) {
                    sh.arData.add(new HttpData("ComletedTaskID", HttpData.DataType.DT_TEXT, "" + objServer.tagInfo.nAuditTaskID));
                }
            }

            sh.arData.add(new HttpData("ObjectID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveObject().nId));
            sh.arData.add(new HttpData("Note", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).strNote));
            JSONObject jsonQuestionSetData = new JSONObject();

            for (int ii = 0; ii < objServer.GetActiveObject().arQuestionScoresInfo.size(); ii++) {
                // Custom question-set scores are rounded and formatted with two decimals, so
                // 87.456 becomes 87.46.
                jsonQuestionSetData.put(objServer.GetActiveObject().arQuestionScoresInfo.get(ii).strName, String.format("%.2f", Globals.round(objServer.GetActiveObject().arQuestionScoresInfo.get(ii).dbScore, 2)));
            }
            if (objServer.GetActiveObject().arQuestionScoresInfo.size() > 0) {
                sh.arData.add(new HttpData("CustomQuestionSetScores", HttpData.DataType.DT_TEXT, jsonQuestionSetData.toString()));
            }


            sh.arData.add(new HttpData("IsJoint", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nPerformedWith));
            // Fields of the chosen performer go into PerformedByCafIDs or PerformedByCafs,
            // depending on which configuration key defined them. Each part is sent only when not
            // empty.
            if (objServer.GetActiveObject().mapPerfomedByCafs != null && objServer.GetActiveObject().mapPerfomedByCafs.containsKey(objServer.GetActiveAudit(true).nPerformedWith)) {
                JSONObject jsonCafs = new JSONObject();
                JSONObject jsonCafIDs = new JSONObject();
                ArrayList<CustomAuditField> arTMP = objServer.GetActiveObject().mapPerfomedByCafs.get(objServer.GetActiveAudit(true).nPerformedWith);
                for (int ii = 0; ii < arTMP.size(); ii++) {
                    if(arTMP.get(ii).bNewFieldName_performed_by_caf_ids){
                        jsonCafIDs.put("" + arTMP.get(ii).GetID(),"" + arTMP.get(ii).GetValue());
                    }else {
                        jsonCafs.put("" + arTMP.get(ii).GetID(), "" + arTMP.get(ii).GetValue());
                    }
                }
                if (jsonCafs.length() > 0) {
                    sh.arData.add(new HttpData("PerformedByCafs", HttpData.DataType.DT_TEXT, "" + jsonCafs.toString()));
                }
                if (jsonCafIDs.length() > 0) {
                    sh.arData.add(new HttpData("PerformedByCafIDs", HttpData.DataType.DT_TEXT, "" + jsonCafIDs.toString()));
                }
            }

            // Area fields loaded by GetQuestions are sent with the audit's area ID.
            if (objServer.arAreaCafs != null && objServer.arAreaCafs.size() > 0) {
                JSONArray jarCafs = new JSONArray();
                for (int ii = 0; ii < objServer.arAreaCafs.size(); ii++) {
                    JSONObject jo = new JSONObject();
                    jo.put("AreaID", "" + objServer.GetActiveAudit(true).nRiskAreaId);
                    jo.put("CafID", "" + objServer.arAreaCafs.get(ii).GetID());
                    jo.put("Result", "" + objServer.arAreaCafs.get(ii).GetValue());
                    jarCafs.put(jo);
                }
                sh.arData.add(new HttpData("AreaCafs", HttpData.DataType.DT_TEXT, "" + jarCafs.toString()));
            }


            // IDs of the equipment tags scanned during the audit.
            if (objServer.GetActiveAudit(true).arTagEquipment != null && objServer.GetActiveAudit(true).arTagEquipment.size() > 0) {
                JSONArray jarNFCs = new JSONArray();
                for (int ii = 0; ii < objServer.GetActiveAudit(true).arTagEquipment.size(); ii++) {
                    jarNFCs.put(objServer.GetActiveAudit(true).arTagEquipment.get(ii).nTagID);
                }
                sh.arData.add(new HttpData("AuditNFCs", HttpData.DataType.DT_TEXT, "" + jarNFCs.toString()));
            }

            if (objServer.GetActiveClient().mapClientConfig.containsKey("add_text_to_sign") && objServer.GetActiveAudit(true).strSignedBy.length() > 0) {
                sh.arData.add(new HttpData("SignedBy", HttpData.DataType.DT_TEXT, objServer.GetActiveAudit(true).strSignedBy));
            }
            // GetAuditInfo reads SignedBy and LastSignComment back from CustomAuditResults when an
            // audit is shown.
            if(objServer.txtSelfSignedComment != null) {
                sh.arData.add(new HttpData("LastSignComment", HttpData.DataType.DT_TEXT, ""+objServer.txtSelfSignedComment.getText()));
            }

            // Negative IDs mean none and are left out.
            if (objServer.GetActiveAudit(true).nMultitargetID >= 0) {
                sh.arData.add(new HttpData("MultiTargetID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nMultitargetID));
            }
            if (objServer.GetActiveAudit(true).nRiskAreaId >= 0) {
                sh.arData.add(new HttpData("AuditAreaID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nRiskAreaId));
            }
            // AccompaniedBy goes only when the client has that option and nPerformedWith is 1.
            if (objServer.GetActiveClient().bHaveAccompaniedBy && objServer.GetActiveAudit(true).nPerformedWith == 1) {
                sh.arData.add(new HttpData("AccompaniedBy", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).strAccompaniedBy));
            }
            if (objServer.GetActiveAudit(true).nLocationsId > -1) {
                sh.arData.add(new HttpData("CustomAuditLocationID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nLocationsId));
            }
            if (objServer.GetActiveAudit(true).nLocationsFloorId > -1) {
                sh.arData.add(new HttpData("CustomAuditLocationFloorID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nLocationsFloorId));
            }

            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A saved start time string is preferred; otherwise calAuditStarted is formatted.
            if (objServer.strAuditStarted.length() > 0) {
                sh.arData.add(new HttpData("StartTime", HttpData.DataType.DT_TEXT, objServer.strAuditStarted));
            } else {
                sh.arData.add(new HttpData("StartTime", HttpData.DataType.DT_TEXT, "" + sdf2.format(objServer.calAuditStarted.getTime())));
            }
            //send custom date
            if (objServer.GetActiveClient().mapDailyAuditDate != null && objServer.GetActiveClient().mapDailyAuditDate.containsKey(objServer.GetActiveAudit(true).nMultitargetID)) {
                sh.arData.add(new HttpData("EndTime", HttpData.DataType.DT_TEXT, objServer.GetActiveClient().cafDate.GetValue()));
            } else if (objServer.GetActiveClient().cafDate != null && objServer.GetActiveObject().mapAuditConfig.containsKey("object_audit_custom_date")) {
                sh.arData.add(new HttpData("EndTime", HttpData.DataType.DT_TEXT, objServer.GetActiveClient().cafDate.GetValue()));
            } else {
                if (objServer.strAuditEnded.length() > 0) {
                    sh.arData.add(new HttpData("EndTime", HttpData.DataType.DT_TEXT, objServer.strAuditEnded));
                }
            }

            // Field parts are numbered from 1; with nTypeNewCafs 3 and two fields they are CAF-3-1
            // and CAF-3-2.
            for (int ii = 0, ii2 = 1; ii < objServer.GetActiveObject().arCafs.size(); ii++) {
                sh.arData.add(new HttpData("CAF-" + objServer.GetActiveObject().nTypeNewCafs + "-" + ii2, HttpData.DataType.DT_TEXT, "" + objServer.GetActiveObject().arCafs.get(ii).GetValue()));
                ii2++;
            }

            JSONArray jarAnswers = new JSONArray();
            JSONArray jarMarks = new JSONArray();
            for (QuestionGroup gg : objServer.GetActiveObject().arqGroups) {
                // Only active groups are sent. Each question carries its ID and answer code, plus
                // its group and child IDs for multi-level objects.
                if (gg.bIsActive) {
                    for (QuestionInfo qq : gg.arQuestion) {
                        JSONObject jo = new JSONObject();
                        if (objServer.GetActiveObject().bQuestionsMultiLevel) {
                            jo.put("QuestionGroupID", gg.nId);
                            jo.put("ChildID", gg.nGroupAreaId);
                        }
                        jo.put("QuestionID", qq.nId);
                        if (qq.IsTextQuestion()) {
                            jo.put("QuestionTextResult", qq.strAnswer);
                        }
                        jo.put("Code", qq.nAnswer);
                        if (qq.arQuestionCafs != null) {
                            JSONArray jarQuestionCafs = new JSONArray();
                            JSONArray jarQuestionCafsComments = new JSONArray();
                            for (int ii = 0; ii < qq.arQuestionCafs.size(); ii++) {
                                // Question fields whose value is 0 or empty are skipped.
                                if (qq.arQuestionCafs.get(ii).GetValue().compareTo("0")==0||qq.arQuestionCafs.get(ii).GetValue().compareTo("")==0){
                                    continue;
                                }
                                JSONObject jo_qcaf = new JSONObject();
                                JSONArray jarQLcaf = new JSONArray();
                                jo_qcaf.put("ID", qq.arQuestionCafs.get(ii).GetID());

                                // For oil checks, the value is an array of chosen item indexes,
                                // and the liters typed beside each item go in QuestionCafLiters.
                                if (qq.arQuestionCafs.get(ii).bOilCheck) {
                                    JSONArray jarValue = new JSONArray();

                                    for (int oo = 0; oo < qq.arQuestionCafs.get(ii).arAutoCompleteFields.size(); oo++) {
                                        jarValue.put(qq.arQuestionCafs.get(ii).GetAutoCompleteValueIndex(oo));
                                        jarQLcaf.put(qq.arQuestionCafs.get(ii).arEditOilFields.get(oo).getText().toString());
                                    }

                                    jo_qcaf.put("Value", jarValue);
                                } else {
                                    jo_qcaf.put("Value", qq.arQuestionCafs.get(ii).GetValue());
                                }

                                jarQuestionCafs.put(jo_qcaf);

                                JSONObject jo_qcaf_comment = new JSONObject();
                                if(qq.arQuestionCafs.get(ii).bHaveComments){
                                    jo_qcaf_comment.put("" + qq.arQuestionCafs.get(ii).GetID(),qq.arQuestionCafs.get(ii).GetCommentValue());
                                    jarQuestionCafsComments.put(jo_qcaf_comment);
                                }

                                if(jarQLcaf.length() > 0){
                                    jo_qcaf.put("QuestionCafLiters",jarQLcaf);
                                }
                            }
                            jo.put("QuestionCafs", jarQuestionCafs);
                            if(jarQuestionCafsComments.length() > 0){
                                jo.put("QuestionCafComment", jarQuestionCafsComments);
                            }
                        }

                        if (qq.Comment != null && qq.Comment.getText().length() > 0) {
                            jo.put("Comment", qq.Comment.getText());
                        }
                        if (qq.RemedialAction != null && qq.RemedialAction.getText().length() > 0) {
                            jo.put("RemedialAction", qq.RemedialAction.getText());
                        }
                        // The red-select choice is read only for answers at or below the
                        // configured border.
                        if (objServer.GetActiveObject().arRedSelect != null && objServer.GetActiveObject().arRedSelect.size() > 0 && qq.nAnswer <= objServer.GetActiveObject().nRedSelectRule) {
                            jo.put("EpsomRedSelect", qq.RedSelect.spinner.getSelectedItem().toString());
                        }

                        jarAnswers.put(jo);
                    }
                    // One mark per active group, formatted with two decimals.
                    JSONObject jo = new JSONObject();
                    jo.put("GroupID", "" + gg.nId);
                    jo.put("Mark", "" + String.format("%.2f", gg.dbMark));
                    if (objServer.GetActiveObject().bQuestionsMultiLevel) {
                        jo.put("ChildID", gg.nGroupAreaId);
                    }
                    jarMarks.put(jo);
                }
            }


            sh.arData.add(new HttpData("Answers", HttpData.DataType.DT_TEXT, "" + jarAnswers.toString()));
            sh.arData.add(new HttpData("AuditGroupsMark", HttpData.DataType.DT_TEXT, "" + jarMarks.toString()));

            if (objServer.arAdditionalTextFields != null) {
                JSONArray jarAdditionalArray = new JSONArray();
                int cnt = 1;
                for (EditText field : objServer.arAdditionalTextFields) {
                    JSONObject jo = new JSONObject();
                    // With copied groups, field k is tied to group k+1, so the first group has no
                    // additional field.
                    if (objServer.GetActiveClient().bHaveCopiedGroups) { //indicate that additional fields are group related
                        jo.put("GroupID", "" + objServer.GetActiveObject().arqGroups[cnt++].nId);
                    }
                    jo.put("AdditionalValue", field.getText().toString());
                    jarAdditionalArray.put(jo);
                }
                sh.arData.add(new HttpData("AdditionalInformation", HttpData.DataType.DT_TEXT, "" + jarAdditionalArray.toString()));
            }
            arPackets.add(sh);

        }catch (Exception ex) {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
        // Image and mail packets follow the start packet in the list, so they are saved after it.
        SendImages();

        try {
            // A failed save returns before ResetData, so the audit stays in memory.
            AuditFIFO.SaveToFile(arPackets, true);
        }catch (Exception ex){
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        // With the area-continuation setting, the target ID and tag are kept in Globals before
        // ResetData runs.
        if(objServer.GetActiveObject().mapAuditConfig.containsKey("continue_audit_with_other_area")){
            Globals.nMultitargetID = objServer.GetActiveAudit(true).nMultitargetID;
            Globals.tmpTagInfo = objServer.tagInfo;
        }

        objServer.ResetData();

        if(m_bResult) {
            // The request ID is raised only when everything succeeded, so the next audit gets a
            // new one.
            objServer.LastAuditRequestID++;
        }
    }

	//////////////////////////////////////////////////////////////////////////

	private void SendImages()
	{
		// send images
		for (int i = 0; i < objServer.arFilePhotImg.size(); i++)
		{
			try
			{
				// General audit photos go with Type 1, signatures with Type 2 and their Index,
				// question photos with Type 3, and question field photos with Type 4 and CAFID.
				// Each packet also lists its file.
				CommPacket pack = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, CommPacket.PacketType.PT_UNDEFINED);
				pack.arData.add(new HttpData("Type", HttpData.DataType.DT_TEXT, "1"));
				pack.arData.add(new HttpData("Picture", HttpData.DataType.DT_FILE, objServer.arFilePhotImg.get(i)));
				
				objServer.arFilePhotImg.get(i).getName();
				pack.arFilePhotImg.add(objServer.arFilePhotImg.get(i));
				arPackets.add(pack);
			}
			catch (Exception ex)
			{
				m_strResult = ex.getMessage();
				m_exLastException = ex;
				m_bResult = false;
				return;
			}

			m_bResult = true;

		}

		// signatures are not sent for object type flag 0x20
		if (objServer.mapFileSignImg != null && (objServer.GetActiveObject().nType & 0x20) != 0x20)
		{
			///////////// send auditor/auditee signatures
			try
			{
				for (Map.Entry<Integer, File> entry : objServer.mapFileSignImg.entrySet())
				{
					CommPacket pack = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, CommPacket.PacketType.PT_UNDEFINED);
					pack.arData.add(new HttpData("Type", HttpData.DataType.DT_TEXT, "2"));
					// The Index is the signature's key in mapFileSignImg.
					pack.arData.add(new HttpData("Index", HttpData.DataType.DT_TEXT, entry.getKey() + ""));
					pack.arData.add(new HttpData("Picture", HttpData.DataType.DT_FILE, entry.getValue()));

					entry.getValue().getName();
					pack.arFilePhotImg.add(entry.getValue());
					arPackets.add(pack);
				}
			}
			catch (Exception ex)
			{
				m_strResult = ex.getMessage();
				m_exLastException = ex;
				m_bResult = false;
				return;
			}

			m_bResult = true;

		}

		// send the questions images
		QuestionGroup qgTemp;
		QuestionInfo qiTemp;

		for (int nGr = 0; nGr < objServer.GetActiveObject().arqGroups.length; nGr++)
		{
			qgTemp = objServer.GetActiveObject().arqGroups[nGr];
			for (int nQ = 0; nQ < qgTemp.arQuestion.length; nQ++)
			{
				qiTemp = qgTemp.arQuestion[nQ];
				if (qiTemp.arQuestionImages != null)
				{
					for (int nCurImg = 0; nCurImg < qiTemp.arQuestionImages.size(); nCurImg++)
					{

						try
						{
							CommPacket pack = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, CommPacket.PacketType.PT_UNDEFINED);
							// Multi-level objects also name the group and child for each photo.
							if (objServer.GetActiveObject().bQuestionsMultiLevel)
							{
								pack.arData.add(new HttpData("GroupID", HttpData.DataType.DT_TEXT, qgTemp.nId + ""));
								pack.arData.add(new HttpData("ChildID", HttpData.DataType.DT_TEXT, qgTemp.nGroupAreaId + ""));
							}
							pack.arData.add(new HttpData("QuestionID", HttpData.DataType.DT_TEXT, qiTemp.nId + ""));
							pack.arData.add(new HttpData("Type", HttpData.DataType.DT_TEXT, "3"));
							pack.arData.add(new HttpData("Picture", HttpData.DataType.DT_FILE, qiTemp.arQuestionImages.get(nCurImg)));
							
							qiTemp.arQuestionImages.get(nCurImg).getName();
							pack.arFilePhotImg.add(qiTemp.arQuestionImages.get(nCurImg));
							arPackets.add(pack);
						}
						catch (Exception ex)
						{
							m_strResult = ex.getMessage();
							m_exLastException = ex;
							m_bResult = false;
							return;
						}
					}
					// Lists are set to null once packed, so the photos are not queued twice.
					qiTemp.arQuestionImages = null;
				}

				for (int cc = 0; cc < qiTemp.arQuestionCafs.size(); cc++)
				{
					CustomAuditField caf = qiTemp.arQuestionCafs.get(cc);
					if (caf.arFilePhotImg != null && caf.arFilePhotImg.size() > 0)
					{
						for (int nCurImg = 0; nCurImg < caf.arFilePhotImg.size(); nCurImg++)
						{
							try
							{
								CommPacket pack = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, CommPacket.PacketType.PT_UNDEFINED);
								if (objServer.GetActiveObject().bQuestionsMultiLevel)
								{
									pack.arData.add(new HttpData("GroupID", HttpData.DataType.DT_TEXT, qgTemp.nId + ""));
									pack.arData.add(new HttpData("ChildID", HttpData.DataType.DT_TEXT, qgTemp.nGroupAreaId + ""));
								}
								pack.arData.add(new HttpData("QuestionID", HttpData.DataType.DT_TEXT, qiTemp.nId + ""));
								pack.arData.add(new HttpData("CAFID", HttpData.DataType.DT_TEXT, caf.GetID() + ""));
								pack.arData.add(new HttpData("Type", HttpData.DataType.DT_TEXT, "4"));
								pack.arData.add(new HttpData("Picture", HttpData.DataType.DT_FILE, caf.arFilePhotImg.get(nCurImg)));

								pack.arFilePhotImg.add(caf.arFilePhotImg.get(nCurImg));
								arPackets.add(pack);
							}
							catch (Exception ex)
							{
								m_strResult = ex.getMessage();
								m_exLastException = ex;
								m_bResult = false;
								return;
							}									
						}
						caf.arFilePhotImg = null;
					}
				}
			}			
		}
		
		// send request for sending mails
		try
		{
			// After all images, one packet asks for the automatic mails.
			CommPacket pack1 = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_AUTO_MAILS, CommPacket.PacketType.PT_UNDEFINED);
			pack1.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, objServer.nUserId + ""));
			arPackets.add(pack1);
		}
		catch (Exception e)
		{
		}
		try
		{
			// The audit-to-mail packet is added only when an address was entered.
			if (objServer.strEmailToSend.length() == 0)
			{
				return;
			}
			CommPacket pack1 = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_AUDIT_TO_MAIL, CommPacket.PacketType.PT_UNDEFINED);
			pack1.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, objServer.nUserId + ""));
			pack1.arData.add(new HttpData("Mail", HttpData.DataType.DT_TEXT, objServer.strEmailToSend));
			arPackets.add(pack1);
		}
		catch (Exception e)
		{
		}
	}

	//////////////////////////////////////////////////////////////////////////
	
	private void GetQuestions(boolean bIsForGroups, boolean bIsForNestedLoop)
	{
		// Two phases: fetch the group list, then fetch questions for each group. bIsForGroups
		// picks the endpoints and ID fields, and bIsForNestedLoop allows appending to the existing
		// groups.
		String strWebServer;

		try
		{
			// Object groups are used when an audit starts, and the groups of an existing audit
			// when one is shown.
			if (bIsForGroups == true)
			{
				strWebServer = CommonURLs.URL_GET_GROUPS;
			}
			else
			{
				strWebServer = CommonURLs.URL_GET_GROUPS_FOR_AUDIT;
			}
			
			MultipartEntityBuilder params;
			params = MultipartEntityBuilder.create();
			try
			{
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) Globals.activity.getSystemService(MainActivity.ACTIVITY_SERVICE);
				activityManager.getMemoryInfo(mi);
				// Memory figures are computed as at login. With 150 MB free, or 40 MB of heap
				// left, they are attached.
				double availableMegs = mi.availMem / 1048576L;
				
				long MEGABYTE = 1024L * 1024L;
				Runtime runtime = Runtime.getRuntime();

				long usedMemInMB=(runtime.totalMemory() - runtime.freeMemory()) / MEGABYTE;
				long maxHeapSizeInMB=runtime.maxMemory() / MEGABYTE;
				long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;

				JSONObject androidmeta = new JSONObject();
				androidmeta.put("UserID", "" + objServer.nUserId);
				androidmeta.put("AndroidID", "" + objServer.AndroidID);
				androidmeta.put("FreeRAM", availableMegs);
				androidmeta.put("TotalRAM", (double) (mi.totalMem / 1048576L));
				androidmeta.put("availHeap", (double) availHeapSizeInMB);

				// memory info is only reported when the device is low on memory
				if(availableMegs < 200 || availHeapSizeInMB < 64)
				{
					params.addTextBody("Android_Meta", androidmeta.toString());
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

			// Groups are found by ObjectID, or by AuditID for an existing audit.
			if (bIsForGroups == true)	// groups IDs
				params.addTextBody("ObjectID", objServer.GetActiveObject().nId + "");
			else	// questions IDs
				params.addTextBody("AuditID", objServer.GetActiveAudit(bIsForGroups).nId + "");

			// For multi-level objects of clients with multi targets, the groups are narrowed to
			// the audit's risk area. pre-audit-location-choose sends the chosen location as
			// ChildID.
			if (objServer.GetActiveObject().bQuestionsMultiLevel == true && bIsForGroups == true && objServer.GetActiveClient().bHaveMultiTargets == true)
			{
				params.addTextBody("ChildID", objServer.GetActiveAudit(bIsForGroups).nRiskAreaId + "");
			}
			
			if (objServer.GetActiveObject().mapAuditConfig.containsKey("pre-audit-location-choose") == true && bIsForGroups == true)
			{
				params.addTextBody("ChildID", objServer.GetActiveAudit(bIsForGroups).nLocationsId + "");
			}
			
			params.addTextBody("UserID", objServer.nUserId + "");
			
			JSONObject jsonResult = DoHttpPostEx(strWebServer, params);
			if(jsonResult == null)
			{
				return;
			}
			JSONArray arrJsonGroups = jsonResult.getJSONArray("Data");
			// An empty LocationsToShow ends the load with error type 2 and a message.
			if(jsonResult.has("LocationsToShow"))
			{
				JSONArray arrJson = jsonResult.getJSONArray("LocationsToShow");
				objServer.arLocationIDsToShow = new ArrayList<>();
				
				if (arrJson.length() == 0)
				{
					m_nLastError = 2;
					m_strResult = "No Locations to audit.";
					return;						
				}
				
				for (int i=0; i<arrJson.length(); i++)
				{
					objServer.arLocationIDsToShow.add(arrJson.getJSONObject(i).getInt("ID"));
				}				
			}
			if(jsonResult.has("SublocationsToShow"))
			{
				JSONArray arrJson = jsonResult.getJSONArray("SublocationsToShow");
				objServer.arSubLocationIDsToShow = new ArrayList<>();
				
				for (int i=0; i<arrJson.length(); i++)
				{
					objServer.arSubLocationIDsToShow.add(arrJson.getJSONObject(i).getInt("ID"));
				}				
			}
			// Area fields are replaced on every load, or emptied when absent, so SendAudit never
			// sends old ones.
			if(jsonResult.has("AreaCafs"))
			{
				JSONArray arrJson = jsonResult.getJSONArray("AreaCafs");
				objServer.arAreaCafs = new ArrayList<>();
				
				for (int i=0; i<arrJson.length(); i++)
				{
					objServer.arAreaCafs.add(CustomAuditField.CustomAuditFieldFromJson(arrJson.getJSONObject(i)));
				}				
			}
			else
			{
				objServer.arAreaCafs = new ArrayList<>();
			}
			int nMaxGr = 0;
			// With 4 groups loaded and 2 new ones, the array grows to 6 and the new groups fill
			// positions 4 and 5. nAddedAreaStartGroup becomes 4.
			if (bIsForNestedLoop && objServer.GetActiveObject().arqGroups != null && (objServer.GetActiveObject().mapCustomLocation == null || objServer.GetActiveObject().bQuestionsMultiLevel == false))
			{
				// new groups are appended after the existing ones
				nMaxGr = objServer.GetActiveObject().arqGroups.length;				
				objServer.nAddedAreaStartGroup = nMaxGr;
				objServer.GetActiveObject().arqGroups = Arrays.copyOf(objServer.GetActiveObject().arqGroups, objServer.GetActiveObject().arqGroups.length + arrJsonGroups.length());				
			}
			else
			{
				objServer.GetActiveObject().arqGroups = new QuestionGroup[arrJsonGroups.length()];
			}
			// nCurQG walks the array from the first new slot, while i walks the answer from 0.
			for (int nCurQG = nMaxGr, i = 0; nCurQG < objServer.GetActiveObject().arqGroups.length; nCurQG++, i++)
			{
				JSONObject qGroupJson = arrJsonGroups.getJSONObject(i);
				objServer.GetActiveObject().arqGroups[nCurQG] = new QuestionGroup();
				objServer.GetActiveObject().arqGroups[nCurQG].strName = qGroupJson.getString("Name");
				// Audit groups carry their ID as QuestionGroupID, and object groups as ID.
				if (bIsForGroups == false)
				{
					objServer.GetActiveObject().arqGroups[nCurQG].nId = qGroupJson.getInt("QuestionGroupID");
				}
				else
				{
					objServer.GetActiveObject().arqGroups[nCurQG].nId = qGroupJson.getInt("ID");					
				}
				
				if (qGroupJson.has("Weight") && qGroupJson.isNull("Weight") == false)
				{
					objServer.GetActiveObject().arqGroups[nCurQG].groupIntensity = (float)qGroupJson.getDouble("Weight");
				}


				// Object groups take their area from the audit: the risk area for multi-target
				// clients, the location otherwise. Audit groups read ChildID from the answer.
				if (objServer.GetActiveObject().bQuestionsMultiLevel == true && bIsForGroups == true)
				{
					if (objServer.GetActiveClient().bHaveMultiTargets == true)
					{
						objServer.GetActiveObject().arqGroups[nCurQG].nGroupAreaId = objServer.GetActiveAudit(bIsForGroups).nRiskAreaId;
					}
					else
					{
						objServer.GetActiveObject().arqGroups[nCurQG].nGroupAreaId = objServer.GetActiveAudit(bIsForGroups).nLocationsId;
					}
				}
				else if (objServer.GetActiveObject().bQuestionsMultiLevel == true && bIsForGroups == false)
				{
					objServer.GetActiveObject().arqGroups[nCurQG].nGroupAreaId = qGroupJson.getInt("ChildID");
				}
				
				// Each group gets a unique view ID.
				objServer.GetActiveObject().arqGroups[nCurQG].nUniqueID = MainActivity.generateViewId();

				// With copied groups, only the first group starts active.
				if(objServer.GetActiveClient().bHaveCopiedGroups)
				{
					objServer.GetActiveObject().arqGroups[nCurQG].bIsActive = false;
				}
				else
				{
					objServer.GetActiveObject().arqGroups[nCurQG].bIsActive = true;
				}
			}
			
			if (objServer.GetActiveObject().arqGroups.length > 0)
			{
				objServer.GetActiveObject().arqGroups[0].bIsActive = true;
			}
			// With copied groups, one group counts as active. Groups after the audit's previous
			// active count are marked as not active before.
			if(objServer.GetActiveClient().bHaveCopiedGroups)
			{
				objServer.GetActiveObject().nActiveGroups = 1;
				
				try
				{
					int nStart = objServer.GetActiveAudit(false).nActiveGroups;
					for (int i = nStart; i < objServer.GetActiveObject().arqGroups.length; i++)
					{
						objServer.GetActiveObject().arqGroups[i].bIsActiveOld = false;
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			// Questions are requested only for the new groups.
			for (int nCurQG = nMaxGr; nCurQG < objServer.GetActiveObject().arqGroups.length; nCurQG++)
			{
				if (bIsForGroups == true)	// groups IDs
				{
					strWebServer = CommonURLs.URL_GET_QUESTIONS;					
				}
				else
				{
					strWebServer = CommonURLs.URL_GET_QUESTIONS_FOR_AUDIT;
				}
				
				params = MultipartEntityBuilder.create();
				params.addTextBody("QuestionGroupID", "" + objServer.GetActiveObject().arqGroups[nCurQG].nId);

				if (bIsForGroups == false)	// questions IDs
					params.addTextBody("AuditID", objServer.GetActiveAudit(bIsForGroups).nId + "");
				
				params.addTextBody("UserID", "" + objServer.nUserId);

				if (objServer.GetActiveObject().bQuestionsMultiLevel == true)
				{
					params.addTextBody("ChildID", objServer.GetActiveObject().arqGroups[nCurQG].nGroupAreaId + "");
				}
				
				if (objServer.GetActiveObject().mapAuditConfig.containsKey("pre-audit-location-choose") == true && bIsForGroups == true)
				{
					params.addTextBody("ChildID", objServer.GetActiveAudit(bIsForGroups).nLocationsId + "");
				}

				jsonResult = DoHttpPostEx(strWebServer, params);
				if(jsonResult == null)
				{
					return;
				}

				JSONArray arrJson = jsonResult.getJSONArray("Data");
				// The question array is replaced for each group.
				objServer.GetActiveObject().arqGroups[nCurQG].arQuestion = new QuestionInfo[arrJson.length()];
				
				for (int nCurQI = 0, i = 0; nCurQI < objServer.GetActiveObject().arqGroups[nCurQG].arQuestion.length; nCurQI++, i++)
				{
					JSONObject qInfoJson = arrJson.getJSONObject(i);
					objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI] = new QuestionInfo();
					objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].strText = qInfoJson.getString("Text");
					objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].nId = qInfoJson.getInt("ID");
					objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].nUniqueID = MainActivity.generateViewId();
					if (qInfoJson.has("lock"))
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].LockOnAnswer = qInfoJson.getInt("lock");
					}
					if (qInfoJson.has("DefaultAnswerCode"))
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].DefaultAnswerCode = qInfoJson.getInt("DefaultAnswerCode");						
					}
					// A nonzero AnswerTypeID sets the question's own answer type; otherwise the
					// object's type applies. nAnswerTypeQuestion is the type's ordinal plus one.
					if (qInfoJson.has("AnswerTypeID") && qInfoJson.getInt("AnswerTypeID") != 0)
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].eAnswerTypeQuestion = GetAnswerTypeByNumber(qInfoJson.getInt("AnswerTypeID"));
					}
					else
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].eAnswerTypeQuestion = objServer.GetActiveObject().eAnswerType;						
					}
					objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].nAnswerTypeQuestion = objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].eAnswerTypeQuestion.ordinal() + 1;
										
					if (qInfoJson.has("StaticInfo"))
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].arStaticText = new ArrayList<>();
						
						JSONArray arrStaticsJson = qInfoJson.getJSONArray("StaticInfo");
						for (int sI = 0; sI < arrStaticsJson.length(); sI++)
						{
							// Static info lines read Text : Value.
							String str = arrStaticsJson.getJSONObject(sI).getString("Text") + " : " + arrStaticsJson.getJSONObject(sI).getString("Value");
							objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].arStaticText.add(str);
						}
					}
					
					if (qInfoJson.has("Cafs"))
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].FillCafs(qInfoJson.getJSONArray("Cafs"));
					}
					
					if (qInfoJson.has("QuestionConfigs"))
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].LoadQuestionConfigs(qInfoJson.getJSONArray("QuestionConfigs"));
					}
					
					// For object questions, each answer code's intensity is stored at code-1.
					// maxIntensity is the largest value whose code is not N/A: codes 1 to 4 with
					// values 0, 1, 2, 3 and N/A as 4 give 2. Codes must run from 1 to the number
					// of intensities.
					if (bIsForGroups == true && objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].IsTextQuestion() == false)
					{
						JSONArray arrJsonIntensities = qInfoJson.getJSONArray("Intensities");
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].maxIntensity = 0;
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].arIntensities = new float[arrJsonIntensities.length()];
						
						for (int nCurIntens = 0; nCurIntens < arrJsonIntensities.length(); nCurIntens++)
						{
							JSONObject intensJson = arrJsonIntensities.getJSONObject(nCurIntens);
							int nCode = intensJson.getInt("Code");
							objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].arIntensities[nCode-1] = (float) intensJson.getDouble("Value");
							// the N/A answer does not count towards the maximum intensity
							if (ObjectInfo.GetNAAnswerNumber(objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].eAnswerTypeQuestion) != nCode && objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].maxIntensity < objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].arIntensities[nCode-1])
							{
								objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].maxIntensity = objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].arIntensities[nCode-1];
							}
						}
					}
					else if (objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].IsTextQuestion() == false)
					{
						// Audit questions take their maximum intensity from the server.
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].maxIntensity = (float) qInfoJson.getDouble("MaxIntensity");
					}
				}
			}
		}
		catch (Exception ex)
		{

			ex.printStackTrace();
			m_strResult = ex.getMessage();
			m_exLastException = ex;
			m_bResult = false;
			return;
		}

		m_bResult = true;
		
		// Clients with show_audits_on_create also load the object's recent audits, and that call
		// sets m_bResult again.
		if (bIsForGroups == true && objServer.GetActiveClient().bHaveSantanderFunctionallity == true)
		{
			SantanderLastMonthsAuditInfo();
		}
	}

    /**
     * Builds the auditor filter from the customer's ROM list, headed by an entry under ID 0.
     * Choosing an auditor clears the object type, region and auditor-location filters. On failure
     * the ROM map becomes null.
     */
    private void GetROMSFilter()
    {
        try {
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_ROMS_FILTER  , httpEntityBuilder);
            if (jo == null)
                return;

            objServer.mapROMsFilter = new TwoWayHashmap<Integer, String>();
            objServer.mapROMsFilter.put(0, "--- ROMs ---");
            JSONArray jr = jo.getJSONArray("Data");
            for (int i = 0; i < jr.length(); i++) {
                objServer.mapROMsFilter.put(Integer.parseInt(jr.getJSONObject(i).getString("UserID")), jr.getJSONObject(i).getString("User"));
            }
            if (objServer.mapROMsFilter != null){
                DashboardFilter filter = new DashboardFilter(objServer, "auditorFilter", "", false, 0);
                filter.SetValues(objServer.mapROMsFilter);
                filter.isStringValueType = false;
                filter.arFiltersToReset.add("ObjectType");
                filter.arFiltersToReset.add("Region");
                filter.arFiltersToReset.add("auditorLocationFilter");
                objServer.filters.add(filter); }


        } catch (Exception e) {
            objServer.mapROMsFilter = null;
        }
    }

    /**
     * Prepares dashboard filters before the reports load. Most steps run only while bInitDashboard
     * is set, and it is cleared at the end, so they run once until something sets it again.
     */
    private void GetDashFilters(){

        if (objServer.mapReportFilters == null && objServer.bInitDashboard)
            objServer.mapReportFilters = new HashMap<Integer, ArrayList<DashboardFilter>>();

        if (objServer.GetActiveClient().bSantanderDashboard) {
            // The first branch fetches question, region and auditor filters while no auditor list
            // exists. The second refreshes the chosen auditor's locations once the list exists.
            if (objServer.GetFilterValueByName("auditorFilter") == "" && objServer.mapROMsFilter == null) {
                GetObjectQuestions();
                GetCustomerRegions();
                GetROMSFilter();
            } else if (objServer.GetFilterValueByName("auditorFilter") != "" && objServer.mapROMsFilter != null) {
                GetLocationsByROM();
            }
        }
        else if (objServer.GetActiveClient().bLoydsDashboard){
            // With a manager line chosen, the manager and manager-location filters are refreshed.
            if (objServer.GetFilterValueByName("ManagerLineFilter") != "") {
                GetLoydsManagers();
                GetLoydsManagerLocations();
            } }

        else if (objServer.GetActiveClient().bNetworkRailDashboard && objServer.bInitDashboard) {
            GetObjectQuestions();
        }

        // The cleaning-level filter is built from the client's options, is always sent, and starts
        // on the first option.
        if(objServer.GetActiveClient().mapClientConfig.containsKey("custom-average-per-location-location-dash") && objServer.bInitDashboard) {
            if (objServer.GetActiveClient().mapCleaningLevelFilter != null) {
                ArrayList<DashboardFilter> arFilters = new ArrayList<DashboardFilter>();
                DashboardFilter filter = new DashboardFilter(objServer, "CustomAveragePerLocationLocationFilter", "", false, 0);
                filter.SetValues(objServer.GetActiveClient().mapCleaningLevelFilter);
                filter.bAlwaysPresent = true;
                filter.SetDefaultSelected(0);
                arFilters.add(filter);
                objServer.mapReportFilters.put(17000, arFilters);
            }
        }

        if (objServer.GetActiveClient().mapClientConfig.containsKey("all_surveys_detailed_results") && objServer.bInitDashboard) {
            GetSurveys();
        }

        // Date periods are loaded on the first load only.
        if (objServer.bInitDashboard)
            GetDatePeriods();

        objServer.bInitDashboard = false;


    }






    /**
     * Builds the Region filter from the customer's regions, with a header at index 0, only when at
     * least one region came back. Changing it clears the type and auditor filters.
     */
    private void GetCustomerRegions()
    {
        try {
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_CUSTOMER_REGIONS  , httpEntityBuilder);
            if (jo == null)
                return;

            ArrayList<String> arRegions = new ArrayList<String>();
            JSONArray jr = jo.getJSONArray("Data");
            for (int i = 0; i < jr.length(); i++) {
                arRegions.add(jr.getString(i));
            }

            if (arRegions.size() > 0) {
                arRegions.add(0, "--- " + m_activity.getString(R.string.RegionAndDivision) + " ---");
                DashboardFilter filter = new DashboardFilter(objServer, "Region", "", false, 0);
                filter.SetValues(arRegions);
                filter.isStringValueType = true;
                filter.arFiltersToReset.add("ObjectType");
                filter.arFiltersToReset.add("auditorFilter");
                filter.arFiltersToReset.add("auditorLocationFilter");
                objServer.filters.add(filter);
            }


        } catch (Exception e) {
            objServer.mapROMsFilter = null;
        }
    }

    /**
     * Builds the survey filter for report 18000 with an All entry under -1; it is always sent,
     * with index 0 selected.
     */
    private void GetSurveys()
    {



        try {
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_CUSTOMER_SURVEYS  , httpEntityBuilder);
            if (jo == null)
                return;

            TwoWayHashmap<Integer, String> mapSurveys = new TwoWayHashmap<Integer, String>();
            mapSurveys.put(-1, "All");

            JSONArray jr = jo.getJSONArray("Data");
            for (int i = 0; i < jr.length(); i++) {
                mapSurveys.put(Integer.parseInt(jr.getJSONObject(i).getString("ID")), jr.getJSONObject(i).getString("Name"));
            }

            ArrayList<DashboardFilter> arFilters = new ArrayList<DashboardFilter>();
            DashboardFilter filter = new DashboardFilter(objServer, "SelectedSurvey", "", false, 0);
            filter.SetValues(mapSurveys);
            filter.bAlwaysPresent = true;
            filter.SetDefaultSelected(0);
            arFilters.add(filter);
            objServer.mapReportFilters.put(18000, arFilters);


        } catch (Exception e) {

        }


    }

    /**
     * Fills the managers of the chosen line into ManagerFilter, headed by an entry under ID 0. An
     * existing filter gets the new values in place; a new one is added once, with a rule that
     * clears the location filter.
     */
    private void GetLoydsManagers()
    {
        try {
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            httpEntityBuilder.addTextBody("Line", objServer.GetFilterValueByName("ManagerLineFilter"));
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_MANAGERS_FILTER  , httpEntityBuilder);
            if (jo == null)
                return;

            TwoWayHashmap<Integer, String> mapManagers = new TwoWayHashmap<Integer, String>();
            mapManagers.put(0, "--- Managers ---");
            JSONArray jr = jo.getJSONArray("Data");
            for (int i = 0; i < jr.length(); i++) {
                mapManagers.put(Integer.parseInt(jr.getJSONObject(i).getString("UserID")), jr.getJSONObject(i).getString("user"));
            }

            DashboardFilter filter = objServer.GetFilterByName("ManagerFilter");
            if (filter == null)
                filter = new DashboardFilter(objServer, "ManagerFilter", "", false, 0);

            filter.SetValues(mapManagers);
            filter.isStringValueType = false;
            if (objServer.GetFilterByName("ManagerFilter") == null){
                filter.arFiltersToReset.add("ManagerLocationsFilter");
                objServer.filters.add(filter);}


        } catch (Exception e) {

        }
    }

    /**
     * Fills the chosen manager's locations into ManagerLocationsFilter, in the same way.
     */
    private void GetLoydsManagerLocations()
    {
        try {
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            httpEntityBuilder.addTextBody("Line", objServer.GetFilterValueByName("ManagerLineFilter"));
            httpEntityBuilder.addTextBody("UserID", objServer.GetFilterValueByName("ManagerFilter"));
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_MANAGER_LOCATIONS_FILTER  , httpEntityBuilder);
            if (jo == null)
                return;

            TwoWayHashmap<Integer, String> mapLocations = new TwoWayHashmap<Integer, String>();
            mapLocations.put(0, "--- Manager Locations ---");
            JSONArray jr = jo.getJSONArray("Data");
            for (int i = 0; i < jr.length(); i++) {
                mapLocations.put(Integer.parseInt(jr.getJSONObject(i).getString("ID")), jr.getJSONObject(i).getString("Value"));
            }

            DashboardFilter filter = objServer.GetFilterByName("ManagerLocationsFilter");
            if (filter == null)
                filter = new DashboardFilter(objServer, "ManagerLocationsFilter", "", false, 0);

            filter.SetValues(mapLocations);
            filter.isStringValueType = false;
            if (objServer.GetFilterByName("ManagerLocationsFilter") == null)
                objServer.filters.add(filter);


        } catch (Exception e) {

        }
    }


    /**
     * Builds report 11000's filters: from and to month, both on the current month, and a question
     * list from the client's first object. Clients with questions_dash see only questions whose
     * group is configured.
     */
    private void GetObjectQuestions()
    {
        try {
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("ObjectID", "" + objServer.GetActiveClient().arObjects[0].nId);
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_OBJECT_QUESTIONS  , httpEntityBuilder);
            if (jo == null)
                return;

            TwoWayHashmap<Integer, String> mapQuestions = new TwoWayHashmap<Integer, String>();

            JSONArray jr = jo.getJSONArray("Data");
            for (int i = 0; i < jr.length(); i++) {
                if(objServer.GetActiveClient().bNetworkRailDashboard){
                    // only questions from the configured groups are offered
                    int nGroupID = Integer.parseInt(jr.getJSONObject(i).getString("QuestionGroupID"));
                    for(int k = 0 ; k < objServer.GetActiveClient().arGroupIdsDashFilter.length ; k++ ){
                        if(nGroupID == objServer.GetActiveClient().arGroupIdsDashFilter[k] )
                            mapQuestions.put(Integer.parseInt(jr.getJSONObject(i).getString("ID"))
                                    , jr.getJSONObject(i).getString("Text"));
                    }


                }
                else
                    mapQuestions.put(Integer.parseInt(jr.getJSONObject(i).getString("ID")), jr.getJSONObject(i).getString("Text"));
            }

            List<String> arDates = new ArrayList<String>();
            ArrayList<String> arYears = new ArrayList<String>();
            Calendar cal = Calendar.getInstance();
            int nCurrentYear = cal.get(Calendar.YEAR);

            arDates.add(m_activity.getString(R.string.Month1));
            arDates.add(m_activity.getString(R.string.Month2));
            arDates.add(m_activity.getString(R.string.Month3));
            arDates.add(m_activity.getString(R.string.Month4));
            arDates.add(m_activity.getString(R.string.Month5));
            arDates.add(m_activity.getString(R.string.Month6));
            arDates.add(m_activity.getString(R.string.Month7));
            arDates.add(m_activity.getString(R.string.Month8));
            arDates.add(m_activity.getString(R.string.Month9));
            arDates.add(m_activity.getString(R.string.Month10));
            arDates.add(m_activity.getString(R.string.Month11));
            arDates.add(m_activity.getString(R.string.Month12));

            if (objServer.mapReportFilters == null)
                objServer.mapReportFilters = new HashMap<Integer, ArrayList<DashboardFilter>>();

            ArrayList<DashboardFilter> arFilters = new ArrayList<DashboardFilter>();
            DashboardFilter filter = new DashboardFilter(Globals.activity.objServer, "FromMonth", "", true, 1);
            filter.SetValues(arDates);
            filter.bAlwaysPresent = true;
            // Calendar.MONTH counts from 0, matching the index of the month list.
            filter.SetDefaultSelected(cal.get(Calendar.MONTH));
            arFilters.add(filter);

            filter = new DashboardFilter(Globals.activity.objServer, "ToMonth", "", true, 1);
            filter.SetValues(arDates);
            filter.bAlwaysPresent = true;
            filter.SetDefaultSelected(cal.get(Calendar.MONTH));
            arFilters.add(filter);

            filter = new DashboardFilter(objServer, "QuestionID", "", false, 0);
            filter.SetValues(mapQuestions);
            filter.bAlwaysPresent = true;
            filter.SetDefaultSelected(0);
            arFilters.add(filter);
            objServer.mapReportFilters.put(11000, arFilters);





        } catch (Exception e) {

        }




    }



    /**
     * Refreshes the auditor-location filter with the chosen auditor's locations, headed by an
     * entry under ID 0. The filter is updated in place when it exists, and on failure the map
     * becomes null.
     */
    private void GetLocationsByROM()
    {
        try {
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            httpEntityBuilder.addTextBody("RomID", objServer.GetFilterValueByName("auditorFilter"));
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_ROMS_LOCATIONS_FILTER  , httpEntityBuilder);
            if (jo == null)
                return;

            objServer.mapROMLocationsFilter = new TwoWayHashmap<Integer, String>();
            objServer.mapROMLocationsFilter.put(0, "--- Branch Name ---");
            JSONArray jr = jo.getJSONArray("Data");
            for (int i = 0; i < jr.length(); i++) {
                objServer.mapROMLocationsFilter.put(Integer.parseInt(jr.getJSONObject(i).getString("ID")), jr.getJSONObject(i).getString("Value"));
            }
            if (objServer.mapROMLocationsFilter != null) {
                if (objServer.DoesFilterExists("auditorLocationFilter")){
                    objServer.filters.get(objServer.GetFilterPosition("auditorLocationFilter")).SetValues(objServer.mapROMLocationsFilter);
                }
                else{
                    DashboardFilter filter = new DashboardFilter(objServer, "auditorLocationFilter", "", false, 0);
                    filter.SetValues(objServer.mapROMLocationsFilter);
                    filter.isStringValueType = false;
                    objServer.filters.add(filter);
                }

            }


        } catch (Exception e) {
            objServer.mapROMLocationsFilter = null;
        }
    }



    /**
     * Loads the customer's date periods. When any exist, a DatePeriodID filter goes first in the
     * list in place of the Month and Year filters.
     */
    private void GetDatePeriods(){
        try{
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_DATE_PERIODS  , httpEntityBuilder);
            if(jo == null)
                return;

            objServer.arDatePeriods = new ArrayList<DatePeriodInfo>();
            JSONArray jr = jo.getJSONArray("Data");
            for(int i = 0 ; i < jr.length() ; i ++){

                DatePeriodInfo dateInfo = new DatePeriodInfo();
                dateInfo.strBeginDate = jr.getJSONObject(i).getString("BeginDate");
                dateInfo.strEndDate = jr.getJSONObject(i).getString("EndDate");
                dateInfo.strName = jr.getJSONObject(i).getString("Name");
                dateInfo.nId = jr.getJSONObject(i).getInt("ID");
                objServer.arDatePeriods.add(dateInfo);
                objServer.bHaveDatePeriods = true;
            }

            // The default period is chosen only once: the one that contains now, strictly between
            // its begin and end, or else index 0. With one period it is 0. With three periods and
            // now inside the second, index 1 is chosen.
            if(objServer.nDatePeriod == -1) {
                objServer.nDatePeriod = 0;
                if(objServer.arDatePeriods.size() > 1) {
                    Date currentDate = Calendar.getInstance().getTime();
                    for(int i = 0 ; i < objServer.arDatePeriods.size(); i++){
                        Date beginDate = ConvertToDate(objServer.arDatePeriods.get(i).strBeginDate);
                        Date endDate = ConvertToDate(objServer.arDatePeriods.get(i).strEndDate);
                        if(currentDate.after(beginDate) && currentDate.before(endDate)){
                            objServer.nDatePeriod = i;
                            break;
                        }
                    }
                }
            }

            if(objServer.arDatePeriods.size() > 0 ){
                DashboardFilter filter = new DashboardFilter(objServer, "DatePeriodID", m_activity.getString(R.string.DashMonth), false, 0);
                TwoWayHashmap<Integer,String> mapPeriods = new TwoWayHashmap<Integer, String>();
                for(int i = 0 ; i < objServer.arDatePeriods.size(); i++){
                    mapPeriods.put( objServer.arDatePeriods.get(i).nId, objServer.arDatePeriods.get(i).strName);
                }
                filter.SetValues(mapPeriods);
                filter.bAlwaysPresent = true;
                filter.SetDefaultSelected(objServer.nDatePeriod);
                // Inserted at the front, so the period filter comes first.
                objServer.filters.add(0, filter);
                // Removing a filter that is absent does nothing.
                objServer.filters.remove(objServer.GetFilterByName("Month"));
                objServer.filters.remove(objServer.GetFilterByName("Year"));
            }

        }
        catch(Exception e){
            objServer.bHaveDatePeriods = false;
        }
    }

    /**
     * Parses year-month-day dates and returns the current time when parsing fails.
     */
    private Date ConvertToDate(String strDate){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        try {
            date = format.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }


    /**
     * Asks for a PDF link for the current audit and stores the returned URL on objServer.
     */
    private void GetPdf()
    {
        try {

            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("AuditID", "" + objServer.GetActiveAudit(false).nId);
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_VODAFONE_PDF  , httpEntityBuilder);
            if (jo == null)
                return;

            objServer.strVodafonePdfUrl = jo.getString("Data");
        } catch (Exception e) {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

    /**
     * Loads the current audit's answers into its questions and recomputes currMark as the sum of
     * answer codes. It also reads signatures, equipment tags, group scores and image URLs, then
     * calls GetAuditImages to add the image list.
     */
    private void GetAuditInfo() {
        JSONObject jsonObj = null;
        try {
            JSONArray jArray = null;
            // Image URLs are cleared unless the object's 0x20 type flag is set.
            if ((objServer.GetActiveObject().nType & 0x20) != 32) {
                objServer.GetActiveAudit(false).arImageUrls.clear();
            }
            MultipartEntityBuilder multiPartBuilder = MultipartEntityBuilder.create();
            multiPartBuilder.addTextBody("AuditID", objServer.GetActiveAudit(false).nId + "");
            jsonObj = DoHttpPostEx(CommonURLs.URL_GET_AUDIT_INFO, multiPartBuilder);
            if (jsonObj == null)
                return;

            jArray = jsonObj.getJSONArray("Data");
            // Marks restart at 0 because they are summed from the answers below.
            objServer.maxMark = 0;
            objServer.currMark = 0;

            for (int t = 0; t < jArray.length(); t++) {
                JSONObject jObj = jArray.getJSONObject(t);
                int nQuestionID = jObj.getInt("QuestionID");
                int nChildID = 0;
                for (int i = 0; i < objServer.GetActiveObject().arqGroups.length; i++) {
                    // Multi-level objects also match answers by ChildID, skipping groups of
                    // another area.
                    if (objServer.GetActiveObject().bQuestionsMultiLevel) {
                        nChildID = jObj.getInt("ChildID");
                        if (objServer.GetActiveObject().arqGroups[i].nGroupAreaId != nChildID)
                            continue;
                    }
                    for (int j = 0; j < objServer.GetActiveObject().arqGroups[i].arQuestion.length; j++) {
                        if (objServer.GetActiveObject().arqGroups[i].arQuestion[j].nId == nQuestionID) {
                            if (objServer.GetActiveObject().arqGroups[i].arQuestion[j].IsTextQuestion()) {
                                objServer.GetActiveObject().arqGroups[i].arQuestion[j].strAnswer = jObj.getString("QuestionTextResult");

                            } else {
                                objServer.GetActiveObject().arqGroups[i].arQuestion[j].nAnswer = jObj.getInt("Code");
                                objServer.GetActiveObject().arqGroups[i].arQuestion[j].answeredIntensity = (float) jObj.getDouble("Intensity");

                                // A stored intensity above the current maximum raises the maximum
                                // to it.
                                if (objServer.GetActiveObject().arqGroups[i].arQuestion[j].answeredIntensity
                                        > objServer.GetActiveObject().arqGroups[i].arQuestion[j].maxIntensity) {
                                    objServer.GetActiveObject().arqGroups[i].arQuestion[j].maxIntensity =
                                            objServer.GetActiveObject().arqGroups[i].arQuestion[j].answeredIntensity;
                                }
                            }

                            // Text questions add their current nAnswer to the sum as well.
                            objServer.currMark += objServer.GetActiveObject().arqGroups[i].arQuestion[j].nAnswer;

                            if (jObj.has("Additions")) {
                                JSONArray arAdditions = jObj.getJSONArray("Additions");
                                for (int k = 0; k < arAdditions.length(); k++) {
                                    JSONObject jTmp = arAdditions.getJSONObject(k);
                                    // Additions: type 1 is an image URL, 2 a comment, 3 a remedial
                                    // action and 4 a red-select choice. Comment and remedial
                                    // action get a translated prefix.
                                    if (jTmp.getInt("Type") == 1)
                                        objServer.GetActiveObject().arqGroups[i].arQuestion[j].arImageUrl.add
                                                (jTmp.getString("Value"));
                                    else if (jTmp.getInt("Type") == 2)
                                        objServer.GetActiveObject().arqGroups[i].arQuestion[j].strComment =
                                                Globals.activity.getString(R.string.Comment) + ": " +
                                                        jTmp.getString("Value");
                                    else if (jTmp.getInt("Type") == 3)
                                        objServer.GetActiveObject().arqGroups[i].arQuestion[j].strRemedialAction =
                                                Globals.activity.getString(R.string.RemedialAction) + ": " +
                                                        jTmp.getString("Value");
                                    else if (jTmp.getInt("Type") == 4)
                                        objServer.GetActiveObject().arqGroups[i].arQuestion[j].strRedSelect =
                                                jTmp.getString("Value");
                                }
                            }

                            // Only the question loop ends here, so the same ID in a later group is
                            // filled as well.
                            break;
                        }
                    }
                }
            }

            if (jsonObj.has("CustomAuditResults")) {
                // SignedBy and LastSignComment restore the self-sign texts that SendAudit sent.
                JSONArray arCustomResults = jsonObj.getJSONArray("CustomAuditResults");
                for (int i = 0; i < arCustomResults.length(); i++) {
                    if (arCustomResults.getJSONObject(i).getString("K").compareTo("SignedBy") == 0)//selfsign
                    {
                        objServer.GetActiveAudit(false).strSignedBy = arCustomResults.getJSONObject(i).getString("V");
                    }
                    if (arCustomResults.getJSONObject(i).getString("K").compareTo("LastSignComment") == 0)//selfsign
                    {
                        objServer.GetActiveAudit(false).strSelfSignedComment =
                                arCustomResults.getJSONObject(i).getString("V");
                    }
                }
            }

            if (jsonObj.has("AuditCustomNfcResults")) {
                // The equipment list is replaced by the tags stored with the audit.
                objServer.GetActiveAudit(false).arTagEquipment = new ArrayList<NfcTagInfo>();
                JSONArray arCustomResults = jsonObj.getJSONArray("AuditCustomNfcResults");
                for (int i = 0; i < arCustomResults.length(); i++) {
                    NfcTagInfo nfcTmp = new NfcTagInfo();
                    nfcTmp.strLabel = arCustomResults.getJSONObject(i).getString("Label");
                    nfcTmp.strNotes = arCustomResults.getJSONObject(i).getString("Notes");
                    nfcTmp.strTagNumber = arCustomResults.getJSONObject(i).getString("NFC_ID");
                    objServer.GetActiveAudit(false).arTagEquipment.add(nfcTmp);
                }
            }

            if (jsonObj.has("GroupScores")) {
                JSONArray arGroupScores = jsonObj.getJSONArray("GroupScores");
                objServer.GetActiveAudit(false).arGroupScores = new ArrayList<String>();
                for (int i = 0; i < arGroupScores.length(); i++) {
                    // Scores are shown with at most two decimals and a dot. 87.456 becomes 87.46,
                    // and 87.50 becomes 87.5 after the Double conversion.
                    double dScore = Double.parseDouble(arGroupScores.getJSONObject(i).getString("score"));
                    DecimalFormat df = new DecimalFormat("####0.00", DecimalFormatSymbols.getInstance(Locale.US));

                    objServer.GetActiveAudit(false).arGroupScores.add(arGroupScores.getJSONObject(i).getString("name") +
                            " - " + Double.valueOf(df.format(dScore)) + "%");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        try{
            JSONArray arImages = jsonObj.getJSONArray("URLs");
            for (int t = 0; t < arImages.length(); t++) {
                JSONObject jImage = arImages.getJSONObject(t);
                objServer.GetActiveAudit(false).arImageUrls.add(jImage.getString("URL"));
            }
        } catch(Exception ex){
            // the URL list is optional
        }
        m_bResult = true;
        GetAuditImages();
    }

    /**
     * Appends each image's URL, type and index to parallel lists on the audit, using -1 when there
     * is no index. Parse errors are only printed, leaving the success set by GetAuditInfo.
     */
    private void GetAuditImages() {
        JSONObject jsonObj = null;
        JSONArray jArray = null;
        try {
            MultipartEntityBuilder multiPartBuilder = MultipartEntityBuilder.create();
            multiPartBuilder.addTextBody("AuditID", objServer.GetActiveAudit(false).nId + "");
            jsonObj = DoHttpPostEx(CommonURLs.URL_GET_IMAGES, multiPartBuilder);
            if (jsonObj == null) {
                if (m_nLastError == 1)
                    m_bResult = true;
                return;
            }

            jArray = jsonObj.getJSONArray("Data");
            for (int t = 0; t < jArray.length(); t++) {
                JSONObject jObj = jArray.getJSONObject(t);

                objServer.GetActiveAudit(false).arImageUrls.add(jObj.getString("ImageURL"));
                objServer.GetActiveAudit(false).arImageTypes.add(jObj.getString("Type"));

                if (!jObj.has("Index") || jObj.isNull("Index")) {
                    objServer.GetActiveAudit(false).arImageIndex.add(-1);
                } else {
                    objServer.GetActiveAudit(false).arImageIndex.add(jObj.getInt("Index"));
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists audits. By bar, it sends the bar's type, audit types, month and the other selected
     * filters. Failed audits use every selected filter, and otherwise the active object's audits
     * are listed. An empty list counts as failure with No data!.
     */
    private void GetAudits() {
        JSONObject jsonObj = null;
        JSONArray jArray = null;
        try {
            String strURL = CommonURLs.URL_GET_AUDITS;
            if(bFetchAuditByBar){
                strURL = CommonURLs.URL_GET_AUDITS_BY_BAR;
            }
            else if (bFetchFailedAudit) {
                strURL = CommonURLs.URL_GET_AUDITS_FAILED;
            }

            MultipartEntityBuilder multiPartBuilder = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            if(bFetchAuditByBar){
                multiPartBuilder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "", contentType);
                if(!"Total".equals(objServer.strObjectType))
                    multiPartBuilder.addTextBody("TypeFilter", strObjectType, contentType);
                multiPartBuilder.addTextBody("JointFilter", strAuditTypes, contentType);
                multiPartBuilder.addTextBody("Month", nMonth + "", contentType);

                // Month and JointFilter filters are skipped, because those parts come from this
                // task's fields.
                for(int t=0;t<objServer.filters.size();t++){
                    if(objServer.filters.get(t).strFilterName.compareTo("Month")==0 ||
                        objServer.filters.get(t).strFilterName.compareTo("JointFilter")==0)
                        continue;
                    if(objServer.filters.get(t).nSelectedIndex != 0 || objServer.filters.get(t).bAlwaysPresent)
                        multiPartBuilder.addTextBody(objServer.filters.get(t).GetFilterNamer(), objServer.filters.get(t).GetFilterValue(), contentType);
                }
            }
            else if (bFetchFailedAudit) {
                multiPartBuilder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");
                for (int t = 0; t < objServer.filters.size(); t++) {
                    if (objServer.filters.get(t).nSelectedIndex != 0 || objServer.filters.get(t).bAlwaysPresent)
                        multiPartBuilder.addTextBody(objServer.filters.get(t).GetFilterNamer(), objServer.filters.get(t).GetFilterValue(), contentType);
                }
            } else {
                multiPartBuilder.addTextBody("ObjectID", objServer.GetActiveObject().nId + "");
            }
            jsonObj = DoHttpPostEx(strURL, multiPartBuilder);
            if (jsonObj == null)
                return;

            jArray = jsonObj.getJSONArray("Data");

            if (jArray.length() == 0) {
                m_bResult = false;
                m_strResult = "No data!";
                return;
            }

            // The array is replaced before loading, so a failure at audit t leaves the later slots
            // null.
            objServer.arAudits = new AuditInfo[jArray.length()];
            for (int t = 0; t < jArray.length(); t++) {
                JSONObject jObj = jArray.getJSONObject(t);
                objServer.arAudits[t] = new AuditInfo();
                // Any audit that fails to load stops the list with its error.
                if (!objServer.arAudits[t].LoadData(jObj, t, bFetchFailedAudit, bFetchAuditByBar)) {
                    m_strResult = objServer.arAudits[t].strError;
                    m_bResult = false;
                    return;
                }
            }
        } catch (Exception ex) {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    /**
     * Loads the user's clients and their configuration. In offline mode it also caches every
     * offline client's objects and questions and all NFC tags and fields. It then writes the whole
     * ServerManager to the private offline_data file, which the login restores when the server
     * cannot be reached.
     */
    private boolean GetInitialData() {
        JSONObject jsonObj = null;
        JSONArray jArray = null;

        try {
            MultipartEntityBuilder multiPartBuilder = MultipartEntityBuilder.create();
            multiPartBuilder.addTextBody("UserID", objServer.nUserId + "");
            jsonObj = DoHttpPostEx(CommonURLs.URL_GET_CLIENTS, multiPartBuilder);
            if (jsonObj == null)
                return false;

            jArray = jsonObj.getJSONArray("Data");
            // The client array is replaced before loading, so a failure at client t leaves the
            // later slots null.
            objServer.arClients = new ClientInfo[jArray.length()];
            for (int t = 0; t < jArray.length(); t++) {
                JSONObject jObj = jArray.getJSONObject(t);
                objServer.arClients[t] = new ClientInfo();
                if (!objServer.arClients[t].LoadData(jObj, t)) {
                    m_bResult = false;
                    m_strResult = objServer.arClients[t].strError;
                    m_strResultDebug = "URL=" + CommonURLs.URL_GET_CLIENTS + "| " + m_strResult;
                    m_exLastException = objServer.arClients[t].lastEx;
                    return false;
                }

                if (jObj.has("Config"))
                    LoadClientConfig(jObj.getJSONArray("Config"), t);

            }

            if(objServer.mapUserConfig.containsKey("offline_mode")){
                // Each offline client is made active in turn, so the last client stays active
                // afterwards.
                for (int t = 0; t < objServer.arClients.length; t++) {
                    objServer.SetActiveClient(t);
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("offline_mode"))
                        GetCustomerObjects();
                }
                GetAllNFCtags();
                GetAllNFCcafs();

                FileOutputStream fos = m_activity.openFileOutput("offline_data", Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // Serializes the whole ServerManager, including the objects and questions just
                // cached.
                oos.writeObject(objServer);
                oos.close();
                fos.close();
            }

        } catch (Exception ex) {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            return false;
        }
        return true;
    }

    /**
     * True only when Status.Error is 0; a missing or non-numeric Error gives false.
     */
    private boolean IsOperationOK(JSONObject jObj) {
        boolean bRet = false;
        try {
            int nErr = jObj.getInt("Error");
            if (nErr == 0)
                bRet = true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (android.net.ParseException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Builds a gauge with the score and a label under it. Its color comes from the client's
     * thresholds: red below RedOver, green from YellowOver up, yellow in between.
     */
    private View GetSeekArc(double dbScore, String strLabels) {
        LinearLayout llBar = new LinearLayout(m_activity);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        llParams.setMargins(0, 0, 0, 0);
        llParams.weight = 1f;
        llBar.setLayoutParams(llParams);
        llBar.setOrientation(LinearLayout.VERTICAL);


        FrameLayout fragDynamicFrameNew = new FrameLayout(m_activity);
        llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        llParams.setMargins(0, (int) m_activity.getResources().getDimension(R.dimen.margin_20), 0, 0);
        fragDynamicFrameNew.setLayoutParams(llParams);

        SeekArc seekArc = new SeekArc(m_activity);
        seekArc.setLayoutParams(llParams);
        if (objServer.GetActiveClient().nType == 7) {
            // Client type 7 uses a 0 to 5 scale; every other type uses 0 to 100.
            seekArc.SetMax(5);
        } else
            seekArc.SetMax(100);
        seekArc.setPadding(30, 30, 30, 30);
        seekArc.setStartAngle(275);
        seekArc.setSweepAngle(170);
        seekArc.setTouchInSide(false);
        seekArc.setArcWidth((int) m_activity.getResources().getDimension(R.dimen.margin_15));
        seekArc.setProgressWidth((int)m_activity.getResources().getDimension(R.dimen.margin_10));
        // Progress takes the score cut to an integer, so 87.9 draws as 87, while the text shows
        // two decimals.
        seekArc.setProgress((int) dbScore);

        if (objServer.GetActiveClient().nType == 7) {

            double nOverRed = objServer.GetActiveClient().nRedOver;
            double nOverYellow = objServer.GetActiveClient().nYellowOver;
            // For type 7, the percentage thresholds are mapped onto 0 to 5, so a RedOver of 60
            // becomes 3.0.
            nOverRed = nOverRed / 100 * 5;
            nOverYellow = nOverYellow / 100 * 5;
            if (dbScore < nOverRed) {

                seekArc.SetProgressColor(m_activity.getResources().getColor(R.color.RedNegative));
            } else if (dbScore >= nOverYellow) {

                seekArc.SetProgressColor(m_activity.getResources().getColor(R.color.GreenPositive));
            } else {

                seekArc.SetProgressColor(m_activity.getResources().getColor(R.color.Yellow));
            }
        } else if (dbScore < objServer.GetActiveClient().nRedOver) {
            seekArc.SetProgressColor(m_activity.getResources().getColor(R.color.RedNegative));
        } else if (dbScore >= objServer.GetActiveClient().nYellowOver) {
            seekArc.SetProgressColor(m_activity.getResources().getColor(R.color.GreenPositive));
        } else {
            seekArc.SetProgressColor(m_activity.getResources().getColor(R.color.Yellow));
        }

        TextView tv = new TextView(m_activity);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tv.setTextSize(Globals.txtSizeDashLabels);
        tv.setTypeface(Typeface.create("Calibri", Typeface.BOLD));
        if (objServer.GetActiveClient().nType == 7) {
            // Type 7 shows the raw score; other types show it with two decimals and a percent
            // sign.
            tv.setText("" + dbScore);
        } else {
            tv.setText(String.format("%.2f", dbScore) + " %");
        }

        TextView label = new TextView(m_activity);
        label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        label.setTextSize(Globals.txtSizeDashLabels);
        label.setText(strLabels);
        fragDynamicFrameNew.addView(label);
        fragDynamicFrameNew.addView(tv);
        // The arc is added last, so it is drawn above the texts.
        fragDynamicFrameNew.addView(seekArc);

        llBar.addView(fragDynamicFrameNew);
        return llBar;
    }


    /**
     * Maps the server's answer type number to the enum. Any unknown number, 0 included, gives
     * COLOR_BOX.
     */
    public static ObjectInfo.AnswerTypes GetAnswerTypeByNumber(int nType) {
        switch (nType) {
            case 1:
                return ObjectInfo.AnswerTypes.COLOR_BOX;
            case 2:
                return ObjectInfo.AnswerTypes.SCALE_5;
            case 3:
                return ObjectInfo.AnswerTypes.SCALE_10;
            case 4:
                return ObjectInfo.AnswerTypes.SCALE_3;
            case 5:
                return ObjectInfo.AnswerTypes.SCALE_4;
            case 6:
                return ObjectInfo.AnswerTypes.SCALE_5_v2;
            case 7:
                return ObjectInfo.AnswerTypes.SCALE_0_4;
            case 8:
                return ObjectInfo.AnswerTypes.COLOR_BOX_CLASSIC;
            case 9:
                return ObjectInfo.AnswerTypes.SCALE_6;
            case 10:
                return ObjectInfo.AnswerTypes.COLOR_BOX_CLASSIC_REVERSED;
            case 11:
                return ObjectInfo.AnswerTypes.TEXT_ANSWER;
            case 12:
                return ObjectInfo.AnswerTypes.SCALE_15;
            case 13:
                return ObjectInfo.AnswerTypes.SCALE_20;
            case 14:
                return ObjectInfo.AnswerTypes.SCALE_1_3_5;
            case 15:
                return ObjectInfo.AnswerTypes.SCALE_0_2;
            case 16:
                return ObjectInfo.AnswerTypes.SCALE_0124;
            case 17:
                return ObjectInfo.AnswerTypes.SCALE_YESNO;
            case 18:
                return ObjectInfo.AnswerTypes.SCALE_FULLEMPTY;
            case 19:
                return ObjectInfo.AnswerTypes.SCALE_0_10_noNA;
            case 20:
                return ObjectInfo.AnswerTypes.SCALE_ABC;
            case 21:
                return ObjectInfo.AnswerTypes.SCALE_YESNO_INVERTED;
            case 22:
                return ObjectInfo.AnswerTypes.SCALE_10_6Red;
            case 23:
                return ObjectInfo.AnswerTypes.SCALE_BELOW_EXPECTED;
            case 24:
                return ObjectInfo.AnswerTypes.SCALE_4_v2;
        }

        return ObjectInfo.AnswerTypes.COLOR_BOX;
    }

    /**
     * Stores every audit setting of an object in its mapAuditConfig and parses the keys that carry
     * structured data. Each entry has its own try, so a malformed one is skipped and the rest
     * still load.
     */
    private void LoadAuditConfig(JSONArray jsonObjArray, int objIndex)
    {
        long start = System.currentTimeMillis();
        for (int i = 0; i < jsonObjArray.length(); ++i) {
            try {
                // Structured data is also stored as its JSON text, since getString returns the
                // text of any value.
                JSONObject jsonObj = jsonObjArray.getJSONObject(i);
                // flags without data (or with "true") are stored as "1"
                if (!jsonObj.has("data") || jsonObj.isNull("data") ||
                        jsonObj.getString("data").compareTo("true")==0)
                    objServer.GetActiveClient().arObjects[objIndex].mapAuditConfig.put(jsonObj.getString("key"), "1");
                else objServer.GetActiveClient().arObjects[objIndex].mapAuditConfig.put(jsonObj.getString("key"), jsonObj.getString("data"));

                if (jsonObj.getString("key").compareTo("cafs")==0)
                {
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    objServer.GetActiveClient().arObjects[objIndex].FillCafs(jsonArray);

                } else if (jsonObj.getString("key").compareTo("hide_areas_for_auditing")==0)
                {
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    for (int j = 0; j < jsonArray.length(); ++j)
                    {
                        // Areas listed as hidden are removed from the object.
                        objServer.GetActiveClient().arObjects[objIndex].RemoveRiskAreaByID(jsonArray.getInt(j));
                    }
                } else if (jsonObj.getString("key").compareTo("custom_performed_by")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].mapAdditionalAuditTypes = new LinkedHashMap<>();
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    for (int j = 0; j < jsonArray.length(); ++j)
                    {
                        JSONObject jsonObjData = jsonArray.getJSONObject(j);
                        objServer.GetActiveClient().arObjects[objIndex].mapAdditionalAuditTypes.put(jsonObjData.getInt("Value"), jsonObjData.getString("Name"));
                    }
                } else if (jsonObj.getString("key").compareTo("pest_scheme_full_v2")==0)
                {
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    objServer.GetActiveClient().arObjects[objIndex].mapLocationPests = new TwoWayHashmap<>();
                    for (int j = 0; j < jsonArray.length(); ++j)
                    {
                        JSONObject jsonObjData = jsonArray.getJSONObject(j);
                        objServer.GetActiveClient().arObjects[objIndex].mapLocationPests.put(jsonObjData.getString("LocationName"), jsonObjData.getString("SchemeUrl"));
                    }
                } else if (jsonObj.getString("key").compareTo("performed_by_cafs")==0 ||
                    jsonObj.getString("key").compareTo("performed_by_caf_ids")==0)
                {

                    // The flag records which of the two keys defined the fields, so SendAudit
                    // sends them under the matching part name.
                    boolean bNewFieldName = jsonObj.getString("key").compareTo("performed_by_caf_ids")==0 ? true : false;
                    JSONObject jsonObjData = jsonObj.getJSONObject("data");
                    objServer.GetActiveClient().arObjects[objIndex].mapPerfomedByCafs = new TwoWayHashmap<>();
                    Iterator<String> iter = jsonObjData.keys();
                    while (iter.hasNext()) {
                        String strKey = iter.next();

                        JSONArray arJsonFields = jsonObjData.getJSONArray(strKey);
                        ArrayList<CustomAuditField> arFields = new ArrayList<>();
                        for (int j=0;j<arJsonFields.length();++j)
                        {
                            CustomAuditField objField = CustomAuditField.CustomAuditFieldFromJson(arJsonFields.getJSONObject(j));
                            objField.bNewFieldName_performed_by_caf_ids = bNewFieldName;
                            arFields.add(objField);
                        }
                        objServer.GetActiveClient().arObjects[objIndex].mapPerfomedByCafs.put(Integer.parseInt(strKey), arFields);
                    }
                } else if (jsonObj.getString("key").compareTo("change_audit_score_by_red_question_count")==0)
                {
                    JSONObject jsonObjData = jsonObj.getJSONObject("data");
                    objServer.GetActiveClient().arObjects[objIndex].objQuestionScoreRule = new QuestionScoreRule(jsonObjData);
                } else if (jsonObj.getString("key").compareTo("round_total_score")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].round_total_score = jsonObj.getInt("data");

                } else         if (jsonObj.getString("key").compareTo("required_comments_answer_types")==0)         {
                    objServer.GetActiveClient().arObjects[objIndex].mapRequiredComments = new TwoWayHashmap<>();
                    JSONArray arJArr = jsonObj.getJSONArray("data");
                    for (int j=0;j<arJArr.length();++j)
                    {
                        objServer.GetActiveClient().arObjects[objIndex].mapRequiredComments.put(
                                arJArr.getJSONObject(j).getInt("type"), arJArr.getJSONObject(j).getInt("answer"));
                    }
                }
                else         if (jsonObj.getString("key").compareTo("required_remedials_answer_types")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].mapRequiredRemedial = new TwoWayHashmap<>();
                    JSONArray arJArr = jsonObj.getJSONArray("data");
                    for (int j=0;j<arJArr.length();++j)
                    {
                        objServer.GetActiveClient().arObjects[objIndex].mapRequiredRemedial.put(
                                arJArr.getJSONObject(j).getInt("type"), arJArr.getJSONObject(j).getInt("answer"));
                    }
                }
                else if (jsonObj.getString("key").compareTo("required_images_answer_types")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].mapRequiredPictures = new TwoWayHashmap<>();
                    JSONArray arJArr = jsonObj.getJSONArray("data");
                    for (int j=0;j<arJArr.length();++j)
                    {
                        IntIntPair objVal = new IntIntPair();

                        objVal.nValue = arJArr.getJSONObject(j).getInt("answer");
                        // = stores 0, < stores -1 and anything else stores 1.
                        if (arJArr.getJSONObject(j).getString("compare").compareTo("=")==0)
                            objVal.nValueOption = 0;
                        else if (arJArr.getJSONObject(j).getString("compare").compareTo("<")==0)
                            objVal.nValueOption = -1;
                        else objVal.nValueOption = 1;

                        objServer.GetActiveClient().arObjects[objIndex].mapRequiredPictures.put(
                                arJArr.getJSONObject(j).getInt("type"), objVal);
                    }
                }
                else if (jsonObj.getString("key").compareTo("group_scores")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].mapGroupScoresConfig = new TwoWayHashmap<>();
                    objServer.GetActiveClient().arObjects[objIndex].mapGroupScores = new TwoWayHashmap<>();
                    objServer.GetActiveClient().arObjects[objIndex].mapGroupScoresViews = new TwoWayHashmap<>();
                    JSONArray arJArr = jsonObj.getJSONArray("data");
                    for (int j=0;j<arJArr.length();++j)
                    {
                        String strScoreName = arJArr.getJSONObject(j).getString("name");

                        objServer.GetActiveClient().arObjects[objIndex].mapGroupScoresConfig.put(strScoreName, Globals.convertJsonToList(arJArr.getJSONObject(j).getJSONArray("groups")));
                        // Each group score starts at 0.0.
                        objServer.GetActiveClient().arObjects[objIndex].mapGroupScores.put(strScoreName, 0.0);
                    }
                }
                else if (jsonObj.getString("key").compareTo("custom_question_scores")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].arQuestionScoresInfo = new ArrayList<>();
                    JSONArray arJArr = jsonObj.getJSONArray("data");
                    for (int j=0;j<arJArr.length();++j)
                    {
                        QuestionScoreInfo objQInfo = new QuestionScoreInfo();
                        objQInfo.strName = arJArr.getJSONObject(j).getString("name");
                        objQInfo.arQuestions = Globals.convertJsonToList(arJArr.getJSONObject(j).getJSONArray("questions"));

                        objServer.GetActiveClient().arObjects[objIndex].arQuestionScoresInfo.add(objQInfo);
                    }
                }
                else if (jsonObj.getString("key").compareTo("static_info")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].arAuditStaticText = new ArrayList<>();
                    JSONArray arJArr = jsonObj.getJSONArray("data");
                    for (int j=0;j<arJArr.length();++j)
                    {
                        objServer.GetActiveClient().arObjects[objIndex].arAuditStaticText.add(
                                arJArr.getJSONObject(j).getString("Key") + " - " +
                                arJArr.getJSONObject(j).getString("Value")
                        );
                    }
                }
                else if (jsonObj.getString("key").compareTo("continue-auditing-options")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].mapContinueAuditingOptions = new TwoWayHashmap<>();
                    JSONArray arJArr = jsonObj.getJSONArray("data");
                    // Finish under ID 0 always comes first.
                    objServer.GetActiveClient().arObjects[objIndex].mapContinueAuditingOptions.put(0, "Finish");
                    for (int j=0;j<arJArr.length();++j)
                    {
                        objServer.GetActiveClient().arObjects[objIndex].mapContinueAuditingOptions.put(
                                arJArr.getJSONObject(j).getInt("ObjectID"), arJArr.getJSONObject(j).getString("Text"));
                    }
                }
                else if (jsonObj.getString("key").compareTo("epsom_red_select")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].arRedSelect = new ArrayList<>();
                    JSONArray arJArr = jsonObj.getJSONArray("data");
                    for (int j=0;j<arJArr.length();++j)
                    {
                        objServer.GetActiveClient().arObjects[objIndex].arRedSelect.add(arJArr.getString(j));
                    }
                    // border sets the highest answer that asks for a red-select choice in
                    // SendAudit.
                    if (jsonObj.has("border"))
                        objServer.GetActiveClient().arObjects[objIndex].nRedSelectRule = jsonObj.getInt("border");

                } else if (jsonObj.getString("key").compareTo("custom_sign_labels")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].arSignsLabels.clear();
                    JSONArray arJArr = jsonObj.getJSONArray("data");
                    for (int j=0;j<arJArr.length();++j)
                    {
                        objServer.GetActiveClient().arObjects[objIndex].arSignsLabels.add(arJArr.getString(j));
                    }

                } else if (jsonObj.getString("key").compareTo("default_performed_by_option")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].default_performed_by_option = jsonObj.getInt("data");
                }
                else if (jsonObj.getString("key").compareTo("arriva_audit_type_options")==0 ||
                        jsonObj.getString("key").compareTo("bmw_audit_type_options")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].mapOptionQuestionsNA = new LinkedHashMap<>();
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    for (int j = 0; j < jsonArray.length(); ++j) {
                        try {
                            // Each option has its own try, so one bad option is skipped.
                            int nOptionValue = jsonArray.getJSONObject(j).getInt("OptionValue");
                            JSONArray jsonArrayQuestions = jsonArray.getJSONObject(j).getJSONArray("QuestionsID");
                            Integer[] arIds = new Integer[jsonArrayQuestions.length()];
                            for (int q = 0; q < arIds.length; ++q)
                                arIds[q] = jsonArrayQuestions.getInt(q);
                            objServer.GetActiveClient().arObjects[objIndex].mapOptionQuestionsNA.put(nOptionValue, arIds);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (jsonObj.getString("key").compareTo("groups_kpi")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].mapGroupsKPI = new LinkedHashMap<>();

                    JSONObject jsonObjKPI = jsonObj.getJSONObject("data");

                    Iterator<String> iter = jsonObjKPI.keys();
                    while (iter.hasNext()) {
                        String strKey = iter.next();

                        objServer.GetActiveClient().arObjects[objIndex].mapGroupsKPI
                                .put(Integer.parseInt(strKey), jsonObjKPI.getInt(strKey + ""));
                    }
                }else if (jsonObj.getString("key").compareTo("required_areas")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].mapRequiredAreas = new LinkedHashMap<>();
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    for (int j = 0; j < jsonArray.length(); ++j)
                    {
                        objServer.GetActiveClient().arObjects[objIndex].mapRequiredAreas.put(jsonArray.getInt(j),true);
                    }
                }
                else if (jsonObj.getString("key").compareTo("hide_questions_scale")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].mapQuestionsHideScale = new LinkedHashMap<>();
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    for (int j = 0; j < jsonArray.length(); ++j)
                    {
                        objServer.GetActiveClient().arObjects[objIndex].mapQuestionsHideScale.put(jsonArray.getInt(j),true);
                    }
                }
                else if (jsonObj.getString("key").compareTo("child_groups_hide")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].mapGroupsEnableRemove = new LinkedHashMap<>();
                    JSONObject jsonObjGroups = jsonObj.getJSONObject("data");

                    Iterator<String> iter = jsonObjGroups.keys();
                    while (iter.hasNext()) {
                        String strKey = iter.next();
                        JSONArray jsonArray = jsonObjGroups.getJSONArray(strKey + "");

                        Integer[] arIds = new Integer[jsonArray.length()];
                        for (int j = 0; j < jsonArray.length(); ++j)
                            arIds[j] = jsonArray.getInt(j);

                        objServer.GetActiveClient().arObjects[objIndex].mapGroupsEnableRemove
                                .put(Integer.parseInt(strKey), arIds);
                    }
                }
                else if (jsonObj.getString("key").compareTo("questions_multi_level")==0)
                    objServer.GetActiveClient().arObjects[objIndex].bQuestionsMultiLevel = jsonObj.getBoolean("data");
                else if (jsonObj.getString("key").compareTo("custom_active_groups")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].map_custom_active_groups = new LinkedHashMap<>();
                    JSONArray arJArr = jsonObj.getJSONArray("data");
                    for (int j=0;j<arJArr.length();++j)
                    {
                        try {
                            int nFloorId = arJArr.getJSONObject(j).getInt("OptionValue");
                            JSONArray arGroups = arJArr.getJSONObject(j).getJSONArray("GroupsID");
                            Integer[] arIds = new Integer[arGroups.length()];
                            for (int q = 0; q < arIds.length; ++q)
                                arIds[q] = arGroups.getInt(q);
                            objServer.GetActiveClient().arObjects[objIndex].map_custom_active_groups.put(nFloorId,arIds);

                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                    }
                }
                else if (jsonObj.getString("key").compareTo("custom_active_groups_floors")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].map_custom_active_groups_floors = new LinkedHashMap<>();
                    JSONArray arJArr = jsonObj.getJSONArray("data");
                    for (int j=0;j<arJArr.length();++j)
                    {
                        try {
                            int nFloorId = arJArr.getJSONObject(j).getInt("OptionValue");
                            JSONArray arGroups = arJArr.getJSONObject(j).getJSONArray("GroupsID");
                            Integer[] arIds = new Integer[arGroups.length()];
                            for (int q = 0; q < arIds.length; ++q)
                                arIds[q] = arGroups.getInt(q);
                            objServer.GetActiveClient().arObjects[objIndex].map_custom_active_groups_floors.put(nFloorId,arIds);

                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
                else if (jsonObj.getString("key").compareTo("bmw_multi_target_exlcudes")==0 ||
                        jsonObj.getString("key").compareTo("multi_target_exlcudes")==0)
                {
                    JSONArray jsonArray = jsonObj.getJSONArray("data");

                    // keep only the client's multi targets that are not excluded
                    objServer.GetActiveClient().arObjects[objIndex].mapMultiTargets = new TwoWayHashmap<>();
                    // Starts from the client's multi targets and keeps only the ones not listed as
                    // excluded.
                    for (Integer nKey : objServer.GetActiveClient().mapMultiTargets.keySet())
                    {
                        boolean bInclude = true;
                        for (int j = 0; j < jsonArray.length(); ++j)
                        {
                            if (jsonArray.getInt(j) == nKey)
                                bInclude = false;
                        }

                        if (bInclude)
                        {
                            objServer.GetActiveClient().arObjects[objIndex].mapMultiTargets.put(nKey,
                                    objServer.GetActiveClient().mapMultiTargets.get(nKey));
                        }
                    }
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        long end = System.currentTimeMillis();
        // Logs how long the object's settings took to load, in milliseconds.
        Log.d("LoadAuditConfig TIME - ", objServer.GetActiveClient().arObjects[objIndex].strName + " (id " +
                objServer.GetActiveClient().arObjects[objIndex].nId + ") : " + (end - start));
    }

	/**
	 * Adds the report 6 gauges in rows of at most three, so seven values give groups of 3, 3 and
	 * 1, each group a new report entry. With an even number of type charts each group goes at
	 * index arRepData1.size(); otherwise it goes at the end.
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
			llInternal2.addView(GetSeekArc(RepData6.arYValues.get(i)[0], RepData6.arXLabels.get(i)));
			++iCount;
			if (iCount == 3)
			{
				// The weight sum equals the gauge count, so each gauge of weight 1 takes an equal
				// share of the row.
				llInternal2.setWeightSum(iCount);
				llInternal.addView(llInternal2);
				ll.addView(GetChartHeader(RepData6.strTitle, false, 0));
				ll.addView(llInternal);
				
				if (arRepData1.size() % 2 == 0)
					objServer.arReports.add(arRepData1.size(), new CReport(ll, 6000));
				else
					objServer.arReports.add(new CReport(ll, 6000));
			
				// Any further values start a new group through recursion.
				if (i + 1 < RepData6.arYValues.size())
					AddGaugeReportGroup(i + 1);
				return;
			}
		}
		
		// With no values, this still adds a group holding only the header.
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
			// Each byte is read as one ISO-8859-1 character.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inp, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			// The first line is added even when readLine returns null, so an empty body becomes
			// the text null plus a newline, which isJSONValid rejects.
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
			e.printStackTrace();
		}

		if (answer != null)
			Log.d("COMMUNICATION", answer);
		return answer;
	}
	
	/**
	 * Replaces the client's config map and sets client flags and maps from the keys that carry
	 * structured data. The whole loop shares one try, so a bad entry stops the rest.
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
					// Only the text true turns the flag on; flags are never turned off here.
					if (jsonz.getString("data").compareTo("true") == 0)
					{
						objServer.arClients[iCurrentActiveClientIndex].bHaveSantanderFunctionallity = true;
					}
				}
				
				// The Subdash key turns on the dashboard that skips reports 3 and 5 and adds
				// reports 11000 and 170000.
				if (jsonz.getString("key").compareTo("Subdash") == 0)
				{
					objServer.arClients[iCurrentActiveClientIndex].bSantanderDashboard = true;
				}
				
				if (jsonz.getString("key").compareTo("same_tag_scan_sublocations") == 0)
				{
					JSONArray sub_locations_symbols = jsonz.getJSONArray("data");
					for (int r = 0; r < sub_locations_symbols.length(); ++r)
					{
						// Symbols are added to the existing map, which is not cleared first.
						objServer.arClients[iCurrentActiveClientIndex].mapSame_tag_scan_sublocations.put(sub_locations_symbols.getString(r), "");
					}
				}
				
				// Load Daily Audit dates if needed
				if (jsonz.getString("key").compareTo("create_daily_audit_custom_date") == 0)
				{
					// The keys are multi-target IDs; for these targets SendAudit sends the custom
					// date as the end time.
					objServer.arClients[iCurrentActiveClientIndex].mapDailyAuditDate = new TwoWayHashmap<Integer, String>();
					JSONArray daily_dates = jsonz.getJSONArray("data");
					for (int r = 0; r < daily_dates.length(); ++r)
					{
						objServer.arClients[iCurrentActiveClientIndex].mapDailyAuditDate.put(daily_dates.getInt(r), String.valueOf(daily_dates.getInt(r)));
					}
				}
	
				// dashboard-manager-filter turns on the dashboard that GetDashFilters serves with
				// manager and manager-location filters.
				if (jsonz.getString("key").compareTo("dashboard-manager-filter") == 0)
				{
					objServer.arClients[iCurrentActiveClientIndex].bLoydsDashboard = true;
				}
				
				// comments_dash enables report 180000 on the dashboard.
				if (jsonz.getString("key").compareTo("comments_dash") == 0)
				{
					objServer.arClients[iCurrentActiveClientIndex].bParliamentDashboard = true;
				}
				
				// This key's object maps each audit type number to a name in
				// mapAdditionalAuditTypes.
				if (jsonz.getString("key").compareTo("performed_by_machester_type") == 0)
				{
					Iterator<String> keys = null;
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
						// Options are keyed by position, starting from 0.
						objServer.arClients[iCurrentActiveClientIndex].mapCleaningLevelFilter.put(k, data.getJSONObject(k).getString("Label"));
					}
				}

				// questions_dash turns on the question dashboard and lists the question group IDs
				// that GetObjectQuestions keeps.
				if (jsonz.getString("key").compareTo("questions_dash") == 0)
				{
					objServer.arClients[iCurrentActiveClientIndex].bNetworkRailDashboard = true;
					JSONArray arDataJSON = jsonz.getJSONArray("data");
					objServer.arClients[iCurrentActiveClientIndex].arGroupIdsDashFilter = new int[arDataJSON.length()];
					for (int p = 0; p < arDataJSON.length(); ++p)
						objServer.arClients[iCurrentActiveClientIndex].arGroupIdsDashFilter[p] = arDataJSON.getInt(p);
				}
				
				// tag_types lists the custom fields for each named tag type.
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
	 * Replaces the system config map. Keys are read from K and values from data, and missing, null
	 * or true data is stored as 1.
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
	 * Adds user settings from K/V pairs into mapUserConfig without clearing it, so keys from an
	 * earlier login stay. Missing, null or true values are stored as 1.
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

}
