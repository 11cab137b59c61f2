package com.dsi.agsone;

import URLS.URLS_2;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;
import com.dsi.agsone.DataModels.NewsInfo;
import com.dsi.agsone.DataModels.SantanderV3TableData;
import com.dsi.agsone.DataModels.UniversalBarChartData;
import com.dsi.agsone.communication.Misc.MySSLSocketFactory;
import com.dsi.agsone.custom.BarcodeReaderAssistant;
import com.dsi.agsone.custom.CustomTaskField;
import com.dsi.agsone.custom.CustomTaskGroupView;
import com.dsi.agsone.custom.DashboardFilter;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerComm extends AsyncTask<String, Integer, Void>
{
    class ReporData2
    {
        String strTitle;

        ReporData2()
        {
            arXLabels = new ArrayList<>();
            arYValues = new ArrayList<>();
            arSeriesLabels = new ArrayList<>();
        }
    
        ArrayList<String> arXLabels;
        ArrayList<double[]> arYValues;
        ArrayList<String> arSeriesLabels;
    }

    class BinsReportData
    {
        String strTitle;
        double arXVaules[];
        ArrayList<String> arXLabels;
    }

    private BinsReportData RepBinsData;
    private ReporData2 repQuestionAuditScore;
    private boolean m_bResult = false;
    private String m_strResult = "";
    private Exception m_exLastException = null;
    private int m_nLastError = 0;
    private String m_strResultDebug = "";
    private Activity m_activity;
    ServerManager objServer;

    private void ParseSantanderV3Reports(JSONObject dataObj) throws JSONException
    {
        objServer.objSantanderV3TableData = new SantanderV3TableData(dataObj.getJSONArray("AvarageTable"));

       objServer.arSantanderV3ReportsData = new ArrayList<>();

        // Average table report
        UniversalBarChartData avgRepData = new UniversalBarChartData(172000);
        avgRepData.strTitle = "Average Scores per question group";
        avgRepData.arXLabels = (ArrayList<String>) objServer.objSantanderV3TableData.arLabels.clone();
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.arManagement);
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.arInternal);
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.arExternal);
        avgRepData.seriesTitle.add("External Average");
        avgRepData.seriesTitle.add("Internal Average");
        avgRepData.seriesTitle.add("Management Average");
        objServer.arSantanderV3ReportsData.add(avgRepData);

        // Average audit score %
        avgRepData = new UniversalBarChartData(173000);
        avgRepData.strTitle = "Average Audit Score %";
        avgRepData.arXLabels = (ArrayList<String>) objServer.objSantanderV3TableData.arLabels.clone();
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.arAuditScores);
        avgRepData.seriesTitle.add("Average Audit Score %");
        objServer.arSantanderV3ReportsData.add(avgRepData);

        // Regional individual question
        if (dataObj.has("RegionalIndividual"))
        {
            JSONArray arIndividual = dataObj.getJSONArray("RegionalIndividual");
            for (int nCurGraph= 0; nCurGraph < arIndividual.length(); nCurGraph++)
            {
                avgRepData = new UniversalBarChartData(174000);
                avgRepData.strTitle = "Regional Individual Questions";
                avgRepData.arXLabels = (ArrayList<String>) objServer.objSantanderV3TableData.arLabels.clone();
                JSONArray arCurValues = arIndividual.getJSONObject(nCurGraph).getJSONArray("Data");
                for (int nCurIndiv = 0; nCurIndiv < arCurValues.length(); nCurIndiv++)
                {
                    avgRepData.seriesTitle.add(arCurValues.getJSONObject(nCurIndiv).getString("Name"));
                    JSONArray arCurIndivValues = arCurValues.getJSONObject(nCurIndiv).getJSONArray("Values");
                    double fValues[] = new double[arCurIndivValues.length()];
                    for (int nCurVal = 0; nCurVal < arCurIndivValues.length(); nCurVal++)
                        fValues[nCurVal] = arCurIndivValues.getDouble(nCurVal);
                    avgRepData.arYValues.add(fValues);
                }
                objServer.arSantanderV3ReportsData.add(avgRepData);
            }
        }

        // Number of failed sites per region
        avgRepData = new UniversalBarChartData(176000);
        avgRepData.strTitle = "Window Cleaning - Number of failed sites per region";
        avgRepData.arXLabels = (ArrayList<String>) objServer.objSantanderV3TableData.arLabels.clone();
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.FailedSitesWeekly);
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.FailedSitesWeekly48);
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.FailedSitesWeeklySignage);
        avgRepData.seriesTitle.add("Number of Failed sites-  Weekly window cleans");
        avgRepData.seriesTitle.add("Number of Failed sites -  4/8 Weekly window cleans");
        avgRepData.seriesTitle.add("Number of Failed sites -  Signage /Facia cleans");
        objServer.arSantanderV3ReportsData.add(avgRepData);

        // Joint Audit Completion %
        avgRepData = new UniversalBarChartData(175000);
        avgRepData.strTitle = "Joint Audit Completion %";
        avgRepData.arXLabels = (ArrayList<String>) objServer.objSantanderV3TableData.arLabels.clone();
        for (int nCurMonth = 0; nCurMonth < objServer.objSantanderV3TableData.arMonths.get(0).length; nCurMonth++)
        {
            double arMonthValues[] = new double[objServer.objSantanderV3TableData.arJointAuditComp.size()];
            for (int nCurReg = 0; nCurReg < objServer.objSantanderV3TableData.arJointAuditComp.size(); nCurReg++)
                arMonthValues[nCurReg] = objServer.objSantanderV3TableData.arJointAuditComp.get(nCurReg)[nCurMonth];
            avgRepData.arYValues.add(arMonthValues);
            avgRepData.seriesTitle.add(Globals.GetMonthByNumber(objServer.objSantanderV3TableData.arMonths.get(0)[nCurMonth]) + " Joint Audit Completion %");
        }
        objServer.arSantanderV3ReportsData.add(avgRepData);

        // Number of sites consecutive fails
        avgRepData = new UniversalBarChartData(177000);
        avgRepData.strTitle = "Number of sites consecutive fails";
        avgRepData.arXLabels = (ArrayList<String>) objServer.objSantanderV3TableData.arLabels.clone();
        avgRepData.arYValues.add(objServer.objSantanderV3TableData.ConsFailes);
        avgRepData.seriesTitle.add("Number of sites consecutive fails");
        objServer.arSantanderV3ReportsData.add(avgRepData);

        // Add the filters for each report
        if (objServer.mapReportFilters == null)
            objServer.mapReportFilters = new HashMap<>();

        if (!objServer.mapReportFilters.containsKey(175000))
        {
            ArrayList<DashboardFilter>arFilters = new ArrayList<>();
            List<String> tempItems = new ArrayList<>();
            List<String> tempItems2 = new ArrayList<>();
            int nCurrentYear;

            // Add the filters only the first time
            Calendar cal = Calendar.getInstance();
            nCurrentYear = cal.get(Calendar.YEAR);

            nCurrentYear++;

            tempItems.add(m_activity.getString(R.string.Month1));
            tempItems.add(m_activity.getString(R.string.Month2));
            tempItems.add(m_activity.getString(R.string.Month3));
            tempItems.add(m_activity.getString(R.string.Month4));
            tempItems.add(m_activity.getString(R.string.Month5));
            tempItems.add(m_activity.getString(R.string.Month6));
            tempItems.add(m_activity.getString(R.string.Month7));
            tempItems.add(m_activity.getString(R.string.Month8));
            tempItems.add(m_activity.getString(R.string.Month9));
            tempItems.add(m_activity.getString(R.string.Month10));
            tempItems.add(m_activity.getString(R.string.Month11));
            tempItems.add(m_activity.getString(R.string.Month12));
            for (int nCurYear = 2014; nCurYear < nCurrentYear; nCurYear++)
                tempItems2.add("" + nCurYear);

            DashboardFilter fltStartMonth = new DashboardFilter(Globals.activity.objServer, "StartMonth", "", true, 1);
            fltStartMonth.SetValues(tempItems);
            fltStartMonth.bAlwaysPresent = true;
            fltStartMonth.SetDefaultSelected(cal.get(Calendar.MONTH));
            arFilters.add(fltStartMonth);

            DashboardFilter fltStartYear = new DashboardFilter(Globals.activity.objServer, "StartYear", "", true, 2014);
            fltStartYear.SetValues(tempItems2);
            fltStartYear.SetDefaultSelected(tempItems2.size() - 1);
            fltStartYear.bAlwaysPresent = true;
            arFilters.add(fltStartYear);

            DashboardFilter fltEndMonth = new DashboardFilter(Globals.activity.objServer, "EndMonth", "", true, 1);
            fltEndMonth.SetValues(tempItems);
            fltEndMonth.bAlwaysPresent = true;
            int nCurMonth = cal.get(Calendar.MONTH) + 3;
            if (nCurMonth > 11)
                nCurMonth = 11;
            fltEndMonth.SetDefaultSelected(nCurMonth);
            arFilters.add(fltEndMonth);

            DashboardFilter fltEndYear = new DashboardFilter(Globals.activity.objServer, "EndYear", "", true, 2014);
            fltEndYear.SetValues(tempItems2);
            fltEndYear.SetDefaultSelected(tempItems2.size() - 1);
            fltEndYear.bAlwaysPresent = true;
            arFilters.add(fltEndYear);

            objServer.mapReportFilters.put(175000, arFilters);
        }
    }

    private void ParseQuestionResultsReport(JSONObject dataObj) throws JSONException
    {
        repQuestionAuditScore = new ReporData2();
        repQuestionAuditScore.strTitle = "Question Audit Score";
        repQuestionAuditScore.arSeriesLabels.add("Question");
        if (dataObj.has("Results"))
        {
            JSONArray arResults = dataObj.getJSONArray("Results");
            double arValues[] = new double[arResults.length()];
            for (int nCurResult = 0; nCurResult < arResults.length(); nCurResult++)
            {
                JSONObject curResult = arResults.getJSONObject(nCurResult);
                repQuestionAuditScore.arXLabels.add(curResult.getString("Date"));
                arValues[nCurResult] = Integer.parseInt(curResult.getString("Value"));
            }
            repQuestionAuditScore.arYValues.add(arValues);
        }
        else
        {
            double arValues[] = new double[1];
            arValues[0] = 0;
            repQuestionAuditScore.arYValues.add(arValues);
        }
    }

    private void ParseBinsReport(JSONArray dataObj) throws JSONException
    {
        RepBinsData = new BinsReportData();
    }

    private JSONObject DoHttpPostEx(String strURL, MultipartEntityBuilder reqData)
    {
        try
        {
            long lTime = System.currentTimeMillis();
            m_nLastError = 0;
            HttpClient httpClient = MySSLSocketFactory.getHttpClient(360);
            HttpPost httpRequest = new HttpPost(URLS_2.SERVER_URL + strURL);
            httpRequest.setEntity(reqData.build());
            httpRequest.addHeader("key", "YOUR_API_KEY");

            if (Debug.isDebuggerConnected())
            {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                httpRequest.getEntity().writeTo(outputStream);
                String str = outputStream.toString();
                String[] parts = str.split("\r\n");

                str = "";
                for (int nCurPart = 0; nCurPart < parts.length; nCurPart++)
                {
                    if (!parts[nCurPart].contains("name="))
                        continue;
                    str += parts[nCurPart].substring(parts[nCurPart].indexOf("name=") + "name=".length());
                    // Keep password values out of the log
                    if (parts[nCurPart].contains("name=\"Password\""))
                        str += ":\"***\",";
                    else
                        str += ":\"" + parts[nCurPart + 4] + "\",";
                }
                str = "{" + str.substring(0, str.length() - 1) + "}";
                Log.d("COMMUNICATION SEND", httpRequest.getURI().toString() + " ---- " + str);
            }

            HttpResponse httpResponse = httpClient.execute(httpRequest);
            String strResult = ConvertResponseToString(httpResponse.getEntity().getContent());

            // If the page isn't in JSON format something is really wrong
            if (!isJSONValid(strResult))
            {
                m_bResult = false;
                m_strResultDebug = "URL=" + strURL + "|SRV ERROR| " + m_strResult;

                try
                {
                    strResult = (String) strResult.subSequence(strResult.indexOf("id=\"plain-exception"), strResult.length() - 1);
                    strResult = (String) strResult.subSequence(0, strResult.indexOf("span>"));
                    SendError(strURL + " doctype error.", strResult);
                }
                catch (Exception e)
                {
                    m_exLastException = e;
                    SendError(strURL + " doctype error (string parse error). - ", e.getMessage());
                    e.printStackTrace();
                }
                return null;
            }

            JSONObject dataObj = new JSONObject(strResult);
            if (!IsOperationOK(dataObj.getJSONObject("Status")))
            {
                m_bResult = false;
                m_nLastError = dataObj.getJSONObject("Status").getInt("Error");
                m_strResult = dataObj.getJSONObject("Status").getString("ErrorString");
                m_strResultDebug = "URL=" + strURL + "|SRV ERROR| " + m_strResult;
                return null;
            }

            Log.d("DoHttpPostEx TIME", httpRequest.getURI().toString() + " : " + (System.currentTimeMillis() - lTime));
            try
            {
                httpClient.getConnectionManager().shutdown();
            }catch(Exception e){e.printStackTrace();}
            return dataObj;
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_strResultDebug = "URL=" + strURL + "| " + m_strResult;
            m_exLastException = e;
            m_bResult = false;
        }
        return null;
    }

    private boolean isJSONValid(String test)
    {
        try
        {
            new JSONObject(test);
        }
        catch (JSONException ex)
        {
            try
            {
                new JSONArray(test);
            }
            catch (JSONException ex1)
            {
                return false;
            }
        }
        return true;
    }

    private void ForgottenPasswordStep1()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType strType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            reqContent.addTextBody("Username", objServer.strRecoverPassMail, strType);
            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_FORGOTTEN_PASS_1, reqContent);
            if (dataObj == null)
                return;
            objServer.strRecoverPassCode = dataObj.getJSONObject("Data").getString("Token");
            objServer.nRecoverPassUserID = dataObj.getJSONObject("Data").getInt("UserID");
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    private void ForgottenPasswordStep2()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType strType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            reqContent.addTextBody("UserID", "" + objServer.nRecoverPassUserID, strType);
            reqContent.addTextBody("Password", Globals.SHA1(objServer.strNewPassword), strType);

            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_FORGOTTEN_PASS_2, reqContent);
            if (dataObj == null)
                return;
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    private void SantanderLastMonthsAuditInfo()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType strType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            reqContent.addTextBody("ObjectID", "" + objServer.GetActiveObject().nId, strType);
            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_SANTANDER_GET_LAST_3_MONTHS_AUDIT_INFO, reqContent);
            if (dataObj == null)
                return;

            JSONArray arObjects = dataObj.getJSONArray("Data");
            for(int nCurObj = 0; nCurObj < arObjects.length(); nCurObj++)
            {
                if (objServer.mapSantanderAuditInfo == null)
                    objServer.mapSantanderAuditInfo = new LinkedHashMap<>();

                if (arObjects.getJSONObject(nCurObj).has("audits"))
                {
                    JSONArray arAudits = arObjects.getJSONObject(nCurObj).getJSONArray("audits");

                    AuditInfo fltAudits[] = new AuditInfo[arAudits.length()];
                    for (int nCurAudit = 0; nCurAudit < arAudits.length(); nCurAudit++)
                    {
                        fltAudits[nCurAudit] = new AuditInfo();
                        fltAudits[nCurAudit].LoadData(arAudits.getJSONObject(nCurAudit), nCurAudit, false, false);
                    }
                    objServer.mapSantanderAuditInfo.put(arObjects.getJSONObject(nCurObj).getInt("ID"), fltAudits);
                }
            }

        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    private void SendBinInfo()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType strType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            JSONObject joData = new JSONObject();
            joData.put("Mark", BarcodeReaderAssistant.nAuditResult);
            joData.put("BinNumber", BarcodeReaderAssistant.nBinID);
            joData.put("UserID", objServer.nUserId);
            if (BarcodeReaderAssistant.nAuditResult == 0)
            {
                joData.put("RemedialAction", BarcodeReaderAssistant.RemedialAction.getText().toString());
                joData.put("Comment", BarcodeReaderAssistant.Comment.getText().toString());
            }
            reqContent.addTextBody("Data", joData.toString(), strType);
            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_SEND_BIN_AUDIT, reqContent);
            if (dataObj == null)
                return;

            BarcodeReaderAssistant.nAuditID = dataObj.getJSONObject("Data").getInt("ScanID");
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
        SendBinImages();
        if (m_bResult)
            ConfirmBinAudit();
    }

    private void SendTagQuestionsInfo()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType strType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            reqContent.addTextBody("user_id", "" + objServer.nUserId, strType);
            reqContent.addTextBody("action_result_id", "" + objServer.tagInfo.nResultID, strType);
            reqContent.addTextBody("tag_id", objServer.strTagID, strType);
            reqContent.addTextBody("Data", objServer.tagInfo.arAnswers.toString(), strType);

            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_SEND_QUESTIONS_RESULTS, reqContent);
            if (dataObj == null)
                return;
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    private void SendError()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType strType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            reqContent.addTextBody("UserID", "" + objServer.lastError.UserID);
            reqContent.addTextBody("ErrorString", objServer.lastError.ErrorString, strType);
            reqContent.addTextBody("ErrorDescription", objServer.lastError.ErrorDescription, strType);
            reqContent.addTextBody("CustomerID", "" + objServer.lastError.CustomerID, strType);
            reqContent.addTextBody("ObjectID", "" + objServer.lastError.ObjectID, strType);

            DoHttpPostEx(CommonURLs.URL_REPORT_ERROR, reqContent);
        }
        catch (Exception e)
        {

        }
    }

    private void SendTagBinWeight()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType strType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);
            reqContent.addTextBody("UserID", "" + objServer.nUserId, strType);
            reqContent.addTextBody("Weight", "" + objServer.tempData.get("bin_weight"), strType);
            reqContent.addTextBody("ActionResultID", "" + objServer.tagInfo.action_result_id, strType);

            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_SEND_BIN_WEIGHT, reqContent);
            if (dataObj == null)
                return;
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    private void GetNews()
    {
        try
        {

            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType strType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            reqContent.addTextBody("UserID", "" + objServer.nUserId, strType);

            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_GET_NEWS, reqContent);
            if (dataObj == null)
                return;

            ArrayList<NewsInfo> arNews = new ArrayList<>();
            JSONArray arItems = dataObj.getJSONObject("Data").getJSONArray("items");
            for (int nCurItem = 0; nCurItem < arItems.length(); nCurItem++)
            {
                NewsInfo CurNewsInfo = new NewsInfo();
                if (!CurNewsInfo.LoadData(arItems.getJSONObject(nCurItem)))
                    throw new AssertionError("Object cannot be null");

                arNews.add(CurNewsInfo);
            }

            objServer.arNews = arNews;
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

    private void GetTaskFields()
    {
        try
        {
            MultipartEntityBuilder reqContent = MultipartEntityBuilder.create();
            Charset chars = Charset.forName("utf-8");
            ContentType strType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

            reqContent.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId, strType);

            JSONObject dataObj = DoHttpPostEx(CommonURLs.URL_GET_TASK_FIELDS, reqContent);
            if (dataObj == null)
                return;

            objServer.GetActiveObject().newTaskInfo = new TaskInfo();

            JSONArray arCafs = dataObj.getJSONArray("Data");
            for (int nCurCafGroup = 0; nCurCafGroup < arCafs.length(); nCurCafGroup++)
            {
                JSONObject objCafGroup = arCafs.getJSONObject(nCurCafGroup);
                CustomTaskGroupView cafGroup = new CustomTaskGroupView(objCafGroup, nCurCafGroup);
                objServer.GetActiveObject().newTaskInfo.arGroupViews.add(cafGroup);
                JSONArray arCurCafs = objCafGroup.getJSONArray("Fields");
                for (int nCurCaf = 0; nCurCaf < arCurCafs.length(); nCurCaf++)
                {
                    CustomTaskField curCaf = CustomTaskField.CustomTaskFieldFromJson(arCurCafs.getJSONObject(nCurCaf));
                    if (curCaf != null)
                    {
                        curCaf.nGroupID = nCurCafGroup;
                        curCaf.bBiggerMargins = true;
                        objServer.GetActiveObject().newTaskInfo.arTaskCafs.add(curCaf);
                    }
                }
            }
        }
        catch (Exception e)
        {
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }
        m_bResult = true;
    }

}
