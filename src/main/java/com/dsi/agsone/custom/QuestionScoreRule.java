/*
 * Maps the number of yes-answers among a set of question IDs to a score change. The constructor
 * reads the IDs and a list of bottom/top/value limits from JSON. GetScoreDif counts answers equal
 * to 1 on those questions in active groups. It returns the value of the first limit whose
 * inclusive range holds that count, or 0 if none does.
 */
package com.dsi.agsone.custom;

import com.dsi.agsone.QuestionGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionScoreRule {

    ArrayList<Integer> arQuestionIDs = new ArrayList<>();
    ArrayList<Rule> arRules = new ArrayList<>();

    public QuestionScoreRule(JSONObject jsonQSR) {
        // If parsing fails midway, the IDs and rules read so far are kept.
        try {
            JSONArray ar = jsonQSR.getJSONArray("questions");
            for (int i = 0; i < ar.length(); i++)
                arQuestionIDs.add(ar.getInt(i));
            ar = jsonQSR.getJSONArray("limits");
            for (int i = 0; i < ar.length(); i++)
                arRules.add(new Rule(ar.getJSONObject(i)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int GetScoreDif(QuestionGroup[] arQG) {
        int nCount = 0;
        for (QuestionGroup qg : arQG) {
            if (qg.bIsActive) {
                for (int j = 0; j < qg.arQuestion.length; j++) {
                    if (arQuestionIDs.contains(qg.arQuestion[j].nId))
                        if (qg.arQuestion[j].nAnswer == 1)
                            nCount++;
                }
            }
        }
        for (int i = 0; i < arRules.size(); i++) {
            // Both bounds are inclusive and list order matters: with limits 0-2 giving -5 and 2-4
            // giving -10, a count of 2 gives -5.
            if (arRules.get(i).Top >= nCount && nCount >= arRules.get(i).Bottom) {
                return arRules.get(i).ScoreValueChange;
            }
        }
        return 0;
    }

    private class Rule {
        int Top = 0;
        int Bottom = 0;
        int ScoreValueChange = 0;

        public Rule(JSONObject jsonRule) {
            try {
                Top = jsonRule.getInt("top");
                Bottom = jsonRule.getInt("bottom");
                ScoreValueChange = jsonRule.getInt("value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
