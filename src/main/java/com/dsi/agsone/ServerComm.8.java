package com.dsi.agsone;

import android.app.Activity;
import android.os.AsyncTask;
import com.dsi.agsone.DataModels.NfcTagInfo;
import com.dsi.agsone.custom.BarcodeReaderAssistant;
import com.dsi.agsone.custom.CustomAuditField;
import java.nio.charset.Charset;
import java.util.ArrayList;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background task whose helpers post multipart requests to the server. Each helper reports through
 * m_bResult, m_strResult and m_exLastException rather than by throwing.
 */
public class ServerComm extends AsyncTask<String, Integer, Void> {
	
	private boolean m_bResult = false;
	private String m_strResult = "";
	private Exception m_exLastException = null;
    private Activity m_activity;
	
	ServerManager objServer;
    
    /**
     * Reports an error to the server. Every failure is swallowed, so reporting can never raise a
     * second error. The user, customer and object IDs are sent only when lastError is set.
     */
    private void SendError(String errorString, String errorDescription) {
    	try {
        	MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
        	
        	Charset chars = Charset.forName("utf-8");
        	ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
        	
        	if(objServer.lastError != null) {
				reqEntity.addTextBody("UserID", objServer.lastError.UserID + "");
			}
        	reqEntity.addTextBody("ErrorString", errorString, contentType);
        	reqEntity.addTextBody("ErrorDescription", errorDescription, contentType);
        	
        	if(objServer.lastError != null) {
				reqEntity.addTextBody("CustomerID", objServer.lastError.CustomerID + "", contentType);
			}
        	
        	if(objServer.lastError != null) {
				reqEntity.addTextBody("ObjectID", objServer.lastError.ObjectID + "", contentType);
			}
        	
        	try {
				// If the version lookup throws, the Version field is left out and the report is
				// still sent.
				String pckg = m_activity.getPackageName();
				reqEntity.addTextBody("Version", m_activity.getPackageManager().getPackageInfo(pckg, 0).versionName);
			} catch (Exception err) {}
            
        	DoHttpPostEx(CommonURLs.URL_REPORT_ERROR, reqEntity);
		} catch (Exception e) {
		}
    }
    
    private void CreateSupportTicket() {
    	try {
        	MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
        	
        	Charset chars = Charset.forName("utf-8");
        	ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
        	
        	reqEntity.addTextBody("UserID", objServer.nUserId + "");
			
        	reqEntity.addTextBody("Subject", objServer.supportSubject, contentType);
        	reqEntity.addTextBody("Message", objServer.supportMessage, contentType);
        	
        	JSONObject result = DoHttpPostEx(CommonURLs.URL_CREATE_SUPPORT_TICKET, reqEntity);
    		
    		// A null reply returns without touching m_bResult, so it keeps its previous value.
    		if(result == null) {
    			return;
    		}
    		
        	m_bResult = true;
		} catch (Exception e) {
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
		}
    }
    
    /**
     * Uploads one request per photo, in list order, each tagged with the same ScanID. The first
     * null reply or exception stops the loop, and photos after it are not sent. With an empty list
     * nothing is sent and m_bResult is unchanged.
     */
    private void SendBinImages() {
		for (int nPhotos = 0; nPhotos < Globals.activity.barAssist.arFilePhotImg.size(); nPhotos++) {
			try {
	        	MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
	 
	        	reqEntity.addTextBody("ScanID", BarcodeReaderAssistant.nAuditID + "");
	        	
	        	java.io.File fImg = Globals.activity.barAssist.arFilePhotImg.get(nPhotos);
	        	
	        	FileBody fb = new FileBody(fImg);
	 
	        	reqEntity.addPart("Picture", fb);
	        	
	        	JSONObject result = DoHttpPostEx(CommonURLs.URL_SEND_BIN_IMAGE, reqEntity);
	    		
	    		if(result == null) {
	    			return;
	    		}
	    		
	        	m_bResult = true;
			} catch (Exception e) {
				m_strResult = e.getMessage();
				m_exLastException = e;
				m_bResult = false;
	        	return;
			}
		}
    }
    
    /**
     * Sends only the ScanID. A null reply leaves m_bResult unchanged.
     */
    private void ConfirmBinAudit() {
    	try {
        	MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
 
        	reqEntity.addTextBody("ScanID", BarcodeReaderAssistant.nAuditID + "");
        	
        	JSONObject result = DoHttpPostEx(CommonURLs.URL_CONFIRM_BIN_AUDIT, reqEntity);
    		
    		if(result == null) {
    			return;
    		}
    		
        	m_bResult = true;
		} catch (Exception e) {
			m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
        	return;
		}
    }
    
    /**
     * Looks up the scanned tag and fills objServer.tagInfo with the action to take. On success
     * m_bResult is true, even for the early exits below. Any missing required key (tag_exists,
     * action, or a branch's own keys) throws, leaving m_bResult false with the exception kept.
     */
    private void GetTagInfo() {
        try {
    		MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
        	
        	Charset chars = Charset.forName("utf-8");
        	ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),chars);
        	
        	reqEntity.addTextBody("UserID", objServer.nUserId + "");
        	reqEntity.addTextBody("TagID", objServer.strTagID, contentType);
        	
        	// tagInfo is rebuilt only when there is a location fix, so the "lat:lon" string
        	// survives into the parsed result. Without a fix, an existing tagInfo from an earlier
        	// call is reused and keeps any field not assigned below.
        	if (Globals.activity.gps.getLocation() != null) {
        		objServer.tagInfo = new NfcTagInfo();
        		// Latitude and longitude joined with a colon, e.g. 51.5 and -0.12 give
        		// "51.5:-0.12".
        		objServer.tagInfo.strGPS = Globals.activity.gps.getLocation().getLatitude() + ":" + Globals.activity.gps.getLocation().getLongitude();
        	
        		reqEntity.addTextBody("Coordinates", objServer.tagInfo.strGPS);
        	}
        	
        	JSONObject result = DoHttpPostEx(CommonURLs.URL_GET_TAG_INFO, reqEntity);
    		
    		// A null reply clears tagInfo, so callers see no tag rather than stale data.
    		if(result == null) {
    			objServer.tagInfo = null;
    			return;
    		}
        	
        	JSONObject jData = result.getJSONObject("Data");
        		
        	// Ensures a target object exists when no location fix created one above.
        	if(objServer.tagInfo == null) {
        		objServer.tagInfo = new NfcTagInfo();
        	}
        	
        	objServer.tagInfo.strTagNumber = objServer.strTagID;
        	objServer.tagInfo.bTagExists = jData.getInt("tag_exists") == 1;
        	
        	// A reply without action_exists is treated as having an action.
        	if(jData.has("action_exists")) {
        		objServer.tagInfo.bTagHaveAction = jData.getInt("action_exists") == 1;
        	} else {
        		objServer.tagInfo.bTagHaveAction = true;
        	}
        	
        	// Order matters: an unknown tag goes to registration before the action and GPS checks
        	// are made.
        	if(!objServer.tagInfo.bTagExists) {
        		objServer.tagInfo.action = ServerManager.TagActions.REGISTER_TAG;
        		m_bResult = true;
        		return;
        	}
        	
        	if(!objServer.tagInfo.bTagHaveAction) {
        		objServer.tagInfo.action = ServerManager.TagActions.NO_ACTION;
        		m_bResult = true;
        		return;
        	}
        	
        	boolean bGPSRequired = false;
	        if(jData.has("gps_required")) {
	        	if(jData.getInt("gps_required") == 1) {
	        		bGPSRequired = true;
	        	} else {
	        		bGPSRequired = false;
	        	}
	        } else {
	        	bGPSRequired = false;
	        }
        	
	        objServer.tagInfo.bGPSRequired = bGPSRequired;
	        // Checks the live location, not the string captured before the request. The result is
	        // a message for the user with m_bResult true, not a failure.
	        if(objServer.tagInfo.bGPSRequired && Globals.activity.gps.getLocation() == null) {
        		m_bResult = true;
        		objServer.tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
        		objServer.tagInfo.strToShow = "GPS location is required. Please make sure the GPS is turned on and permissions are granted!";
        		return;
        	}
	        
        	if(jData.has("Configs")) {
        		JSONArray arrConf = jData.getJSONArray("Configs");
        		
        		// A broken config entry is skipped, the rest are still read
        		for (int nC = 0; nC < arrConf.length(); nC++) {
        			try {
        				JSONObject objConf = arrConf.getJSONObject(nC);
        				
        				// A missing or null data value, or the text "true", is stored as "1". Any
        				// other string is stored verbatim.
        				if (objConf.has("data") == false ||
        						objConf.isNull("data") ||
        						objConf.getString("data").compareTo("true") == 0 ||
        						objConf.getString("data").compareTo("true") == 0) {
        					objServer.tagInfo.mapTagConfig.put(objConf.getString("key"), "1");
        				} else {
        					objServer.tagInfo.mapTagConfig.put(objConf.getString("key"), objConf.getString("data"));
        				}
        			} catch(Exception e) {
        				e.printStackTrace();
        			}
        		}
        	}
        	
	        int nActionResultID;
	        // A missing or null action_result_id becomes 0 here. The start-end-with-questions
	        // branch reads it again as required.
	        if(jData.has("action_result_id") && jData.isNull("action_result_id") == false) {
	        	nActionResultID = jData.getInt("action_result_id");
	        } else {
	        	nActionResultID = 0;
	        }
	        objServer.tagInfo.action_result_id = nActionResultID;
	        
	        JSONArray arStrings;
	        if (jData.has("NFCFields")) {
	        	arStrings = jData.getJSONArray("NFCFields");
	        	
	        	// The field list is replaced only when NFCFields is present. Each entry needs both
	        	// "K" and "V".
	        	objServer.tagInfo.arTagCafs = new ArrayList<CustomAuditField>();
	        	
	        	for (int nField = 0; nField < arStrings.length(); nField++) {
	        		CustomAuditField caf =
	        			new CustomAuditField(CustomAuditField.Types.TYPE_TEXT,
	                				arStrings.getJSONObject(nField).getString("K"), null, false);
	        		caf.Value = arStrings.getJSONObject(nField).getString("V");
	        		objServer.tagInfo.arTagCafs.add(caf);
	        	}
	        }
	        
	        if(jData.has("tag_info")) {
	        	JSONObject data = jData.getJSONObject("tag_info");
	        	
	        	if (data.has("NFCTagID") && data.isNull("NFCTagID") == false) {
	        		objServer.tagInfo.nTagID = data.getInt("NFCTagID");
	        	} else {
	        		objServer.tagInfo.nTagID = 0;
	        	}
	        	
	        	if (data.has("FleetNumber") && data.isNull("FleetNumber") == false) {
	        		objServer.tagInfo.strFleetNumber = data.getString("FleetNumber");
	        	} else {
	        		objServer.tagInfo.strFleetNumber = "";
	        	}
	        	
	        	if (data.has("RegistrationNumber") && data.isNull("RegistrationNumber") == false) {
	        		objServer.tagInfo.strRegistrationNumber = data.getString("RegistrationNumber");
	        	} else {
	        		objServer.tagInfo.strRegistrationNumber = "";
	        	}
	        	
	        	if (data.has("VehicleDescription") && data.isNull("VehicleDescription") == false) {
	        		objServer.tagInfo.strVehicleDescription = data.getString("VehicleDescription");
	        	} else {
	        		objServer.tagInfo.strVehicleDescription = "";
	        	}

	        	if (data.has("Address") && data.isNull("Address") == false) {
	        		objServer.tagInfo.strAddress = data.getString("Address");
	        	} else {
	        		objServer.tagInfo.strAddress = "";
	        	}
	        	
	        	if (data.has("TargetID") && data.isNull("TargetID") == false) {
	        		objServer.tagInfo.nMultitargetID = data.getInt("TargetID");
	        	} else {
	        		objServer.tagInfo.nMultitargetID = 0;
	        	}
	        	
	        	if (data.has("AreaID") && data.isNull("AreaID") == false) {
	        		objServer.tagInfo.nRiskAreaID = data.getInt("AreaID");
	        	} else {
	        		objServer.tagInfo.nRiskAreaID = 0;
	        	}
	        	
	        	if (data.has("Notes") && data.isNull("Notes") == false) {
	        		objServer.tagInfo.strNotes = data.getString("Notes");
	        	} else {
	        		objServer.tagInfo.strNotes = "";
	        	}
	        	
	        	if (data.has("Label") && data.isNull("Label") == false) {
	        		objServer.tagInfo.strLabel = data.getString("Label");
	        	} else {
	        		objServer.tagInfo.strLabel = "";
	        	}
	        	
	        	// Unlike the fields above, which reset to 0 or "", these three keep their existing
	        	// value when the key is absent.
	        	if (data.has("CustomerID") && data.isNull("CustomerID") == false) {
	        		objServer.tagInfo.nClientID = data.getInt("CustomerID");
	        	}
	        	
	        	if (data.has("ObjectID") && data.isNull("ObjectID") == false) {
	        		objServer.tagInfo.nObjectID = data.getInt("ObjectID");
	        	}
	        	
	        	if (data.has("LocationID") && data.isNull("LocationID") == false) {
	        		objServer.tagInfo.nLocationID = data.getInt("LocationID");
	        	}
	        	
	        }
	        
	        if(jData.has("Time")) {
	        	objServer.tagInfo.strServerTime = jData.getString("Time");
	        }
	        
	        // Read only after the common fields are parsed, so a reply without "action" fails
	        // after tagInfo is partly filled.
	        String strActionType = jData.getString("action");
	        
	        // Defaults to "" so the branches below can swap in their own text by checking for zero
	        // length.
	        if (jData.has("message") && jData.isNull("message") == false) {
	        	objServer.tagInfo.strToShow = jData.getString("message");
	        } else {
	        	objServer.tagInfo.strToShow = "";
	        }
	        
	        // An action string that matches no branch leaves the action field as it was, and the
	        // call still counts as a success.
	        if(strActionType.compareTo("create_audit") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.START_AUDIT;
	        	// Both IDs are required here and override any values taken from tag_info.
	        	objServer.tagInfo.nClientID = jData.getInt("customer_id");
	        	objServer.tagInfo.nObjectID = jData.getInt("object_id");
	        	
	        	if (jData.has("location_id") && jData.isNull("location_id") == false) {
		        	objServer.tagInfo.nLocationID = jData.getInt("location_id");
	        	}
	        	
	        }
	        else if(strActionType.compareTo("caf_scan") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.CAF_SCAN;
	        	
	        }
	        else if(strActionType.compareTo("create_task") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.SHOW_TASK_LIST;
	            objServer.tagInfo.arTaskControls = new ArrayList<CustomAuditField>();
	            
	            objServer.tagInfo.strTaskListName = jData.getJSONObject("TaskList").getString("tasklist_name");
	            objServer.tagInfo.nTaskListID = jData.getJSONObject("TaskList").getInt("tasklist_id");
	        	JSONArray arr = jData.getJSONObject("TaskList").getJSONArray("tasklist_childs");
	        	
	        	// Flattens the task tree depth-first. Each group box is followed directly by its
	        	// descendants, and parent_id keeps the hierarchy.
	        	for(int g = 0; g < arr.length(); g++) {

	                JSONObject objTask = arr.getJSONObject(g);
	        		if(objTask.has("childs")) {

	        			CustomAuditField caf =
	        					new CustomAuditField(CustomAuditField.Types.GROUP_BOX, 
	        							objTask.getString("text"), null, false);
	        			JSONArray childs = objTask.getJSONArray("childs");
	        			
	        			caf.SetID(objTask.getInt("child_id"));
	        			caf.SetParentID(objTask.getInt("parent_id"));
	        			caf.bBiggerMargins = true;
	        			
	        			objServer.tagInfo.arTaskControls.add(caf);
	        			
	        			ParseChilds(childs);
	        		
	        		} else {
	        			
	        			CustomAuditField caf =
	        					new CustomAuditField(CustomAuditField.Types.CHECK_BOX, 
	        							objTask.getString("text"), null, false);
	        			
	        			caf.SetID(objTask.getInt("child_id"));
	        			caf.SetParentID(objTask.getInt("parent_id"));
	        			caf.bBiggerMargins = true;
	        			
	        			objServer.tagInfo.arTaskControls.add(caf);
	        			
	        		}
	            }

	        	// A free-text Comment field always closes the task list, after every task.
	        	CustomAuditField caf =
	        					new CustomAuditField(CustomAuditField.Types.TYPE_TEXT, "Comment", null, false);
	        	caf.bBiggerMargins = true;
	        	objServer.tagInfo.arTaskControls.add(caf);
	        	
	        }
	        else if(strActionType.compareTo("training_or_visit") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.TRAINING_OR_VISIT;
	        	
	        	if (jData.has("TaskID") && jData.isNull("TaskID") == false) {
		        	objServer.tagInfo.nAuditTaskID = jData.getInt("TaskID");
	        	}
	        	
	        }
	        else if(strActionType.compareTo("collection_or_wash") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.COLLECTION_OR_WASH;
	        	
	        }
	        else if(strActionType.compareTo("register_action") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
	        	if (objServer.tagInfo.strToShow.length() == 0) {
	        		objServer.tagInfo.strToShow = "Activity registered!";
	        	}
	        	
	        }
	        else if(strActionType.compareTo("equipment") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.ADD_TO_AUDIT;
	        	if (objServer.tagInfo.strToShow.length() == 0) {
	        		objServer.tagInfo.strToShow = "Equipment added successfully.";
	        	}
	        	
	        }
	        else if(strActionType.compareTo("register_action_start_end") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
	        	// Any status other than "start" counts as finished.
	        	if (jData.getString("status").compareTo("start") == 0) {
	        		if (objServer.tagInfo.strToShow.length() == 0) {
	        			objServer.tagInfo.strToShow = "Activity Started!";
	        		}
	        	} else {
	        		if (objServer.tagInfo.strToShow.length() == 0) {
	        			objServer.tagInfo.strToShow = "Activity Finished!";
	        		}
	        	}
	        	
	        }
	        else if(strActionType.compareTo("register_action_start_end_with_questions") == 0) {
	        	
	        	objServer.tagInfo.action = ServerManager.TagActions.SHOW_RESULT;
	        	if (jData.getString("status").compareTo("start") == 0) {
	        		if (objServer.tagInfo.strToShow.length() == 0) {
	        			objServer.tagInfo.strToShow = "Activity Started!";
	        		}
	        	} else {
	        		// A client configured with an audit object starts an audit instead of the query
	        		if (objServer.GetClientByID(objServer.tagInfo.nClientID) != null
	        				&& objServer.GetClientByID(objServer.tagInfo.nClientID).mapClientConfig.containsKey("nfc_scan_audit_object_id")) {
	        			// Throws NumberFormatException if the configured value is not an integer,
	        			// which fails the whole lookup.
	        			objServer.tagInfo.nObjectID = Integer.parseInt(objServer.GetClientByID(objServer.tagInfo.nClientID).mapClientConfig.get("nfc_scan_audit_object_id"));
	        			objServer.tagInfo.action = ServerManager.TagActions.START_AUDIT;
	        		} else {
			        	objServer.tagInfo.action = ServerManager.TagActions.END_ACTIVITY_START_QUERY;
			        	
			        	// Required in this branch: getInt throws when the key is missing or null.
			        	objServer.tagInfo.nResultID = jData.getInt("action_result_id");
			        	
			        	if (objServer.tagInfo.strToShow.length() == 0) {
			        		objServer.tagInfo.strToShow =  "Activity Finished!";
			        	}
	        		}
	        	}
	        	
	        }
        	
        	m_bResult = true;
    	
    	} catch(Exception e) {
    		m_strResult = e.getMessage();
			m_exLastException = e;
			m_bResult = false;
    	}
    }
    
    /**
     * Appends nested tasks to arTaskControls, recursing once per level of "childs". Nested group
     * boxes also get bigger paddings, which top-level ones do not. An exception stops only the
     * current level. Entries already added stay, and the caller carries on with its next sibling.
     */
    private void ParseChilds(JSONArray arr) {
    	try {

	        for(int g = 0; g < arr.length(); g++) {

	        	JSONObject objTask = arr.getJSONObject(g);
				if(objTask.has("childs")) {
					
					CustomAuditField caf =
							new CustomAuditField(CustomAuditField.Types.GROUP_BOX, objTask.getString("text"), null, false);
			    	caf.SetID(objTask.getInt("child_id"));
			    	caf.SetParentID(objTask.getInt("parent_id"));
			    	caf.bBiggerMargins = true;
			    	caf.bBiggerPaddings = true;
					
			    	objServer.tagInfo.arTaskControls.add(caf);
			    	
					JSONArray childs = objTask.getJSONArray("childs");
					ParseChilds(childs);
				
				} else {
					
		    		CustomAuditField caf =
		    				new CustomAuditField(CustomAuditField.Types.CHECK_BOX, objTask.getString("text"), null, false);
		    		caf.SetID(objTask.getInt("child_id"));
		    		caf.SetParentID(objTask.getInt("parent_id"));
		    		caf.bBiggerMargins = true;
		        	objServer.tagInfo.arTaskControls.add(caf);
					
				}
	        }

        } catch (Exception e) {
        	
        }
    }
 
}
