package com.dsi.agsone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dsi.agsone.DataModels.NfcTagInfo;
import com.dsi.agsone.custom.GUI.SeekArc;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results are reported through m_bResult, m_strResult and m_exLastException, not through a return
 * value.
 */
public class ServerComm extends AsyncTask<String, Integer, Void> {
    private Activity m_activity = null;
    private boolean m_bResult = false;

    public boolean bFetchFailedAudit = false;//we use this var to detect that we are fetching failed audits only

    public boolean bFetchAuditByBar = false;

    public String strObjectType = "";

    private String m_strResult = "";
    private Exception m_exLastException = null;
    private int m_nLastError = 0;

    private String m_strResultDebug = "";

    ServerManager objServer = null;

    int nMonth = 0;
    public String strAuditTypes = "";

    private void GetAuditInfo() {
        JSONObject jsonObj = null;
        try {
            JSONArray jArray = null;
            // The image URL list is cleared only when bit 0x20 of the object type is unset; with
            // the bit set, new URLs are appended to those already held.
            if ((objServer.GetActiveObject().nType & 0x20) != 32) {
                objServer.GetActiveAudit(false).arImageUrls.clear();
            }
            MultipartEntityBuilder multiPartBuilder = MultipartEntityBuilder.create();
            multiPartBuilder.addTextBody("AuditID", objServer.GetActiveAudit(false).nId + "");
            jsonObj = DoHttpPostEx(CommonURLs.URL_GET_AUDIT_INFO, multiPartBuilder);
            if (jsonObj == null)
                return;

            jArray = jsonObj.getJSONArray("Data");
            // Both marks are reset before summing, so repeated fetches do not add up.
            objServer.maxMark = 0;
            objServer.currMark = 0;

            for (int t = 0; t < jArray.length(); t++) {
                JSONObject jObj = jArray.getJSONObject(t);
                int nQuestionID = jObj.getInt("QuestionID");
                int nChildID = 0;
                for (int i = 0; i < objServer.GetActiveObject().arqGroups.length; i++) {
                    // In multi-level mode every entry must carry ChildID, or the JSONException
                    // aborts the whole fetch. Groups whose area id differs from it are skipped.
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

                                // maxIntensity is raised to the answered value, so an answer never
                                // exceeds the maximum.
                                if (objServer.GetActiveObject().arqGroups[i].arQuestion[j].answeredIntensity
                                        > objServer.GetActiveObject().arqGroups[i].arQuestion[j].maxIntensity) {
                                    objServer.GetActiveObject().arqGroups[i].arQuestion[j].maxIntensity =
                                            objServer.GetActiveObject().arqGroups[i].arQuestion[j].answeredIntensity;
                                }
                            }

                            objServer.currMark += objServer.GetActiveObject().arqGroups[i].arQuestion[j].nAnswer;

                            if (jObj.has("Additions")) {
                                JSONArray arAdditions = jObj.getJSONArray("Additions");
                                for (int k = 0; k < arAdditions.length(); k++) {
                                    JSONObject jTmp = arAdditions.getJSONObject(k);
                                    // Type 1 adds an image URL, types 2 to 4 overwrite the
                                    // comment, remedial action or red selection, and any other
                                    // type is ignored.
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

                            // Only the first matching question in a group is filled, but the outer
                            // loop still checks later groups for the same ID.
                            break;
                        }
                    }
                }
            }

            if (jsonObj.has("CustomAuditResults")) {
                JSONArray arCustomResults = jsonObj.getJSONArray("CustomAuditResults");
                for (int i = 0; i < arCustomResults.length(); i++) {
                    // The keys must match exactly, including case.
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
                // The NFC list is replaced whenever the key is present, even by an empty array. If
                // the key is absent, the previous list stays.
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
                    // The score is formatted to two decimals and then parsed back to a Double, so
                    // trailing zeros drop: "87.456" gives "Name - 87.46%", while "90" gives
                    // "90.00", then 90.0, then "Name - 90.0%".
                    double dScore = Double.parseDouble(arGroupScores.getJSONObject(i).getString("score"));
                    DecimalFormat df = new DecimalFormat("####0.00");

                    objServer.GetActiveAudit(false).arGroupScores.add(arGroupScores.getJSONObject(i).getString("name") +
                            " - " + Double.valueOf(df.format(dScore)) + "%");
                }

            }
        } catch (Exception ex) {
            // Any parsing failure marks the fetch as failed and skips the image request.
            ex.printStackTrace();
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        // A missing URLs key throws here and is ignored. URLs read before the failure stay in the
        // list.
        try{
            JSONArray arImages = jsonObj.getJSONArray("URLs");
            for (int t = 0; t < arImages.length(); t++) {
                JSONObject jImage = arImages.getJSONObject(t);
                objServer.GetActiveAudit(false).arImageUrls.add(jImage.getString("URL"));
            }
        } catch(Exception ex){
            // the URL list is optional
        }
        // Success is set before the image fetch, and GetAuditImages never sets it back to false,
        // so a failed image request still leaves the audit info counted as loaded.
        m_bResult = true;
        GetAuditImages();
    }

    private void GetAuditImages() {
        JSONObject jsonObj = null;
        JSONArray jArray = null;
        try {
            MultipartEntityBuilder multiPartBuilder = MultipartEntityBuilder.create();
            multiPartBuilder.addTextBody("AuditID", objServer.GetActiveAudit(false).nId + "");
            jsonObj = DoHttpPostEx(CommonURLs.URL_GET_IMAGES, multiPartBuilder);
            if (jsonObj == null) {
                // A null reply while m_nLastError is 1 still counts as success. Any other null
                // reply leaves m_bResult as it was.
                if (m_nLastError == 1)
                    m_bResult = true;
                return;
            }

            jArray = jsonObj.getJSONArray("Data");
            for (int t = 0; t < jArray.length(); t++) {
                JSONObject jObj = jArray.getJSONObject(t);

                objServer.GetActiveAudit(false).arImageUrls.add(jObj.getString("ImageURL"));
                objServer.GetActiveAudit(false).arImageTypes.add(jObj.getString("Type"));

                // A missing or null Index is stored as -1, so the three image lists keep one entry
                // per image at the same position.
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

    private void GetAudits() {
        JSONObject jsonObj = null;
        JSONArray jArray = null;
        try {
            String strURL = CommonURLs.URL_GET_AUDITS;
            // If both flags are set, the by-bar request wins over the failed-audit request.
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
                // The "Total" check reads the server's strObjectType, but the value sent is this
                // task's own strObjectType field.
                if(!"Total".equals(objServer.strObjectType))
                    multiPartBuilder.addTextBody("TypeFilter", strObjectType, contentType);
                multiPartBuilder.addTextBody("JointFilter", strAuditTypes, contentType);
                multiPartBuilder.addTextBody("Month", nMonth + "", contentType);

                // Month and JointFilter are already sent above from nMonth and strAuditTypes, so
                // they are skipped here to avoid sending the same part twice.
                for(int t=0;t<objServer.filters.size();t++){
                    if(objServer.filters.get(t).strFilterName.compareTo("Month")==0 ||
                        objServer.filters.get(t).strFilterName.compareTo("JointFilter")==0)
                        continue;
                    // A filter is sent only when something other than index 0 is selected, or when
                    // it is marked as always present.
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

            // An empty Data array counts as a failure, and arAudits keeps its previous contents.
            if (jArray.length() == 0) {
                m_bResult = false;
                m_strResult = "No data!";
                return;
            }

            // The array is replaced before loading. If LoadData fails, the entries after the
            // failing one stay null.
            objServer.arAudits = new AuditInfo[jArray.length()];
            for (int t = 0; t < jArray.length(); t++) {
                JSONObject jObj = jArray.getJSONObject(t);
                objServer.arAudits[t] = new AuditInfo();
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
            // If a client fails to load, the entries after it stay null and the method returns
            // false.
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

                // Config is optional per client.
                if (jObj.has("Config"))
                    LoadClientConfig(jObj.getJSONArray("Config"), t);

            }

            // In offline mode each client becomes active in turn, so the last client is left
            // active after the loop. Objects are fetched only for clients whose own config also
            // has offline_mode.
            if(objServer.mapUserConfig.containsKey("offline_mode")){
                for (int t = 0; t < objServer.arClients.length; t++) {
                    objServer.SetActiveClient(t);
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("offline_mode"))
                        GetCustomerObjects();
                }
                GetAllNFCtags();
                GetAllNFCcafs();

                // The whole ServerManager is written to the private "offline_data" file. It must
                // be serializable, or the write throws and GetInitialData returns false.
                FileOutputStream fos = m_activity.openFileOutput("offline_data", Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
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
     * Returns true only when "Error" reads as the integer 0. A missing key or a non-numeric value
     * gives false.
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

    private View GetSeekArt(double nDegrees, String strLabels) {
        LinearLayout llBar = new LinearLayout(m_activity);
        // Zero width with weight 1 gives each bar an equal share of a horizontal parent.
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
        // Clients of type 7 use a 0-5 scale. All other clients use 0-100.
        if (objServer.GetActiveClient().nType == 7) {
            seekArc.SetMax(5);
        } else
            seekArc.SetMax(100);
        seekArc.setPadding((int)30, (int) 30, (int) 30, (int) 30);
        // The arc starts at 275 degrees and sweeps 170 degrees.
        seekArc.setStartAngle(275);
        seekArc.setSweepAngle(170);
        seekArc.setTouchInSide(false);
        seekArc.setArcWidth((int) m_activity.getResources().getDimension(R.dimen.margin_15));
        seekArc.setProgressWidth((int)m_activity.getResources().getDimension(R.dimen.margin_10));
        // Progress is cut to an int, so on the 0-5 scale a value of 3.8 draws as 3.
        seekArc.setProgress((int) nDegrees);

        if (objServer.GetActiveClient().nType == 7) {

            double nOverRed = (double) objServer.GetActiveClient().nRedOver;
            double nOverYellow = (double) objServer.GetActiveClient().nYellowOver;
            // The thresholds are percentages scaled to the 0-5 range. For example, nRedOver 60
            // gives 3.0 and nYellowOver 80 gives 4.0, so a value of 3.5 is shown yellow.
            nOverRed = nOverRed / 100 * 5;
            nOverYellow = nOverYellow / 100 * 5;
            // Values below the red threshold are red, values at or above the yellow threshold are
            // green, and anything else is yellow.
            if (nDegrees < nOverRed) {

                seekArc.SetProgressColor(m_activity.getResources().getColor(R.color.RedNegative));
            } else if (nDegrees >= nOverYellow) {

                seekArc.SetProgressColor(m_activity.getResources().getColor(R.color.GreenPositive));
            } else {

                seekArc.SetProgressColor(m_activity.getResources().getColor(R.color.Yellow));
            }
        } else if (nDegrees < objServer.GetActiveClient().nRedOver) {
            seekArc.SetProgressColor(m_activity.getResources().getColor(R.color.RedNegative));
        } else if (nDegrees >= objServer.GetActiveClient().nYellowOver) {
            seekArc.SetProgressColor(m_activity.getResources().getColor(R.color.GreenPositive));
        } else {
            seekArc.SetProgressColor(m_activity.getResources().getColor(R.color.Yellow));
        }

        TextView tv = new TextView(m_activity);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tv.setTextSize(Globals.txtSizeDashLabels);
        // If no Calibri family is installed, Android falls back to the default bold typeface.
        tv.setTypeface(Typeface.create("Calibri", Typeface.BOLD));
        if (objServer.GetActiveClient().nType == 7) {
            // Type 7 shows the raw double, such as "3.5". Other types show two decimals and a
            // percent sign.
            tv.setText("" + nDegrees);
        } else {
            tv.setText(String.format("%.2f", nDegrees) + " %");
        }

        TextView label = new TextView(m_activity);
        label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        label.setTextSize(Globals.txtSizeDashLabels);
        label.setText(strLabels);
        // A FrameLayout draws later children on top, so the arc is drawn above the value text, and
        // the value text above the label.
        fragDynamicFrameNew.addView(label);
        fragDynamicFrameNew.addView(tv);
        fragDynamicFrameNew.addView(seekArc);

        llBar.addView(fragDynamicFrameNew);
        return llBar;
    }


    /**
     * Unknown numbers fall back to COLOR_BOX, the same result as 1.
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


}
