package com.dsi.agsone;

import URLS.URLS_2;
import android.os.AsyncTask;
import com.dsi.agsone.communication.AuditFIFO;
import com.dsi.agsone.communication.CommPacket;
import com.dsi.agsone.communication.HttpData;
import com.dsi.agsone.custom.CustomAuditField;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each Send method builds one request from objServer state and reports its outcome only through
 * m_bResult, m_strResult and m_exLastException.
 */
public class ServerComm extends AsyncTask<String , Integer, Void>
{
	ArrayList<CommPacket> arPackets; // List of the packets to send to server, or to save in audit fifo file

	private boolean m_bResult = false; // Operation result (passed to communication thread)
	private String m_strResult = ""; // If operation fails - error description
	private Exception m_exLastException = null; // If exception raised during the operation, it is kept here for the communication thread

	ServerManager objServer; // ServerManager instance that we will use for communications

	/*
	 * Builds the packet with the in-memory CAF results, then one packet per
	 * attached photo, and saves the whole packet set to the audit FIFO file.
	 */
	private void SendNfc_caf_results()
	{
		JSONObject js;
		CustomAuditField c;
		try
		{
			arPackets = new ArrayList<CommPacket>();

			// The result packet goes first in arPackets, and the photo packets follow in CAF
			// order.
			CommPacket p = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SAVE_NFC_CAF_RESULTS,
					CommPacket.PacketType.PT_CAF_RESULT_START);
			p.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, "" + objServer.nUserId));
			p.arData.add(new HttpData("NFCRequestID", HttpData.DataType.DT_TEXT, "" + objServer.LastNFCRequestID));
			p.arData.add(new HttpData("AndroidID", HttpData.DataType.DT_TEXT, objServer.AndroidID));
			// Formats in the device's default time zone, e.g. "2024-01-31 14:05:09".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			p.arData.add(new HttpData("ScanDate", HttpData.DataType.DT_TEXT, sdf.format(objServer.calTagScanTime.getTime())));
			p.arData.add(new HttpData("TagID", HttpData.DataType.DT_TEXT, objServer.tagInfo.strTagNumber));
			if (objServer.arScannedTags.size() > 1)
			{
				// The current scan is taken to be the last entry, so size() - 2 is the scan before
				// it; with 3 scanned tags that is index 1. With a single scan, neither
				// StartScanDate nor PreviousTagID is sent.
				p.arData.add(new HttpData("StartScanDate", HttpData.DataType.DT_TEXT, sdf.format(objServer.arScannedTags.get(objServer.arScannedTags.size() - 2).calTagScanTime.getTime())));
				p.arData.add(new HttpData("PreviousTagID", HttpData.DataType.DT_TEXT, objServer.arScannedTags.get(objServer.arScannedTags.size() - 2).strTagNumber));
			}
			p.arData.add(new HttpData("SublocationID", HttpData.DataType.DT_TEXT, objServer.tagInfo.nSubLocationID));

			JSONArray array = new JSONArray();
			int i = 0;
			for (i = 0; i < objServer.tagInfo.arTagCafs.size(); i++)
			{
				js = new JSONObject();
				c = objServer.tagInfo.arTagCafs.get(i);
				js.put("ID", "" + c.GetID());
				js.put("Value", c.GetValue() + "");
				
				// Comments are sent only when the comment editor is attached to a parent view.
				if (c.bHaveComments && c.editComments != null)
					if (c.editComments.getParent() != null)
						js.put("Comments", c.GetCommentValue() + "");
				
				// Values are reset while the packet is still only in memory, so any failure after
				// this point leaves them already reset.
				objServer.tagInfo.arTagCafs.get(i).ResetValue(); // The value is in the packet now, so it can be released
				array.put(js);
			}

			p.arData.add(new HttpData("Cafs", HttpData.DataType.DT_TEXT, array.toString()));

			arPackets.add(p);
			// Clears the scan history when the current sublocation, found through the location's
			// floor map, is a key of mapSame_tag_scan_sublocations. The next result then has no
			// previous tag. A failed lookup here lands in the catch, and nothing is saved.
			if (objServer.GetActiveClient().mapSame_tag_scan_sublocations
					.containsKey(objServer.GetActiveObject().mapLocationFloors.get(
							objServer.tagInfo.nLocationID).get(objServer.tagInfo.nSubLocationID)))
				objServer.arScannedTags.clear();
		}
		catch (Exception ex)
		{
			m_strResult = ex.getMessage();
			m_exLastException = ex;
			m_bResult = false;
			return;
		}

		// After the result packet, one packet per photo
		int i, j;
		for (i = 0; i < objServer.tagInfo.arTagCafs.size(); i++)
		{
			c = objServer.tagInfo.arTagCafs.get(i);
			if (c.arFilePhotImg != null && c.arFilePhotImg.size() > 0)
			{
				for (j = 0; j < c.arFilePhotImg.size(); j++)
				{
					try
					{
						CommPacket p = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SAVE_NFC_CAF_RESULT_IMAGE,
								CommPacket.PacketType.PT_CAF_RESULT);
						p.arData.add(new HttpData("CafID", HttpData.DataType.DT_TEXT, "" + c.GetID()));
						p.arData.add(new HttpData("Photo", HttpData.DataType.DT_FILE,
								c.arFilePhotImg.get(j)));

						p.arFilePhotImg.add(c.arFilePhotImg.get(j));

						arPackets.add(p);
					}
					catch (Exception ex)
					{
						m_strResult = ex.getMessage();
						m_exLastException = ex;
						m_bResult = false;
						return;
					}

				}
				// The photo list is dropped as soon as its packets are built, before the save
				// below, so the photos are not queued a second time.
				c.arFilePhotImg = null;
			}
		}

		m_bResult = true; // The packets are ready

		try
		{
			AuditFIFO.SaveToFile(arPackets, true); // Saves the packets to the audit FIFO file
		}
		catch (Exception ex)
		{
			m_strResult = ex.getMessage();
			m_exLastException = ex;
			m_bResult = false;
			return;
		}

		// Always true here, because every failure returns earlier. The request ID moves on only
		// after the packets are saved, so the next result gets a new NFCRequestID.
		if (m_bResult)
			objServer.LastNFCRequestID++;
	}

	private void SendTaskList()
	{
		try
		{
			MultipartEntityBuilder m = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType contenttype = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

			m.addTextBody("TagID", objServer.strTagID + "", contenttype);
			m.addTextBody("user_id", objServer.nUserId + "");
			m.addTextBody("tasklist_id", objServer.tagInfo.nTaskListID + "");
			if (objServer.tagInfo != null)
				if (objServer.tagInfo.strGPS.length() > 0)
					m.addTextBody("Coordinates", objServer.tagInfo.strGPS + "");
					
			
			JSONArray j = new JSONArray();
			
			for (int i = 0; i < objServer.tagInfo.arTaskControls.size(); i++)
			{
				JSONObject js = new JSONObject();
				// Each text control adds its own "comment" form field. All other controls go into
				// the child_results JSON array.
				if (objServer.tagInfo.arTaskControls.get(i).nType == CustomAuditField.Types.TYPE_TEXT)
					m.addTextBody("comment", objServer.tagInfo.arTaskControls.get(i)
							.GetValue(), contenttype);
				else
				{
					js.put("child_id", objServer.tagInfo.arTaskControls.get(i).GetID());
					js.put("parent_id", objServer.tagInfo.arTaskControls.get(i).GetParentID());
					js.put("value", objServer.tagInfo.arTaskControls.get(i).GetValue());
					j.put(js);
				}

			}
			
			m.addTextBody("child_results", j.toString() + "");

			JSONObject js = DoHttpPostEx(CommonURLs.URL_SEND_TASK_LIST, m);
			// A null response returns without touching m_bResult, so it keeps whatever value it
			// already had.
			if (js == null)
				return;
		}
		catch (Exception ex)
		{
			m_strResult = ex.getMessage();
			m_exLastException = ex;
			m_bResult = false;

			return;
		}

		m_bResult = true;
	}

	private void SendTagInfo()
	{
		try
		{
			MultipartEntityBuilder m = MultipartEntityBuilder.create();
			Charset chars = Charset.forName("utf-8");
			ContentType contenttype = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), chars);

			m.addTextBody("TagID", objServer.strTagID, contenttype);
			m.addTextBody("CustomerID", objServer.tagInfo.strCustomerID);
			m.addTextBody("ObjectID", objServer.tagInfo.strObjectID);
			m.addTextBody("TagType", objServer.tagInfo.strTagType);
			m.addTextBody("UserID", objServer.nUserId + "");
			// LocationID is sent only when it is zero or more.
			if (objServer.tagInfo.nLocationID > -1)
				m.addTextBody("LocationID", objServer.tagInfo.nLocationID + "");
			if (objServer.tagInfo.nMultitargetID > 0)
			{
				m.addTextBody("TargetID", objServer.tagInfo.nMultitargetID + "");
				// AreaID is sent only together with TargetID.
				if (objServer.tagInfo.nRiskAreaID > 0)
					m.addTextBody("AreaID", objServer.tagInfo.nRiskAreaID + "");
			}
			if (Globals.activity.gps.getLocation() != null)
				m.addTextBody(
						"Coordinates",
						Globals.activity.gps.getLocation().getLatitude() + ":"
								+ Globals.activity.gps.getLocation().getLongitude());

			// Needs at least three CAFs. Fewer throws, and the catch reports the error.
			if (objServer.tagInfo.strTagType.compareTo("Vehicle") == 0)
			{
				// A Vehicle tag has 3 NFC CAF fields that describe it: FleetNumber, RegistrationNumber, VehicleDescription
				m.addTextBody("FleetNumber", objServer.tagInfo.arTagCafs.get(0).GetValue());
				m.addTextBody("RegistrationNumber", objServer.tagInfo.arTagCafs.get(1).GetValue());
				m.addTextBody("VehicleDescription", objServer.tagInfo.arTagCafs.get(2).GetValue());
			}
			JSONArray j = new JSONArray();

			for (int i = 0; i < objServer.tagInfo.arTagCafs.size(); i++)
			{
				JSONObject js = new JSONObject();
				js.put("K", objServer.tagInfo.arTagCafs.get(i).strLabel);
				js.put("V", objServer.tagInfo.arTagCafs.get(i).GetValue());
				j.put(js);
			}
			m.addTextBody("NFCFields", j.toString());

			JSONObject js = DoHttpPostEx(CommonURLs.URL_SEND_TAG_INFO, m);
			if (js == null)
				return;
		}
		catch (Exception ex)
		{
			m_strResult = ex.getMessage();
			m_exLastException = ex;
			m_bResult = false;

			return;
		}
		m_bResult = true;
	}
}
