/*
 * Describes one configurable form field of a task or audit: it is parsed from a server JSON
 * object, drawn as Android views, and read back as a string. CustomTaskFieldFromJson turns the
 * type, options, configs and additions into an instance. GetView then records the isNew and
 * isRefreshing flags, calls CreateLayouts to build fresh layouts, and hands off to one builder for
 * nType; each builder stores its controls in fields of this object. GetValue, GetValueAsText,
 * CheckValue and ResetValue read those controls, so they depend on a prior GetView. Existing
 * editable fields queue change packets through SendTaskChangedEvent, and photo capture passes this
 * field's photo lists to the global activity.
 */
package com.dsi.agsone.custom;

import URLS.URLS_2;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dsi.agsone.CommonURLs;
import com.dsi.agsone.Globals;
import com.dsi.agsone.MainActivity;
import com.dsi.agsone.ObjectInfo;
import com.dsi.agsone.QuestionInfo;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerComm;
import com.dsi.agsone.communication.AuditFIFO;
import com.dsi.agsone.communication.CommPacket;
import com.dsi.agsone.communication.HttpData;
import com.dsi.agsone.custom.GUI.EditText_Ext;
import com.dsi.agsone.custom.GUI.InstantAutoComplete;
import com.dsi.agsone.custom.GUI.MultiAutoComplete;
import com.dsi.agsone.custom.GUI.MultiSpinner;
import com.dsi.agsone.custom.GUI.SpinnerAdapter;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same object can be rebuilt many times. Each GetView call makes new layouts and controls, and
 * when refreshing, the builders first copy the old control's contents into Value so that entered
 * data survives the rebuild.
 */
public class CustomTaskField implements Serializable {

	/**
	 * The field kinds GetView dispatches on. The JSON factory yields TYPE_TEXT, DATE_TIME,
	 * TYPE_DROPDOWN, MULTI_DROPDOWN and CHECK_BOX, and its configs can switch a field to
	 * MULTI_AUTO_COMPLETE or AUTO_COMPLETE.
	 */
	public enum Types {
		TYPE_TEXT, 
		TYPE_DROPDOWN, 
		STATIC_TEXT, 
		AUTO_COMPLETE, 
		CHECK_BOX, 
		GROUP_BOX, MULTI_AUTO_COMPLETE, 
		DATE_TIME, DOUBLE_DROPDOWN, MULTI_DROPDOWN
	}
	/**
	 * Special behaviours. JSON configs set four of these, the dropdown builders switch editable
	 * existing fields to CHANGE_TASK_STATUS, and OnAnswerChecked acts on the two hide-on-answer
	 * values.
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
	}
	/**
	 * Can change after construction: the multiselect and oil_check configs overwrite it, so the
	 * view built may differ from the JSON Type.
	 */
	public Types nType;
	
	public String strLabel = "";
	
	/**
	 * Option labels, their server codes and their colour strings, with index i in each array
	 * describing the same option. arrayOptionValues is null when the options carry no codes;
	 * GetValue then sends the selected label instead of a code.
	 */
	String [] arrayOptions;
	int [] arrayOptionValues;
	String [] arOptionColors;
	public String strValueName = "";
	public String strValue2Name = "";
	/**
	 * Defaults to true, but the JSON factory passes false unless the Required value equals 1.
	 */
	boolean bIsRequired = true;
	public boolean bBiggerMargins = false;
	public boolean bBiggerPaddings = false;
	public boolean bBoldLabel = false;
	
	/**
	 * Photo files and bitmaps taken for this field. AddPhotos hands both lists to the activity by
	 * reference, and ClearImages deletes and recycles what they hold.
	 */
	public ArrayList<File> arFilePhotImg = new ArrayList<>();
	public ArrayList<Bitmap> arPhotImg = new ArrayList<>();

	/**
	 * Comes from the JSON Editable flag. It keeps an existing field enabled and makes its
	 * dropdowns and date picker send change events.
	 */
	boolean bEditable = false;
	LinearLayout layoutField;
	public EditText editControl;
	public EditText editComments;
	
	/**
	 * Display and storage format of the date-time button text; GetValue sends the calendar in a
	 * different, yyyy-MM-dd HH:mm:ss format.
	 */
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
	
	Button btnAtachPhoto;
		
	InstantAutoComplete autospinControl;
	MultiAutoComplete multiAutoControl;
	MultiSpinner multiSpinControl;
	/**
	 * Selection flags of the multi dropdown, assigned by the MultiSpinner listener set in
	 * GetMultiDropDownField. CheckValue treats null as nothing chosen, and GetValue reads it index
	 * by index against arrayOptionValues.
	 */
	boolean [] arValuesSelected;
	Spinner spinControl, spinControlChild;
    /**
     * Parallel lists for oil-check fields: fleet-number inputs and litres inputs. The first pair
     * is added by GetAutoCompleteField and each Add press appends another.
     */
    public ArrayList<InstantAutoComplete> arAutoCompleteFields = new ArrayList<>();
    public ArrayList<EditText> arEditOilFields = new ArrayList<>();
		
	/**
	 * Holds the answer in whatever form was last stored: JSON text, an Editable or Boolean
	 * captured on refresh, or a spinner position Integer. Readers use toString or parse it, so its
	 * type is not fixed.
	 */
	public Object Value = "";
	/**
	 * Second answer of a double dropdown, the child spinner position; it starts as the text zero.
	 */
	public Object Value2 = "0";
	/**
	 * Comment text from the JSON additions, or the old comment box text captured on refresh. It is
	 * shown in the comments box of existing or refreshing fields.
	 */
	public Object CommentValue;
	/**
	 * Parsed as an integer audit ID when a label with the view-audit-on-click functionality is
	 * tapped.
	 */
	public Object constValue;
	
	public Context contextParent;
	public boolean bIsEmailField = false;
	public boolean bIsDateField = false;

	
	/**
	 * When set, a new field gets an extra check box. Its input control, comments box and photo
	 * button are only added while that box is checked.
	 */
	public boolean bCheckBoxActivation = false;
	
	CheckBox chCheckControl;
	
	/**
	 * Set by the oil_check config, which also turns the field into an AUTO_COMPLETE with litres
	 * inputs and an Add button.
	 */
	public boolean bOilCheck = false; 
	public boolean bHaveComments = false;
	public boolean bHavePhotoes = false;
	public int nID = 0;
	int nParentID = 0;
	/**
	 * Set true by GetView and cleared when the view is removed. CheckValue lets text and double
	 * dropdown fields pass while this is false.
	 */
	public boolean bIsShown = false;
	
	/**
	 * Message suffix set when CheckValue or GetValue rejects the input; it starts with a space or
	 * a colon.
	 */
	public String strValueError = "";
    public ArrayList<String> arImageUrl = new ArrayList<>();
    public Object oilValueToDisplay;
	public ArrayList<Integer> arAdditionsOnCode = null;
	
	/**
	 * Answer threshold V from the show_below or show_above config, compared with the question
	 * answer in OnAnswerChecked.
	 */
	public int nFunctionalityValue = 0;
	public String strHint = "";
	public LinkedHashMap<Integer, Integer[]> mapFunctionality = new LinkedHashMap<>();
	public CAF_Functionalities nFunctionality = CAF_Functionalities.NONE;

	/**
	 * Last spinner positions seen by the selection listeners. A value of -1 means no callback yet,
	 * so the first callback, which comes from setting up the spinner, is not taken as a user
	 * change.
	 */
	int lastPos = -1;
	int lastPos2 = -1;
	public int nGroupID = 0;

	/**
	 * Copies the option arrays so later changes by the caller don't alter this field. When options
	 * is null, both arrays are null whatever optionValues holds.
	 */
	public CustomTaskField(Types type, String strLabel, String[] options, int [] optionValues, boolean bRequired, int nID) {
		this.nType = type;
		this.strLabel = strLabel;
		SetID(nID);
		if(type == Types.TYPE_TEXT)
			Value = "";
		if(options != null) {
			this.arrayOptions = options.clone();
			if(optionValues != null)
				arrayOptionValues = optionValues.clone();
			else
				arrayOptionValues = null;
		}
		else {
			arrayOptionValues = null;
			arrayOptions = null;
		}
		bIsRequired = bRequired;
		thisCAF = this;
	}
	/**
	 * Same as the constructor above but leaves nID at 0; callers set it with SetID afterwards.
	 */
	public CustomTaskField(Types type, String strLabel, String[] options, int [] optionValues, boolean bRequired) {
		this.nType = type;
		this.strLabel = strLabel;
		if(type == Types.TYPE_TEXT)
			Value = "";
		if(options != null) {
			this.arrayOptions = options.clone();
			if(optionValues != null)
				arrayOptionValues = optionValues.clone();
			else
				arrayOptionValues = null;
		}
		else {
			arrayOptionValues = null;
			arrayOptions = null;
		}
		bIsRequired = bRequired;
		thisCAF = this;
	}
	
	/**
	 * Labels come from values() and codes from keySet(), each in the map's iteration order, so
	 * option i is paired with code i only as far as both views iterate alike.
	 */
	public CustomTaskField(Types type, String strLabel, TwoWayHashmap<Integer, String> mapOptions, boolean bRequired) {
		this.nType = type;
		this.strLabel = strLabel;
		if(mapOptions != null) {
			this.arrayOptions = mapOptions.values().toArray(new String[mapOptions.size()]);
			this.arrayOptionValues = toPrimitive(mapOptions.keySet().toArray(new Integer[mapOptions.keySet().size()]));
		}
		else {
			arrayOptionValues = null;
			arrayOptions = null;
		}
		bIsRequired = bRequired;
		thisCAF = this;
	}
	public void SetID(int nID)
	{
		this.nID = nID;
	}
	public int GetID()
	{
		return nID;
	}
	public void SetParentID(int nID)
	{
		this.nParentID = nID;
	}
	public int GetParentID()
	{
		return nParentID;
	}
	/**
	 * A double dropdown wraps layoutField in doubleLayout, so for that type callers must add or
	 * remove the outer view. Both are null until GetView runs.
	 */
	public View GetLayoutField()
	{
		if(nType == Types.DOUBLE_DROPDOWN)
		return doubleLayout;
		else
		return layoutField;
	}
	/**
	 * Detaches the outer view from the ViewGroup holding it. Does nothing when the view was never
	 * built or is not attached.
	 */
	public void RemoveFromParent()
	{
		if(nType == Types.DOUBLE_DROPDOWN)
		{
			if(doubleLayout != null && doubleLayout.getParent() != null)
				((ViewGroup)doubleLayout.getParent()).removeView(doubleLayout);
		}
		else
		{
			if(layoutField != null && layoutField.getParent() != null)
				((ViewGroup)layoutField.getParent()).removeView(layoutField);
		}
		
	}
	/**
	 * Builds a field from one server JSON object. Returns null for an unknown Type, a missing
	 * required key such as Type or Label, or a non-numeric option Code, since those exceptions are
	 * caught and printed.
	 */
	public static CustomTaskField CustomTaskFieldFromJson(JSONObject jObj)
	{
		JSONArray JOptions;
		String [] arOptionNames;
		int [] arOptionValues;
		String [] arOptionColors;
		try
		{
			CustomTaskField caf;
			boolean bRequired  = false;
			int nID = 0;
			// Required is an integer flag: 1 means required, any other number means optional.
			if(jObj.has("Required"))
				bRequired = (jObj.getInt("Required") == 1);
			 
			// ID takes priority over TaskFieldID; with neither key the field ID stays 0.
			if(jObj.has("ID"))
				nID = jObj.getInt("ID");
			else if(jObj.has("TaskFieldID"))
				nID = jObj.getInt("TaskFieldID");
			
			// Types text, textarea and number all become a plain TYPE_TEXT field. Within this
			// branch, the Validation value email is the only check recorded.
			if(jObj.getString("Type").compareTo("text") == 0 || jObj.getString("Type").compareTo("textarea") == 0 || jObj.getString("Type").compareTo("number") == 0)
			{

				caf = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, jObj.getString("Label"), null, null, bRequired, nID);
				if(jObj.has("Value") && !jObj.isNull("Value"))
					caf.Value = jObj.getString("Value");
				
				if(jObj.has("Validation") && !jObj.isNull("Validation"))
				{
					if(jObj.getString("Validation").compareTo("email") == 0 )
					{
						caf.bIsEmailField = true;
					}
				}
				
		    }
		    else if(jObj.getString("Type").compareTo("datetime") == 0)
		    {

				// The Value may be empty, a day offset such as 3, or date text; GetDateTimeField
				// decides which.
				caf = new CustomTaskField(CustomTaskField.Types.DATE_TIME, jObj.getString("Label"), null, null, bRequired, nID);
				if(jObj.has("Value") && !jObj.isNull("Value"))
					caf.Value = jObj.getString("Value");
				
		    }
		    else if(jObj.getString("Type").compareTo("select") == 0)
		    {
				// With Options, every option object needs an Option label; Code and Color are
				// optional.
				if(jObj.has("Options"))
				{
					JOptions = jObj.getJSONArray("Options");
					arOptionNames = new String[JOptions.length()];

					arOptionColors = new String[JOptions.length()];
					arOptionValues = new int[JOptions.length()];
					for (int i = 0; i < JOptions.length(); i++) {
						arOptionNames[i] = JOptions.getJSONObject(i).getString("Option");
						// Codes are kept only while each option so far has one. The first option
						// without a Code sets arOptionValues to null, and the null test then skips
						// every later code. Example: codes 4, none, 7 leave no codes, so GetValue
						// later sends the selected label.
						if (arOptionValues != null && JOptions.getJSONObject(i).has("Code"))
							arOptionValues[i] = Integer.parseInt(JOptions.getJSONObject(i).getString("Code"));
						else
							arOptionValues = null;
							// Color is read for every option whatever happened to its code. A
							// missing colour is stored as an empty string, which the dropdown
							// treats as no colour.
							if(JOptions.getJSONObject(i).has("Color"))
								arOptionColors[i] = JOptions.getJSONObject(i).getString("Color");
							else
								arOptionColors[i] = "";
					}
					// Without a Value key the answer falls back to the text zero, which
					// GetDropDownField does not look up as a code because it is not above zero.
					caf = new CustomTaskField(CustomTaskField.Types.TYPE_DROPDOWN, jObj.getString("Label"), arOptionNames, arOptionValues, bRequired, nID);
					if(jObj.has("Value"))
						caf.Value = jObj.getString("Value");
					else
						caf.Value = "0";
					caf.arOptionColors = arOptionColors.clone();

				}
				else
				{
					// Without Options the field is a one-option dropdown whose label is the Value
					// text and whose code is 0. It uses the constructor without an ID, so only an
					// ID key, not TaskFieldID, sets it.
					arOptionNames = new String[1];
					arOptionValues = new int[1];
					arOptionNames[0] = jObj.getString("Value");
					arOptionValues[0] = 0;
					caf = new CustomTaskField(CustomTaskField.Types.TYPE_DROPDOWN, jObj.getString("Label"), arOptionNames, arOptionValues, bRequired);
					if(jObj.has("ID"))
						caf.SetID(jObj.getInt("ID"));
					caf.Value = arOptionNames[0];
				}

		    }
		    else if(jObj.getString("Type").compareTo("multiselect") == 0)
		    {
				// Parses options like select but without colours. The Value is expected to be a
				// JSON array of codes, the form GetMultiDropDownField parses.
				if(jObj.has("Options"))
				{
					JOptions = jObj.getJSONArray("Options");
					arOptionNames = new String[JOptions.length()];
					arOptionValues = new int[JOptions.length()];
					for (int i = 0; i < JOptions.length(); i++) {
						arOptionNames[i] = JOptions.getJSONObject(i).getString("Option");
						if (arOptionValues != null && JOptions.getJSONObject(i).has("Code"))
							arOptionValues[i] = Integer.parseInt(JOptions.getJSONObject(i).getString("Code"));
						else
							arOptionValues = null;
					}
					caf = new CustomTaskField(CustomTaskField.Types.MULTI_DROPDOWN, jObj.getString("Label"), arOptionNames, arOptionValues, bRequired, nID);
					if(jObj.has("Value"))
						caf.Value = jObj.getString("Value");
					else
						caf.Value = "0";

				}
				else
				{
					// A multiselect without Options becomes the same one-option TYPE_DROPDOWN as a
					// select without Options.
					arOptionNames = new String[1];
					arOptionValues = new int[1];
					arOptionNames[0] = jObj.getString("Value");
					arOptionValues[0] = 0;
					caf = new CustomTaskField(CustomTaskField.Types.TYPE_DROPDOWN, jObj.getString("Label"), arOptionNames, arOptionValues, bRequired);
					if(jObj.has("ID"))
						caf.SetID(jObj.getInt("ID"));
					caf.Value = arOptionNames[0];
					
					JSONArray arCodes;
					try {
						// Parses Value as a JSON array and looks up its first code among the
						// single code 0. Any other code falls back to index 0, so a Value of [5]
						// gives the display text [5]. A non-array or empty array throws
						// JSONException, which is printed and skipped.
						arCodes = new JSONArray(caf.Value.toString());
						caf.strDisplayValue = arOptionNames[caf.GetValueIndexBydID(Integer.parseInt(arCodes.get(0).toString()))];
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

		    }
		    else if(jObj.getString("Type").compareTo("checkbox") == 0)
		    {

				// Checkbox fields read ID directly, so a checkbox without an ID key throws and the
				// factory returns null.
				caf = new CustomTaskField(CustomTaskField.Types.CHECK_BOX, jObj.getString("Label"), null, null, bRequired, jObj.getInt("ID"));
				if(jObj.has("Value") && !jObj.isNull("Value"))
					caf.Value = jObj.getString("Value");
				
		    }
		    else
		    {
		    	// Unsupported types produce null, so callers must handle a null field.
		    	return null;
		    }
			// A Default replaces the parsed Value unless an OptionValue key is present.
			if(jObj.has("Default") && !jObj.has("OptionValue"))
		    	caf.Value = jObj.getString("Default");


			// Each config is an object with key K and, for some keys, value V. Keys that set
			// nFunctionality or nType overwrite earlier ones, so the last matching entry in the
			// array decides.
			if(jObj.has("Configs"))
		    {
				JSONArray jConfig = jObj.getJSONArray("Configs");
		    	for(int i = 0; i < jConfig.length(); i++)
		    	{
		    		// lock_questions selects the lock-question-on-NA functionality; any key not
		    		// tested here is ignored.
		    		if(jConfig.getJSONObject(i).getString("K").compareTo("lock_questions") == 0)
		    			caf.nFunctionality = CAF_Functionalities.ARRIVA_LOCK_QUESTION_ON_NA;
		    		if(jConfig.getJSONObject(i).getString("K").compareTo("multiselect") == 0)
		    			caf.nType = Types.MULTI_AUTO_COMPLETE;
		    		// show_below hides the field when the answer number exceeds V. Example: with V
		    		// 3, answers up to 3 show it and 4 hides it.
		    		if(jConfig.getJSONObject(i).getString("K").compareTo("show_below") == 0)
		    		{
		    			caf.nFunctionality = CAF_Functionalities.HIDE_CAF_ON_ANSWERS_ABOVE;
		    			caf.nFunctionalityValue = jConfig.getJSONObject(i).getInt("V");
		    		}
		    		if(jConfig.getJSONObject(i).getString("K").compareTo("show_above") == 0)
		    		{
		    			// "show_above" shows the field when the answer is at least V and differs
		    			// from ObjectInfo.GetNAAnswerNumber for the question type.
		    			caf.nFunctionality = CAF_Functionalities.HIDE_CAF_ON_ANSWERS_BELOW;
		    			caf.nFunctionalityValue = jConfig.getJSONObject(i).getInt("V");
		    		}
		    		// Makes CheckValue require dd/MM/yyyy text in a TYPE_TEXT field even when the
		    		// field is optional.
		    		if(jConfig.getJSONObject(i).getString("K").compareTo("validate_date") == 0)
		    		{
		    			caf.bIsDateField = true;
		    		}
		    		// Placeholder text becomes the hint of the text control or date button.
		    		if(jConfig.getJSONObject(i).getString("K").compareTo("placeholder") == 0)
		    		{
		    			caf.strHint = jConfig.getJSONObject(i).getString("V");
		    		}
		    		// Enables the activation check box built in AddCheckBoxAndComments.
		    		if(jConfig.getJSONObject(i).getString("K").compareTo("checkbox_activation") == 0)
		    		{
		    			caf.bCheckBoxActivation = true;
		    		}
		    		if(jConfig.getJSONObject(i).getString("K").compareTo("comments") == 0)
		    		{
		    			caf.bHaveComments = true;
		    			
		    		}
		    		if(jConfig.getJSONObject(i).getString("K").compareTo("photo") == 0)
		    		{
		    			caf.bHavePhotoes = true;
		    		}
		    		// V must be a JSON array of integers. It is stored in arAdditionsOnCode and
		    		// also sets the ADDITIONS_ON_CODE functionality.
		    		if(jConfig.getJSONObject(i).getString("K").compareTo("additions_on_code") == 0)
		    		{
		    			caf.arAdditionsOnCode = new ArrayList<>();
		    			JSONArray arrVal = jConfig.getJSONObject(i).getJSONArray("V");
		    			for(int j = 0; j < arrVal.length(); j++)
		    				caf.arAdditionsOnCode.add(arrVal.getInt(j));
		    			caf.nFunctionality = CAF_Functionalities.ADDITIONS_ON_CODE;
		    		}
		    		// Oil check forces the auto-complete type, so the JSON Type only decided how
		    		// Options and Value were parsed.
		    		if(jConfig.getJSONObject(i).getString("K").compareTo("oil_check") == 0)
		    		{
		    			caf.bOilCheck = true;
		    			caf.nType = Types.AUTO_COMPLETE;
		    		}
		    	}
		    	
		    }

			// Additions carry earlier answers' extras: comment text, oil amounts and photo URLs.
			if(jObj.has("Additions"))
			{
				JSONArray jAdditions = jObj.getJSONArray("Additions");
		    	for(int i = 0; i < jAdditions.length(); i++)
		    	{
		    		if(jAdditions.getJSONObject(i).getString("Type").compareTo("comment") == 0)
		    		{
		    			caf.CommentValue = jAdditions.getJSONObject(i).getString("Value");

		    		}
		    		// Litres and kilograms both go to oilValueToDisplay, so when both appear, the
		    		// later one in the array is shown.
		    		if(jAdditions.getJSONObject(i).getString("Type").compareTo("oil_litters") == 0)
		    		{
		    			caf.oilValueToDisplay = jAdditions.getJSONObject(i).getString("Value");
		    		}
		    		if(jAdditions.getJSONObject(i).getString("Type").compareTo("oil_kg") == 0)
		    		{
		    			caf.oilValueToDisplay = jAdditions.getJSONObject(i).getString("Value");
		    		}
		    		// Each photo URL is shown later as its own WebView by AddPhotos for existing
		    		// fields.
		    		if(jAdditions.getJSONObject(i).getString("Type").compareTo("photo") == 0)
		    		{
		    			caf.arImageUrl.add(jAdditions.getJSONObject(i).getString("Value"));
		    		}
		    	}
		    	
		    }
			// The Key becomes the FieldKey sent by SendTaskChangedEvent.
			if(jObj.has("Key"))
				caf.strValueName = jObj.getString("Key");
			if(jObj.has("HiddenField"))
				caf.bIsHidden = jObj.getBoolean("HiddenField");
			if(jObj.has("Editable"))
				caf.bEditable = jObj.getBoolean("Editable");
			// OptionValue is the label to display unless it is missing, null or the text true;
			// otherwise the display value is the raw Value text.
			if(jObj.has("OptionValue") && !jObj.isNull("OptionValue") && jObj.getString("OptionValue").compareTo("true") != 0)
			{
				caf.strDisplayValue = jObj.getString("OptionValue");
			}	
			else if(caf.Value != null)
				caf.strDisplayValue = caf.Value.toString();
			return caf;
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
	/**
	 * Shows or hides this field in container as the linked question's answer changes; only the two
	 * hide-on-answer functionalities do anything here. The view goes back at nPos, reusing
	 * layoutField when it exists so its entered data is kept, or built through GetView in refresh
	 * mode when it never was.
	 */
	public void OnAnswerChecked(QuestionInfo qInfo, LinearLayout container, int nPos, boolean bIsNew)
	{
		if(nFunctionality == CAF_Functionalities.HIDE_CAF_ON_ANSWERS_ABOVE)
		{
			// Example: with V 3, an answer of 4 removes the field and an answer of 3 or less shows
			// it.
			if(qInfo.nAnswer > nFunctionalityValue)
			{
				if(layoutField != null && layoutField.getParent() != null)
					container.removeView(layoutField);
				bIsShown = false;
			}
			else
			{
				if(layoutField != null && layoutField.getParent() == null)
					container.addView(layoutField, nPos);
				else if(layoutField == null)
				{
					container.addView(GetView(bIsNew, Value + "", true, false), nPos);
				}
				bIsShown = true;
			}
		}
		else if(nFunctionality == CAF_Functionalities.HIDE_CAF_ON_ANSWERS_BELOW)
		{
			// Example: with V 2, an answer of 2 or more shows the field unless it equals the
			// not-applicable answer number for the question's answer type, which hides it.
			if(qInfo.nAnswer >= nFunctionalityValue && ObjectInfo.GetNAAnswerNumber(qInfo.eAnswerTypeQuestion) != qInfo.nAnswer)
			{
				if(layoutField != null && layoutField.getParent() == null)
					container.addView(layoutField, nPos);
				else if(layoutField == null)
				{
					container.addView(GetView(bIsNew, Value + "", true, false), nPos);
				}
				bIsShown = true;
			}
			else
			{
				if(layoutField != null && layoutField.getParent() != null)
					container.removeView(layoutField);
				bIsShown = false;
			}
		}
	}
	/**
	 * Unboxes each element; a null element throws NullPointerException.
	 */
	public static int[] toPrimitive(Integer[] array) {
		   int[] result = new int[array.length];
		   for (int i = 0; i < array.length; i++) {
		      result[i] = array[i];
		   }
		   return result;
		}
	/**
	 * Set from the JSON HiddenField flag.
	 */
	public boolean bIsHidden = false;
	/**
	 * Label text for showing a stored answer, set by the JSON factory.
	 */
	public String strDisplayValue;
	/**
	 * Builds and returns the field's view. The value argument replaces Value before building. bNew
	 * marks a field being filled in now, and bRefreshing marks a rebuild of a field already on
	 * screen, which makes builders keep the old controls' contents.
	 */
	public View GetView(boolean bNew, String value, boolean bRefreshing, boolean bLoadingReportsList){

		nCustomFieldsWidth = MainActivity.nCustomFieldsWidth;
		this.Value = value;
		isNew = bNew;
		isRefreshing = bRefreshing;
		bIsShown = true;

		// CreateLayouts assigns layoutTextAndControl itself and also makes a new layoutField, so
		// any earlier view is no longer referenced by this object.
		layoutTextAndControl = CreateLayouts();
			
		// STATIC_TEXT and GROUP_BOX return the label row itself. The other builders return
		// layoutField, or doubleLayout for DOUBLE_DROPDOWN. A type with no builder gives null.
		if(nType == Types.TYPE_TEXT){  
			return GetCustomTextField();

		} else if(nType == Types.STATIC_TEXT){  
			return GetStaticTextField();

		} else if(nType == Types.GROUP_BOX){
				return GetGroupTextField();

		} else if(nType == Types.TYPE_DROPDOWN){	
			    return GetDropDownField();
		}
		else if(nType == Types.MULTI_DROPDOWN){
			return GetMultiDropDownField();
	}
		else if(nType == Types.AUTO_COMPLETE){	
			    return GetAutoCompleteField();

		} else if(nType == Types.CHECK_BOX){
				return GetCheckBoxField();
		}else if(nType == Types.MULTI_AUTO_COMPLETE){
			return GetMultiAutoCompleteField();
		}
		else if(nType == Types.DATE_TIME){
			return GetDateTimeField();
		}
		else if(nType == Types.DOUBLE_DROPDOWN){
			return GetDoubleDropDownField();
		}
		return null;
		
	}
	/**
	 * Removes layoutField from the given parent and marks the field hidden. Errors are printed
	 * rather than thrown.
	 */
	public void RemoveSelfView(LinearLayout parent)
	{
		try {
			if(layoutField != null && layoutField.getParent() != null)
				parent.removeView(layoutField);
			bIsShown = false;
		} catch (Exception e) {
			e.printStackTrace();
			}
	}
	/**
	 * Returns, as text, the option index of the nIdx-th fleet-number input, or -1 when the trimmed
	 * text is not an option. Example: options empty text and A12 with input " A12 " give 1.
	 */
	public String GetAutoCompleteValueIndex(int nIdx)
	{
		String val = arAutoCompleteFields.get(nIdx).getText().toString();

		ArrayList<String> list = new ArrayList<>(Arrays.asList(arrayOptions));
		if(list.size() == 0)
			autospinControl.setError("Invalid value.");
		return list.indexOf(val.trim()) + "";
	}
		/**
		 * Converts a stored answer to display text and also stores val in Value. For text, static
		 * and date-time fields the text is val itself. For a dropdown, val is an option index, so
		 * 2 gives arrayOptions[2].
		 */
		public String GetValueAsText(String val)
		{
			this.Value = val;

			if(nType == Types.TYPE_TEXT)
			{
			

				// An activated text field with empty text yields a single space, matching
				// GetValue, so an activated field is never empty.
				if(bCheckBoxActivation && GetActivationValue())

				{
					if(val == null || val.length() == 0)
						return " ";
					else
						return val;
				}
				return val;
			}
			else if(nType == Types.STATIC_TEXT)
			{  
				return val;

			}
			
			else if(nType == Types.TYPE_DROPDOWN){	
				
				// With the floor functionality, val is a key into the floor map of the current
				// audit's location. The label found there is located in the options through the
				// adapter. A non-numeric val or missing entry throws.
				if(nFunctionality == CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR)
				{
					
					ArrayList<String> list = new ArrayList<>(Arrays.asList(arrayOptions));
					SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, list);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					return arrayOptions[adapter.getPosition(Globals.activity.objServer.GetActiveObject().mapLocationFloors.get(Globals.activity.objServer.currAuditInfo.nLocationsId).get(Integer.parseInt(val.toString())))];
				}
					else
				return arrayOptions[Integer.parseInt(val.toString())];

			}
			else if(nType == Types.AUTO_COMPLETE)
			{
				// Auto-complete and checkbox types ignore val and read their controls, which must
				// have been built by GetView.
				return autospinControl.getText().toString();

			}
			else if(nType == Types.MULTI_AUTO_COMPLETE){
				return multiAutoControl.getText().toString();

		}
			else if(nType == Types.CHECK_BOX){
				if(chCheckControl.isChecked())
					return "1";
				else
					return "0";
		}
			
			else if(nType == Types.GROUP_BOX){
				// Group boxes have no answer and report -1.
				return -1 + "";

			}
			else if(nType == Types.DATE_TIME)
			{
				return val;
			}
			return "";
		}
		
		/**
		 * Validates the field before submission, storing a message suffix in strValueError on
		 * failure. Text fields also copy the control text into Value.
		 */
		public boolean CheckValue() {
		
			
			// Fields that are optional and have neither date nor email checks pass at once,
			// whatever their type.
			if(!bIsRequired && !bIsDateField && !bIsEmailField)
				return true;
				

			if(nType == Types.TYPE_TEXT){
				// A text field that is not on screen passes without reading its control.
				if(!bIsShown)
				{
					return true;
				}
				if(bIsRequired)
				{
					Value = editControl.getText().toString();
					if(Value.toString().length() < 1)
					{
						strValueError = " field is required";
						return false;
					}
				}
				// Email and date checks run even for optional fields and exclude each other; email
				// wins when both are set. Empty text passes either check.
				if(bIsEmailField)
				{
					Value = editControl.getText().toString();
					if(Value != null && Value.toString().length() > 0) {
						if(!Globals.ValidateEmails(Value.toString())) {
							strValueError = " : Please enter valid e-mails.";
							return false;
						}
					}
				}
				else
				if(bIsDateField)
				{
					// The text must parse from its start as day, month and year separated by
					// slashes; an exception from parsing or from reading the control fails the
					// check.
					SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
					Value = editControl.getText().toString();
					try
					{
						if(Value.toString().length() > 0)
							format.parse(Value.toString());
					}
					catch(Exception e)
					{
						strValueError = " field is not in the correct format (dd/mm/yyyy)";
						return false;
					}
				}
				return true;

		    }
		    else if(nType == Types.MULTI_DROPDOWN)
		    {
				// Requires at least one selected item. A null array, meaning the selection
				// listener never fired, counts as nothing selected.
				if(arValuesSelected == null)
				{strValueError = " field is required";
					return false;
				}
				for(int i = 0; i < arValuesSelected.length; i ++)
				{
					if(arValuesSelected[i] == true)
						return true;
				}
				strValueError = " field is required";
				return false;
		    }
		    else if(nType == Types.TYPE_DROPDOWN)
		    {

				// Dropdowns always pass, since a selection always exists.
				return true;

		    }
			else if(nType == Types.DOUBLE_DROPDOWN)
			{
				if(!bIsShown)
				{
					return true;
				}
				// Position 0 of either spinner counts as unanswered. Both positions are stored as
				// Integers in Value and Value2, replacing codes or text held before.
				Value = spinControl.getSelectedItemPosition();
				if((int) Value < 1)
				{
					strValueError = " field is required";
					return false;
				}
				Value2 = spinControlChild.getSelectedItemPosition();
				if((int) Value2 < 1)
				{
					strValueError = " field is required";
					return false;
				}
				return true;

			}
		    else if(nType == Types.AUTO_COMPLETE)
		    {

				// Splits the text on a comma and space and checks each trimmed token against the
				// options. Empty tokens are skipped, so empty text passes. An empty option list
				// marks the control but does not fail by itself.
				ArrayList<String> list = new ArrayList<>(Arrays.asList(arrayOptions));
				if(list.size() == 0)
					autospinControl.setError("Invalid value.");
				for(String item : autospinControl.getText().toString().split(", "))
				{
					if(item.trim().length() == 0)
					{
						continue;

					}
					else
						if(list.indexOf(item.trim())	== -1 )
						{
							autospinControl.setError("Invalid value.");
							strValueError = " has Invalid value.";
							return false;
						}
				 }
				return true;
		    }
		    else if(nType == Types.MULTI_AUTO_COMPLETE)
		    {

				// Same token check on the multi control. The comma tokenizer separates picks with
				// a comma and a space, which matches the split.
				ArrayList<String> list = new ArrayList<>(Arrays.asList(arrayOptions));
				if(list.size() == 0)
					multiAutoControl.setError("Invalid value.");
				for(String item : multiAutoControl.getText().toString().split(", "))
				{
					if(item.trim().length() == 0)
					{
						continue;

					}
					else
						if(list.indexOf(item.trim())	== -1 )
						{
							multiAutoControl.setError("Invalid value.");
							strValueError = " has Invalid value.";
							return false;
						}
				 }
				return true;
		    }
			else if(nType == Types.CHECK_BOX){
				return true;
			}
			else if(nType == Types.GROUP_BOX){
				return true;
			}
			else if(nType == Types.DATE_TIME){
				return true;
		}

			// Reached only by STATIC_TEXT fields that are required or flagged as date or email.
			// These fail without an error message.
			return false;

			
		}
		
		
		/**
		 * Returns the comment box text, or an empty string when comments are off or the box was
		 * never built; the exception from the missing box is printed.
		 */
		public String GetCommentValue() {
			String strValue = "";
			try {

				if(bHaveComments== false)
					return "";
				strValue += editComments.getText();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return strValue;
		}
		/**
		 * Clears the control for the field's type. Date-time and group-box fields keep their
		 * state. Errors from controls not yet built are printed and skipped.
		 */
		public void ResetValue() {
			try {
				if(nType == Types.TYPE_TEXT)
				{
					if(editControl != null)

						editControl.setText("");
				}
				else if(nType == Types.TYPE_DROPDOWN){
					spinControl.setSelection(0);
				}
				else if(nType == Types.MULTI_DROPDOWN){
					multiSpinControl.setSelection(0);
				}
			
				else if(nType == Types.STATIC_TEXT){
					Value = "";
				}
				else if(nType == Types.AUTO_COMPLETE){
					autospinControl.setText("");
				}
				else if(nType == Types.MULTI_AUTO_COMPLETE){
					multiAutoControl.setText("");
				}
				else if(nType == Types.CHECK_BOX){
					chCheckControl.setChecked(false);
				}
				else if(nType == Types.GROUP_BOX){

				}
				else if(nType == Types.DATE_TIME){
					
				}
				else if(nType == Types.DOUBLE_DROPDOWN){
					spinControl.setSelection(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
		/**
		 * True when no activation box is configured. When one is configured, the box's checked
		 * state decides, and false results when the box was not built; AddCheckBoxAndComments only
		 * builds it for new fields.
		 */
		public boolean GetActivationValue() {
			if(bCheckBoxActivation  == false)
				return true;
			else if(bCheckBoxActivation && cbShowHide != null)
				return cbShowHide.isChecked();
			
			return false;
		}
		
		/**
		 * Reads the answer to send from the built controls. Dropdowns give the selected code, or
		 * its label when there are no codes. Auto-complete types give comma-joined codes. Multi
		 * dropdowns give a JSON array of code strings.
		 */
		public String GetValue(){
			String val = "";
			try{
				if(nType == Types.TYPE_TEXT)
				{
					if(editControl != null)
						val = editControl.getText().toString();

					if(bCheckBoxActivation && GetActivationValue())
					{
						if(val == null || val.length() == 0)
							val = " ";
					}
			    }
			    else if(nType == Types.TYPE_DROPDOWN)
			    {
					// The spinner position indexes the codes directly, so the codes array must be
					// as long as the options shown.
					if(arrayOptionValues != null)
					val = arrayOptionValues[spinControl.getSelectedItemPosition()] + "";
					else
					val = spinControl.getSelectedItem() + "";
					
			    }
			    else if(nType == Types.MULTI_DROPDOWN)
			    {
			    	// Example: selection flags false, true, true with codes 0, 5, 9 give
			    	// ["5","9"]. A null selection array throws inside the try and an empty string
			    	// is returned.
			    	JSONArray arList = new JSONArray();
					for(int i = 0; i < arValuesSelected.length; i ++)
					{
						if(arValuesSelected[i] == true)
							arList.put(arrayOptionValues[i] + "");
					}
					return arList.toString();
			    }
			    else
			    if(nType == Types.STATIC_TEXT){
				    val = Value + "";
				}
			    else
			    if(nType == Types.AUTO_COMPLETE){
				
				ArrayList<String> list = new ArrayList<>(Arrays.asList(arrayOptions));
				if(list.size() == 0)
					autospinControl.setError("Invalid value.");
				val = "";
				for(String item : autospinControl.getText().toString().split(", "))
				{
					if(item.trim().length() == 0)
					{
						continue;

					}
					else
						if(list.indexOf(item.trim())	== -1 )
						{
							autospinControl.setError("Invalid value.");
							strValueError = " has Invalid value.";
							return "";
						}
					if(val.length() > 0)
						val += ",";
			    	// Example: options A and B with codes 10 and 20 and the text "B, A" give
			    	// 20,10. A token outside the list returns an empty string and marks the
			    	// control.
			    	val += arrayOptionValues[list.indexOf(item.trim())] + "";

			    	
				 }
			    }
				else if(nType == Types.MULTI_AUTO_COMPLETE){

					ArrayList<String> list = new ArrayList<>(Arrays.asList(arrayOptions));
					if(list.size() == 0)
						multiAutoControl.setError("Invalid value.");
					val = "";
					for(String item : multiAutoControl.getText().toString().split(", "))
					{
						if(item.trim().length() == 0)
						{
							continue;
						}
						else
							if(list.indexOf(item.trim())	== -1 )
							{
								multiAutoControl.setError("Invalid value.");
								strValueError = " has Invalid value.";
								return "";
							}
						if(val.length() > 0)
							val += ",";
							val += arrayOptionValues[list.indexOf(item.trim())] + "";


					 }
				    }
			    else if(nType == Types.CHECK_BOX){
			    	
				    if(chCheckControl.isChecked())
						val = "1";
					else
						val = "0";
					return val;
			    }
			    else if(nType == Types.GROUP_BOX) {
					val = -1 + "";
					return val;
				}
			    else if(nType == Types.DATE_TIME){
					// Formats the calendar set by the pickers, not the button text, so the sent
					// value always reflects calDateTime.
					return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calDateTime.getTime());
				}
				else if(nType == Types.DOUBLE_DROPDOWN){
					// Sends the code of the selected parent label and stores it as an Integer in
					// Value. GetValue2 uses that code, so GetValue must run first.
					String selected = spinControl.getSelectedItem().toString();
					int selectedValue = mapMultiTargets.getSwapped(selected);
					Value = selectedValue;
					return selectedValue + "";
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return val;
		}
		/**
		 * Returns the child spinner's code, looked up in the child map of the parent code that
		 * GetValue stored in Value. Any failure, including a missing map entry, gives an empty
		 * string.
		 */
		public String GetValue2(){
			try{
			    if(nType == Types.DOUBLE_DROPDOWN)
			    {
					String selected = spinControlChild.getSelectedItem().toString();
					int selectedValue = mapRiskAreas.get(Value).getSwapped(selected);
					return selectedValue + "";
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return "";
		}
		/**
		 * Cached from MainActivity at construction and refreshed by every GetView; it sizes the
		 * photo views and oil inputs.
		 */
		int nCustomFieldsWidth = MainActivity.nCustomFieldsWidth;
		/**
		 * Builds the horizontal label-and-control row and a new vertical layoutField. It sets the
		 * shared label and control parameters that every builder uses, so it must run before any
		 * builder.
		 */
		LinearLayout CreateLayouts(){
			layoutTextAndControl = new LinearLayout(Globals.activity);
			layoutTextAndControl.setOrientation(LinearLayout.HORIZONTAL);
			layoutTextAndControl.setWeightSum(100);
			layoutTextAndControl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			layoutTextAndControl.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams lpparam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// Bigger margins push the whole field 10 in from each side and 20 down instead of just
			// 10 down.
			if(bBiggerMargins)
				lpparam.setMargins(10, 20, 10, 0);
			else
				lpparam.setMargins(0, 10, 0, 0);
			layoutField = new LinearLayout(Globals.activity);
			layoutField.setLayoutParams(lpparam);
			layoutField.setOrientation(LinearLayout.VERTICAL);
			// The row's weights total 100: label 40 plus control 60, or label 30, activation box
			// 10 and control 60 when the activation box is on.
			lpParamsLabel = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);

			// leave room for the activation check box
			if(bCheckBoxActivation)
				lpParamsLabel.weight = 30;
			else
			lpParamsLabel.weight = 40;
			(lpParamsControl = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT)).weight = 60;
			return layoutTextAndControl;
			
		}
		
		LinearLayout.LayoutParams lpParamsLabel;
		LinearLayout.LayoutParams lpParamsControl;
		LinearLayout layoutTextAndControl;
		/**
		 * Always this object; every constructor assigns it.
		 */
		public final CustomTaskField thisCAF;
		
		/**
		 * Builds a label and text input. On refresh the old input's text is captured first, so the
		 * new control shows what was typed.
		 */
		View GetCustomTextField(){
			TextView tvLabel1 = new TextView(Globals.activity);
			tvLabel1.setText(strLabel);
			tvLabel1.setLayoutParams(lpParamsLabel);
			tvLabel1.setGravity(Gravity.START);
			tvLabel1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			layoutTextAndControl.addView(tvLabel1);
			
			if(bBiggerPaddings)
				tvLabel1.setPadding(5, 5, 5, 5);

		// The captured value is an Editable, not a String, so later readers rely on toString.
		if(editControl != null && isRefreshing)
		{
			Value = editControl.getText();
		}
		editControl = new EditText_Ext(Globals.activity);
		editControl.setId(MainActivity.generateViewId());
		if(strHint.length() > 0)
			editControl.setHint(strHint);
			editControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			editControl.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
			editControl.setLayoutParams(lpParamsControl);

			if(bBiggerPaddings)
				editControl.setPadding(5, 15, 5, 15);

			// New fields show the given value too, so a passed default appears as prefilled text.
			if(isNew && Value != null)
				editControl.setText(Value.toString());
			
			// Existing fields that are not editable are shown disabled; editable or refreshing
			// ones get the value and stay enabled.
			if(isNew==false || isRefreshing == true||bEditable == true){
				if(Value != null)
					editControl.setText(Value.toString());
				
				if(isNew == false&&bEditable == false){
				
					editControl.setEnabled(false);
				}
			}

			layoutField.addView(layoutTextAndControl);
			
			// The comments box and photo button are created before the input is placed, so they
			// exist when the activation box later adds them.
			AddCheckBoxAndComments();

			AddPhotos();


			// A new field with an activation box leaves its input out here; the box's listener
			// adds the input, comments and photo button when checked.
			if(isNew==false || bCheckBoxActivation == false)
			{
				layoutTextAndControl.addView(editControl);
				if(bHaveComments)
					layoutField.addView(editComments);
				if(bHavePhotoes && isNew)
					layoutField.addView(btnAtachPhoto);
			}
			
			
			return layoutField;
		}
		
		/**
		 * Date and time of a date-time field, set from the stored value, the current time or the
		 * pickers; GetValue formats it.
		 */
		Calendar calDateTime;
		Button timePickerControl;
		/**
		 * Flags from the last GetView call, read by the builders and by listeners created during
		 * that call.
		 */
		boolean isNew;
	    boolean isRefreshing;
	    /**
	     * Queues one change packet carrying task, user, field key, current value and field ID
	     * through AuditFIFO. Save errors are printed, not rethrown.
	     */
	    void SendTaskChangedEvent(){
	    	
	    	ArrayList<CommPacket> arCommpacket = new ArrayList<>();
	    	CommPacket cm = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_CHANGE_TASK_FIELD, CommPacket.PacketType.PT_TASK);

			cm.arData.add(new HttpData("TaskID", HttpData.DataType.DT_TEXT, Globals.activity.objServer.GetActiveTask().nId + ""));

		cm.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, Globals.activity.objServer.nUserId + ""));

		cm.arData.add(new HttpData("FieldKey", HttpData.DataType.DT_TEXT, strValueName));

		// The value comes from GetValue, so it follows the same type rules, such as codes for
		// dropdowns.
		cm.arData.add(new HttpData("Value", HttpData.DataType.DT_TEXT, GetValue()));

		cm.arData.add(new HttpData("FieldID", HttpData.DataType.DT_TEXT, Integer.valueOf(nID)));
			arCommpacket.add(cm);
			try {
				AuditFIFO.SaveToFile(arCommpacket, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
		/**
		 * Builds a label and a button showing the date and time. Tapping the button opens a date
		 * picker and then a time picker.
		 */
		View GetDateTimeField(){
			TextView tvLabel1 = new TextView(Globals.activity);
			tvLabel1.setText(strLabel);
			tvLabel1.setLayoutParams(lpParamsLabel);
			tvLabel1.setId(MainActivity.generateViewId());
			tvLabel1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.LEFT);
			tvLabel1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			if(bBiggerPaddings)
				tvLabel1.setPadding(5, 5, 5, 5);
			
			layoutTextAndControl.addView(tvLabel1);
			layoutField.addView(layoutTextAndControl);
			AddCheckBoxAndComments();
			// On refresh, the shown text is captured. That text is not numeric, so the parsing
			// below keeps it and the existing calendar survives the rebuild.
			if(timePickerControl != null && isRefreshing)
			{
				Value = timePickerControl.getText();
			}
		this.timePickerControl = new Button(Globals.activity);
		this.timePickerControl.setBackgroundResource(R.drawable.item_rounded_gray);
		timePickerControl.setId(MainActivity.generateViewId());
		timePickerControl.setSingleLine();

		if(bBiggerPaddings)
			timePickerControl.setPadding(5, 5, 5, 5);

		if(strHint.length() > 0)
			timePickerControl.setHint(strHint);
		timePickerControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		timePickerControl.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		timePickerControl.setLayoutParams(lpParamsControl);

		int nDays = 0;
			// Empty values start at the current time. A numeric value is a day offset, so 3 gives
			// today's date plus three days at the current time.
			if(Value == null || Value.toString().length() == 0)
			{
				calDateTime = Calendar.getInstance();
				
				Value = dateTimeFormat.format(calDateTime.getTime());
				timePickerControl.setText(Value.toString());
			}
			else
				try {
				// a numeric value is an offset in days from today
				nDays = Integer.parseInt(Value.toString());
				
				calDateTime = Calendar.getInstance();
				calDateTime.add(Calendar.DAY_OF_YEAR, nDays);

					Value = dateTimeFormat.format(calDateTime.getTime());
					timePickerControl.setText(Value.toString());
				} catch (Exception e) {
				}
				
			// Non-numeric text is kept as shown, but the calendar is not parsed from it, so a
			// first build with such text starts the calendar at now.
			if(calDateTime == null)
				calDateTime = Calendar.getInstance();

			// Only new, refreshing or editable fields get the picker listener; other existing
			// fields just show their text.
			if(isNew==true || isRefreshing == true||bEditable == true)
			{
				timePickerControl.setOnClickListener(new View.OnClickListener() {

                    @Override
					public void onClick(View v)
					{
						// Both dialogs use contextParent, so it must be set before the button is
						// tapped.
						DatePickerDialog datePickerDialog =
								new DatePickerDialog(contextParent, R.style.MaterialDatePickerTheme ,new DatePickerDialog.OnDateSetListener() {

									public void onDateSet(DatePicker view, int year, int month, int day)	{

										calDateTime.set(Calendar.YEAR, year);
										calDateTime.set(Calendar.MONTH, month);
										calDateTime.set(Calendar.DAY_OF_MONTH, day);


									}
								}, calDateTime.get(Calendar.YEAR), calDateTime.get(Calendar.MONTH),
										calDateTime.get(Calendar.DAY_OF_MONTH));

						// The time dialog opens whenever the date dialog closes, since a dismiss
						// listener runs on cancel as well as on a picked date.
						datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
							public void onDismiss(DialogInterface dialog) {
								TimePickerDialog timePickerDialog =
										new TimePickerDialog(contextParent, R.style.MaterialDatePickerTheme, new TimePickerDialog.OnTimeSetListener() {

											@Override
											public void onTimeSet(TimePicker view, int hourOfDay, int minute)	{
												calDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
												calDateTime.set(Calendar.MINUTE, minute);
											}
										}, calDateTime.get(Calendar.HOUR_OF_DAY), calDateTime.get(Calendar.MINUTE), true);
								timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
									public void onDismiss(DialogInterface dialog) {
                                        // The button text and Value are updated only after the
                                        // time dialog closes, from whatever date and time the
                                        // calendar then holds.
                                        Value = dateTimeFormat.format(calDateTime.getTime());
										timePickerControl.setText(Value.toString());
										// Only existing editable fields report the change right
										// away.
										if(!isNew && bEditable)
											SendTaskChangedEvent();
                                    }
                                });
								timePickerDialog.show();
								
							}
						});
						datePickerDialog.show ();
						
					}
				});
				
			}
			
			
			// Existing fields that are not editable keep their text but are disabled.
			if(isNew==false || isRefreshing == true||bEditable == true)
			{
				if(Value != null)
					timePickerControl.setText(Value.toString());
				
				if(isNew ==false&&bEditable == false){
	
					timePickerControl.setEnabled(false);
				}
			}
			// As with text fields, a new field with an activation box does not place its button
			// here.
			if(isNew==false||bCheckBoxActivation == false)
			{
				layoutTextAndControl.addView(timePickerControl);
				if(bHaveComments)
					layoutField.addView(editComments);
			}
			
			
			return layoutField;
		
		}
		/**
		 * New fields with photos enabled get an attach button that starts the camera. Existing
		 * fields instead show one WebView per stored photo URL. New fields without photos get
		 * nothing.
		 */
		private void AddPhotos() {
			
			LinearLayout.LayoutParams lpImagesParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			if(bBiggerMargins)
				lpImagesParams.setMargins(10, 10, 10, 0);
			else
				lpImagesParams.setMargins(0, 10, 0, 0);
			if(bHavePhotoes && isNew)
			{
					btnAtachPhoto = new Button(Globals.activity);
					btnAtachPhoto.setId(MainActivity.generateViewId());
					btnAtachPhoto.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
					btnAtachPhoto.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
					btnAtachPhoto.setText(Globals.activity.getString(R.string.AttachPhoto));
							if(isNew)
					btnAtachPhoto.setOnClickListener(new View.OnClickListener() {

                        @Override
						public void onClick(View arg0) {
	    			

								// At most 15 photos: with 15 files already taken, a press only
								// shows a message.
								if(arFilePhotImg.size() > 14)
								{
									Toast.makeText(Globals.activity, Globals.activity.getString(R.string.MaxPhotos), Toast.LENGTH_SHORT).show();
									return;
								}
								// Permissions are requested before the intent is built, but the
								// camera still starts if they are missing.
								Globals.activity.CheckForPermissions();

								Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

  			            // Ensure that there's a camera activity to handle the intent
  			            if (takePictureIntent.resolveActivity(Globals.activity.getPackageManager()) != null) {
  			                // Create the File where the photo should go
  			                try {
  			                	// createImageFile failing leaves the previous photoFile in place,
  			                	// and the non-null test below still passes when one exists.
  			                	Globals.activity.photoFile = Globals.activity.createImageFile();
  			                } catch (Exception ex) {
  			                    // Error occurred while creating the File
								ex.printStackTrace();

								Toast.makeText(Globals
									.activity,  ex.getMessage()
									, Toast.LENGTH_SHORT).show();
  			                }
  			                // Continue only if the File was successfully created
  			                if (Globals.activity.photoFile != null) {
  			                
  			                    // The authority string must match a file provider declared by the
  			                    // app, or getUriForFile throws.
  			                    Uri photoURI = FileProvider.getUriForFile(Globals
														.activity,
											    "com.dsi.agsone.provider",
											    Globals.activity.photoFile);
  			                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
  			                           photoURI);
								takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

								// The photo is written to Globals.activity.photoFile, and the
								// activity receives the result under this request code and adds
								// it to this field.
								Globals.currPhotoCaf = null;
								// The activity receives this field's own lists, not copies, so the
								// photo it saves lands in this field.
								Globals.activity.arPhotoFiles = arFilePhotImg;
								Globals.activity.arPhotoBitmaps = arPhotImg;
								Globals.activity.startActivityForResult(takePictureIntent, 15604);
  			                }
  			            }
  				
                    	}

                	});
					
					btnAtachPhoto.setLayoutParams(lpImagesParams);
			}
			else if(!isNew)
			{
						// Each stored URL gets its own WebView sized for overview, with a
						// transparent background.
						for(int i = 0; i < arImageUrl.size(); i ++)
						{
							WebView image = new WebView(Globals.activity);
							LinearLayout.LayoutParams lpImageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							lpImageParams.setMargins(0, 10, 0, 0);
							image.setLayoutParams(lpImageParams);
							image.setId(MainActivity.generateViewId());
							image.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
							image.getSettings().setLoadWithOverviewMode(true);
							image.getSettings().setUseWideViewPort(true);
							image.setBackgroundColor(Globals.activity.getResources().getColor(R.color.transparent));
				            
			                
								// The second setLayoutParams replaces the first, giving each image
								// twice the custom field width.
								RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(2 * nCustomFieldsWidth, LayoutParams.WRAP_CONTENT);
					  			lpImage.setMargins(0, 10, 0, 0);
					  			image.setLayoutParams(lpImage);
					  			
			                image.loadUrl(arImageUrl.get(i));
			                layoutField.addView(image);
						}
			}
		}
		/**
		 * Deletes the photo files from storage and recycles the bitmaps, then empties both lists;
		 * recycled bitmaps can no longer be drawn, so views showing them must be gone first.
		 */
		public void ClearImages()
		{

			for(int i = 0; i < arFilePhotImg.size(); i ++)
			{
				if(arFilePhotImg.get(i) != null)
				{
					arFilePhotImg.get(i).delete();
				}
			}
			arFilePhotImg.clear();
			for(int i = 0; i < arPhotImg.size(); i ++)
			{
				if(arPhotImg.get(i) != null)
				{
					arPhotImg.get(i).recycle();
				}
			}
			arPhotImg.clear();
		}

	    /**
	     * Activation check box of the current build, or null when none was built.
	     */
	    CheckBox cbShowHide = null;

		/**
		 * Adds the activation check box to the row and prepares the comments box. The box only
		 * adds and removes controls; it does not change Value.
		 */
		private void AddCheckBoxAndComments() {
			// Reset on every build so GetActivationValue reports false for builds that make no
			// box.
			cbShowHide = null;
			if(bCheckBoxActivation  &&  isNew)
			{
				LinearLayout.LayoutParams lpParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lpParams1.setMargins(0, 0, 0, 0);

				// Weight 10 fills the share left by shrinking the label from 40 to 30.
				lpParams1.weight = 10;
				cbShowHide = new CheckBox(Globals.activity);
				cbShowHide.setText("");

				cbShowHide.setLayoutParams(lpParams1);
				cbShowHide.setId(MainActivity.generateViewId());
				cbShowHide.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.LEFT);
				cbShowHide.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
				cbShowHide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
					public void onCheckedChanged(CompoundButton arg0,
					                             boolean bChecked) {

						// Checking adds the type's control to the row, plus the comments box and
						// photo button under it; unchecking removes them again.
						if(bChecked == true)
						{
							
							if(nType == Types.AUTO_COMPLETE)
							{
								layoutTextAndControl.addView(autospinControl);
							}
							else if(nType == Types.TYPE_DROPDOWN)
							{
								layoutTextAndControl.addView(spinControl);
							}
							else if(nType == Types.TYPE_TEXT)
							{
								layoutTextAndControl.addView(editControl);
							}
							else if(nType == Types.MULTI_AUTO_COMPLETE)
							{
								layoutTextAndControl.addView(multiAutoControl);
							}
							if(bHaveComments)
								layoutField.addView(editComments);
							if(bHavePhotoes)
								layoutField.addView(btnAtachPhoto);
						}
						else
						{
							
							if(nType == Types.AUTO_COMPLETE)
							{
								layoutTextAndControl.removeView(autospinControl);
							}
							else if(nType == Types.TYPE_DROPDOWN)
							{
								layoutTextAndControl.removeView(spinControl);
							}
							else if(nType == Types.TYPE_TEXT)
							{
								layoutTextAndControl.removeView(editControl);
							}
							else if(nType == Types.MULTI_AUTO_COMPLETE)
							{
								layoutTextAndControl.removeView(multiAutoControl);
							}
							if(bHaveComments)
								layoutField.removeView(editComments);
							if(bHavePhotoes)
								layoutField.removeView(btnAtachPhoto);
						}
						
					}
					

				});
				if(isNew==true)
					layoutTextAndControl.addView(cbShowHide);
			}
			// Makes a new comments box on every build. On refresh the old box's text is taken into
			// CommentValue first.
			if(bHaveComments)
			{
				if(editComments != null && isRefreshing)
				{
					CommentValue = editComments.getText();
				}
				editComments = new EditText_Ext(Globals.activity);
					editComments.setId(MainActivity.generateViewId());
					editComments.setBackgroundResource(R.drawable.item_rounded_gray);

				editComments.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
				editComments.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
					// Existing fields show their comment disabled. Refreshing new fields show it
					// editable with a Comments hint, while a first-time new field gets no hint.
					if(isNew == false || isRefreshing == true)
					{
						if(CommentValue != null)
							editComments.setText(CommentValue + "");
						
						if(isNew == false)
						{
						
							editComments.setEnabled(false);
						}
						else
						{
							editComments.setHint("Comments");
						}
					}
				LinearLayout.LayoutParams lpparam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				if(bBiggerMargins)
					lpparam.setMargins(10, 10, 10, 0);
				else
					lpparam.setMargins(0, 10, 0, 0);
				editComments.setLayoutParams(lpparam);
			}
				
			
		}
		
		/**
		 * A static label takes the whole row at weight 100 and returns the row itself, not
		 * layoutField.
		 */
		View GetStaticTextField(){
			lpParamsLabel.weight = 100;
			TextView tvLabelAC = new TextView(Globals.activity);
			tvLabelAC.setText(strLabel);
			tvLabelAC.setLayoutParams(lpParamsLabel);
			tvLabelAC.setId(MainActivity.generateViewId());
			tvLabelAC.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.LEFT);
			tvLabelAC.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

			if(bBoldLabel)
				tvLabelAC.setTypeface(null,Typeface.BOLD);
			// With the view-audit functionality, tapping the label loads the audits of the current
			// location, makes the one whose ID is in constValue active and requests its details.
			if(nFunctionality == CAF_Functionalities.SANTANDER_VIEW_AUDIT_ON_CLICK)
			{
				tvLabelAC.setClickable(true);
				 
				tvLabelAC.setOnClickListener(new View.OnClickListener() {
	  					
                    @Override
					public void onClick(View v) {
	  						// The map entry for the location must exist and constValue must be
	  						// numeric, or the click throws.
	  						Globals.activity.objServer.arAudits = Globals.activity.objServer.mapSantanderAuditInfo.get(Globals.activity.objServer.currAuditInfo.nLocationsId).clone();
	  						Globals.activity.objServer.SetActiveAudit(Integer.parseInt(constValue.toString()));
	  						Globals.activity.objServer.GetInfo(ServerComm.GET_AUDIT_INFO, false, false, 0, 0, "", true);
	  					}
	  				});
			}
			layoutTextAndControl.addView(tvLabelAC);
			return layoutTextAndControl;
			
		}
		/**
		 * Draws a group header: white label text on a group background inside its own horizontal
		 * layout, returned as the row.
		 */
		View GetGroupTextField(){
			LinearLayout lin = new LinearLayout(Globals.activity);
			lin.setOrientation(LinearLayout.HORIZONTAL);
			lin.setLayoutParams(lpParamsLabel);
			if(bBiggerPaddings)
				lin.setPadding(15, 0, 0, 0);
			else
				lin.setPadding(5, 0, 0, 0);

			lin.setBackgroundDrawable(Globals.activity.getResources().getDrawable(R.drawable.group_back));

			TextView tvLabelGB = new TextView(Globals.activity);
			tvLabelGB.setText(strLabel);

			tvLabelGB.setLayoutParams(lpParamsLabel);
			tvLabelGB.setId(MainActivity.generateViewId());
			tvLabelGB.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.LEFT);
			tvLabelGB.setTextColor(Color.WHITE);
			tvLabelGB.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			
			if(nFunctionality == CAF_Functionalities.SANTANDER_VIEW_AUDIT_ON_CLICK)
			{
				tvLabelGB.setClickable(true);
		  				 
		  				tvLabelGB.setOnClickListener(new View.OnClickListener() {
		  					
                            @Override
							public void onClick(View v) {
		  						Globals.activity.objServer.arAudits = Globals.activity.objServer.mapSantanderAuditInfo.get(Globals.activity.objServer.currAuditInfo.nLocationsId).clone();
		  						Globals.activity.objServer.SetActiveAudit(Integer.parseInt(constValue.toString()));
		  						Globals.activity.objServer.GetInfo(ServerComm.GET_AUDIT_INFO, false, false, 0, 0, "", true);
		  					}
		  				});
			}
			lin.addView(tvLabelGB);
			layoutTextAndControl.addView(lin);

	        return layoutTextAndControl;
		
		}
		
		/**
		 * Builds a check box whose text is the label. On refresh the old box's state is captured
		 * as a Boolean.
		 */
		View GetCheckBoxField(){
		if(chCheckControl != null && isRefreshing)
		{
			Value = chCheckControl.isChecked();
		}
			chCheckControl = new CheckBox(Globals.activity);
			
			chCheckControl.setText(" " + strLabel);
			chCheckControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			chCheckControl.setLayoutParams(lpParamsControl);
			chCheckControl.setId(MainActivity.generateViewId());
			AddCheckBoxAndComments();
			AddPhotos();
			// Hint text shown in red under the box while it is checked, for the training-audit
			// functionality only.
			TextView txtTrainingText= new TextView(Globals.activity);
			txtTrainingText.setText(Globals.activity.getResources().getString(R.string.TrainingAuditHint));
			txtTrainingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			txtTrainingText.setTextColor(Color.RED);
			txtTrainingText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			 // Each toggle writes the text 1 or 0 to Value, so Value follows the box.
			 chCheckControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			        @Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			            try {
			            	if(isChecked == true)
			            	{
								// txtTrainingText is created once per build, so it can be added and removed
								// repeatedly while the box is toggled.
								if(nFunctionality == CAF_Functionalities.CHECHKBOX_TRAINING_AUDIT)
									layoutField.addView(txtTrainingText);
			            		Value = "1";
			            	}
			            	else
			            	{
								if(nFunctionality == CAF_Functionalities.CHECHKBOX_TRAINING_AUDIT)
									layoutField.removeView(txtTrainingText);
			            		Value = "0";
			            	}
					
		            	
			            } catch (Exception e) {
			                e.printStackTrace();
			            }
			        }
			    });	
				
			
			if(isNew==false || isRefreshing == true||bEditable == true){
				try{
		            	// Accepts the text 1 or a Boolean true. For other text, such as 0, the
		            	// cast throws, the exception is ignored and the box stays unchecked.
		            	if(Value != null && (Value.toString().compareTo("1") == 0 || (boolean)Value == true))
		            		chCheckControl.setChecked(true);
				}catch(Exception e)
				{
				}
				if(isNew == false&&bEditable == false){
					
		            	chCheckControl.setEnabled(false);
				}
			}
			layoutField.addView(layoutTextAndControl);
			
			// A new field with an activation box leaves its check box out here.
			if(isNew==false||bCheckBoxActivation == false)
			{
				layoutTextAndControl.addView(chCheckControl);
				if(bHaveComments)
					layoutField.addView(editComments);
				if(bHavePhotoes && isNew)
					layoutField.addView(btnAtachPhoto);
			}
			
			return layoutField;
			
		}
		
		/**
		 * Builds a multi-value auto-complete with comma tokens; suggestions come from the options
		 * without the first one.
		 */
		View GetMultiAutoCompleteField(){
			TextView tvLabel = new TextView(Globals.activity);
	        tvLabel.setText(strLabel);
	        tvLabel.setLayoutParams(lpParamsLabel);
	        tvLabel.setId(MainActivity.generateViewId());
	        tvLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.LEFT);
	        tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
	        layoutTextAndControl.addView(tvLabel);
	        
	        AddCheckBoxAndComments();
	         
			if(multiAutoControl != null && isRefreshing)
			{
				Value = multiAutoControl.getText();
			}
           multiAutoControl = new MultiAutoComplete(Globals.activity);
            
	      
            final ArrayList<String> list = new ArrayList<String>(Arrays.asList(this.arrayOptions));
          
    		// The first option is dropped from suggestions, so the options array must not be
    		// empty.
    		list.remove(0);
    		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Globals.activity, android.R.layout.simple_spinner_item, list);
    		
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            multiAutoControl.setLayoutParams(lpParamsControl);
            multiAutoControl.setHint("Fleet Number");
            multiAutoControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            multiAutoControl.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            multiAutoControl.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
            multiAutoControl.setThreshold(0);
            multiAutoControl.setDropDownWidth(LayoutParams.WRAP_CONTENT);
           multiAutoControl.setInputType(InputType.TYPE_CLASS_TEXT);
            multiAutoControl.setAdapter(adapter);
            multiAutoControl.setImeOptions(268959744);
            multiAutoControl.setPadding((int)Globals.activity.getResources().getDimension(R.dimen.margin_5), (int)Globals.activity.getResources().getDimension(R.dimen.margin_5), (int)Globals.activity.getResources().getDimension(R.dimen.margin_5), (int)Globals.activity.getResources().getDimension(R.dimen.margin_5));
            // Existing fields show the first option as text and are disabled.
            if(isNew == false)
            {
            	
            	multiAutoControl.setText(this.arrayOptions[0]); 
            	multiAutoControl.setEnabled(false);
            }
            layoutField.addView(layoutTextAndControl);
			
			if(isNew==false||bCheckBoxActivation == false)
			{
				layoutTextAndControl.addView(multiAutoControl);
				if(bHaveComments)
					layoutField.addView(editComments);
			}
            
            multiAutoControl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            	
                @Override
				public void onFocusChange(View v, boolean hasFocus) {

                    // On focus loss each token is checked against the suggestions. Unlike
                    // CheckValue, empty tokens are not skipped, so empty text is marked invalid
                    // unless an empty option exists.
                    if (!hasFocus) { // e.g. the field lost focus
                    	if(list.size() == 0)
                    		multiAutoControl.setError("Invalid value.");
                    	for(String item : multiAutoControl.getText().toString().split(", "))
		            	{
		            		if(list.indexOf(item.trim())	== -1 )
		            		{
                    			multiAutoControl.setError("Invalid value.");
	            				break;
		            		}
		            	 }
                    }
                }
            });
            
            multiAutoControl.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            	
                @Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	 // Stores the label of the last suggestion picked.
                	 my_var = adapter.getItem(position).toString();
                }
            });
            
            
            
		return layoutField;
			
		}


		String my_var;
	
		/**
		 * Builds a single auto-complete input. With oil check on, it also adds a litres input and
		 * an Add button that appends further fleet-number and litres pairs.
		 */
		public View GetAutoCompleteField(){
			final TextView tvLabel = new TextView(Globals.activity);
            tvLabel.setText(strLabel);
            tvLabel.setLayoutParams(lpParamsLabel);
            tvLabel.setId(MainActivity.generateViewId());
            tvLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.LEFT);
            tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            layoutTextAndControl.addView(tvLabel);
 			// The row is placed before the activation box is prepared, unlike the multi variant,
 			// which places it after.
 			layoutField.addView(layoutTextAndControl);
 			AddCheckBoxAndComments();
 			if(autospinControl != null && isRefreshing)
			{
				Value = autospinControl.getText();
			}
           autospinControl = new InstantAutoComplete(Globals.activity);
            
            final ArrayList<String> list = new ArrayList<String>(Arrays.asList(this.arrayOptions));
    		final SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            autospinControl.setLayoutParams(lpParamsControl);
            autospinControl.setHint("Fleet Number");
            autospinControl.setBackgroundResource(R.drawable.item_rounded_gray);
            autospinControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            autospinControl.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            autospinControl.setAdapter(adapter);
            autospinControl.setThreshold(0);

            autospinControl.setPadding((int)Globals.activity.getResources().getDimension(R.dimen.margin_5), (int)Globals.activity.getResources().getDimension(R.dimen.margin_5), (int)Globals.activity.getResources().getDimension(R.dimen.margin_5), (int)Globals.activity.getResources().getDimension(R.dimen.margin_5));
            autospinControl.setDropDownWidth(LayoutParams.WRAP_CONTENT);
            autospinControl.setInputType(InputType.TYPE_CLASS_TEXT);
            autospinControl.setImeOptions(268959744);
            // Existing fields show the first option as text and are disabled.
            if(isNew == false)
            {
            	autospinControl.setText(this.arrayOptions[0]); 
            	autospinControl.setEnabled(false);
            }
            
            if(isNew==false||bCheckBoxActivation == false)
			{
				layoutTextAndControl.addView(autospinControl);
				if(bHaveComments)
					layoutField.addView(editComments);
			}
            
            autospinControl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            	
                @Override
				public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) { // e.g. the field lost focus
                    	if(list.size() == 0)
                    		autospinControl.setError("Invalid value.");
                    	for(String item : autospinControl.getText().toString().split(", "))
		            	{
		            		if(list.indexOf(item.trim())	== -1 )
		            		{
                    			autospinControl.setError("Invalid value.");
	            				break;
		            		}
		            	 }


                    }
                }
            });
            
            autospinControl.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            	
                @Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	 my_var = adapter.getItem(position).toString();
                }
            });
            
            // Litres input for the first fleet number. Existing and refreshing fields show the
            // stored oil amount, and existing ones are disabled.
            if(bOilCheck) {
				final EditText_Ext editText = new EditText_Ext(Globals.activity);
				editText.setId(MainActivity.generateViewId());
				editText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
				editText.setBackgroundResource(R.drawable.item_rounded_gray);
				editText.setHint("Liters");
				editText.setSingleLine();
				editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
				if (isRefreshing || isNew == false) {
					if (oilValueToDisplay != null)
						editText.setText(oilValueToDisplay + "");

					if (isNew == false) {
						editText.setEnabled(false);
					}
				}
				RelativeLayout.LayoutParams lp;
				lp = new RelativeLayout.LayoutParams(nCustomFieldsWidth, LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 10, 0, 0);
				lp.addRule(RelativeLayout.ALIGN_BASELINE, tvLabel.getId());
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				editText.setLayoutParams(lp);
				layoutField.addView(editText);
				// The first pair goes into the parallel lists, so index 0 in each refers to this
				// input and its litres field.
				arEditOilFields.add(editText);
				arAutoCompleteFields.add(autospinControl);
			final Button btn = new Button(Globals.activity);
			btn.setText("Add");
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			btn.setLayoutParams(lpParamsControl);
			// Each press adds a fleet-number input and a litres input, each with its own adapter
			// and focus check, and appends them to the parallel lists.
			btn.setOnClickListener(new View.OnClickListener() {

				 
	              @Override
	              public void onClick(View arg0) {
	            	  // The new fleet-number input is 1.5 times the custom width, for example 300
	            	  // when the width is 200.
	            	  RelativeLayout.LayoutParams lpPar = new RelativeLayout.LayoutParams((int)(1.5f * nCustomFieldsWidth), LayoutParams.WRAP_CONTENT);
		  			lpPar.setMargins(0, 10, 0, 0);
		  			
		  			// The layout rules name the last litres input so far, read before the new one
		  			// is appended.
		  			lpPar.addRule(RelativeLayout.BELOW, arEditOilFields.get(arEditOilFields.size() - 1).getId());
		  		  lpPar.addRule(RelativeLayout.RIGHT_OF, tvLabel.getId());
		  		  
		  		  
		  				final InstantAutoComplete autoText = new InstantAutoComplete(Globals.activity);
		  		            
		  		            final ArrayList<String> list = new ArrayList<String>(Arrays.asList(arrayOptions));
		  		    		final SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, list);
		  		            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  		          autoText.setLayoutParams(lpPar);
		  		        autoText.setBackgroundResource(R.drawable.item_rounded_gray);
		  		        autoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
		  		        autoText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		  		        autoText.setHint("Fleet Number");
		  		        autoText.setAdapter(adapter);
		  		        autoText.setThreshold(0);

		  		        autoText.setPadding((int)Globals.activity.getResources().getDimension(R.dimen.margin_5), (int)Globals.activity.getResources().getDimension(R.dimen.margin_5), (int)Globals.activity.getResources().getDimension(R.dimen.margin_5), (int)Globals.activity.getResources().getDimension(R.dimen.margin_5));
		  		        autoText.setDropDownWidth(LayoutParams.WRAP_CONTENT);
		  		        autoText.setInputType(InputType.TYPE_CLASS_TEXT);
		  		      autoText.setImeOptions(268959744);
		  		      
		  		    layoutField.addView(autoText);
		  		    arAutoCompleteFields.add(autoText);
		  		    
		  		    autoText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		  		    	
		  		        @Override
						public void onFocusChange(View v, boolean hasFocus) {
		  		            if (!hasFocus) { // e.g. the field lost focus
		  		            	if(list.size() == 0)
		  		            		autoText.setError("Invalid value.");
		  		            	for(String item : autoText.getText().toString().split(", "))
				            	{
				            		if(list.indexOf(item.trim())	== -1 )
				            		{
		  		            			autoText.setError("Invalid value.");
			            				break;
				            		}
				            	 }
		  		            }
		  		        }
		  		    });
		  		    
		  		  autoText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		  		    	
		  		        @Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		  		        	 my_var = adapter.getItem(position).toString();
		  		        }
		  		    });
			
			
		  		final EditText_Ext editText = new EditText_Ext(Globals.activity);
				editText.setId(MainActivity.generateViewId());
				editText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
				editText.setHint("Liters");
				editText.setBackgroundResource(R.drawable.item_rounded_gray);
				editText.setSingleLine();
				editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
				RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(nCustomFieldsWidth, LayoutParams.WRAP_CONTENT);
				lpText.setMargins(0, 10, 0, 0);
				lpText.addRule(RelativeLayout.BELOW, arEditOilFields.get(arEditOilFields.size() - 1).getId());
				lpText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				editText.setLayoutParams(lpText);
				layoutField.addView(editText);
				arEditOilFields.add(editText);
				RelativeLayout.LayoutParams lpBtn = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lpBtn.setMargins(0, 10, 0, 0);
					lpBtn.addRule(RelativeLayout.BELOW, editText.getId());
				  lpBtn.addRule(RelativeLayout.RIGHT_OF, tvLabel.getId());
					// The button's rules are moved under the newest litres input.
					btn.setLayoutParams(lpBtn);
			  
	              }

	          });
			
			// Only new fields get the Add button.
			if(isNew)
			layoutField.addView(btn);
			
            }
		return layoutField;
			
		}
		/**
		 * Linear search returning the index of a code. Example: codes 0, 5, 9 give 2 for code 9. A
		 * missing code gives 0, the first option. The codes array must not be null.
		 */
		private int GetValueIndexBydID(int nID)
		{
			for(int i = 0; i < arrayOptionValues.length; i ++)
			{
				if(arrayOptionValues[i] == nID)
					return i;
			}
			return 0;
		}
		/**
		 * Listener set through SetOnItemSelected and applied to the spinner at each build.
		 */
		AdapterView.OnItemSelectedListener spinnerlistener = null;
		/**
		 * Builds a label and single-choice spinner. It interprets Value three ways: a position
		 * when refreshing, nothing when new, and an option code for existing fields.
		 */
		public View GetDropDownField(){
		     final TextView tvLabel = new TextView(Globals.activity);
			tvLabel.setText(strLabel);
			tvLabel.setLayoutParams(lpParamsLabel);
			tvLabel.setId(MainActivity.generateViewId());
			tvLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.LEFT);
			tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			
			if(bBiggerPaddings)
				tvLabel.setPadding(5, 5, 5, 5);

			layoutTextAndControl.addView(tvLabel);
			layoutField.addView(layoutTextAndControl);
			
						
			AddCheckBoxAndComments();
			AddPhotos();
			
	        // On refresh, the old spinner position becomes Value before the spinner is replaced.
	        if(spinControl != null && isRefreshing)
			{
				Value = spinControl.getSelectedItemPosition();
			}
	        this.spinControl = new Spinner(Globals.activity);
			this.spinControl.setBackgroundResource(R.drawable.item_rounded_gray);

			if(bBiggerPaddings)
				this.spinControl.setPadding(5, 5, 5, 5);


		if(spinnerlistener != null)
			this.spinControl.setOnItemSelectedListener(spinnerlistener);
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(this.arrayOptions));
			SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, R.layout.simple_spinner_style, list);
			adapter.setDropDownViewResource(R.layout.simple_spinner_item);
			spinControl.setAdapter(adapter);
			// Example for an existing field: Value 9 with codes 0, 5, 9 selects index 2.
			// Non-numeric Value resets to the text zero and the first option.
			try
			{
				if(isRefreshing)
					spinControl.setSelection(Integer.parseInt(Value.toString()));
				else if(isNew)
					spinControl.setSelection(0);
				else if(Integer.parseInt(Value.toString()) > 0)
					spinControl.setSelection(GetValueIndexBydID(Integer.parseInt(Value.toString())));
				
			}catch(Exception e)
			{
				Value = "0";
				spinControl.setSelection(0);
			}
				 
			// Existing fields that are not editable are shown disabled, selected through the floor
			// map when the floor functionality is on, or through the code otherwise.
			if(isNew==false && bEditable == false){
				
				if(nFunctionality == CAF_Functionalities.HIDE_INACTIVE_GROUPS_FOR_FLOOR)
					spinControl.setSelection(adapter.getPosition(Globals.activity.objServer.GetActiveObject().mapLocationFloors.get(Globals.activity.objServer.GetActiveAudit(isNew).nLocationsId).get(Integer.parseInt(Value.toString()))));
					else
				{
				    try
				    {
				    	if(spinControl.getItemAtPosition(GetValueIndexBydID(Integer.parseInt(Value.toString()))) != null)
				    	{
				    		spinControl.setSelection(GetValueIndexBydID(Integer.parseInt(Value.toString())));
				    	}
				    }catch(Exception e)
				    {
				    	e.printStackTrace();
				    }
				}
				spinControl.setEnabled(false);
			}
			


			
			// Existing editable fields switch permanently to CHANGE_TASK_STATUS, whose listener
			// below sends each user change.
			if(isNew==false && bEditable == true)
			{
				nFunctionality = CAF_Functionalities.CHANGE_TASK_STATUS;
			}
			else if(this.arOptionColors != null && this.arOptionColors[0].length() > 0)
			{
				// When the first option has a colour, the label background follows the selected
				// option's colour. Setting this listener replaces any listener set from
				// spinnerlistener.
				spinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
	                @Override
					public void onItemSelected(AdapterView<?> parent, View v, final int position,
	                        long id) {
	                	
	
	        			// The first callback only records the position and applies its colour;
	        			// later callbacks with a new position recolour.
	        			if(spinControl.getSelectedItemPosition() != lastPos && lastPos != -1)
	        			{
	        				lastPos = spinControl.getSelectedItemPosition();
							if(arOptionColors[position].length() > 0)
	        				tvLabel.setBackgroundColor(Color.parseColor(arOptionColors[position]));
	        				
	        			}
	        			else
	        			{

							if(lastPos == -1 && arOptionColors[position].length()	 > 0)
								tvLabel.setBackgroundColor(Color.parseColor(arOptionColors[position]));
	        				lastPos = spinControl.getSelectedItemPosition();
	        			}
	              }
	
	                @Override
					public void onNothingSelected(AdapterView<?> parent) {
	
	                }
	            });
			}


       // Like the colour listener, but also sends a change packet for every selection after the
       // first, which comes from setup.
       if(nFunctionality == CAF_Functionalities.CHANGE_TASK_STATUS) 
       {
	       spinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
	            @Override
				public void onItemSelected(AdapterView<?> parent, View v, final int position,
	                    long id) {
	            	

	    			if(spinControl.getSelectedItemPosition() != lastPos && lastPos != -1)
	    			{
	    				lastPos = spinControl.getSelectedItemPosition();
						if(arOptionColors[position].length()	 > 0)
						tvLabel.setBackgroundColor(Color.parseColor(arOptionColors[position]));
						SendTaskChangedEvent();
			    		 
	            		
	    			}
	    			else
	    			{
						if(lastPos == -1 && arOptionColors[position].length() > 0)
							tvLabel.setBackgroundColor(Color.parseColor(arOptionColors[position]));
	    				lastPos = spinControl.getSelectedItemPosition();
	    				
	    			}
	          }
	
            @Override
			public void onNothingSelected(AdapterView<?> parent) {

            }
        });

       }

		    // The control is placed only when there is no activation box or the field already
		    // exists.
		    spinControl.setLayoutParams(lpParamsControl);
			spinControl.setBackgroundResource(R.drawable.item_rounded_gray);

			if(isNew==false||bCheckBoxActivation == false)
			{
				layoutTextAndControl.addView(spinControl);
				if(bHaveComments)
					layoutField.addView(editComments);
			}
		return layoutField;
			
		}


		/**
		 * Builds a label and MultiSpinner. Value is a JSON array of codes turned into option
		 * indexes, so codes 5 and 9 among 0, 5, 9 select indexes 1 and 2.
		 */
		public View GetMultiDropDownField(){
			TextView tvLabel = new TextView(Globals.activity);
			tvLabel.setText(strLabel);
			tvLabel.setLayoutParams(lpParamsLabel);
			tvLabel.setId(MainActivity.generateViewId());
			tvLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.LEFT);
			tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			
			if(bBiggerPaddings)
				tvLabel.setPadding(5, 5, 5, 5);

		layoutTextAndControl.addView(tvLabel);
		layoutField.addView(layoutTextAndControl);



		AddCheckBoxAndComments();
		AddPhotos();

		// On refresh, the current selection is read back through GetValue as a JSON array, so it
		// survives the rebuild.
		if(multiSpinControl != null && isRefreshing)
			{
				Value = GetValue();
			}
		multiSpinControl = new MultiSpinner(Globals.activity);
		multiSpinControl.setBackgroundResource(R.drawable.item_rounded_gray);

			if(bBiggerPaddings)
				multiSpinControl.setPadding(5, 5, 5, 5);

		if(spinnerlistener != null)
			multiSpinControl.setOnItemSelectedListener(spinnerlistener);
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(this.arrayOptions));
			SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, R.layout.simple_spinner_style, list);
			adapter.setDropDownViewResource(R.layout.simple_spinner_item);
			multiSpinControl.setAdapter(adapter);

		List<Integer> listSelected = new ArrayList<>();
		// Codes may be JSON strings or numbers, since each is converted to text before parsing.
		// Invalid JSON is printed and nothing is selected.
		if(Value != null && Value.toString().length() > 0)
		{

			JSONArray arCodes;
			try {
				arCodes = new JSONArray(Value.toString());
				for(int i = 0; i < arCodes.length(); i ++)
				{
					listSelected.add(GetValueIndexBydID(Integer.parseInt(arCodes.get(i).toString())));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		multiSpinControl.setItems(list, "Select", listSelected);


		// The array passed to this listener becomes arValuesSelected, which GetValue and
		// CheckValue read.
		multiSpinControl.setListener(selected -> arValuesSelected = selected);
			if(isNew==false && bEditable == false)
				multiSpinControl.setEnabled(false);
			
			
			if(isNew==false && bEditable == true )
				nFunctionality = CAF_Functionalities.CHANGE_TASK_STATUS;

       if(nFunctionality == CAF_Functionalities.CHANGE_TASK_STATUS) 
       {
			multiSpinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	            @Override
				public void onItemSelected(AdapterView<?> parent, View v, final int position,
	                    long id) {

	    			// Sends a change packet when the position differs from the recorded one.
	    			// lastPos is recorded only on the first callback or when the position matches.
	    			if(multiSpinControl.getSelectedItemPosition() != lastPos && lastPos != -1)
	    			{
	            		SendTaskChangedEvent();
			    		 
	            		
	    			}
	    			else
	    			{
	    				lastPos = multiSpinControl.getSelectedItemPosition();
	    				
	    			}
	          }

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
	    }

			multiSpinControl.setLayoutParams(lpParamsControl);
			multiSpinControl.setBackgroundResource(R.drawable.item_rounded_gray);

			if(isNew==false||bCheckBoxActivation == false)
			{
				layoutTextAndControl.addView(multiSpinControl);
				if(bHaveComments)
					layoutField.addView(editComments);
			}

			return layoutField;

		}
		

		/**
		 * Drops the references to built controls and the oil lists. Until GetView runs again,
		 * readers of those controls fail, and the builders have no old control to capture from.
		 */
		public void ResetAnswer() {

				arAutoCompleteFields = new ArrayList<InstantAutoComplete>();
			    arEditOilFields = new ArrayList<EditText>();
				editControl = null;
				spinControl = null;
				autospinControl = null;
				chCheckControl = null;
				multiAutoControl = null;
				editComments = null;
		
		}
		
		/**
		 * Outer wrapper of a double dropdown, holding layoutField with both spinner rows.
		 */
		LinearLayout doubleLayout;
		/**
		 * Parent options keyed by code, used to turn a selected parent label back into its code.
		 */
		TwoWayHashmap<Integer, String> mapMultiTargets;
		/**
		 * Child option maps keyed by parent code.
		 */
		TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> mapRiskAreas;
		public String strLabel2 = "";
		/**
		 * Must be called before GetView for a DOUBLE_DROPDOWN, since the builder and GetValue read
		 * these maps.
		 */
		public void InitDoubleSpinner(TwoWayHashmap<Integer, String> mapMultiTargets, TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> mapRiskAreas, String strLabel2)
		{
			this.mapMultiTargets = mapMultiTargets;
			this.mapRiskAreas = mapRiskAreas;
			this.strLabel2 = strLabel2;
		}
		/**
		 * Builds two rows: a parent spinner, then a child spinner whose options depend on the
		 * parent's selection. Both rows go inside layoutField, which is wrapped in doubleLayout.
		 */
		public View GetDoubleDropDownField(){
			LinearLayout.LayoutParams lpParamsDouble = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			doubleLayout = new LinearLayout(Globals.activity);
			doubleLayout.setOrientation(LinearLayout.VERTICAL);
			doubleLayout.setLayoutParams(lpParamsDouble);

				
			TextView tvLabel1 = new TextView(Globals.activity);
			tvLabel1.setText(strLabel);
			tvLabel1.setLayoutParams(lpParamsLabel);
			tvLabel1.setId(MainActivity.generateViewId());
			tvLabel1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.LEFT);
			tvLabel1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			layoutTextAndControl.addView(tvLabel1);
			layoutField.addView(layoutTextAndControl);
			AddCheckBoxAndComments();
			AddPhotos();
			
	        // On refresh, the old parent position becomes Value before the spinner is replaced.
	        if(spinControl != null && isRefreshing)
			{
				Value = spinControl.getSelectedItemPosition();
			}
	        this.spinControl = new Spinner(Globals.activity);
			this.spinControl.setBackgroundResource(R.drawable.item_rounded_gray);

			ArrayList<String> list = new ArrayList<String>(Arrays.asList(this.arrayOptions));
			// Parent options are the map's labels, not arrayOptions.
			SpinnerAdapter adapter = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, mapMultiTargets.values().toArray(new String[mapMultiTargets.size()]));
			adapter.setDropDownViewResource(R.layout.simple_spinner_item);
			spinControl.setAdapter(adapter);
			
			// Each parent selection rebuilds the child spinner's options.
			spinControl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
				public void onItemSelected(AdapterView<?> parent, View view, final int position,
                        long id) {
        			onDoubleSpinnerFirstItemSelected(view);
              }

                @Override
				public void onNothingSelected(AdapterView<?> parent) {

                }
            });
			// Refreshing restores the stored position; new fields start at position 0. A
			// non-numeric Value resets to the text zero and position 0.
			try
			{
				if(isRefreshing)
					spinControl.setSelection(Integer.parseInt(Value.toString()));
				else if(isNew && (isRefreshing == false || Integer.parseInt(Value.toString()) == -1))
					spinControl.setSelection(0);
				else if(isNew && isRefreshing == true)
					spinControl.setSelection(0);
				
			}catch(Exception e)
			{
				Value = "0";
				spinControl.setSelection(0);
			}
				 
			// For existing fields that are not editable, Value must be a numeric position, as this
			// call is outside the try.
			if(isNew==false && bEditable == false){
				
				spinControl.setSelection(Integer.parseInt(Value.toString()));
				spinControl.setEnabled(false);
				
							
			}
	        
		    spinControl.setLayoutParams(lpParamsControl);
			spinControl.setBackgroundResource(R.drawable.item_rounded_gray);

			if(isNew==false||bCheckBoxActivation == false)
			{
				layoutTextAndControl.addView(spinControl);
			}
			

			// Replaces layoutTextAndControl with a new row for the child spinner; the parent row
			// stays inside layoutField.
			layoutTextAndControl = new LinearLayout(Globals.activity);
			layoutTextAndControl.setOrientation(LinearLayout.HORIZONTAL);
			layoutTextAndControl.setWeightSum(100);
LinearLayout.LayoutParams lpparam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lpparam.setMargins(0, 10, 0, 0);
			layoutTextAndControl.setLayoutParams(lpparam);
			layoutTextAndControl.setGravity(Gravity.CENTER_VERTICAL);
			
			tvLabel1 = new TextView(Globals.activity);
			tvLabel1.setText(strLabel2);
			tvLabel1.setLayoutParams(lpParamsLabel);
			tvLabel1.setId(MainActivity.generateViewId());
			tvLabel1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.LEFT);
			tvLabel1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
			layoutTextAndControl.addView(tvLabel1);
			
			// Runs a second time for the child row, so the comments box and activation box built
			// here replace those from the first call.
			AddCheckBoxAndComments();
			AddPhotos();
			
	        if(spinControlChild != null && isRefreshing)
			{
				Value2 = spinControlChild.getSelectedItemPosition();
			}
	        this.spinControlChild = new Spinner(Globals.activity);
			this.spinControlChild.setBackgroundResource(R.drawable.item_rounded_gray);
			
			// The child starts with a single NA option until the parent's child list is loaded.
			String [] arEmpty = {"NA"};
			SpinnerAdapter adapterChildControl = new SpinnerAdapter(Globals.activity, android.R.layout.simple_spinner_item, arEmpty);
			adapterChildControl.setDropDownViewResource(R.layout.simple_spinner_item);
				spinControlChild.setAdapter(adapterChildControl);
			
			
			// lastPos is reset so the call below reloads the child list even when the parent
			// position matches an earlier build.
			lastPos = -1;
			onDoubleSpinnerFirstItemSelected(spinControl);
			try
			{
				if(isRefreshing)
					spinControlChild.setSelection(Integer.parseInt(Value2.toString()));
				else if(isNew && (isRefreshing == false || Integer.parseInt(Value2.toString()) == -1))
					spinControlChild.setSelection(0);
				else if(isNew && isRefreshing == true)
					spinControlChild.setSelection(0);
				
			}catch(Exception e)
			{
				Value2 = "0";
				spinControlChild.setSelection(0);
			}
				 
			// For existing fields that are not editable, Value2 must be a numeric position.
			if(isNew==false && bEditable == false){
				
				spinControlChild.setSelection(Integer.parseInt(Value2.toString()));
				spinControlChild.setEnabled(false);
			}
	        
		    spinControlChild.setLayoutParams(lpParamsControl);
			spinControlChild.setBackgroundResource(R.drawable.item_rounded_gray);

			// The child row, comments box and photo button are added only when there is no
			// activation box or the field already exists.
			if(isNew==false||bCheckBoxActivation == false)
			{
				layoutTextAndControl.addView(spinControlChild);
				layoutField.addView(layoutTextAndControl);
				if(bHaveComments)
					layoutField.addView(editComments);
				if(bHavePhotoes && isNew)
					layoutField.addView(btnAtachPhoto);
			}
			doubleLayout.addView(layoutField);
			return doubleLayout;
			
		}
		 /**
		  * Only dropdown fields accept a listener; it takes effect at the next GetView.
		  */
		 public void SetOnItemSelected(AdapterView.OnItemSelectedListener spinnerlistener)
		 {
			 
			 if(nType != Types.TYPE_DROPDOWN)
				 return;
			 this.spinnerlistener = spinnerlistener;
		 }
		
		 /**
		  * Reloads the child spinner with the options belonging to the selected parent code,
		  * selecting the first one.
		  */
		 void onDoubleSpinnerFirstItemSelected(View view)
		 {

				// A disabled view skips the reload, which keeps the child options of existing,
				// non-editable fields as they are.
				if(view.isEnabled() == false)
					return;
				try{
				// An unchanged parent position keeps the child list, so repeated callbacks don't
				// reset the child selection.
				if(spinControl.getSelectedItemPosition() == lastPos )
				{
					return;
				}
				lastPos = spinControl.getSelectedItemPosition();
					// The parent label is mapped back to its code, and that code's child map
					// supplies the labels. A missing entry throws, and the exception is printed
					// while the child keeps its old options.
					SpinnerAdapter adapterChildControl = new SpinnerAdapter(Globals.activity, 
	    					android.R.layout.simple_spinner_item, mapRiskAreas.get(mapMultiTargets.getSwapped(spinControl.getSelectedItem().toString())).values().toArray(new String[mapRiskAreas.get(mapMultiTargets.getSwapped(spinControl.getSelectedItem().toString())).size()]));
					adapterChildControl.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    			spinControlChild.setAdapter(adapterChildControl);
	    			spinControlChild.setSelection(0);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
						                
		 }
	}
