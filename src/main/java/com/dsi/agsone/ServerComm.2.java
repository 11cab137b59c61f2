package com.dsi.agsone;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import com.dsi.agsone.DataModels.ManagersDashboardData;
import com.dsi.agsone.custom.CustomAuditField;
import com.dsi.agsone.custom.CustomTaskField;
import com.dsi.agsone.custom.CustomTaskGroupView;
import com.dsi.agsone.custom.TwoWayHashmap;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

// This file is an excerpt of the ServerComm class. It holds the background request
// handlers that build multipart form bodies, post them to the server, and load the
// returned customer, object, location, task and manager data into the app's state.
// Members used here and declared in other parts of the class:
//   private JSONObject DoHttpPostEx(String s, MultipartEntityBuilder builder)
//   private void GetQuestions(boolean z, boolean z1)
//   private void LoadAuditConfig(JSONArray array, int i)
//   private void LoadClientConfig(JSONArray array, int i)
public class ServerComm extends AsyncTask<String,Integer,Void>
{
    ServerManager objServer;

    /**
     * Starts false; the handlers set it true only on success.
     */
    private boolean m_bResult=false;
    public String strObjectType="";
    private String m_strResult = "";
    private Exception m_exLastException = null;
    private String m_strResultDebug="";
    private Activity m_activity = null;
    /**
     * Sent as the "Month" part of the not-completed-locations request.
     */
    int nMonth = 0;
    /**
     * Sent as the "JointFilter" part of the not-completed-locations request.
     */
    public String strAuditTypes = "";



    private void GetCustomerObjects()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            reqEntity.addTextBody("CustomerID", ""+ objServer.GetActiveClient().nId);
            reqEntity.addTextBody("UserID", ""+objServer.nUserId);
            reqEntity.addTextBody("LastUpdated",""+objServer.GetActiveClient().strLastUpdated);
            json = DoHttpPostEx(CommonURLs.URL_GET_OBJECTS, reqEntity);
            // A null response returns without touching m_bResult, which keeps whatever value it
            // already had.
            if (json == null)
                return;
            // A response without a Customer key counts as success and leaves the client and its
            // objects unchanged.
            if (!json.getJSONObject("Data").has("Customer"))
            {
                m_bResult = true;
                return;
            }
            long tStart = System.currentTimeMillis();
            JSONArray jso = json.getJSONObject("Data").getJSONArray("Customer");
            // Only the first customer entry is used, and it is loaded into the currently active
            // client.
            JSONObject joTemp = jso.getJSONObject(0);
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
            if (jso.length() > 0)
            {
                {
                    // The city list is rebuilt on every load, with a placeholder header as entry
                    // 0.
                    objServer.GetActiveClient().arCities = new ArrayList<String>();
                    objServer.GetActiveClient().arCities.add("--- " + m_activity.getString(R.string.City) + " ---");
                }
                // The array is rebuilt only when the object count changes; otherwise the existing
                // ObjectInfo instances are reused and reloaded by index. Rebuilding resets both
                // "last" indexes to -1, so they never point into the discarded array.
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
                        // arAllCLientsCities is not cleared here, so it accumulates cities across
                        // every client loaded.
                        if (!objServer.arAllCLientsCities.contains(objServer.GetActiveClient().arObjects[i].strCity))
                            objServer.arAllCLientsCities.add(objServer.GetActiveClient().arObjects[i].strCity);
                    }
                    // The audit config must be loaded before the hide_object check below, which
                    // reads it from this object.
                    if (joTemp.has("AuditConfig"))
                    {
                        LoadAuditConfig(joTemp.getJSONArray("AuditConfig"), i);
                    }
                    // A city is listed once, and only if some object in it lacks hide_object. The
                    // all-clients list above also gets the cities of hidden objects.
                    if (!objServer.GetActiveClient().arCities.contains(objServer.GetActiveClient().arObjects[i].strCity))
                    {
                        {
                            if (!objServer.GetActiveClient().arObjects[i].mapAuditConfig.containsKey("hide_object"))
                                objServer.GetActiveClient().arCities.add(objServer.GetActiveClient().arObjects[i].strCity);
                        }
                    }

                    // Offline mode needs the key in both the user and the client config. The test
                    // does not depend on i, so every object gets the same outcome. In offline mode
                    // each object in turn becomes active and its questions are fetched, which
                    // leaves the last object active.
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
            // LastUpdated is stored only after every object has loaded, so a failed load makes the
            // next request reuse the previous marker.
            if (json.has("LastUpdated"))
                objServer.GetActiveClient().strLastUpdated = json.getString("LastUpdated");
            Log.d("TIME - ","GetCustomerObjects : "+(System.currentTimeMillis()-tStart));
        }
        catch (Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException=ex;
            return;
        }
        m_bResult = true;
    }

    private void GetStartedAreas()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            // These parts are sent as UTF-8 text/plain. Parts added without a content type use the
            // library default text/plain with ISO-8859-1.
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
            reqEntity.addTextBody("UserID", ""+objServer.nUserId,contentType);
            reqEntity.addTextBody("ObjectID", ""+objServer.GetActiveObject().nId,contentType);
            json = DoHttpPostEx(CommonURLs.URL_GET_STARTED_AREAS, reqEntity);
            if (json == null)
                return;
            JSONArray jsArr=json.getJSONArray("Data");
            // The previous array is replaced wholesale; "Data" must be a flat array of ints, or
            // getInt throws and the call fails.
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

    private void GetLocationInfo()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
            reqEntity.addTextBody("UserID", ""+objServer.nUserId,contentType);
            // The location id comes from the scanned info's "data" object; if it is missing,
            // getInt throws before any request is sent.
            reqEntity.addTextBody("LocationID", ""+objServer.jsonQRInfo.getJSONObject("data").getInt("LocationID"),contentType);

            json = DoHttpPostEx(CommonURLs.URL_GET_LOCATION_INFO, reqEntity);
            if (json == null)
                return;
            JSONArray jsArr=json.getJSONObject("Data").getJSONArray("ViewData");
            // The list is replaced before it is filled, so a failure part way through leaves it
            // partially populated.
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

    private void GetTaskInfo()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
            // nSelectedTask must be a valid index into arTasks; otherwise get throws and is caught
            // as a failure.
            reqEntity.addTextBody("TaskID", ""+objServer.arTasks.get(objServer.nSelectedTask).nId,contentType);

            json = DoHttpPostEx(CommonURLs.URL_GET_TASK_BY_ID, reqEntity);
            if (json == null)
                return;
            TaskInfo ti=	objServer.arTasks.get(objServer.nSelectedTask);
            JSONArray groups=json.getJSONObject("Data").getJSONArray("Groups");
            // The task data is loaded first, then both lists are recreated so fields from an
            // earlier call do not carry over.
            ti.LoadData(json.getJSONObject("Data"));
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
                    // Fields for which the factory returns null are skipped.
                    if(caf!=null)
                    {
                        // The field's group id is the group's position k, the same index passed to
                        // its CustomTaskGroupView.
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
            // Replacing the list means that an nSelectedTask taken from the earlier list may now
            // point at a different task.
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
            for (int i=0;i<objServer.arCTFsToSend.size();i++)
            {
                reqEntity.addTextBody(objServer.arCTFsToSend.get(i).strValueName,objServer.arCTFsToSend.get(i).GetValue());
                // A double dropdown also sends its second value, under its own part name.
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
            // CustomFields is sent only when there is at least one field, as a JSON array of {"K":
            // name, "V": value} objects.
            if(ti.arTaskCafs.size()>0)
                reqEntity.addTextBody("CustomFields",ja.toString());
            json = DoHttpPostEx(CommonURLs.URL_ADD_NEW_TASK, reqEntity);
            if (json == null)
                return;
            // The new task's server id is stored before images are sent, since that happens after
            // this block.
            objServer.GetActiveTask().nId=json.getJSONObject("Data").getInt("TaskID");



        } catch (Exception ex) {
            m_strResult = ex.getMessage();
            m_exLastException=ex;
            m_bResult = false;
            return;
        }
        //Send Images!!!
        objServer.GetActiveTask().SendImages(true);
        // Images are sent and cleared only after the task post succeeded. m_bResult reflects only
        // that post.
        objServer.GetActiveTask().ClearImages();
        m_bResult = true;
    }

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
            // The id/name map is replaced on each successful call, keyed by user ID with the name
            // as the value.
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

    private void GetNotCompletedLocations()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();

            reqEntity.addTextBody("CustomerID", ""+objServer.GetActiveClient().nId);
            if(!"Total".equals(objServer.strObjectType))
                reqEntity.addTextBody("ObjectType", strObjectType);
            reqEntity.addTextBody("JointFilter", strAuditTypes);

            reqEntity.addTextBody("Month", ""+nMonth);
            for (int i=0;i<objServer.filters.size();i++)
            {
                // Month and JointFilter are already sent from nMonth and strAuditTypes, so filters
                // with those names are skipped to avoid duplicate parts.
                if(objServer.filters.get(i).strFilterName.compareTo("Month")!=0 && objServer.filters.get(i).strFilterName.compareTo("JointFilter")!=0) {
                    // A filter is sent only when its selection is not index 0 or it is marked
                    // always present.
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
                // The row index is prefixed to each name so that duplicate names stay separate
                // keys. For example, two rows named "Hall" become "0Hall" and "1Hall", and the
                // LinkedHashMap keeps the server's order.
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

    private void GetManagersReports()
    {
        JSONObject json = null;
        try {
            MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
            // Here every filter follows the same inclusion rule, including Month and JointFilter.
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
}
