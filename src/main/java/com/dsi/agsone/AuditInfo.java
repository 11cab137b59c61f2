/*
 * Holds one audit record, which is filled from a server JSON object by LoadData and can be
 * serialized. LoadData reformats "Date" and the optional "StartTime" for display, then copies ids,
 * scores, NFC tag data, location ids, additional text and custom field values. Object details are
 * looked up through Globals.activity.objServer. On any exception it stores the exception in lastEx
 * and its message in strError, then returns false; any fields set before the failure keep their
 * values. IsTagIncluded checks arTagEquipment by tag number.
 */
package com.dsi.agsone;

import com.dsi.agsone.DataModels.NfcTagInfo;
import com.dsi.agsone.custom.CustomAuditField;
import com.dsi.agsone.custom.TwoWayHashmap;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditInfo implements Serializable {
    public String strCustomer;
    public String strObject;
    public int nObjectId;
    public String strUserName;
    String strName;
    String strDate;
    ArrayList<String> arImageUrls;
    ArrayList<String> arImageTypes;

    ArrayList<Integer> arImageIndex;
    String[] arCafVals;
    int nId;
    String strNote = "";
    int nPerformedWith = 0;

    public int nTreeIndex = 0;
    int nTypeOfClean = 0;
    public Exception lastEx;

    public String strError = "";
    public String strScore = "";
    public String strSignedBy = "";
    public String strSelfSignedComment = "";


    public String strDateStarted = "";

    int isTrainingAudit = 0;
    /**
     * A value of -1 means the JSON did not carry the key, because LoadData only overwrites these
     * fields when the key is present.
     */
    public int nMultitargetID = -1;
    public int nRiskAreaId = -1;

    public ArrayList<String> arGroupScores = null;

    Calendar dateCreated;

    String strAccompaniedBy = "";
    /**
     * Both location fields stay -1 unless the JSON has the key and the audited object also has the
     * matching location or floor map.
     */
    public int nLocationsId = -1;
    public int nLocationsFloorId = -1;
    ArrayList<String> arAdditionalTextFields = null;

    public NfcTagInfo auditTagInfo = null;
    public ArrayList<NfcTagInfo> arTagEquipment = new ArrayList<>();

    /**
     * Filled from CustomAuditScores, mapping each group's name to its score.
     */
    public TwoWayHashmap<String, Double> mapGroupScoresFromWeb = new TwoWayHashmap<>();

    /**
     * Starts at 1 and goes up by one for each AdditionalInformation entry that LoadData reads.
     */
    int  nActiveGroups = 1;

/**
 * Scans the list one item at a time. Tags are equal only when their tag number strings match
 * exactly, as compareTo returns 0 only then.
 */
public boolean IsTagIncluded(NfcTagInfo tag){
    for (int x = 0; x < arTagEquipment.size(); x++) {
        if (arTagEquipment.get(x).strTagNumber.compareTo(tag.strTagNumber) == 0) {
            return true;
        }
    }
    return false;
}

    public boolean LoadData(JSONObject fd, int nTree, boolean isTabletMode, boolean fromCahce) {
        JSONObject jobj;
        try {

            // These three lists are replaced with new empty lists on every call.
            arImageUrls = new ArrayList<String>();
            arImageTypes = new ArrayList<String>();
            arImageIndex = new ArrayList<Integer>();
            nTreeIndex = nTree;
            dateCreated = Calendar.getInstance();
            String s = fd.getString("Date");

            // The pattern is parsed with the device's default time zone and locale, and the
            // deprecated Date getters read the result in that same zone.
            SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateUTC = sdfInput.parse(s);

            String strMinute = String.format("%02d", dateUTC.getMinutes());
            String strSecond = String.format("%02d", dateUTC.getSeconds());
            String strDay = String.format("%02d", dateUTC.getDate());
            String strMonth = String.format("%02d", dateUTC.getMonth() + 1);
            String strHour = String.format("%02d", dateUTC.getHours());
            // Date.getYear counts from 1900, hence the addition.
            int nYear = dateUTC.getYear();
            nYear += 1900;
            // The input yyyy-MM-dd HH:mm:ss becomes dd/MM/yyyy, HH:mm:ss. Every part except the
            // year is padded to two digits, so getMonth() returning 0 is shown as "01".
            strName = strDay + "/" + strMonth + "/" + nYear + ", " + strHour + ":" + strMinute + ":" + strSecond;

            // strDate keeps the bare timestamp, while strName may later get a location name put in
            // front of it.
            strDate = strName;

            dateCreated.setTime(dateUTC);

            // If there is no StartTime, strDateStarted is set to an empty string.
            if (fd.has("StartTime")) {
                s = fd.getString("StartTime");
                SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateUTC = utcFormat.parse(s);

                strMinute = String.format("%02d", dateUTC.getMinutes());
                strSecond = String.format("%02d", dateUTC.getSeconds());
                strDay = String.format("%02d", dateUTC.getDate());
                strMonth = String.format("%02d", dateUTC.getMonth() + 1);
                strHour = String.format("%02d", dateUTC.getHours());
                nYear = dateUTC.getYear();
                nYear += 1900;
                strDateStarted = strDay + "/" + strMonth + "/" + nYear + ", " + strHour + ":" + strMinute + ":" + strSecond;
            }else{
                strDateStarted="";
            }


            // ID, Text and IsJoint are read without a has() check. If any of them is missing, a
            // JSONException is thrown and LoadData returns false.
            nId = fd.getInt("ID");
            strNote = fd.getString("Text");
            // In tablet mode, or when loading from cache, the object id comes from the JSON.
            // Otherwise the record is tied to whatever object the server has active at load time.
            if (isTabletMode || fromCahce)
                nObjectId = fd.getInt("ObjectID");
            else
                nObjectId = Globals.activity.objServer.GetActiveObject().nId;

            if (fd.has("MultiTargetID")) nMultitargetID = fd.getInt("MultiTargetID");
            if (fd.has("AuditAreaID")) nRiskAreaId = fd.getInt("AuditAreaID");
            if (fd.has("IsTraining")) {
                isTrainingAudit = fd.getInt("IsTraining");
            }
            if (fd.has("Username")) {
                strUserName = fd.getString("Username");
            }
            if (fd.has("ObjectName")) {
                strObject = fd.getString("ObjectName");
            }
            if (fd.has("CustomerName")) {
                strCustomer = fd.getString("CustomerName");
            }
            if (fd.has("Score")) {
                strScore = fd.getString("Score");
            }
            // Each score entry must have both Name and Score. If either is missing, the whole load
            // fails.
            if (fd.has("CustomAuditScores")) {
                JSONArray arCas = fd.getJSONArray("CustomAuditScores");
                for (int y = 0; y < arCas.length(); y++) {
                    JSONObject objcas = arCas.getJSONObject(y);
                    mapGroupScoresFromWeb.put(objcas.getString("Name"), objcas.getDouble("Score"));
                }
            }

            nPerformedWith = fd.getInt("IsJoint");

            // Within the nfc object, a missing or JSON-null Address or Notes becomes an empty
            // string. Each NFCFields entry becomes a TYPE_TEXT custom field built from K, with V
            // stored as its Value.
            if (fd.has("nfc")) {
                jobj = fd.getJSONObject("nfc");
                auditTagInfo = new NfcTagInfo();
                if (jobj.has("Address") && !jobj.isNull("Address")) {
                    auditTagInfo.strAddress = jobj.getString("Address");
                } else {
                    auditTagInfo.strAddress = "";
                }

                if (jobj.has("Notes") && !jobj.isNull("Notes")) {
                    auditTagInfo.strNotes = jobj.getString("Notes");
                } else {
                    auditTagInfo.strNotes = "";
                }

                if (jobj.has("NFCFields")) {

                    JSONArray arNfcAuditFields = jobj.getJSONArray("NFCFields");
                    auditTagInfo.arTagCafs = new ArrayList<>();
                    for (int x = 0; x < arNfcAuditFields.length(); x++) {
                        CustomAuditField caf = new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, arNfcAuditFields.getJSONObject(x).getString("K"), null, false);
                        caf.Value = arNfcAuditFields.getJSONObject(x).getString("V");
                        auditTagInfo.arTagCafs.add(caf);
                    }

                }

            }

            if (fd.has("AccompaniedBy")) {
                strAccompaniedBy = fd.getString("AccompaniedBy");
            }

            // The location name replaces the display name only when the object's map has an entry
            // for this id. For example, a location named Kitchen gives strName "Kitchen - "
            // followed by strDate.
            if (fd.has("CustomAuditLocationID") && Globals.activity.objServer.GetObjectByID(nObjectId).mapCustomLocation != null) {
                nLocationsId = fd.getInt("CustomAuditLocationID");
                if (Globals.activity.objServer.GetObjectByID(nObjectId).mapCustomLocation.get(nLocationsId) != null) {
                    strName = Globals.activity.objServer.GetObjectByID(nObjectId).mapCustomLocation.get(nLocationsId) + " - " + strDate;
                }
            }

            // The floor id is stored only if the object has a floor map. Otherwise it stays -1.
            if (fd.has("CustomAuditLocationFloorID") && Globals.activity.objServer.GetObjectByID(nObjectId).mapLocationFloors != null) {
                nLocationsFloorId = fd.getInt("CustomAuditLocationFloorID");
            }

            if (fd.has("AdditionalInformation")) {
                arAdditionalTextFields = new ArrayList<>();
                // This local JSONArray has the same name as the arCafVals field and hides it only
                // inside this block.
                JSONArray arCafVals = fd.getJSONArray("AdditionalInformation");
                for (int x = 0; x < arCafVals.length(); x++) {
                    JSONObject cf = arCafVals.getJSONObject(x);
                    arAdditionalTextFields.add(cf.getString("AdditionalValue"));
                    nActiveGroups += 1;
                }
            }

            if (fd.has("CustomFields")) {

                JSONArray acf = fd.getJSONArray("CustomFields");
                // Values are matched to the object's custom fields by position, and the array size
                // comes from the object. For example, with 5 fields and 3 JSON values, slots 3 and
                // 4 stay null. With 7 JSON values, the last two are dropped.
                arCafVals = new String[Globals.activity.objServer.GetObjectByID(nObjectId).arCafs.size()];
                for (int i = 0; i < acf.length(); i++) {
                    if (arCafVals.length > i)
                        arCafVals[i] = acf.getJSONObject(i).getString("Value");
                }
            }
            return true;
        } catch (Exception e) {
            // Returning false is the only failure signal. Callers find the cause in lastEx and
            // strError.
            lastEx = e;
            e.printStackTrace();
            strError = e.getMessage();
            return false;
        }
    }
}
