/*
 * Holds one push payload parsed from JSON by Gson; its text fields arrive Base64-encoded and each
 * getter decodes on every call. The time field is parsed through RestHelper and reformatted as
 * yyyy-MM-dd HH:mm, falling back to the current time when it is missing or empty.
 */
package com.ih.app.btsdlsvc.fcm;

import android.util.Base64;

import com.google.gson.Gson;
import com.ih.app.btsdlsvc.rest.RestHelper;

import java.io.Serializable;
import java.util.Date;

public class PushMessage implements Serializable {
	private String time;
	private String type="";
	private String message;
	private String title="";
	private String drlkNickNm="";
	private String userNickNm ="";
	
	public static PushMessage createWithRawMessage(String rawMessage) {
		// Fields missing from the JSON keep their initial values: "" for type, title and the two
		// nicknames, null for time and message.
		PushMessage parsed = new Gson().fromJson(rawMessage, PushMessage.class);
		return parsed;
	}
	
	/**
	 * Decodes with flags 0 (Base64.DEFAULT) and reads the bytes as UTF-8; any exception is printed
	 * and "" returned.
	 */
	private String decode(String stringValue) {
		try {
			byte[] decodedByte = Base64.decode(stringValue, 0);
			return new String(decodedByte, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	public String getDoorlockNickName()
    {
        return decode(drlkNickNm);
    }
	
    public String getMessage() {
        return decode(message);
    }
	
    /**
     * Example: a null or empty time gives the current moment, formatted like 2024-01-31 09:05.
     */
    public String getTime() {
        return RestHelper.getFormattedDateString(
                    time == null || time.length() == 0 ?
                            new Date() :
                            RestHelper.getDateFromString(time), "yyyy-MM-dd HH:mm"
        );
    }
	
    public String getTitle() {
        return decode(title);
    }
	
    public String getType() {
        return decode(type);
    }
	
    public String getUserNickName()
    {
        return decode(userNickNm);
    }

}
