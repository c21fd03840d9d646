/*
 * Mutable record pairing a byte array of thing ids, kept by reference rather than copied, with a
 * user id and a RESULT_DEL_* state.
 */
package com.ih.app.btsdlsvc.data;

public class DelThngItem {

	
	public byte[]  thngIds   = null;
	public String  user_id   = null;

	public int     Del_state = DelListArray.RESULT_DEL_INIT;
	
	public DelThngItem(byte[] thngIds, String user_id,int Del_state)
	{

		this.thngIds = thngIds; this.user_id = user_id; this.Del_state = Del_state;
	}
}
