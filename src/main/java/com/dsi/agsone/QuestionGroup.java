/*
 * Holds one question group: its questions, active flags, score values and the views that display
 * it. GetQuestionByUniqueId searches the questions, and Delete releases the questions and views.
 */
package com.dsi.agsone;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;

public class QuestionGroup implements Serializable
{
    TextView tvGroup;
    LinearLayout layGroup;
    String strName;
    int nGroupAreaId;
    public int nId;
    int nUniqueID;
	/**
	 * Starts as an empty array, so the loops below run zero times before questions are set.
	 */
	public QuestionInfo arQuestion[]=new QuestionInfo[0];
    public boolean bIsActive=true;
    boolean bIsActiveOld=true;
    ProgressBar groupMarkBar=null;
    TextView tvGroupMark=null;
    boolean bEnableRemove=false;
	double dbMark=0;
	boolean bAllNAnswers=false;
	public float groupIntensity=-1;
	public float answeredGroupIntensity=0;
	public double groupScoreNetworkRail=0;
	public String strError = "";
    
    /**
     * Returns the first question with that unique ID, or null.
     */
    QuestionInfo GetQuestionByUniqueId(int id)
    {
        for (int i=0;i<arQuestion.length;i++)
        	if (arQuestion[i].nUniqueID==id)
        		return arQuestion[i];
        
         return null;
    }


    public void Delete() {

        if (arQuestion!=null) {
            for (int i=0;i<arQuestion.length;i++) {
                arQuestion[i].Delete();
            }
        }
        tvGroup=null;
        // Child views are removed before the layout reference is dropped.
        if (layGroup!=null)
            layGroup.removeAllViews();
        layGroup=null;
        groupMarkBar=null;
        tvGroupMark=null;
    }
}
