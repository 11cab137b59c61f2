/*
 * Holds the data downloaded from the server together with the app's session, selection and audit
 * state in one Serializable object, and starts every server request. Each request method builds a
 * new ServerComm from the activity, a handler and this manager, sets an operation code and
 * executes it. Because serverComm is replaced on every call, isResultOK, GetLastError and the
 * related methods report on the latest request only. Selection is kept as indexes into arClients,
 * arObjects, arAudits and arTasks. The filter methods write nTreeIndex values that map list
 * positions back to array entries, and SetActiveClient, SetActiveObject, SetActiveAudit and the
 * ByChildIndex getters read them. Dashboard filters are built by InitializeDashboard or
 * InitializeManagerDashboard, then shown by GetFilters.
 */
package com.dsi.agsone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dsi.agsone.DataModels.AmazonPerWeekTableData;
import com.dsi.agsone.DataModels.ManagersDashboardData;
import com.dsi.agsone.DataModels.NewsInfo;
import com.dsi.agsone.DataModels.NfcTagInfo;
import com.dsi.agsone.DataModels.ParliamentV2DashData;
import com.dsi.agsone.DataModels.SantanderV3TableData;
import com.dsi.agsone.DataModels.UniversalBarChartData;
import com.dsi.agsone.DataModels.UniversalTableData;
import com.dsi.agsone.custom.CustomAuditField;
import com.dsi.agsone.custom.CustomTaskField;
import com.dsi.agsone.custom.DashboardFilter;
import com.dsi.agsone.custom.TwoWayHashmap;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as a container for all the data obtained from the server and the
 * application's parameters.
 */
public class ServerManager implements Serializable {

	/**
	 * Tag whose data started the current audit. It is set outside the code shown here and is kept
	 * separately from tagInfo, which StartAuditByTag reads.
	 */
	public NfcTagInfo startAuditTagInfo;

	public enum TagActions {
		START_AUDIT, SHOW_TASK_LIST, REGISTER_TAG, NO_ACTION, SHOW_RESULT, END_ACTIVITY_START_QUERY, ADD_TO_AUDIT, CAF_SCAN, TRAINING_OR_VISIT, COLLECTION_OR_WASH
	};

	public String strUserName, strPassword;
	public List<DashboardFilter> filters;

	/**
	 * Clients received at login, each with its own arObjects. Most lookups and SignOut dereference
	 * this array without a null check, so they may only run while it is filled.
	 */
	public ClientInfo[] arClients;

	/**
	 * Audits listed for the current selection. nTreeIndex on each entry links a row in a list to
	 * its position in this array.
	 */
	public AuditInfo[] arAudits;
	/**
	 * Error report that SendError builds before it starts the SEND_ERROR request.
	 */
	public ErrorDescription lastError;

	/**
	 * Replaced by every request method and not serialized, so it is null after deserialization
	 * until the next request. isResultOK and GetLastError handle that null case.
	 */
	transient ServerComm serverComm;
	public String strObjectType;
	public int nUserId;
	/**
	 * Starts empty and is never filled by the code here.
	 */
	public ArrayList<String> arClientNames = new ArrayList<String>();
	public transient ManagersDashboardData objManagersDashboardData;
	AmazonPerWeekTableData amazonTable1Data;
	SantanderV3TableData objSantanderV3TableData;
	ParliamentV2DashData objParliamentV2DashData;
	/**
	 * Index into arTasks. It is set directly from a list position by SetActiveTask.
	 */
	int nActiveTaskIndex;
	View viewTagsTable;
	String UserName = "";
	String strNote = "";
	String strEmailToSend = "";

	String strSignedBy = "";
	boolean bBinsEnabled = true;
	public Calendar calAuditStarted;
	public int nAllowedAuditTypes;
	UniversalTableData tagsTable;
	ArrayList<UniversalBarChartData> arSantanderV3ReportsData;
	String UserEmail = "", AndroidID = "";
	public int nUserRights;
	public LinkedHashMap<String, String> mapSystemConfig = new LinkedHashMap<String, String>();
	public ArrayList<CustomAuditField> arInfoCafs = new ArrayList<CustomAuditField>();
	String WSAddress = "";
	public boolean bAddRestAreas = false;

	public CustomAuditField cafTrainingAudit = null;

	public JSONObject jsonQRInfo = null;

	/**
	 * Declared as LinkedHashMap but built as a TwoWayHashmap, so code that knows the concrete type
	 * can also use its reverse mapping.
	 */
	public LinkedHashMap<String, String> tempData = new TwoWayHashmap<String, String>();

	public ArrayList<NfcTagInfo> arScannedTags = new ArrayList<NfcTagInfo>();

	/**
	 * Audit that is in progress. ResetData replaces it with a new instance, and the StartAuditBy
	 * methods copy the location and target ids into it.
	 */
	public AuditInfo currAuditInfo = new AuditInfo();
	public int nSelectedTask = 0;
	public int nAddedAreaStartGroup = 0;
	EditText txtSignedBy = null;
	EditText txtSelfSignedComment = null;
	public long LastAuditRequestID = 0, LastNFCRequestID = 0;
	public boolean bViewStaticAudit = false;
	/**
	 * Location ids that IsAfterAudit checks against. A null array makes every check return false.
	 */
	public int[] arUncompletedObjectAreas;
	public String strAuditStarted = "", strAuditEnded = "";
	public ArrayList<CustomAuditField> arAreaCafs = new ArrayList<CustomAuditField>();
	/**
	 * Starts at 0 and is set to -1 by ResetData.
	 */
	int nDatePeriod = 0;
	boolean bHaveDatePeriods = false;
	String strVodafonePdfUrl = "", supportSubject = "", supportMessage = "";
	LinearLayout layoutAccompanied = null;
	ArrayList<EditText> arAdditionalTextFields = null;
	/**
	 * Used by InitializeDashboard when bHaveDatePeriods is set. It must then be non-null, because
	 * its entries become the choices of the date period filter.
	 */
	ArrayList<DatePeriodInfo> arDatePeriods;

	Calendar calBinsDate = Calendar.getInstance();

	LinearLayout layoutEmail;
	float currMark, maxMark;

	/**
	 * Audit arrays keyed by an integer. The map starts empty in the constructor.
	 */
	public LinkedHashMap<Integer, AuditInfo[]> mapSantanderAuditInfo;
	/**
	 * Indexes into arClients, the active client's arObjects and arAudits. A value of -1 means
	 * nothing is selected. GetActiveClient falls back to the first client when the client index is
	 * negative, but GetActiveObject and GetActiveAudit have no such fallback.
	 */
	int nActiveClientIndex = -1, nActiveObjectIndex = -1, nActiveAuditIndex = -1;
	/**
	 * Reset to -1 together with the active indexes by SignOut.
	 */
	int nActiveObjectIndexLast = -1, nActiveClientIndexLast = -1;
	public String strTopicName = "";
	public boolean bLoggedIn = false;
	/**
	 * Code from the first step of password recovery. VerifyPassCode compares it exactly with the
	 * code the user types.
	 */
	String strRecoverPassCode = "", strNewPassword = "";
	String strRecoverPassMail = "";
	int nRecoverPassUserID = 0;
	public boolean bInitDashboard = true;
	public TwoWayHashmap<Integer, String> mapROMsFilter = null, mapROMLocationsFilter = null;
	/**
	 * Filter lists keyed by an integer. The map starts empty.
	 */
	HashMap<Integer, ArrayList<DashboardFilter>> mapReportFilters = new TwoWayHashmap<Integer, ArrayList<DashboardFilter>>();
	ArrayList<Bitmap> arPhotImg;
	HashMap<Integer, File> mapFileSignImg;
	ArrayList<File> arFilePhotImg;
	/**
	 * Tags keyed by a string id. It is a two-way map, so a tag can also be mapped back to its key.
	 */
	public TwoWayHashmap<String, NfcTagInfo> mapNFCTags;
	public TwoWayHashmap<Integer, ArrayList<CustomAuditField>> mapCafsToSubLocation;

	public LinkedHashMap<String, String> mapUserConfig;
	public LinkedHashMap<String, String> mapNotCompletedLocations;
	public TwoWayHashmap<Integer, String> mapUsersForTask;
	/**
	 * Filled in the constructor with two actions: key 1 is sign-off and key 2 is audit.
	 */
	public TwoWayHashmap<Integer, String> mapRequestedActions;

	HashMap<Integer, ImageView> mapSignImages = new HashMap<Integer, ImageView>();
	public Calendar calTagScanTime = Calendar.getInstance();
	public int nTagChooseTrainOrVisitResult = 0;
	public int nTagChooseCollectionOrWashResult = 0;
	public boolean bTagChooseTrainOrVisitFirstScan = true;
	public String strTagID = "";
	public TaskInfo curTaskForAudit = null;
	public TaskInfo curTaskNotify = null;
	public NewsInfo curNewsNotify = null;
	/**
	 * Transient like the handler and serverComm, so a deserialized manager has none of the three
	 * until they are assigned again.
	 */
	transient Activity m_activity;
	transient Handler m_hndMain;
	/**
	 * Starts at 0.0.
	 */
	public double dbCleaningLevelScore = 0.0;

	/**
	 * Cleared by GetManagersReports, GetAllReports and RefreshReports before their requests start,
	 * so each report request begins with an empty list.
	 */
	ArrayList<CReport> arReports;
	/**
	 * Choice list for the TypeExtFilter that InitializeDashboard adds for client type 2. Index 0
	 * holds a "--- Type ---" header, followed by gold, silver and bronze.
	 */
	ArrayList<String> arMetals;

	CustomAuditField objCafEquiepmentLable;

	/**
	 * Index 0 is always a "--- City ---" header. SignOut removes every entry after it.
	 */
	ArrayList<String> arAllCLientsCities;
	ArrayList<String> arObjectTypes;
	/**
	 * Set to null both in the constructor and in ResetData.
	 */
	ArrayList<Integer> arLocationIDsToShow, arSubLocationIDsToShow;

	public ArrayList<CustomTaskField> arCTFsToSend;

	List<DashboardFilter> santanderV3filters;
	public ArrayList<TaskInfo> arTasks;
	public ArrayList<NewsInfo> arNews;

	/**
	 * @param activity
	 *            The activity used for resources and server communication
	 * @param hndMain
	 *            The handler receiving the results of the server operations
	 */
	public ServerManager(Activity activity, Handler hndMain)
	{
		// Sets up the empty collections and the placeholder header entries of the lists. It also
		// stores the handler in Globals.hndMain. The labels of mapRequestedActions are read
		// through Globals.activity instead of the activity argument, so Globals.activity must
		// already be set when this runs.
		super();
		m_activity = activity;
		m_hndMain = hndMain;
		Globals.hndMain = hndMain;
		arFilePhotImg = new ArrayList<File>();
		mapFileSignImg = new TwoWayHashmap<Integer, File>();
		arPhotImg = new ArrayList<>();
		
		arReports = new ArrayList<CReport>();
		arAllCLientsCities = new ArrayList<String>();
		arAllCLientsCities.add("--- " + m_activity.getString(R.string.City) + " ---");
		
		arMetals = new ArrayList<String>();
		arMetals.add("--- " + m_activity.getString(R.string.Type) + " ---");
		arMetals.add(m_activity.getString(R.string.Gold));
		arMetals.add(m_activity.getString(R.string.Silver));
		arMetals.add(m_activity.getString(R.string.Bronze));
		arLocationIDsToShow = null;
		arSubLocationIDsToShow = null;
		arObjectTypes = new ArrayList<String>();
		arObjectTypes.add("--- " + m_activity.getString(R.string.Type) + " ---");
		mapSantanderAuditInfo = new LinkedHashMap<Integer, AuditInfo[]>();
		mapNFCTags = new TwoWayHashmap<String, NfcTagInfo>();
		mapCafsToSubLocation = new TwoWayHashmap<Integer, ArrayList<CustomAuditField>>();
		mapUserConfig = new LinkedHashMap<String, String>();
		mapNotCompletedLocations = new LinkedHashMap<String, String>();
		mapUsersForTask = new TwoWayHashmap<Integer, String>();
		mapRequestedActions = new TwoWayHashmap<Integer, String>();
		mapRequestedActions.put(1, Globals.activity.getString(R.string.SignOff));
		mapRequestedActions.put(2, Globals.activity.getString(R.string.Audit));
	}

	/**
	 * Linear search that returns true when nLocationID is one of the uncompleted area ids. An
	 * empty or null array returns false.
	 */
	public boolean IsAfterAudit(int nLocationID)
	{
		if (arUncompletedObjectAreas == null)
			return false;

		for (int nLocationIdx : arUncompletedObjectAreas)
		{
			if (nLocationIdx == nLocationID)
				return true;
		}
		return false;
	}

	/**
	 * Scans every client for nCustomerID and then that client's objects for nObjectID. The active
	 * indexes change only when both ids match; otherwise false is returned and the selection stays
	 * as it was.
	 */
	public boolean SetActiveObjectByIds(int nCustomerID, int nObjectID)
	{
		for (int i = 0; i < arClients.length; i++)
		{
			if (arClients[i].nId == nCustomerID)
			{
				for (int j = 0; j < arClients[i].arObjects.length; j++)
				{
					if (arClients[i].arObjects[j].nId == nObjectID)
					{
						nActiveClientIndex = i;
						nActiveObjectIndex = j;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Uses the same search as SetActiveObjectByIds. It does not read hide_object, so a hidden
	 * object can also be selected.
	 */
	public boolean SetActiveObjectByIdsNoHidden(int nCustomerID, int nObjectID)
	{
		for (int i = 0; i < arClients.length; i++)
		{
			if (arClients[i].nId == nCustomerID)
			{
				for (int j = 0; j < arClients[i].arObjects.length; j++)
				{
					if (arClients[i].arObjects[j].nId == nObjectID)
					{
						nActiveClientIndex = i;
						nActiveObjectIndex = j;
						return true;
					}
				}
			}
		}
		return false;
	}

	public ClientInfo GetActiveClient()
	{
		// A negative index, as left by SignOut or before any selection, falls back to the first
		// client. An empty or null arClients still throws.
		if (nActiveClientIndex < 0)
			return arClients[0];
		else
			return arClients[nActiveClientIndex];
	}

	public ObjectInfo GetActiveObject()
	{
		// Requires both nActiveClientIndex and nActiveObjectIndex to be valid. A -1 from SignOut
		// or from a failed lookup throws here.
		return arClients[nActiveClientIndex].arObjects[nActiveObjectIndex];
	}

	/**
	 * True returns the audit being filled in now. False returns the audit chosen through
	 * SetActiveAudit, and nActiveAuditIndex must then be valid.
	 */
	public AuditInfo GetActiveAudit(boolean bCurrAudit)
	{
		if (bCurrAudit)
			return currAuditInfo;
		else
			return arAudits[nActiveAuditIndex];
	}

	public TaskInfo GetActiveTask()
	{
		// nActiveTaskIndex is used as the list index with no bounds check.
		return arTasks.get(nActiveTaskIndex);
	}

	public boolean isResultOK()
	{
		// Before any request has run there is no ServerComm to ask, and that state counts as
		// success.
		if (serverComm == null)
			return true;// Nothing was even executed
		return serverComm.isResultOK();

	}

	/**
	 * Without a request there is no error text to read, so a fixed message is returned.
	 */
	public String GetLastError()
	{
		if (serverComm != null)
			return serverComm.GetLastError();
		return "Unknown error";
	}

	/**
	 * The topic unsubscribe is wrapped in its own try so that a messaging failure cannot stop the
	 * local logout below it. The rest of the method needs arClients to be non-null.
	 */
	public void SignOut()
	{
		try
		{
			if (strTopicName != null && strTopicName.length() > 0)
				FirebaseMessaging.getInstance().unsubscribeFromTopic(strTopicName);
		}
		catch (Exception e) { e.printStackTrace(); }

		nActiveClientIndex = nActiveClientIndexLast = -1;
		nActiveObjectIndex = nActiveObjectIndexLast = -1;
		bLoggedIn = false;

		// Each client's city list is cleared and its object array dropped before the client array
		// itself is released.
		for (int i = 0; i < arClients.length; i++)
		{
			if (arClients[i].arCities != null)
				arClients[i].arCities.clear();
			arClients[i].arObjects = null;
		}
		arClients = null;
		curTaskForAudit = null;
		// the next user's city filter starts from its header again
		arAllCLientsCities.subList(1, arAllCLientsCities.size()).clear();
	}

	public int GetLastErrorType()
	{
		// Unlike the other error getters, this one needs at least one request to have run, because
		// serverComm is used without a null check.
		return serverComm.GetLastErrorType();
	}

	public Exception GetLastException()
	{
		if (serverComm != null)
			return serverComm.GetLastException();

		// With no request made yet, an empty Exception is returned so that callers always get a
		// non-null object.
		return new Exception();
	}

	/**
	 * Resets the data of the current audit.
	 */
	public void ResetData()
	{
		try {
			// The whole reset runs in one try. If any step throws, the steps after it are skipped
			// and the exception is only printed.
			Globals.bContinueAuditWithAnotherArea = false;
			Calendar calNow = Calendar.getInstance();
			int nCurrentMonth = calNow.get(Calendar.MONTH);
			int nCurrentYear = calNow.get(Calendar.YEAR);

			this.curTaskForAudit = null;
			
			txtSignedBy = null;
			txtSelfSignedComment = null;
			layoutEmail = null;
			// A new AuditInfo and a new image map replace the old ones rather than being cleared,
			// so anything still holding the old objects keeps their contents.
			currAuditInfo = new AuditInfo();
			mapSignImages = new HashMap<Integer, ImageView>();
			strNote = "";
			strSignedBy = "";
			strEmailToSend = "";

			arObjectTypes = new ArrayList<String>();
			strVodafonePdfUrl = "";
			// -1 here, unlike the initial 0, marks that no date period has been chosen since the
			// reset.
			nDatePeriod = -1;

			arLocationIDsToShow = null;
			arSubLocationIDsToShow = null;
			arDatePeriods = null;
			bHaveDatePeriods = false;
			layoutAccompanied = null;
			arAdditionalTextFields = null;
			calBinsDate = Calendar.getInstance();
			Globals.activity.objCurrAudit = null;

			mapROMsFilter = null;
			mapROMLocationsFilter = null;
			objSantanderV3TableData = null;
			// Clears the tag that StartAuditByTag would read, so the next tag scan must set it
			// again.
			tagInfo = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The server receives three positional strings: the user name, the password, and "1" for an
	 * automatic login or "0" otherwise. nAllowedAuditTypes is cleared before the request starts.
	 */
	public void LogIn(String strUserName, String strPassword, boolean bAutoLogin)
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.LOG_IN);
		UserName = strUserName;
		String strParams[] = new String[3];
		strParams[0] = strUserName;
		strParams[1] = strPassword;
		strParams[2] = "0";
		if (bAutoLogin)
			strParams[2] = "1";
		nAllowedAuditTypes = 0;
		serverComm.execute(strParams);
	}

	public void GetClientObjects()
	{

		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.GET_OBJECTS);
		serverComm.execute((String[]) null);
	}

	/**
	 * Same as GetClientObjects except that the caller chooses the operation code.
	 */
	public void GetClientObjectsParam(int nNextOperation)
	{

		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(nNextOperation);
		serverComm.execute((String[]) null);
	}

	/**
	 * Runs any parameterless operation given by its code.
	 */
	public void GetInformation(int nNextOperation)
	{

		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(nNextOperation);
		serverComm.execute((String[]) null);
	}

	/**
	 * The result goes to parentHandler instead of the handler given to the constructor, so a
	 * screen other than the main one can receive it.
	 */
	public void GetClientObjectsExternal(Handler parentHandler)
	{

		serverComm = new ServerComm(m_activity, parentHandler, this);
		serverComm.SetParams(ServerComm.EXTERNAL_GET_OBJECTS);
		serverComm.execute((String[]) null);
	}

	public void GetInformationExternal(int nNextOperation, Handler parentHandler)
	{

		serverComm = new ServerComm(m_activity, parentHandler, this);
		serverComm.SetParams(nNextOperation);
		serverComm.execute((String[]) null);
	}

	/**
	 * The tag id is stored in this.strTagID before execute, so the request can read it from this
	 * manager.
	 */
	public void GetTagInfo(String strTagID)
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.GET_TAG_INFO);
		this.strTagID = strTagID;
		serverComm.execute((String[]) null);
	}

	/**
	 * Clears the start and end times, then sets every question of the active object to answer 0
	 * and resets each of its custom fields. With no active object, the exception is caught after
	 * the times are already cleared.
	 */
	public void ResetAnswers()
	{
		try
		{
			strAuditStarted = "";
			strAuditEnded = "";
			layoutAccompanied = null;

			for (QuestionGroup objQG : GetActiveObject().arqGroups)
			{
				for (int i = 0; i < objQG.arQuestion.length; i++)
				{
					objQG.arQuestion[i].nAnswer = 0;

					for (int j = 0; j < objQG.arQuestion[i].arQuestionCafs.size(); j++)
						objQG.arQuestion[i].arQuestionCafs.get(j).ResetAnswer();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stores the operation's flags on the new ServerComm and the object type and static-view flag
	 * on this manager. The audit-by-bar settings are added only when bFetchAuditByBar is true.
	 */
	public void GetInfo(int nOperation, boolean bFetchFailedAudit, boolean bFetchAuditByBar, int nMonth,
			int nDefaultAuditTypes, String strObjectType, boolean bViewStaticAudit)
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(nOperation);
		serverComm.bFetchFailedAudit = bFetchFailedAudit;
		serverComm.bFetchAuditByBar = bFetchAuditByBar;
		this.bViewStaticAudit = bViewStaticAudit;
		this.strObjectType = strObjectType;
		if (bFetchAuditByBar)
		{
			// The month sent is one more than the argument, so nMonth 0 is sent as 1.
			serverComm.nMonth = nMonth + 1;
			serverComm.strObjectType = strObjectType;
			// The JointFilter value replaces the default audit types unless it is missing, "-1" or
			// "5". InitializeDashboard gives key -1 to All and key 5 to planned joint, so both of
			// those choices send nDefaultAuditTypes instead.
			if (DoesFilterExists("JointFilter") && GetFilterValueByName("JointFilter") != null
					&& GetFilterValueByName("JointFilter").compareTo("-1") != 0 && GetFilterValueByName("JointFilter").compareTo("5") != 0)
				serverComm.strAuditTypes = GetFilterValueByName("JointFilter");
			else
				serverComm.strAuditTypes = nDefaultAuditTypes + "";
		}
		serverComm.execute((String[]) null);
	}

	public void GetPdf()
	{

		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.GET_PDF);
		serverComm.execute((String[]) null);
	}

	public void SendAudit()
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.SEND_AUDIT);
		serverComm.execute((String[]) null);
	}

	public void SendBinInfo()
	{

		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.SEND_BIN_INFO);
		serverComm.execute((String[]) null);
	}

	public void SendTaskList()
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.SEND_TASK_LIST);
		serverComm.execute((String[]) null);
	}

	public void SendNFC_CAFs()
	{

		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.SEND_NFC_CAF_RESULT);
		serverComm.execute((String[]) null);
	}

	public void SendTagInfo()
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.SEND_TAG_INFO);
		serverComm.execute((String[]) null);
	}

	public void CreateNewTask()
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.CREATE_TASK);
		serverComm.execute((String[]) null);
	}
	
	public void SendTagQueryResult()
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.SEND_TAG_QUERY_RESULT);
		serverComm.execute((String[]) null);
	}
	
	public void SendTagBinWeight()
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.SEND_TAG_BIN_WEIGHT);
		serverComm.execute((String[]) null);
	}

	public void SendSupportTicket()
	{

		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.SEND_SUPPORT_TICKET);
		serverComm.execute((String[]) null);
	}

	/**
	 * An UnknownHostException means the request could not reach the host, so no report is sent. A
	 * null exception is still reported.
	 */
	public void SendError(String strErrorDescription, Exception objException)
	{
		if (objException != null)
		{
			if (objException instanceof UnknownHostException)
				return;// No internet connection
		}
		// lastError is built while serverComm still holds the failed request, so the debug text
		// and the last error text come from that request before it is replaced below. With an
		// empty description and no earlier request, the debug lookup fails on null.
		lastError = new ErrorDescription(this, objException, strErrorDescription);

		if (lastError.ErrorDescription.length() == 0)
			lastError.ErrorDescription = serverComm.GetLastErrorDebug();

		if (lastError.ErrorDescription.length() == 0)
			lastError.ErrorDescription = GetLastError();

		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.SEND_ERROR);
		serverComm.execute((String[]) null);
	}

	public void ForgottenPasswordStep1()
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.FORGOTTEN_PASSWORD_STEP1);
		serverComm.execute((String[]) null);
	}

	/**
	 * Case-sensitive exact comparison with the code saved by the first recovery step.
	 */
	public boolean VerifyPassCode(String strEmailCode)
	{
		if (strRecoverPassCode.compareTo(strEmailCode) == 0)
			return true;
		else
			return false;
	}

	public void ForgottenPasswordStep2()
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.FORGOTTEN_PASSWORD_STEP2);
		serverComm.execute((String[]) null);
	}

	public void SantanderLastMonthsAuditInfo()
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.SANTANDER_GET_LAST_3_MONTHS_AUDIT_INFO);
		serverComm.execute((String[]) null);
	}

	public void GetManagersReports()
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.GET_MANAGERS_REPORTS);
		arReports.clear();
		serverComm.nReportType = 0;
		serverComm.execute((String[]) null);
	}

	/**
	 * Uses the same operation and report type as RefreshReports.
	 */
	public void GetAllReports()
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.GET_REPORT);
		arReports.clear();
		serverComm.nReportType = 0;
		serverComm.execute((String[]) null);
	}

	public void RefreshReports()
	{
		serverComm = new ServerComm(m_activity, m_hndMain, this);
		serverComm.SetParams(ServerComm.GET_REPORT);
		arReports.clear();
		serverComm.nReportType = 0;
		serverComm.execute((String[]) null);
	}

	/**
	 * Client names in the same order as arClients.
	 */
	public ArrayList<String> GetAllClients()
	{
		ArrayList<String> ar = new ArrayList<String>();
		for (int i = 0; i < arClients.length; i++)
			ar.add(arClients[i].strName);
		return ar;
	}

	/**
	 * Only objects without the hide_object config key are listed. If an exception occurs, the
	 * names gathered before it are still returned.
	 */
	public ArrayList<String> GetObjectsByClient(int nCustomerID)
	{
		ArrayList<String> ar = new ArrayList<String>();
		try
		{
			for (int i = 0; i < arClients.length; i++)
			{
				if (arClients[i].nId == nCustomerID)
				{
					for (int j = 0; j < arClients[i].arObjects.length; j++)
					{
						if (!arClients[i].arObjects[j].mapAuditConfig.containsKey("hide_object"))
							ar.add(arClients[i].arObjects[j].strName);
					}
				}
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		return ar;
	}

	/**
	 * Same filtering as GetObjectsByClient, but returns the ObjectInfo entries instead of their
	 * names.
	 */
	public ArrayList<ObjectInfo> GetObjectInfoByClient(int nCustomerID)
	{
		ArrayList<ObjectInfo> ar = new ArrayList<ObjectInfo>();
		try
		{
			for (int i = 0; i < arClients.length; i++)
			{
				if (arClients[i].nId == nCustomerID)
				{
					for (int j = 0; j < arClients[i].arObjects.length; j++)
					{
						if (!arClients[i].arObjects[j].mapAuditConfig.containsKey("hide_object"))
							ar.add(arClients[i].arObjects[j]);
					}
				}
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		return ar;
	}

	public ArrayList<String> GetAuditsByObject(boolean bObjectNameToo)
	{
		ArrayList<String> ar = new ArrayList<String>();

		// Each entry reads as "id-user", then the object name from the active client on the next
		// line, then the date.
		for (int i = 0; i < arAudits.length; i++)
			ar.add(arAudits[i].nId + "-" + arAudits[i].strUserName + "\n" + GetObjectNameByAudit(arAudits[i].nObjectId) + "\n" + arAudits[i].strDate);
		return ar;
	}

	public ArrayList<String> GetAuditsByObjectAndLocation(boolean bObjectNameToo, int nLocationIDFilter)
	{
		ArrayList<String> ar = new ArrayList<String>();
		for (int i = 0; i < arAudits.length; i++)
		{
			// the audits shown are numbered as GetAuditByChildIndex finds them
			arAudits[i].nTreeIndex = arAudits[i].nTreeIndex >= 0 && arAudits[i].nLocationsId == nLocationIDFilter ? ar.size() : -1;
			if (bObjectNameToo)
			{
				if (arAudits[i].nTreeIndex >= 0 && arAudits[i].nLocationsId == nLocationIDFilter)
					ar.add(GetObjectNameByAudit(arAudits[i].nObjectId) + arAudits[i].strName);
			}
			else
			{
				if (arAudits[i].nTreeIndex >= 0 && arAudits[i].nLocationsId == nLocationIDFilter)
					ar.add(arAudits[i].strDate);
			}
		}
		return ar;
	}

	/**
	 * Looks only in the active client's objects. The trailing space lets callers append the next
	 * text directly. An unknown id gives "".
	 */
	public String GetObjectNameByAudit(int nObjectId)
	{
		for (int i = 0; i < GetActiveClient().arObjects.length; i++)
		{
			if (GetActiveClient().arObjects[i].nId == nObjectId)
				return GetActiveClient().arObjects[i].strName + " ";
		}
		return "";
	}

	/**
	 * An unknown id falls back to the active client's first object instead of null.
	 */
	public ObjectInfo GetObjectByID(int nObjectID)
	{
		for (int i = 0; i < GetActiveClient().arObjects.length; i++)
			if (GetActiveClient().arObjects[i].nId == nObjectID)
				return GetActiveClient().arObjects[i];
		return GetActiveClient().arObjects[0];
	}

	/**
	 * Searches every client and returns null when nothing matches.
	 */
	public ObjectInfo GetObjectByIDFromAll(int nObjectID)
	{
		for (int i = 0; i < arClients.length; i++)
			for (int j = 0; j < arClients[i].arObjects.length; j++)
				if (arClients[i].arObjects[j].nId == nObjectID)
					return arClients[i].arObjects[j];
		return null;
	}

	/**
	 * If no client has the id, the active index is left unchanged.
	 */
	public void MarkClientByClientId(int nClientId)
	{
		for (int j = 0; j < arClients.length; j++)
		{
			if (arClients[j].nId == nClientId)
			{
				nActiveClientIndex = j;
				break;
			}
		}
	}

	public ClientInfo GetClientByID(int nClientID)
	{
		for (int i = 0; i < arClients.length; i++)
			if (arClients[i].nId == nClientID)
				return arClients[i];
		return null;
	}

	/**
	 * Looks only in the active client. If no object has the id, the active index is left
	 * unchanged.
	 */
	public void MarkObjectByObjectId(int nObjectId)
	{
		for (int j = 0; j < GetActiveClient().arObjects.length; j++)
		{
			if (GetActiveClient().arObjects[j].nId == nObjectId)
			{
				nActiveObjectIndex = j;
				break;
			}
		}
	}

	/**
	 * Names that have no matching filter are skipped.
	 */
	public void ResetFilters(ArrayList<String> arFiltersToReset)
	{
		for (int j = 0; j < arFiltersToReset.size(); j++)
		{
			DashboardFilter df = GetFilterByName(arFiltersToReset.get(j));
			if (df != null)
				df.ResetValue();
		}
	}

	/**
	 * Returns the first filter whose name matches exactly, or null.
	 */
	public DashboardFilter GetFilterByName(String strFilterName)
	{
		if (filters == null)
			return null;

		for (int k = 0; k < filters.size(); k++)
		{
			if (filters.get(k).strFilterName.compareTo(strFilterName) == 0)
				return filters.get(k);
		}
		return null;
	}

	/**
	 * Returns "" both when there is no filter list and when no filter has the name.
	 */
	public String GetFilterValueByName(String strFilterName)
	{
		if (filters == null)
			return "";

		for (int k = 0; k < filters.size(); k++)
		{
			if (filters.get(k).strFilterName.compareTo(strFilterName) == 0)
				return filters.get(k).GetFilterValue();
		}
		return "";
	}

	/**
	 * Returns -1 when there is no filter list and 0 when the name is not found, which is the same
	 * value as a match at the first position.
	 */
	public Integer GetFilterPosition(String strFilterName)
	{
		if (filters == null)
			return -1;

		for (int k = 0; k < filters.size(); k++)
		{
			if (filters.get(k).strFilterName.compareTo(strFilterName) == 0)
				return k;
		}
		return 0;
	}
	
	public boolean DoesFilterExists(String strFilterName)
	{
		if (filters == null)
			return false;

		for (int k = 0; k < filters.size(); k++)
		{
			if (filters.get(k).strFilterName.compareTo(strFilterName) == 0)
				return true;
		}
		return false;
	}

	/**
	 * Builds a vertical stack of horizontal rows. The first row starts with the month label, and
	 * each visible filter view is placed by AddViewToFiltersRow, which may start a new row. A row
	 * is added to the stack only once it holds a view and is not yet attached. If no filter is
	 * visible, the label row is never added. filters must be non-null.
	 */
	public View GetFilters(int nWidth)
	{
		LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		prms.setMargins(10, 0, 0, 0);
		LinearLayout ll = new LinearLayout(m_activity);
		ll.setLayoutParams(prms);
		ll.setOrientation(LinearLayout.VERTICAL);

		LinearLayout llPartial = new LinearLayout(m_activity);
		LinearLayout.LayoutParams prmsPartial = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		prmsPartial.setMargins(10, 5, 0, 5);
		llPartial.setLayoutParams(prmsPartial);
		llPartial.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams prmsFilterName = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		prmsFilterName.setMargins(10, 0, (int) m_activity.getResources().getDimension(R.dimen.margin_10), 0);
		TextView txtFilterName = new TextView(m_activity);
		txtFilterName.setText(R.string.DashMonth);
		txtFilterName.setLayoutParams(prmsFilterName);
		// A fixed view id is given to the label so it can be found in the built layout.
		txtFilterName.setId(9007);
		txtFilterName.setGravity(Gravity.START);
		txtFilterName.setTextColor(m_activity.getResources().getColor(R.color.SupportBtnColor));
		txtFilterName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		llPartial.addView(txtFilterName);

		for (int k = 0; k < filters.size(); k++)
		{
			if (!filters.get(k).bHide)
			{
				llPartial = AddViewToFiltersRow(nWidth, ll, llPartial, prmsPartial, filters.get(k).GetView());
				if (llPartial.getChildCount() > 0 && llPartial.getParent() != ll)
					ll.addView(llPartial);
			}
		}
		return ll;
	}

	/**
	 * Measuring with spec 0 (MeasureSpec.UNSPECIFIED) makes both views report their natural width.
	 * If the new view would push the row past nWidth minus 100, a new row is started with it and
	 * returned. For example, with nWidth 1000, a row 700 wide and a view 250 wide, 950 is more
	 * than 900, so a new row is created. The caller must attach the returned row.
	 */
	public LinearLayout AddViewToFiltersRow(int nWidth, LinearLayout ll, LinearLayout llPartial,
			LinearLayout.LayoutParams prmsPartial, View viewToAdd)
	{
		llPartial.measure(0, 0);
		viewToAdd.measure(0, 0);
		if (viewToAdd.getMeasuredWidth() + llPartial.getMeasuredWidth() > (nWidth - 100))
		{
			llPartial = new LinearLayout(m_activity);
			llPartial.setLayoutParams(prmsPartial);
			llPartial.setOrientation(LinearLayout.HORIZONTAL);
			llPartial.addView(viewToAdd);
		}
		else
			llPartial.addView(viewToAdd);
		return llPartial;
	}

	/**
	 * Marks which clients and objects are shown and numbers them for the list. Hidden objects
	 * always get -1. In search mode, objects whose city, address or name contains strCity get
	 * consecutive numbers. In city mode, the object's lowercased city must equal strCity. Only the
	 * data fields are lowercased, so strCity must already be lowercase.
	 */
	public ArrayList<ClientInfo> GetClientsByCity(String strCity, boolean bSearch)
	{
		ArrayList<ClientInfo> ar = new ArrayList<ClientInfo>();
		for (int i = 0; i < arClients.length; i++)
		{
			boolean bAddedClient = false;
			int nObjectIndex = 0;
			for (int j = 0; j < arClients[i].arObjects.length; j++)
			{
				if(arClients[i].arObjects[j].mapAuditConfig.containsKey("hide_object"))
					arClients[i].arObjects[j].nTreeIndex = -1;
				else if (bSearch)
				{
					if (arClients[i].arObjects[j].strCity.toLowerCase().contains(strCity)
							|| arClients[i].arObjects[j].strAddress.toLowerCase().contains(strCity)
							|| arClients[i].arObjects[j].strName.toLowerCase().contains(strCity))
					{
						bAddedClient = true;
						arClients[i].arObjects[j].nTreeIndex = nObjectIndex;
						nObjectIndex++;
						continue;
					}
					else
						arClients[i].arObjects[j].nTreeIndex = -1;
				}
				else
				{
					if (arClients[i].arObjects[j].strCity.toLowerCase().equals(strCity))
					{
						bAddedClient = true;
						arClients[i].arObjects[j].nTreeIndex = nObjectIndex;
						nObjectIndex++;
						continue;
					}
					else
						arClients[i].arObjects[j].nTreeIndex = -1;
				}
			}
			// A client is listed when any of its objects matched. If none matched, the client is
			// still listed when its own city, address or name contains the text, and then all of
			// its non-hidden objects are numbered from 0, because nObjectIndex is still 0.
			if (bSearch)
			{
				if (bAddedClient)
				{
					// Each listed client's nTreeIndex is its position in the returned list, which
					// SetActiveClient maps back to an array index.
					arClients[i].nTreeIndex = ar.size();
					ar.add(arClients[i]);
					continue;
				}
				if (arClients[i].strCity.toLowerCase().contains(strCity)
						|| arClients[i].strAddress.toLowerCase().contains(strCity)
						|| arClients[i].strName.toLowerCase().contains(strCity))
				{
					arClients[i].nTreeIndex = ar.size();
					ar.add(arClients[i]);
					for (int j = 0; j < arClients[i].arObjects.length; j++)
						if(arClients[i].arObjects[j].mapAuditConfig.containsKey("hide_object"))
							arClients[i].arObjects[j].nTreeIndex = -1;
						else
							arClients[i].arObjects[j].nTreeIndex = nObjectIndex++;
				}
				else
					arClients[i].nTreeIndex = -1;
			}
			else
			{
				if (bAddedClient)
				{
					arClients[i].nTreeIndex = ar.size();
					ar.add(arClients[i]);
				}
				else
					arClients[i].nTreeIndex = -1;
			}
		}
		return ar;
	}

	/**
	 * Gets the audits matching every word of the search text
	 */
	public ArrayList<String> GetAuditsFiltered(String strSearchText, boolean bObjectNameToo)
	{
		ArrayList<String> ar = new ArrayList<String>();
		int nTreeIndex = 0;
		for (int i = 0; i < arAudits.length; i++)
		{
			String strTypeOfAudit = "";
			// The clean-type codes 1 to 4 become their names, so the search also matches on audit
			// type. Other codes give an empty name.
			if (arAudits[i].nTypeOfClean == 1)
				strTypeOfAudit = m_activity.getString(R.string.MOT);
			else if (arAudits[i].nTypeOfClean == 2)
				strTypeOfAudit = m_activity.getString(R.string.Monthly);
			else if (arAudits[i].nTypeOfClean == 3)
				strTypeOfAudit = m_activity.getString(R.string.Weekly);
			else if (arAudits[i].nTypeOfClean == 4)
				strTypeOfAudit = m_activity.getString(R.string.Nightly);

			boolean bFoundSearch = false;
			// Every space-separated word must match some field. A word that misses name, note and
			// type is tried against the audit's custom field values. If they miss too, the audit
			// is hidden and the remaining words are skipped. Data fields are lowercased, but the
			// words are not.
			String strSplit[] = strSearchText.split(" ");
			for (String strSearch : strSplit)
			{
				if (arAudits[i].strName.toLowerCase().contains(strSearch) || arAudits[i].strNote.toLowerCase().contains(strSearch) || strTypeOfAudit.toLowerCase().contains(strSearch))
					bFoundSearch = true;
				else
				{
					ObjectInfo objInfo = GetObjectByID(arAudits[i].nObjectId);
					bFoundSearch = false;
					for (int j = 0; j < objInfo.arCafs.size(); j++)
					{
						// arCafVals is read by the same index as the object's arCafs, so the two
						// must line up. An audit with null values can match only on name, note or
						// type.
						if (arAudits[i].arCafVals != null && arAudits[i].arCafVals[j] != null
								&& objInfo.arCafs.get(j).GetValueAsText(arAudits[i].arCafVals[j]).toLowerCase().contains(strSearch))
							bFoundSearch = true;
					}
					if (!bFoundSearch)
					{
						arAudits[i].nTreeIndex = -1;
						break;
					}
				}
			}

			if (bFoundSearch)
			{
				// Matching audits are numbered in array order, so list position n maps back
				// through SetActiveAudit.
				arAudits[i].nTreeIndex = nTreeIndex++;

				if (bObjectNameToo)
					ar.add(GetObjectNameByAudit(arAudits[i].nObjectId) + arAudits[i].strDate);
				else
					ar.add(arAudits[i].strDate);
			}
		}
		return ar;
	}

	/**
	 * Relies on the nTreeIndex marks left by GetClientsByCity or SetShowAll. It lists the
	 * non-hidden, marked objects of the client.
	 */
	public ArrayList<String> GetObjectsByClientFiltered(int nCustomerID, String strSearchText, boolean bSearch)
	{
		ArrayList<String> ar = new ArrayList<String>();
		for (int i = 0; i < arClients.length; i++)
		{
			if (arClients[i].nId == nCustomerID)
			{
				for (int j = 0; j < arClients[i].arObjects.length; j++)
				{
					if (!arClients[i].arObjects[j].mapAuditConfig.containsKey("hide_object") && arClients[i].arObjects[j].nTreeIndex >= 0)
						ar.add(arClients[i].arObjects[j].strName);
				}
			}
		}
		return ar;
	}

	/**
	 * Counts only non-hidden objects. For example, with [A, hidden B, C] and child 1, A takes the
	 * count to 0 and B is skipped. C takes it to -1 and is returned. A position past the end gives
	 * null.
	 */
	public ObjectInfo GetObjectByIndex(int nParentPosition, int nChildPosition)
	{
		for (int i = 0; i < arClients[nParentPosition].arObjects.length; i++)
		{
			if (arClients[nParentPosition].arObjects[i].mapAuditConfig.containsKey("hide_object"))
				continue;
			nChildPosition--;
			if (nChildPosition < 0)
				return arClients[nParentPosition].arObjects[i];
		}
		return null;
	}

	/**
	 * Turns a list group position back into an array index through the client nTreeIndex values.
	 * An unmatched position leaves the selection unchanged.
	 */
	public void SetActiveClient(int nGroupPosition)
	{
		for (int j = 0; j < arClients.length; j++)
		{
			if (arClients[j].nTreeIndex == nGroupPosition)
			{
				nActiveClientIndex = j;
				break;
			}
		}
	}

	public void SetActiveTask(int nGroupPosition)
	{
		nActiveTaskIndex = nGroupPosition;
	}

	/**
	 * Uses the same mapping through nTreeIndex as SetActiveClient, applied to arAudits.
	 */
	public void SetActiveAudit(int nGroupPosition)
	{
		for (int j = 0; j < arAudits.length; j++)
		{
			if (arAudits[j].nTreeIndex == nGroupPosition)
			{
				nActiveAuditIndex = j;
				break;
			}
		}
	}

	/**
	 * An unmatched position falls back to the first audit instead of null.
	 */
	public AuditInfo GetAuditByChildIndex(int nGroupPosition)
	{
		for (int i = 0; i < arAudits.length; i++)
		{
			if (arAudits[i].nTreeIndex == nGroupPosition)
				return arAudits[i];
		}
		return arAudits[0];
	}

	/**
	 * nParentPosition is not read; the search always uses the active client. An unmatched position
	 * falls back to the first object, which may be a hidden one.
	 */
	public ObjectInfo GetObjectByChildIndex(int nParentPosition, int nChildPosition)
	{
		for (int i = 0; i < GetActiveClient().arObjects.length; i++)
		{
			if (GetActiveClient().arObjects[i].mapAuditConfig.containsKey("hide_object"))
				continue;

			if (GetActiveClient().arObjects[i].nTreeIndex == nChildPosition)
				return GetActiveClient().arObjects[i];
		}
		return GetActiveClient().arObjects[0];
	}

	public void SetActiveObject(int nChildPosition)
	{
		for (int i = 0; i < GetActiveClient().arObjects.length; i++)
		{
			// A hidden object that still has a list number is unmarked, and every later object's
			// number is lowered by one, so positions match the list that leaves it out. Matching
			// then continues with the corrected numbers.
			if (GetActiveClient().arObjects[i].mapAuditConfig.containsKey("hide_object") && GetActiveClient().arObjects[i].nTreeIndex >= 0)
			{
				GetActiveClient().arObjects[i].nTreeIndex = -1;
				for (int j = i + 1; j < GetActiveClient().arObjects.length; j++)
					GetActiveClient().arObjects[j].nTreeIndex--;
				continue;
			}

			if (GetActiveClient().arObjects[i].nTreeIndex == nChildPosition)
			{
				nActiveObjectIndex = i;
				break;
			}
		}
	}

	/**
	 * Lists every client in array order and numbers each client's non-hidden objects from 0,
	 * undoing any search or city filter.
	 */
	public void SetShowAll()
	{
		try
		{
			for (int i = 0; i < arClients.length; i++)
			{
				arClients[i].nTreeIndex = i;
				int nObjectIndex = 0;
				for (int j = 0; j < arClients[i].arObjects.length; j++)
				{
					if (arClients[i].arObjects[j].mapAuditConfig.containsKey("hide_object"))
						arClients[i].arObjects[j].nTreeIndex = -1;
					else
						arClients[i].arObjects[j].nTreeIndex = nObjectIndex++;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Finds the group by its unique id, then the question inside it, within the active object
	 * only. Returns null if either id is missing.
	 */
	public QuestionInfo GetQuestion(int nGroupID, int nQuestionID)
	{
		for (int i = 0; i < GetActiveObject().arqGroups.length; i++)
		{
			if (GetActiveObject().arqGroups[i].nUniqueID == nGroupID)
			{
				for (int j = 0; j < GetActiveObject().arqGroups[i].arQuestion.length; j++)
				{
					if (GetActiveObject().arqGroups[i].arQuestion[j].nUniqueID == nQuestionID)
						return GetActiveObject().arqGroups[i].arQuestion[j];
				}
			}
		}
		return null;
	}

	/**
	 * Replaces filters with Month, Year and JointFilter, each marked as a managers filter. The
	 * year list runs from 2014 to the current year. For a current year Y, nCurrentYear is Y+1, the
	 * loop adds Y-2014+1 entries, and default index Y+1-2015 = Y-2014 selects the last one, Y.
	 */
	public void InitializeManagerDashboard()
	{
		filters = new ArrayList<DashboardFilter>();
		List<String> arMonths = new ArrayList<String>();
		List<String> arYears = new ArrayList<String>();

		Calendar cal = Calendar.getInstance();
		int nCurrentYear = cal.get(Calendar.YEAR);
		nCurrentYear++;
		arMonths.add(m_activity.getString(R.string.Month1));
		arMonths.add(m_activity.getString(R.string.Month2));
		arMonths.add(m_activity.getString(R.string.Month3));
		arMonths.add(m_activity.getString(R.string.Month4));
		arMonths.add(m_activity.getString(R.string.Month5));
		arMonths.add(m_activity.getString(R.string.Month6));
		arMonths.add(m_activity.getString(R.string.Month7));
		arMonths.add(m_activity.getString(R.string.Month8));
		arMonths.add(m_activity.getString(R.string.Month9));
		arMonths.add(m_activity.getString(R.string.Month10));
		arMonths.add(m_activity.getString(R.string.Month11));
		arMonths.add(m_activity.getString(R.string.Month12));
		for (int i = 0; i < (nCurrentYear - 2014); i++)
			arYears.add("" + (i + 2014));

		DashboardFilter month = new DashboardFilter(this, "Month", "", true, 1);
		month.SetValues(arMonths);
		// Calendar months are zero-based, which matches the index order of the month list.
		month.SetDefaultSelected(cal.get(Calendar.MONTH));
		month.bAlwaysPresent = true;
		month.bIsManagersFilter = true;

		DashboardFilter year = new DashboardFilter(this, "Year", "", true, 2014);
		year.SetValues(arYears);
		year.SetDefaultSelected(nCurrentYear - 2015);
		year.bAlwaysPresent = true;
		year.bIsManagersFilter = true;
		filters.add(month);
		filters.add(year);
		TwoWayHashmap<Integer, String> mapJointFilters = new TwoWayHashmap<Integer, String>();
		mapJointFilters.put(-1, m_activity.getString(R.string.All));
		mapJointFilters.put(0, m_activity.getString(R.string.Self));
		mapJointFilters.put(1, m_activity.getString(R.string.Joint));
		mapJointFilters.put(2, m_activity.getString(R.string.Client));
		DashboardFilter jointFilter = new DashboardFilter(this, "JointFilter", "", false, 0);
		jointFilter.SetValues(mapJointFilters);
		jointFilter.bIsManagersFilter = true;
		filters.add(jointFilter);
	}

	/**
	 * Every filter's hidden state is set to bShow. When bShow is true, Month and Year are then
	 * shown again, so only they stay visible. When false, all filters are shown. Month and Year
	 * must exist.
	 */
	public void ShowHideSantanderFilters(boolean bShow)
	{
		for (int i = 0; i < filters.size(); i++)
			filters.get(i).bHide = bShow;

		if (bShow)
		{
			GetFilterByName("Month").bHide = false;
			GetFilterByName("Year").bHide = false;
		}
	}

	/**
	 * Like ShowHideSantanderFilters, but BeginDate and EndDate are set explicitly either way. They
	 * exist only when the active client has the loyds_subdash_1 config key, and otherwise this
	 * throws.
	 */
	public void ShowLloydsFilters(boolean bShow)
	{
		for (int i = 0; i < filters.size(); i++)
			filters.get(i).bHide = bShow;

		if (bShow)
		{
			GetFilterByName("BeginDate").bHide = false;
			GetFilterByName("EndDate").bHide = false;
		}
		else
		{
			GetFilterByName("BeginDate").bHide = true;
			GetFilterByName("EndDate").bHide = true;
		}
	}
	
	/**
	 * Showing keeps only Month, Year and JointFilter visible. All three must exist.
	 */
	public void ShowHideParliamentFilters(boolean bShow)
	{
		for (int i = 0; i < filters.size(); i++)
			filters.get(i).bHide = bShow;

		if (bShow)
		{
			GetFilterByName("Month").bHide = false;
			GetFilterByName("Year").bHide = false;			
			GetFilterByName("JointFilter").bHide = false;
		}
	}

	/**
	 * Replaces filters according to the active client, so a client must be selected first. Either
	 * a date-period filter or the Month and Year pair is added, then the optional filters are
	 * added in a fixed order. GetFilters shows them in that same order.
	 */
	public void InitializeDashboard()
	{
		bInitDashboard = true;
		filters = new ArrayList<DashboardFilter>();
		List<String> arMonths = new ArrayList<String>();
		List<String> arYears = new ArrayList<String>();

		Calendar cal = Calendar.getInstance();
		int nCurrentYear = cal.get(Calendar.YEAR);
		nCurrentYear++;
		arMonths.add(m_activity.getString(R.string.Month1));
		arMonths.add(m_activity.getString(R.string.Month2));
		arMonths.add(m_activity.getString(R.string.Month3));
		arMonths.add(m_activity.getString(R.string.Month4));
		arMonths.add(m_activity.getString(R.string.Month5));
		arMonths.add(m_activity.getString(R.string.Month6));
		arMonths.add(m_activity.getString(R.string.Month7));
		arMonths.add(m_activity.getString(R.string.Month8));
		arMonths.add(m_activity.getString(R.string.Month9));
		arMonths.add(m_activity.getString(R.string.Month10));
		arMonths.add(m_activity.getString(R.string.Month11));
		arMonths.add(m_activity.getString(R.string.Month12));
		for (int i = 0; i < (nCurrentYear - 2014); i++)
			arYears.add("" + (i + 2014));

		if (bHaveDatePeriods)
		{
			DashboardFilter DPFilter = new DashboardFilter(this, "DatePeriodID", m_activity.getString(R.string.DashMonth),
					false, 0);
			TwoWayHashmap<Integer, String> mapDP = new TwoWayHashmap<Integer, String>();
			for (int nIndex = 0; nIndex < arDatePeriods.size(); nIndex++)
				mapDP.put(arDatePeriods.get(nIndex).nId, arDatePeriods.get(nIndex).strName);
			DPFilter.SetValues(mapDP);
			DPFilter.bAlwaysPresent = true;
			filters.add(DPFilter);
		}
		else
		{
			DashboardFilter month = new DashboardFilter(this, "Month", "", true, 1);
			month.SetValues(arMonths);
			month.SetDefaultSelected(cal.get(Calendar.MONTH));
			month.bAlwaysPresent = true;

			DashboardFilter year = new DashboardFilter(this, "Year", "", true, 2014);
			year.SetValues(arYears);
			year.SetDefaultSelected(nCurrentYear - 2015);
			year.bAlwaysPresent = true;
			filters.add(month);
			filters.add(year);
		}

		/** Joint Filters */
		if ((GetActiveClient().nType) != 2 && (GetActiveClient().nType) != 3)
		{
			TwoWayHashmap<Integer, String> mapJointFilters = new TwoWayHashmap<Integer, String>();
			mapJointFilters.put(-1, m_activity.getString(R.string.All));
			if (!GetActiveClient().mapClientConfig.containsKey("audit_no_self"))
			{
				if (GetActiveClient().mapAuditTypesNames.containsKey(1))
					mapJointFilters.put(0, GetActiveClient().mapAuditTypesNames.get(1));
				else
					mapJointFilters.put(0, m_activity.getString(R.string.Self));
			}

			if (GetActiveClient().mapAuditTypesNames.containsKey(2))
				mapJointFilters.put(1, GetActiveClient().mapAuditTypesNames.get(2));
			else
				mapJointFilters.put(1, m_activity.getString(R.string.Joint));

			// The client option is added only when the client has it enabled.
			if (GetActiveClient().bHaveClientOption)
				if (GetActiveClient().mapAuditTypesNames.containsKey(4))
					mapJointFilters.put(2, GetActiveClient().mapAuditTypesNames.get(4));
				else
					mapJointFilters.put(2, m_activity.getString(R.string.Client));

			if (GetActiveClient().mapClientConfig.containsKey("joint_and_planned"))
				mapJointFilters.put(5, m_activity.getString(R.string.PlannedJoint));

			if (GetActiveClient().mapAdditionalAuditTypes != null)
			{
				// Additional audit types are copied under their own keys. A key equal to one of
				// the keys above replaces that entry's label.
				Iterator<Integer> itAddAuditTypes = GetActiveClient().mapAdditionalAuditTypes.keySet().iterator();
				while (itAddAuditTypes.hasNext())
				{
					Integer nKey = itAddAuditTypes.next();
					mapJointFilters.put(nKey, GetActiveClient().mapAdditionalAuditTypes.get(nKey));
				}
			}

			DashboardFilter jointFilter = new DashboardFilter(this, "JointFilter", "", false, 0);
			jointFilter.SetValues(mapJointFilters);
			if(GetActiveClient().mapClientConfig.containsKey("default_dashboard_joint"))
				jointFilter.SetDefaultSelectedMapType(1);
			filters.add(jointFilter);
		}

		/** Cities Filter */
		// A client without objects has no city list.
		if (GetActiveClient().arCities != null && GetActiveClient().arCities.size() > 2 && !GetActiveClient().bSantanderDashboard)
		{
			DashboardFilter objCityFilter = new DashboardFilter(this, "CityFilter", "", false, 0);
			objCityFilter.SetValues(GetActiveClient().arCities);
			objCityFilter.isStringValueType = true;
			filters.add(objCityFilter);
		}

		if (GetActiveClient().nType == 4)
		{
			// Index 0 is All, and indexes 1 to 4 follow the clean-type codes 1 to 4 that
			// GetAuditsFiltered names.
			ArrayList<String> arAddedTypeVals = new ArrayList<String>();
			arAddedTypeVals.add(m_activity.getString(R.string.All));
			arAddedTypeVals.add(m_activity.getString(R.string.MOT));
			arAddedTypeVals.add(m_activity.getString(R.string.Monthly));
			arAddedTypeVals.add(m_activity.getString(R.string.Weekly));
			arAddedTypeVals.add(m_activity.getString(R.string.Nightly));

			DashboardFilter addedTypeFilter = new DashboardFilter(this, "TypeOfClean",
					m_activity.getString(R.string.TypeOfClean), true, 1);
			addedTypeFilter.SetValues(arAddedTypeVals);
			filters.add(addedTypeFilter);
		}

		if (GetActiveClient().nType == 2)
		{
			DashboardFilter addedTypeFilter = new DashboardFilter(this, "TypeExtFilter", "", true, 0);
			addedTypeFilter.SetValues(arMetals);
			addedTypeFilter.isStringValueType = true;

			filters.add(addedTypeFilter);
		}

		if (GetActiveClient().nType == 8)
		{
			ArrayList<String> arRisk = new ArrayList<String>();
			arRisk.add("--- All ---");
			arRisk.add("Very High Risk");
			arRisk.add("High Risk");
			arRisk.add("Significant Risk");
			arRisk.add("Low Risk");
			arRisk.add("Minimal Risk");

			DashboardFilter objRiskFilter = new DashboardFilter(this, "Risk", "", false, 0);
			objRiskFilter.SetValues(arRisk);
			objRiskFilter.isStringValueType = true;
			filters.add(objRiskFilter);
		}
		else if (GetActiveClient().bHaveMultiTargets) // other client types with multi target filter
		{

			// The multi-target filter puts 0 as All in front of the client's targets. A target
			// with key 0 would replace that entry.
			if (GetActiveClient().mapMultiTargets != null)
			{
				DashboardFilter objMultiTargetFilter = new DashboardFilter(this, "MultiTargetID", "", false, 0);
				TwoWayHashmap<Integer, String> mapMultiTargets = new TwoWayHashmap<Integer, String>();
				mapMultiTargets.put(0, "--- All ---");
				mapMultiTargets.putAll(GetActiveClient().mapMultiTargets);
				objMultiTargetFilter.SetValues(mapMultiTargets);
				objMultiTargetFilter.isStringValueType = false;
				filters.add(objMultiTargetFilter);
			}
		}

		if (GetActiveClient().nType == 9)
		{
			ArrayList<String> arAddedTypeVals = new ArrayList<String>();
			String arr[] = m_activity.getResources().getStringArray(R.array.arRouteValuesFilter);
			for (int i = 0; i < arr.length; i++)
				arAddedTypeVals.add(arr[i]);

			DashboardFilter addedTypeFilter = new DashboardFilter(this, "AuditRouteCode", "", true, 0);
			addedTypeFilter.SetValues(arAddedTypeVals);
			addedTypeFilter.isStringValueType = false;
			filters.add(addedTypeFilter);
		}

		if (GetActiveClient().bLoydsDashboard)
		{
			ArrayList<String> arLineValues = new ArrayList<String>();
			arLineValues.add("--- Manager Lines ---");
			arLineValues.add("First Line Manager");
			arLineValues.add("Second Line Manager");
			arLineValues.add("Third Line Manager");

			DashboardFilter LineFilter = new DashboardFilter(this, "ManagerLineFilter", "", true, 0);
			LineFilter.SetValues(arLineValues);
			LineFilter.isStringValueType = false;
			// Choosing a manager line also resets ManagerLocationsFilter and ManagerFilter.
			LineFilter.arFiltersToReset.add("ManagerLocationsFilter");
			LineFilter.arFiltersToReset.add("ManagerFilter");

			filters.add(LineFilter);
		}
		if (GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1"))
		{
			DashboardFilter BeginDate = new DashboardFilter(this, "BeginDate", "", false, 0);
			BeginDate.nType = DashboardFilter.FilterTypes.DATE_TIME;
			BeginDate.bAlwaysPresent = true;
			Calendar calNow = Calendar.getInstance();
			// The begin date starts on the first day of the current month. EndDate is given no
			// preset date here.
			calNow.set(Calendar.DAY_OF_MONTH, 1);
			BeginDate.calDateTime = calNow;
			BeginDate.Value = BeginDate.dateTimeFormat.format(calNow.getTime());
			filters.add(BeginDate);

			DashboardFilter EndDate = new DashboardFilter(this, "EndDate", "to ", false, 0);
			EndDate.nType = DashboardFilter.FilterTypes.DATE_TIME;
			EndDate.bAlwaysPresent = true;
			filters.add(EndDate);
		}
	}

	/**
	 * Scanned tag that StartAuditByTag reads. ResetData clears it.
	 */
	public NfcTagInfo tagInfo;

	/**
	 * Start the audit from the scanned NFC tag by activating its client, object and location
	 */
	public boolean StartAuditByTag()
	{
		for (int i = 0; i < arClients.length; i++)
		{
			// The client index is set as soon as the client id matches, before the object is
			// found, and the search then goes on through the remaining clients. When no object
			// matches, a message is shown and false is returned. tagInfo must be non-null.
			if (arClients[i].nId == tagInfo.nClientID)
			{
				nActiveClientIndex = i;
				for (int j = 0; j < arClients[i].arObjects.length; j++)
				{
					if (arClients[i].arObjects[j].nId == tagInfo.nObjectID)
					{
						nActiveObjectIndex = j;
						currAuditInfo.nLocationsId = tagInfo.nLocationID;
						currAuditInfo.nMultitargetID = tagInfo.nMultitargetID;
						currAuditInfo.nRiskAreaId = tagInfo.nRiskAreaID;
						return true;
					}
				}
			}
		}

		Globals.ShowMessage(Globals.activity, "The customer is not assigned to the user");
		return false;
	}

	/**
	 * Start the audit from the scanned QR code info by activating its client, object and location
	 */
	public boolean StartAuditByQR()
	{
		// get info from json QR
		int nCustomerID = 0;
		int nObjectID = 0;
		int nLocationID = 0;
		try
		{
			// The ids are read from the "data" object of jsonQRInfo. A missing key, a non-integer
			// value or a null jsonQRInfo is caught and returns false without a message.
			nCustomerID = jsonQRInfo.getJSONObject("data").getInt("CustomerID");
			nObjectID = jsonQRInfo.getJSONObject("data").getInt("ObjectID");
			nLocationID = jsonQRInfo.getJSONObject("data").getInt("LocationID");
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			return false;
		}

		for (int i = 0; i < arClients.length; i++)
		{
			if (arClients[i].nId == nCustomerID)
			{
				nActiveClientIndex = i;
				for (int j = 0; j < arClients[i].arObjects.length; j++)
				{
					if (arClients[i].arObjects[j].nId == nObjectID)
					{
						nActiveObjectIndex = j;
						currAuditInfo.nLocationsId = nLocationID;
						return true;
					}
				}
			}
		}

		Globals.ShowMessage(Globals.activity, "The customer is not assigned to the user");
		return false;
	}

	/**
	 * Start the audit from a specified task by activating its client, object and location
	 * 
	 * @param task
	 *            The task to start the audit from
	 */
	public boolean StartAuditByTask(TaskInfo task)
	{
		// Uses the same search as StartAuditByTag. The task is stored as curTaskForAudit only when
		// both ids match, and no message is shown when they don't.
		for (int i = 0; i < arClients.length; i++)
		{
			if (arClients[i].nId == task.nClientID)
			{
				nActiveClientIndex = i;
				for (int j = 0; j < arClients[i].arObjects.length; j++)
				{
					if (arClients[i].arObjects[j].nId == task.nObjectID)
					{
						nActiveObjectIndex = j;
						currAuditInfo.nLocationsId = task.nLocationID;
						this.curTaskForAudit = task;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns 0.0f whatever the state of the current audit.
	 */
	public float GetAuditMark()
	{
		return 0.0f;
	}
}
