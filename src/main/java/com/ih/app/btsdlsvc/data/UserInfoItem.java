package com.ih.app.btsdlsvc.data;

/**
 * One row of the user table (user_id, user_pass, user_name).
 */
public class UserInfoItem {
	public String user_id   = null;
	public String user_pass = null;
	public String user_name = null;

	public UserInfoItem(String user_id, String user_pass, String user_name)
	{
		this.user_id = user_id; this.user_pass = user_pass; this.user_name = user_name;
	}
}
