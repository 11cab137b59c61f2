/*
 * Holds one chat message read from JSON, keeping its send time both as a parsed Date and as
 * display text shifted by the device's time zone offset.
 */
package com.dsi.agsone.DataModels;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class ChatMessage {
    public int nID;
    public int nUserID;
    public String strText = "";
    public String strSender = "";
    public String strDateTime = "";

    public Date dtTime;

    /**
     * Returns false when a required key is missing or the date is not in yyyy-MM-dd HH:mm:ss form.
     * Fields assigned before the failure keep their new values. ID is optional and stays 0 when
     * absent.
     */
    public boolean LoadData(JSONObject Obj) {
        try {
            if(Obj.has("ID"))
            {
                nID = Obj.getInt("ID");
            }
            nUserID = Obj.getInt("UserID");
            strText = Obj.getString("Text");
            strSender = Obj.getString("FromName");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dtTime = dateFormat.parse(Obj.getString("Date"));

            strDateTime = getDateCurrentTimeZone(dtTime.getTime());
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Adds the default zone's offset to the instant and then formats it, and formatting also uses
     * the default zone. In a zone at UTC+2, a parsed 10:00:00 comes out as 12:00:00. Any exception
     * yields "".
     */
    public String getDateCurrentTimeZone(long timestamp) {
        try{
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(timestamp);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currenTimeZone = calendar.getTime();
            return sdf.format(currenTimeZone);
        }catch (Exception e) {
        }
        return "";
    }
}
