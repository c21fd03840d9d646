/*
 * Mutable record of one user to delete; Del_state tracks its outcome with the
 * DelListArray.RESULT_DEL_* codes, starting at RESULT_DEL_INIT.
 */
package com.ih.app.btsdlsvc.data;

public class DelListItem {
	public boolean isthis    = false;
	public String  user_id   = null;
	public String  user_name = null;
	public String  thng_id   = null;
	public int     Del_state = DelListArray.RESULT_DEL_INIT;
	
	public DelListItem(boolean isthis, String user_id, String user_name, String thng_id, int Del_state)
	{
		this.isthis = isthis; this.user_id = user_id; this.user_name = user_name; this.thng_id = thng_id; this.Del_state = Del_state;
	}
	
	/**
	 * This form never sets thng_id, so it stays null and readers must handle a missing thing id.
	 */
	public DelListItem(boolean isthis, String user_id, String user_name, int Del_state)
	{
		this.isthis = isthis; this.user_id = user_id; this.user_name = user_name;  this.Del_state = Del_state;
	}
}
