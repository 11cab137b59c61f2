/*
 * Parses a managers' dashboard JSON payload into public fields: top question texts, audit counts
 * and scores, customer names with scores, and a monthly performance chart model. As a side effect,
 * the first time it runs it registers a Customer filter on the shared Globals.activity.objServer,
 * so later payloads reuse that filter instead of adding another. Any exception stops parsing and
 * leaves later fields at their defaults, for example Customers null if the filter block fails.
 */
package com.dsi.agsone.DataModels;

import com.dsi.agsone.Globals;
import com.dsi.agsone.R;
import com.dsi.agsone.custom.DashboardFilter;
import com.dsi.agsone.custom.TwoWayHashmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagersDashboardData {
    public String Top5Questions[];
    public int Red;
    public int Yellow;
    public int Green;
    public double Lowest;
    public double Highest;
    public double Average;
    public int Audits;
    public double RedPercent;
    public double YellowPercent;
    public double GreenPercent;
    public transient PerformanceByMonth objPerformance;
    public ArrayList<String> Customers;
    public ArrayList<Double> CustomersScore;

    public ManagersDashboardData(JSONObject obj) {
        try {
            JSONArray arJQuestions = obj.getJSONArray("Top5Questions");
            // The array is sized from the payload, so it holds however many questions arrive, not
            // necessarily five.
            Top5Questions = new String[arJQuestions.length()];
            for (int i = 0; i < arJQuestions.length(); i++) {
                JSONObject objJCurrentQuestion = arJQuestions.getJSONObject(i);
                Top5Questions[i] = objJCurrentQuestion.getString("Question");
            }

            JSONObject objAuditResults = obj.getJSONObject("AuditResults");
            Red = objAuditResults.getInt("Red");
            Yellow = objAuditResults.getInt("Yellow");
            Green = objAuditResults.getInt("Green");
            Lowest = objAuditResults.getDouble("Lowest");
            Highest = objAuditResults.getDouble("Highest");
            Average = objAuditResults.getDouble("Average");
            Audits = objAuditResults.getInt("Audits");

            // Percentages are taken as sent rather than derived from the Red, Yellow and Green
            // counts.
            RedPercent = objAuditResults.getDouble("RedPercent");
            YellowPercent = objAuditResults.getDouble("YellowPercent");
            GreenPercent = objAuditResults.getDouble("GreenPercent");

            // This check stops the shared filter list from gaining another Customer filter each
            // time dashboard data is parsed.
            if(Globals.activity.objServer.DoesFilterExists("Customer") == false) {
                // Add a managers' customer filter when none exists yet
                TwoWayHashmap<Integer, String> Values = new TwoWayHashmap<>();
                JSONArray arJCustomerFilters = obj.getJSONArray("CustomerFilters");

                // Key 0 is the placeholder label listed before the customers.
                Values.put(0, "--- Customer ---");

                for (int i = 0; i < arJCustomerFilters.length(); i++) {
                    // IDs arrive as strings and are parsed to int. A non-numeric ID throws
                    // NumberFormatException, which is caught below, so the filter is never added
                    // and Customers stays null.
                    Values.put(Integer.parseInt(arJCustomerFilters.getJSONObject(i).getString("ID")), arJCustomerFilters.getJSONObject(i).getString("Name"));
                }

                // The filter is marked as a managers' filter with integer values before it joins
                // the server's list.
                DashboardFilter filterCustomer = new DashboardFilter(Globals.activity.objServer, "Customer", "", false, 0);
                filterCustomer.SetValues(Values);
                filterCustomer.isStringValueType = false;
                filterCustomer.bIsManagersFilter = true;
                Globals.activity.objServer.filters.add(filterCustomer);
            }

            JSONArray arJCustomers = obj.getJSONArray("Customers");
            Customers = new ArrayList<>();
            CustomersScore = new ArrayList<>();
            // Customers and CustomersScore are filled together, so index i in one matches index i
            // in the other.
            for (int i = 0; i < arJCustomers.length(); i++) {
                Customers.add(arJCustomers.getJSONObject(i).getString("Customer"));
                CustomersScore.add(arJCustomers.getJSONObject(i).getDouble("Score"));
            }

            // objPerformance always exists once this line is reached. Without PerformanceData it
            // has only an empty arXLabels, and arYValues and seriesTitle stay unset.
            objPerformance = new PerformanceByMonth();
            objPerformance.arXLabels = new ArrayList<>();

            if (obj.has("PerformanceData")) {
                JSONArray arJPerformance = obj.getJSONArray("PerformanceData");
                double[] meetsCount = new double[arJPerformance.length()];
                double[] needsCount = new double[arJPerformance.length()];
                double[] belowCount = new double[arJPerformance.length()];

                for (int j = 0; j < arJPerformance.length(); j++) {
                    // The month number becomes a label through Globals.GetMonthByNumber. There is
                    // one label per entry, so label j lines up with position j in each count
                    // array.
                    objPerformance.arXLabels.add(Globals.GetMonthByNumber(arJPerformance.getJSONObject(j).getInt("Month")));

                    // Counts are read as integers and stored as doubles for the chart series.
                    meetsCount[j] = arJPerformance.getJSONObject(j).getInt("meetsCount");
                    needsCount[j] = arJPerformance.getJSONObject(j).getInt("needsCount");
                    belowCount[j] = arJPerformance.getJSONObject(j).getInt("belowCount");
                }
                objPerformance.arYValues = new ArrayList<>();
                objPerformance.seriesTitle = new ArrayList<>();

                // Series and titles are added in the same order (meets, needs, below), so
                // arYValues.get(k) pairs with seriesTitle.get(k).
                objPerformance.arYValues.add(meetsCount);
                objPerformance.seriesTitle.add(Globals.activity.getString(R.string.MeetsSpec));

                objPerformance.arYValues.add(needsCount);
                objPerformance.seriesTitle.add(Globals.activity.getString(R.string.NeedImpr));

                objPerformance.arYValues.add(belowCount);
                objPerformance.seriesTitle.add(Globals.activity.getString(R.string.BelowSpec));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
