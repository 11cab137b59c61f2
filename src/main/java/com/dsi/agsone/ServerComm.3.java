package com.dsi.agsone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import com.dsi.agsone.DataModels.UniversalBarChartData;
import com.dsi.agsone.DataModels.UniversalTableData;
import java.util.ArrayList;

/**
 * Background task whose onPostExecute runs on the UI thread. It turns the loaded report data into
 * chart views and appends them as CReport entries to objServer.arReports. It then notifies
 * m_hndMain with the operation code and dismisses the progress dialog.
 */
public class ServerComm extends AsyncTask<String, Integer, Void> {
    private ReporData2 repQuestionAuditScore = null;
    private UniversalTableData AmazonFailedQuestions = null;
    private UniversalTableData AmazonConsecutiveQuestions = null;

    private UniversalBarChartData SurveysReportAvg = null;
    private UniversalBarChartData SurveysReportCount = null;
    private UniversalBarChartData surveyReport = null;
    private UniversalBarChartData NumberOfAuditsAllReport = null;
    private UniversalBarChartData AverageScoreAllReport = null;

    private ReporData2 RepData2;
    private ReporData2 RepData5_1;
    private ReporData2 RepData5_2;
    private ReporData2 RepData6;
    private ReporData7 RepData7;
    private ReporData7 RepData8;
    private ArrayList<ReporData1> arRepData1;
    private ArrayList<ReporData4> arRepData4;
    /**
     * Stays false unless set, in which case no cards are built but the handler is still notified.
     */
    private boolean m_bResult = false;
    public int nReportType = -1;
    private int nArg1 = 0;
    /**
     * -1 means no failed-audit count was set. The card is shown only for values of 0 or more.
     */
    private int nFailedAudits = -1;
    /**
     * Starts as an empty list so the Lloyds loop can always iterate, even if no tables were added.
     */
    private ArrayList<UniversalTableData> arLloydsBankingGroupNPSSurvey = new ArrayList<>();

    private Handler m_hndMain;
    private ProgressDialog pdia;

    private Activity m_activity;
    int operation;
    ServerManager objServer;


    @Override
    protected void onPostExecute(final Void result) {
        // Built before the try, so what and arg1 always carry this task's operation and nArg1
        // whichever branch ran.
        Message msg = new Message();
        msg.what = operation;
        msg.arg1 = nArg1;

        try {
            // Only operation 7 with a successful result and report type 0 builds the main
            // dashboard. Other report types, and failed results, build nothing but still send the
            // message below.
            if (operation == 7 && m_bResult) {
                if (nReportType == 0) {
                    // Clears the previous dashboard, so every card below is rebuilt from this
                    // run's data and nothing is left over from an earlier load.
                    objServer.arReports.clear();

                    for (int i = 0; i < arRepData1.size(); i++) {
                        LinearLayout llBarChartGroup = new LinearLayout(m_activity);
                        llBarChartGroup.setOrientation(LinearLayout.VERTICAL);
                        llBarChartGroup.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        String numberOfAudits=Globals.activity.getString(R.string.NumberofAudits);
                        if(objServer.GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1")){
                            // This client gets a fixed English label in place of the localized
                            // "number of audits" string.
                            numberOfAudits="Number of surveys - ";
                        }
                        llBarChartGroup.addView(GetChartHeader(numberOfAudits+arRepData1.get(i).strTitle, false, 0));
                        llBarChartGroup.addView(Graphs.getBarCharView(m_activity, arRepData1.get(i).selfAudits, arRepData1.get(i).jointAudits, arRepData1.get(i).clientAudits, arRepData1.get(i).faileddAudits, arRepData1.get(i).notCompletedAudits, arRepData1.get(i).ReWorkAudits,arRepData1.get(i).KPIAudits, true, arRepData1.get(i).arXLabels, arRepData1.get(i).strTitle, false, Globals.activity.getString(R.string.SelfAudits), 0, true,i));

                        // Only the last bar chart moves to the top; the others keep their order.
                        // For example, with 3 charts the final order is chart 2, chart 0, chart 1.
                        if(objServer.GetActiveClient().mapClientConfig.containsKey("chart_all_audits_top") && i==arRepData1.size()-1){
                            objServer.arReports.add(0, new CReport(llBarChartGroup, 1000));
                        }else {
                            objServer.arReports.add(new CReport(llBarChartGroup, 1000));
                        }
                    }
                    // Adds a placeholder under the same 1000 type, so the bar-chart slot still
                    // exists when no bar data came back.
                    if (arRepData1.size() == 0) {
                        objServer.arReports.add(new CReport(GetNoDataView(), 1000));
                    }
                    //--Loyds
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1")){
                        // The list starts empty rather than null, so this loop adds nothing when
                        // no Lloyds tables were loaded.
                        for(int y=0;y<arLloydsBankingGroupNPSSurvey.size();y++){
                            LinearLayout llLloydsSubdash1 = new LinearLayout(m_activity);
                            llLloydsSubdash1.setOrientation(LinearLayout.VERTICAL);
                            llLloydsSubdash1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                            llLloydsSubdash1.addView(GetChartHeader(arLloydsBankingGroupNPSSurvey.get(y).strTitle, false, 0));
                            llLloydsSubdash1.addView(Graphs.getTable(m_activity,arLloydsBankingGroupNPSSurvey.get(y),true));
                            objServer.arReports.add(new CReport(llLloydsSubdash1, arLloydsBankingGroupNPSSurvey.get(y).ReportType));
                        }
                        m_hndMain.sendMessage(msg);
                        pdia.dismiss();
                        // This return leaves the method inside the try, so the send and dismiss at
                        // the end never run. That is why both are done just above. None of the
                        // dashboard cards after this point are built for this client.
                        return;
                    }
                    if (RepData2 != null) {
                        LinearLayout llLineChartGroup = new LinearLayout(m_activity);
                        llLineChartGroup.setOrientation(LinearLayout.VERTICAL);
                        llLineChartGroup.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        llLineChartGroup.addView(GetChartHeader(RepData2.strTitle, false, 0));
                        // Client type 7 passes 5 as the last chart argument; every other client
                        // passes 100.
                        if (objServer.GetActiveClient().nType == 7) {
                            llLineChartGroup.addView(Graphs.getXYView(m_activity, RepData2.arYValues, RepData2.arSeriesLabels, RepData2.arXLabels, "", 5));
                        } else {
                            llLineChartGroup.addView(Graphs.getXYView(m_activity, RepData2.arYValues, RepData2.arSeriesLabels, RepData2.arXLabels, "", 100));
                        }
                        objServer.arReports.add(new CReport(llLineChartGroup, 2000));
                    } else {
                        objServer.arReports.add(new CReport(GetNoDataView(), 2000));
                    }
                    if (RepData6 != null) {
                        AddGaugeReportGroup(0);
                    } else {
                        objServer.arReports.add(new CReport(GetNoDataView(), 6000));
                    }

                    // This one params instance is shared by the failed-audits container and its
                    // button.
                    LinearLayout.LayoutParams llparam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                    // nFailedAudits starts at -1, so the failed-audits card appears only once a
                    // count of zero or more has been set.
                    if (nFailedAudits >= 0) {
                        LinearLayout llFailesReport = new LinearLayout(m_activity);
                        llFailesReport.setLayoutParams(llparam);
                        llFailesReport.setOrientation(LinearLayout.VERTICAL);
                        llFailesReport.setTag("3");

                        Button btnSample = new Button(m_activity);
                        btnSample.setLayoutParams(llparam);
                        btnSample.setMinWidth(0);
                        btnSample.setMinHeight(0);
                        btnSample.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                        btnSample.setBackgroundResource(R.drawable.sel_btn);

                        btnSample.setTextColor(m_activity.getResources().getColor(R.color.TextColor));
                        // Cordant systems override the default text colour set just above.
                        if (Globals.GetSystemType() == Globals.eSystemTypes.Cordant) {
                            btnSample.setTextColor(m_activity.getResources().getColor(R.color.MainMenuItemColor));
                        }
                        // Concatenating with an empty string turns the count into the button text
                        // that the click handler checks.
                        btnSample.setText("" + nFailedAudits);
                        btnSample.setOnClickListener(v -> {
                            // Compares the button text that was set from nFailedAudits. A count of
                            // 0 shows the card but ignores taps, so no failed-audit request is
                            // made for an empty list.
                            if ("0".equals(((Button) v).getText().toString())){return;}
                            objServer.GetInfo(3, true, false, 0, 0, "", false);
                        });

                        llFailesReport.addView(GetChartHeader(m_activity.getString(R.string.AuditsFailed), false, 0));
                        llFailesReport.addView(btnSample);
                        objServer.arReports.add(new CReport(llFailesReport, 3000));
                    }

                    LinearLayout.LayoutParams llparamMP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                    LinearLayout llPieGroup = new LinearLayout(m_activity);
                    llPieGroup.setOrientation(LinearLayout.VERTICAL);
                    llPieGroup.setTag("4");

                    LinearLayout.LayoutParams llparamMP1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    LinearLayout.LayoutParams llparam1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    llPieGroup.setLayoutParams(llparamMP1);

                    for (int i = 0; i < arRepData4.size(); i++) {
                        LinearLayout llAreaGroup = new LinearLayout(m_activity);
                        llAreaGroup.setOrientation(LinearLayout.VERTICAL);
                        // Each pie gets its own tag under the group tag "4". For example, the
                        // first two are "40" and "41".
                        llAreaGroup.setTag("4" + i);
                        llAreaGroup.setLayoutParams(llparam1);
                        llAreaGroup.addView(GetChartHeader(Globals.activity.getString(R.string.Areasforimprovement), false, 0));
                        llAreaGroup.addView(Graphs.getPieView(m_activity, arRepData4.get(i).arPercents, arRepData4.get(i).arTexts, ""));
                        llPieGroup.addView(llAreaGroup);
                    }
                    if (arRepData4.size() == 0) {
                        llPieGroup.addView(GetChartHeader(Globals.activity.getString(R.string.Areasforimprovement), false, 0));
                        llPieGroup.addView(GetNoDataView());
                    }
                    if(objServer.GetActiveClient().bSantanderDashboard){
                        // For Santander dashboards the pie group goes straight after the bar
                        // charts, at index arRepData1.size(), so it comes before the 2000 card.
                        // With no bar charts the index is 0, so the pie group lands ahead of the
                        // no-data card.
                        objServer.arReports.add(arRepData1.size(),new CReport(llPieGroup, 4000));
                    }else{
                        objServer.arReports.add(new CReport(llPieGroup, 4000));
                    }

                    // The disable_team_only_qhse flag hides this chart even when data is present.
                    if (RepData5_1 != null && !objServer.GetActiveClient().mapClientConfig.containsKey("disable_team_only_qhse")) {
                        LinearLayout llLineChartGroup = new LinearLayout(m_activity);
                        llLineChartGroup.setOrientation(LinearLayout.VERTICAL);
                        llLineChartGroup.setLayoutParams(llparamMP);
                        llLineChartGroup.addView(GetChartHeader(RepData5_1.strTitle, false, 0));
                        llLineChartGroup.addView(Graphs.getXYView(m_activity, RepData5_1.arYValues, RepData5_1.arSeriesLabels, RepData5_1.arXLabels, "", 0));

                        // With an even number of bar charts the second-row chart is inserted at
                        // index n + 3. For example, 2 charts give index 5. This relies on at least
                        // n + 3 entries already being in the list: the bar charts (or the no-data
                        // card), the 2000 card, the gauge group and the pie group. If there are
                        // fewer, add throws, the catch below swallows it, and no message is sent.
                        if (arRepData1.size() % 2 == 0) {
                            objServer.arReports.add(arRepData1.size() + 3, new CReport(llLineChartGroup, 51000));
                        } else {
                            objServer.arReports.add(new CReport(llLineChartGroup, 51000));
                        }
                    }

                    // Client type 3 never shows this chart, even when data is present. It also
                    // gets no no-data card unless RepData5_1 is missing too.
                    if (RepData5_2 != null && objServer.GetActiveClient().nType != 3) {
                        LinearLayout llLineChartGroup = new LinearLayout(m_activity);
                        llLineChartGroup.setOrientation(LinearLayout.VERTICAL);
                        llLineChartGroup.setLayoutParams(llparamMP);
                        llLineChartGroup.addView(GetChartHeader(RepData5_2.strTitle, false, 0));
                        if (objServer.GetActiveClient().nType != 7) {
                            llLineChartGroup.addView(Graphs.getXYView(m_activity, RepData5_2.arYValues, RepData5_2.arSeriesLabels, RepData5_2.arXLabels, "", 0));
                        } else {
                            // For client type 7 only the first series is drawn, as a bar chart.
                            // This needs arYValues and arSeriesLabels to hold at least one entry
                            // each.
                            llLineChartGroup.addView(Graphs.getBarCharView(m_activity, RepData5_2.arYValues.get(0), null, null, null, null, null, null, true, RepData5_2.arXLabels, RepData5_2.strTitle, false, RepData5_2.arSeriesLabels.get(0), m_activity.getResources().getColor(R.color.ChartColor3), false, 1));
                        }

                        objServer.arReports.add(new CReport(llLineChartGroup, 52000));
                    }

                    // One shared no-data card stands in for both second-row charts, under the
                    // 52000 type. It is added only when neither source was filled.
                    if (RepData5_1 == null && RepData5_2 == null) {
                        objServer.arReports.add(new CReport(GetNoDataView(), 52000));
                    }
                    if (objServer.GetActiveClient().nId == 44 || objServer.GetActiveClient().mapClientConfig.containsKey("dashboard_show_survey") ) {
                        LinearLayout llSurveys = new LinearLayout(m_activity);
                        llSurveys.setOrientation(LinearLayout.VERTICAL);
                        llSurveys.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        // Expects RepData7 to be filled whenever this branch runs, and RepData8 in
                        // the fallback branch below, because neither is null-checked. A null here
                        // ends in the catch.
                        llSurveys.addView(GetChartHeader("" + RepData7.strTitle, false, 0));
                        llSurveys.addView(Graphs.getBarCharView(m_activity, RepData7.arXVaules, null, null, null, null, null, null, true, RepData7.arXLabels, RepData7.strTitle, false, Globals.activity.getString(R.string.Count), 0, false, 1));
                        objServer.arReports.add(new CReport(llSurveys, 7000));

                        // The detailed survey chart replaces the average chart only when the flag
                        // is set and surveyReport was filled. Otherwise the RepData8 average chart
                        // is shown.
                        if(objServer.GetActiveClient().mapClientConfig.containsKey("survey_detailed_results") && surveyReport!=null){
                            LinearLayout llSurveysVert = new LinearLayout(m_activity);
                            llSurveysVert.setOrientation(LinearLayout.VERTICAL);
                            llSurveysVert.setLayoutParams(llparamMP);
                            llSurveysVert.addView(GetChartHeader(surveyReport.strTitle, false, 0));
                            llSurveysVert.addView(Graphs.getBarCharView(m_activity, surveyReport));
                            objServer.arReports.add(new CReport(llSurveysVert, surveyReport.ReportType));
                        }else{
                            LinearLayout llSurveysAvg = new LinearLayout(m_activity);
                            llSurveysAvg.setOrientation(LinearLayout.VERTICAL);
                            llSurveysAvg.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            llSurveysAvg.addView(GetChartHeader("" + RepData8.strTitle, false, 0));
                            llSurveysAvg.addView(Graphs.getBarCharView(m_activity, RepData8.arXVaules, null, null, null, null, null, null, true, RepData8.arXLabels, RepData8.strTitle, false, Globals.activity.getString(R.string.Avarage), m_activity.getResources().getColor(R.color.ChartColor3), false, 1));
                            objServer.arReports.add(new CReport(llSurveysAvg, 8000));
                        }
                    }
                    if(repQuestionAuditScore!=null){
                        LinearLayout repQuestionReport = new LinearLayout(m_activity);
                        repQuestionReport.setOrientation(LinearLayout.VERTICAL);
                        repQuestionReport.setLayoutParams(llparamMP);
                        repQuestionReport.addView(GetChartHeader(repQuestionAuditScore.strTitle,false,0));
                        repQuestionReport.addView(Graphs.getXYView(m_activity,repQuestionAuditScore.arYValues,repQuestionAuditScore.arSeriesLabels,repQuestionAuditScore.arXLabels,"",0));
                        objServer.arReports.add(new CReport(repQuestionReport,11000));
                    }
                    // The Santander V3 data is read from objServer rather than from this task.
                    // Each bar chart in the list is added under its own ReportType.
                    if(objServer.objSantanderV3TableData !=null){
                        LinearLayout repQuestionReport = new LinearLayout(m_activity);
                        repQuestionReport.setOrientation(LinearLayout.VERTICAL);
                        repQuestionReport.setLayoutParams(llparamMP);
                        repQuestionReport.addView(Graphs.getSantanderV3Table(m_activity,objServer.objSantanderV3TableData));
                        objServer.arReports.add(new CReport(repQuestionReport,171000));

                        for(int i=0;i<objServer.arSantanderV3ReportsData.size();i++){
                            UniversalBarChartData repData=objServer.arSantanderV3ReportsData.get(i);
                            LinearLayout llBarChartGroup = new LinearLayout(m_activity);
                            llBarChartGroup.setOrientation(LinearLayout.VERTICAL);
                            llBarChartGroup.setLayoutParams(llparamMP);
                            llBarChartGroup.addView(GetChartHeader(repData.strTitle, false, 0));
                            llBarChartGroup.addView(Graphs.getBarCharView(m_activity, repData));
                            objServer.arReports.add(new CReport(llBarChartGroup, repData.ReportType));
                        }
                    }
                    if(objServer.GetActiveClient().bParliamentDashboard && objServer.objParliamentV2DashData!=null){
                        LinearLayout repQuestionReport = new LinearLayout(m_activity);
                        repQuestionReport.setOrientation(LinearLayout.VERTICAL);
                        repQuestionReport.setLayoutParams(llparamMP);
                        repQuestionReport.addView(Graphs.getParliamentV2Table(m_activity,objServer.objParliamentV2DashData));
                        objServer.arReports.add(new CReport(repQuestionReport,181000));

                        // Once objParliamentV2DashData is present, both its nonConfirmancesData
                        // and AverageScoresData are read without a check, so they must be filled
                        // too.
                        UniversalBarChartData nonConfRepData=objServer.objParliamentV2DashData.nonConfirmancesData;
                        LinearLayout llnonConf = new LinearLayout(m_activity);
                        llnonConf.setOrientation(LinearLayout.VERTICAL);
                        llnonConf.setLayoutParams(llparamMP);
                        llnonConf.addView(GetChartHeader(nonConfRepData.strTitle, false, 0));
                        llnonConf.addView(Graphs.getBarCharView(m_activity, nonConfRepData));
                        objServer.arReports.add(new CReport(llnonConf, nonConfRepData.ReportType));

                        UniversalBarChartData aveScoreRepData=objServer.objParliamentV2DashData.AverageScoresData;
                        LinearLayout llAveScor = new LinearLayout(m_activity);
                        llAveScor.setOrientation(LinearLayout.VERTICAL);
                        llAveScor.setLayoutParams(llparamMP);
                        llAveScor.addView(GetChartHeader(aveScoreRepData.strTitle, false, 0));
                        llAveScor.addView(Graphs.getHorisontalBarCharView(m_activity, aveScoreRepData));
                        objServer.arReports.add(new CReport(llAveScor, aveScoreRepData.ReportType));
                    }
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("custom-average-per-location-location-dash")) {
                        LinearLayout llQualityCleaningKPIScore = new LinearLayout(m_activity);
                        llQualityCleaningKPIScore.setOrientation(LinearLayout.VERTICAL);
                        llQualityCleaningKPIScore.setLayoutParams(llparamMP);
                        llQualityCleaningKPIScore.addView(GetChartHeader("", false, 0));

                        LinearLayout llParent = new LinearLayout(m_activity);
                        llParent.setOrientation(LinearLayout.HORIZONTAL);
                        llParent.setLayoutParams(llparam1);
                        llParent.setWeightSum(1);
                        llParent.setGravity(Gravity.CENTER);
                        // With weight sum 1 and centred gravity, the single score view sits in the
                        // middle of the row.
                        llParent.addView(GetSeekArt(objServer.dbCleaningLevelScore,""));
                        llQualityCleaningKPIScore.addView(llParent);
                        objServer.arReports.add(new CReport(llQualityCleaningKPIScore, 17000));
                    }
                    //--SURVEUYS ALL OBJECT
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("all_surveys_detailed_results")){
                        if(SurveysReportCount!=null){
                            LinearLayout llSurveysVert = new LinearLayout(m_activity);
                            llSurveysVert.setOrientation(LinearLayout.VERTICAL);
                            llSurveysVert.setLayoutParams(llparamMP);
                            llSurveysVert.addView(GetChartHeader(SurveysReportCount.strTitle, false, 0));
                            llSurveysVert.addView(Graphs.getBarCharView(m_activity, SurveysReportCount));
                            objServer.arReports.add(new CReport(llSurveysVert, SurveysReportCount.ReportType));
                        }
                        if(SurveysReportAvg!=null){
                            LinearLayout llSurveysAvg = new LinearLayout(m_activity);
                            llSurveysAvg.setOrientation(LinearLayout.VERTICAL);
                            llSurveysAvg.setLayoutParams(llparamMP);
                            llSurveysAvg.addView(GetChartHeader(SurveysReportAvg.strTitle, false, 0));
                            llSurveysAvg.addView(Graphs.getBarCharView(m_activity, SurveysReportAvg));
                            objServer.arReports.add(new CReport(llSurveysAvg, SurveysReportAvg.ReportType));
                        }
                    }
                    //--NUMBER OF AUDITS FOR ALL OBJECTS
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("number_of_audits_all_objects") && NumberOfAuditsAllReport!=null){
                        LinearLayout llSurveysVert = new LinearLayout(m_activity);
                        llSurveysVert.setOrientation(LinearLayout.VERTICAL);
                        llSurveysVert.setLayoutParams(llparamMP);
                        llSurveysVert.addView(GetChartHeader(NumberOfAuditsAllReport.strTitle, false, 0));
                        llSurveysVert.addView(Graphs.getBarCharView(m_activity, NumberOfAuditsAllReport));
                        if (RepData5_1 == null && RepData5_2 == null) {
                            // With both second-row sources missing, this card goes in before the
                            // last two entries rather than at the end. For example, a list of 9
                            // entries gives index 7. The list always holds at least five entries
                            // here, so size - 2 is never negative.
                            objServer.arReports.add(objServer.arReports.size()-2,new CReport(llSurveysVert, NumberOfAuditsAllReport.ReportType));
                        } else {
                            objServer.arReports.add(new CReport(llSurveysVert, NumberOfAuditsAllReport.ReportType));
                        }
                    }
                    //--AVERAGE SCORE FOR ALL OBJECTS
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("average_of_audits_all_objects") && AverageScoreAllReport!=null){
                        LinearLayout llSurveysVert = new LinearLayout(m_activity);
                        llSurveysVert.setOrientation(LinearLayout.VERTICAL);
                        llSurveysVert.setLayoutParams(llparamMP);
                        llSurveysVert.addView(GetChartHeader(AverageScoreAllReport.strTitle, false, 0));
                        llSurveysVert.addView(Graphs.getBarCharView(m_activity, AverageScoreAllReport));
                        if (RepData5_1 == null && RepData5_2 == null) {
                            // This uses the same size - 2 rule as the number-of-audits card. If
                            // that card was just inserted, the list grew by one, so this card
                            // lands right after it and still before the same last two entries.
                            objServer.arReports.add(objServer.arReports.size()-2,new CReport(llSurveysVert, AverageScoreAllReport.ReportType));
                        } else {
                            objServer.arReports.add(new CReport(llSurveysVert, AverageScoreAllReport.ReportType));
                        }
                    }
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("average_score_by_weeks_all_objects") && objServer.amazonTable1Data!=null){
                        LinearLayout repQuestionReport = new LinearLayout(m_activity);
                        repQuestionReport.setOrientation(LinearLayout.VERTICAL);
                        repQuestionReport.setLayoutParams(llparamMP);
                        repQuestionReport.addView(GetChartHeader("Average scores per week",false,0));
                        repQuestionReport.addView(Graphs.getAmazonPerWeekTable(m_activity,objServer.amazonTable1Data));
                        objServer.arReports.add(new CReport(repQuestionReport,21000));
                    }
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("failed_audit_questions_table") && AmazonFailedQuestions!=null){
                        LinearLayout repQuestionReport = new LinearLayout(m_activity);
                        repQuestionReport.setOrientation(LinearLayout.VERTICAL);
                        repQuestionReport.setLayoutParams(llparamMP);
                        repQuestionReport.addView(GetChartHeader(AmazonFailedQuestions.strTitle,false,0));
                        repQuestionReport.addView(Graphs.getTable(m_activity,AmazonFailedQuestions,true));
                        objServer.arReports.add(new CReport(repQuestionReport, AmazonFailedQuestions.ReportType));
                    }
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("consecutive_question_fails_table") && AmazonConsecutiveQuestions!=null){
                        LinearLayout repQuestionReport = new LinearLayout(m_activity);
                        repQuestionReport.setOrientation(LinearLayout.VERTICAL);
                        repQuestionReport.setLayoutParams(llparamMP);
                        repQuestionReport.addView(GetChartHeader(AmazonConsecutiveQuestions.strTitle,false,0));
                        repQuestionReport.addView(Graphs.getTable(m_activity,AmazonConsecutiveQuestions,true));
                        objServer.arReports.add(new CReport(repQuestionReport,AmazonConsecutiveQuestions.ReportType));
                    }
                }
            } else if (operation == 14 && m_bResult) {
                LinearLayout llColScaleChart = new LinearLayout(m_activity);
                llColScaleChart.setOrientation(LinearLayout.VERTICAL);
                llColScaleChart.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                llColScaleChart.addView(GetChartHeader(Globals.activity.getString(R.string.Audits), false, 0));
                llColScaleChart.addView(Graphs.GetManagerAudits(objServer.objManagersDashboardData.Red, objServer.objManagersDashboardData.Yellow, objServer.objManagersDashboardData.Green));
                objServer.arReports.add(new CReport(llColScaleChart, 12000));

                LinearLayout llPieChart = new LinearLayout(m_activity);
                llPieChart.setOrientation(LinearLayout.VERTICAL);
                llPieChart.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                llPieChart.addView(Graphs.GetManagerPie(objServer.objManagersDashboardData.RedPercent, objServer.objManagersDashboardData.YellowPercent, objServer.objManagersDashboardData.GreenPercent));
                objServer.arReports.add(new CReport(llPieChart, 13000));

                LinearLayout llTotals = new LinearLayout(m_activity);
                llTotals.setOrientation(LinearLayout.VERTICAL);
                llTotals.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                int customers = objServer.objManagersDashboardData.Customers.size();
                // Any customer filter selection other than index 0 is shown as a count of one
                // customer, instead of the size of the customer list.
                if (objServer.DoesFilterExists("Customer") && objServer.GetFilterByName("Customer").nSelectedIndex != 0)
                    customers = 1;

                llTotals.addView(Graphs.GetManagerTotals(objServer.objManagersDashboardData.Audits, customers, objServer.objManagersDashboardData.Lowest, objServer.objManagersDashboardData.Highest, objServer.objManagersDashboardData.Average));
                // The totals card reuses type 12000, the same type as the audits card above.
                objServer.arReports.add(new CReport(llTotals, 12000));

                LinearLayout llBottomPerf = new LinearLayout(m_activity);
                llBottomPerf.setOrientation(LinearLayout.VERTICAL);
                llBottomPerf.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                llBottomPerf.addView(GetChartHeader(Globals.activity.getString(R.string.Bottom5), false, Globals.activity.getResources().getColor(R.color.DarkPurple)));
                llBottomPerf.addView(Graphs.GetManagerBarBottom(objServer.objManagersDashboardData.Customers, objServer.objManagersDashboardData.CustomersScore));
                objServer.arReports.add(new CReport(llBottomPerf, 14000));

                LinearLayout llTopPerf = new LinearLayout(m_activity);
                llTopPerf.setOrientation(LinearLayout.VERTICAL);
                llTopPerf.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                llTopPerf.addView(GetChartHeader(Globals.activity.getString(R.string.Top5), false, Globals.activity.getResources().getColor(R.color.ManPink)));
                llTopPerf.addView(Graphs.GetManagerBarTop(objServer.objManagersDashboardData.Customers, objServer.objManagersDashboardData.CustomersScore));
                objServer.arReports.add(new CReport(llTopPerf, 14000));

                LinearLayout llMainIssues = new LinearLayout(m_activity);
                llMainIssues.setOrientation(LinearLayout.VERTICAL);
                llMainIssues.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                llMainIssues.addView(GetChartHeader(Globals.activity.getString(R.string.MainIssues), false, Globals.activity.getResources().getColor(R.color.DarkPurple)));
                llMainIssues.addView(Graphs.GetManagerMainIssues(objServer.objManagersDashboardData.Top5Questions));
                objServer.arReports.add(new CReport(llMainIssues, 15000));

                if (objServer.objManagersDashboardData.objPerformance != null) {
                    LinearLayout trendToDateLL = new LinearLayout(m_activity);
                    trendToDateLL.setOrientation(LinearLayout.VERTICAL);
                    trendToDateLL.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    trendToDateLL.addView(GetChartHeader(objServer.objManagersDashboardData.objPerformance.strTitle, false, 0));
                    trendToDateLL.addView(Graphs.getXYView(m_activity, objServer.objManagersDashboardData.objPerformance.arYValues, objServer.objManagersDashboardData.objPerformance.seriesTitle, objServer.objManagersDashboardData.objPerformance.arXLabels, "", 0));
                    objServer.arReports.add(new CReport(trendToDateLL, 16000));
                }
            }

            // Sent only when building finished without an exception. On a failure the catch only
            // prints the trace, so the handler gets no message, but the dialog is still dismissed
            // below.
            m_hndMain.sendMessage(msg);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        // Runs after both success and a caught exception, but not after the early return in the
        // Lloyds branch, which dismisses the dialog itself.
        pdia.dismiss();
    }
}
