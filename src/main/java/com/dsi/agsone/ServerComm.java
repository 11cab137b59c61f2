package com.dsi.agsone;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import com.dsi.agsone.DataModels.NfcTagInfo;
import com.dsi.agsone.DataModels.UniversalBarChartData;
import com.dsi.agsone.DataModels.UniversalTableData;
import com.dsi.agsone.communication.CommPacket;
import com.dsi.agsone.custom.CustomAuditField;
import com.dsi.agsone.custom.TwoWayHashmap;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one server operation per instance, chosen by SetParams before execute(); an AsyncTask can
 * only be executed once, so each call needs a new ServerComm. Outcome is read back through
 * isResultOK and the GetLast* accessors.
 */
public class ServerComm  extends AsyncTask<String, Integer, Void>{

	class BinsReportData {
		ArrayList<String> arXLabels;
		double[] arXVaules;
		String strTitle;
	}

	class ReporData7 {
		double[] arXVaules;
		String strTitle;
		ArrayList<String> arXLabels = new ArrayList<>();
	}

	class ReporData4 {
		double[] arPercents;
		String[] arTexts;
		String strTitle;
	}

	class ReporData2 {
		String strTitle;
		ArrayList<String> arXLabels = new ArrayList<>();
		ArrayList<double[]> arYValues = new ArrayList<>();
		ArrayList<String> arSeriesLabels = new ArrayList<>();
	}

	class ReporData1 {
		double[] KPIAudits;
		double[] ReWorkAudits;
		double[] clientAudits;
		double[] faileddAudits;
		double[] jointAudits;
		double[] notCompletedAudits;
		double[] selfAudits;
		String strTitle;
		ArrayList<String> arXLabels = new ArrayList<>();
	}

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
	 * External operations use a separate number range from the in-app operation codes.
	 */
	public static final int EXTERNAL_GET_OBJECTS = 125;
	public static final int EXTERNAL_GET_TASK_INFO = 126;

	private UniversalBarChartData SurveysReportCount;
	private UniversalBarChartData SurveysReportAvg;
	private UniversalBarChartData NumberOfAuditsAllReport;
	private UniversalBarChartData AverageScoreAllReport;
	private UniversalBarChartData surveyReport;

	private UniversalTableData AmazonFailedQuestions;
	private UniversalTableData AmazonConsecutiveQuestions;

	private BinsReportData RepBinsData;
	private ReporData2 RepData2;
	private ReporData2 RepData5_1;
	private ReporData2 RepData5_2;
	private ReporData2 RepData6;
	private ReporData7 RepData7;
	private ReporData7 RepData8;
	private ArrayList<ReporData1> arRepData1;
	private ArrayList<ReporData4> arRepData4;
	private ReporData2 repQuestionAuditScore;

	private boolean m_bResult = false;
	ServerManager objServer;
	/**
	 * Numbered dashboard reports run from 1 to this value inclusive.
	 */
	private static final int MAX_REPORTS = 8;

	
	private SimpleDateFormat binsDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public int nReportType = -1;
	public boolean bFetchFailedAudit = false, bFetchAuditByBar = false;
	public int nAuditsMonth = 0;
	public String strObjectType = "";
	
	private String m_strResult = "";
	private Exception m_exLastException = null;
	private int nArg1 = 0;
	private int m_nLastError = 0;
	private String m_strResultDebug = "";
	
	int operation;
	ArrayList<CommPacket> arPackets;
	
	private int nFailedAudits = -1;
	int nMonth = 0;
	public String strAuditTypes = "";
	private ArrayList<UniversalTableData> arLloydsBankingGroupNPSSurvey = new ArrayList<>();
	public LinkedHashMap<String, String> mapCAFConfig = new LinkedHashMap<>();

	public boolean isResultOK(){
		return m_bResult;
	}

	/**
	 * This rewrites m_strResult itself, so the shortened certificate message is kept for every
	 * later call.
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

	public ServerComm(Activity act, Handler hndMain, ServerManager objServer)
	{
		m_activity = act;
		m_hndMain = hndMain;
		this.objServer = objServer;
	}
	 public  void SetParams(int operation){
	    	this.operation = operation;
	    }
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			// Show the progress dialog
			pdia = new ProgressDialog(m_activity);
			pdia.setCancelable(false);
			pdia.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			SpannableString ss2 = new SpannableString(m_activity.getString(R.string.Loading));
			// Text size in pixels is the configured size times screen density, e.g. 16 × 2.0 gives
			// 32.
			ss2.setSpan(new AbsoluteSizeSpan((int)(Globals.txtSize * Globals.density)), 0, ss2.length(), 0);
			pdia.setMessage(ss2);
			pdia.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		switch (operation) {
			case LOG_IN:
				try{
				// params[2] is parsed before anything else, so a missing or non-numeric third
				// argument fails the whole login through the outer catch. params[0] and params[1]
				// are user name and password.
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
					// The fallback ID is the current time in milliseconds, so it differs on every
					// login where the secure ID lookup fails.
					objServer.AndroidID = "" + Calendar.getInstance().getTimeInMillis();
				}
				String APKversion = "N/A";
				try {
					PackageInfo pInfo = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0);
					APKversion = pInfo.versionName;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				entityBuilder.addTextBody("AndroidID", objServer.AndroidID);
				entityBuilder.addTextBody("Version", APKversion);
					try {
						ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
						ActivityManager activityManager = (ActivityManager) Globals.activity.getSystemService(Globals.activity.ACTIVITY_SERVICE);
						activityManager.getMemoryInfo(mi);
						// Integer division by 1048576 (bytes per MiB) happens before widening to
						// double, so 1610612999 bytes reports 1536.0, not 1536.0002.
						double availableMegs = mi.availMem / 1048576L;

						//Calculate the max and currently used heap memory in megabytes
						long prevTotalMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() ) / (1048576L);
						final long currMaxMemory = (Runtime.getRuntime().maxMemory() / (1048576L));
						// Heap headroom in MiB is max heap minus used heap, e.g. max 256 and used
						// 40 gives 216.
						final long availableRAM = (currMaxMemory  - prevTotalMemory);

						JSONObject JSONobject = new JSONObject();
						JSONobject.put("UserID", "0");
						JSONobject.put("AndroidID", objServer.AndroidID + "");
						JSONobject.put("FreeRAM", availableMegs);
						JSONobject.put("TotalRAM", (double) (mi.totalMem / 1048576L));
						JSONobject.put("availHeap", (double) availableRAM);
						JSONobject.put("Android_Version", Build.VERSION.RELEASE);

						String strAndroid_meta = JSONobject.toString();
						entityBuilder.addTextBody("Android_Meta", strAndroid_meta);
					}catch (Exception e){
						e.printStackTrace();
					}

				// A null reply ends the login here; m_bResult stays false unless the offline copy
				// below is accepted.
				JSONObject JSONobject = DoHttpPostEx(CommonURLs.URL_LOGIN, entityBuilder);
				if (JSONobject == null) {
					// Offline fallback for AGSOne only: the last serialized ServerManager is
					// reused only when both user name and password match what was just entered.
					// Any read or cast failure leaves the login failed.
					if (Globals.GetSystemType() == Globals.eSystemTypes.AGSOne) {
						// Try to restore the last saved data
						try {
							FileInputStream fin = m_activity.openFileInput("offline_data");
							ObjectInputStream objectInputStream = new ObjectInputStream(fin);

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

					return null;
				}

					// "Data", "ID" and "Role" are required; a missing one throws and fails the
					// login. The other fields are optional and keep their previous values when
					// absent.
					JSONObject JSONData = JSONobject.getJSONObject("Data");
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
					if (JSONData.has("UserConfigs")) 		LoadUserConfig(JSONData.getJSONArray("UserConfigs"));
					if (JSONData.has("WSAddress")) 			objServer.WSAddress = JSONData.getString("WSAddress");
					if (JSONData.has("SystemConfigs")) 		LoadSystemConfig(JSONData.getJSONArray("SystemConfigs"));
					// Login only counts as successful if the follow-up initial data load also
					// succeeds.
					m_bResult = GetInitialData();			
				}catch(Exception e){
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
			case GET_AUDIT_INFO:
				GetQuestions(false, false);
				if(m_bResult)
					GetAuditInfo();
				break;
			case GET_REPORT:
				nArg1 = (int) nReportType;
				// Report type 0 means the full dashboard: filters first, then reports 1 to
				// MAX_REPORTS with per-client skips, then extra reports selected by client flags
				// and config keys. Any other value fetches that single report.
				if(nArg1 == 0)
				{
					GetDashFilters();
					for( int i = 1; i < MAX_REPORTS + 1; i++ )
					{
						if(objServer.GetActiveClient().bSantanderDashboard && i == 3)
							continue;
						if(objServer.GetActiveClient().bSantanderDashboard && i == 5)
							continue;
						if(objServer.GetActiveClient().mapClientConfig.containsKey("disable_team_percentage_and_qhse") && i == 5)
							continue;
						// With this config key only report 1 is fetched from the numbered set.
						if (objServer.GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1") && i > 1)
							continue;
						GetReport( i );
						// Reports 7 and 8 are fetched only when the active client's id is 44 or it
						// has the dashboard_show_survey key; otherwise the loop stops after report
						// 6.
						if( i == 6 )
						{
							if( objServer.GetActiveClient().nId != 44 &&
								!objServer.GetActiveClient().mapClientConfig.containsKey("dashboard_show_survey"))
								break;
						}
					}
					if( objServer.GetActiveClient().nType == 7 )
						GetReport(9000);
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
	
	private void GetCustomer()
	{
		try {
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.addTextBody("UserID", objServer.nUserId + "");
			// String concatenation sends "null" when no last-updated value is set.
			entityBuilder.addTextBody("LastUpdated", "" + objServer.GetActiveClient().strLastUpdated);
			entityBuilder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");
			JSONObject JSONobject = DoHttpPostEx(CommonURLs.URL_GET_CLIENTS, entityBuilder);
			if (JSONobject == null)
				return;

			JSONArray JSONData = JSONobject.getJSONArray("Data");
			for (int i = 0; i < JSONData.length(); ++i) {
				JSONObject jObject = JSONData.getJSONObject(i);
				// A failed entry stops the loop; entries loaded before it stay loaded. Config for
				// each entry is applied with the same index i.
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
	
	private void GetAllNFCtags()
	{
		try {
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.addTextBody("UserID", objServer.nUserId + "");
			JSONObject JSONobject = DoHttpPostEx(CommonURLs.URL_GET_ALL_TAGS, entityBuilder);
			if (JSONobject == null)
				return;

			JSONArray JSONData = JSONobject.getJSONArray("Data");
			// The tag map is replaced only when the server returns at least one tag; an empty list
			// keeps the previous map. An exception partway through leaves a partly filled new map.
			if (JSONData.length() > 0)
				objServer.mapNFCTags = new TwoWayHashmap<>();
			for (int i = 0; i < JSONData.length(); ++i) {
				JSONObject jTag = JSONData.getJSONObject(i);
				NfcTagInfo tag = new NfcTagInfo();
				tag.LoadTagInfo(jTag);
				String strAction = jTag.getString("Action");
				// Actions other than these two leave tag.action as LoadTagInfo set it.
				if (strAction.compareTo("create_audit") == 0)
					tag.action = ServerManager.TagActions.START_AUDIT;
				else if (strAction.compareTo("caf_scan") == 0)
					tag.action = ServerManager.TagActions.CAF_SCAN;
				objServer.mapNFCTags.put(tag.strTagNumber, tag);
			}
		}
		catch (Exception ex) {
			m_strResult = ex.getMessage();
			m_exLastException = ex;
		}
	}
	
	private void GetAllNFCcafs()
	{
		try {
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.addTextBody("UserID", objServer.nUserId + "");
			JSONObject JSONobject = DoHttpPostEx(CommonURLs.URL_GET_ALL_USER_CAFS, entityBuilder);
			if (JSONobject == null)
				return;

			// The list sits under Data.SublocationCafs, keyed by each entry's "ID". As with tags,
			// an empty list keeps the previous map.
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

}
