package com.dsi.agsone;

import URLS.URLS_2;
import android.app.ActivityManager;
import android.os.AsyncTask;
import com.dsi.agsone.communication.CommPacket;
import com.dsi.agsone.communication.HttpData;
import com.dsi.agsone.custom.CustomAuditField;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background task whose outcome is left in m_bResult, m_strResult, m_exLastException and
 * m_nLastError rather than returned.
 */
public class ServerComm extends AsyncTask<String, Integer, Void>
{
	/**
	 * Packets are appended in the order they are built, so the order here is the order the queue
	 * holds them.
	 */
	ArrayList<CommPacket> arPackets;
	private boolean m_bResult = false;
	private String m_strResult = "";
	private Exception m_exLastException = null;
	/**
	 * Set to 2 when the server returns an empty LocationsToShow list.
	 */
	private int m_nLastError = 0;
	ServerManager objServer;

	//////////////////////////////////////////////////////////////////////////

	private void SendImages()
	{
		// send images
		for (int i = 0; i < objServer.arFilePhotImg.size(); i++)
		{
			// Photos are queued as Type 1. A failure returns at once, and packets already in
			// arPackets stay queued. If there are no photos, this loop leaves m_bResult unchanged.
			try
			{
				CommPacket pack = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, CommPacket.PacketType.PT_UNDEFINED);
				pack.arData.add(new HttpData("Type", HttpData.DataType.DT_TEXT, "1"));
				pack.arData.add(new HttpData("Picture", HttpData.DataType.DT_FILE, objServer.arFilePhotImg.get(i)));
				
				objServer.arFilePhotImg.get(i).getName();
				pack.arFilePhotImg.add(objServer.arFilePhotImg.get(i));
				arPackets.add(pack);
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

		// signatures are not sent for object type flag 0x20
		if (objServer.mapFileSignImg != null && (objServer.GetActiveObject().nType & 0x20) != 0x20)
		{
			///////////// send auditor/auditee signatures
			try
			{
				for (Map.Entry<Integer, File> entry : objServer.mapFileSignImg.entrySet())
				{
					CommPacket pack = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, CommPacket.PacketType.PT_UNDEFINED);
					pack.arData.add(new HttpData("Type", HttpData.DataType.DT_TEXT, "2"));
					// The map key is sent as the signature index.
					pack.arData.add(new HttpData("Index", HttpData.DataType.DT_TEXT, entry.getKey() + ""));
					pack.arData.add(new HttpData("Picture", HttpData.DataType.DT_FILE, entry.getValue()));

					entry.getValue().getName();
					pack.arFilePhotImg.add(entry.getValue());
					arPackets.add(pack);
				}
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

		// send the questions images
		QuestionGroup qgTemp;
		QuestionInfo qiTemp;

		for (int nGr = 0; nGr < objServer.GetActiveObject().arqGroups.length; nGr++)
		{
			qgTemp = objServer.GetActiveObject().arqGroups[nGr];
			for (int nQ = 0; nQ < qgTemp.arQuestion.length; nQ++)
			{
				qiTemp = qgTemp.arQuestion[nQ];
				if (qiTemp.arQuestionImages != null)
				{
					for (int nCurImg = 0; nCurImg < qiTemp.arQuestionImages.size(); nCurImg++)
					{

						try
						{
							CommPacket pack = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, CommPacket.PacketType.PT_UNDEFINED);
							// In multi-level mode the group ID and its area ID are sent as well,
							// so the image can be tied to the right child area.
							if (objServer.GetActiveObject().bQuestionsMultiLevel)
							{
								pack.arData.add(new HttpData("GroupID", HttpData.DataType.DT_TEXT, qgTemp.nId + ""));
								pack.arData.add(new HttpData("ChildID", HttpData.DataType.DT_TEXT, qgTemp.nGroupAreaId + ""));
							}
							pack.arData.add(new HttpData("QuestionID", HttpData.DataType.DT_TEXT, qiTemp.nId + ""));
							pack.arData.add(new HttpData("Type", HttpData.DataType.DT_TEXT, "3"));
							pack.arData.add(new HttpData("Picture", HttpData.DataType.DT_FILE, qiTemp.arQuestionImages.get(nCurImg)));
							
							qiTemp.arQuestionImages.get(nCurImg).getName();
							pack.arFilePhotImg.add(qiTemp.arQuestionImages.get(nCurImg));
							arPackets.add(pack);
						}
						catch (Exception ex)
						{
							m_strResult = ex.getMessage();
							m_exLastException = ex;
							m_bResult = false;
							return;
						}
					}
					// Clearing the list after queuing stops a later call from queuing the same
					// question images again.
					qiTemp.arQuestionImages = null;
				}

				for (int cc = 0; cc < qiTemp.arQuestionCafs.size(); cc++)
				{
					CustomAuditField caf = qiTemp.arQuestionCafs.get(cc);
					if (caf.arFilePhotImg != null && caf.arFilePhotImg.size() > 0)
					{
						for (int nCurImg = 0; nCurImg < caf.arFilePhotImg.size(); nCurImg++)
						{
							try
							{
								// Custom audit field images are queued as Type 4 and tagged with
								// the question and field IDs.
								CommPacket pack = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_IMAGE, CommPacket.PacketType.PT_UNDEFINED);
								if (objServer.GetActiveObject().bQuestionsMultiLevel)
								{
									pack.arData.add(new HttpData("GroupID", HttpData.DataType.DT_TEXT, qgTemp.nId + ""));
									pack.arData.add(new HttpData("ChildID", HttpData.DataType.DT_TEXT, qgTemp.nGroupAreaId + ""));
								}
								pack.arData.add(new HttpData("QuestionID", HttpData.DataType.DT_TEXT, qiTemp.nId + ""));
								pack.arData.add(new HttpData("CAFID", HttpData.DataType.DT_TEXT, caf.GetID() + ""));
								pack.arData.add(new HttpData("Type", HttpData.DataType.DT_TEXT, "4"));
								pack.arData.add(new HttpData("Picture", HttpData.DataType.DT_FILE, caf.arFilePhotImg.get(nCurImg)));

								pack.arFilePhotImg.add(caf.arFilePhotImg.get(nCurImg));
								arPackets.add(pack);
							}
							catch (Exception ex)
							{
								m_strResult = ex.getMessage();
								m_exLastException = ex;
								m_bResult = false;
								return;
							}									
						}
						// Cleared for the same reason as the question image list above.
						caf.arFilePhotImg = null;
					}
				}
			}			
		}
		
		// send request for sending mails
		try
		{
			// Mail requests go after all image packets. A failure here is ignored and does not
			// change m_bResult.
			CommPacket pack1 = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_AUTO_MAILS, CommPacket.PacketType.PT_UNDEFINED);
			pack1.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, objServer.nUserId + ""));
			arPackets.add(pack1);
		}
		catch (Exception e)
		{
		}
		try
		{
			// With no address this returns. It is the last step, so nothing else is skipped.
			if (objServer.strEmailToSend.length() == 0)
			{
				return;
			}
			CommPacket pack1 = new CommPacket(URLS_2.SERVER_URL + CommonURLs.URL_SEND_AUDIT_TO_MAIL, CommPacket.PacketType.PT_UNDEFINED);
			pack1.arData.add(new HttpData("UserID", HttpData.DataType.DT_TEXT, objServer.nUserId + ""));
			pack1.arData.add(new HttpData("Mail", HttpData.DataType.DT_TEXT, objServer.strEmailToSend));
			arPackets.add(pack1);
		}
		catch (Exception e)
		{
		}
	}

	//////////////////////////////////////////////////////////////////////////
	
	private void GetQuestions(boolean bIsForGroups, boolean nIsForNestedLoop)
	{
		// Two phases: fetch the group list, then fetch questions for each group. bIsForGroups
		// picks the endpoints and ID fields, and nIsForNestedLoop allows appending to the existing
		// groups.
		String strWebServer;

		try
		{
			if (bIsForGroups == true)
			{
				strWebServer = CommonURLs.URL_GET_GROUPS;
			}
			else
			{
				strWebServer = CommonURLs.URL_GET_GROUPS_FOR_AUDIT;
			}
			
			MultipartEntityBuilder params;
			params = MultipartEntityBuilder.create();
			try
			{
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				MainActivity act = Globals.activity;
				ActivityManager activityManager = (ActivityManager) act.getSystemService(MainActivity.ACTIVITY_SERVICE);
				activityManager.getMemoryInfo(mi);
				// The division is on longs before widening, so the value is whole megabytes. For
				// example, 314,572,800 bytes gives 300.0.
				double availableMegs = mi.availMem / 1048576L;
				
				long MEGABYTE = 1024L * 1024L;
				Runtime runtime = Runtime.getRuntime();

				long usedMemInMB=(runtime.totalMemory() - runtime.freeMemory()) / MEGABYTE;
				long maxHeapSizeInMB=runtime.maxMemory() / MEGABYTE;
				long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;

				JSONObject androidmeta = new JSONObject();
				androidmeta.put("UserID", "" + objServer.nUserId);
				androidmeta.put("AndroidID", "" + objServer.AndroidID);
				androidmeta.put("FreeRAM", availableMegs);
				androidmeta.put("TotalRAM", (double) (mi.totalMem / 1048576L));
				androidmeta.put("availHeap", (double) availHeapSizeInMB);

				// memory info is only reported when the device is low on memory
				if(availableMegs < 200 || availHeapSizeInMB < 64)
				{
					params.addTextBody("Android_Meta", androidmeta.toString());
				}
			}
			catch(Exception ex)
			{
				// Failing to gather memory info only logs, and the request still goes out.
				ex.printStackTrace();
			}

			if (bIsForGroups == true)	// groups IDs
				params.addTextBody("ObjectID", objServer.GetActiveObject().nId + "");
			else	// questions IDs
				params.addTextBody("AuditID", objServer.GetActiveAudit(bIsForGroups).nId + "");

			if (objServer.GetActiveObject().bQuestionsMultiLevel == true && bIsForGroups == true && objServer.GetActiveClient().bHaveMultiTargets == true)
			{
				// If this and the location condition below both hold, two ChildID parts are sent.
				params.addTextBody("ChildID", objServer.GetActiveAudit(bIsForGroups).nRiskAreaId + "");
			}
			
			if (objServer.GetActiveObject().mapAuditConfig.containsKey("pre-audit-location-choose") == true && bIsForGroups == true)
			{
				params.addTextBody("ChildID", objServer.GetActiveAudit(bIsForGroups).nLocationsId + "");
			}
			
			params.addTextBody("UserID", objServer.nUserId + "");
			
			JSONObject loginResult = DoHttpPostEx(strWebServer, params);
			// A null response returns without touching m_bResult or m_strResult here.
			if(loginResult == null)
			{
				return;
			}
			// A missing "Data" key throws, and the outer catch records the load as failed.
			JSONArray arrJsonGroups = loginResult.getJSONArray("Data");
			if(loginResult.has("LocationsToShow"))
			{
				JSONArray arrJson = loginResult.getJSONArray("LocationsToShow");
				objServer.arLocationIDsToShow = new ArrayList<>();
				
				if (arrJson.length() == 0)
				{
					// Returning here skips the final m_bResult = true.
					m_nLastError = 2;
					m_strResult = "No Locations to audit.";
					return;						
				}
				
				for (int i=0; i<arrJson.length(); i++)
				{
					objServer.arLocationIDsToShow.add(arrJson.getJSONObject(i).getInt("ID"));
				}				
			}
			if(loginResult.has("SublocationsToShow"))
			{
				JSONArray arrJson = loginResult.getJSONArray("SublocationsToShow");
				objServer.arSubLocationIDsToShow = new ArrayList<>();
				
				for (int i=0; i<arrJson.length(); i++)
				{
					objServer.arSubLocationIDsToShow.add(arrJson.getJSONObject(i).getInt("ID"));
				}				
			}
			if(loginResult.has("AreaCafs"))
			{
				JSONArray arrJson = loginResult.getJSONArray("AreaCafs");
				objServer.arAreaCafs = new ArrayList<>();
				
				for (int i=0; i<arrJson.length(); i++)
				{
					objServer.arAreaCafs.add(CustomAuditField.CustomAuditFieldFromJson(arrJson.getJSONObject(i)));
				}				
			}
			else
			{
				// arAreaCafs is non-null after this point, even when the server sends no area
				// fields.
				objServer.arAreaCafs = new ArrayList<>();
			}
			int nMaxGr = 0;
			// Append only when nested, when groups already exist, and when there is either no
			// custom location map or no multi-level questions. Otherwise the group array is
			// replaced.
			if (nIsForNestedLoop && objServer.GetActiveObject().arqGroups != null && (objServer.GetActiveObject().mapCustomLocation == null || objServer.GetActiveObject().bQuestionsMultiLevel == false))
			{
				// new groups are appended after the existing ones
				nMaxGr = objServer.GetActiveObject().arqGroups.length;				
				// For example, 5 existing groups and 3 new ones give an array of 8. The new groups
				// fill indexes 5 to 7 from JSON items 0 to 2, and the start index 5 is recorded
				// here.
				objServer.nAddedAreaStartGroup = nMaxGr;
				objServer.GetActiveObject().arqGroups = Arrays.copyOf(objServer.GetActiveObject().arqGroups, objServer.GetActiveObject().arqGroups.length + arrJsonGroups.length());				
			}
			else
			{
				objServer.GetActiveObject().arqGroups = new QuestionGroup[arrJsonGroups.length()];
			}
			// nCurQG walks the group array while i walks the JSON array, because they differ by
			// nMaxGr when appending.
			for (int nCurQG = nMaxGr, i = 0; nCurQG < objServer.GetActiveObject().arqGroups.length; nCurQG++, i++)
			{
				JSONObject qGroupJson = arrJsonGroups.getJSONObject(i);
				objServer.GetActiveObject().arqGroups[nCurQG] = new QuestionGroup();
				objServer.GetActiveObject().arqGroups[nCurQG].strName = qGroupJson.getString("Name");
				if (bIsForGroups == false)
				{
					objServer.GetActiveObject().arqGroups[nCurQG].nId = qGroupJson.getInt("QuestionGroupID");
				}
				else
				{
					objServer.GetActiveObject().arqGroups[nCurQG].nId = qGroupJson.getInt("ID");					
				}
				
				if (qGroupJson.has("Weight") && qGroupJson.isNull("Weight") == false)
				{
					// A null or missing weight leaves the group's default intensity.
					objServer.GetActiveObject().arqGroups[nCurQG].groupIntensity = (float)qGroupJson.getDouble("Weight");
				}


				if (objServer.GetActiveObject().bQuestionsMultiLevel == true && bIsForGroups == true)
				{
					if (objServer.GetActiveClient().bHaveMultiTargets == true)
					{
						objServer.GetActiveObject().arqGroups[nCurQG].nGroupAreaId = objServer.GetActiveAudit(bIsForGroups).nRiskAreaId;
					}
					else
					{
						objServer.GetActiveObject().arqGroups[nCurQG].nGroupAreaId = objServer.GetActiveAudit(bIsForGroups).nLocationsId;
					}
				}
				else if (objServer.GetActiveObject().bQuestionsMultiLevel == true && bIsForGroups == false)
				{
					// In audit mode the area ID comes from the server instead of the active audit.
					objServer.GetActiveObject().arqGroups[nCurQG].nGroupAreaId = qGroupJson.getInt("ChildID");
				}
				
				objServer.GetActiveObject().arqGroups[nCurQG].nUniqueID = MainActivity.generateViewId();

				// With copied groups every group starts inactive, and only the first is turned on
				// below.
				if(objServer.GetActiveClient().bHaveCopiedGroups)
				{
					objServer.GetActiveObject().arqGroups[nCurQG].bIsActive = false;
				}
				else
				{
					objServer.GetActiveObject().arqGroups[nCurQG].bIsActive = true;
				}
			}
			
			if (objServer.GetActiveObject().arqGroups.length > 0)
			{
				// This always activates index 0, which is an existing group when appending.
				objServer.GetActiveObject().arqGroups[0].bIsActive = true;
			}
			if(objServer.GetActiveClient().bHaveCopiedGroups)
			{
				objServer.GetActiveObject().nActiveGroups = 1;
				
				try
				{
					// Groups from the audit's active count onward lose their old active mark. A
					// failure here only logs.
					int nStart = objServer.GetActiveAudit(false).nActiveGroups;
					for (int i = nStart; i < objServer.GetActiveObject().arqGroups.length; i++)
					{
						objServer.GetActiveObject().arqGroups[i].bIsActiveOld = false;
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			// Questions are fetched only for the groups added by this call, so existing groups
			// keep their questions.
			for (int nCurQG = nMaxGr; nCurQG < objServer.GetActiveObject().arqGroups.length; nCurQG++)
			{
				if (bIsForGroups == true)	// groups IDs
				{
					strWebServer = CommonURLs.URL_GET_QUESTIONS;					
				}
				else
				{
					strWebServer = CommonURLs.URL_GET_QUESTIONS_FOR_AUDIT;
				}
				
				// A new builder for each group stops earlier parts from carrying over to the next
				// request.
				params = MultipartEntityBuilder.create();
				params.addTextBody("QuestionGroupID", "" + objServer.GetActiveObject().arqGroups[nCurQG].nId);

				if (bIsForGroups == false)	// questions IDs
					params.addTextBody("AuditID", objServer.GetActiveAudit(bIsForGroups).nId + "");
				
				params.addTextBody("UserID", "" + objServer.nUserId);

				if (objServer.GetActiveObject().bQuestionsMultiLevel == true)
				{
					params.addTextBody("ChildID", objServer.GetActiveObject().arqGroups[nCurQG].nGroupAreaId + "");
				}
				
				if (objServer.GetActiveObject().mapAuditConfig.containsKey("pre-audit-location-choose") == true && bIsForGroups == true)
				{
					params.addTextBody("ChildID", objServer.GetActiveAudit(bIsForGroups).nLocationsId + "");
				}

				loginResult = DoHttpPostEx(strWebServer, params);
				if(loginResult == null)
				{
					return;
				}

				JSONArray arrJson = loginResult.getJSONArray("Data");
				objServer.GetActiveObject().arqGroups[nCurQG].arQuestion = new QuestionInfo[arrJson.length()];
				
				for (int nCurQI = 0, i = 0; nCurQI < objServer.GetActiveObject().arqGroups[nCurQG].arQuestion.length; nCurQI++, i++)
				{
					JSONObject qInfoJson = arrJson.getJSONObject(i);
					objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI] = new QuestionInfo();
					objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].strText = qInfoJson.getString("Text");
					objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].nId = qInfoJson.getInt("ID");
					objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].nUniqueID = MainActivity.generateViewId();
					if (qInfoJson.has("lock"))
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].LockOnAnswer = qInfoJson.getInt("lock");
					}
					if (qInfoJson.has("DefaultAnswerCode"))
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].DefaultAnswerCode = qInfoJson.getInt("DefaultAnswerCode");						
					}
					// A missing or zero AnswerTypeID falls back to the object's answer type.
					if (qInfoJson.has("AnswerTypeID") && qInfoJson.getInt("AnswerTypeID") != 0)
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].eAnswerTypeQuestion = GetAnswerTypeByNumber(qInfoJson.getInt("AnswerTypeID"));
					}
					else
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].eAnswerTypeQuestion = objServer.GetActiveObject().eAnswerType;						
					}
					// The stored number is 1-based, so the first enum constant maps to 1.
					objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].nAnswerTypeQuestion = objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].eAnswerTypeQuestion.ordinal() + 1;
										
					if (qInfoJson.has("StaticInfo"))
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].arStaticText = new ArrayList<>();
						
						JSONArray arrStaticsJson = qInfoJson.getJSONArray("StaticInfo");
						for (int sI = 0; sI < arrStaticsJson.length(); sI++)
						{
							String str = arrStaticsJson.getJSONObject(sI).getString("Text") + " : " + arrStaticsJson.getJSONObject(sI).getString("Value");
							objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].arStaticText.add(str);
						}
					}
					
					if (qInfoJson.has("Cafs"))
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].FillCafs(qInfoJson.getJSONArray("Cafs"));
					}
					
					if (qInfoJson.has("QuestionConfigs"))
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].LoadQuestionConfigs(qInfoJson.getJSONArray("QuestionConfigs"));
					}
					
					// Group loads build the intensity table and compute the maximum. Audit loads
					// take a single MaxIntensity from the server. Text questions keep their
					// default maxIntensity.
					if (bIsForGroups == true && objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].IsTextQuestion() == false)
					{
						JSONArray arrJsonIntensities = qInfoJson.getJSONArray("Intensities");
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].maxIntensity = 0;
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].arIntensities = new float[arrJsonIntensities.length()];
						
						for (int nCurIntens = 0; nCurIntens < arrJsonIntensities.length(); nCurIntens++)
						{
							JSONObject intensJson = arrJsonIntensities.getJSONObject(nCurIntens);
							int nCode = intensJson.getInt("Code");
							// Codes are 1-based, so code 1 fills index 0. A code of 0 or one above
							// the array length throws and fails the whole load.
							objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].arIntensities[nCode-1] = (float) intensJson.getDouble("Value");
							// the N/A answer does not count towards the maximum intensity
							if (ObjectInfo.GetNAAnswerNumber(objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].eAnswerTypeQuestion) != nCode && objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].maxIntensity < objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].arIntensities[nCode-1])
							{
								objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].maxIntensity = objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].arIntensities[nCode-1];
							}
						}
					}
					else if (objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].IsTextQuestion() == false)
					{
						objServer.GetActiveObject().arqGroups[nCurQG].arQuestion[nCurQI].maxIntensity = (float) qInfoJson.getDouble("MaxIntensity");
					}
				}
			}
		}
		catch (Exception ex)
		{

			ex.printStackTrace();
			m_strResult = ex.getMessage();
			m_exLastException = ex;
			m_bResult = false;
			return;
		}

		m_bResult = true;
		
		// This extra call runs only for group loads with the client flag set, and only after the
		// whole load succeeded.
		if (bIsForGroups == true && objServer.GetActiveClient().bHaveSantanderFunctionallity == true)
		{
			SantanderLastMonthsAuditInfo();
		}
	}


}
