/*
 * Holds a named score, its questions, a linked field view and two intensity values; the
 * constructor zeroes numbers, creates an empty list, leaves cafView null.
 */
package com.dsi.agsone.DataModels;

import com.dsi.agsone.custom.CustomAuditField;

import java.util.ArrayList;

public class QuestionScoreInfo
{
	public String strName;
	public double dbScore;
	public ArrayList<Object> arQuestions;
    public CustomAuditField cafView;

    public double dbMaxIntensity;
    public double dbAnswerIntensity;

	public QuestionScoreInfo()
	{
		strName 			= "";
		dbScore             = 0.0;
		arQuestions         = new ArrayList<>();

        dbMaxIntensity      = 0.0;
        dbAnswerIntensity   = 0.0;
	}
}
