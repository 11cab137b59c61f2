/*
 * Builds an error report from a ServerManager, an exception and a description. It records the user
 * ID, the description joined with the exception message, up to four stack frames, and the active
 * client and object IDs. Each ID lookup sits in its own try block, so a null manager or a missing
 * active client or object leaves that ID at 0.
 */
package com.dsi.agsone;

import java.io.Serializable;

public class ErrorDescription implements Serializable {
	int UserID = 0;
	String ErrorString = "";
	public String ErrorDescription = "";
	int CustomerID = 0, ObjectID = 0;
	public ErrorDescription(ServerManager s, Exception e, String des){
		try {
			if(s != null) UserID = s.nUserId; 
			ErrorString = des;
			if (e != null) {
				// For example, des "upload" and message "timeout" give "upload | timeout".
				ErrorString += " | " + e.getMessage();
				// Keeps at most the first four stack frames
				for(int i=0;i<e.getStackTrace().length;i++){
					ErrorDescription += e.getStackTrace()[i].toString()  + " | ";
					// The loop stops after index 3, and each kept frame ends with " | ".
					if (i==3) 
						break;
				}
			}
		} catch (Exception exc) {exc.printStackTrace();};
		try {
			CustomerID = s.GetActiveClient().nId;
		} catch (Exception exc) {}
		try {
			ObjectID = s.GetActiveObject().nId;
		} catch (Exception exc) {}
	}
}
