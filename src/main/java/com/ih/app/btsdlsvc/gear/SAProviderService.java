/*
 * Bridges a Samsung Accessory SDK peer agent and the app's Bluetooth door service. It accepts
 * connections from a peer, compares the peer's authentication key with this app's signing public
 * key, and exchanges JSON over secured channel 202. Requests arrive in ServiceConnection.onReceive
 * and are parsed as StartReq. REQ_START starts a scan through BTConnectionService and replies with
 * the shared static ResDevInfo or ResDevStatus, while REQ_OPEN broadcasts an open-door intent.
 * Replies leave through sendData, and the static mGearUseStep records how far a session has
 * progressed.
 */
package com.ih.app.btsdlsvc.gear;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.api.LastAppVersionGet;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.GattConnection;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.utility.GsonHelper;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.security.cert.X509Certificate;

/**
 * Runs as both a started and a bound service. onCreate must run before any peer callback, because
 * it sets the static context, DBManager and Preference that the later methods read.
 */
public class SAProviderService extends SAAgent {
    private static final String TAG = SAProviderService.class.getCanonicalName();

    /**
     * Passed to the SAAgent constructor so the SDK creates ServiceConnection instances for
     * connections. onServiceConnectionResponse casts the socket back to this type.
     */
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;
    /**
     * Used both by secureSend in sendData and by the channel check in onReceive. Data arriving on
     * any other channel is only logged.
     */
    private static final int SECURED_CHANNEL_ID = 202;

    /**
     * Request ids are read from StartReq.reqId in incoming JSON, and response ids are written into
     * the resId of outgoing objects. REQ_OPEN and RES_START share the value 200 but travel in
     * opposite directions.
     */
    public static final int REQ_START = 100;
    public static final int REQ_OPEN = 200;

    public static final int RES_START = 200;
    public static final int RES_DEVICE = 201;
    public static final int RES_CONNECT = 300;
    public static final int RES_STATUS = 400;

    /**
     * Static, so device info and status outlive a single connection and can be shared with the
     * static saveStatusData and sendStatusData. One instance of each is mutated and re-sent,
     * rather than building a new object per reply.
     */
    private static ResDevInfo gearDevInfo = new ResDevInfo();
    private static ResDevStatus gearDevStatus = new ResDevStatus();
    private static Preference mPreference = null;

    /**
     * Set to the service in onCreate and replaced by the application context in
     * onAuthenticationResponse. REQ_OPEN uses it for the broadcast's package and for sending.
     */
    public static Context mContext = null;
    public static DBManager mDBManager = null;
    public static NotificationManager mNotificationManager = null;

    /**
     * Empty until StartForeground first runs, which replaces it with the package name.
     */
    public static String mNOTIFICATION_CHANNEL_ID = "";

    /**
     * Loaded from the database in onCreate. When true, onStartCommand returns START_STICKY and the
     * notification is ongoing.
     */
    private static boolean mIsUseKepp = false;
    /**
     * Written by peer discovery, request handling and sendData. In this class only
     * onFindPeerAgentsResponse reads it, and only by equality.
     */
    public static GearUseTypes mGearUseStep = GearUseTypes.ST_STEP;
    public static boolean getIsUseKepp() {
        return mIsUseKepp;
    }

    /**
     * Returned by onBind, so local clients can reach this instance and call sendData or
     * checkConnectionStateWithGear.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Socket of the current peer connection. It is set on CONNECTION_SUCCESS and cleared on
     * connection loss; while it is null, sendData sends nothing and onReceive drops data.
     */
    private ServiceConnection mConnectionHandler = null;
    public class LocalBinder extends Binder {
        public SAProviderService getService() {
            return SAProviderService.this;
        }
    };


    /**
     * The SDK requires the agent name and the socket class at construction.
     */
    public SAProviderService() {
        super(TAG, SASOCKET_CLASS);
    }

    @Override
    public void onCreate() {
        LogDebug.logd(TAG, "[onCreate]");

        try {
            // The static context, DB manager and preferences are set first, because
            // checkGearConnectionDevice later in this method reads them.
            SAProviderService.mContext = this;
            mDBManager = DBManager.getInstance(mContext);
            SAProviderService.mPreference = new Preference(mContext);

            // Here the stored flag only affects logging. Its real effect is in onStartCommand and
            // StartForeground.
            mIsUseKepp = CommonUtil.getAutoGearUseFromDBManager( mDBManager, false, true);
            if (!mIsUseKepp)
                LogDebug.logd(TAG, "[onCreate] stop : " + mIsUseKepp);

            super.onCreate();

            {
                // Initialising SA throws SsdkUnsupportedException when the accessory framework
                // cannot be used. That exception is handled below and can end onCreate early.
                SA mAccessory = new SA();
                mAccessory.initialize(this);

                LogDebug.logd(TAG, "[onCreate] : "+mAccessory.getVersionName());
            }
        } catch (SsdkUnsupportedException e) {
            // try to handle SsdkUnsupportedException
            if (processUnsupportedException(e) == true) {
                // On a true result, the receiver is never registered and device info is never
                // loaded. For LIBRARY_UPDATE_IS_RECOMMENDED the handler returns false, so setup
                // continues below.
                LogDebug.logd(TAG, "[onCreate] processUnsupportedException : "+e.toString());
                return;
            }
        } catch (Exception e1) {
            // Any other setup failure stops the service, skipping receiver registration and device
            // loading.
            e1.printStackTrace();
            LogDebug.logd(TAG, "[onCreate] Exception : "+e1.toString());
            /*
             * Your application can not use Samsung Accessory SDK. Your application should work smoothly without using this SDK, or you may want to notify the user and close your application gracefully (release
             * resources, stop Service threads, close UI threads, etc.)
             */
            stopSelf();
            return;
        }

        // Registered only after SDK setup succeeds. This is why onDestroy wraps unregisterReceiver
        // in a try: registration may never have happened.
        registerReceiver();

        // Loads the stored thing id and nicknames into gearDevInfo before any peer asks for them.
        checkGearConnectionDevice(true);
        // Caches the version Application currently knows. onReceive reloads it when it is shorter
        // than two characters.
        gearDevInfo.latestVersion = Application.instance().getLatestVersion();

        LogDebug.logd(TAG, "[onCreate] end");
    }

    @Override
    public void onDestroy() {
        if(mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogDebug.logd(TAG, "[onBind] intent : " + intent.toUri(Intent.URI_INTENT_SCHEME));
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promotes the service to the foreground on every start command, before the return value
        // is chosen.
        StartForeground();

        // START_STICKY asks the system to recreate the service after it is killed. Otherwise
        // SAAgent's own onStartCommand decides.
        if( mIsUseKepp ) {
            return Service.START_STICKY;
        }
        else
            return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Acts only on API 26 and above, where a notification channel is required. On older versions
     * this method leaves the service in the background.
     */
    private void StartForeground(){
        LogDebug.loge( TAG, "[StartForeground] : "+mIsUseKepp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if( mNOTIFICATION_CHANNEL_ID == null || mNOTIFICATION_CHANNEL_ID.length() == 0 )
                mNOTIFICATION_CHANNEL_ID = getPackageName();

            // IMPORTANCE_NONE keeps the channel silent. Calling createNotificationChannel again
            // with the same id on each start does not create a duplicate channel.
            NotificationChannel channel = new NotificationChannel(mNOTIFICATION_CHANNEL_ID, "SA Background Service", NotificationManager.IMPORTANCE_NONE);

            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(false);

            if( mNotificationManager == null )
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.createNotificationChannel(channel);

            try {
                NotificationCompat.Builder b = new NotificationCompat.Builder(this, mNOTIFICATION_CHANNEL_ID);
                // With the flag set, the notification is ongoing and not auto-cancelled; otherwise
                // the user can dismiss it. Both variants share the icon, title, category and null
                // content intent.
                if( mIsUseKepp ) {
                    b.setOngoing(true);
                    b.setSmallIcon(R.drawable.launcher_72_2);
                    b.setContentTitle(getString(R.string.backgrounddisplay) + ".");
                    b.setCategory("service");
                    b.setAutoCancel(false);
                    b.setContentIntent((PendingIntent) null);
                }
                else {
                    b.setOngoing(false);
                    b.setSmallIcon(R.drawable.launcher_72_2);
                    b.setContentTitle(getString(R.string.backgrounddisplay) + ".");
                    b.setCategory("service");
                    b.setAutoCancel(true);
                    b.setContentIntent((PendingIntent) null);
                }
                Notification notification = b.build();

                // The notification id comes from BTConnectionService whichever way the flag is
                // set.
                if( notification != null )
                    startForeground( mIsUseKepp ? BTConnectionService.getNotificationId() : BTConnectionService.getNotificationId(), notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onError(SAPeerAgent connectedPeerAgent, String errorMessage, int errorCode) {
        LogDebug.logd(TAG, "[onError] error : "+errorMessage+" ("+errorCode+")"+(connectedPeerAgent != null ? " "+connectedPeerAgent.toString() : ""));
        super.onError(connectedPeerAgent, errorMessage, errorCode);
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        // A found peer moves the step to CONN_STEP only from ST_STEP or DISCONN_STEP, so a session
        // that is already scanning or sending is not reset. Every other result sets DISCONN_STEP.
        if ((result == SAAgent.PEER_AGENT_FOUND) && (peerAgents != null)) {
            LogDebug.logd(TAG, "[onFindPeerAgentResponse] PEER_AGENT_FOUND");
            if (mGearUseStep == GearUseTypes.ST_STEP || mGearUseStep == GearUseTypes.DISCONN_STEP) {
                mGearUseStep = GearUseTypes.CONN_STEP;
            }
        } else if (result == SAAgent.FINDPEER_DEVICE_NOT_CONNECTED) {
            mGearUseStep = GearUseTypes.DISCONN_STEP;
            LogDebug.logd(TAG, "[onFindPeerAgentResponse] FINDPEER_DEVICE_NOT_CONNECTED");
        } else if (result == SAAgent.FINDPEER_SERVICE_NOT_FOUND) {
            mGearUseStep = GearUseTypes.DISCONN_STEP;
            LogDebug.logd(TAG, "[onFindPeerAgentResponse] FINDPEER_SERVICE_NOT_FOUND");
        } else {
            mGearUseStep = GearUseTypes.DISCONN_STEP;
            LogDebug.logd(TAG, "[onFindPeerAgentsResponse] : result =" + result);
        }
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
        // A connection is accepted only in the 1548 branch, and only when the key matches. For
        // 1547 or any other type, nothing is accepted here.
        LogDebug.logd(TAG, "[onAuthenticationResponse] code : "+error+", Auth : "+authToken.getAuthenticationType());

        // certificate based authentication
        if (authToken.getAuthenticationType() == 1548)
        {
            mContext = getApplicationContext();
            // Encoded public key of this app's first signing certificate, returned by
            // getApplicationCertificate.
            byte[] rawCertificate = getApplicationCertificate(mContext);
            boolean matched = false;

            if (authToken.getKey() == null) {
                matched = false;
            }else if (authToken.getKey().length != rawCertificate.length) {
                LogDebug.logd(TAG, "[onAuthenticationResponse] matched false ("+authToken.getKey().length+", "+rawCertificate.length+")");
                matched = false;
            } else {
                LogDebug.logd(TAG, "[onAuthenticationResponse] authToken : "+authToken.toString());
                matched = true;
                for (int i = 0; i < authToken.getKey().length; i++) {
                    if (authToken.getKey()[i] != rawCertificate[i]) {
                        matched = false;
                    }
                }
            }

            if (matched) {
                LogDebug.logd(TAG, "[onAuthenticationResponse] authentication is matched");
                acceptServiceConnectionRequest( peerAgent );
            }
        } else if (authToken.getAuthenticationType() == 1547)
        {
            LogDebug.logd(TAG, "[onAuthenticationResponse] CERT_TYPE(NONE)");
        }
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        if (peerAgent != null) {
            LogDebug.logd(TAG, "[onServiceConnectionRequested] : peerAgent "+peerAgent.toString());
            // Authentication completes asynchronously in onAuthenticationResponse, the only place
            // in this class that calls acceptServiceConnectionRequest.
            authenticatePeerAgent(peerAgent);
        } else {
            LogDebug.logd(TAG, "[onServiceConnectionRequested] peerAgent is null");
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        // Only a successful result with a non-null socket replaces the handler.
        // CONNECTION_ALREADY_EXIST keeps the existing one.
        if (result == CONNECTION_SUCCESS) {
            LogDebug.logd(TAG, "[onServiceConnectionResponse] CONNECTION_SUCCESS");
            if (socket != null) {
                mConnectionHandler = (ServiceConnection) socket;
            }
        } else if (result == CONNECTION_ALREADY_EXIST) {
            LogDebug.logd(TAG, "[onServiceConnectionResponse] CONNECTION_ALREADY_EXIST");
        } else {
            LogDebug.logd(TAG, "[onServiceConnectionResponse]  result : " + result);
        }
    }

    /**
     * Serialises object to JSON and sends it on a new thread. It returns true once the thread
     * starts, not when delivery succeeds, and send errors are only printed. The resId argument
     * never enters the payload (the object's own resId field does); here it only decides whether
     * the session ends.
     */
    public boolean sendData(int resId, Object object ) {
        boolean retVal = false;
        String dataStr = "";
        if (mConnectionHandler != null) {
            try {
                dataStr = GsonHelper.gson().toJson(object);
                // The final copy lets the anonymous Runnable capture the string.
                final String data = new String(dataStr);

                // Sending on a separate thread lets callers such as onReceive and mReceiver return
                // without waiting for secureSend.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // getBytes uses the platform default charset, the same one onReceive
                            // uses when decoding with new String(data).
                            mConnectionHandler.secureSend(SECURED_CHANNEL_ID, data.getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                retVal = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogDebug.logd(TAG,"[sendData] : "+dataStr);
        }

        // A status reply ends the session even when no connection exists and nothing was sent. The
        // step becomes END_STEP and the gear use is cleared in BTConnectionService.
        if (resId == RES_STATUS) {
            mGearUseStep = GearUseTypes.END_STEP;
            BTConnectionService.clearUseGear();
        }
        return retVal;
    }

    /**
     * Bound to the looper of the thread that constructs the service, which for an Android service
     * is the main thread. onServiceConnectionLost posts its cleanup here.
     */
    Handler mHandler = new Handler();
    /**
     * The SDK creates one per connection from SASOCKET_CLASS. As an inner class it reads and
     * writes the service's handler, step and device fields.
     */
    public class ServiceConnection extends SASocket {
        public ServiceConnection() {
            super(ServiceConnection.class.getName());
        }

        /**
         * Socket errors are ignored. Only a lost connection, handled in onServiceConnectionLost,
         * changes any state.
         */
        @Override
        public void onError(int channelId, String errorMessage, int errorCode) {
        }

        @Override
        public void onReceive(int channelId, final byte[] data) {
            // Drops data that arrives before onServiceConnectionResponse stores the handler, or
            // after a loss clears it.
            if (mConnectionHandler == null) {
                LogDebug.logd(TAG,"[onReceive] mConnectionHandler is null " +
                        "channelId : "+channelId);
                return;
            }

            if (channelId == SECURED_CHANNEL_ID && data != null) {
                String dataStr = new String(data);
                LogDebug.logd(TAG,"[onReceive] : "+dataStr+" ("+data.toString()+" : "+data.length+")");
                try {
                    // Every request is parsed as StartReq, and a reqId other than REQ_START or
                    // REQ_OPEN is ignored. Parse failures land in the catch below and are only
                    // printed.
                    StartReq startObj = GsonHelper.gson().fromJson(dataStr, StartReq.class);
                    if( startObj.reqId == REQ_START ) {
                        // A REQ_START with a thing id starts a scan and replies at once, before
                        // the scan result is known.
                        if( startObj.thngId != null &&
                                startObj.thngId.length() > 0 ) {
                            BTConnectionService.scanStartWithGear();

                            gearDevInfo.resId = RES_START;
                            mGearUseStep = GearUseTypes.SCAN_STEP;

                            // If the polled door is already connected, the stored status is sent
                            // instead of RES_START. It carries whatever resId saveStatusData or
                            // sendStatusData last left, so a RES_STATUS value also ends the
                            // session.
                            if (!checkConnectionStateWithGear()) {
                                sendData( RES_START, gearDevInfo );
                            } else {
                                sendData(gearDevStatus.resId, gearDevStatus);
                            }
                        }
                        else {

                            // A version under two characters, such as empty or the "0" that
                            // check_Version stores on failure, is treated as unknown and reloaded
                            // from Application first.
                            if (gearDevInfo.latestVersion.length() < 2)

                                gearDevInfo.latestVersion = Application.instance().getLatestVersion();

                            // While the version is unknown, check_Version asks the server on its own
                            // thread. The RES_DEVICE reply below can go out before it finishes, and so
                            // may carry the older needUpdate and version values.
                            if( gearDevInfo.latestVersion.length() >= 2 )
                                gearDevInfo.needUpdate = Application.instance().needUpdate();
                            else {
                                Thread thread = new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            check_Version();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();
                            }
                            // registerDoorWithGear is true only when preferences already record a
                            // connection and gearDevInfo holds a thing id; only then does a scan
                            // start and the step become SCANDEV_STEP. Both branches reply
                            // RES_DEVICE and then save the id to preferences if none is saved yet.
                            if (registerDoorWithGear()) {
                                BTConnectionService.scanStartWithGear();
                                gearDevInfo.resId = RES_DEVICE;
                                mGearUseStep = GearUseTypes.SCANDEV_STEP;
                                sendData(RES_DEVICE, gearDevInfo);
                                updateGearConnectionDevice();
                            }
                            else {
                                gearDevInfo.resId = RES_DEVICE;
                                sendData(gearDevInfo.resId, gearDevInfo);
                                updateGearConnectionDevice();
                            }
                        }
                    }
                    else if( startObj.reqId == REQ_OPEN ) {
                        // REQ_OPEN is passed on as an app-internal broadcast carrying the polled
                        // door device and VALUE 2. This service's own mReceiver also matches this
                        // action but sends nothing for it.
                        Intent intent = new Intent("ti.android.ble.common.ACTION_RECV_OPEN_DOOR");
                        intent.setPackage(mContext.getPackageName());
                        // A null POLLING_OPEN_MAC is replaced with an empty string before the
                        // device lookup.
                        BluetoothDevice device = DoorServiceUtil.getGattDevice( GlobalConstants.POLLING_OPEN_MAC == null ? "" : GlobalConstants.POLLING_OPEN_MAC);
                        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                        intent.putExtra("VALUE", 2);
                        mContext.sendBroadcast(intent);
                        mGearUseStep = GearUseTypes.SEND_DOOR_STEP;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                LogDebug.logd(TAG,"[onReceive] channelId : "+channelId);
            }
        }

        @Override
        protected void onServiceConnectionLost(int i) {
            // Cleared at once so sendData and onReceive stop using the lost socket. The
            // BTConnectionService cleanup runs later on the handler's thread.
            mConnectionHandler = null;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BTConnectionService.clearUseGear();
                    LogDebug.logd(TAG,"[onServiceConnectionLost] "+R.string.stopsend_door_gear );
                }
            });
        }
    }

    /**
     * Used for a REQ_START without a thing id. Its result decides whether a scan starts.
     */
    private boolean registerDoorWithGear() {
        return checkGearConnectionDevice( true );
    }

    /**
     * Returns true only on the early path, where preferences record a connection and gearDevInfo
     * already holds an id. Otherwise it may copy the saved id, then fill the id and nicknames from
     * the DB polling device, and return false. For example, with a saved connection and an empty
     * id, the id is copied, the DB lookup runs and false is returned; a later call with a
     * non-empty id returns true.
     */
    private boolean checkGearConnectionDevice(boolean useDB) {
        boolean isGConnection = mPreference.get_PREF_KEY_GEARCONNECTION();

        if( isGConnection ) {
            if (gearDevInfo.thngId.length() > 0)

                    return isGConnection;
            else
                gearDevInfo.thngId = mPreference.get_PREF_KEY_GEARTHNGID();
        }

        if( useDB || isGConnection ) {
            ConnectedDevItem devInfo = DoorServiceUtil.findPollingDevice(mDBManager, isGConnection, gearDevInfo.thngId);

            if( devInfo != null ) {
                gearDevInfo.thngId = devInfo.getThingId();
                gearDevInfo.thngNickName = devInfo.getNickName();
                gearDevInfo.userNickName = devInfo.getUsername();
            }
        }

        return false;
    }

    /**
     * Records the thing id in preferences only when no connection is saved yet and an id is known.
     * After that, checkGearConnectionDevice can take its early true path.
     */
    private void updateGearConnectionDevice() {
        boolean isGConnection = mPreference.get_PREF_KEY_GEARCONNECTION();
        if( !isGConnection ) {
            if( gearDevInfo.thngId.length() > 0 ) {
                mPreference.set_PREF_KEY_GEARTHNGID( gearDevInfo.thngId );
                mPreference.set_PREF_KEY_GEARCONNECTION( true );
            }
        }
    }

    /**
     * True only when DoorServiceUtil reports state 2 for POLLING_OPEN_MAC and BTConnectionService
     * holds a connection whose address matches it, ignoring case. Any exception gives false.
     */
    public boolean checkConnectionStateWithGear() {
        try {
            if( DoorServiceUtil.getConnectionState( GlobalConstants.POLLING_OPEN_MAC) == 2 ) {

                GattConnection con = BTConnectionService.getBTDevice(GlobalConstants.POLLING_OPEN_MAC == null ? "" : GlobalConstants.POLLING_OPEN_MAC);
                if (con != null && con.address.equalsIgnoreCase(GlobalConstants.POLLING_OPEN_MAC))

                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * When Application has no version, asks the server through LastAppVersionGet; only a
     * successful callback also updates gearDevInfo. A failure stores "0", which is not empty, so
     * later calls take the else branch and copy "0" and the needUpdate result instead of asking
     * again.
     */
    private void check_Version() {
        LogDebug.logd(TAG, "[check_Version]");
        if ( Application.instance().getLatestVersion().isEmpty()) {
            LastAppVersionGet.ask(new OnResultListener<LastAppVersionGet.Result>() {
                @Override
                public void onFailure(LastAppVersionGet.Result result) {
                    LogDebug.logd(TAG, "[check_Version] onFailure");
                    Application.instance().setLatestVersion("0");
                }
                @Override
                public void onSuccess(LastAppVersionGet.Result result) {
                    LogDebug.logd(TAG, "[check_Version] onSuccess");
                    Application.instance().setLatestVersion(result.andAppVer);
                    gearDevInfo.latestVersion = result.andAppVer;
                    gearDevInfo.needUpdate = Application.instance().needUpdate();
                }
            });
        } else {
            gearDevInfo.latestVersion = Application.instance().getLatestVersion();
            gearDevInfo.needUpdate = Application.instance().needUpdate();
            LogDebug.logd(TAG, "[check_Version] not isEmpty : "+ gearDevInfo.latestVersion);
        }
    }

    /**
     * Covers the open-door and send-services actions plus both ACL disconnect actions. The same
     * receiver is unregistered in onDestroy.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("ti.android.ble.common.ACTION_RECV_OPEN_DOOR");
        filter.addAction("ti.android.ble.common.ACTION_CALL_SEND_GEARSERVICES");
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction("ti.android.ble.common.ACTION_ACL_DISCONNECTED");
        registerReceiver(mReceiver, filter);
    }

    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogDebug.logd(TAG,"mReceiver action : "+action);
            if (action.equals("ti.android.ble.common.ACTION_RECV_OPEN_DOOR")) {
                // nothing is sent to the gear for this action
            } else if ("ti.android.ble.common.ACTION_CALL_SEND_GEARSERVICES".equals(action)) {
                // Pushes the current status with whatever resId it holds. A RES_STATUS value
                // therefore also ends the session inside sendData.
                sendData(gearDevStatus.resId, gearDevStatus);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) || "ti.android.ble.common.ACTION_ACL_DISCONNECTED".equals(action)) {
                LogDebug.logd(TAG,"[mReceiver] ACTION_ACL_DISCONNECTED : "+ gearDevInfo.latestVersion);
                // Any ACL disconnect reported by the system or by the app's own action forces a
                // RES_STATUS reply. That sets END_STEP and clears the gear use, even when no peer
                // is connected.
                gearDevStatus.resId = RES_STATUS;
                sendData( gearDevStatus.resId, gearDevStatus);
            }
        }
    };

    /**
     * Stores door and voltage readings for a later send: doorStatus 0 gives RES_CONNECT (300), any
     * other value gives RES_STATUS (400). For example, saveStatusData(0, 3) leaves resId 300 and
     * voltStatus 3. Nothing is sent here.
     */
    public static void saveStatusData( int doorStatus, int vStatus ) {
        gearDevStatus.resId = doorStatus == 0 ? RES_CONNECT : RES_STATUS;
        gearDevStatus.thngId = gearDevInfo.thngId;
        gearDevStatus.doorStatus = doorStatus;
        gearDevStatus.voltStatus = vStatus;
    }
    /**
     * Fills the status the same way as saveStatusData and, for a non-zero door status, also clears
     * the gear use in BTConnectionService. It does not call sendData; the values go out on the
     * next send.
     */
    public static void sendStatusData(int doorStatus, int vStatus ) {
        gearDevStatus.resId = doorStatus == 0 ? RES_CONNECT : RES_STATUS;
        gearDevStatus.thngId = gearDevInfo.thngId;
        gearDevStatus.doorStatus = doorStatus;
        gearDevStatus.voltStatus = vStatus;

        if( gearDevStatus.resId == RES_STATUS )
            BTConnectionService.clearUseGear();
    }

    /**
     * Returns true, so onCreate returns early, for every type except
     * LIBRARY_UPDATE_IS_RECOMMENDED, including types not listed. Only VENDOR_NOT_SUPPORTED and
     * DEVICE_NOT_SUPPORTED stop the service; the install and update cases only log.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        boolean exception_handled = true;
        e.printStackTrace();
        switch (e.getType()) {
            case SsdkUnsupportedException.VENDOR_NOT_SUPPORTED:
            case SsdkUnsupportedException.DEVICE_NOT_SUPPORTED:
                // Samsung Accessory SDK can not be used on this device, so the service is stopped.
                stopSelf();
                break;
            case SsdkUnsupportedException.LIBRARY_NOT_INSTALLED:
                LogDebug.logd(TAG, "[processUnsupportedException] You need to install Samsung Accessory SDK to use this application.");
                break;
            case SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED:
                LogDebug.logd(TAG, "[processUnsupportedException] You need to update Samsung Accessory SDK to use this application.");
                break;
            case SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED:
                LogDebug.logd(TAG, "[processUnsupportedException] We recommend that you update your Samsung Accessory SDK before using this application.");
                return false;
        }

        LogDebug.logd(TAG, "[processUnsupportedException] " + e.getMessage());

        return exception_handled;
    }

    /**
     * Returns the encoded public key of the first signature's X.509 certificate. It returns null
     * when the context or package info is missing, when there are no signatures, or when the
     * lookup or parse throws.
     */
    private static byte[] getApplicationCertificate(Context context) {
        if (context == null)
            return null;

        byte[] certificate_byte_array = null;
        String packageName = context.getPackageName();
        PackageManager pm = null;

        if (context != null) {
            try {
                pm = context.getPackageManager();

                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (packageInfo == null)
                    return null;

                Signature[] signatures = packageInfo.signatures;

                if (signatures != null) {
                    CertificateFactory.getInstance("X.509");
                    ByteArrayInputStream stream = new ByteArrayInputStream(signatures[0].toByteArray());

                    X509Certificate x509Certificate = X509Certificate.getInstance(stream);
                    // Only the public key bytes are kept, so onAuthenticationResponse compares the
                    // peer key with this key rather than with the whole certificate.
                    certificate_byte_array = x509Certificate.getPublicKey().getEncoded();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (javax.security.cert.CertificateException e) {
                e.printStackTrace();
            }
        }
        return certificate_byte_array;
    }

    /**
     * Steps a gear session passes through. They are assigned in peer discovery, request handling
     * and sendData; no code here compares their declared order.
     */
    public enum GearUseTypes {
        ST_STEP,
        DISCONN_STEP,
        CONN_STEP,
        SCANDEV_STEP,
        SCAN_STEP,
        SEND_DOOR_STEP,
        END_STEP
    }

}
