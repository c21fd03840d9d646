/*
 * Fills a request's createAt timestamp and a SHA-2 hash over that timestamp, an optional salt and
 * named field values read by reflection. Call fillHash only after those fields are set, since
 * their current values go into the hash.
 */
package com.ih.app.btsdlsvc.rest;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.utility.Sha2;

import java.lang.reflect.Field;
import java.util.Date;

public class InputBase
{
	public String createAt;
	
	public String hash;
	
	private String getFieldString(String fieldname)
	{
		try {
			Class<?> clazz;
			Field f;
			clazz = getClass();
			// getDeclaredField sees only fields declared by the runtime class itself, not
			// inherited ones.
			f = clazz.getDeclaredField( fieldname );
			f.setAccessible(true);
			return f.get(this).toString();
		}
		catch (NullPointerException e)
		{
			// A null field value fails at toString and contributes an empty string.
			LogDebug.logd("REST", "Skip field < " + fieldname + " >");
			return "";
		}
		catch (Exception e) {
			LogDebug.logi("REST", e.toString());
			e.printStackTrace(); 
		}
		return "";
	}
	
	public void fillHash(String fieldnames)
	{
		fillHash("", fieldnames);
	}
	
	public void fillHash(String salt, String fieldnames)
	{
		// Names are split on single spaces, and their order sets the hash input order.
		String[] names = fieldnames.split(" ");
		
		createAt = RestHelper.getStringFromDate(new Date());
		StringBuilder sb = new StringBuilder();
		sb.append(createAt);
		sb.append(salt);
		for (String name: names) {
		    sb.append(getFieldString(name));
		}
		// The hash input is the REST value, createAt, salt, then each field value; fields "id
		// name" holding 7 and "a" append "7a".
		hash = Sha2.encode(CommonUtil.getRestValue( Application.instance() ,1) + sb.toString() );
	}
	
	public void fillHash(String salt, String fieldnames, String created )
	{
		String[] names = fieldnames.split(" ");
		// Using a given timestamp lets a hash be rebuilt for a known creation time.
		createAt = created;
		StringBuilder sb = new StringBuilder();
		sb.append(createAt);
		sb.append(salt);
		for (String name: names) {
		    sb.append(getFieldString(name));
		}
		hash = Sha2.encode(CommonUtil.getRestValue( Application.instance() ,1) + sb.toString() );
	}
}
