package com.dsi.agsone;
import android.os.AsyncTask;
import android.util.Log;
import com.dsi.agsone.DataModels.IntIntPair;
import com.dsi.agsone.DataModels.QuestionScoreInfo;
import com.dsi.agsone.custom.CustomAuditField;
import com.dsi.agsone.custom.QuestionScoreRule;
import com.dsi.agsone.custom.TwoWayHashmap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerComm extends AsyncTask<String, Integer, Void>
{
    ServerManager objServer;

    /**
     * Applies each {key, data} entry of a downloaded audit configuration to arObjects[objIndex] of
     * the active client. objIndex must be a valid index there. An empty array skips the loop, but
     * the timing log at the end still runs.
     */
    private void LoadAuditConfig(JSONArray jsonObjArray, int objIndex)
    {
        long start = System.currentTimeMillis();
        for (int i = 0; i < jsonObjArray.length(); ++i) {
            // Each entry has its own try block, so a malformed entry is printed and skipped while
            // later entries still load. Anything that entry wrote before failing stays, such as a
            // map already replaced with an empty one.
            try {
                JSONObject jsonObj = jsonObjArray.getJSONObject(i);
                // flags without data (or with "true") are stored as "1"
                if (!jsonObj.has("data") || jsonObj.isNull("data") ||
                        jsonObj.getString("data").compareTo("true")==0)
                    objServer.GetActiveClient().arObjects[objIndex].mapAuditConfig.put(jsonObj.getString("key"), "1");
                else objServer.GetActiveClient().arObjects[objIndex].mapAuditConfig.put(jsonObj.getString("key"), jsonObj.getString("data"));

                // By this point the raw value is already in mapAuditConfig as text. The branches
                // below also build typed structures for the keys that need them.
                if (jsonObj.getString("key").compareTo("cafs")==0)
                {
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    objServer.GetActiveClient().arObjects[objIndex].FillCafs(jsonArray);

                } else if (jsonObj.getString("key").compareTo("hide_areas_for_auditing")==0)
                {
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    // Areas are only ever removed here, never restored, so repeated entries add
                    // up.
                    for (int j = 0; j < jsonArray.length(); ++j)
                    {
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

                    // Both keys fill the same map, and whichever comes later in the array replaces
                    // the other. The flag records which key name supplied each field.
                    boolean bNewFieldName = jsonObj.getString("key").compareTo("performed_by_caf_ids")==0 ? true : false;
                    JSONObject jsonArray = jsonObj.getJSONObject("data");
                    objServer.GetActiveClient().arObjects[objIndex].mapPerfomedByCafs = new TwoWayHashmap<>();
                    Iterator<String> iter = jsonArray.keys();
                    while (iter.hasNext()) {
                        String strKey = iter.next();

                        JSONArray arJsonFields = jsonArray.getJSONArray(strKey);
                        ArrayList<CustomAuditField> arFields = new ArrayList<>();
                        for (int j=0;j<arJsonFields.length();++j)
                        {
                            CustomAuditField objField = CustomAuditField.CustomAuditFieldFromJson(arJsonFields.getJSONObject(j));
                            objField.bNewFieldName_performed_by_caf_ids = bNewFieldName;
                            arFields.add(objField);
                        }
                        // Object keys must be numeric strings. A non-numeric key throws, which
                        // leaves the map holding only the keys read before it.
                        objServer.GetActiveClient().arObjects[objIndex].mapPerfomedByCafs.put(Integer.parseInt(strKey), arFields);
                    }
                } else if (jsonObj.getString("key").compareTo("change_audit_score_by_red_question_count")==0)
                {
                    JSONObject jsonArray = jsonObj.getJSONObject("data");
                    objServer.GetActiveClient().arObjects[objIndex].objQuestionScoreRule = new QuestionScoreRule(jsonArray);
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
                        // "=" maps to 0 and "<" to -1. Any other text, including ">", maps to 1. A
                        // missing "compare" throws and ends the whole entry.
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
                    // The views map is only reset here and is not filled in this method.
                    objServer.GetActiveClient().arObjects[objIndex].mapGroupScoresViews = new TwoWayHashmap<>();
                    JSONArray arJArr = jsonObj.getJSONArray("data");
                    for (int j=0;j<arJArr.length();++j)
                    {
                        String strScoreName = arJArr.getJSONObject(j).getString("name");

                        objServer.GetActiveClient().arObjects[objIndex].mapGroupScoresConfig.put(strScoreName, Globals.convertJsonToList(arJArr.getJSONObject(j).getJSONArray("groups")));
                        // Every named group score starts at 0.0 until it is calculated.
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
                        // Stored as one display line, so Key "A" with Value "B" becomes "A - B".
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
                    // Option 0, "Finish", is always put in first, before the server's options.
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
                    // "border" is optional. Without it, nRedSelectRule keeps whatever value it
                    // already had.
                    if (jsonObj.has("border"))
                        objServer.GetActiveClient().arObjects[objIndex].nRedSelectRule = jsonObj.getInt("border");

                } else if (jsonObj.getString("key").compareTo("custom_sign_labels")==0)
                {
                    // This list is cleared in place rather than replaced, so it must already
                    // exist.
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
                    // Both keys fill the same map, so a later one replaces an earlier one.
                    objServer.GetActiveClient().arObjects[objIndex].mapOptionQuestionsNA = new LinkedHashMap<>();
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    for (int j = 0; j < jsonArray.length(); ++j) {
                        // A bad option is skipped on its own here, and the other options in the
                        // same entry are still kept.
                        try {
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

                        // Keys must parse as integers and values must be integers. Either failure
                        // ends the entry with the map partly filled.
                        objServer.GetActiveClient().arObjects[objIndex].mapGroupsKPI
                                .put(Integer.parseInt(strKey), jsonObjKPI.getInt(strKey + ""));
                    }
                }else if (jsonObj.getString("key").compareTo("required_areas")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].mapRequiredAreas = new LinkedHashMap<>();
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    for (int j = 0; j < jsonArray.length(); ++j)
                    {
                        // The map is used as a set of area ids, and the value is always true.
                        objServer.GetActiveClient().arObjects[objIndex].mapRequiredAreas.put(jsonArray.getInt(j),true);
                    }
                }
                else if (jsonObj.getString("key").compareTo("hide_questions_scale")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].mapQuestionsHideScale = new LinkedHashMap<>();
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    for (int j = 0; j < jsonArray.length(); ++j)
                    {
                        // The map is used as a set of question ids, and the value is always true.
                        objServer.GetActiveClient().arObjects[objIndex].mapQuestionsHideScale.put(jsonArray.getInt(j),true);
                    }
                }
                else if (jsonObj.getString("key").compareTo("child_groups_hide")==0)
                {
                    objServer.GetActiveClient().arObjects[objIndex].mapGroupsEnableRemove = new LinkedHashMap<>();
                    JSONObject jsonObjKPI = jsonObj.getJSONObject("data");

                    Iterator<String> iter = jsonObjKPI.keys();
                    while (iter.hasNext()) {
                        String strKey = iter.next();
                        JSONArray jsonArray = jsonObjKPI.getJSONArray(strKey + "");

                        Integer[] arIds = new Integer[jsonArray.length()];
                        for (int j = 0; j < jsonArray.length(); ++j)
                            arIds[j] = jsonArray.getInt(j);

                        // Entries under "child_groups_hide" are stored in mapGroupsEnableRemove.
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
                        // Same layout as custom_active_groups_floors, but this fills a separate
                        // map. A bad option is skipped without losing the rest.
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
                    // This filters a snapshot of the client's mapMultiTargets as it stands now.
                    // Targets the client loads later are not included.
                    for (Integer nKey : objServer.GetActiveClient().mapMultiTargets.keySet())
                    {
                        boolean bInclude = true;
                        for (int j = 0; j < jsonArray.length(); ++j)
                        {
                            // nKey is unboxed, so this compares integer values rather than
                            // references. An id anywhere in the exclude list drops that target.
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
        // The elapsed time is logged in milliseconds. This runs outside the try blocks, so a bad
        // objIndex throws from here.
        long end = System.currentTimeMillis();
        String strTestTag = "LoadAuditConfig TIME - ";
        Log.d(strTestTag, objServer.GetActiveClient().arObjects[objIndex].strName + " (id " +
                objServer.GetActiveClient().arObjects[objIndex].nId + ") : " + (end - start));
    }
}
