/*
 * Runs one location-gathering cycle. AddListener resets the cycle state, registers the network and
 * passive providers, and schedules a timeout after mPeriod. The listener keeps only the most
 * accurate fix, stored as integer micro-degrees. At the timeout, RemoveListener posts either a
 * location or a failure to the internal handler and unregisters the listener. The handler forwards
 * the result to mSendHandler, which must be set before that point, while doFrequency needs
 * mContext.
 */
package com.ih.app.btsdlsvc.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

public class GetLocationClass {
    /**
     * Timeout lengths in milliseconds: 10 s and 20 s. mPeriod starts at the longer one.
     */
    public static final long SHORT_PERIOD = 10 * 1000;
    public static final long LONG_PERIOD  = 20 * 1000;

    private final int MESSAGE_REMOVE_LISTENER = 100;
    public static final int MESSAGE_FAIL = 101;
    public static final int MESSAGE_MY_LOCATION = 102;

    public static final int MILLION = 1000000;

    public static String TAG = "GetLocationClass";
    public static String GetLastProvider = "default";

    private Context mContext = null;
    private Handler mSendHandler = null;

    private LocationManager mLocManager = null;
    MyLocationListener mLocListener = new MyLocationListener();
    private long mPeriod = LONG_PERIOD;

    /**
     * Makes the handler forward at most one location per cycle. AddListener clears it.
     */
    private boolean mIsSaved = false;
    private float preAccuracy = 0;
    int latE6 =0;
    int lngE6 =0;

  private PowerManager.WakeLock wakeLock = null;
    /**
     * Built with the no-argument constructor, so its messages run on the Looper of the thread that
     * created this object.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MESSAGE_REMOVE_LISTENER:
                    LogDebug.logi(TAG, "MESSAGE_REMOVE_LISTENER ");
                    RemoveListener();
                    break;
                case MESSAGE_FAIL:
                    {
                        LogDebug.logi(TAG, "MESSAGE_FAIL ");
                        // The failure reaches mSendHandler with arg1 and arg2 set to -1 and a
                        // boxed -1 as obj.
                        Message newMsg = mSendHandler.obtainMessage(MESSAGE_FAIL, -1, -1, -1);
                        newMsg.sendToTarget();
                    }
                    break;

                case MESSAGE_MY_LOCATION:
                    {
                        LogDebug.logi(TAG, "MESSAGE_MY_LOCATION ");
                        if(!mIsSaved)
                        {
                            mIsSaved = true;
                            LogDebug.logi(TAG, "MESSAGE_MY_LOCATION mSendHandler :" + mSendHandler);
                            // arg1 and arg2 carry the latitude and longitude in micro-degrees that
                            // RemoveListener posted.
                            Message newMsg = mSendHandler.obtainMessage(MESSAGE_MY_LOCATION, msg.arg1, msg.arg2, -1);
                            newMsg.sendToTarget();
                        }
                    }
                    break;
                default:
                    break;

            }
        }
    };

    private void AddListener()
    {
        // Resetting here stops a fix from the previous cycle from being forwarded or from blocking
        // a less accurate new one.
        mIsSaved = false;
        preAccuracy = 0;
        if(mLocManager!=null)
        {
            if(mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                LogDebug.logi(TAG, "AddListener NETWORK_PROVIDER");
                // With minimum time and distance of 0, every update the provider delivers reaches
                // the listener.
                mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocListener);
            }

            if(mLocManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                LogDebug.logi(TAG , "AddListener PASSIVE_PROVIDER");
                mLocManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0f, mLocListener);
            }
        }

        // Scheduled even when no provider is enabled, so a cycle with no fixes still ends in
        // MESSAGE_FAIL after mPeriod.
        mHandler.sendEmptyMessageDelayed(MESSAGE_REMOVE_LISTENER, mPeriod);
    }

    private void RemoveListener()
    {
        LogDebug.logi(TAG, "latE6 : "+ latE6 + " lngE6 : "+ lngE6);
      // Posts the coordinates of the best fix of this cycle, or a failure if no fix arrived.
      if (preAccuracy > 0) {
          mHandler.obtainMessage(GetLocationClass.MESSAGE_MY_LOCATION, latE6, lngE6, -1).sendToTarget();
      } else {
          mHandler.sendEmptyMessage(MESSAGE_FAIL);
      }


        // The result message is already queued at this point and is handled afterwards on the same
        // Looper, so removing updates cannot lose it.
        if(mLocManager!=null && mLocListener!=null)
        {
            mLocManager.removeUpdates(mLocListener);
        }
    }

    private void doFrequency() {
        // If no LocationManager is available, the method returns without scheduling a timeout, so
        // no result or failure is ever sent.
        if (mLocManager == null) mLocManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        if (mLocManager == null) {
            return ;
        }
        AddListener();
    }

    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            LogDebug.logi(TAG, "onLocationChanged");
            if(location != null) {
                float currAccuracy = location.getAccuracy();
            LogDebug.logi(TAG, "currAccuracy =  "+currAccuracy + " preAccuracy = "+preAccuracy);
            // A fix is accepted only when its accuracy in metres is positive and better than the
            // best so far (0 means none yet). preAccuracy is reset at the start of each cycle.
            if (currAccuracy >0 && (currAccuracy < preAccuracy || preAccuracy == 0)) {
              preAccuracy=currAccuracy;
              // The int cast truncates toward zero. For example, latitude 37.5665351 becomes
              // 37566535. A longitude of 180 becomes 180000000, which still fits in an int.
              latE6 = (int) (location.getLatitude () * GetLocationClass.MILLION);
              lngE6 = (int) (location.getLongitude () * GetLocationClass.MILLION);

              // This static field is shared by every instance and keeps the provider of the most
              // recently accepted fix.
              GetLastProvider = location.getProvider();

              LogDebug.logi("TEST_DISTANCE", " location  getProvider "+ location.getProvider());
              }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

}
