package com.ih.app.btsdlsvc.PoC;

/**
 * Constants and the two "which door" MAC globals ("" = none).
 */
public class GlobalConstants {

	public static String AUTO_OPEN_MAC    = "";
	public static String POLLING_OPEN_MAC = "";

	// lengths of the case-sensitive prefixes compared in DoorServiceUtil
	public static final int OPPO_MODEL_LENGTH    = 4;	// "OPPO"
	public static final int HONOR_MODEL_LENGTH   = 5;	// "HONOR"
	public static final int SAMSUNG_MODEL_LENGTH = 7;	// "samsung"
	public static final int LGM_MODEL_LENGTH     = 3;	// "lge"
	public static final int GOOGLE_BRAND_LENGTH  = 6;	// "google"
	public static final int NOKIA_BRAND_LENGTH   = 5;	// "Nokia"
	public static final int BT_CONNECTED_DEVICE_NAME_LENGTH = 13;	// "SmartDoorLock"

	// intent extra keys
	public static final String INTENT_EXTRA_NAME_LOCKPW_INPUT_MODE     = "LOCKPW_INPUT_MODE";
	public static final String INTENT_EXTRA_NAME_NOTIFICATION_TITLE   = "NOTIFICATION_TITLE";
	public static final String INTENT_EXTRA_NAME_NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	public static final String INTENT_EXTRA_NAME_NOTIFICATION_TIME    = "NOTIFICATION_TIME";

	// appLockPasswordInputActivity input modes
	public static final int LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET     = 0;
	public static final int LOCK_PASSWORD_INPUT_MODE_INPUT_TO_CHANGE  = 1;
	public static final int LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE = 2;

	// appLockPasswordInputActivity close types
	public static final int LOCK_PASSWORD_FINISH_MODE_SET_COMPLETED   = 0;
	public static final int LOCK_PASSWORD_FINISH_MODE_SET_FAILED      = 1;
	public static final int LOCK_PASSWORD_FINISH_MODE_RESUME_ACTIVITY = 2;
}
