/*
 * Static helpers that query ActivityManager for running services, processes and tasks, derive a
 * notification id, and kill the app's own process after a delay. They also choose a door device's
 * connection type from its flags and show two fixed alert dialogs. The query methods catch their
 * exceptions and report false instead of throwing. setingAutoOpenFlag writes the shared
 * GlobalConstants MAC fields and preferences as a side effect, so the order of calls over several
 * devices decides which device claims the polling slot.
 */
package com.ih.app.btsdlsvc.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;

import java.lang.reflect.Field;
import java.util.List;

public class AppProcessUtill {
    static final String TAG = "AppProcessUtill";


    /**
     * Compares the exact fully qualified class name against up to 100 running services. It returns
     * false when nothing matches or when any step throws, for example a null context.
     */
    public static boolean IsRunningService(Context mContext, String className) {
        LogDebug.logi(TAG , "[IsRunningService] serviceName : " + className);
        try {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> rsi = am.getRunningServices(100);

            for (int i = 0; i < rsi.size(); i++) {
               ActivityManager.RunningServiceInfo rsInfo = rsi.get(i);

                if (className.equals(rsInfo.service.getClassName())) {
                    LogDebug.logi(TAG, "[IsRunningService] rsi.service.getClassName() : " + rsInfo.service.getClassName());
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Shared by all callers. It stays 0 until the getter first derives it.
     */
    protected static int NOTIFICATION_ID;
    public static int getNOTIFICATION_ID()
    {
        if(NOTIFICATION_ID == 0)
        {
            // Gives a value from 0 to 9999. For example, a clock of 1234567891234 ms yields 1234.
            // If the remainder happens to be 0, the field stays 0 and is derived again on the next
            // call.
            NOTIFICATION_ID = (int) (System.currentTimeMillis() % 10000);
        }
        return NOTIFICATION_ID;
    }

    public static boolean isApplicationSentToBackground(final Context context) {
        return false;
    }


    /**
     * On Lollipop and later, className is not used. Instead the method looks for a foreground
     * process with importanceReasonCode 0 whose hidden processState field reads 2. On older
     * releases it compares the top activity of the most recent task with className.
     */
    public static boolean isForeground(final Context context, final String className) {
        ActivityManager am = null;
        boolean result = false;
        try {
            am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (Application.availableAPILevel >= Build.VERSION_CODES.LOLLIPOP) {

                Field field = null;
                try {
                    // If the hidden field cannot be found, field stays null, state is never read,
                    // and the result is false.
                    field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

                // A null process list throws inside the outer try, and the method then returns
                // false.
                for(ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()){
                    if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && appProcess.importanceReasonCode == 0){

                        Integer state = null;
                        if(field != null){
                            try {
                                state = field.getInt(appProcess);
                            } catch (Exception ignored) {}
                        }

                        // 2: the hidden process state of the top activity
                        if(state != null && state == 2){
                            result = true;
                            break;
                        }
                    }
                }
            }
            else {
                // An empty task list makes get(0) throw, which the outer catch turns into false.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

                String currentActivityName = taskInfo.get(0).topActivity.getClassName();
                LogDebug.logi(TAG , "[isForeground] taskInfo.get(0).topActivity : "+ currentActivityName);
                if(currentActivityName.equals(className)){
                    result = true;
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isRunningActivity(final Context context, final String className) {
        ActivityManager am = null;
        boolean result = false;
        try {
            am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(20);
            for(int i =0; i < task.size(); i++) {
                ActivityManager.RunningTaskInfo taskInfo = task.get(i);
                // Matches the root activity of each of up to 20 tasks, not the activity currently
                // on top.
                ComponentName base = taskInfo.baseActivity;
                if(base.getClassName().equals(className)) {
                    LogDebug.logi(TAG,"["+i+"] base : "+ base);
                    result = true;
                    break;
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike the other queries, this method has no try/catch, so a failing system service call
     * propagates to the caller.
     */
    public static void printTopActivity(Context ctx) {
        ActivityManager sysHelper = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> mTask = sysHelper.getRunningTasks(1);
        String  msg = "TASK is Empty";
        if (!mTask.isEmpty()) {
            ActivityManager.RunningTaskInfo taskInfo = mTask.get(0);

            ComponentName componentInfo = taskInfo.topActivity;
            int numActivity = taskInfo.numActivities;
            int numRunning = taskInfo.numRunning;
            // The value logged as the class name is the top activity's package name.
            String topActivityClass = componentInfo.getPackageName();

            String mypackage = ctx.getPackageName();
            boolean mKeyguard = ((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();

            msg = "Top Activity Class Name :" + topActivityClass+", numActivities :"+numActivity +", numRunning :"+numRunning;

        }
        LogDebug.logd(TAG, msg);


    }


    public static void rebootApplication(final Context context){
        try{
            // new Handler() binds to the calling thread's Looper. Calling this from a thread
            // without one throws, and the exception is only printed.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(context.getPackageName());
                    // Runs 5 s after posting. It first asks the system to kill this package's
                    // background processes, then kills the current process itself.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 5000);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns how to connect to mDev. mDev must be non-null, while mPref may be null. In
     * gear-polling mode, a polling door returns AUTOPOLLING when its gear flag is 1 and
     * READYPOLLING otherwise. A non-polling door with the auto-open flag returns AUTOCONNECT. Any
     * other case returns NONE.
     */
    public static doorGlobal.ConnectTypes setingAutoOpenFlag(final ConnectedDevItem mDev,
                                                                  Preference mPref, boolean isReady,String mThingId) {
        if (doorGlobal.IS_GEAR_USE_INPOLLING ) {
            if (CommonUtil.isPollingDoor(mDev.getFName())) {
                if (mDev.getGearUseFlag() == 1) {
                    return doorGlobal.ConnectTypes.AUTOPOLLING_TYPE;
                } else {
                    return doorGlobal.ConnectTypes.READYPOLLING_TYPE;
                }
            } else if (mDev.getAutoOpenFlag() == 1) {
                GlobalConstants.AUTO_OPEN_MAC = mDev.getAddress();
                if (mPref != null) mPref.set_PREF_KEY_AUTOCONNECTION(true);
                return doorGlobal.ConnectTypes.AUTOCONNECT_TYPE;
            }
        } else {
            // Outside gear-polling mode, the auto-open flag takes priority over polling. It
            // records the device address in AUTO_OPEN_MAC and turns on the auto-connection
            // preference.
            if (mDev.getAutoOpenFlag() == 1) {
                GlobalConstants.AUTO_OPEN_MAC = mDev.getAddress();
                if (mPref != null) mPref.set_PREF_KEY_AUTOCONNECTION(true);
                return doorGlobal.ConnectTypes.AUTOCONNECT_TYPE;
            } else if (isReady && CommonUtil.isPollingDoor(mDev.getFName())) {

                // A device whose thing id matches the given one becomes the polling target and
                // returns AUTOPOLLING. A device that does not match falls through to READYPOLLING
                // without touching POLLING_OPEN_MAC.
                if (mThingId != null && mThingId.length() > 0 ) {
                    if (mThingId.equals(mDev.getThingId())) {
                        GlobalConstants.POLLING_OPEN_MAC = mDev.getAddress();
                        return doorGlobal.ConnectTypes.AUTOPOLLING_TYPE;
                    }
                } else {
                    // With no thing id given, only the first ready polling door claims
                    // POLLING_OPEN_MAC and stores its thing id. For example, after device A sets
                    // the MAC, device B still returns READYPOLLING but changes nothing.
                    if(GlobalConstants.POLLING_OPEN_MAC == null || GlobalConstants.POLLING_OPEN_MAC.length() == 0){
                        GlobalConstants.POLLING_OPEN_MAC = mDev.getAddress();
                        if (mPref != null) mPref.set_PREF_KEY_GEARTHNGID(mDev.getThingId());
                    }
                }

                return doorGlobal.ConnectTypes.READYPOLLING_TYPE;
            }
        }

        return doorGlobal.ConnectTypes.NONE_TYPE;
    }

    /**
     * Casts the context to Activity to get an inflater, so passing a non-Activity context throws
     * ClassCastException.
     */
    public static void showDelLocal(final Context mContext,String mMessage) {
        CommonUtil.callpopupAlertDialog(
                mContext,
                ((Activity) mContext).getLayoutInflater(),
                mContext.getText(R.string.doorLock_user_dele),
                mMessage,
                mContext.getText(R.string.confirm)
        );
    }

    /**
     * Shows fixed network-error texts. Like showDelLocal, it needs an Activity context.
     */
    public static void showNagativeButton(final Context mContext) {
        CommonUtil.callpopupAlertDialog(
                mContext,
                ((Activity)mContext).getLayoutInflater(),
                mContext.getText(R.string.network_err),
                mContext.getText(R.string.network_err_context),
                mContext.getText(R.string.confirm)
        );
    }
}
