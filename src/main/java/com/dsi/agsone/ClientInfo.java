/*
 * Holds one client's settings, which LoadData fills from a server JSON object: contact fields,
 * feature flags, score thresholds, multi-target names, document file names and a logo URL. Before
 * reading the client object, LoadData parses a fixed in-code JSON list of tag types into
 * mapTagTypes, keyed by type name, each mapped to its CustomAuditField list. Keys read without a
 * has check throw JSONException when absent, while the optional keys are guarded and keep their
 * defaults when missing. On any JSONException, LoadData stores the exception in lastEx and its
 * message in strError, then returns false, leaving the fields already set in place.
 */
package com.dsi.agsone;

import URLS.URLS_2;

import com.dsi.agsone.custom.CustomAuditField;
import com.dsi.agsone.custom.TwoWayHashmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfo implements Serializable{
	ArrayList<String> arPDF_links;
	public int nType = 0;
	public int nId,nTarget;
	public int nTreeIndex = 0;
	public String strName,strAddress,strCity,strContactPerson,strMail,strPhone,strFax;
	public String strLastUpdated = "";
	/**
	 * Thresholds default to 75 and 85 and change only when the JSON carries RedOver or YellowOver.
	 */
	public int nRedOver = 75, nYellowOver = 85;
	public ArrayList<String> arCities;
	public boolean bDashboardDatePeriods = false;
	/**
	 * Starts as an empty array, not null, so code can loop over it before anything replaces it.
	 */
	public ObjectInfo[] arObjects = new ObjectInfo[0];
	public boolean bHaveMultiTargets = false;
	public boolean bHaveClientOption = false;
	public boolean bHaveAdditionalTextFields = false;
	public boolean bHaveAccompaniedBy = false;
	public boolean bSantanderDashboard = false;
	public boolean bLoydsDashboard = false;
	public boolean bParliamentDashboard = false;
	public boolean bNetworkRailDashboard = false;
	public int[] arGroupIdsDashFilter = null;
	public TwoWayHashmap<Integer, String> mapCleaningLevelFilter = null;
	public TwoWayHashmap<Integer, String> mapDailyAuditDate = null;
	/**
	 * Created with the object and filled by LoadData from the built-in tag list, one entry per tag
	 * type name.
	 */
	public TwoWayHashmap<String, ArrayList<CustomAuditField>> mapTagTypes = new TwoWayHashmap<String, ArrayList<CustomAuditField>>(); 
	
	public TwoWayHashmap<Integer, ArrayList<String>> signs_by_target = null;
	public CustomAuditField cafDate = null;
	public Exception lastEx;
	public TwoWayHashmap<Integer, String> mapMultiTargets = null;
	
	public boolean bHaveCopiedGroups = false;
	public boolean bHaveGroupsMarks = false;
	public boolean bHaveSantanderFunctionallity = false;
	public LinkedHashMap<Integer, String> mapAuditTypesNames = null;
	public LinkedHashMap<Integer, String> mapAdditionalAuditTypes = null;
	public LinkedHashMap<String, String> mapClientConfig = new LinkedHashMap<String, String>();
	public LinkedHashMap<String, String> mapSame_tag_scan_sublocations = new LinkedHashMap<String, String>();
	public boolean bCustomTags = false;
	public String strLogoUrl;
	
	
	/**
	 * Stays empty until a LoadData failure copies the JSONException message here.
	 */
	public String strError= "";
	public boolean LoadData(JSONObject jo, int nTreeIndex) {
		try {
			 // Built-in tag types (Vehicle, Station, Offices, University, Equipment), each with
			 // NFC fields whose Required value is 1 or 0; they are loaded whatever the client JSON
			 // holds.
			 String jsonTag = "[\n{\"Name\":\"Vehicle\",\"nfcFields\":\n[\n{\"Label\":\"Fleet Number\",\"Type\":\"text\",\"Required\":1}, \n{\"Label\":\"Registration Number\",\"Type\":\"text\",\"Required\":1},\n{\"Label\":\"Vehicle description\",\"Type\":\"text\",\"Required\":1},\n{\"Label\":\"Notes\",\"Type\":\"text\",\"Required\":0}\n]},\n\n{\"Name\":\"Station\",\"nfcFields\":\n[\n{\"Label\":\"Address\",\"Type\":\"text\",\"Required\":0}, \n{\"Label\":\"Notes\",\"Type\":\"text\",\"Required\":0}\n]},\n\n{\"Name\":\"Offices\",\"nfcFields\":\n[\n{\"Label\":\"Address\",\"Type\":\"text\",\"Required\":0}, \n{\"Label\":\"Notes\",\"Type\":\"text\",\"Required\":0}\n]},\n\n{\"Name\":\"University\",\"nfcFields\":\n[\n{\"Label\":\"Notes\",\"Type\":\"text\",\"Required\":0}\n]},\n\n{\"Name\":\"Equipment\",\"nfcFields\":\n[\n{\"Label\":\"Label\",\"Type\":\"text\",\"Required\":1},\n{\"Label\":\"Additional info\",\"Type\":\"text\",\"Required\":0}\n]}\n\n]";
			 JSONArray arJTag = new JSONArray(jsonTag);
			 for(int nTag = 0;nTag<arJTag.length();nTag++){
				 ArrayList<CustomAuditField> al = new ArrayList<CustomAuditField>();
				 JSONArray arTag = arJTag.getJSONObject(nTag).getJSONArray("nfcFields");
				 for(int i = 0;i<arTag.length();i++){
					 // Each field object becomes a CustomAuditField through its static factory,
					 // kept in array order.
					 al.add(CustomAuditField.CustomAuditFieldFromJson(arTag.getJSONObject(i)));
				 }
				 mapTagTypes.put(arJTag.getJSONObject(nTag).getString("Name"), al);
			 }
			// Recreated empty on every load, and nothing in this method adds entries to it.
			mapAuditTypesNames = new LinkedHashMap<Integer, String>();
			// These keys are required: getString and getInt throw JSONException on a missing key,
			// which jumps straight to the catch block.
			strName = jo.getString("Name");
			strAddress = jo.getString("Address");
			strCity = jo.getString("City");
			strContactPerson = jo.getString("ContactPerson");
			strMail = jo.getString("Mail");
			strPhone = jo.getString("Phone");
			strFax = jo.getString("Fax");
			nId = jo.getInt("ID");
			nTarget = jo.getInt("Target");
			// The this prefix is needed because the parameter has the same name as the field.
			this.nTreeIndex = nTreeIndex;
			nType = jo.getInt("Type");
			// Optional flags become true only when the value is exactly 1, so any other number
			// gives false.
			if(jo.has("AuditAdditionalInformationOption"))
				bHaveAdditionalTextFields =  (jo.getInt("AuditAdditionalInformationOption") ==1);
			if(jo.has("DashboardDatePeriods"))
				bDashboardDatePeriods = (jo.getInt("DashboardDatePeriods") == 1);
			if(jo.has("LastUpdated"))
				strLastUpdated = jo.getString("LastUpdated");
			// MultiTargets is read whenever MultiTarget is present, even if the flag is 0. For
			// example, {MultiTarget:0, MultiTargets:[{ID:3,Name:"A"}]} still maps 3 to "A".
			if(jo.has("MultiTarget")){
				bHaveMultiTargets = (jo.getInt("MultiTarget") == 1);
				if(jo.has("MultiTargets")){
					// mapMultiTargets stays null when MultiTargets is absent, so readers must
					// check it for null.
					mapMultiTargets = new TwoWayHashmap<Integer, String>();
					JSONArray arMultiTargets = jo.getJSONArray("MultiTargets");
					for(int i =0;i<arMultiTargets.length();i++){
						mapMultiTargets.put(arMultiTargets.getJSONObject(i).getInt("ID"),arMultiTargets.getJSONObject(i).getString("Name"));
					}
					
				}
			}
			
			if(jo.has("AuditClientOption")){
				bHaveClientOption = jo.getInt("AuditClientOption")==1;
			}
			if(jo.has("AuditAcompaniedOption")){
				bHaveAccompaniedBy = jo.getInt("AuditAcompaniedOption")==1;
			}if(jo.has("AuditCopyGroupsOption")){
				bHaveCopiedGroups = jo.getInt("AuditCopyGroupsOption")==1;
			}if(jo.has("AuditGroupsMark")){
				bHaveGroupsMarks = jo.getInt("AuditGroupsMark")==1;
			}if(jo.has("YellowOver")){
				nYellowOver = jo.getInt("YellowOver");
			}if(jo.has("RedOver")){
				nRedOver = jo.getInt("RedOver");
			}
			// A fresh list on each load keeps documents from an earlier call from piling up. Only
			// each document's FileName is kept.
			arPDF_links = new ArrayList<String>();
			if(jo.has("Documents")){
				 JSONArray arDocuments = jo.getJSONArray("Documents");
				 for(int i = 0;i<arDocuments.length();i++)
					 arPDF_links.add(arDocuments.getJSONObject(i).getString("FileName"));
			}
			// Left empty when the JSON has no Logo key.
			strLogoUrl = "";
			if(jo.has("Logo")){
				// The URL is the server base, the logo prefix, the client ID, a slash and the file
				// name. For example, ID 12 and Logo "a.png" give SERVER_URL followed by
				// /uploads/logos/12/a.png. nId must already be read above.
				strLogoUrl = URLS_2.SERVER_URL + CommonURLs.URL_LOGO_PREFIX + "" + nId +"/"+jo.getString("Logo");
			}
		} catch (JSONException e) {
			// Fields parsed before the failing key keep their new values, and later fields keep
			// their old ones.
			lastEx = e;
			e.printStackTrace();
			strError = e.getMessage();
			return false;
		}
		return true;
	}
}
