/*
 * Holds string constants shared across the service: action names, a notification title, a default
 * push server URI, and key names for intent extras, thing information and stored settings.
 * Matching is done on the strings, so senders and readers must use the same values.
 */
package com.ih.app.btsdlsvc.service;

public class ServiceInfo {

    public static final String DEBUG_TAG = "OCPSDKService";


    /**
     * Fields of an interface are implicitly public static final, so these action strings are
     * constants even without final.
     */
    public interface ACTION {
        public static String START = "OCPSDKService.START";
        public static String STOP = "OCPSDKService.STOP";
        public static String RECONNECT = "OCPSDKService.RECONNECT";
        public static String SEND = "OCPSDKService.SEND";
        public static String KEEPALIVE = "OCPSDKService.KEEPALIVE";
        public static String STOPHEARTBEAT = "OCPSDKService.STOPHEARTBEAT";
        public static String GETGLOBALPUSHINFO = "OCPSDKService.GETGLOBALPUSHINFO";
    }

    public static final String NOTIF_TITLE = "OCP SDK";
    /**
     * The default server URI uses the ssl scheme on port 8001.
     */
    public static final String DEFAULT_SERVER_URI = "ssl://push.server.example:8001";

    public interface INTENT_MSG {
        public static final String THING_ID = "THING_ID";
        public static final String THING_MODEL_ID = "THING_MODEL_ID";
        public static final String THING_MODEL_UID = "THING_MODEL_UID";
        public static final String THING_MODEL_TYPE = "THING_MODEL_TYPE";
        public static final String THING_URL = "THING_URL";
        public static final String THING_DATA = "THING_DATA";
        /**
         * The value is "THING_MESSAGE_CODE", not the constant's own name, so code that hardcodes
         * the name would not match.
         */
        public static final String THING_MSG_CODE = "THING_MESSAGE_CODE";
        public static final String THING_MSG = "THING_MSG";


    }

    public interface THING_INFO {
        public static final String MODEL_UID = "MODEL_UID";
        public static final String MODEL_ID = "MODEL_ID";
        public static final String PROPERTY_FILE = "PROPERTY_FILE";
    }

    public interface SHARED_KEY {
        /**
         * Each value carries a SHARED_ prefix, and the model type and server address keys use
         * shortened values.
         */
        public static final String THING_MODEL_UID = "SHARED_THING_MODEL_UID";
        public static final String THING_MODEL_ID = "SHARED_THING_MODEL_ID";
        public static final String THING_MODEL_TYPE = "SHARED_MODEL_TYPE";
        public static final String THING_ID = "SHARED_THING_ID";
        public static final String SERVER_ADDRESS = "SHARED_ADDRESS";

    }
}
