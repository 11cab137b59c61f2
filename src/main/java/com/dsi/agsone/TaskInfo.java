/*
 * Holds one task parsed from a server JSON object, together with the photos and signature gathered
 * on the device, and turns them into upload packets for AuditFIFO. LoadData fills the fields and
 * falls back to custom field values through GetCafValue when the due date or subject is absent.
 * AddImage lays thumbnails out in a table, and ShowImage opens the full file for a tapped
 * thumbnail by matching indexes between arScaledImages and arImages. CompleteTask and SendImages
 * share arPackets: image, signature and status packets are collected there and then saved in one
 * call.
 */
package com.dsi.agsone;

import URLS.URLS_2;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.dsi.agsone.communication.AuditFIFO;
import com.dsi.agsone.communication.CommPacket;
import com.dsi.agsone.communication.HttpData;
import com.dsi.agsone.custom.CustomTaskField;
import com.dsi.agsone.custom.CustomTaskGroupView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo implements java.io.Serializable
{
	public ArrayList<String> arImageUrls;
	public int nId;
	public boolean bCompleted;
	public int Status;  // todo = 1, in_progress = 2, Completed = 3.
	public String strAssignee;
	public int nAssigneeUserID;
	public String Message;
	public String dueDate;
	public String Location = "";
	public int nLocationID;
	public String Target = "";
	public String Area = "";
	public String CreatedBy;
	public String createdDate;
	public String Customer;
	public int nClientID;
	public String Object;
	public int nObjectID;
	public String Subject;
	public ArrayList<CustomTaskGroupView> arGroupViews = new ArrayList<>();
	public ArrayList<CustomTaskField> arTaskCafs = new ArrayList<>();
	public ArrayList<File> arImages = new ArrayList<>();
	public ArrayList<Bitmap> arScaledImages = new ArrayList<>();
	public File fileSignImage = null;
	public boolean bForAudit;
	public String strComments;
	public int requestedAction;
	public int BatchNumber = 0;
	public boolean bHide = false;
	public boolean bRequiredImages = false;
	public boolean bRequiredSign = false;
	public String strTitle = "";

	/**
	 * Created on the first AddImage call and reused afterwards, so each later image joins the
	 * table's last row or a new row below it.
	 */
	TableLayout tableImages = null;
	/**
	 * CompleteTask replaces this with a fresh list; SendImages only creates it when null and
	 * otherwise appends to it.
	 */
	ArrayList<CommPacket> arPackets = null;

	/**
	 * ID, AssigneeUserName, CreatedByUserName, CustomerName, CustomerID, ObjectName and ObjectID
	 * are read without a presence check, so a missing key throws JSONException; most other keys
	 * are optional.
	 */
	public void LoadData(JSONObject jsTask) throws JSONException, ParseException
	{
		// Replaced on every call so that loading the same object twice does not duplicate the
		// URLs.
		arImageUrls = new ArrayList<String>();
		nId = jsTask.getInt("ID");
		strAssignee = jsTask.getString("AssigneeUserName");
		CreatedBy = jsTask.getString("CreatedByUserName");
		if (jsTask.has("BatchNumber") && !jsTask.isNull("BatchNumber"))
			BatchNumber = jsTask.getInt("BatchNumber");
		if (jsTask.has("Title") && !jsTask.isNull("Title"))
			strTitle = jsTask.getString("Title");

		nAssigneeUserID = 0;
		if (jsTask.has("AssigneeUserID"))
		  nAssigneeUserID = jsTask.getInt("AssigneeUserID");
		if (jsTask.has("Message"))
		   Message = jsTask.getString("Message");

		if (jsTask.has("LocationName") && ! jsTask.isNull("LocationName"))
		{
			Location = jsTask.getString("LocationName");
			// LocationID is read only when LocationName is present and non-null; otherwise
			// nLocationID keeps its previous value.
			nLocationID = jsTask.getInt("LocationID");
		}
		if (jsTask.has("TargetName") && ! jsTask.isNull("TargetName"))
			Target = jsTask.getString("TargetName");
		if (jsTask.has("AreaName") && ! jsTask.isNull("AreaName"))
			Area = jsTask.getString("AreaName");

		if (jsTask.has("IssueImages") && ! jsTask.isNull("IssueImages"))
		{
			JSONArray jsIssueImages = jsTask.getJSONArray("IssueImages");
			for (int i = 0; i < jsIssueImages.length(); i++)
			{
				JSONObject jsIssueImage = jsIssueImages.getJSONObject(i);
				arImageUrls.add(jsIssueImage.getString("FileName"));
			}
		}

		// The comparisons are case-sensitive, and an unrecognised string leaves Status unchanged;
		// on a fresh object, "done" keeps 0, so bCompleted becomes false.
		if (jsTask.has("Status"))
		{
			if (jsTask.getString("Status").compareTo("todo") == 0)
				Status = 1;
			else if (jsTask.getString("Status").compareTo("in_progress") == 0)
				Status = 2;
			else if (jsTask.getString("Status").compareTo("Completed") == 0)
				Status = 3;
		}

		bForAudit = false;
		if (jsTask.has("ForceAction"))
		   bForAudit = jsTask.getString("ForceAction").compareToIgnoreCase("Audit") == 0;
		if (jsTask.has("RequiredImages"))
			bRequiredImages = jsTask.getString("RequiredImages").compareToIgnoreCase("Yes") == 0;
		if (jsTask.has("RequiredSign"))
			bRequiredSign = jsTask.getString("RequiredSign").compareToIgnoreCase("Yes") == 0;

		// Derived only after the status mapping above, so it is true only for "Completed".
		bCompleted = Status == 3;


		Customer = jsTask.getString("CustomerName");
		nClientID = jsTask.getInt("CustomerID");
		Object = jsTask.getString("ObjectName");
		nObjectID = jsTask.getInt("ObjectID");

		// Each value in the CustomFields object is parsed separately, and values that parse to
		// null are skipped. Without this key, arTaskCafs keeps whatever list it already held,
		// which the fallbacks below then search.
		if (jsTask.has("CustomFields"))
		{
			JSONObject jsTaskCafs = jsTask.getJSONObject("CustomFields");
			Iterator<String> iCafs = jsTaskCafs.keys();

			arTaskCafs = new ArrayList<CustomTaskField>();
			String strKey;
			while(iCafs.hasNext())
			{
				strKey = iCafs.next();
				CustomTaskField caf = CustomTaskField.CustomTaskFieldFromJson(jsTaskCafs.getJSONObject(strKey));
				if (caf != null)
				{
					caf.bBiggerMargins = true;
					arTaskCafs.add(caf);
				}
			}
		}

		if (jsTask.has("DueDate"))
		{
			// The pattern uses the device's default time zone. getMonth is zero-based and getYear
			// counts from 1900, which is why 1 and 1900 are added; month index 2 and day 7 print
			// as "07/03".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = sdf.parse(jsTask.getString("DueDate"));
			dueDate = String.format("%02d", date.getDate()) + "/" + String.format("%02d", date.getMonth() + 1) + "/" + (date.getYear() + 1900) + ", " + String.format("%02d", date.getHours()) + ":" + String.format("%02d", date.getMinutes()) + ":" + String.format("%02d", date.getSeconds());

			// CreatedDate is read only in this branch and must be present here; when DueDate is
			// missing, createdDate stays unset.
			date = sdf.parse(jsTask.getString("CreatedDate"));
			createdDate = String.format("%02d", date.getDate()) + "/" + String.format("%02d", date.getMonth() + 1) + "/" + (date.getYear() + 1900) + ", " + String.format("%02d", date.getHours()) + ":" + String.format("%02d", date.getMinutes()) + ":" + String.format("%02d", date.getSeconds());
		}
		else
		{
			// Uses the display value of the custom field named "datetime", or "" when no such
			// field exists.
			dueDate = GetCafValue("datetime");
		}
		if (jsTask.has("Subject"))
			Subject = jsTask.getString("Subject");
		else
			Subject = GetCafValue("subject");
	}

	/**
	 * Scans the fields in order, and the first name that matches without regard to case wins when
	 * names repeat. Any exception, such as a field whose name is null, is swallowed and gives "".
	 */
	public String GetCafValue(String strCaf)
	{
		try {
			for (int i = 0; i < arTaskCafs.size(); i++)
			{
				if (arTaskCafs.get(i).strValueName.compareToIgnoreCase(strCaf) == 0)
					return arTaskCafs.get(i).strDisplayValue;
			}
		} catch (Exception ex)
		{

		}
		return "";
	}

	/**
	 * Same scan as GetCafValue, but returns the field itself, or null when nothing matches or the
	 * scan throws.
	 */
	public CustomTaskField GetCaf(String strCafName)
	{
		try {
			for (int i = 0; i < arTaskCafs.size(); i++)
			{
				if (arTaskCafs.get(i).strValueName.compareToIgnoreCase(strCafName) == 0)
					return arTaskCafs.get(i);
			}
		} catch (Exception ex)
		{

		}
		return null;
	}

	/**
	 * The bitmap's position in arScaledImages becomes its tag, so callers must add files to
	 * arImages in the same order for ShowImage to open the right one. nInsertPosition is used only
	 * when the table is first created.
	 */
	public void AddImage(Bitmap bmp, ViewGroup viewGroupImage, int nInsertPosition)
	{
		if (arScaledImages == null)
			arScaledImages = new ArrayList<Bitmap>();
		arScaledImages.add(bmp);

		TableRow rowImages;
		if (tableImages == null)
		{
			tableImages = new TableLayout(Globals.activity);
			LinearLayout.LayoutParams layoutParamsTable = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tableImages.setLayoutParams(layoutParamsTable);

			rowImages = new TableRow(Globals.activity);
			rowImages.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
			tableImages.addView(rowImages);
			viewGroupImage.addView(tableImages, nInsertPosition);
		}
		else
		{
			rowImages = (TableRow)tableImages.getChildAt(tableImages.getChildCount() - 1);
		}
		// Start a new row when the image no longer fits into the current one.
		if (rowImages.getWidth() + bmp.getWidth() + 20 >= viewGroupImage.getWidth())
		{
			// For example, a row 600 wide plus a 300-wide bitmap plus 20 gives 920, which is at
			// least a 900-wide container, so the image goes into a new row.
			rowImages = new TableRow(Globals.activity);
			rowImages.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
			tableImages.addView(rowImages);
		}

		ImageView img = new ImageView(Globals.activity);
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(10, 10, 10, 10);
		img.setLayoutParams(layoutParams);
		img.setImageBitmap(bmp);
		// The tag is read back in the click listener; a tag equal to the new size minus one points
		// at the bitmap just added.
		img.setTag(arScaledImages.size() - 1);
		img.setOnClickListener(v -> {
			int nPos = (int)v.getTag();
			ShowImage(nPos);
		});

		rowImages.addView(img);
	}

	/**
	 * Decodes the full-size file from arImages instead of reusing the scaled bitmap, and shows it
	 * filling a title-less dialog with a transparent background.
	 */
	public void ShowImage(int nPos)
	{
		Dialog dlgImage = new Dialog(Globals.activity);
		dlgImage.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlgImage.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dlgImage.setOnDismissListener(dialog -> {
		});

		ImageView img = new ImageView(Globals.activity);
		Bitmap bmpImage = BitmapFactory.decodeFile(arImages.get(nPos).getAbsolutePath());
		img.setImageBitmap(bmpImage);

		dlgImage.addContentView(img, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		dlgImage.show();
	}

	/**
	 * recycle releases each bitmap's pixel memory; the files in arImages are only removed from the
	 * list, not deleted.
	 */
	public void ClearImages()
	{
		arImages.clear();
		for (int i = 0; i < arScaledImages.size(); i++)
		{
			if (arScaledImages.get(i) != null)
				arScaledImages.get(i).recycle();
		}
		arScaledImages.clear();
	}

	/**
	 * Returns false with nothing queued when the task has no custom field named "Status". The task
	 * ID sent comes from the server object's active task, not from this object's nId.
	 */
	public boolean CompleteTask()
	{
		arPackets = new ArrayList<>();
		CommPacket cp = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_CHANGE_TASK_FIELD, CommPacket.PacketType.PT_TASK);
		cp.arData.add(new HttpData("TaskID", HttpData.DataType.DT_TEXT, "" + Globals.activity.objServer.GetActiveTask().nId));
		cp.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + Globals.activity.objServer.nUserId));
		cp.arData.add(new HttpData("Message", HttpData.DataType.DT_TEXT, "" + strComments));
		CustomTaskField caf = GetCaf("Status");
		if (caf != null)
		{
			cp.arData.add(new HttpData("FieldKey", HttpData.DataType.DT_TEXT, caf.strValueName));
			cp.arData.add(new HttpData("Value", HttpData.DataType.DT_TEXT, "5"));
			cp.arData.add(new HttpData("FieldID", HttpData.DataType.DT_TEXT, caf.nID));
		}
		else
			return false;

		// Passing false keeps SendImages from saving on its own, so everything is saved in one
		// call below. The image packets are appended first, so the status packet is queued after
		// them.
		SendImages(false);
		arPackets.add(cp);

		try
		{
			// On failure, the method returns false before ClearImages, so the images stay
			// available for another attempt.
			AuditFIFO.SaveToFile(arPackets, true);
		} catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		ClearImages();

		return true;
	}

	/**
	 * Photos are sent with Type "1" and the signature with Type "2". An exception while building
	 * any packet returns at once, so later images, the signature and the save below are skipped.
	 */
	public void SendImages(boolean bTaskCreation)
	{
		if (arPackets == null)
			arPackets = new ArrayList<>();
		for (int i = 0; i < arImages.size(); i++)
		{
			try
			{
				CommPacket cpImage = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_ADD_TASK_IMAGE, CommPacket.PacketType.PT_TASK);
				cpImage.arData.add(new HttpData("TaskID", HttpData.DataType.DT_TEXT, "" + Globals.activity.objServer.GetActiveTask().nId));
				cpImage.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + Globals.activity.objServer.nUserId));
				cpImage.arData.add(new HttpData("Type", HttpData.DataType.DT_TEXT, "1"));
				cpImage.arData.add(new HttpData("Image", HttpData.DataType.DT_FILE, arImages.get(i)));
				if (bTaskCreation)
					cpImage.arData.add(new HttpData("DuringTaskCreation", HttpData.DataType.DT_TEXT, "true"));

				cpImage.arFilePhotImg.add(arImages.get(i));
				arPackets.add(cpImage);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return;
			}
		}
		if (fileSignImage != null)
		{
			try
			{
				CommPacket cpSign = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_ADD_TASK_IMAGE, CommPacket.PacketType.PT_TASK);
				cpSign.arData.add(new HttpData("Type", HttpData.DataType.DT_TEXT, "2"));
				cpSign.arData.add(new HttpData("TaskID", HttpData.DataType.DT_TEXT, "" + Globals.activity.objServer.GetActiveTask().nId));
				cpSign.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + Globals.activity.objServer.nUserId));
				cpSign.arData.add(new HttpData("Image", HttpData.DataType.DT_FILE, fileSignImage));
				cpSign.arFilePhotImg.add(fileSignImage);
				arPackets.add(cpSign);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return;
			}
		}

		// Only the task-creation path saves here; otherwise the caller, such as CompleteTask,
		// saves arPackets itself.
		if (bTaskCreation)
		{
			try
			{
				AuditFIFO.SaveToFile(arPackets, true);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
