package com.ih.app.btsdlsvc.list;

/**
 * One row of the access-history list, or a date separator when isHeaderitem is set.
 */
public class inOutItem {
	public String  sInOut       = null;
	public String  sName        = null;
	public String  sDate        = null;
	public String  sCerti       = null;
	public int     Certi_type   = 0;
	public boolean isHeaderitem = false;

	public inOutItem(String sInOut, String sName, String sDate, String sCerti, int Certi_type)
	{
		this.sInOut = sInOut; this.sName = sName; this.sDate = sDate; this.sCerti = sCerti; this.Certi_type = Certi_type;
	}

	public void setHeaderitem(boolean isHeaderitem)
	{
		this.isHeaderitem = isHeaderitem;
	}
}
