package com.ih.app.btsdlsvc.list;

/**
 * One row of the certification-alarm list, or a date separator when isHeaderitem is set.
 * sCreaDel is the tag letter: "C" created, "D" deleted, "I" and "B" other alarms.
 */
public class inCertiItem {
	public String  sCreaDel        = null;
	public String  sAlarmSubscribe = null;
	public String  sDate           = null;
	public String  sOpSubscribe    = null;
	public boolean isHeaderitem    = false;

	public inCertiItem(String sCreaDel, String sAlarmSubscribe, String sDate, String sOpSubscribe)
	{
		this.sCreaDel = sCreaDel; this.sAlarmSubscribe = sAlarmSubscribe; this.sDate = sDate; this.sOpSubscribe = sOpSubscribe;
	}

	public void setHeaderitem(boolean isHeaderitem)
	{
		this.isHeaderitem = isHeaderitem;
	}
}
