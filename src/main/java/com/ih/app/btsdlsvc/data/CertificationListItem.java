/*
 * Holds one certification list entry: a name, a time string, a certification kind and a tag kind.
 * The constructor sets all four and the getters read them back. Both kinds are plain ints,
 * compared against the constants declared here.
 */
package com.ih.app.btsdlsvc.data;

public class CertificationListItem {
	private String 	CertiName	=	null;
	private String  certi_time	=	null;
	
	private int 	mTag_type	=	TAGTYPE_CREATE;
	private int 	mCerti_type	=	CERTITYPE_SMART;
	
	/**
	 * Tag kinds take 1 to 4, and certification kinds reuse small numbers in a separate space, so a
	 * tag of 3 and a certification of 3 mean different things; no constant here takes the value 7.
	 */
	public static final int   TAGTYPE_CREATE    = 1;
	public static final int   TAGTYPE_DELETE    = 2;
	public static final int   TAGTYPE_DELETE_ALL= 3;
	public static final int   TAGTYPE_DELETE_USE= 4;
	
	public static final int  CERTITYPE_PASS    		= 1;
	public static final int  CERTITYPE_CARD 			= 2;
	public static final int  CERTITYPE_SMART    		= 3;
	public static final int  CERTITYPE_FINGERPRINT  = 4;
	public static final int  CERTITYPE_ONETIMEPWD   = 5;
	public static final int	 ALARMTYPE_BATTERY		= 6;

	public static final int  CERTITYPE_OUT    			= 8;
	public static final int  CERTITYPE_ALL 					= 9;

	public CertificationListItem(String CertiName, String Certi_time, int Certi_type, int Tag_type){
		this.CertiName = CertiName; this.certi_time = Certi_time;
		this.mCerti_type = Certi_type; this.mTag_type = Tag_type;
	}
	
	public String getCertiName(){
		return CertiName;
	}
	
	public String getCertiTime(){
		return certi_time;
	}
	
	public int getCertiType(){
		return mCerti_type;
	}

	public int getTagType(){
		return mTag_type;
	}
}
