/*
 * Process-wide holder: one static list of deletion items, created when the class loads, plus the
 * integer codes for deletion results and for requests.
 */
package com.ih.app.btsdlsvc.data;

import java.util.ArrayList;

public class DelListArray {
	public static ArrayList<DelListItem> DEL_DEVICE_ARRAY;
	
	public static final int  RESULT_DEL_INIT    = 0;
	public static final int  RESULT_DEL_SUCCESS = 1;
	public static final int  RESULT_DEL_Fail    = 2;	
	
	static
	{
		DEL_DEVICE_ARRAY = new ArrayList<DelListItem>();
	}
	
	public static final int REQUEST_CODE = 200;
	public static final int OVERLAY_PERMISSION_CODE = 300;
	public static final int DOORSETTING_REBOOT_CODE = 400;
}
