package com.dsi.agsone;

import android.app.Activity;
import android.os.AsyncTask;
import com.dsi.agsone.custom.DashboardFilter;
import com.dsi.agsone.custom.TwoWayHashmap;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background task that fetches dashboard filter data over HTTP and stores it on objServer. GetPdf
 * reports its outcome through m_bResult, m_strResult and m_exLastException.
 */
public class ServerComm extends AsyncTask<String, Integer,  Void> {
    private Activity m_activity;
    private boolean m_bResult = false;
    private String m_strResult = "";
    private Exception m_exLastException = null;

    ServerManager objServer;





    private void GetROMSFilter()
    {
        try {
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_ROMS_FILTER  , httpEntityBuilder);
            if (jo == null)
                return;

            // The map is replaced wholesale on every successful response. Key 0 is a header entry
            // shown ahead of the real ROMs.
            objServer.mapROMsFilter = new TwoWayHashmap<Integer, String>();
            objServer.mapROMsFilter.put(0, "--- ROMs ---");
            JSONArray jr = jo.getJSONArray("Data");
            for (int i = 0; i < jr.length(); i++) {
                // A non-numeric UserID throws here. The catch then resets the map to null, so the
                // next pass requests the ROM list again.
                objServer.mapROMsFilter.put(Integer.parseInt(jr.getJSONObject(i).getString("UserID")), jr.getJSONObject(i).getString("User"));
            }
            if (objServer.mapROMsFilter != null){
                DashboardFilter filter = new DashboardFilter(objServer, "auditorFilter", "", false, 0);
                filter.SetValues(objServer.mapROMsFilter);
                filter.isStringValueType = false;
                // Choosing a ROM clears these dependent filters so they are not left holding
                // values from another ROM.
                filter.arFiltersToReset.add("ObjectType");
                filter.arFiltersToReset.add("Region");
                filter.arFiltersToReset.add("auditorLocationFilter");
                objServer.filters.add(filter); }


        } catch (Exception e) {
            // A null map makes GetDashFilters retry the initial load on its next call.
            objServer.mapROMsFilter = null;
        }
    }

    private void GetDashFilters(){

        // The map is created only on the init pass. The report filter helpers below that run only
        // on init depend on this.
        if (objServer.mapReportFilters == null && objServer.bInitDashboard)
            objServer.mapReportFilters = new HashMap<Integer, ArrayList<DashboardFilter>>();

        // The first branch uses mapROMsFilter as a marker that the ROM list is loaded. While it is
        // null and no auditor is chosen, the base filters load. Once both exist, only the
        // locations for the chosen ROM are refetched.
        if (objServer.GetActiveClient().bSantanderDashboard) {
            if (objServer.GetFilterValueByName("auditorFilter") == "" && objServer.mapROMsFilter == null) {
                GetObjectQuestions();
                GetCustomerRegions();
                GetROMSFilter();
            } else if (objServer.GetFilterValueByName("auditorFilter") != "" && objServer.mapROMsFilter != null) {
                GetLocationsByROM();
            }
        }
        else if (objServer.GetActiveClient().bLoydsDashboard){
            // Managers are fetched before manager locations because the locations request sends
            // the current ManagerFilter value.
            if (objServer.GetFilterValueByName("ManagerLineFilter") != "") {
                GetLoydsManagers();
                GetLoydsManagerLocations();
            } }

        else if (objServer.GetActiveClient().bNetworkRailDashboard && objServer.bInitDashboard) {
            GetObjectQuestions();
        }

        if(objServer.GetActiveClient().mapClientConfig.containsKey("custom-average-per-location-location-dash") && objServer.bInitDashboard) {
            if (objServer.GetActiveClient().mapCleaningLevelFilter != null) {
                ArrayList<DashboardFilter> arFilters = new ArrayList<DashboardFilter>();
                DashboardFilter filter = new DashboardFilter(objServer, "CustomAveragePerLocationLocationFilter", "", false, 0);
                filter.SetValues(objServer.GetActiveClient().mapCleaningLevelFilter);
                filter.bAlwaysPresent = true;
                filter.SetDefaultSelected(0);
                arFilters.add(filter);
                objServer.mapReportFilters.put(17000, arFilters);
            }
        }

        if (objServer.GetActiveClient().mapClientConfig.containsKey("all_surveys_detailed_results") && objServer.bInitDashboard) {
            GetSurveys();
        }

        if (objServer.bInitDashboard)
            GetDatePeriods();

        // Cleared last, so later calls only refresh the cascading filters and skip the init-only
        // requests above.
        objServer.bInitDashboard = false;


    }






    private void GetCustomerRegions()
    {
        try {
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_CUSTOMER_REGIONS  , httpEntityBuilder);
            if (jo == null)
                return;

            ArrayList<String> arRegions = new ArrayList<String>();
            JSONArray jr = jo.getJSONArray("Data");
            for (int i = 0; i < jr.length(); i++) {
                arRegions.add(jr.getString(i));
            }

            // With no regions returned, neither the header entry nor the Region filter is added.
            if (arRegions.size() > 0) {
                arRegions.add(0, "--- " + m_activity.getString(R.string.RegionAndDivision) + " ---");
                DashboardFilter filter = new DashboardFilter(objServer, "Region", "", false, 0);
                filter.SetValues(arRegions);
                filter.isStringValueType = true;
                filter.arFiltersToReset.add("ObjectType");
                filter.arFiltersToReset.add("auditorFilter");
                filter.arFiltersToReset.add("auditorLocationFilter");
                objServer.filters.add(filter);
            }


        } catch (Exception e) {
            objServer.mapROMsFilter = null;
        }
    }

    private void GetSurveys()
    {



        try {
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_CUSTOMER_SURVEYS  , httpEntityBuilder);
            if (jo == null)
                return;

            TwoWayHashmap<Integer, String> arSurveys = new TwoWayHashmap<Integer, String>();
            // Key -1 marks the "All" choice.
            arSurveys.put(-1, "All");

            JSONArray jr = jo.getJSONArray("Data");
            for (int i = 0; i < jr.length(); i++) {
                arSurveys.put(Integer.parseInt(jr.getJSONObject(i).getString("ID")), jr.getJSONObject(i).getString("Name"));
            }

            ArrayList<DashboardFilter> arFilters = new ArrayList<DashboardFilter>();
            DashboardFilter filter = new DashboardFilter(objServer, "SelectedSurvey", "", false, 0);
            filter.SetValues(arSurveys);
            filter.bAlwaysPresent = true;
            filter.SetDefaultSelected(0);
            arFilters.add(filter);
            // Any failure is swallowed and leaves no survey filter under 18000.
            objServer.mapReportFilters.put(18000, arFilters);


        } catch (Exception e) {

        }


    }

    private void GetLoydsManagers()
    {
        try {
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            httpEntityBuilder.addTextBody("Line", objServer.GetFilterValueByName("ManagerLineFilter"));
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_MANAGERS_FILTER  , httpEntityBuilder);
            if (jo == null)
                return;

            TwoWayHashmap<Integer, String> arManagers = new TwoWayHashmap<Integer, String>();
            arManagers.put(0, "--- Managers ---");
            JSONArray jr = jo.getJSONArray("Data");
            for (int i = 0; i < jr.length(); i++) {
                arManagers.put(Integer.parseInt(jr.getJSONObject(i).getString("UserID")), jr.getJSONObject(i).getString("user"));
            }

            // An existing filter is reused so its values refresh in place on repeated calls.
            DashboardFilter filter = objServer.GetFilterByName("ManagerFilter");
            if (filter == null)
                filter = new DashboardFilter(objServer, "ManagerFilter", "", false, 0);

            filter.SetValues(arManagers);
            filter.isStringValueType = false;
            // The reset link and the list entry are added only when the filter is first created.
            // Doing it on every call would duplicate the filter.
            if (objServer.GetFilterByName("ManagerFilter") == null){
                filter.arFiltersToReset.add("ManagerLocationsFilter");
                objServer.filters.add(filter);}


        } catch (Exception e) {

        }
    }

    private void GetLoydsManagerLocations()
    {
        try {
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            httpEntityBuilder.addTextBody("Line", objServer.GetFilterValueByName("ManagerLineFilter"));
            httpEntityBuilder.addTextBody("UserID", objServer.GetFilterValueByName("ManagerFilter"));
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_MANAGER_LOCATIONS_FILTER  , httpEntityBuilder);
            if (jo == null)
                return;

            TwoWayHashmap<Integer, String> arLocations = new TwoWayHashmap<Integer, String>();
            arLocations.put(0, "--- Manager Locations ---");
            JSONArray jr = jo.getJSONArray("Data");
            for (int i = 0; i < jr.length(); i++) {
                arLocations.put(Integer.parseInt(jr.getJSONObject(i).getString("ID")), jr.getJSONObject(i).getString("Value"));
            }

            DashboardFilter filter = objServer.GetFilterByName("ManagerLocationsFilter");
            if (filter == null)
                filter = new DashboardFilter(objServer, "ManagerLocationsFilter", "", false, 0);

            filter.SetValues(arLocations);
            filter.isStringValueType = false;
            // Added only on first creation; later calls just replace the values of the existing
            // entry.
            if (objServer.GetFilterByName("ManagerLocationsFilter") == null)
                objServer.filters.add(filter);


        } catch (Exception e) {

        }
    }


    private void GetObjectQuestions()
    {
        try {
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            // Only the first object is queried. An empty arObjects throws and is caught, so no
            // question filter is built.
            httpEntityBuilder.addTextBody("ObjectID", "" + objServer.GetActiveClient().arObjects[0].nId);
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_OBJECT_QUESTIONS  , httpEntityBuilder);
            if (jo == null)
                return;

            TwoWayHashmap<Integer, String> arLocations = new TwoWayHashmap<Integer, String>();

            JSONArray jr = jo.getJSONArray("Data");
            for (int i = 0; i < jr.length(); i++) {
                if(objServer.GetActiveClient().bNetworkRailDashboard){
                    // only questions from the configured groups are offered
                    int nGroupID = Integer.parseInt(jr.getJSONObject(i).getString("QuestionGroupID"));
                    // A question is kept when its group is listed. Repeated group IDs just rewrite
                    // the same key.
                    for(int k = 0 ; k < objServer.GetActiveClient().arGroupIdsDashFilter.length ; k++ ){
                        if(nGroupID == objServer.GetActiveClient().arGroupIdsDashFilter[k] )
                            arLocations.put(Integer.parseInt(jr.getJSONObject(i).getString("ID"))
                                    , jr.getJSONObject(i).getString("Text"));
                    }


                }
                else
                    arLocations.put(Integer.parseInt(jr.getJSONObject(i).getString("ID")), jr.getJSONObject(i).getString("Text"));
            }

            List<String> arDates = new ArrayList<String>();
            ArrayList<String> arYears = new ArrayList<String>();
            Calendar cal = Calendar.getInstance();
            int nCurrentYear = cal.get(Calendar.YEAR);

            arDates.add(m_activity.getString(R.string.Month1));
            arDates.add(m_activity.getString(R.string.Month2));
            arDates.add(m_activity.getString(R.string.Month3));
            arDates.add(m_activity.getString(R.string.Month4));
            arDates.add(m_activity.getString(R.string.Month5));
            arDates.add(m_activity.getString(R.string.Month6));
            arDates.add(m_activity.getString(R.string.Month7));
            arDates.add(m_activity.getString(R.string.Month8));
            arDates.add(m_activity.getString(R.string.Month9));
            arDates.add(m_activity.getString(R.string.Month10));
            arDates.add(m_activity.getString(R.string.Month11));
            arDates.add(m_activity.getString(R.string.Month12));

            // This can run outside the init pass, when the map was never created.
            if (objServer.mapReportFilters == null)
                objServer.mapReportFilters = new HashMap<Integer, ArrayList<DashboardFilter>>();

            ArrayList<DashboardFilter> arFilters = new ArrayList<DashboardFilter>();
            DashboardFilter filter = new DashboardFilter(Globals.activity.objServer, "FromMonth", "", true, 1);
            filter.SetValues(arDates);
            filter.bAlwaysPresent = true;
            // Calendar.MONTH is zero-based, which matches the list index of the month names. In
            // March it returns 2, which selects Month3.
            filter.SetDefaultSelected(cal.get(Calendar.MONTH));
            arFilters.add(filter);

            filter = new DashboardFilter(Globals.activity.objServer, "ToMonth", "", true, 1);
            filter.SetValues(arDates);
            filter.bAlwaysPresent = true;
            filter.SetDefaultSelected(cal.get(Calendar.MONTH));
            arFilters.add(filter);

            filter = new DashboardFilter(objServer, "QuestionID", "", false, 0);
            filter.SetValues(arLocations);
            filter.bAlwaysPresent = true;
            filter.SetDefaultSelected(0);
            arFilters.add(filter);
            // Replaces any earlier filters stored under 11000.
            objServer.mapReportFilters.put(11000, arFilters);





        } catch (Exception e) {

        }




    }



    private void GetLocationsByROM()
    {
        try {
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            httpEntityBuilder.addTextBody("RomID", objServer.GetFilterValueByName("auditorFilter"));
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_ROMS_LOCATIONS_FILTER  , httpEntityBuilder);
            if (jo == null)
                return;

            objServer.mapROMLocationsFilter = new TwoWayHashmap<Integer, String>();
            objServer.mapROMLocationsFilter.put(0, "--- Branch Name ---");
            JSONArray jr = jo.getJSONArray("Data");
            for (int i = 0; i < jr.length(); i++) {
                objServer.mapROMLocationsFilter.put(Integer.parseInt(jr.getJSONObject(i).getString("ID")), jr.getJSONObject(i).getString("Value"));
            }
            if (objServer.mapROMLocationsFilter != null) {
                // An existing filter is updated in place so it keeps its position in the list.
                if (objServer.DoesFilterExists("auditorLocationFilter")){
                    objServer.filters.get(objServer.GetFilterPosition("auditorLocationFilter")).SetValues(objServer.mapROMLocationsFilter);
                }
                else{
                    DashboardFilter filter = new DashboardFilter(objServer, "auditorLocationFilter", "", false, 0);
                    filter.SetValues(objServer.mapROMLocationsFilter);
                    filter.isStringValueType = false;
                    objServer.filters.add(filter);
                }

            }


        } catch (Exception e) {
            // Reset on failure; GetDashFilters then fetches locations only again after
            // mapROMsFilter is set.
            objServer.mapROMLocationsFilter = null;
        }
    }



    private void GetDatePeriods(){
        try{
            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_DATE_PERIODS  , httpEntityBuilder);
            if(jo == null)
                return;

            objServer.arDatePeriods = new ArrayList<DatePeriodInfo>();
            JSONArray jr = jo.getJSONArray("Data");
            for(int i = 0 ; i < jr.length() ; i ++){

                DatePeriodInfo dateInfo = new DatePeriodInfo();
                dateInfo.strBeginDate = jr.getJSONObject(i).getString("BeginDate");
                dateInfo.strEndDate = jr.getJSONObject(i).getString("EndDate");
                dateInfo.strName = jr.getJSONObject(i).getString("Name");
                dateInfo.nId = jr.getJSONObject(i).getInt("ID");
                objServer.arDatePeriods.add(dateInfo);
                // Set only when at least one period arrives. An empty Data array leaves the flag
                // as it was.
                objServer.bHaveDatePeriods = true;
            }

            // -1 means no period has been chosen yet. The pick happens only once, so later calls
            // keep the current choice.
            if(objServer.nDatePeriod == -1) {
                objServer.nDatePeriod = 0;
                // With a single period, index 0 is used without a date check.
                if(objServer.arDatePeriods.size() > 1) {
                    Date currentDate = Calendar.getInstance().getTime();
                    for(int i = 0 ; i < objServer.arDatePeriods.size(); i++){
                        Date beginDate = ConvertToDate(objServer.arDatePeriods.get(i).strBeginDate);
                        Date endDate = ConvertToDate(objServer.arDatePeriods.get(i).strEndDate);
                        // Both bounds are strict, and parsed dates fall at midnight. A period
                        // therefore stops matching once its end day begins. If nothing matches,
                        // index 0 stays.
                        if(currentDate.after(beginDate) && currentDate.before(endDate)){
                            objServer.nDatePeriod = i;
                            break;
                        }
                    }
                }
            }

            if(objServer.arDatePeriods.size() > 0 ){
                DashboardFilter filter = new DashboardFilter(objServer, "DatePeriodID", m_activity.getString(R.string.DashMonth), false, 0);
                TwoWayHashmap<Integer,String> arDates = new TwoWayHashmap<Integer, String>();
                for(int i = 0 ; i < objServer.arDatePeriods.size(); i++){
                    // Keys are period IDs, while nDatePeriod is a list index.
                    arDates.put( objServer.arDatePeriods.get(i).nId, objServer.arDatePeriods.get(i).strName);
                }
                filter.SetValues(arDates);
                filter.bAlwaysPresent = true;
                // The default selection is the list position chosen above, not a period ID.
                filter.SetDefaultSelected(objServer.nDatePeriod);
                // Inserted at the front so the period filter leads the list. The Month and Year
                // filters are dropped because the period replaces them.
                objServer.filters.add(0, filter);
                objServer.filters.remove(objServer.GetFilterByName("Month"));
                objServer.filters.remove(objServer.GetFilterByName("Year"));
            }

        }
        catch(Exception e){
            objServer.bHaveDatePeriods = false;
        }
    }

    /**
     * Parses "yyyy-MM-dd". Unparseable input returns the time of the call instead of throwing.
     */
    private Date ConvertToDate(String strDate){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        try {
            date = format.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }


    /**
     * Stores the returned URL on objServer. A null response returns early and leaves m_bResult
     * unchanged.
     */
    private void GetPdf()
    {
        try {

            MultipartEntityBuilder httpEntityBuilder = MultipartEntityBuilder.create();
            httpEntityBuilder.addTextBody("AuditID", "" + objServer.GetActiveAudit(false).nId);
            JSONObject jo = DoHttpPostEx(CommonURLs.URL_GET_VODAFONE_PDF  , httpEntityBuilder);
            if (jo == null)
                return;

            objServer.strVodafonePdfUrl = jo.getString("Data");
        } catch (Exception e) {
            // On failure the message and exception are kept for the caller, and m_bResult is
            // false.
            m_strResult = e.getMessage();
            m_exLastException = e;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }
}
