/*
 * Turns a JSON object with "Dates" and "Data" arrays into display strings for a table: column
 * labels, one row label per entry, and one list of cell text per row. Each row starts with its YTD
 * percentage and is filled with "N/A" pairs, one pair per date. The row's "TableData" entries then
 * overwrite the pairs they point at. A JSONException stops parsing and keeps whatever rows were
 * already built.
 */
package com.dsi.agsone.DataModels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPerWeekTableData {
    public ArrayList<String> arColumnLabels;
    public ArrayList<String> arRowLabels;
    public ArrayList<ArrayList<String>> arValues;

    public AmazonPerWeekTableData(JSONObject Obj) {
        try {
            arColumnLabels = new ArrayList<>();
            arRowLabels = new ArrayList<>();
            arValues = new ArrayList<>();

            // The first column always holds the YTD value, so date labels start at position 1.
            arColumnLabels.add("YTD");
            JSONArray arJDates = Obj.getJSONArray("Dates");
            for (int i = 0; i < arJDates.length(); i++) {
                arColumnLabels.add(arJDates.getString(i));
            }

            JSONArray arJData = Obj.getJSONArray("Data");
            for (int i = 0; i < arJData.length(); i++) {
                JSONObject objJCurrent = arJData.getJSONObject(i);
                arRowLabels.add(objJCurrent.getString("Name"));

                ArrayList<String> arLine = new ArrayList<>();
                // YTD is shown with two decimals and a percent sign, e.g. 7.5 becomes "7.50%".
                arLine.add(String.format("%.2f", objJCurrent.getDouble("YTD")) + "%");

                // Each date has a score cell followed by a type cell
                for (int j = 0; j < arJDates.length(); j++) {
                    // Filling every pair first means a date with no TableData entry still shows
                    // N/A. A row holds 1 + 2 × dates cells, e.g. 7 cells for 3 dates.
                    arLine.add("N/A");
                    arLine.add("N/A");
                }

                JSONArray arJTabledData = objJCurrent.getJSONArray("TableData");
                for (int j = 0; j < arJTabledData.length(); j++) {
                    JSONObject objJCurrentTable = arJTabledData.getJSONObject(j);

                    // Index counts from the first pair cell: Index 0 writes cells 1 and 2, and
                    // Index 2 writes cells 3 and 4. An index past the filled size throws
                    // IndexOutOfBoundsException, which the JSONException handler does not catch.
                    int nIndex = objJCurrentTable.getInt("Index");
                    // Only a literal "N/A" score is copied without a percent sign; any other score
                    // gets "%" appended.
                    if(objJCurrentTable.getString("Score").compareTo("N/A") == 0)
                    {
                        arLine.set(nIndex + 1, objJCurrentTable.getString("Score"));
                    }
                    else
                    {
                        arLine.set(nIndex + 1, objJCurrentTable.getString("Score") + "%");
                    }
                    arLine.set(nIndex + 2, objJCurrentTable.getString("Type"));
                }

                arValues.add(arLine);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
