/*
 * Static logging wrappers over android.util.Log. Each call prefixes mTAG when addUserMessage is
 * true and logs only if Settings.DEBUG_LEVEL is at or below the message's level. The exception
 * variant also needs D, and builds its tag from the first stack frame of the given exception.
 */
package com.ih.app.btsdlsvc.util;

import android.util.Log;

import com.ih.app.btsdlsvc.Settings;

public class LogDebug {
    public static boolean D = true;
    private static  boolean addUserMessage = true;
    private static  String mTAG = "";
    /**
     * Levels rise from verbose to error. With DEBUG_LEVEL 2, for example, info, warning and error
     * messages print, while debug and verbose messages are dropped.
     */
    public static final int LOG_V = 0;
    public static final int LOG_D = 1;
    public static final int LOG_I = 2;
    public static final int LOG_W = 3;
    public static final int LOG_E = 4;


    private static void log(int level, Exception e, String msg) {
        if (addUserMessage) msg = mTAG + msg;
        if(D) {
            StackTraceElement ste = e.getStackTrace()[0];
            String className = ste.getClassName();
            String tag = className.substring(className.lastIndexOf(".")+1) + "." + ste.getMethodName() + "():" + ste.getLineNumber();
            if(Settings.DEBUG_LEVEL <= level) {
                switch (level) {
                    case LOG_V:
                        Log.v(tag, msg);
                        break;
                    case LOG_D:
                        Log.d(tag, msg);
                        break;
                    case LOG_I:
                        Log.i(tag, msg);
                        break;
                    case LOG_W:
                        Log.w(tag, msg);
                        break;
                    case LOG_E:
                        Log.e(tag, msg);
                        break;
                }
            }
        }
    }


    public static void logd(String tag, String msg) {
        if (addUserMessage) msg = mTAG + msg;
        if (Settings.DEBUG_LEVEL <= LOG_D)
            Log.d(tag, msg);
    }
    public static void loge(String tag, String msg) {
        if (addUserMessage) msg = mTAG + msg;
        if(Settings.DEBUG_LEVEL <= LOG_E)
            Log.e(tag, msg);
    }
    public static void logi(String tag, String msg) {
        msg = addUserMessage? mTAG + msg : msg;
        if(Settings.DEBUG_LEVEL <= LOG_I)
            Log.i(tag, msg);
    }
    public static void logw(String tag, String msg) {
        msg = addUserMessage? mTAG + msg : msg;
        if(Settings.DEBUG_LEVEL <= LOG_W)
            Log.w(tag, msg);
    }


    /**
     * Sends the message through log at debug level, using the caller-built exception for the tag.
     */
    public static void logd(Exception e, String msg) {
        log(LOG_D, e, msg);
    }
}
