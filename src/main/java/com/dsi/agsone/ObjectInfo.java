/*
 * Holds one audited object's settings as parsed from server JSON: contact details, answer scale,
 * locations and floors, per-location documents, risk-area options and custom audit fields.
 * LoadData fills most fields from one JSON object and its client, and must run before FillCafs,
 * which appends to the field list that LoadData creates. The static scale helpers map an answer
 * type to its answer count and its NA answer number. The lookups by ID search the custom fields
 * and the question groups, which are set elsewhere. RemoveRiskAreaByID prunes one risk area from
 * the risk-type maps that LoadData built.
 */
package com.dsi.agsone;

import URLS.URLS_2;

import com.dsi.agsone.DataModels.IntIntPair;
import com.dsi.agsone.DataModels.QuestionScoreInfo;
import com.dsi.agsone.custom.CustomAuditField;
import com.dsi.agsone.custom.QuestionScoreRule;
import com.dsi.agsone.custom.TwoWayHashmap;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectInfo implements Serializable
{
    /**
     * Answer scales; the two static helpers below give each one's answer count and NA answer
     * number.
     */
    public enum AnswerTypes {COLOR_BOX, SCALE_5, SCALE_10, SCALE_3, SCALE_4,
            SCALE_5_v2, SCALE_0_4, COLOR_BOX_CLASSIC, SCALE_6,
            COLOR_BOX_CLASSIC_REVERSED, TEXT_ANSWER, SCALE_15, SCALE_20,
            SCALE_1_3_5, SCALE_0_2, SCALE_0124, SCALE_YESNO,
            SCALE_FULLEMPTY, SCALE_0_10_noNA, SCALE_ABC, SCALE_YESNO_INVERTED,
            SCALE_10_6Red, SCALE_BELOW_EXPECTED,SCALE_4_v2}

    public int nId;
    public int nClientId;
    public String strName;
    public String strAddress;
    public String strCity;
    public String strPhone;
    public String strContactPerson;
    public String strMail;
    public String strType;
    /**
     * Set by LoadData from the numeric AnswerType through ServerComm.GetAnswerTypeByNumber.
     */
    AnswerTypes eAnswerType;
    public int nTreeIndex=0;
    public int nType=0;
    /**
     * Raw TypeCode; unlike nType it is not reset to 0 by the threshold check in LoadData.
     */
    public int nTypeNewCafs=0;
    /**
     * File names from the object-level Documents array; LoadData replaces the list on each call.
     */
    ArrayList<String> arPDF_links;
    TwoWayHashmap<String, String> mapLocationPests;
    public int round_total_score=-1;
    public QuestionScoreRule objQuestionScoreRule=null;
    public LinkedHashMap<Integer,String> mapAdditionalAuditTypes=null;
    /**
     * Custom audit fields; LoadData creates the list empty and FillCafs appends to it, so FillCafs
     * needs LoadData first.
     */
    ArrayList<CustomAuditField> arCafs;
    TwoWayHashmap<Integer,ArrayList<CustomAuditField>> mapPerfomedByCafs;

    public int default_performed_by_option=-1;
    public int nObjType=0;
    int nActiveGroups=1;
    public boolean bHaveComments=true;
    public boolean bHavePhotos=true;
    public boolean bHaveRemedialAction=true;
    public boolean bDefaultMarkValue=false;
    public boolean bQuestionsMultiLevel=false;
    /**
     * These three rules come from optional ...Rule keys; when a key is absent LoadData leaves the
     * current value, which is 0 on a new object.
     */
    int nShowCommentRule=0;
    int nShowPhotoRule=0;
    int nShowActionRule=0;

    /**
     * Risk type ID to a map of option ID to option name; built only from MultiTargetOptions and
     * set back to null if parsing them fails.
     */
    public TwoWayHashmap<Integer,TwoWayHashmap<Integer,String> > mapRiskAreas=null;
    public TwoWayHashmap<Integer,String > mapCustomLocation=null;
    public TwoWayHashmap<Integer,TwoWayHashmap<Integer,String> > mapLocationFloors=null;
    /**
     * Location ID to display lines such as "Opening Hours : 9-17" or "Info: Name"; created only
     * when first needed.
     */
    public LinkedHashMap<Integer,String[] > mapLocationsStaticText=null;
    public TwoWayHashmap<Integer, ArrayList<String> > mapLocationPdfs=new TwoWayHashmap<Integer, ArrayList<String>>(); // location ID - pdfs names
    public LinkedHashMap<Integer,Integer[] > mapOptionQuestionsNA=null;
    public LinkedHashMap<Integer, Integer[]> map_custom_active_groups = null;
    public LinkedHashMap<Integer, Integer[]> map_custom_active_groups_floors = null;
    public LinkedHashMap<Integer,Integer[] > mapGroupsEnableRemove=null;
    public LinkedHashMap<Integer,Integer > mapGroupsKPI=null;
    public LinkedHashMap<Integer,Boolean > mapQuestionsHideScale=new LinkedHashMap<Integer,Boolean>();
    public LinkedHashMap<Integer,Boolean > mapRequiredAreas=null;
    public TwoWayHashmap<String,ArrayList<Object> > mapGroupScoresConfig = new TwoWayHashmap<String,ArrayList<Object>>();
    public TwoWayHashmap<String,Double> mapGroupScores = new TwoWayHashmap<String,Double>();
    public TwoWayHashmap<String,CustomAuditField> mapGroupScoresViews= new TwoWayHashmap<String,CustomAuditField>();
    public TwoWayHashmap<Integer,Integer >mapRequiredRemedial= new TwoWayHashmap<Integer,Integer>();
    public TwoWayHashmap<Integer,Integer >mapRequiredComments= new TwoWayHashmap<Integer,Integer>();
    public TwoWayHashmap<Integer,IntIntPair >mapRequiredPictures= new TwoWayHashmap<Integer,IntIntPair>();
    public ArrayList<QuestionScoreInfo> arQuestionScoresInfo= new ArrayList<QuestionScoreInfo>();
    /**
     * Risk option ID to its area_info lines; LoadData assigns a fresh map on each call.
     */
    public LinkedHashMap<Integer,String[] > mapAreaStaticText=null;
    public LinkedHashMap<String,String> mapAuditConfig=new LinkedHashMap<String,String>();
    public int nLegentType=0;
    /**
     * Its keys are the risk type IDs that RemoveRiskAreaByID walks.
     */
    public  TwoWayHashmap<Integer,String> mapMultiTargets=null;
    public ArrayList<String> arRedSelect=null;
    public int nRedSelectRule=1;
    public ArrayList<String> arAuditStaticText=null;
    public TwoWayHashmap<Integer,String> mapContinueAuditingOptions=null;
    public Exception lastEx;
    public String strError = "";

    public QuestionGroup[] arqGroups;
    public TaskInfo newTaskInfo = new TaskInfo();

    /**
     * Gives the same number as GetAnswersNumber for every type except SCALE_0_10_noNA, which has
     * no NA and gives -1, and TEXT_ANSWER, which falls to default and gives -1. For example
     * SCALE_5 has 6 answers and NA number 6. A null type throws NullPointerException at the
     * switch.
     */
    public static int GetNAAnswerNumber(AnswerTypes ansType)
    {
    	switch (ansType)
    	{
    		case SCALE_0_10_noNA:
    			return -1;
    	    case SCALE_3:
    	    	return 4;
    	    case COLOR_BOX_CLASSIC:
    	    case COLOR_BOX_CLASSIC_REVERSED:
    	    case SCALE_ABC:
    	    	return 4;
    	    case SCALE_20:
    	    	return 21;
    	    case SCALE_15:
    	    	return 16;
    	    case COLOR_BOX:
    	    case SCALE_BELOW_EXPECTED:
    	    	return 3;
    	    case SCALE_4:
            case SCALE_4_v2:
    	    	return 5;
    	    case SCALE_5:
    	    case SCALE_5_v2:
    	    	return 6;
    	    case SCALE_10_6Red:
    	    case SCALE_10:
    	    	return 11;
    	    case SCALE_6:
    	    	return 7;
    	    case SCALE_0_4:
    	    	return 6;
    	    case SCALE_1_3_5:
    	    case SCALE_0_2:
    	    	return 4;
    	    case SCALE_0124:
    	    	return 5;
    	    case SCALE_FULLEMPTY:
    	    	return 4;
    	    case SCALE_YESNO:
            case SCALE_YESNO_INVERTED:
    	    	return 3;
    	    default:
    	    	return -1;
    	}
    }
    /**
     * Every enum value has a case, so no current type reaches default; TEXT_ANSWER gives 0
     * answers. When a type is added, this switch and GetNAAnswerNumber must both get a case.
     */
    public static int GetAnswersNumber(AnswerTypes ansType)
    {
    	switch (ansType)
    	{
    	    case TEXT_ANSWER:
    	    	return 0;
    		case SCALE_0_10_noNA:
    			return 11; // 0..10, no NA
    	    case SCALE_3:
    	    	return 4;
    	    case COLOR_BOX_CLASSIC:
    	    case COLOR_BOX_CLASSIC_REVERSED:
    	    case SCALE_ABC:

    	    	return 4;
    	    case SCALE_20:
    	    	return 21;
    	    case SCALE_15:
    	    	return 16;
    	    case COLOR_BOX:
    	    case SCALE_BELOW_EXPECTED:
    	    	return 3;
    	    case SCALE_4:
            case SCALE_4_v2:
    	    	return 5;
    	    case SCALE_5:
    	    case SCALE_5_v2:
    	    	return 6;
    	    case SCALE_10:
    	    case SCALE_10_6Red:
    	    	return 11;
    	    case SCALE_6:
    	    	return 7;
    	    case SCALE_0_4:
    	    	return 6;
    	    case SCALE_1_3_5:
    	    case SCALE_0_2:
    	    	return 4;
    	    case SCALE_0124:
    	    	return 5;
    	    case SCALE_FULLEMPTY:
    	    	return 4;
            case SCALE_YESNO:
            case SCALE_YESNO_INVERTED:
    	    	return 3;

    	    default:
    	    	return -1;
    	}
    }
    
    /**
     * Returns false, with lastEx and strError set, on the first JSONException, such as a missing
     * required key like ID, Name, Phone or QuestionComments; fields assigned before the failure
     * keep their new values. Optional keys are checked with has() first. mapCustomLocation is
     * rebuilt only when Locations is present, and mapLocationsStaticText and mapLocationFloors are
     * created only when null, so a reused object keeps their older entries.
     */
    public boolean LoadData(JSONObject objObj,int treeIndex,ClientInfo cliObj)
	{
		try
		{
			nId=objObj.getInt("ID");
            nClientId=cliObj.nId;
            arPDF_links=new ArrayList<String>();
			strName=objObj.getString("Name");
			strAddress=objObj.getString("Address");
			strCity=objObj.getString("City");
			strContactPerson=objObj.getString("ContactPerson");
			
			nTreeIndex=treeIndex;
			nType=objObj.getInt("TypeCode");
            nTypeNewCafs=objObj.getInt("TypeCode");
			// Only the value 1 gives true, any other number gives false, and an absent key keeps
			// the current value.
			if (objObj.has("DefaultMarkValue"))
                bDefaultMarkValue = objObj.getInt("DefaultMarkValue")==1?true:false;


            mapLocationPdfs=new TwoWayHashmap<Integer, ArrayList<String>>();
            // arSignsLabels starts with a single empty label.
            arSignsLabels=new ArrayList<String>();
            arSignsLabels.add("");
            // type codes at or above this threshold fall back to type 0
            if (nType>=2097152)
                nType=0;

            // Fresh empty field list, filled afterwards by FillCafs.
            arCafs=new ArrayList<CustomAuditField>();

            nObjType = 0;
			bHaveComments=objObj.getInt("QuestionComments")==1?true:false;
			bHavePhotos=objObj.getInt("QuestionImages")==1?true:false;
			bHaveRemedialAction=objObj.getInt("QuestionRemedialAction")==1?true:false;
            // Recreated here so area_info lines from an earlier load do not carry over.
            mapAreaStaticText = new TwoWayHashmap<Integer,String[]>();
			if (objObj.has("QuestionCommentsRule"))
				nShowCommentRule=objObj.getInt("QuestionCommentsRule");
			if (objObj.has("QuestionImagesRule"))
				nShowPhotoRule=objObj.getInt("QuestionImagesRule");
			if (objObj.has("QuestionRemedialActionRule"))
				nShowActionRule=objObj.getInt("QuestionRemedialActionRule");
			if (objObj.has("LegendType"))
				nLegentType=objObj.getInt("LegendType");
			if (objObj.has("Locations"))
			{
                JSONArray arLocations=objObj.getJSONArray("Locations");
                mapCustomLocation=new TwoWayHashmap<Integer,String>();
				for (int i=0;i<arLocations.length();i++)
                {
                    mapCustomLocation.put(arLocations.getJSONObject(i).getInt("ID"),arLocations.getJSONObject(i).getString("Value"));

                    if (arLocations.getJSONObject(i).has("location_info"))
					{
						if (mapLocationsStaticText==null)
							mapLocationsStaticText=new LinkedHashMap<Integer,String[]>();
                        JSONObject objLocationInfo=arLocations.getJSONObject(i).getJSONObject("location_info");
                        // One line per key of location_info, in the order names() returns them.
                        String arInfo[]= new String[objLocationInfo.names().length()];
                        for (int index=0;index<objLocationInfo.names().length();index++)
 						{
                            String strLabel="";
                            // Each key is split on underscores, and each part is capitalized and
                            // followed by a space: key "opening_hours" with value "9-17" gives
                            // "Opening Hours : 9-17".
                            String[] strLabelParts= objLocationInfo.names().getString(index).split("_");
                            int length=strLabelParts.length;
                            for (int indexLength=0;indexLength<length;indexLength++) {
                                String strLabelPart=strLabelParts[indexLength];
                                strLabel+=strLabelPart.substring(0, 1).toUpperCase()+strLabelPart.substring(1)+" ";
                            }
							arInfo[index]=strLabel+": "+objLocationInfo.getString(objLocationInfo.names().getString(index));
						}
						mapLocationsStaticText.put(arLocations.getJSONObject(i).getInt("ID"), arInfo);
					}
                    if (arLocations.getJSONObject(i).has("locationManagers"))
                    {
                        if (mapLocationsStaticText==null)
                            mapLocationsStaticText=new LinkedHashMap<Integer,String[]>();
                        JSONArray arManagers= arLocations.getJSONObject(i).getJSONArray("locationManagers");
                        String arInfo[]= new String[arManagers.length()];
                        for (int index=0;index<arManagers.length();index++)
                        {

                            // Each line is "Info: Name", taken from one manager entry.
                            arInfo[index]=arManagers.getJSONObject(index).getString("Info")+": "+arManagers.getJSONObject(index).getString("Name");
                        }
                        // Stored under the same location ID as the location_info lines, so when a
                        // location has both, these manager lines replace the info lines.
                        mapLocationsStaticText.put(arLocations.getJSONObject(i).getInt("ID"), arInfo);
                    }

                    if (arLocations.getJSONObject(i).has("location_Floors"))
                    {
                        if (mapLocationFloors==null){
                            mapLocationFloors=new TwoWayHashmap<Integer, TwoWayHashmap<Integer,String>>();
                        }
                        // Floor ID to floor name for this location, stored under the location ID.
                        TwoWayHashmap<Integer,String> hmFloors= new TwoWayHashmap<Integer,String>();
                        JSONArray arFloors=arLocations.getJSONObject(i).getJSONArray("location_Floors");
                        for(int ii=0;ii<arFloors.length();ii++)
                        {
                            hmFloors.put(arFloors.getJSONObject(ii).getInt("ID"),arFloors.getJSONObject(ii).getString("Value"));
                        }
                        mapLocationFloors.put(arLocations.getJSONObject(i).getInt("ID"),hmFloors);
                    }
                    if (arLocations.getJSONObject(i).has("Documents"))
                    {
                        JSONArray pdfs=arLocations.getJSONObject(i).getJSONArray("Documents");
                        ArrayList<String> arDocuemnts= new ArrayList<String>();
                        for (int indexDoc=0;indexDoc<pdfs.length();indexDoc++)
                        {
                            String strDocPath=pdfs.getString(indexDoc);
                            // Only the last path segment is kept as the name:
                            // "files/site/plan.pdf" gives "plan.pdf", and the cache file uses that
                            // name too.
                            String[] partsDocPath= strDocPath.split("/");
                            String strDocName=partsDocPath[partsDocPath.length-1];
                            arDocuemnts.add(strDocName);
                            //download the file only if offline mode is ON
                            boolean bDownloadFile=false;
                            // Only the presence of offline_mode in the user config counts, not its
                            // value; a file already in the cache directory is not downloaded
                            // again.
                            if (Globals.activity.objServer.mapUserConfig.containsKey("offline_mode")) {
                                //check if downloaded
                                File file = new File(Globals.activity.getCacheDir(), strDocName);
                                if (!file.exists())
                                    bDownloadFile=true;
                            }
                            if (bDownloadFile)
                                Globals.downloadFile(URLS_2.SERVER_URL + strDocPath, strDocName);
                        }
                        mapLocationPdfs.put(arLocations.getJSONObject(i).getInt("ID"), arDocuemnts);
                    }
                }
            }
			if (objObj.has("Documents"))
			{
                JSONArray arDocuemnts=objObj.getJSONArray("Documents");
                for (int i=0;i<arDocuemnts.length();i++)
                {
                    // Object-level documents are objects whose FileName is kept, unlike location
                    // documents, which are plain path strings.
                    arPDF_links.add(arDocuemnts.getJSONObject(i).getString("FileName"));
                }
            }
            // Phone is required, and because it is read after the location parsing, a missing
            // Phone fails the load after the location maps are filled.
            strPhone=objObj.getString("Phone");
            eAnswerType=ServerComm.GetAnswerTypeByNumber(objObj.getInt("AnswerType"));
            if (objObj.has("Type")) {
                strType = objObj.getString("Type");

            }
            if (objObj.has("TypeExt")) {
                nObjType = objObj.getInt("TypeExt");

            }
            // For a client of type 2, TypeExt values 1 to 3 replace Type with a localized Gold,
            // Silver or Bronze; nObjType was reset to 0 above, so a missing TypeExt keeps whatever
            // Type gave.
            if (cliObj.nType==2) {
                if (nObjType==1)
                    strType = Globals.activity.getString(R.string.Gold);
                else if (nObjType==2)
                    strType = Globals.activity.getString(R.string.Silver);
                else if (nObjType==3)
                    strType = Globals.activity.getString(R.string.Bronze);
            }


            // Risk areas are read only when the client allows multi-targets.
            if (cliObj.bHaveMultiTargets && objObj.has("MultiTargetOptions")) {
                try {
                    JSONArray arMultiTargets = objObj.getJSONArray("MultiTargetOptions");
                    // With an empty array mapRiskAreas is not created and keeps its prior value.
                    if (arMultiTargets.length() > 0)
                        mapRiskAreas = new TwoWayHashmap<>();
                    for (int i=0;i<arMultiTargets.length();i++) {
                        int nRiskID = arMultiTargets.getJSONObject(i).getInt("ID");

                        JSONArray arRiskTypes = arMultiTargets.getJSONObject(i).getJSONArray("Options");
                        TwoWayHashmap<Integer, String> hmData = new TwoWayHashmap<Integer, String>();
                        for (int j=0;j<arRiskTypes.length();j++) {
                            hmData.put(arRiskTypes.getJSONObject(j).getInt("ID"), arRiskTypes.getJSONObject(j).getString("Name"));
                            if (arRiskTypes.getJSONObject(j).has("Config")) {
                                JSONArray arConfig = arRiskTypes.getJSONObject(j).getJSONArray("Config");
                                for (int c = 0; c < arConfig.length(); c++) {
                                    // Only the config with key area_info is used; its data object
                                    // becomes lines formatted like location_info, stored under the
                                    // option ID rather than the risk ID.
                                    if (arConfig.getJSONObject(c).getString("key").compareTo("area_info") == 0) {
                                        JSONObject objData = arConfig.getJSONObject(c).getJSONObject("data");

                                        String arInfo[]= new String[objData.names().length()];
                                        for (int z=0;z<objData.names().length();z++)
                                        {
                                            String strLabel="";
                                            String[] strLabelParts= objData.names().getString(z).split("_");
                                            int length=strLabelParts.length;
                                            for (int indexLength=0;indexLength<length;indexLength++) {
                                                String strLabelPart=strLabelParts[indexLength];
                                                strLabel+=strLabelPart.substring(0, 1).toUpperCase()+strLabelPart.substring(1)+" ";
                                            }
                                            arInfo[z]=strLabel+": "+objData.getString(objData.names().getString(z));
                                        }
                                        mapAreaStaticText.put(arRiskTypes.getJSONObject(j).getInt("ID"), arInfo);
                                    }
                                }
                            } // end if (arRiskTypes.getJSONObject(j).has("Config")) {

                        }
                        mapRiskAreas.put(nRiskID, hmData);
                    }   // end for (int i=0;i<arMultiTargets.length();i++)
                } catch (Exception ex) {
                    // Any exception here drops every risk area but does not fail LoadData;
                    // area_info lines already added to mapAreaStaticText remain.
                    mapRiskAreas = null;
                    ex.printStackTrace();
                }
            }


        }
        catch (JSONException e)
        {
    		lastEx=e;
			e.printStackTrace();
    		strError=e.getMessage();
    		return false;
        }
        return true;
    }

    /**
     * Appends one field per entry of type "text" or "select"; arCafs must already exist, which
     * LoadData ensures. An entry's configs go to the field it added; an entry that added none has
     * its configs skipped. A JSONException skips the rest of that entry only. A non-numeric
     * "Code" throws NumberFormatException, which is not caught here.
     */
    public void FillCafs(JSONArray arCafsJson) {
        for (int i=0;i<arCafsJson.length();i++)
        {
            try {
                JSONObject objCaf=arCafsJson.getJSONObject(i);
                // The size before adding is the index the new field will get, and lets the config
                // step tell whether this entry added a field.
                int nCaf=arCafs.size();
                boolean bRequired=false;
                if (objCaf.getInt("Required")==1)
                    bRequired=true;

                if (objCaf.getString("Type").compareTo("text")==0) {
                    arCafs.add(new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, objCaf.getString("Label"), null, null,bRequired));
                } else if (objCaf.getString("Type").compareTo("select")==0) {
                    JSONArray arLegs = objCaf.getJSONArray("Selects");
                    // Slot 0 holds the localized Select prompt with code 0, so options shift by
                    // one: two Selects give arrays of length 3.
                    String arStr[]= new String[arLegs.length()+1];
                    int arInt[]= new int[arLegs.length()+1];
                    arStr[0]=Globals.activity.getString(R.string.Select);
                    arInt[0]=0;
                    for (int z=1;z<arLegs.length()+1;z++) {
                        arStr[z]=arLegs.getJSONObject(z-1).getString("Option");
                        arInt[z]=Integer.parseInt(arLegs.getJSONObject(z-1).getString("Code"));
                    }
                    arCafs.add(new CustomAuditField(CustomAuditField.Types.TYPE_DROPDOWN,objCaf.getString("Label"),arStr,arInt,bRequired));
                }

                if (objCaf.has("Configs") && arCafs.size() > nCaf) {
                    JSONArray arConfigs=objCaf.getJSONArray("Configs");
                    for (int c=0;c<arConfigs.length();c++) {
                        // Configs apply in array order; lock_questions and active_groups both set
                        // nFunctionality, so the later one wins.
                        if (arConfigs.getJSONObject(c).getString("K").compareTo("lock_questions")==0) {
                            if (arConfigs.getJSONObject(c).getString("V").compareTo("true")==0) {
                                arCafs.get(nCaf).nFunctionality=CustomAuditField.CAF_Functionalities.ARRIVA_LOCK_QUESTION_ON_NA;
                            }
                        }
                        if (arConfigs.getJSONObject(c).getString("K").compareTo("multiselect")==0) {
                            if (arConfigs.getJSONObject(c).getString("V").compareTo("true")==0) {
                                // This switches the field to AUTO_COMPLETE whatever type it was
                                // added as, text fields included.
                                arCafs.get(nCaf).nType=CustomAuditField.Types.AUTO_COMPLETE;
                            }
                        }
                        if (arConfigs.getJSONObject(c).getString("K").compareTo("active_groups")==0){
                            arCafs.get(nCaf).nFunctionality=CustomAuditField.CAF_Functionalities.CAF_ACTIVE_GROUPS;
                            // V holds a JSON object as a string, mapping group keys to int arrays:
                            // {"5":[1,2]} puts 5 -> [1,2] into mapFunctionality. Each key must
                            // parse as an integer.
                            JSONObject objCafActiveGroups= new JSONObject(arConfigs.getJSONObject(c).getString("V"));
                            Iterator<String> it = objCafActiveGroups.keys();
                            while( it.hasNext() ){
                                String key = it.next();
                                JSONArray jRows = objCafActiveGroups.getJSONArray(key);

                                Integer[] res = new Integer[jRows.length()];
                                for(int j = 0; j < jRows.length(); j++){
                                    res[j] = jRows.getInt(j);
                                }
                                arCafs.get(nCaf).mapFunctionality.put(Integer.parseInt(key),res);
                            }
                        }

                    }
                }



            } catch (JSONException e) {
		    	// A field this entry already added stays in arCafs, and the loop goes on with the
		    	// next entry.
		    	lastEx=e;
                e.printStackTrace();
            }

        }
    }

    /**
     * Linear search by GetID that returns the first match, or null when there is none.
     */
    public CustomAuditField getCAF(int nCafId) {
        for(int i=0;i<arCafs.size();i++) {
            if (arCafs.get(i).GetID()==nCafId) {
                return arCafs.get(i);
            }
        }
        return null;
    }

    /**
     * Needs arqGroups to be set; returns the first group with that ID, or null.
     */
    public QuestionGroup getGroupByID(int groupId)
    {
        for (int i=0;i<arqGroups.length;i++)
        {
            if (arqGroups[i].nId==groupId)
                return arqGroups[i];
        }
        return null;
    }
   /**
    * Removes riskAreaId from the option map of each risk type that is listed in mapMultiTargets
    * and also held by mapRiskAreas; does nothing if either map is null. Only the inner maps
    * change, so the iteration over mapMultiTargets is not disturbed.
    */
   public void RemoveRiskAreaByID(int riskAreaId) {
       if (mapMultiTargets==null)
           return;
       if (mapRiskAreas==null)
           return;
       Iterator it = mapMultiTargets.entrySet().iterator();
       while (it.hasNext()) {
           Map.Entry pair = (Map.Entry)it.next();
           int riskType=(int)pair.getKey();
           if (mapRiskAreas.containsKey(riskType)) {
               if (mapRiskAreas.get(riskType).containsKey(riskAreaId))
                  mapRiskAreas.get(riskType).remove(riskAreaId);
           }
       }
   }

   /**
    * Labels that LoadData seeds with one empty entry.
    */
   ArrayList<String> arSignsLabels;

}
