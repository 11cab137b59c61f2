/*
 * Holds one question's answer data, its per-question configuration and the Android views and
 * images built for it. LoadQuestionConfigs parses key/data entries into mapQuestionConfig and
 * fills the spinner values and custom labels. GetRadioButton then reads that map, the labels and
 * the answer type to build one styled radio button per scale index, so the configs must be loaded
 * first for custom labels to take effect. FillCafs builds the question's custom audit fields from
 * JSON. ClearImages deletes captured image files, recycles bitmaps and passes the same request on
 * to those fields, while Delete drops the view references.
 */
package com.dsi.agsone;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.agsone.custom.CustomAuditField;
import com.dsi.agsone.custom.GUI.ExtendedRadioGroup;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is held in package-visible or public fields that other code reads and writes
 * directly; the class itself only parses configuration, builds radio buttons and releases images
 * and views.
 */
public class QuestionInfo implements Serializable {

    public int nId;
    public int nAnswerTypeQuestion;
    /**
     * Drives both IsTextQuestion and every answer-type branch in GetRadioButton; a null value
     * matches none of them.
     */
    public ObjectInfo.AnswerTypes eAnswerTypeQuestion;
    public String strAnswer;
    int nUniqueID;
    public int nAnswer;
    public String strComment;
    public String strRemedialAction;
    public String strRedSelect;
    public float answeredIntensity;
    public float maxIntensity;
    /**
     * True only when the answer type is TEXT_ANSWER; a null answer type gives false.
     */
    public boolean IsTextQuestion() { return eAnswerTypeQuestion == ObjectInfo.AnswerTypes.TEXT_ANSWER; }
    /**
     * Set to true by LoadQuestionConfigs when a questions_dropdown entry is seen; nothing in this
     * class sets it back to false.
     */
    public boolean IsSpinner = false;
    float[] arIntensities;


    /**
     * Bitmaps held here are recycled by ClearImages, so none of them may be drawn after that call.
     */
    ArrayList<Bitmap> arQuestionScaledImage = new ArrayList<Bitmap>();
    /**
     * Image files on disk; ClearImages deletes each file and then empties the list.
     */
    ArrayList<File> arQuestionImages = new ArrayList<File>();
    /**
     * Filled in order from the custom_labels data array, so the label at index n is used as the
     * text of the radio button built for scale index n.
     */
    public ArrayList<String> arCustomLabels = new ArrayList<String>();
    public MainActivity.CustomField RedSelect = null;
    public int LockOnAnswer = 0;
    public int DefaultAnswerCode = -1;

    public ArrayList<String> arImageUrl = new ArrayList<String>();
    /**
     * Container of capture buttons; Delete removes its child views before dropping the reference.
     */
    LinearLayout layoutBtnCapture;
    /**
     * Delete sets both of these to null; any later use of them must check for null.
     */
    EditText Comment, RemedialAction;

    /**
     * Delete removes its buttons and child views and then sets it to null.
     */
    public ExtendedRadioGroup questRadioGroup = null;
    public EditText questEditText = null;
    public Spinner questSpinner = null;
    public TextView tvQuestion;
    String strText;
    public ArrayList<String> arStaticText = null;
    /**
     * Replaced with a fresh list on every FillCafs call and walked by ClearImages.
     */
    ArrayList<CustomAuditField> arQuestionCafs = new ArrayList<CustomAuditField>();

    /**
     * Releases view references so this object no longer holds on to them. Each step is
     * null-checked, so calling it twice does no harm. GetRadioButton does not use these fields and
     * still works afterwards.
     */
    public void Delete(){
        if(Comment != null)
            Comment = null;
        if(RemedialAction != null)
            RemedialAction = null;
        if(layoutBtnCapture != null)
        {
            // Detaches the children before the reference is dropped, so the layout no longer holds
            // them even if it stays attached elsewhere.
            layoutBtnCapture.removeAllViews();
            layoutBtnCapture = null;
        }
        if(questEditText != null) {
            questEditText = null;
        }
        if(questRadioGroup != null)
        {
            // Buttons are removed through the group's own removeAllButtons first and then every
            // remaining child view is removed, before the field is set to null.
            questRadioGroup.removeAllButtons();
            questRadioGroup.removeAllViews();
            questRadioGroup = null;
        }
    }

    /**
     * Deletes image files, recycles bitmaps and empties both lists, then repeats the request on
     * each custom audit field. Null entries in the two image lists are skipped, and a null list is
     * passed over.
     */
    public void ClearImages()
    {
        if(arQuestionImages != null) {
            for (int nI = 0; nI < arQuestionImages.size(); nI++) {
                if (arQuestionImages.get(nI) != null) {
                    // The boolean result of File.delete is not checked, so the entry is removed
                    // from the list by the clear below whether or not the file was deleted.
                    arQuestionImages.get(nI).delete();
                }
            }
            arQuestionImages.clear();
        }
        if(arQuestionScaledImage != null)
        {
            for(int nI=0; nI<arQuestionScaledImage.size(); nI++)
            {
                if(arQuestionScaledImage.get(nI) != null) {
                    // After recycle a bitmap cannot be drawn, which is why the list is cleared
                    // right after this loop.
                    arQuestionScaledImage.get(nI).recycle();

                }
            }
            arQuestionScaledImage.clear();
        }
        // FillCafs adds only non-null fields to this list, so each entry can be asked to clear its
        // own images.
        if(arQuestionCafs != null)
            for(int nB=0;nB<arQuestionCafs.size();nB++)
                arQuestionCafs.get(nB).ClearImages();
    }

    /**
     * Builds the radio button for scale index nScale. If a custom_labels key was loaded, the
     * labelled path is used and the method returns early. Otherwise the answer type selects one of
     * the branches below, and only the button drawable is set. For example, SCALE_4 with nScale 2
     * gets sel_radio3_scale3, while SCALE_4_v2 with the same index gets sel_radio3.
     */
    public RadioButton GetRadioButton(int nScale, Resources r) {
        // The button is created with the Globals.activity context, so that context must be set
        // before this is called.
        RadioButton radio = new RadioButton(Globals.activity);
        // The presence of the key is enough; its stored value is never read here. Custom labels
        // replace every answer-type branch below.
        if (mapQuestionConfig.containsKey("custom_labels")){
            // If there are fewer labels than the index, the button has no text but still gets its
            // drawable.
            if (arCustomLabels.size() > nScale)
                radio.setText(arCustomLabels.get(nScale));
            radio.setGravity(Gravity.LEFT);

            // Index n gets the drawable numbered n+1, so 0 gets sel_radio1_g and 19 gets
            // sel_radio20. Indexes outside 0 to 19 keep the default button drawable.
            switch (nScale) {
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio1_g));
                    break;
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio2_g));
                    break;
                case 2:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio3_scale3));
                    break;
                case 3:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio4));
                    break;
                case 4:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio5));
                    break;
                case 5:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio6));
                    break;
                case 6:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio7));
                    break;
                case 7:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio8));
                    break;
                case 8:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio9));
                    break;
                case 9:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio10));
                    break;
                case 10:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio11));
                    break;
                case 11:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio12));
                    break;
                case 12:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio13));
                    break;
                case 13:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio14));
                    break;
                case 14:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio15));
                    break;
                case 15:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio16));
                    break;
                case 16:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio17));
                    break;
                case 17:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio18));
                    break;
                case 18:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio19));
                    break;
                case 19:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio20));
                    break;
            }
            // Returning here keeps the answer-type branches below from replacing the custom
            // drawable.
            return radio;
            }

        // Three buttons: index 0 gets sel_radio1, index 1 gets sel_radio2_scale3 and index 2 gets
        // sel_radio3_scale3.
        if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_3)
        {
                switch(nScale) {
                    case 2:
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio3_scale3));
                        break;
                    case 1:
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio2_scale3));
                        break;
                    case 0:
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio1));
                        break;
                    }
        }

        // Twenty buttons, where index n uses the drawable numbered n+1 but with varying suffixes.
        // For example, index 9 gets sel_radio10_y, index 10 gets sel_radio11 and index 4 gets
        // sel_radio5_r.
        if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_20)
        {
            switch(nScale) {
                case 19:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio20));
                    break;
                case 18:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio19));
                    break;
                case 17:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio18));
                    break;
                case 16:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio17));
                    break;
                case 15:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio16));
                    break;
                case 14:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio15));
                    break;
                case 13:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio14));
                    break;
                case 12:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio13));
                    break;
                case 11:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio12));
                    break;
                case 10:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio11));
                    break;
                case 9:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio10_y));
                    break;
                case 8:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio9_y));
                    break;
                case 7:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio8_y));
                    break;
                case 6:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio7));
                    break;
                case 5:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio6_yellow));
                    break;
                case 4:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio5_r));
                    break;
                case 3:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio4_r));
                    break;
                case 2:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio3_red));
                    break;
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio2));
                    break;
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio1));
                    break;

            }
        }

        // The two five-point types share indexes 0 and 3 to 5 and differ only at 1 and 2. Index 2
        // gives sel_radio3_scale3 for SCALE_5_v2 and sel_radio3 for SCALE_5. Index 5 is also
        // handled and gives sel_radio6.
        if((eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_5) || (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_5_v2))
        {
            switch(nScale) {
                case 5:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio6));
                    break;
                case 4:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio5));
                    break;
                case 3:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio4));
                    break;
                case 2:
                    if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_5_v2)
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio3_scale3));
                    else
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio3));
                    break;
                case 1:
                    if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_5_v2)
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio2_scale3));
                    else
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio2));
                    break;
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio1));
                    break;
            }
        }

        // The numbering is shifted down by one compared with SCALE_5: index 0 gets sel_radio0 and
        // index 5 gets sel_radio5.
        if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_6)
        {
            switch(nScale) {
                case 5:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio5));
                    break;
                case 4:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio4));
                    break;
                case 3:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio3));
                    break;
                case 2:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio2_scale3));
                    break;
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio1));
                    break;
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio0));
                    break;
            }
        }

        // Two buttons: index 0 gets the below-expected drawable and index 1 gets the
        // meets-expected drawable.
        if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_BELOW_EXPECTED)
        {
             switch (nScale) {
            case 1:
            radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio_meets_expected));
            break;
            case 0:
            radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio_below_expected));
            break;
             }
        }

        // Index 0 to 2 map to the a, b and c drawables in that order.
        if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_ABC)
        {
            switch (nScale) {
                case 2:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radioc));
                    break;
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radiob));
                    break;
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radioa));
                    break;
            }
        }

        // Three buttons whose drawables are numbered 1, 3 and 5 rather than 1, 2 and 3, so index 1
        // gets sel_radio3.
        if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_1_3_5)
        {
            switch (nScale) {
                case 2:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio5));
                    break;
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio3));
                    break;
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio1));
                    break;
            }
        }

        // Four buttons: index 0 gets sel_radio1, 1 and 2 get the _scale3 variants, and 3 gets
        // sel_radio4.
        if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_4)
        {
            switch (nScale) {
                case 3:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio4));
                    break;
                case 2:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio3_scale3));
                    break;
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio2_scale3));
                    break;
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio1));
                    break;
            }
        }

        // Same four indexes as SCALE_4, but 0 gets sel_radio1_g, 2 gets plain sel_radio3 and 3
        // gets sel_radio4_r.
        if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_4_v2)
        {
            switch (nScale) {
                case 3:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio4_r));
                    break;
                case 2:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio3));
                    break;
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio2_scale3));
                    break;
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio1_g));
                    break;
            }
        }

        // Five buttons numbered from zero, so the drawable number equals the index. For example,
        // index 0 gets sel_radio0 and index 4 gets sel_radio4.
        if (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_0_4)
        {
            switch(nScale) {
                case 4:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio4));
                    break;
                case 3:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio3_scale3));
                    break;
                case 2:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio2_scale3));
                    break;
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio1));
                    break;
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio0));
                    break;
            }
        }

        // Three buttons numbered from zero: sel_radio0, sel_radio1_y and sel_radio2_g.
        if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_0_2)
        {
            switch (nScale) {
                case 2:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio2_g));
                    break;
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio1_y));
                    break;
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio0));
                    break;
            }
        }

        // Four buttons whose drawables are numbered 0, 1, 2 and 4, so index 3 gets sel_radio4 and
        // no 3 drawable is used.
        if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_0124)
        {
            switch (nScale) {
                case 3:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio4));
                    break;
                case 2:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio2_g));
                    break;
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio1_y));
                    break;
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio0));
                    break;
            }
        }

        // Index 0 to 2 map to the empty, half-full and full drawables in that order.
        if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_FULLEMPTY)
        {
            switch (nScale) {
                case 2:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio_full));
                    break;
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio_half_full));
                    break;
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio_empty));
                    break;
            }
        }

        // Index 0 is the no drawable and index 1 is the yes drawable.
        if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_YESNO)
        {
            switch (nScale) {
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio_yes));
                    break;
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio_no));
                    break;
            }
        }

        // Keeps the same index order as SCALE_YESNO but swaps the drawables: index 0 gets
        // sel_radio_yes_red and index 1 gets sel_radio_no_green.
        if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_YESNO_INVERTED)
        {
            switch (nScale) {
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio_no_green));
                    break;
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio_yes_red));
                    break;
            }
        }



        // Ten buttons where index n uses the drawable numbered n+1. The two types differ only at
        // indexes 3 to 7. For example, index 4 gives sel_radio5_r for SCALE_10_6Red and
        // sel_radio5_yellow for SCALE_10.
        if((eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_10) || (eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_10_6Red))
        {
            switch (nScale) {
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio1));
                    break;
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio2));
                    break;
                case 2:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio3_red));
                    break;
                case 3:
                    if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_10_6Red)
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio4_r));
                    else
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio4_yellow));
                    break;
                case 4:
                    if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_10_6Red)
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio5_r));
                    else
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio5_yellow));
                    break;
                case 5:
                    if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_10_6Red)
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio6_red));
                    else
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio6_yellow));
                    break;
                // For plain SCALE_10 this index also depends on Globals.GetSystemType(). One
                // system type gets sel_radio7_green and every other type gets sel_radio7, which is
                // the drawable SCALE_10_6Red always uses.
                case 6:
                    if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_10_6Red)
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio7));
                    else
                        if(Globals.GetSystemType() == Globals.eSystemTypes.Cordant)
                            radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio7_green));
                        else
                            radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio7));
                    break;
                case 7:
                    if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_10_6Red)
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio8_y));
                    else
                        radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio8));
                    break;
                case 8:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio9));
                    break;
                case 9:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio10));
                    break;
            }
        }

        // Eleven buttons numbered from zero, so index n gets the drawable numbered n. For example,
        // index 0 gets sel_radio0 and index 10 gets sel_radio10.
        if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_0_10_noNA)
        {
            switch (nScale) {
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio0));
                    break;
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio1));
                    break;
                case 2:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio2));
                    break;
                case 3:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio3_red));
                    break;
                case 4:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio4_r));
                    break;
                case 5:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio5_r));
                    break;
                case 6:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio6_red));
                    break;
                case 7:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio7));
                    break;
                case 8:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio8_y));
                    break;
                case 9:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio9));
                    break;
                case 10:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio10));
                    break;
            }
        }

        // Fifteen buttons where index n gets the drawable numbered n+1. For example, index 5 gets
        // sel_radio6_yellow and index 14 gets sel_radio15.
        if(eAnswerTypeQuestion == ObjectInfo.AnswerTypes.SCALE_15)
        {
            switch (nScale) {
                case 0:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio1));
                    break;
                case 1:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio2));
                    break;
                case 2:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio3_red));
                    break;
                case 3:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio4_r));
                    break;
                case 4:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio5_r));
                    break;
                case 5:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio6_yellow));
                    break;
                case 6:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio7));
                    break;
                case 7:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio8_y));
                    break;
                case 8:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio9_y));
                    break;
                case 9:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio10_y));
                    break;
                case 10:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio11));
                    break;
                case 11:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio12));
                    break;
                case 12:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio13));
                    break;
                case 13:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio14));
                    break;
                case 14:
                    radio.setButtonDrawable(r.getDrawable(R.drawable.sel_radio15));
                    break;
            }
        }
        // Answer types with no branch above, such as TEXT_ANSWER, and indexes a branch does not
        // list, get a button with no text and the default drawable.
        return radio;
    }

    /**
     * Reads an array of objects that each hold a "key" and an optional "data" value and stores
     * them in mapQuestionConfig. A repeated key overwrites the earlier value. Spinner values and
     * custom labels are appended without clearing, so loading twice doubles those lists. Each
     * entry is handled in its own try, so one bad entry is skipped and the rest still load.
     */
    public void LoadQuestionConfigs(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jsonobject = null;
            try {
                jsonobject = jsonArray.getJSONObject(i);
                // For example, {"key":"a","data":"true"} stores "1", while {"key":"a","data":"x"}
                // stores "x". Only the exact text "true" is normalised.
                if (jsonobject.has("data") && !jsonobject.isNull("data")) {
                    if (jsonobject.getString("data").compareTo("true") == 0) {
                        mapQuestionConfig.put(jsonobject.getString("key"), "1");
                    } else {
                        mapQuestionConfig.put(jsonobject.getString("key"), jsonobject.getString("data"));
                    }
                } else {
                    // A missing or JSON-null data value stores "1" for the key, the same as a data
                    // value of "true".
                    mapQuestionConfig.put(jsonobject.getString("key"), "1");
                }
                // Spinner handling
                if (jsonobject.getString("key").compareTo("questions_dropdown") == 0) {
                    // The dropdown key has already been stored in the map above, so it stays there
                    // even if reading its values below fails.
                    IsSpinner = true;
                    // The dropdown values are read from "Value", not from "data".
                    JSONArray innerJsonArray = jsonobject.getJSONArray("Value");
                    for (int j = 0; j < innerJsonArray.length(); j++) {
                        // Each value must be an integer and is stored as its decimal text, so 3
                        // becomes "3". A non-integer throws, which keeps the values read before it
                        // and drops the rest.
                        listSpinnerValues.add(innerJsonArray.getInt(j) + "");
                    }
                }
                // Custom scale labels
                else if (jsonobject.getString("key").compareTo("custom_labels") == 0) {
                    // custom labels hide the N/A option unless it is configured explicitly
                    // An explicit hide_not_available wins in either order: one seen earlier is
                    // kept here, and one seen later overwrites this default with its own put.
                    if (!mapQuestionConfig.containsKey("hide_not_available")) {
                        mapQuestionConfig.put("hide_not_available", "1");
                    }
                    // Labels are appended in array order, which fixes the index each label maps to
                    // in GetRadioButton.
                    JSONArray innerJsonArray = jsonobject.getJSONArray("data");
                    for (int j = 0; j < innerJsonArray.length(); j++) {
                        arCustomLabels.add(innerJsonArray.getString(j));
                    }
                }
            } catch (Exception ex) {
                // Any exception for this entry is printed and the loop moves on to the next index.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Holds only the most recent JSONException from FillCafs; each new failure overwrites it.
     */
    private Exception lastEx;
    /**
     * Rebuilds the custom audit field list from scratch, so earlier fields are dropped rather than
     * merged. A JSONException for one element is recorded and that element is skipped. Any other
     * exception from the factory is not caught and leaves the list partly filled.
     */
    public void FillCafs(JSONArray jsonArray) {
        arQuestionCafs = new ArrayList<CustomAuditField>();
        for (int i = 0; i < jsonArray.length(); i++) {
            CustomAuditField caf = null;
            try {
                // A null result from the factory is not added, which is why ClearImages can call
                // each entry without a null check.
                caf = CustomAuditField.CustomAuditFieldFromJson(jsonArray.getJSONObject(i));
                if (caf != null)
                    arQuestionCafs.add(caf);
            } catch (JSONException e) {
                lastEx = e;
                e.printStackTrace();
            }
        }
    }

    /**
     * Although declared last, this field is initialised when the object is constructed, so
     * GetRadioButton and LoadQuestionConfigs can use it. Insertion order is kept, and a value of
     * "1" marks a flag set without data or with the data "true".
     */
    public LinkedHashMap<String, String>mapQuestionConfig = new LinkedHashMap<>();
    /**
     * Dropdown values as decimal strings, in the order they were loaded; filled only from
     * questions_dropdown entries.
     */
    public ArrayList<String> listSpinnerValues = new ArrayList<>();
}
