package com.dsi.agsone;

import URLS.URLS_2;
import android.os.AsyncTask;
import android.widget.EditText;
import com.dsi.agsone.communication.AuditFIFO;
import com.dsi.agsone.communication.CommPacket;
import com.dsi.agsone.communication.HttpData;
import com.dsi.agsone.custom.CustomAuditField;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * this class communicates with the server as a background task
 */
public class ServerComm extends AsyncTask<String,Integer,Void> {
    ServerManager objServer;

    /**
     * Becomes true once the packet is built and can be cleared again on failure. It decides
     * whether the request ID advances.
     */
    private boolean m_bResult = false;            //result of the operation
    private String m_strResult = "";           //server response
    private Exception m_exLastException = null;  //last exception

    ArrayList<CommPacket> arPackets; //objects to sent to server

    /*
     * this function is called when we want to send audit data to server
     */
    private void SendAudit(){

        // Build one audit packet from objServer's state, send images, queue the packets to file,
        // then reset objServer. Each stage runs only if the one before it succeeded.
        try {
            // A fresh list each call keeps packets from an earlier call from being saved again.
            arPackets = new ArrayList<>();
            CommPacket sh = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_AUDIT, CommPacket.PacketType.PT_AUDIT_START);

            // Any one of the three conditions below sets the notification text to a single space.
            // Otherwise the value from the CommPacket constructor is kept.
            if (Globals.activity.bAuditByTag) {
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
                sh.arData.add(new HttpData("ComletedTaskID", HttpData.DataType.DT_TEXT, "" + objServer.curTaskForAudit.nId));
            }


            sh.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + objServer.nUserId));
            // The current request ID is sent here and advanced only after a successful save at the
            // end.
            sh.arData.add(new HttpData("RequestID", HttpData.DataType.DT_TEXT, "" + objServer.LastAuditRequestID));
            sh.arData.add(new HttpData("AndroidID", HttpData.DataType.DT_TEXT, objServer.AndroidID));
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
                // ComletedTaskID is added at most once. The tag's task ID is used only when no
                // current task was added above.
                if (objServer.tagInfo.nAuditTaskID > 0 && objServer.curTaskForAudit == null) {
                    sh.arData.add(new HttpData("ComletedTaskID", HttpData.DataType.DT_TEXT, "" + objServer.tagInfo.nAuditTaskID));
                }
            }

            sh.arData.add(new HttpData("ObjectID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveObject().nId));
            sh.arData.add(new HttpData("Note", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).strNote));
            JSONObject jsonQuestionSetData = new JSONObject();

            for (int ii = 0; ii < objServer.GetActiveObject().arQuestionScoresInfo.size(); ii++) {
                // Each score is rounded to two places and formatted the same way, so 3.456 becomes
                // "3.46". The format uses the default locale. A repeated strName overwrites the
                // earlier entry.
                jsonQuestionSetData.put(objServer.GetActiveObject().arQuestionScoresInfo.get(ii).strName, String.format("%.2f", Globals.round(objServer.GetActiveObject().arQuestionScoresInfo.get(ii).dbScore, 2)));
            }
            // The key is omitted when there are no scores, rather than sent as "{}".
            if (objServer.GetActiveObject().arQuestionScoresInfo.size() > 0) {
                sh.arData.add(new HttpData("CustomQuestionSetScores", HttpData.DataType.DT_TEXT, jsonQuestionSetData.toString()));
            }


            sh.arData.add(new HttpData("IsJoint", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nPerformedWith));
            // Performed-by cafs are looked up by the audit's nPerformedWith value. They are split
            // by flag into two objects, and each object is sent only if it is non-empty.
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

            if (objServer.arAreaCafs != null && objServer.arAreaCafs.size() > 0) {
                JSONArray jarCafs = new JSONArray();
                for (int ii = 0; ii < objServer.arAreaCafs.size(); ii++) {
                    JSONObject jo = new JSONObject();
                    // Every entry carries the active audit's risk area, so all area cafs belong to
                    // one area.
                    jo.put("AreaID", "" + objServer.GetActiveAudit(true).nRiskAreaId);
                    jo.put("CafID", "" + objServer.arAreaCafs.get(ii).GetID());
                    jo.put("Result", "" + objServer.arAreaCafs.get(ii).GetValue());
                    jarCafs.put(jo);
                }
                sh.arData.add(new HttpData("AreaCafs", HttpData.DataType.DT_TEXT, "" + jarCafs.toString()));
            }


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
            if(objServer.txtSelfSignedComment != null) {
                sh.arData.add(new HttpData("LastSignComment", HttpData.DataType.DT_TEXT, ""+objServer.txtSelfSignedComment.getText()));
            }

            // A negative ID means unset, so the key is omitted.
            if (objServer.GetActiveAudit(true).nMultitargetID >= 0) {
                sh.arData.add(new HttpData("MultiTargetID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nMultitargetID));
            }
            if (objServer.GetActiveAudit(true).nRiskAreaId >= 0) {
                sh.arData.add(new HttpData("AuditAreaID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nRiskAreaId));
            }
            if (objServer.GetActiveClient().bHaveAccompaniedBy && objServer.GetActiveAudit(true).nPerformedWith == 1) {
                sh.arData.add(new HttpData("AccompaniedBy", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).strAccompaniedBy));
            }
            // As above, -1 or lower means no location was chosen.
            if (objServer.GetActiveAudit(true).nLocationsId > -1) {
                sh.arData.add(new HttpData("CustomAuditLocationID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nLocationsId));
            }
            if (objServer.GetActiveAudit(true).nLocationsFloorId > -1) {
                sh.arData.add(new HttpData("CustomAuditLocationFloorID", HttpData.DataType.DT_TEXT, "" + objServer.GetActiveAudit(true).nLocationsFloorId));
            }

            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A stored start string wins. Otherwise the calendar is formatted with the pattern
            // above.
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

            // Keys are numbered from 1 and ii2 always equals ii + 1. The first caf of type 5 goes
            // out as "CAF-5-1".
            for (int ii = 0, ii2 = 1; ii < objServer.GetActiveObject().arCafs.size(); ii++) {
                sh.arData.add(new HttpData("CAF-" + objServer.GetActiveObject().nTypeNewCafs + "-" + ii2, HttpData.DataType.DT_TEXT, "" + objServer.GetActiveObject().arCafs.get(ii).GetValue()));
                ii2++;
            }

            JSONArray jarAnswers = new JSONArray();
            JSONArray jarMarks = new JSONArray();
            // Only active groups contribute answers and marks.
            for (QuestionGroup gg : objServer.GetActiveObject().arqGroups) {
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
                            JSONArray jarQLcaf = new JSONArray();
                            for (int ii = 0; ii < qq.arQuestionCafs.size(); ii++) {
                                // A question caf whose value is "0" or empty is skipped entirely,
                                // so its ID, comment and liters are not sent.
                                if (qq.arQuestionCafs.get(ii).GetValue().compareTo("0")==0||qq.arQuestionCafs.get(ii).GetValue().compareTo("")==0){
                                    continue;
                                }
                                JSONObject jo_qcaf = new JSONObject();
                                jo_qcaf.put("ID", qq.arQuestionCafs.get(ii).GetID());

                                if (qq.arQuestionCafs.get(ii).bOilCheck) {
                                    JSONArray jarValue = new JSONArray();

                                    // arEditOilFields is read with the same index as
                                    // arAutoCompleteFields, so it must have at least as many
                                    // entries.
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
                        // The red select value is sent only when the answer code is at or below
                        // the object's threshold.
                        if (objServer.GetActiveObject().arRedSelect != null && objServer.GetActiveObject().arRedSelect.size() > 0 && qq.nAnswer <= objServer.GetActiveObject().nRedSelectRule) {
                            jo.put("EpsomRedSelect", qq.RedSelect.spinner.getSelectedItem().toString());
                        }

                        jarAnswers.put(jo);
                    }
                    JSONObject jo = new JSONObject();
                    jo.put("GroupID", "" + gg.nId);
                    jo.put("Mark", "" + String.format("%.2f", gg.dbMark));
                    if (objServer.GetActiveObject().bQuestionsMultiLevel) {
                        jo.put("ChildID", gg.nGroupAreaId);
                    }
                    jarMarks.put(jo);
                }
            }


            // Both arrays are always sent, as "[]" when no group is active.
            sh.arData.add(new HttpData("Answers", HttpData.DataType.DT_TEXT, "" + jarAnswers.toString()));
            sh.arData.add(new HttpData("AuditGroupsMark", HttpData.DataType.DT_TEXT, "" + jarMarks.toString()));

            if (objServer.arAdditionalTextFields != null) {
                JSONArray jarAdditionalArray = new JSONArray();
                int cnt = 1;
                for (EditText field : objServer.arAdditionalTextFields) {
                    JSONObject jo = new JSONObject();
                    if (objServer.GetActiveClient().bHaveCopiedGroups) { //indicate that additional fields are group related
                        // cnt starts at 1, so the first additional field pairs with group 1, not
                        // group 0. arqGroups must hold more entries than there are fields, or the
                        // index throws and the outer catch aborts the send.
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
        SendImages();

        try {
            // The packets go to a file queue rather than straight to the server. If saving fails
            // we return before ResetData and before the request ID changes, so the audit data
            // stays in objServer.
            AuditFIFO.SaveToFile(arPackets, true);
        }catch (Exception ex){
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        // These values are copied to Globals before ResetData runs, so the next audit can start
        // from the same multitarget and tag.
        if(objServer.GetActiveObject().mapAuditConfig.containsKey("continue_audit_with_other_area")){
            Globals.nMultitargetID = objServer.GetActiveAudit(true).nMultitargetID;
            Globals.tmpTagInfo = objServer.tagInfo;
        }

        objServer.ResetData();

        // m_bResult is set true before SendImages runs, so this increment happens only if
        // SendImages leaves it true. The packet already carries the RequestID from before the
        // increment.
        if(m_bResult) {
            objServer.LastAuditRequestID++;
        }
    }

}
