/*
 * Models one configurable audit form field: it is created from option arrays or from a server JSON
 * description, builds its Android view on demand, and reads the user's answer back out of that
 * view. GetView records the value and the new/refresh flags, calls CreateLayouts to make a fresh
 * row and column, then hands off to one builder per field type. The builders call
 * AddCheckBoxAndComments and AddPhotos to add the optional activation checkbox, comments box and
 * photo controls. CheckValue and GetValue read the live controls, so a view must have been built
 * first. Some dropdown functionalities change the groups and questions of the active object held
 * by Globals.activity.objServer and then rebuild the audit layout.
 */
package com.dsi.agsone.custom;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dsi.agsone.Globals;
import com.dsi.agsone.MainActivity;
import com.dsi.agsone.ObjectInfo;
import com.dsi.agsone.QuestionInfo;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerComm;
import com.dsi.agsone.custom.GUI.EditText_Ext;
import com.dsi.agsone.custom.GUI.InstantAutoComplete;
import com.dsi.agsone.custom.GUI.MultiAutoComplete;
import com.dsi.agsone.custom.GUI.SpinnerAdapter;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one field's configuration (type, label, options, flags) together with the
 * views from its last build. Every GetView call replaces those views; when refreshing, the
 * builders first read the old controls so the user's input carries over into the new ones.
 */
public class CustomAuditField implements Serializable {
    /**
     * Every constructor sets this self reference. The photo button's click listener uses it to
     * store this field in Globals.currPhotoCaf just before the camera is started.
     */
    public final CustomAuditField thisCAF;
    /**
     * The item-click listeners of the autocomplete controls write the text of the picked
     * suggestion here.
     */
    String my_var;

    /**
     * Decides which builder GetView runs and how CheckValue, GetValue and ResetValue read the
     * control. JSON parsing only creates TYPE_TEXT (from text or textarea), TYPE_DROPDOWN (select)
     * and CHECK_BOX directly. The multiselect config later switches the type to
     * MULTI_AUTO_COMPLETE and oil_check switches it to AUTO_COMPLETE.
     */
    public enum Types
    {
        TYPE_TEXT ,
        TYPE_DROPDOWN ,
        STATIC_TEXT,
        AUTO_COMPLETE,
        CHECK_BOX,
        GROUP_BOX,
        MULTI_AUTO_COMPLETE,
        DATE_TIME,
        DOUBLE_DROPDOWN ,
    };

    /**
     * Extra behaviour attached to a field. A field holds a single value, so when several configs
     * set it, the last one parsed wins. JSON parsing sets the values for lock_questions,
     * show_below, show_above, additions_on_code and active_groups; the other values are never
     * assigned inside this class.
     */
    public enum CAF_Functionalities {
        NONE,
        CHANGE_TASK_STATUS,
        ARRIVA_LOCK_QUESTION_ON_NA,
        SANTANDER_VIEW_AUDIT_ON_CLICK,
        HIDE_INACTIVE_GROUPS_FOR_FLOOR,
        HIDE_CAF_ON_ANSWERS_ABOVE,
        HIDE_CAF_ON_ANSWERS_BELOW,
        CAF_ACTIVE_GROUPS,
        CHECHKBOX_TRAINING_AUDIT,
        ADDITIONS_ON_CODE
    };

    public Types nType;
    public String strLabel="";
    public String strValueName="";
    public String strValue2Name="";
    /**
     * Value changes type with the path that set it: a String from JSON or GetView, an Integer
     * spinner position after CheckValue or a dropdown refresh (a floor id after a floor dropdown's
     * refresh), the control's live text when a view is rebuilt, or a Boolean from a checkbox
     * refresh. Read it through toString() or a String concatenation, never by a cast to one fixed
     * type.
     */
    public Object Value;
    /**
     * Child spinner position of a double dropdown. It starts as the string "0" and becomes an
     * Integer after CheckValue or a refresh, so it is read through toString() and parsed, just
     * like Value.
     */
    private Object Value2 = "0";
    /**
     * Comment text taken from the JSON "comment" addition or, on a refresh, from the old comments
     * box. The rebuilt comments box shows it only when refreshing or when displaying an existing
     * answer.
     */
    private Object CommentValue;
    /**
     * When the label of a field with the view-audit-on-click functionality is tapped, this value
     * is parsed as an int and passed to SetActiveAudit, so by then it must hold a numeric string.
     */
    public Object constValue;
    /**
     * Filled from the JSON oil_litters or oil_kg addition; if both are present, the later one in
     * the array wins. It is shown in the first oil box only when refreshing or when displaying an
     * existing answer.
     */
    public Object oilValueToDisplay;
    /**
     * Together with bIsDateField, decides whether CheckValue validates anything at all. Fields
     * parsed from JSON are optional unless "Required" equals 1.
     */
    private boolean bIsRequired=true;
    /**
     * When set, the field column, the comments box and the photo button get 10 px margins on the
     * left, right and top instead of a 10 px top margin only.
     */
    public boolean bBiggerMargins = false;
    /**
     * When set, text and dropdown labels and controls get 5 px padding, and group titles get 15 px
     * left padding instead of 5 px.
     */
    public boolean bBiggerPaddings = false;
    /**
     * Only the static text builder reads this flag.
     */
    public boolean bBoldLabel = false;



    public boolean bNewFieldName_performed_by_caf_ids=false;

    /**
     * Context for the date picker dialog. Every other view is created with Globals.activity, so
     * this must be set before a date field is tapped.
     */
    public Context contextParent;

    /**
     * Captured photo files and bitmaps for this field. ClearImages deletes the files and recycles
     * the bitmaps. The attach button refuses a new capture once the file list holds 15 or more
     * entries.
     */
    public ArrayList<File> arFilePhotImg = new ArrayList<File>();
    public ArrayList<Bitmap> arPhotImg = new ArrayList<Bitmap>();

    /**
     * Parallel arrays: option labels and, when the server sent them, the numeric code at the same
     * index. GetValue maps a selected label's index to its code. When the code array is null, a
     * dropdown returns its label instead.
     */
    private String[] arrayOptions;
    private int[] arrayOptionValues;

    /**
     * Display format of date fields: day/month/year, then a comma, then 24-hour time. GetValue
     * uses a different format for upload.
     */
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy, HH:mm");

    /**
     * Outer container of a double dropdown. It wraps layoutField, so GetLayoutField and
     * RemoveFromParent must use it for that type.
     */
    private LinearLayout doubleLayout;
    /**
     * Vertical column holding the label row plus any comments box, photo button, images, oil boxes
     * or second row. Every CreateLayouts call replaces it.
     */
    private LinearLayout layoutField;
    /**
     * Horizontal row with weight sum 100 that holds the label, the optional activation checkbox
     * and the control.
     */
    LinearLayout layoutTextAndControl;
    /**
     * The label takes weight 40, or 30 when the activation checkbox (weight 10) shares the row.
     * The control takes 60, so the row adds up to 100.
     */
    LinearLayout.LayoutParams lpParamsLabel;
    LinearLayout.LayoutParams lpParamsControl;

    /**
     * Controls from the last build, one per type. Builders read them when refreshing, and
     * ResetAnswer sets them to null so the next build starts fresh.
     */
    public EditText editControl;
    Spinner spinControl;
    InstantAutoComplete autospinControl;
    MultiAutoComplete multiAutoControl;
    CheckBox chCheckControl;
    /**
     * For oil-check fields, one autocomplete per entry row, paired by index with arEditOilFields.
     * Pair 0 is the main control and its oil box; each click on Add appends another pair.
     */
    public ArrayList<InstantAutoComplete> arAutoCompleteFields =new ArrayList<InstantAutoComplete>();
    public ArrayList<EditText> arEditOilFields =new ArrayList<EditText>();
    public EditText editComments;
    private Button btnAtachPhoto;
    Button timePickerControl;
    /**
     * Date currently chosen in a date field. The picker changes its year, month and day, and
     * GetValue formats it for upload.
     */
    private Calendar calDateTime;
    /**
     * Set by the validate_date config. It makes CheckValue check a text field even when the field
     * is optional, and requires the text to parse as dd/MM/yyyy.
     */
    private boolean bIsDateField=false;
    /**
     * Set by the checkbox_activation config. A new field then starts with only its label and an
     * unticked checkbox; ticking the checkbox adds the control, the comments box and the photo
     * button.
     */
    private boolean bCheckBoxActivation = false;
    public boolean bOilCheck=false;
    public boolean bHaveComments=false;
    private boolean bHavePhotoes=false;
    private int nID = 0;
    private int nParentID = 0;
    /**
     * True while the field counts as shown. GetView sets it, and the show/hide helpers update it.
     * CheckValue lets text, dropdown and double-dropdown fields pass without checks while it is
     * false.
     */
    public boolean bIsShown=false;
    /**
     * Suffix text describing the last validation failure, starting with a space. CheckValue and
     * GetValue overwrite it on failure, and nothing here clears it on success.
     */
    public String strValueError = "";
    /**
     * Photo URLs from the JSON "photo" additions. When an existing answer is displayed, each URL
     * is loaded in its own WebView under the field.
     */
    public ArrayList<String> arImageUrl = new ArrayList<String>();
    /**
     * Option codes that reveal the comments box and photo button when picked. It stays null unless
     * the additions_on_code config was parsed.
     */
    public ArrayList<Integer> arAdditionsOnCode = null;
    /**
     * Answer threshold used by the show_below and show_above functionalities in OnAnswerChecked.
     */
    public int nFunctionalityValue=0;
    /**
     * Value of the placeholder config. It is applied as a hint to text edits and date buttons only
     * when non-empty.
     */
    public String strHint="";

    /**
     * For active_groups: maps an option code to the ids of the groups that stay active when that
     * option is picked. A code without an entry leaves every group active.
     */
    public LinkedHashMap<Integer,Integer[]> mapFunctionality=new LinkedHashMap<Integer,Integer[]>();
    
    public CAF_Functionalities nFunctionality = CAF_Functionalities.NONE;

    /**
     * For double dropdowns, mapMultiTargets maps each parent id to its name, and mapRiskAreas maps
     * each parent id to its own id-to-name map for the child spinner. InitDoubleSpinner sets both,
     * and it must run before GetView.
     */
    TwoWayHashmap<Integer,String> mapMultiTargets;
    TwoWayHashmap<Integer,TwoWayHashmap<Integer,String>> mapRiskAreas;
    Spinner spinControlChild;
    /**
     * Last parent position handled by a selection listener. A callback that reports the same
     * position again is ignored. The additions, active-groups and double-dropdown listeners all
     * share this field.
     */
    int lastPos = -1;
    int lastPos2 = -1;
    /**
     * One entry per config key K. It holds the V value, or "1" when V is absent or null, or the
     * data text when data is present and not "true". Text validation and the oil check_kg hint
     * read it.
     */
    public LinkedHashMap<String,String> mapCAFConfig = new LinkedHashMap<String,String>();

    /**
     * Flags from the last GetView call, read by the builders and their listeners. isNew false
     * means an existing answer is shown read-only; isRefreshing means the view is being rebuilt
     * and keeps what the old controls held.
     */
    boolean isRefreshing,isNew;

    CheckBox cbShowHide=null;

    /**
     * Splits the map into labels and codes, both in the map's own iteration order, so index i of
     * each array belongs to the same entry. Unlike the other constructors, it neither presets an
     * empty text value nor sets an ID.
     */
    public CustomAuditField(Types selType, String strLabel, TwoWayHashmap<Integer,String> mapValues, boolean bRequiredField)
    {
        nType = selType;
        this.strLabel = strLabel;
        if (mapValues!= null)
        {
            arrayOptions = mapValues.values().toArray(new String[mapValues.size()]);
            arrayOptionValues = toPrimitive (mapValues.keySet().toArray(new Integer[mapValues.keySet().size()]));
        }
        else
        {
            arrayOptionValues=null;
            arrayOptions=null;
        }
        bIsRequired=bRequiredField;
        thisCAF = this;
    }

    /**
     * Copies the arrays so that later changes by the caller do not reach the field. Codes are kept
     * only when labels are also given, and a text field starts with an empty Value so that GetView
     * has something to show.
     */
    public CustomAuditField(Types selType, String strLabel, String[] arrayOptions, int[] arrayOptionValues, boolean bRequiredField)
    {
        nType = selType;
        this.strLabel = strLabel;
        if (selType == Types.TYPE_TEXT)
            Value = "";
        if (arrayOptions!= null)
        {
            this.arrayOptions = arrayOptions.clone();
            if (arrayOptionValues!= null)
                this.arrayOptionValues = arrayOptionValues.clone();
            else
                this.arrayOptionValues=null;
        }
        else
        {
            this.arrayOptionValues=null;
            this.arrayOptions=null;
        }
        this.bIsRequired=bRequiredField;
        thisCAF = this;
    }

    /**
     * Same as the previous constructor, but also records the ID; JSON parsing uses this form.
     */
    public CustomAuditField(Types selType, String strLabel, String[] arrayOptions, int[] arrayOptionValues, boolean bRequiredField, int nID)
    {
        nType = selType;
        this.strLabel = strLabel;
        SetID(nID);
        if (selType == Types.TYPE_TEXT)
            Value = "";
        if (arrayOptions!= null)
        {
            this.arrayOptions = arrayOptions.clone();
            if (arrayOptionValues!= null)
                this.arrayOptionValues = arrayOptionValues.clone();
            else
                this.arrayOptionValues=null;
        }
        else
        {
            this.arrayOptionValues=null;
            this.arrayOptions=null;
        }
        this.bIsRequired=bRequiredField;
        thisCAF = this;
    }

    public void SetID(int nID1) {
        nID = nID1;
    }

    public int GetID() {
        return nID;
    }

    public void SetParentID(int nID1) {
        nParentID = nID1;
    }

    public int GetParentID() {
        return nParentID;
    }


    /**
     * Returns the outermost view of the last build. For non-double types it is null before the
     * first GetView and after Delete.
     */
    public View GetLayoutField()
    {
        if(nType == Types.DOUBLE_DROPDOWN)
            return doubleLayout;
        else
            return layoutField;
    }

    /**
     * Detaches the outermost view from whatever parent holds it, so the same field can later be
     * added to another layout.
     */
    public void RemoveFromParent()
    {
        if(nType == Types.DOUBLE_DROPDOWN)
        {
            if (doubleLayout!=null && doubleLayout.getParent()!=null)
                ((ViewGroup)doubleLayout.getParent()).removeView(doubleLayout);
        }
        else
        if (layoutField!=null && layoutField.getParent()!=null)
            ((ViewGroup)layoutField.getParent()).removeView(layoutField);
    }

    /**
     * Empties and drops layoutField only. The controls, doubleLayout and listeners stay referenced
     * until the next build or ResetAnswer.
     */
    public void Delete()
    {
        if (layoutField!=null)
        {
            layoutField.removeAllViews();
            layoutField=null;
        }
    }

    /**
     * Builds a field from one server JSON object using the keys Type, Label, ID, Required, Value,
     * Options, Configs and Additions. Types other than text, textarea, select and checkbox give
     * null. A JSON or number error is printed and also gives null. Configs are applied in array
     * order, so a later key can override an nFunctionality or nType set by an earlier one.
     */
    public static CustomAuditField CustomAuditFieldFromJson(JSONObject JSONObjField)
    {
        try
        {
            // Required equal to 1 means required. A missing key or any other number means
            // optional.
            boolean bIsRequired = false;
            if (JSONObjField.has("Required"))
                bIsRequired = JSONObjField.getInt("Required") == 1;

            CustomAuditField objCAF =null;
            int option_id = 0;
            if (JSONObjField.has("ID"))
                option_id = JSONObjField.getInt("ID");

            if(JSONObjField.getString("Type").compareTo("text") == 0 || JSONObjField.getString("Type").compareTo("textarea") == 0)
            {

                // The text field's ID falls back to 0 when the JSON has no ID.
                objCAF = new CustomAuditField(Types.TYPE_TEXT,JSONObjField.getString("Label"),null,null,bIsRequired,option_id);
                if (JSONObjField.has("Value"))
                    objCAF.Value = JSONObjField.getString("Value");
            }
            else if(JSONObjField.getString("Type").compareTo("select") == 0)
            {
                if (JSONObjField.has("Options"))
                {
                    JSONArray jsOptions = JSONObjField.getJSONArray("Options");
                    String[] arOptionNames = null;
                    // Index 0 holds a localized Select placeholder with code 0, so JSON option k
                    // lands at index k+1. Example: options A with code 5 and B with code 9 give
                    // labels [Select, A, B] and codes [0, 5, 9].
                    int[] arOptionIDs = new int[jsOptions.length()+1];
                    arOptionIDs[0]=0;
                    arOptionNames = new String[jsOptions.length()+1];
                    arOptionNames[0] = Globals.activity.getString(R.string.Select);
                    for (int nOptions = 1; nOptions < jsOptions.length()+1; nOptions++)
                    {
                        arOptionNames[nOptions]=jsOptions.getJSONObject(nOptions-1).getString("Option");
                        // Once an option without a Code is seen, the code array is set to null and
                        // stays null for the rest of the loop, so the dropdown later returns
                        // labels instead of codes.
                        if (arOptionIDs != null && jsOptions.getJSONObject(nOptions-1).has("Code"))
                            arOptionIDs[nOptions]=Integer.parseInt(jsOptions.getJSONObject(nOptions-1).getString("Code"));
                        else
                            arOptionIDs = null;
                    }
                    objCAF = new CustomAuditField(Types.TYPE_DROPDOWN,JSONObjField.getString("Label"),arOptionNames,arOptionIDs,bIsRequired,option_id);

                }
                else
                {
                    // Without Options, the dropdown gets a single entry holding the JSON Value
                    // text, with code 0 and Value 0. Here ID is mandatory: if it is missing,
                    // getInt throws and the whole parse returns null.
                    String[] arOptionNames = new String[1];
                    int[] arOptionIDs = new int[1];
                    arOptionNames[0] = JSONObjField.getString("Value");
                    arOptionIDs[0] = 0;
                    objCAF = new CustomAuditField(Types.TYPE_DROPDOWN,JSONObjField.getString("Label"),arOptionNames,arOptionIDs,bIsRequired);
                    objCAF.SetID(JSONObjField.getInt("ID"));
                    objCAF.Value = 0;
                }
            }
            else if(JSONObjField.getString("Type").compareTo("checkbox") == 0)
            {
                // A checkbox also needs an ID; without one, parsing returns null.
                objCAF = new CustomAuditField(Types.CHECK_BOX,JSONObjField.getString("Label"),null,null,bIsRequired,JSONObjField.getInt("ID"));
                if (JSONObjField.has("Value"))
                    objCAF.Value = JSONObjField.getString("Value");
            }
            if(objCAF!= null && JSONObjField.has("Configs"))
            {
                JSONArray jsConfigs=JSONObjField.getJSONArray("Configs");
                for (int nConfig = 0 ;nConfig < jsConfigs.length(); nConfig++)
                {
                    JSONObject objConfigs = jsConfigs.getJSONObject(nConfig);
                    // When the data flag is absent, null or "true", the entry's V (or "1") is
                    // stored. Any other data text is stored as it is, in place of V.
                    if( !objConfigs.has("data")||objConfigs.isNull("data") || objConfigs.getString("data").compareTo("true")==0)
                    {
                        if(objConfigs.has("V")&& !objConfigs.isNull("V"))
                            objCAF.mapCAFConfig.put(objConfigs.getString("K"),objConfigs.getString("V"));
                        else
                            objCAF.mapCAFConfig.put(objConfigs.getString("K"),"1");
                    }
                    else
                        objCAF.mapCAFConfig.put(objConfigs.getString("K"),objConfigs.getString("data"));

                    // Only sets the functionality. GetDropDownField then installs the NA-locking
                    // selection listener instead of the groups or floor listener.
                    if(jsConfigs.getJSONObject(nConfig).getString("K").compareTo("lock_questions")== 0)
                    {
                        objCAF.nFunctionality = CAF_Functionalities.ARRIVA_LOCK_QUESTION_ON_NA;
                    }
                    // Turns the field into a multi-entry autocomplete whatever its JSON type, so
                    // the option labels become suggestions.
                    if(jsConfigs.getJSONObject(nConfig).getString("K").compareTo("multiselect")== 0)
                    {
                        objCAF.nType = Types.MULTI_AUTO_COMPLETE;
                    }
                    // show_below maps to hiding when the answer is above V. Example with V of 2:
                    // answers 1 and 2 show the field, answer 3 hides it.
                    if(jsConfigs.getJSONObject(nConfig).getString("K").compareTo("show_below")== 0)
                    {
                        objCAF.nFunctionality = CAF_Functionalities.HIDE_CAF_ON_ANSWERS_ABOVE;
                        objCAF.nFunctionalityValue = jsConfigs.getJSONObject(nConfig).getInt("V");
                    }
                    // "show_above" keeps the field visible for answers from V upward, except the
                    // answer equal to GetNAAnswerNumber for the question type.
                    if(jsConfigs.getJSONObject(nConfig).getString("K").compareTo("show_above")== 0)
                    {
                        objCAF.nFunctionality = CAF_Functionalities.HIDE_CAF_ON_ANSWERS_BELOW;
                        objCAF.nFunctionalityValue = jsConfigs.getJSONObject(nConfig).getInt("V");
                    }
                    // Only flags the field; CheckValue does the date parsing on text fields.
                    if(jsConfigs.getJSONObject(nConfig).getString("K").compareTo("validate_date")== 0)
                    {
                        objCAF.bIsDateField = true;
                    }
                    if(jsConfigs.getJSONObject(nConfig).getString("K").compareTo("placeholder")== 0)
                    {
                        objCAF.strHint = jsConfigs.getJSONObject(nConfig).getString("V");
                    }
                    if(jsConfigs.getJSONObject(nConfig).getString("K").compareTo("checkbox_activation")== 0)
                    {
                        objCAF.bCheckBoxActivation = true;
                    }
                    if(jsConfigs.getJSONObject(nConfig).getString("K").compareTo("comments")== 0)
                    {
                        objCAF.bHaveComments = true;
                    }

                    if(jsConfigs.getJSONObject(nConfig).getString("K").compareTo("photo")== 0)
                    {
                        objCAF.bHavePhotoes = true;
                    }
                    // V must be a JSON array of integer option codes. If it is not, a
                    // JSONException ends the whole parse with null.
                    if(jsConfigs.getJSONObject(nConfig).getString("K").compareTo("additions_on_code")== 0)
                    {
                        objCAF.arAdditionsOnCode = new ArrayList<Integer>();
                        JSONArray jsArray=jsConfigs.getJSONObject(nConfig).getJSONArray("V");
                        for(int nOption=0;nOption < jsArray.length();nOption++ )
                        {
                            objCAF.arAdditionsOnCode.add(jsArray.getInt(nOption));
                        }
                        objCAF.nFunctionality=CAF_Functionalities.ADDITIONS_ON_CODE;
                    }

                    // Forces the field into an autocomplete with oil-quantity boxes, whatever its
                    // JSON type, even if multiselect came earlier.
                    if(jsConfigs.getJSONObject(nConfig).getString("K").compareTo("oil_check") == 0)
                    {
                        objCAF.bOilCheck = true;
                        objCAF.nType = Types.AUTO_COMPLETE;
                    }

                    if(jsConfigs.getJSONObject(nConfig).getString("K").compareTo("active_groups")== 0)
                    {
                        objCAF.nFunctionality = CAF_Functionalities.CAF_ACTIVE_GROUPS;
                        // V is a JSON object encoded as a string. Its keys are option codes and
                        // its values are arrays of group ids. Example: {"3":[10,11]} keeps only
                        // groups 10 and 11 active when the option with code 3 is picked.
                        JSONObject jsonObject = new JSONObject(jsConfigs.getJSONObject(nConfig).getString("V"));
                        Iterator<String> keys=jsonObject.keys();
                        while(keys.hasNext())
                        {
                            String key = keys.next();
                            JSONArray jsArray=jsonObject.getJSONArray(key);
                            Integer[] arGroupIds = new Integer[jsArray.length()];
                            for(int nGroupIdsCount=0;nGroupIdsCount < jsArray.length();nGroupIdsCount++ )
                            {
                                arGroupIds[nGroupIdsCount] = jsArray.getInt(nGroupIdsCount);
                            }

                            objCAF.mapFunctionality.put(Integer.parseInt(key),arGroupIds);
                        }
                    }
                }
            }
            // Each addition's Value is kept as text. Several photo additions accumulate, while the
            // comment and oil values keep only the last one.
            if(objCAF!= null && JSONObjField.has("Additions"))
            {
                JSONArray jsAdditions=JSONObjField.getJSONArray("Additions");
                for (int nAddition = 0 ;nAddition < jsAdditions.length(); nAddition++)
                {
                    if(jsAdditions.getJSONObject(nAddition).getString("Type").compareTo("comment")== 0)
                        objCAF.CommentValue = jsAdditions.getJSONObject(nAddition).getString("Value");
                    if(jsAdditions.getJSONObject(nAddition).getString("Type").compareTo("oil_litters")== 0)
                        objCAF.oilValueToDisplay = jsAdditions.getJSONObject(nAddition).getString("Value");
                    if(jsAdditions.getJSONObject(nAddition).getString("Type").compareTo("oil_kg")== 0)
                        objCAF.oilValueToDisplay = jsAdditions.getJSONObject(nAddition).getString("Value");
                    if(jsAdditions.getJSONObject(nAddition).getString("Type").compareTo("photo")== 0)
                        objCAF.arImageUrl.add(jsAdditions.getJSONObject(nAddition).getString("Value"));
                }
            }
            return objCAF;
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows or hides this field according to its parent question's answer, for the show_below and
     * show_above functionalities only; any other functionality does nothing here. A hidden field
     * is re-added at nIndex in layout. If no view was ever built, it builds one as a refresh using
     * the current Value.
     */
    public void OnAnswerChecked(QuestionInfo objQuestionInfo, LinearLayout layout, int nIndex, boolean bNew) {
        if (nFunctionality == CAF_Functionalities.HIDE_CAF_ON_ANSWERS_ABOVE)
        {
            // Example with threshold 2: answer 3 removes the field, answers 2 and 1 show it.
            if (objQuestionInfo.nAnswer > nFunctionalityValue)
            {
                if(layoutField!=null && layoutField.getParent()!=null )
                    layout.removeView(layoutField);
                bIsShown=false;
            }
            else
            {
                if (layoutField!=null && layoutField.getParent()==null)
                    layout.addView(layoutField,nIndex);
                else
                if(layoutField==null )
                    layout.addView(GetView(bNew,Value+"", true),nIndex);
                bIsShown=true;
            }
        }
        else
        if (nFunctionality == CAF_Functionalities.HIDE_CAF_ON_ANSWERS_BELOW)
        {
            // Shown when the answer is at least nFunctionalityValue and is not the answer equal to
            // GetNAAnswerNumber for the question type.
            if (objQuestionInfo.nAnswer >= nFunctionalityValue && ObjectInfo.GetNAAnswerNumber(objQuestionInfo.eAnswerTypeQuestion) != objQuestionInfo.nAnswer)
            {
                // Example with threshold 2: answers 2 and 3 show the field and answer 1 hides it.
                // The answer equal to the question type's NA number also hides it, even when that
                // number is 2 or more.
                if (layoutField!=null && layoutField.getParent()==null)
                    layout.addView(layoutField,nIndex);
                else
                if(layoutField==null )
                    layout.addView(GetView(bNew, Value+"", true),nIndex);
                bIsShown=true;
            }
            else
            {
                if(layoutField!=null && layoutField.getParent()!=null )
                    layout.removeView(layoutField);
                bIsShown=false;
            }
        }
    }

    /**
     * Unboxes each element into a new array of the same length; a null element throws
     * NullPointerException.
     */
    public static int[] toPrimitive(Integer[] array) {
        int[] result = new int[array.length];
        for (int i=0;i<array.length;i++) {
            result[i] = array[i];
        }
        return result;
    }

    /**
     * Width base in pixels, copied from MainActivity and refreshed on every GetView. Oil boxes use
     * it as is, added autocompletes use 1.5 times it and stored images use twice it.
     */
    int nCustomFieldsWidth =MainActivity. nCustomFieldsWidth ;
    /**
     * Entry point for building the view. It stores strValue in Value (builders may overwrite it
     * with the old control's content when refreshing), records the flags, marks the field shown,
     * rebuilds the layouts and dispatches on nType. Passing bNew false gives a disabled, read-only
     * view of an existing answer. A type with no builder returns null.
     */
    public View GetView(boolean bNew, String strValue, boolean bIsRefresing)
    {
        nCustomFieldsWidth = MainActivity. nCustomFieldsWidth ;
        Value = strValue;
        isNew = bNew ;
        isRefreshing = bIsRefresing;
        bIsShown=true;
        layoutTextAndControl = CreateLayouts();
        if (nType==Types.TYPE_TEXT)
            return GetCustomTextField();
        else if (nType==Types.STATIC_TEXT)
            return GetStaticTextField();
        else if (nType==Types.GROUP_BOX)
            return GetGroupTextField();
        else if (nType==Types.TYPE_DROPDOWN)
            return GetDropDownField();
        else if (nType==Types.AUTO_COMPLETE)
            return GetAutoCompleteField();
        else if (nType==Types.CHECK_BOX)
            return GetCheckBoxField();
        else if (nType==Types.MULTI_AUTO_COMPLETE)
            return GetMultiAutoCompleteField();
        else if (nType==Types.DATE_TIME)
            return GetDateTimeField();
        else if (nType==Types.DOUBLE_DROPDOWN)
            return GetDoubleDropDownField();
        return null;
    }

    public void RemoveSelfView(LinearLayout layout)
    {
        try {
            if(layoutField!=null && layoutField.getParent()!=null )
                layout.removeView(layoutField);
            bIsShown=false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns, as a string, the index in arrayOptions of the trimmed text of the nIndex-th oil
     * autocomplete, or "-1" if it matches no label. Example: options [Select, A, B] and text " B "
     * give "2".
     */
    public String GetAutoCompleteValueIndex(int nIndex)
    {
        String strVal = arAutoCompleteFields.get(nIndex).getText().toString();
        List<String> targetList = new ArrayList<String>(Arrays.asList(arrayOptions));
        if(targetList.size()==0)
        {
            autospinControl.setError("Invalid value.");
        }
        return targetList.indexOf(strVal.trim())+"";
    }

    /**
     * Turns a stored answer into display text, and also stores the argument in Value. For
     * dropdowns the argument is a position: "2" with options [Select, A, B] gives "B".
     * Autocomplete, multi and checkbox types ignore the argument and read their live controls, so
     * for them a view must already exist.
     */
    public String GetValueAsText(String strValueIndex)
    {
        Value = strValueIndex;
        if (nType==Types.TYPE_TEXT)
        {
            if(bCheckBoxActivation && GetActivationValue() && (strValueIndex == null || strValueIndex.length()==0))
                return " ";
            else
                return strValueIndex;
        }
        else if (nType==Types.STATIC_TEXT)
            return strValueIndex;
        else if (nType==Types.TYPE_DROPDOWN)
        {
            // For the floor functionality the argument is a floor id. It is looked up among the
            // active object's floors for the current audit location to get the floor name, and
            // that name's position in a spinner adapter picks the label.
            if (nFunctionality == CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR)
            {
                List<String> targetList = new ArrayList<String>(Arrays.asList(arrayOptions));
                SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, targetList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                int nIndex = adapter.getPosition(Globals.activity.objServer.GetActiveObject().mapLocationFloors.get(Globals.activity.objServer.currAuditInfo.nLocationsId).get(Integer.parseInt(strValueIndex.toString())));
                return arrayOptions[nIndex];
            }
            else
                return arrayOptions[Integer.parseInt(strValueIndex.toString())];
        }
        else if (nType==Types.AUTO_COMPLETE)
            return (autospinControl.getText().toString());
        else if (nType==Types.MULTI_AUTO_COMPLETE)
            return (multiAutoControl.getText().toString());
        else if (nType==Types.CHECK_BOX)
        {
            if (chCheckControl.isChecked())
                return ("1");
            else
                return ("0");
        }
        else if (nType==Types.GROUP_BOX)
            return ("-1");
        else if (nType==Types.DATE_TIME)
            return strValueIndex;
        return "";
    }

    /**
     * Validates the live control and copies its state into Value: the text for text fields, and
     * the positions into Value and Value2 for dropdowns. Fields that are neither required nor date
     * fields always pass, and so do hidden text and dropdown fields. On failure it returns false
     * and strValueError holds the reason.
     */
    public boolean CheckValue()
    {
        if (bIsRequired==false && bIsDateField==false)
            return true;
        else
        if (nType==Types.TYPE_TEXT)
        {
            if (!bIsShown)
                return true;
            Value = editControl.getText().toString();
            // Empty text fails as required, even on an optional date field, because bIsDateField
            // alone is enough to reach this branch.
            if(Value.toString().length()<1)
            {
                strValueError=" field is required";
                return false;
            }
            if (bIsDateField)
            {
                // Uses the default parse behaviour: leniency rolls an out-of-range day or month
                // over, and text after the year is ignored.
                SimpleDateFormat DateEditTextTextFormat  = new SimpleDateFormat("dd/MM/yyyy");
                try
                {
                    DateEditTextTextFormat.parse(Value.toString());
                }
                catch (Exception e)
                {
                    strValueError=" field is not in the correct format (dd/mm/yyyy)";
                    return false;
                }
            }

        }
        else
        if (nType==Types.TYPE_DROPDOWN)
        {
            if (!bIsShown)
                return true;
            // Position 0 is the Select placeholder, so any position below 1 counts as nothing
            // picked.
            Value = spinControl.getSelectedItemPosition();
            if((int)Value<1)
            {
                strValueError=" field is required";
                return false;
            }
        }
        else
        if (nType==Types.DOUBLE_DROPDOWN)
        {
            if (!bIsShown)
                return true;
            Value = spinControl.getSelectedItemPosition();
            if((int)Value<1)
            {
                strValueError=" field is required";
                return false;
            }
            // The child spinner also has to be past position 0, so a field that only shows the NA
            // placeholder cannot pass here.
            Value2 = spinControlChild.getSelectedItemPosition();
            if((int)Value2<1)
            {
                strValueError=" field is required";
                return false;
            }
        }
        else
        if (nType==Types.AUTO_COMPLETE)
        {
            // The text is split on comma-space, and each non-blank trimmed entry must exactly
            // equal an option label. Blank text passes. Example with options [Select, A, B]: "A,
            // B" passes, "A, C" fails and marks the control with an error.
            List<String> targetList = new ArrayList<String>(Arrays.asList(arrayOptions));
            if(targetList.size()==0)
            {
                autospinControl.setError("Invalid value.");
            }
            String strVal = autospinControl.getText().toString();
            String[] strValues = strVal.split(", ");
            for (String strName : strValues) {
                if (strName.trim().length() != 0) {
                    if (targetList.indexOf(strName.trim()) == -1) {
                        autospinControl.setError("Invalid value.");
                        strValueError = " has Invalid value.";
                        return false;
                    }
                }
            }
        }
        else
        if (nType==Types.MULTI_AUTO_COMPLETE)
        {
            List<String> targetList = new ArrayList<String>(Arrays.asList(arrayOptions));
            if(targetList.size()==0)
            {
                multiAutoControl.setError("Invalid value.");
            }
            String strVal = multiAutoControl.getText().toString();
            String[] strValues = strVal.split(", ");
            for (String strName : strValues) {
                if (strName.trim().length() != 0) {
                    if (targetList.indexOf(strName.trim()) == -1) {
                        multiAutoControl.setError("Invalid value.");
                        strValueError = " has Invalid value.";
                        return false;
                    }
                }
            }
        }
        else
            if (nType==Types.CHECK_BOX)
        {
            return  true;
        }
        else
        if (nType==Types.GROUP_BOX)
        {
            return  true;
        }
        else
            if (nType==Types.DATE_TIME)
        {
            return true;
        }
        else
            return false;
        return true;
    }

    /**
     * Returns the comments box text, or "" when the field has no comments box. If the box was
     * never built, the resulting exception is printed and "" is returned.
     */
    public String GetCommentValue()
    {
        String strComments = "";
        try {
            if(!bHaveComments)
                return "";
            strComments = editComments.getText()+"";
        } catch (Exception e) { e.printStackTrace() ;}
        return strComments;
    }

    /**
     * Puts the live control back to empty, or to the placeholder position 0. Group and date fields
     * are left as they are. Any failure, such as a control that was never built, is printed and
     * ignored.
     */
    public void ResetValue()
    {
        try
        {
            if (nType==Types.TYPE_TEXT && editControl!= null)
                editControl.setText("");
            else
            if ( nType==Types.TYPE_DROPDOWN)
                spinControl.setSelection(0);
            else
            if (nType==Types.STATIC_TEXT)
                Value = "";
            else
            if (nType==Types.AUTO_COMPLETE)
                autospinControl.setText("");
            else
            if (nType==Types.MULTI_AUTO_COMPLETE)
                multiAutoControl.setText("");
            else
            if (nType==Types.CHECK_BOX)
                chCheckControl.setChecked(false);
            else
            if (nType==Types.GROUP_BOX)
            {}
            else
            if (nType==Types.DATE_TIME)
            {}
            else
            if (nType==Types.DOUBLE_DROPDOWN)
                spinControl.setSelection(0);
        }
            catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the field has no activation checkbox. Otherwise it is true only if the checkbox
     * exists and is ticked, so read-only views, which build no checkbox, report false.
     */
    public boolean GetActivationValue()
    {
        if (bCheckBoxActivation == false)
            return true;
        if (bCheckBoxActivation && cbShowHide!=null)
            return cbShowHide.isChecked();
        return false;
    }

    /**
     * Turns the answer into upload text from the live controls: text as typed, a dropdown as its
     * option code (or its label when there are no codes), autocomplete entries as comma-joined
     * codes, a checkbox as "1" or "0", a group box as "-1", and a double dropdown as the parent
     * id. An exception is printed and whatever was built so far is returned.
     */
    public String GetValue()
    {
        String strValue="";
        try
        {
            if (nType==Types.TYPE_TEXT)
            {
                if (editControl!= null)
                    strValue = "" + editControl.getText().toString();
                // A ticked activation checkbox with empty text sends a single space instead of an
                // empty string.
                if(bCheckBoxActivation && GetActivationValue() && (strValue == null || strValue.length()==0))
                    strValue =" ";
            }
            else if (nType==Types.TYPE_DROPDOWN && spinControl!= null)
            {
                if (arrayOptionValues!=null)
                    strValue =  arrayOptionValues[spinControl.getSelectedItemPosition()]+"";
                else
                    strValue =  spinControl.getSelectedItem()+"";
            }
            else if (nType==Types.STATIC_TEXT && Value != null)
            {
                strValue =  Value+"";
            }
            else if (nType==Types.AUTO_COMPLETE)
            {
                // Example with options [Select, A, B] and codes [0, 5, 9]: the text "B, A" gives
                // "9,5". Any unmatched entry makes the whole result "" and sets the error text.
                List<String> targetList = new ArrayList<String>(Arrays.asList(arrayOptions));
                if(targetList.size()==0)
                {
                    autospinControl.setError("Invalid value.");
                }
                String strVal = autospinControl.getText().toString();
                String[] strValues = strVal.split(", ");
                strValue = "";
                for (String strName : strValues)
                {
                    if(strName.trim().length()!=0)
                    {
                        if(targetList.indexOf(strName.trim()) == -1)
                        {
                            autospinControl.setError("Invalid value.");
                            strValueError=" has Invalid value.";
                            return "";
                        }
                        if(strValue.length()>0)
                            strValue+=",";
                        strValue+=arrayOptionValues[targetList.indexOf(strName.trim())];
                    }
                }
            }
            else if (nType==Types.MULTI_AUTO_COMPLETE)
            {
                List<String> targetList = new ArrayList<String>(Arrays.asList(arrayOptions));
                if(targetList.size()==0)
                {
                    multiAutoControl.setError("Invalid value.");
                }
                String strVal = multiAutoControl.getText().toString();
                String[] strValues = strVal.split(", ");
                strValue = "";
                for (String strName : strValues)
                {
                    if(strName.trim().length()!=0)
                    {
                        if(targetList.indexOf(strName.trim()) == -1)
                        {
                            multiAutoControl.setError("Invalid value.");
                            strValueError=" has Invalid value.";
                            return "";
                        }
                        if(strValue.length()>0)
                            strValue+=",";
                        strValue+=arrayOptionValues[targetList.indexOf(strName.trim())];
                    }
                }
            }
            else if (nType==Types.CHECK_BOX)
            {
                if (chCheckControl.isChecked())
                    return ("1");
                else
                    return ("0");
            }
            else if (nType==Types.GROUP_BOX)
            {
                return ("-1");
            }
            else if (nType==Types.DATE_TIME)
            {
                // The upload format differs from the on-screen dateTimeFormat. calDateTime is set
                // in GetDateTimeField, to now when the field starts empty or on its first build.
                // If it is null, the exception is caught and "" is returned.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return (sdf.format(calDateTime.getTime()));
            }
            else if (nType==Types.DOUBLE_DROPDOWN && spinControl!= null)
            {
                // The parent spinner shows mapMultiTargets names, so the selected name is mapped
                // back to its id. The id is also stored in Value, where GetValue2 needs it.
                String strValueName = spinControl.getSelectedItem().toString();
                Value = mapMultiTargets.getSwapped(strValueName).intValue();
                return Value+"";
            }
        }
        catch (Exception e) { e.printStackTrace() ;}
        return strValue;
    }

    /**
     * Returns the child selection's id: the parent id in Value selects the child map, and that map
     * turns the shown name back into an id. Call GetValue first so that Value holds the parent id
     * rather than a position or text. Any failure is printed and gives "".
     */
    public String GetValue2()
    {
        try
        {
            if (nType==Types.DOUBLE_DROPDOWN)
            {
                String strRiskName  = spinControlChild.getSelectedItem().toString();
                return mapRiskAreas.get(Value).getSwapped(strRiskName).intValue()+"";
            }
        }
        catch (Exception e) { e.printStackTrace() ;}
        return "";
    }

    /**
     * Creates a fresh row and column on every build, so the field stops referring to its earlier
     * views. The label and control weights are set here, and some builders adjust them afterwards.
     */
    LinearLayout CreateLayouts() {
        layoutTextAndControl = new LinearLayout(Globals.activity);
        layoutTextAndControl.setOrientation(LinearLayout.HORIZONTAL);
        layoutTextAndControl.setWeightSum(100);

        ViewGroup.LayoutParams lpParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutTextAndControl.setLayoutParams(lpParams);
        layoutTextAndControl.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams lpParams1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (bBiggerMargins)
            lpParams1.setMargins(10,10,10,0);
        else
            lpParams1.setMargins(0,10,0,0);

        layoutField = new LinearLayout(Globals.activity);
        layoutField.setLayoutParams(lpParams1);
        layoutField.setOrientation(LinearLayout.VERTICAL);

        lpParamsLabel = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (bCheckBoxActivation)
            lpParamsLabel.weight = 30;
        else
            lpParamsLabel.weight = 40;

        lpParamsControl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpParamsControl.weight = 60;
        return layoutTextAndControl;
    }

    /**
     * Builds the label and text edit. The edit is numeric-only when the validation config is
     * "numeric", and it is disabled when an existing answer is shown.
     */
    View GetCustomTextField()
    {
        TextView txt = new TextView(Globals. activity);
        txt.setText(strLabel);
        txt.setLayoutParams(lpParamsLabel);
        txt.setGravity(Gravity.START);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutTextAndControl.addView(txt);
        if (bBiggerPaddings)
            txt.setPadding(5,5,5,5);

        // On a refresh, the text the user had typed replaces the strValue passed to GetView.
        if (editControl!=null && isRefreshing)
        {
            Value = editControl.getText();
        }
        editControl = new EditText_Ext(Globals.activity);
        editControl.setId(MainActivity.generateViewId());
        if (strHint.length() >0)
            editControl.setHint(strHint);
        editControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        editControl.setGravity(Gravity.CENTER);
        editControl.setLayoutParams(lpParamsControl);
        if (mapCAFConfig.containsKey("validation") && mapCAFConfig.get("validation").compareTo("numeric")==0)
            editControl.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (bBiggerPaddings)
            editControl.setPadding(5,5,5,5);

        // A new field shows any preset Value. An existing answer shows its stored text and is
        // disabled. A refresh keeps the typed text in either case.
        if( isNew && Value!=null )
            editControl.setText(Value + "");
        if (!isNew || isRefreshing)
        {
            if ( Value!=null )
                editControl.setText(Value + "");
            if (!isNew)
                editControl.setEnabled(false);
        }
        layoutField.addView(layoutTextAndControl);
        // Runs before the edit is placed, so the activation checkbox comes before the edit in the
        // row and editComments exists before it is added below.
        AddCheckBoxAndComments();

        AddPhotos();
        // With an activation checkbox on a new field, the edit, the comments box and the photo
        // button stay detached until the checkbox is ticked.
        if (  bCheckBoxActivation==false || isNew==false )
        {
            layoutTextAndControl.addView(editControl);
            if (bHaveComments)
                layoutField.addView(editComments);
            if (bHavePhotoes && isNew)
                layoutField.addView(btnAtachPhoto);
        }
        return layoutField;
    }

    /**
     * Builds a button that shows the chosen date and opens a date picker. Existing answers show
     * their stored text and are disabled.
     */
    View GetDateTimeField()
    {
        TextView txt = new TextView(Globals. activity);
        txt.setText(strLabel);
        txt.setLayoutParams(lpParamsLabel);
        txt.setId(MainActivity.generateViewId());
        txt.setGravity(Gravity.LEFT);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutTextAndControl.addView(txt);

        AddCheckBoxAndComments();


        if (timePickerControl!=null && isRefreshing)
        {
            // On a refresh, the button's shown text becomes Value, so the rebuilt button keeps it.
            Value = timePickerControl.getText();
        }

        timePickerControl = new Button(Globals.activity);
        timePickerControl.setBackgroundResource(R.drawable.item_rounded_gray);
        timePickerControl.setId(MainActivity.generateViewId());
        timePickerControl.setSingleLine();
        if (strHint.length() >0)
            timePickerControl.setHint(strHint);
        timePickerControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        timePickerControl.setGravity(Gravity.CENTER);
        timePickerControl.setLayoutParams(lpParamsControl);

        // An empty value sets both the calendar and the label to now. A non-empty value is shown
        // as text only; it is not parsed into calDateTime, which keeps its earlier date or is set
        // to now just below.
        if(Value == null || Value.toString().length() == 0)
        {
            calDateTime = Calendar.getInstance();
            Value = dateTimeFormat.format(calDateTime.getTime());
            timePickerControl.setText(Value.toString());
        }
        if (calDateTime == null)
            calDateTime = Calendar.getInstance();
        if (isNew ||isRefreshing )
            timePickerControl.setOnClickListener(view-> {
                    DatePickerDialog datepicker = new DatePickerDialog(contextParent,R.style.MaterialDatePickerTheme, (view1, year, monthOfYear, dayOfMonth) -> {
                        calDateTime.set(Calendar.YEAR, year);
                        calDateTime.set(Calendar.MONTH, monthOfYear);
                        calDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    }, calDateTime.get(Calendar.YEAR), calDateTime.get(Calendar.MONTH),calDateTime.get(Calendar.DAY_OF_MONTH));
                    datepicker.setOnDismissListener(dialogInterface -> {
                        Value = dateTimeFormat.format(calDateTime.getTime());
                        timePickerControl.setText(Value+"");
                    });

                datepicker.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                datepicker.show();
            });

        if (!isNew|| isRefreshing )
        {
            if( Value!=null )
                timePickerControl.setText(Value + "");
            if (!isNew)
                timePickerControl.setEnabled(false);
        }
        layoutField.addView(layoutTextAndControl);
        if (  bCheckBoxActivation==false || isNew==false )
        {
            layoutTextAndControl.addView(timePickerControl);
            if (bHaveComments)
                layoutField.addView(editComments);
        }
        return layoutField;
    }

    /**
     * For new fields that allow photos, creates the attach button but does not place it; the
     * builder or the activation checkbox adds it. For existing answers, adds one WebView per
     * stored photo URL straight into layoutField. Builders that do not call this method show
     * neither.
     */
    private void AddPhotos()
    {
        LinearLayout.LayoutParams lpParams1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (bBiggerMargins)
            lpParams1.setMargins(10,10,10,0);
        else
            lpParams1.setMargins(0,10,0,0);

        if (bHavePhotoes && isNew)
        {
            btnAtachPhoto = new Button(Globals.activity);
            btnAtachPhoto.setId(MainActivity.generateViewId());
            btnAtachPhoto.setGravity(Gravity.CENTER);
            btnAtachPhoto.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            btnAtachPhoto.setText(Globals.activity.getString(R.string.AttachPhoto));
            if (isNew)
                btnAtachPhoto.setOnClickListener(view->{
                    // Refuses a capture once 15 or more photo files are held, showing a short
                    // toast instead.
                    if(arFilePhotImg.size()>14)
                    {
                        Toast.makeText(Globals.activity,Globals.activity.getString(R.string.MaxPhotos),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Globals.activity.CheckForPermissions();
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(Globals.activity.getPackageManager()) != null) {
                        // Create the File where the photo should go
                        try {
                            // The new photo file and this field are kept in shared globals before
                            // the camera starts, because the capture result is delivered to the
                            // activity and not to this object.
                            Globals.activity.photoFile = Globals.activity.createImageFile();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(Globals.activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        // Continue only if the File was successfully created
                        if (Globals.activity.photoFile != null) {
                            Globals.currPhotoCaf = thisCAF;
                            // The camera writes through a FileProvider content URI for the created
                            // file, with read permission granted on the intent.
                            Uri photoURI = FileProvider.getUriForFile(Globals.activity, "com.dsi.agsone.provider", Globals.activity.photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Globals.activity.startActivityForResult(takePictureIntent, 15604);
                        }
                    }
                });

            btnAtachPhoto.setLayoutParams(lpParams1);
        }
        else if (!isNew)
        {
            for(int nImages=0;nImages<arImageUrl.size();nImages++)
            {
                WebView webImages = new WebView(Globals.activity);
                LinearLayout.LayoutParams lpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lpParams.setMargins(0,10,0,0);
                webImages.setLayoutParams(lpParams);
                webImages.setId(MainActivity.generateViewId());
                webImages.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                webImages.getSettings().setLoadWithOverviewMode(true);
                webImages.getSettings().setUseWideViewPort(true);
                webImages.setBackgroundColor(Globals.activity.getResources().getColor(R.color.transparent));

                // These parameters replace the ones set just above: a width of twice
                // nCustomFieldsWidth and a 10 px top margin.
                RelativeLayout.LayoutParams lpParams2 = new RelativeLayout.LayoutParams((int) (nCustomFieldsWidth * 2.0f), LinearLayout.LayoutParams.WRAP_CONTENT);
                lpParams2.setMargins(0, 10, 0, 0);
                webImages.setLayoutParams(lpParams2);
                webImages.loadUrl(arImageUrl.get(nImages));
                layoutField.addView(webImages);
            }
            return;
        }
    }

    /**
     * Deletes every held photo file and recycles every held bitmap, then empties both lists. Null
     * entries are skipped.
     */
    public void ClearImages() {
        for (int imgIndex=0; imgIndex<arFilePhotImg.size(); imgIndex++) {
            if (arFilePhotImg.get(imgIndex) != null)
                arFilePhotImg.get(imgIndex).delete();
        }
        arFilePhotImg.clear();
        for (int bmpIndex = 0; bmpIndex < arPhotImg.size(); bmpIndex++) {
            if (arPhotImg.get(bmpIndex) !=null)
                arPhotImg.get(bmpIndex).recycle();
        }
        arPhotImg.clear();
    }

    /**
     * Resets cbShowHide, builds the activation checkbox for new fields, and recreates editComments
     * (without placing it) when comments are on. Each builder calls this before placing its
     * control. Double dropdowns call it twice, so the second call replaces the checkbox reference
     * and the comments box.
     */
    private void AddCheckBoxAndComments() {
        cbShowHide=null;
        if (bCheckBoxActivation)
        {
            if(isNew)
            {
                LinearLayout.LayoutParams lpParams1 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lpParams1.setMargins(0, 0, 0, 0);
                lpParams1.weight =10;

                cbShowHide = new CheckBox(Globals.activity);


                cbShowHide.setText("");
                cbShowHide.setLayoutParams(lpParams1);
                cbShowHide.setId(MainActivity.generateViewId());
                cbShowHide.setGravity(Gravity.LEFT);
                cbShowHide.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);


                // Adds or removes the control for autocomplete, dropdown, text and multi fields
                // only; date and checkbox fields get no control from here. The comments box and
                // photo button follow the same tick state.
                cbShowHide.setOnCheckedChangeListener((compoundButton, b) -> {
                    if(b)
                    {
                        if (nType == Types.AUTO_COMPLETE)
                            layoutTextAndControl.addView(autospinControl);
                        else  if (nType == Types.TYPE_DROPDOWN)
                            layoutTextAndControl.addView(spinControl);
                        else if (nType == Types.TYPE_TEXT)
                            layoutTextAndControl.addView(editControl);
                        else if (nType == Types.MULTI_AUTO_COMPLETE)
                            layoutTextAndControl.addView(multiAutoControl);

                        if (bHaveComments)
                            layoutField.addView(editComments);
                        if (bHavePhotoes)
                            layoutField.addView(btnAtachPhoto);
                    }
                    else
                    {
                        if (nType == Types.AUTO_COMPLETE)
                            layoutTextAndControl.removeView(autospinControl);
                        else  if (nType == Types.TYPE_DROPDOWN)
                            layoutTextAndControl.removeView(spinControl);
                        else if (nType == Types.TYPE_TEXT)
                            layoutTextAndControl.removeView(editControl);
                        else if (nType == Types.MULTI_AUTO_COMPLETE)
                            layoutTextAndControl.removeView(multiAutoControl);

                        if (bHaveComments)
                            layoutField.removeView(editComments);
                        if (bHavePhotoes)
                            layoutField.removeView(btnAtachPhoto);
                    }
                });
                if (isNew)
                    layoutTextAndControl.addView(cbShowHide);
            }
        }
        // The comments box is recreated on every build, so any earlier box is dropped and only the
        // new one is placed.
        if (bHaveComments)
        {
            if (editComments!=null && isRefreshing)
            {
                CommentValue = editComments.getText();
            }
            editComments = new EditText_Ext(Globals.activity);

            editComments.setId(MainActivity.generateViewId());
            editComments.setBackgroundResource(R.drawable.item_rounded_gray);
            editComments.setGravity(Gravity.CENTER);
            editComments.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            // Editable boxes get the "Comments" hint only when refreshing; the first build of a
            // new field has no hint. Existing answers show their comment disabled.
            if( isRefreshing || (isNew == false)  )
            {
                if(CommentValue!=null )
                    editComments.setText(CommentValue + "");
                if (!isNew )
                    editComments.setEnabled(false);
                else
                    editComments.setHint("Comments");
            }

            LinearLayout.LayoutParams lpParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (bBiggerMargins)
                lpParams.setMargins(10, 10, 10, 0);
            else
                lpParams.setMargins(0, 10, 0, 0);
            editComments.setLayoutParams(lpParams);
        }
    }

    /**
     * Gives the label the whole row (weight 100) and adds no control. The row itself is returned,
     * not layoutField, which stays empty for this type.
     */
    View GetStaticTextField()
    {
        lpParamsLabel.weight =100;
        TextView txt = new TextView(Globals.activity);
        txt.setText(strLabel);
        txt.setLayoutParams(lpParamsLabel);
        txt.setId(MainActivity.generateViewId());
        txt.setGravity(Gravity.LEFT);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        if (bBoldLabel)
            txt.setTypeface(null, Typeface.BOLD);

        if (nFunctionality ==  CAF_Functionalities.SANTANDER_VIEW_AUDIT_ON_CLICK)
        {
            txt.setClickable(true);
            // Copies the audits stored for the current location into objServer.arAudits, makes the
            // audit given by constValue active and requests its info from the server.
            txt.setOnClickListener(v2->{
                Globals.activity.objServer.arAudits = Globals.activity.objServer.mapSantanderAuditInfo.get(Globals.activity.objServer.currAuditInfo.nLocationsId).clone();
                Globals.activity.objServer.SetActiveAudit(Integer.parseInt(constValue.toString()));
                Globals.activity.objServer.GetInfo(ServerComm.GET_AUDIT_INFO,false,false,0,0,"",true);
            });
        }
        layoutTextAndControl.addView(txt);
        return layoutTextAndControl;
    }

    /**
     * Builds a white title on the group background drawable inside its own horizontal layout,
     * which is placed in the row. The row is returned, as for static text.
     */
    View GetGroupTextField()
    {
        LinearLayout layoutTOTitle = new LinearLayout(Globals.activity);
        layoutTOTitle.setOrientation(LinearLayout.HORIZONTAL);
        layoutTOTitle.setLayoutParams(lpParamsLabel);
        if (bBiggerPaddings)
            layoutTOTitle.setPadding(15,0,0,0);
        else
            layoutTOTitle.setPadding(5,0,0,0);
        layoutTOTitle.setBackgroundDrawable(Globals.activity.getResources().getDrawable(R.drawable.group_back));

        TextView txt = new TextView(Globals.activity);
        txt.setText(strLabel);
        txt.setLayoutParams(lpParamsLabel);
        txt.setId(MainActivity.generateViewId());
        txt.setGravity(Gravity.LEFT);
        txt.setTextColor(Color.WHITE);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

        if (nFunctionality == CAF_Functionalities.SANTANDER_VIEW_AUDIT_ON_CLICK)
        {
            txt.setClickable(true);
            txt.setOnClickListener(v2->{
                Globals.activity.objServer.arAudits = Globals.activity.objServer.mapSantanderAuditInfo.get(Globals.activity.objServer.currAuditInfo.nLocationsId).clone();
                Globals.activity.objServer.SetActiveAudit(Integer.parseInt(constValue.toString()));
                Globals.activity.objServer.GetInfo(ServerComm.GET_AUDIT_INFO,false,false,0,0,"",true);
            });
        }
        layoutTOTitle.addView(txt);

        layoutTextAndControl.addView(layoutTOTitle);
        return layoutTextAndControl;
    }

    /**
     * Builds a checkbox that carries its own label text. Existing answers are disabled, and
     * ticking the box keeps Value in step.
     */
    View GetCheckBoxField()
    {
        if (chCheckControl!=null && isRefreshing)
        {
            // On a refresh, the live tick state, a Boolean, replaces strValue.
            Value = chCheckControl.isChecked();
        }
        chCheckControl = new CheckBox(Globals.activity);
        chCheckControl.setText(" "+strLabel);
        chCheckControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);


        chCheckControl.setLayoutParams(lpParamsControl);
        chCheckControl.setId(MainActivity.generateViewId());
        AddCheckBoxAndComments();

        AddPhotos();

        final TextView txtTrainingText = new TextView(Globals.activity);
        txtTrainingText.setText(Globals.activity.getResources().getString(R.string.TrainingAuditHint));
        txtTrainingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        txtTrainingText.setTextColor(Color.RED);
        txtTrainingText.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Keeps Value in step as "1" or "0". For the training-audit checkbox functionality, a red
        // hint line appears under the box while it is ticked.
        chCheckControl.setOnCheckedChangeListener((compoundButton, b) -> {
            try {
                if(b)
                {
                    if (nFunctionality==CAF_Functionalities.CHECHKBOX_TRAINING_AUDIT)
                        layoutField.addView(txtTrainingText);
                    Value = "1";
                }
                else
                {
                    if (nFunctionality==CAF_Functionalities.CHECHKBOX_TRAINING_AUDIT)
                        layoutField.removeView(txtTrainingText);
                    Value = "0";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        if( isNew == false || isRefreshing)
        {
            try
            {
                // Value may be the text "1" or a Boolean. For any other string the cast throws,
                // and the catch leaves the box unticked.
                if( Value!=null &&(Value.toString().compareTo("1") == 0 || (boolean)Value) )
                    chCheckControl.setChecked(true);
            } catch (Exception e) {     }
            if (isNew==false)
                chCheckControl.setEnabled(false);
        }
        layoutField.addView(layoutTextAndControl);

        if (  bCheckBoxActivation==false || isNew==false )
        {
            layoutTextAndControl.addView(chCheckControl);
            if (bHaveComments)
                layoutField.addView(editComments);
            if (bHavePhotoes && isNew)
                layoutField.addView(btnAtachPhoto);
        }

        return layoutField;
    }

    /**
     * Builds a comma-separated multi-entry suggestion box over the option labels. Existing answers
     * show the first option label, disabled.
     */
    View GetMultiAutoCompleteField()
    {
        TextView txt = new TextView(Globals.activity);
        txt.setText(strLabel);
        txt.setLayoutParams(lpParamsLabel);
        txt.setId(MainActivity.generateViewId());
        txt.setGravity(Gravity.LEFT);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutTextAndControl.addView(txt);

        AddCheckBoxAndComments();

        if (multiAutoControl!=null && isRefreshing)
        {
            Value = multiAutoControl.getText();
        }

        multiAutoControl = new MultiAutoComplete(Globals. activity);
        List<String> targetList = new ArrayList<String>(Arrays.asList(arrayOptions));
        // Drops the Select placeholder at index 0 so it is never suggested, and the focus check
        // below does not accept it either.
        targetList.remove(0);
        final ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(Globals.activity, android.R.layout.simple_spinner_item, targetList);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        multiAutoControl.setLayoutParams(lpParamsControl);
        multiAutoControl.setHint("Fleet Number");
        multiAutoControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        multiAutoControl.setGravity(Gravity.CENTER);
        multiAutoControl.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        multiAutoControl.setThreshold(0);
        multiAutoControl.setDropDownWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        multiAutoControl.setInputType(InputType.TYPE_CLASS_TEXT);
        multiAutoControl.setAdapter(mAdapter);
        multiAutoControl.setImeOptions(268959744);
        multiAutoControl.setPadding(
                (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int)Globals.activity.getResources().getDimension(R.dimen.margin_5));

        if (  isNew==false )
        {
            multiAutoControl.setText(arrayOptions[0]);
            multiAutoControl.setEnabled(false);
        }

        layoutField.addView(layoutTextAndControl);
        if (  bCheckBoxActivation==false || isNew==false )
        {
            layoutTextAndControl.addView(multiAutoControl);
            if (bHaveComments)
                layoutField.addView(editComments);
        }

        // When focus leaves the box, each comma-space entry must match a suggestion. Unlike
        // CheckValue, blank entries are not skipped, so empty text or a trailing ", " also marks
        // an error. Only the control's error mark is set; Value and strValueError are untouched.
        multiAutoControl.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                if(targetList.size()==0)
                {
                    multiAutoControl.setError("Invalid value.");
                }
                String strVal = multiAutoControl.getText().toString();
                String[] strValues = strVal.split(", ");
                for (String strName : strValues) {
                    if(targetList.indexOf(strName.trim()) == -1)
                    {
                        multiAutoControl.setError("Invalid value.");
                        return;
                    }
                }
            }
        });


        multiAutoControl.setOnItemClickListener((parent, arg1, pos, id) -> {
            my_var = mAdapter.getItem(pos).toString();
        });

        return layoutField;
    }

    /**
     * Builds a single-entry suggestion box over every option label, including index 0. With
     * oil_check it also adds an oil quantity box and, for new fields, an Add button that appends
     * further entry pairs.
     */
    public View GetAutoCompleteField()
    {
        TextView txt = new TextView(Globals.activity);
        txt.setText(strLabel);
        txt.setLayoutParams(lpParamsLabel);
        txt.setId(MainActivity.generateViewId());
        txt.setGravity(Gravity.LEFT);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutTextAndControl.addView(txt);
        // Unlike the other builders, the label row goes into layoutField before the activation
        // checkbox is built, which still lands in that same row.
        layoutField.addView(layoutTextAndControl);
        AddCheckBoxAndComments();

        if (autospinControl!=null && isRefreshing)
            Value = autospinControl.getText();

        autospinControl = new InstantAutoComplete(Globals.activity);
        final List<String> targetList = new ArrayList<String>(Arrays.asList(arrayOptions));
        SpinnerAdapter adapterSpinControl = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, targetList);
        adapterSpinControl.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        autospinControl.setLayoutParams(lpParamsControl);
        autospinControl.setHint("Fleet Number");
        autospinControl.setBackgroundResource(R.drawable.item_rounded_gray);
        autospinControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        autospinControl.setGravity(Gravity.CENTER);

        autospinControl.setAdapter(adapterSpinControl);
        autospinControl.setThreshold(0);
        autospinControl.setPadding(
                (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int)Globals.activity.getResources().getDimension(R.dimen.margin_5));

        autospinControl.setDropDownWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        autospinControl.setInputType(InputType.TYPE_CLASS_TEXT);
        autospinControl.setImeOptions(268959744);
        if (  isNew==false )
        {
            autospinControl.setText(arrayOptions[0]);
            autospinControl.setEnabled(false);
        }
        if (  bCheckBoxActivation==false || isNew==false )
        {
            layoutTextAndControl.addView(autospinControl);
            if (bHaveComments)
                layoutField.addView(editComments);
        }

        autospinControl.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                if(targetList.size()==0)
                {
                    autospinControl.setError("Invalid value.");
                }
                String strVal = autospinControl.getText().toString();
                String[] strValues = strVal.split(", ");
                for (String strName : strValues) {
                    if(targetList.indexOf(strName.trim()) == -1)
                    {
                        autospinControl.setError("Invalid value.");
                        return;
                    }
                }
            }
        });

        autospinControl.setOnItemClickListener((parent, arg1, pos, id) -> {
            my_var = adapterSpinControl.getItem(pos).toString();
        });

        // The oil box hint reads Kg when the check_kg config is present and Liters otherwise. The
        // stored oil value is shown when refreshing or when displaying an existing answer.
        if (bOilCheck)
        {
            EditText editOilField = new EditText_Ext(Globals.activity);
            editOilField.setId(MainActivity.generateViewId());
            editOilField.setGravity(Gravity.CENTER);
            editOilField.setBackgroundResource(R.drawable.item_rounded_gray);
            if (mapCAFConfig.containsKey("check_kg"))
                editOilField.setHint("Kg");
            else
                editOilField.setHint("Liters");

            editOilField.setSingleLine();
            editOilField.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            if(isRefreshing  || (isNew == false) )
            {
                if(oilValueToDisplay!=null )
                    editOilField.setText(oilValueToDisplay + "");
                if (!isNew )
                    editOilField.setEnabled(false);
            }

            RelativeLayout.LayoutParams lpOilParams = new RelativeLayout.LayoutParams(nCustomFieldsWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpOilParams.setMargins(0,10,0,0);
            lpOilParams.addRule(RelativeLayout.ALIGN_BASELINE, txt.getId());
            lpOilParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            editOilField.setLayoutParams(lpOilParams);
            layoutField.addView(editOilField);
            // The main autocomplete and its oil box are registered as pair 0 in the two parallel
            // lists.
            arEditOilFields.add(editOilField);
            arAutoCompleteFields.add(autospinControl);

            Button addBtn = new Button(Globals.activity);
            addBtn.setText("Add");
            addBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            addBtn.setLayoutParams(lpParamsControl);
            // Each click adds another autocomplete and oil box and appends them at the same index
            // of the two lists, so index k of arAutoCompleteFields matches index k of
            // arEditOilFields and GetAutoCompleteValueIndex(k).
            addBtn.setOnClickListener(view->{
                RelativeLayout.LayoutParams lpAutoCompleteLayout = new RelativeLayout.LayoutParams((int) (nCustomFieldsWidth * 1.5f), ViewGroup.LayoutParams.WRAP_CONTENT);
                lpAutoCompleteLayout.setMargins(0, 10, 0, 0);
                // The new row is anchored below the most recent oil box, which the click then
                // replaces as the last entry of arEditOilFields.
                lpAutoCompleteLayout.addRule(RelativeLayout.BELOW, arEditOilFields.get(arEditOilFields.size()-1).getId());
                lpAutoCompleteLayout.addRule(RelativeLayout.RIGHT_OF, txt.getId());

                final InstantAutoComplete autoControl = new InstantAutoComplete(Globals.activity);
                final List<String> targetList2 = new ArrayList<String>(Arrays.asList(arrayOptions));
                SpinnerAdapter adapterControl = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, targetList2);
                adapterControl.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                autoControl.setLayoutParams(lpAutoCompleteLayout);
                autoControl.setBackgroundResource(R.drawable.item_rounded_gray);
                autoControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                autoControl.setGravity(Gravity.CENTER);
                autoControl.setHint("Fleet Number");
                autoControl.setAdapter(adapterControl);
                autoControl.setThreshold(0);
                autoControl.setPadding(
                        (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                        (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                        (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                        (int)Globals.activity.getResources().getDimension(R.dimen.margin_5));

                autoControl.setDropDownWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                autoControl.setInputType(InputType.TYPE_CLASS_TEXT);
                autoControl.setImeOptions(268959744);
                layoutField.addView(autoControl);

                arAutoCompleteFields.add(autoControl);

                autoControl.setOnFocusChangeListener((view2, hasFocus) -> {
                    if (!hasFocus) {
                        if(targetList2.size()==0)
                        {
                            autoControl.setError("Invalid value.");
                        }
                        String strVal = autoControl.getText().toString();
                        String[] strValues = strVal.split(", ");
                        for (String strName : strValues) {
                            if(targetList2.indexOf(strName.trim()) == -1)
                            {
                                autoControl.setError("Invalid value.");
                                return;
                            }
                        }
                    }
                });
                autoControl.setOnItemClickListener((parent, arg1, pos, id) -> {
                    my_var = adapterControl.getItem(pos).toString();
                });



                EditText editOilField2 = new EditText_Ext(Globals.activity);
                editOilField2.setId(MainActivity.generateViewId());
                editOilField2.setGravity(Gravity.CENTER);
                if (mapCAFConfig.containsKey("check_kg"))
                    editOilField2.setHint("Kg");
                else
                    editOilField2.setHint("Liters");
                editOilField2.setBackgroundResource(R.drawable.item_rounded_gray);
                editOilField2.setSingleLine();
                editOilField2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);


                RelativeLayout.LayoutParams lpParams2 = new RelativeLayout.LayoutParams(nCustomFieldsWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpParams2.setMargins(0,10,0,0);
                lpParams2.addRule(RelativeLayout.BELOW, arEditOilFields.get(arEditOilFields.size()-1).getId());
                lpParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editOilField2.setLayoutParams(lpParams2);
                layoutField.addView(editOilField2);
                arEditOilFields.add(editOilField2);

                RelativeLayout.LayoutParams lpAddBtn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpAddBtn.setMargins(0,10,0,0);
                lpAddBtn.addRule(RelativeLayout.BELOW, editOilField2.getId());
                lpAddBtn.addRule(RelativeLayout.RIGHT_OF, txt.getId());
                addBtn.setLayoutParams(lpAddBtn);
            });
            // Only new fields get the Add button; existing answers show a single pair.
            if (isNew)
                layoutField.addView(addBtn);
        }
        return layoutField;
    }

    /**
     * Forgets the lists and controls, so the next build treats nothing as a refresh source. Value,
     * the comments text and the photo lists are kept.
     */
    public void ResetAnswer() {
        arAutoCompleteFields = new ArrayList<InstantAutoComplete>();
        arEditOilFields = new ArrayList<EditText>();
        editControl=null;
        spinControl=null;
        autospinControl=null;
        chCheckControl=null;
        multiAutoControl=null;
        editComments=null;
    }

    /**
     * Builds the spinner, restores its selection and installs one selection listener chosen by
     * functionality. Each install replaces the previous listener, so a listener given through
     * SetOnItemSelected survives only when no additions, groups, floor or NA listener is installed
     * below.
     */
    public View GetDropDownField()
    {
        TextView txt = new TextView(Globals. activity);
        txt.setText(strLabel);
        txt.setLayoutParams(lpParamsLabel);
        txt.setId(MainActivity.generateViewId());
        txt.setGravity(Gravity.LEFT);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        if (bBiggerPaddings)
            txt.setPadding(5,5,5,5);
        layoutTextAndControl.addView(txt);
        layoutField.addView(layoutTextAndControl);
        AddCheckBoxAndComments();
        AddPhotos();

        // The current position is captured before the spinner is replaced, so a refresh keeps the
        // selection. For the floor functionality the chosen floor's id is captured instead.
        if (spinControl!=null && isRefreshing)
            Value = spinControl.getSelectedItemPosition();
        // For the floor functionality, the chosen floor's id replaces the position just captured,
        // because floor ids survive a change in the option order.
        if (spinControl!=null && isRefreshing && nFunctionality ==  CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR)
            Value = Globals.activity.objServer.GetActiveObject().mapLocationFloors.
                    get( Globals.activity.objServer.GetActiveAudit(isNew).nLocationsId).getSwapped(spinControl.getSelectedItem().toString());

        spinControl =new Spinner(Globals. activity);
        spinControl.setBackgroundResource(R.drawable.item_rounded_gray);
        if (bBiggerPaddings)
            spinControl.setPadding(5,5,5,5);

        if (spinnerlistener!=null)
            spinControl.setOnItemSelectedListener(spinnerlistener);

        final List<String> targetList = new ArrayList<String>(Arrays.asList(arrayOptions));
        SpinnerAdapter adapterSpinControl = new SpinnerAdapter(Globals.activity, R.layout.simple_spinner_style, targetList);
        adapterSpinControl.setDropDownViewResource(R.layout.simple_spinner_item);
        spinControl.setAdapter(adapterSpinControl);
        try
        {
            // On a refresh, Value is a position, or a floor id for the floor functionality. A
            // non-numeric Value ends in the catch, which resets it to "0" and selects the
            // placeholder.
            if (isRefreshing)
            {
                if (nFunctionality ==  CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR)
                    spinControl.setSelection( adapterSpinControl.getPosition(Globals.activity.objServer.GetActiveObject().mapLocationFloors.
                        get( Globals.activity.objServer.GetActiveAudit(isNew).nLocationsId).get(Integer.parseInt(Value.toString()))));
                else
                    spinControl.setSelection(Integer.parseInt(Value.toString()));
            }
            else
            if (isNew==true && (isRefreshing ==false || Integer.parseInt(Value.toString())==-1))
            {
                // On the first build of a new field, a positive Value is applied only for the
                // floor functionality, where it is a floor id. Other fields stay on position 0.
                if (Integer.parseInt(Value.toString())>0)
                { if (nFunctionality ==  CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR)
                    spinControl.setSelection( adapterSpinControl.getPosition(Globals.activity.objServer.GetActiveObject().mapLocationFloors.
                        get( Globals.activity.objServer.GetActiveAudit(isNew).nLocationsId).get(Integer.parseInt(Value.toString()))));
                }
                else
                spinControl.setSelection(0);
            }
            else
            if (isNew==true && isRefreshing)
            {
                if (nFunctionality ==  CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR)
                    spinControl.setSelection( adapterSpinControl.getPosition(Globals.activity.objServer.GetActiveObject().mapLocationFloors.
                        get( Globals.activity.objServer.GetActiveAudit(isNew).nLocationsId).get(Integer.parseInt(Value.toString()))));
                else
                spinControl.setSelection(0);
            }
        } catch (Exception e) {
            Value="0";
            spinControl.setSelection(0);
        }

        // For an existing answer, Value is the stored position, or a floor id for the floor
        // functionality. An invalid position is printed and skipped, and the spinner is then
        // disabled.
        if ( isNew==false  )
        {
            if (nFunctionality ==  CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR)
                spinControl.setSelection( adapterSpinControl.getPosition(Globals.activity.objServer.GetActiveObject().mapLocationFloors.
                        get( Globals.activity.objServer.GetActiveAudit(isNew).nLocationsId).get(Integer.parseInt(Value.toString()))));
            else
            try {
                if (spinControl.getItemAtPosition(Integer.parseInt(Value.toString())) != null)
                    spinControl.setSelection(Integer.parseInt(Value.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            spinControl.setEnabled(false);
        }

        // Shows the comments box and photo button while the picked option's code is in
        // arAdditionsOnCode, and hides them otherwise. Example: codes [0, 5, 9] and
        // arAdditionsOnCode [9]: picking the third entry reveals them and picking the second hides
        // them. This path needs arrayOptionValues.
        if (nFunctionality==CAF_Functionalities.ADDITIONS_ON_CODE)
        {
            spinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    if (spinControl.getSelectedItemPosition() == lastPos)
                        return;
                    lastPos =spinControl.getSelectedItemPosition();

                    int nSelectedValue = arrayOptionValues[spinControl.getSelectedItemPosition()];
                    boolean bFound = false;
                    for (int nOptions =0;nOptions<arAdditionsOnCode.size();nOptions++)
                    {
                        if (nSelectedValue == arAdditionsOnCode.get(nOptions))
                        {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound)
                    {
                        if (editComments!=null && editComments.getParent()==null)
                            layoutField.addView(editComments);
                        if (btnAtachPhoto!=null && btnAtachPhoto.getParent()==null)
                            layoutField.addView(btnAtachPhoto);
                    }
                    else
                    {
                        if (editComments!=null && editComments.getParent()!=null)
                            ((ViewGroup)editComments.getParent()).removeView(editComments);
                        if (btnAtachPhoto!=null && btnAtachPhoto.getParent()!=null)
                            ((ViewGroup)btnAtachPhoto.getParent()).removeView(btnAtachPhoto);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {
                }
            });
        }


        // The groups and floor listeners are used only when the active object has no question-NA
        // map and the field lacks the lock_questions functionality; otherwise the NA-locking
        // listener below is installed.
        if (nFunctionality != CAF_Functionalities.ARRIVA_LOCK_QUESTION_ON_NA && Globals.activity.objServer.GetActiveObject().mapOptionQuestionsNA==null)
        {
            // For new audits, marks each group of the active object active or inactive according
            // to the picked code, then rebuilds the audit layout. Example: map {3:[10,11]} with
            // code 3 picked keeps groups 10 and 11 active and makes all others inactive; an
            // unmapped code activates every group.
            if (nFunctionality == CAF_Functionalities.CAF_ACTIVE_GROUPS)
            {
                spinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        if (spinControl.getSelectedItemPosition() == lastPos)
                            return;
                        lastPos =spinControl.getSelectedItemPosition();
                        // Without codes, the spinner position itself is used as the key into
                        // mapFunctionality.
                        int nSelectedValue = lastPos;

                        if (arrayOptionValues!=null && arrayOptionValues.length>lastPos)
                            nSelectedValue = arrayOptionValues[lastPos];

                        if(isNew)
                        {
                            for (int nGroupCount = 0; nGroupCount < Globals.activity.objServer.GetActiveObject().arqGroups.length; nGroupCount++)
                            {
                                boolean bIscurrGroupHide = false;
                                if (mapFunctionality.containsKey(nSelectedValue))
                                {
                                    bIscurrGroupHide = true;
                                    for (int nGrCount = 0;nGrCount<mapFunctionality.get(nSelectedValue).length;nGrCount++)
                                    {
                                        if (Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].nId == mapFunctionality.get(nSelectedValue)[nGrCount])
                                            bIscurrGroupHide = false;
                                    }
                                }
                                if (bIscurrGroupHide)
                                    Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].bIsActive = false;
                                else
                                    Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].bIsActive = true;
                            }

                            // Rebuilds the whole new-audit layout so that the changed group flags
                            // take effect on screen.
                            Globals.activity.InitializeNewAuditLayout(isNew, true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
            }
            else
                if (nFunctionality == CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR)
                {
                    // Records the picked floor's id on the active audit, and returns early when it
                    // is unchanged, so repeat callbacks do not rebuild anything. Then, like the
                    // groups listener, only the groups listed for that floor in
                    // map_custom_active_groups_floors stay active; a floor without an entry
                    // activates every group.
                    spinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            final String strLocationFloorName = spinControl.getSelectedItem().toString();
                            for (Map.Entry<Integer,String> entry: Globals.activity.objServer.GetActiveObject().mapLocationFloors.get( Globals.activity.objServer.GetActiveAudit(isNew).nLocationsId).entrySet())
                            {
                                if (strLocationFloorName.equals(entry.getValue()))
                                {
                                    if (Globals.activity.objServer.GetActiveAudit(isNew).nLocationsFloorId == entry.getKey())
                                        return;
                                    Globals.activity.objServer.GetActiveAudit(isNew).nLocationsFloorId = entry.getKey();
                                    break;
                                }
                            }

                            if ( Globals.activity.objServer.GetActiveObject().map_custom_active_groups_floors== null ||
                                    Globals.activity.objServer.GetActiveObject().map_custom_active_groups_floors == null )
                                return;

                            if(isNew)
                            {
                                for (int nGroupCount = 0; nGroupCount < Globals.activity.objServer.GetActiveObject().arqGroups.length; nGroupCount++)
                                {
                                    boolean bIscurrGroupHide = false;
                                    if (  Globals.activity.objServer.GetActiveObject().map_custom_active_groups_floors.containsKey(Globals.activity.objServer.GetActiveAudit(isNew).nLocationsFloorId))
                                    {
                                        bIscurrGroupHide = true;
                                        for (int nGrCount = 0;nGrCount<Globals.activity.objServer.GetActiveObject().map_custom_active_groups_floors.get(Globals.activity.objServer.GetActiveAudit(isNew).nLocationsFloorId).length;nGrCount++)
                                        {
                                            if (Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].nId ==
                                                    Globals.activity.objServer.GetActiveObject().map_custom_active_groups_floors.get(Globals.activity.objServer.GetActiveAudit(isNew).nLocationsFloorId)[nGrCount])
                                                bIscurrGroupHide = false;
                                        }
                                    }
                                    if (bIscurrGroupHide)
                                        Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].bIsActive = false;
                                    else
                                        Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].bIsActive = true;
                                }

                                Globals.activity.InitializeNewAuditLayout(isNew, true);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) { }
                    });
            }
        }
        else
        spinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l)
            {
                // Position 0, the placeholder, changes nothing. The NA map is keyed by spinner
                // position, not by option code.
                if(Globals.activity.objServer.GetActiveObject().mapOptionQuestionsNA==null || pos<=0)
                    return;
                if (isNew)
                {
                    for (int nGroupCount = 0 ; nGroupCount < Globals.activity.objServer.GetActiveObject().arqGroups.length; nGroupCount++ )
                    {
                        for (int nQuestionCount = 0; nQuestionCount < Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].arQuestion.length; nQuestionCount++)
                        {
                            boolean bIscurrQuestionHide = true;


                            for (int nOption =0 ;nOption< Globals.activity.objServer.GetActiveObject().mapOptionQuestionsNA.get(pos).length;nOption++)
                            {
                                if (Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].arQuestion[nQuestionCount].nId == Globals.activity.objServer.GetActiveObject().mapOptionQuestionsNA.get(pos)[nOption])
                                    bIscurrQuestionHide = false;
                            }

                            if (bIscurrQuestionHide)
                            {
                                // Every question whose id is not listed for the picked position
                                // gets its last radio button checked, and all its buttons
                                // disabled. Example: if position 2 lists [7, 8], questions 7 and 8
                                // stay editable and every other question is locked.
                                Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].arQuestion[nQuestionCount].questRadioGroup.getRadioButtonAt(
                                        Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].arQuestion[nQuestionCount].questRadioGroup.getRadioButtonCount()-1).setChecked(true);
                                Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].arQuestion[nQuestionCount].questRadioGroup.setEnabled(false);
                                for(int nRadiobutton=0;nRadiobutton < Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].arQuestion[nQuestionCount].questRadioGroup.getRadioButtonCount();nRadiobutton++)
                                {
                                    Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].arQuestion[nQuestionCount].questRadioGroup.getRadioButtonAt(nRadiobutton).setEnabled(false);
                                }
                            }
                            else
                            if (Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].arQuestion[nQuestionCount].questRadioGroup.isEnabled()==false)
                            {
                                Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].arQuestion[nQuestionCount].questRadioGroup.setEnabled(true);
                                for(int nRadiobutton=0;nRadiobutton < Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].arQuestion[nQuestionCount].questRadioGroup.getRadioButtonCount();nRadiobutton++)
                                {
                                    Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].arQuestion[nQuestionCount].questRadioGroup.getRadioButtonAt(nRadiobutton).setEnabled(true);
                                }
                                // A listed question that was locked is re-enabled and its answer
                                // cleared. Questions that were already enabled keep their answer.
                                Globals.activity.objServer.GetActiveObject().arqGroups[nGroupCount].arQuestion[nQuestionCount].questRadioGroup.clearCheck();
                            }
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });
        spinControl.setLayoutParams(lpParamsControl);

        spinControl.setBackgroundResource(R.drawable.item_rounded_gray);
        if ( bCheckBoxActivation==false || isNew==false )
        {
            layoutTextAndControl.addView(spinControl);
            if (bHaveComments)
                layoutField.addView(editComments);
        }

        return layoutField;
    }

    /**
     * Stores a caller listener for plain dropdowns only; other types ignore the call. It is
     * attached on the next build and can be replaced there by a functionality listener.
     */
    public void SetOnItemSelected( AdapterView.OnItemSelectedListener listener)
    {
        if (nType!= Types.TYPE_DROPDOWN)
            return;
        spinnerlistener = listener;
    }
    AdapterView.OnItemSelectedListener  spinnerlistener=null;


    /**
     * Must be called before GetView for a double dropdown, because that builder and
     * onDoubleSpinnerFirstItemSelected read both maps.
     */
    public void InitDoubleSpinner(TwoWayHashmap<Integer,String> mapMultiTargets,TwoWayHashmap<Integer,TwoWayHashmap<Integer,String>> mapRiskAreas,String strLabel2)
    {
        this.mapMultiTargets = mapMultiTargets;
        this.mapRiskAreas = mapRiskAreas;
        this.strLabel2=strLabel2;
    }

    public String strLabel2="";
    /**
     * Builds two rows inside layoutField, the parent spinner then the child spinner, wrapped in
     * doubleLayout. The parent lists the mapMultiTargets names in map order, and the child is
     * refilled from mapRiskAreas whenever the parent selection changes. Existing answers restore
     * both positions and disable both spinners.
     */
    public View GetDoubleDropDownField()
    {
        LinearLayout.LayoutParams lpParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        doubleLayout = new LinearLayout(Globals.activity);
        doubleLayout.setOrientation(LinearLayout.VERTICAL);
        doubleLayout.setLayoutParams(lpParams);
        TextView txt = new TextView(Globals. activity);
        txt.setText(strLabel);
        txt.setLayoutParams(lpParamsLabel);
        txt.setId(MainActivity.generateViewId());
        txt.setGravity(Gravity.LEFT);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutTextAndControl.addView(txt);
        layoutField.addView(layoutTextAndControl);
        AddCheckBoxAndComments();
        AddPhotos();

        if (spinControl!=null && isRefreshing)
            Value = spinControl.getSelectedItemPosition();

        spinControl =new Spinner(Globals. activity);
        spinControl.setBackgroundResource(R.drawable.item_rounded_gray);

        final List<String> targetList = new ArrayList<String>(Arrays.asList(arrayOptions));
        SpinnerAdapter adapterSpinControl = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item,
                mapMultiTargets.values().toArray(new String[mapMultiTargets.size()]));
        adapterSpinControl.setDropDownViewResource(R.layout.simple_spinner_item);
        spinControl.setAdapter(adapterSpinControl);

        spinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l)
            {
                onDoubleSpinnerFirstItemSelected(view);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            { }
        });

        try
        {
            // Parent positions are restored like a plain dropdown's: the old position on a
            // refresh, and placeholder position 0 when parsing fails.
            if (isRefreshing)
                spinControl.setSelection(Integer.parseInt(Value.toString()));
            else
                if (isNew==true && (isRefreshing ==false || Integer.parseInt(Value.toString())==-1))
                { spinControl.setSelection(0); }
                else
                    if (isNew==true && isRefreshing)
                    { spinControl.setSelection(0); }
        } catch (Exception e) {
            Value="0";
            spinControl.setSelection(0);
        }

        if ( isNew==false  )
        {
            spinControl.setSelection(Integer.parseInt(Value.toString()));
            spinControl.setEnabled(false);
        }
        spinControl.setLayoutParams(lpParamsControl);

        spinControl.setBackgroundResource(R.drawable.item_rounded_gray);
        if ( bCheckBoxActivation==false || isNew==false )
        {
            layoutTextAndControl.addView(spinControl);
        }

        // second row: label and child spinner
        layoutTextAndControl = new LinearLayout(Globals.activity);
        // From here on, layoutTextAndControl refers to the child row, while the parent row stays
        // in layoutField; later code touching this field's row reaches the child row.
        layoutTextAndControl.setOrientation(LinearLayout.HORIZONTAL);
        layoutTextAndControl.setWeightSum(100);

        ViewGroup.LayoutParams lpParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) lpParams2).setMargins(0, 10, 0, 0);


        layoutTextAndControl.setLayoutParams(lpParams2);
        layoutTextAndControl.setGravity(Gravity.CENTER_VERTICAL);

        TextView txtChild = new TextView(Globals. activity);
        txtChild.setText(strLabel2);
        txtChild.setLayoutParams(lpParamsLabel);
        txtChild.setId(MainActivity.generateViewId());
        txtChild.setGravity(Gravity.LEFT);
        txtChild.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        layoutTextAndControl.addView(txtChild);

        // Called again for the child row: the comments box is recreated, a new activation checkbox
        // (if any) goes into this row, and a new attach button replaces the previous reference.
        AddCheckBoxAndComments();

        AddPhotos();

        if (spinControlChild!=null && isRefreshing)
            Value2 = spinControlChild.getSelectedItemPosition();

        spinControlChild =new Spinner(Globals. activity);
        spinControlChild.setBackgroundResource(R.drawable.item_rounded_gray);
        // The child starts with a single NA entry. The forced fill below replaces it unless the
        // parent spinner is disabled.
        String[]strSel={"NA"};
        adapterSpinControl = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, strSel);
        adapterSpinControl.setDropDownViewResource(R.layout.simple_spinner_item);
        spinControlChild.setAdapter(adapterSpinControl);

        // Reset so that the forced call below always refills the child from the current parent
        // selection, even if that position was handled before.
        lastPos = -1;
        onDoubleSpinnerFirstItemSelected(spinControl);

        try
        {
            if (isRefreshing)
                spinControlChild.setSelection(Integer.parseInt(Value2.toString()));
            else
            if (isNew==true && (isRefreshing ==false || Integer.parseInt(Value2.toString())==-1))
            { spinControlChild.setSelection(0); }
            else
            if (isNew==true && isRefreshing)
            { spinControlChild.setSelection(0); }
        } catch (Exception e) {
            Value2="0";
            spinControlChild.setSelection(0);
        }
        // An existing answer restores the stored child position against whatever adapter the child
        // holds, then disables the spinner.
        if ( isNew==false  )
        {
            spinControlChild.setSelection(Integer.parseInt(Value2.toString()));
            spinControlChild.setEnabled(false);
        }
        spinControlChild.setLayoutParams(lpParamsControl);

        spinControlChild.setBackgroundResource(R.drawable.item_rounded_gray);
        if ( bCheckBoxActivation==false || isNew==false )
        {
            layoutTextAndControl.addView(spinControlChild);
            layoutField.addView(layoutTextAndControl);
            if (bHaveComments)
                layoutField.addView(editComments);
            if (bHavePhotoes && isNew)
                layoutField.addView(btnAtachPhoto);
        }

        // The column with both rows goes into doubleLayout, which is what GetLayoutField and
        // RemoveFromParent use for this type.
        doubleLayout.addView(layoutField);
        return doubleLayout;
    }

    /**
     * Refills the child spinner with the names that belong to the selected parent and selects the
     * first of them. It does nothing when the given view is disabled. The build passes the parent
     * spinner itself, which is disabled for existing answers, so those keep the NA entry. A parent
     * name without a child map is printed and skipped.
     */
    void onDoubleSpinnerFirstItemSelected(View view)
    {
        if (view.isEnabled())
        {
            try
            {
                // A selection callback that reports the already handled position is ignored, so
                // the child's current selection is not reset.
                if (spinControl.getSelectedItemPosition()==lastPos)
                    return;
                lastPos =spinControl.getSelectedItemPosition();
                SpinnerAdapter adapterChildControl = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item,
                        mapRiskAreas.get(
                                mapMultiTargets.getSwapped(spinControl.getSelectedItem().toString()))
                                .values().toArray(
                                        new String[mapRiskAreas.get(mapMultiTargets.getSwapped(spinControl.getSelectedItem().toString())).size()]));
                adapterChildControl.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinControlChild.setAdapter(adapterChildControl);
                spinControlChild.setSelection(0);
            }
            catch (Exception e)
            { e.printStackTrace(); }
        }
    }
}
