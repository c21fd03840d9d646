/*
 * Immutable log record: a name, a time string, a certification kind and a tag kind (TAGTYPE_ENTER
 * or TAGTYPE_GETOUT), all set once by the constructor.
 */
package com.ih.app.btsdlsvc.data;

public class EnterListItem {
	private String 	Name				=	null;
	private String  enter_time	=	null;
	
	private int 	mTag_type	=	TAGTYPE_ENTER;
	private int 	mCerti_type	=	CERTITYPE_SMART;
	
	public static final int   TAGTYPE_ENTER  = 1;
	public static final int   TAGTYPE_GETOUT = 2;
	
	/**
	 * These codes match CertificationListItem's for 1 to 5, 8 and 9, so a value carries the same
	 * meaning in both classes; 6 is declared only there.
	 */
	public static final int  CERTITYPE_PASS    = 1;
	public static final int  CERTITYPE_CARD    = 2;
	public static final int  CERTITYPE_SMART   = 3;
	public static final int  CERTITYPE_FINGERPRINT = 4;
	public static final int  CERTITYPE_ONETIMEPWD = 5;
	public static final int  CERTITYPE_OUT    = 8;
	public static final int  CERTITYPE_ALL 				= 9;

	public EnterListItem(String Name, String Enter_time, int Certi_type, int Tag_type){
		this.Name = Name; this.enter_time = Enter_time;
		this.mCerti_type = Certi_type; this.mTag_type = Tag_type;
	}
	
	public String getName(){
		return Name;
	}
	
	public String getEnterTime(){
		return enter_time;
	}
	
	public int getCertiType(){
		return mCerti_type;
	}

	public int getTagType(){
		return mTag_type;
	}
	
}
