/*
 * Holds everything known about one scanned NFC tag: identifiers, ids tying it to a client, object
 * and location, scan time, answers, tag configuration and a list of check-box controls for tasks.
 * The constructor stamps the scan time with the current moment and fills the task list with
 * placeholder check boxes. LoadTagInfo then overwrites the tag number and five ids from a server
 * JSON response, using "" or 0 for any key that is absent or null. clone relies on Object.clone,
 * so a copy is shallow and shares its lists, map, Calendar and JSONArray with the original.
 */
package com.dsi.agsone.DataModels;

import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.CustomAuditField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcTagInfo  implements Cloneable, Serializable
{
	public String strTagNumber = "";
	public boolean bGPSRequired;
	public JSONArray arAnswers;

	public String strAdditionalInfo = "";
	public String strAdditionalInfo2 = "";

	public String strGPS = "";
	public String strAddress = "";

	public String strServerTime = "";

	public String strVehicleDescription = "";
	public String strRegistrationNumber = "";
	public String strFleetNumber = "";

	public String strTagType = "";
	public String strObjectID = "";
	public String strCustomerID = "";
	public String strLabel = "";
	public String strNotes = "";

	public ArrayList<CustomAuditField> arTagCafs = new ArrayList<>();
	public Calendar calTagScanTime;

	/**
	 * These three start at -1, while LoadTagInfo writes 0 for a missing or null key, so -1 is left
	 * only if LoadTagInfo was never called or threw before reaching that field.
	 */
	public int nLocationID = -1;
	public int nClientID = -1;
	public int nObjectID = -1;
	public int nTaskListID = 0;
	public int nTagID = 0;
	public int nTagType = 0;
	public int nResultID = 0;
	public int nAuditTaskID = 0;
	public int nSubLocationID = 0;
	public int nMultitargetID = 0;
	public int nRiskAreaID = 0;
	public int action_result_id = 0;

	public String strTaskListName = "";
	public boolean bTagExists = false;
	public ServerManager.TagActions action;

	public LinkedHashMap<String, String> mapTagConfig = new LinkedHashMap<>();
	public ArrayList<CustomAuditField> arTaskControls = new ArrayList<CustomAuditField>();
    public String strToShow = "";

	public boolean bTagHaveAction = false;

	public NfcTagInfo()
	{
		//init variables
		strToShow = "";
		strAdditionalInfo = "";
		// The scan time is the moment of construction, not the moment LoadTagInfo runs.
		calTagScanTime   = Calendar.getInstance(); // creates calendar
		strAddress = "";
		strNotes = "";

		//create placeholder task check boxes
		for (int i = 0; i < 30; i++)
		{
			// Labels run "task 0" through "task 29", giving 30 placeholders that exist before any
			// task list is known.
			CustomAuditField caf = new CustomAuditField(CustomAuditField.Types.CHECK_BOX, "task " + i, null, false);
			caf.bBiggerMargins = true;

			arTaskControls.add(caf);
		}
	}

	/**
	 * Returns true when every read succeeds; a value of the wrong type, for example
	 * "ObjectID":"abc", makes getInt throw, the trace is printed and false is returned, with
	 * fields read before the failure already updated and later ones unchanged.
	 */
	public boolean LoadTagInfo(JSONObject jResponse)
	{
		//try to read Tag data
		try
		{
			//get data from json
			if(jResponse.has("NFC_ID") && !jResponse.isNull("NFC_ID"))
				strTagNumber = jResponse.getString("NFC_ID");
			else strTagNumber = "";
			if(jResponse.has("CustomerID") && !jResponse.isNull("CustomerID"))
				nClientID = jResponse.getInt("CustomerID");
			else nClientID = 0;
			if(jResponse.has("ObjectID") && !jResponse.isNull("ObjectID"))
				nObjectID = jResponse.getInt("ObjectID");
			else nObjectID = 0;
			if(jResponse.has("LocationID") && !jResponse.isNull("LocationID"))
				nLocationID = jResponse.getInt("LocationID");
			else nLocationID = 0;
			if(jResponse.has("TargetID") && !jResponse.isNull("TargetID"))
				nMultitargetID = jResponse.getInt("TargetID");
			else nMultitargetID = 0;
			if(jResponse.has("AreaID") && !jResponse.isNull("AreaID"))
				nRiskAreaID = jResponse.getInt("AreaID");
			else nRiskAreaID = 0;

			return true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Shallow copy: both objects end up pointing to the same arTaskControls, mapTagConfig and
	 * calTagScanTime.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
