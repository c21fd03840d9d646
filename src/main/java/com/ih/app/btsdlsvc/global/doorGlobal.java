package com.ih.app.btsdlsvc.global;

import com.ih.app.btsdlsvc.data.ConnectedDevItem;

/**
 * Process-wide state shared by the screens and the Bluetooth service. The app keeps three door
 * lock slots, indexes 0 to 2. Nothing here is synchronized.
 */
public class doorGlobal {

	public enum DoorTypes { BOX_TYPE, ROUND_TYPE }

	/**
	 * Chosen from the advertised name: "SmartDoorLock_V2", "SmartDoorLock_V3", anything else TI.
	 */
	public enum DoorBTTypes { TI_TYPE, NORDIC_V2_TYPE, NORDIC_V3_TYPE }

	public enum ConnectTypes { NONE_TYPE, AUTOCONNECT_TYPE, READYCONNECT_TYPE, AUTOPOLLING_TYPE, READYPOLLING_TYPE }

	/**
	 * Reason shown by registrationCompletionActivity together with REG_DEL_DOOR_RESULT_CODE.
	 */
	public enum REG_DEL_RESULT_TYPE {
		REG_DEL_SUCCESS, REG_DEL_COMERR, REG_DEL_DBERR, REG_DEL_NODEVICE, REG_FAIL_BT,
		REG_NICKNAME_DUPLI, REG_NUMBER_FADED, REG_OVER_8, REG_PARALLEL_IMPORT, REG_REREG_BEFORE_DEL
	}

	// door lock advertised name prefix
	public static final String SMART_DOOR_LOCK_NMAE        = "SmartDoorLock";
	public static final int    SMART_DOOR_LOCK_NMAE_LENGTH = 13;

	// battery buckets of CommonUtil.getBatteryStatus
	public static final int STATUS_BATTERY_UNDER20 = 20;
	public static final int STATUS_BATTERY_UNDER40 = 40;
	public static final int STATUS_BATTERY_UNDER60 = 60;
	public static final int STATUS_BATTERY_UNDER80 = 80;
	public static final int STATUS_BATTERY_FULL    = 100;

	// per slot: MAC ("" = empty), DB row (null = empty) and connect type
	public static String[]           MAC_DEVICE_MAC     = { "", "", "" };
	public static ConnectedDevItem[] CON_DEV            = new ConnectedDevItem[3];
	public static ConnectTypes[]     CONNECTTYPE_DEVICE = { ConnectTypes.NONE_TYPE, ConnectTypes.NONE_TYPE, ConnectTypes.NONE_TYPE };

	public static boolean IS_GEAR_USE_INPOLLING = false;

	// registration, deletion and user sync
	public static DoorTypes mDoorType = null;
	public static String REG_INPUT_DOOR_NICK_NAME   = "";
	public static String REG_INPUT_USER_NICK_NAME   = "";
	public static String REG_INPUT_DOOR_MAC_ADDRESS = "";
	public static String REG_INPUT_USER_COUNTRY     = "";
	public static int REG_DEL_DOOR_RESULT_CODE = 0;
	public static REG_DEL_RESULT_TYPE REG_DEL_DOOR_RESULT_REASON = null;
	public static int    DEL_WORK_INDEX    = 0;
	public static String DEL_WORK_LOCK_MAC = "";
	public static boolean MODE_EDIT_ADD_SETTING    = false;
	public static boolean MODE_EDIT_DEL_SETTING    = false;
	public static boolean BL_DEVICE_DETETE_SUCCESS = false;
	public static boolean RELAOD_MAIN_PAGE_VIEW    = false;
	/**
	 * Lets ViewPagerCustomDuration page by touch; the guide flows clear it while they work and set
	 * it again when they end.
	 */
	public static boolean IS_DOOR_OPEN = true;
	public static boolean WORK_LOCK_STEP_0_ADD = false;
	public static boolean WORK_LOCK_STEP_1_ADD = false;
	public static boolean WORK_LOCK_STEP_2_ADD = false;
	public static boolean B_DELAY_LOCATION_START = false;

	// screen tracking and app lock
	public static String RESUM_CLASS_NAME_RESUME = "";
	public static String RESUM_CLASS_NAME_PAUSE  = "";
	public static boolean HOME_KEY_CLICK  = false;
	public static int     IS_LOCK_COUNT   = 0;
	public static boolean IS_SEETING_MODE = false;
	public static float   scale = 1;

	// device identity and push token
	public static String android_id = null;
	public static String FCMtoken   = null;
}
