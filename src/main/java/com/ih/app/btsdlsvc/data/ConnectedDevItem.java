/*
 * Serializable value object for one connected device entry. It is filled once through a
 * 26-argument constructor and read through getters. It has no setters, so any change means
 * building a new instance.
 */
package com.ih.app.btsdlsvc.data;

import java.io.Serializable;

public class ConnectedDevItem implements Serializable{
	/**
	 * Java checks this UID when reading serialized instances back, so data serialized before a
	 * field is added, removed or retyped may no longer load even though the UID stays 1L.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every initializer below is overwritten, because the only constructor assigns all 26 fields.
	 */
	private String Address			=	null;
	private long   DB_ID				=		0;
	private String DevName	  =	null;
	private String FName          = null;
	private String Nickname		  =	null;
	private String Username			=	null;
	private String UserId			= null;
	private String ThingId			= null;
	private int Battery_status	=	0;
	private String Version_info			= null;
	private String Update_time			= null;
	private int Icon_idx					=		0;
	private int Color_idx		=		0;
	private int Smartkey_cnt			=		0;
	private int Carkey_cnt		=		0;
	private int Onetimepwd_cnt	=		0;
	private int Userpwd_cnt			=		0;
	private int Fingerprint_cnt			=		0;
	/**
	 * Version_info, Color_idx, LatE6, LngE6, CurrentAddress, AutoBTOnOffFlag and Door_Shape have
	 * no getter in this class; they are kept in the object and go with it when it is serialized.
	 */
	private int LatE6			=		0;
	private int LngE6				=		0;
	private String CurrentAddress			= null;
	private int AutoOpenFlag			=		0;
	private int AutoBTOnOffFlag			=		0;
	private int Battery_Popup			=		0;
	private int Door_Shape				=		0;
	private int GearUseFlag				=		0;
	
	/**
	 * Arguments are matched only by position, and many neighbours share a type. Swapping Username
	 * and UserId, or Smartkey_cnt and Carkey_cnt, still compiles and stores each value in the
	 * other's field. DB_ID comes first here, although Address is declared first.
	 */
	public ConnectedDevItem(long DB_ID, String Address, String DevName, String FName, String Nickname, String Username, String UserId, String ThingId,
							int Battery_status, String Version_info, String Update_time, int Icon_idx, int Color_idx, int Smartkey_cnt, int Carkey_cnt, int Onetimepwd_cnt, int Userpwd_cnt, int Fingerprint_cnt,
							int LatE6, int LngE6, String CurrentAddress, int AutoOpenFlag, int AutoBTOnOffFlag, int Battery_Popup, int Door_Shape, int GearUseFlag){
		this.DB_ID = DB_ID;this.Address = Address; this.DevName = DevName; this.FName = FName; this.Nickname = Nickname;  this.Username = Username; this.UserId = UserId; this.ThingId = ThingId; this.Battery_status = Battery_status;
		this.Version_info = Version_info; this.Update_time = Update_time; this.Icon_idx = Icon_idx; this.Color_idx = Color_idx;
		this.Smartkey_cnt = Smartkey_cnt; this.Carkey_cnt = Carkey_cnt; this.Onetimepwd_cnt = Onetimepwd_cnt; this.Userpwd_cnt = Userpwd_cnt; this.Fingerprint_cnt = Fingerprint_cnt; this.LatE6 = LatE6; this.LngE6 = LngE6;
		this.CurrentAddress = CurrentAddress; this.AutoOpenFlag = AutoOpenFlag; this.AutoBTOnOffFlag = AutoBTOnOffFlag;  this.Battery_Popup = Battery_Popup; this.Door_Shape =Door_Shape;
		this.GearUseFlag = GearUseFlag;
	}
	
	public long getDBId(){
		return DB_ID;
	}
	
	public String getAddress(){
		return Address;
	}
	
	public String getDevName(){
		return DevName;
	}
	
	public String getFName(){
		return FName;
	}
	
	public String getNickName(){
		return Nickname;
	}
	
	public String getUsername(){
		return Username;
	}
	
	public String getUserId(){
		return UserId;
	}
	
	public String getThingId(){
		return ThingId;
	}
	
	public int getBattery(){
		return Battery_status;
	}
	
	public String getUpdateTime(){
		return Update_time;
	}
	
	public int getIconIndex(){
		return Icon_idx;
	}

	public int getSmartkeyCnt(){
		return Smartkey_cnt;
	}
	
	public int getCarkeyCnt(){
		return Carkey_cnt;
	}
	
	public int getOnetimepwdCnt(){
		return Onetimepwd_cnt;
	}
	
	public int getUserpwdCnt(){
		return Userpwd_cnt;
	}
	
	public int getFingerprintCnt(){
		return Fingerprint_cnt;
	}
	
	public int getAutoOpenFlag(){
		return AutoOpenFlag;
	}
	
	public int getBatteryPopup(){
		return Battery_Popup;
	}
	
	public int getGearUseFlag(){
		return GearUseFlag;
	}
}
