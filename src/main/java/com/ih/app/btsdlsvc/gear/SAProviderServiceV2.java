/*
 * Runs the phone-side provider agent for an accessory-framework link to a wearable peer. It finds
 * peers, requests connections, and authenticates incoming requests by comparing the peer's token
 * key with this app's signing public key, then keeps the resulting socket. The inner socket class
 * parses JSON requests on channel 202: a start request reports door device info or starts a scan,
 * and an open request broadcasts an open-door intent. The static gearDevInfo, gearDevStatus and
 * mGearUseStep are shared by the socket callbacks, the broadcast receiver and sendStatusData, and
 * sendData serializes them with Gson on a background thread. The constructor must run first,
 * because it sets the preference and database handles that the device lookups read.
 */
package com.ih.app.btsdlsvc.gear;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.serviceNew.GattConnection;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.util.LogDebug;
import com.ih.app.btsdlsvc.utility.GsonHelper;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.security.cert.X509Certificate;

public class SAProviderServiceV2 extends SAAgentV2 {
    private static final String TAG = com.ih.app.btsdlsvc.gear.SAProviderServiceV2.class.getName();
    /**
     * onReceive parses only payloads on this channel, and sendData always sends on it.
     */
    private static final int SECURED_CHANNEL_ID = 202;

    /**
     * Ids carried in the JSON reqId and resId fields. REQ_OPEN and RES_START share the value 200,
     * but requests are only compared against REQ_START and REQ_OPEN, and responses only against
     * the RES_ values.
     */
    public static final int REQ_START   = 100;
    public static final int RES_START   = 200;
    public static final int REQ_OPEN   = 200;
    public static final int RES_DEVICE  = 201;
    public static final int RES_CONNECT = 300;
    public static final int RES_STATUS = 400;

    /**
     * Passed to the SAAgentV2 constructor so that the framework creates ServiceConnection sockets
     * for connections made by this agent.
     */
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;
    private final IBinder mBinder = new LocalBinder();

    private SAAuthenticationToken authToken;
    /**
     * Set in onServiceConnectionResponse and cleared in onServiceConnectionLost; while it is null,
     * sendData sends nothing and onReceive ignores input.
     */
    private ServiceConnection mConnectionHandler = null;
    private SAPeerAgent peerAgent;
    private int code;

    private Context mContext = null;
    Handler mHandler = new Handler();

    /**
     * These are static, so their values outlive an agent instance and can be filled from the
     * static sendStatusData.
     */
    private static ResDevInfo gearDevInfo = new ResDevInfo();
    private static ResDevStatus gearDevStatus = new ResDevStatus();
    private static Preference mPreference;
    public static DBManager mDBManager = null;
    /**
     * Keep-alive flag read from the database; it decides whether the notification is ongoing and
     * whether foreground start is requested.
     */
    private static boolean mIsUseKepp = false;

    public static NotificationManager mNotificationManager = null;
    public static String mNOTIFICATION_CHANNEL_ID = "";

    /**
     * Progress of the wearable flow: peer discovery moves it to CONN_STEP or DISCONN_STEP, start
     * requests to SCAN_STEP or SCANDEV_STEP, an open request to SEND_DOOR_STEP, and a RES_STATUS
     * send to END_STEP.
     */
    public static GearUseTypes mGearUseStep = GearUseTypes.ST_STEP;

    public enum GearUseTypes {
        ST_STEP,
        DISCONN_STEP,
        CONN_STEP,
        SCANDEV_STEP,
        SCAN_STEP,
        SEND_DOOR_STEP,
        END_STEP
    }

    /**
     * Refreshes the keep flag and, on API 26 and above, creates a notification channel and builds
     * a notification whose persistence follows the flag.
     */
    private void StartForeground() {
        mIsUseKepp = CommonUtil.getAutoGearUseFromDBManager(mDBManager, false, true);
        LogDebug.loge(TAG, "[StartForeground] : " + mIsUseKepp);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // When no channel id is set yet, the package name becomes the id and is reused on
            // later calls.
            if(mNOTIFICATION_CHANNEL_ID == null || mNOTIFICATION_CHANNEL_ID.length() == 0) {
                mNOTIFICATION_CHANNEL_ID = mContext.getPackageName();
            }

            // IMPORTANCE_NONE gives a channel whose notifications are not shown to the user.
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel notificationChannel = new NotificationChannel(mNOTIFICATION_CHANNEL_ID, "SA Background Service", importance);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(false);

            if(mNotificationManager == null) {
                mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            mNotificationManager.createNotificationChannel(notificationChannel);

            try {
                NotificationCompat.Builder builder;
                builder = new NotificationCompat.Builder(mContext, mNOTIFICATION_CHANNEL_ID);
                // When the flag is kept the notification is ongoing and not auto-cancelled;
                // otherwise both settings are reversed. Title, icon and category are the same in
                // both cases.
                if(mIsUseKepp == true) {
                    builder.setOngoing(true);
                    builder.setSmallIcon(R.drawable.launcher_72_2);
                    builder.setContentTitle(mContext.getString(R.string.backgrounddisplay) + ".");
                    builder.setCategory("service");
                    builder.setAutoCancel(false);
                    builder.setContentIntent((PendingIntent) null);
                }
                else {
                    builder.setOngoing(false);
                    builder.setSmallIcon(R.drawable.launcher_72_2);
                    builder.setContentTitle(mContext.getString(R.string.backgrounddisplay) + ".");
                    builder.setCategory("service");
                    builder.setAutoCancel(true);
                    builder.setContentIntent((PendingIntent) null);
                }
                Notification notification = builder.build();

                if(notification != null) {
                    // Only the keep flag decides whether startForegroundService is called. Any
                    // exception while building is printed and swallowed.
                    if(mIsUseKepp ==  true) mContext.startForegroundService(new Intent());
                }
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Initializes the accessory SDK, then loads the database and preference handles and fills the
     * shared device info from the stored or polled device.
     */
    public SAProviderServiceV2(final Context applicationContext) {
        super(TAG, applicationContext, SASOCKET_CLASS);
        LogDebug.logd(TAG, "[SAProviderServiceV2]");
        mContext = applicationContext;

        SA mAccessory = new SA();
        try {
            mAccessory.initialize(mContext);
        } catch (SsdkUnsupportedException e) {
            // try to handle SsdkUnsupportedException
            if (processUnsupportedException(e) == true) {
                // Returning here skips loading DBManager, Preference and the device lookup.
                // processUnsupportedException returns false only for type 4, which falls through
                // to normal setup, as does any other exception.
                LogDebug.logd(TAG, "[SAProviderServiceV2] Exception : " + mAccessory.getVersionName());
                return;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            LogDebug.logd(TAG, "[SAProviderServiceV2] Exception : " + e1.toString());
        }
        LogDebug.loge(TAG, "[SAProviderServiceV2] status : " + mAccessory.isFeatureEnabled(0));

        // These fields are static, so each new agent replaces the handles for every user of the
        // class.
        this.mDBManager = DBManager.getInstance(mContext);
        this.mPreference = new Preference(mContext);
        // With isChecked true, the polling-device lookup runs even when no wearable connection has
        // been stored yet.
        checkGearConnectionDevice(true);

        // Copies whatever version is cached now; it may be empty until check_Version or onReceive
        // refreshes it.
        gearDevInfo.latestVersion = Application.instance().getLatestVersion();

        LogDebug.logd(TAG, "[SAProviderServiceV2] end");
    }

    /**
     * Returns true only when the stored connection flag is set and a thing id is already known.
     * Otherwise it fills the device info and returns false. Example: flag true with an empty id
     * loads the stored id, looks up the device and returns false. Flag false with isChecked true
     * does the lookup alone and returns false.
     */
    private boolean checkGearConnectionDevice(boolean isChecked) {
        boolean isRtn = mPreference.get_PREF_KEY_GEARCONNECTION();

        if(isRtn == true) {
            if(gearDevInfo.thngId.length() > 0) {
                return isRtn;
            }
            else {
                gearDevInfo.thngId = mPreference.get_PREF_KEY_GEARTHNGID();
            }
        }

        if(isChecked == true || isRtn == true) {
            // When a device is found, its thing id, thing nickname and user name overwrite the
            // shared device info.
            ConnectedDevItem mDev = DoorServiceUtil.findPollingDevice(mDBManager, isRtn, gearDevInfo.thngId);
            if(mDev != null) {
                gearDevInfo.thngId = mDev.getThingId();
                gearDevInfo.thngNickName = mDev.getNickName();
                gearDevInfo.userNickName = mDev.getUsername();
            }
        }

        return false;
    }

    /**
     * Fills latestVersion and needUpdate, fetching from the server only when no version is cached.
     * onReceive calls it on a worker thread, and the REST callbacks arrive later.
     */
    private void check_Version() {
        LogDebug.logd(TAG, "[check_Version]");

        //Check version
        if(Application.instance().getLatestVersion().isEmpty()) {
            LastAppVersionGet.ask(new OnResultListener<LastAppVersionGet.Result>() {
                @Override
                public void onSuccess(LastAppVersionGet.Result result) {
                    LogDebug.logd(TAG, "[check_Version] onSuccess");
                    Application.instance().setLatestVersion(result.andAppVer);
                    gearDevInfo.latestVersion = result.andAppVer;

                    boolean isNeedUpdate = Application.instance().needUpdate();
                    gearDevInfo.needUpdate = isNeedUpdate;
                }

                @Override
                public void onFailure(LastAppVersionGet.Result result) {
                    LogDebug.logd(TAG, "[check_Version] onFailure");
                    // Caching "0" makes the next call take the else branch. onReceive still sees a
                    // length under 2 and will call this method again.
                    Application.instance().setLatestVersion("0");
                }
            });
        }
        else {
            gearDevInfo.latestVersion = Application.instance().getLatestVersion();
            boolean isNeedUpdate = Application.instance().needUpdate();
            gearDevInfo.needUpdate = isNeedUpdate;
            LogDebug.logd(TAG, "[check_Version] not isEmpty : " + gearDevInfo.latestVersion);
        }
    }

    /**
     * Empty override; this agent frees nothing when released.
     */
    @Override
    public void releaseAgent() {
    }

    /**
     * Returns the encoded public key of the first signing certificate of this package. It returns
     * null when the context, package info or signatures are missing, or when a lookup or
     * certificate exception is caught.
     */
    private static byte[] getApplicationCertificate(Context context) {
        byte[] ret = null;
        if (context == null) {
            return null;
        }
        String packageName = context.getPackageName();
        if (context != null) {
            PackageManager pkgmanager = context.getPackageManager();
            PackageInfo pkginfo = null;
            try {
                pkginfo = pkgmanager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (pkginfo == null) {
                    return null;
                }
                Signature[] signatures = pkginfo.signatures;
                if (signatures != null) {
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    // Only the first signature is used, so a package with several signers is
                    // compared on the first alone.
                    X509Certificate cert = X509Certificate.getInstance(new ByteArrayInputStream(signatures[0].toByteArray()));
                    ret = cert.getPublicKey().getEncoded();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch(javax.security.cert.CertificateException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Logs the SDK error and tells the constructor whether to stop. The result is true for types 0
     * to 3 and any unlisted type, and false only for type 4.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        e.printStackTrace();
        int errType = e.getType();
        if (errType == 0 || errType == 1) {
            /*
             * Your application can not use Samsung Accessory SDK.
             */
        } else if (errType == 2) {
            LogDebug.logd(TAG, "[processUnsupportedException] You need to install Samsung Accessory SDK to use this application.");
        } else if (errType == 3) {
            LogDebug.logd(TAG, "[processUnsupportedException] You need to update Samsung Accessory SDK to use this application.");
        } else if (errType == 4) {
            LogDebug.logd(TAG, "[processUnsupportedException] We recommend that you update your Samsung Accessory SDK before using this application.");
            return false;
        }
        LogDebug.logd(TAG, "[processUnsupportedException] " + e.getMessage());
        return true;
    }

    /**
     * Reports whether the wearable connection is already registered; see checkGearConnectionDevice
     * for when that is true.
     */
    private boolean registerDoorWithGear() {
        boolean isRegiRsp = checkGearConnectionDevice(true);
        return isRegiRsp;
    }

    /**
     * Stores the current thing id and sets the connection flag, but only the first time: once the
     * flag is true, nothing is written. An empty id is never stored.
     */
    private void updateGearConnectionDevice() {
        boolean isRtn = mPreference.get_PREF_KEY_GEARCONNECTION();

        if(isRtn == false) {
            if(gearDevInfo.thngId.length() > 0) {
                mPreference.set_PREF_KEY_GEARTHNGID(gearDevInfo.thngId);
                mPreference.set_PREF_KEY_GEARCONNECTION(true);
            }
        }
    }

    /**
     * Records the latest door state for later replies without sending anything. Example: (0, 1)
     * gives resId RES_CONNECT (300); (1, 0) gives RES_STATUS (400) and clears the wearable use in
     * BTConnectionService.
     */
    public static void sendStatusData(int isDoorClose, int isValidVolt) {
        gearDevStatus.resId = (isDoorClose == 0) ? RES_CONNECT : RES_STATUS;
        gearDevStatus.thngId = gearDevInfo.thngId;
        gearDevStatus.doorStatus = isDoorClose;
        gearDevStatus.voltStatus = isValidVolt;

        if (gearDevStatus.resId == RES_STATUS) {
            BTConnectionService.clearUseGear();
        }
    }

    /**
     * True only when the GATT state for POLLING_OPEN_MAC is connected and BTConnectionService
     * holds a connection with that same address, compared ignoring case. Any exception yields
     * false.
     */
    public boolean checkConnectionStateWithGear() {
        boolean isConnected = false;

        try {
            int state = DoorServiceUtil.getConnectionState(GlobalConstants.POLLING_OPEN_MAC);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                GattConnection item = BTConnectionService.getBTDevice((GlobalConstants.POLLING_OPEN_MAC == null) ? "" : GlobalConstants.POLLING_OPEN_MAC);
                if (item != null) {
                    if (item.address.equalsIgnoreCase(GlobalConstants.POLLING_OPEN_MAC)) {
                        isConnected = true;
                    }
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        return isConnected;
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
        // authToken is dereferenced here, so the code expects the framework to always pass a
        // token.
        final String msg = "[onAuthenticationResponse] code : " + error + ", Auth : " + authToken.getAuthenticationType();
        LogDebug.logd(TAG, msg);

        // Token type 1548 triggers a comparison of the peer key with this app's certificate key.
        // Type 1547 is only logged, and neither type accepts the request without a match.
        if (authToken.getAuthenticationType() == 1548) {
            // Replaces the stored context with the agent's application context before reading the
            // certificate.
            mContext = getApplicationContext();
            byte[] derCert = getApplicationCertificate(mContext);

            if (authToken.getKey() != null) {
                boolean matched = true;
                // Different lengths fail at once. Otherwise every byte is compared with no early
                // exit, and a single difference clears matched.
                if (authToken.getKey().length != derCert.length) {
                    LogDebug.logd(TAG, "[onAuthenticationResponse] matched false (" + authToken.getKey().length + ", " + derCert.length + ")");
                    matched = false;
                } else {
                    LogDebug.logd(TAG, "[onAuthenticationResponse] authToken : " + authToken.toString());
                    for (int i = 0; i < authToken.getKey().length; i++) {
                        if (authToken.getKey()[i] != derCert[i]) {
                            matched = false;
                        }
                    }
                }
                if (matched) {
                    LogDebug.logd(TAG, "[onAuthenticationResponse] authentication is matched");
                    final SAPeerAgent agent = peerAgent;
                    // The connection is accepted only on a full match; on a mismatch this method
                    // neither accepts nor rejects the request.
                    acceptServiceConnectionRequest(agent);
                    // The posted task only logs, running on the thread of the looper that created
                    // mHandler.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogDebug.logd(TAG, "[onAuthenticationResponse] Aunthenticated");
                        }
                    });
                }
            }
        } else if (authToken.getAuthenticationType() == 1547) {
            LogDebug.logd(TAG, "[onAuthenticationResponse] CERT_TYPE(NONE)");
        }
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        final String msg;
        // Adds the peer description when a peer is given, then lets the base class handle the
        // error.
        if (peerAgent != null) {
            msg = "[onError] error : " + errorMessage + " (" + errorCode + ") " + peerAgent.toString();
        } else {
            msg = "[onError] error : " + errorMessage + " (" + errorCode + ")";
        }

        LogDebug.logd(TAG, msg);
        super.onError(peerAgent, errorMessage, errorCode);
    }

    /**
     * Requests a service connection to every peer agent found.
     */
    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result)  {
        // Result 0 with a non-null array counts as found. Any other outcome is logged by code
        // (1793 and 1794 have named messages) and resets the step to DISCONN_STEP.
        if ((result == 0) && (peerAgents != null)) {
            LogDebug.logd(TAG, "[onFindPeerAgentResponse] PEER_AGENT_FOUND");

            // Only the start and disconnected steps advance to CONN_STEP, so a discovery in the
            // middle of a flow keeps the current step.
            if(mGearUseStep == GearUseTypes.ST_STEP || mGearUseStep == GearUseTypes.DISCONN_STEP) {
                mGearUseStep = GearUseTypes.CONN_STEP;
            }
            for(SAPeerAgent peerAgent:peerAgents) requestServiceConnection(peerAgent);
        } else {
            if (result == 1793) {
                LogDebug.logd(TAG, "[onFindPeerAgentResponse] FINDPEER_DEVICE_NOT_CONNECTED");
            } else if (result == 1794) {
                LogDebug.logd(TAG, "[onFindPeerAgentResponse] FINDPEER_SERVICE_NOT_FOUND");
            } else {
                LogDebug.logd(TAG, "[onFindPeerAgentsResponse] : result =" + result);
            }
            mGearUseStep = GearUseTypes.DISCONN_STEP;
        }
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        if (peerAgent != null) {
            LogDebug.logd(TAG, "[onServiceConnectionRequested] : peerAgent " + peerAgent.toString());
            // Only authentication starts here; acceptance happens later in
            // onAuthenticationResponse when the keys match.
            authenticatePeerAgent(peerAgent);
        } else {
            LogDebug.logd(TAG, "[onServiceConnectionRequested] peerAgent is null");
        }
    }

    /**
     * Keeps the socket of a successful service connection.
     */
    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        if (result == 0) {
            LogDebug.logd(TAG, "[onServiceConnectionResponse] CONNECTION_SUCCESS");
            // Result 0 stores the socket for sendData and onReceive. Code 1029 is logged as an
            // existing connection and keeps the previous socket; any other code is only logged.
            if (socket != null) { this.mConnectionHandler = (ServiceConnection) socket; } // Get Socket

        } else if (result == 1029) {
            LogDebug.logd(TAG, "[onServiceConnectionResponse] CONNECTION_ALREADY_EXIST");

        } else {
            LogDebug.logd(TAG, "[onServiceConnectionResponse]  result : " + result);
        }
    }

    /**
     * Serializes objSend to JSON and sends it on the secured channel from a new thread, so the
     * caller is not blocked. It returns true once the thread has started, not once delivery
     * succeeds, and false when there is no socket.
     */
    public boolean sendData(int resId, Object objSend) {
        String message = "";
        boolean isSuc = false;

        if(mConnectionHandler != null) {
            try {
                message = GsonHelper.gson().toJson(objSend);
                // A final copy lets the worker thread capture the message; the bytes use the
                // platform default charset.
                final String strmsg = new String(message);
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            mConnectionHandler.secureSend(SECURED_CHANNEL_ID, strmsg.getBytes());
                        }
                        catch (IOException e) { e.printStackTrace(); }
                        catch (Exception e) { e.printStackTrace(); }
                    }
                });
                thread.start();
                isSuc = true;
            }
            catch (Exception e) { e.printStackTrace(); }

            LogDebug.logd(TAG, "[sendData] : " + message);
        }

        // A RES_STATUS reply ends the flow and clears the wearable use even when no socket exists
        // and nothing was sent.
        if(resId == RES_STATUS) {
            mGearUseStep = GearUseTypes.END_STEP;
            BTConnectionService.clearUseGear();
        }

        return isSuc;
    }

    public class LocalBinder extends Binder {
        /**
         * Hands the outer agent to local clients so they can call its public methods directly.
         */
        public SAProviderServiceV2 getService() {
            return SAProviderServiceV2.this;
        }
    }

    public class ServiceConnection extends SASocket {
        /**
         * The name passed to the SDK is the class name, matching the class given to the agent
         * constructor.
         */
        public ServiceConnection() { super(ServiceConnection.class.getName()); }

        @Override
        public void onError(int channelId, String errorMessage, int errorCode) {}

        /**
         * Called when data is received from the connected service consumer.
         */
        @Override
        public void onReceive(final int channelId, final byte[] gData) {
            // Input is dropped when no socket is stored, for example after
            // onServiceConnectionLost.
            if(mConnectionHandler == null) {
                LogDebug.logd(TAG, "[onReceive] mConnectionHandler is null channelId : " + channelId);
                return;
            }

            if (channelId == SECURED_CHANNEL_ID && gData != null) { // gData: JSON request bytes
                String msg = new String(gData);
                LogDebug.logd(TAG, "[onReceive] : " + msg + " (" + gData.toString() + " : " + gData.length + ")");

                try {
                    // Malformed JSON, or a null result that fails the reqId read, raises an
                    // exception that the catch below prints and swallows.
                    StartReq mStReq = GsonHelper.gson().fromJson(msg, StartReq.class);

                    if(mStReq.reqId == REQ_START) {
                        // case 1: thing id given
                        if(mStReq.thngId != null && mStReq.thngId.length() > 0) {
                            // A known thing id means the wearable is already registered, so
                            // scanning starts and the step becomes SCAN_STEP before the reply is
                            // sent.
                            BTConnectionService.scanStartWithGear();
                            gearDevInfo.resId = RES_START;
                            mGearUseStep = GearUseTypes.SCAN_STEP;

                            // When not connected, the device info is sent with RES_START. When
                            // connected, the last recorded status is sent with the resId set by
                            // sendStatusData or the receiver.
                            if(!checkConnectionStateWithGear()) {
                                sendData(RES_START, gearDevInfo);
                            }
                            else {
                                sendData(gearDevStatus.resId, gearDevStatus);
                            }
                        }
                        // case 2: no thing id
                        else {
                            // A version shorter than 2 characters, such as "" or the failure
                            // marker "0", is reloaded from Application. If it is still short, a
                            // worker thread fetches it, and this reply may still carry the old
                            // value.
                            if(gearDevInfo.latestVersion.length() < 2) {
                                gearDevInfo.latestVersion = Application.instance().getLatestVersion();
                            }

                            if(gearDevInfo.latestVersion.length() >= 2) {
                                boolean isNeedUpdate = Application.instance().needUpdate();
                                gearDevInfo.needUpdate = isNeedUpdate;
                            }
                            else {
                                Thread thread = new Thread(new Runnable() {
                                    public void run() {
                                        try { check_Version(); }
                                        catch (Exception e) { e.printStackTrace(); }
                                    }
                                });
                                thread.start();
                            }

                            // First start: the flag is unset, so this returns false and RES_DEVICE
                            // is sent, then the id and flag are stored if the id is non-empty. On
                            // a later start with a known id it returns true, so scanning starts
                            // and the step becomes SCANDEV_STEP. Both paths reply with RES_DEVICE.
                            boolean isRegiRsp = registerDoorWithGear();
                            if(!isRegiRsp) {
                                gearDevInfo.resId = RES_DEVICE;
                                sendData(RES_DEVICE, gearDevInfo);
                                updateGearConnectionDevice();
                            }
                            else {
                                BTConnectionService.scanStartWithGear();
                                gearDevInfo.resId = RES_DEVICE;
                                mGearUseStep = GearUseTypes.SCANDEV_STEP;
                                sendData(RES_DEVICE, gearDevInfo);

                                updateGearConnectionDevice();
                            }
                        }
                    }
                    else if(mStReq.reqId == REQ_OPEN) {
                        BluetoothDevice mDevice;
                        String mMac;

                        // A null polling address becomes an empty string before the GATT device
                        // lookup.
                        mMac = (GlobalConstants.POLLING_OPEN_MAC == null)? "" : GlobalConstants.POLLING_OPEN_MAC;
                        mDevice = DoorServiceUtil.getGattDevice(mMac);
                        // The broadcast is limited to this package and carries the device and
                        // VALUE 2. The outer receiver returns early on this action, so it does not
                        // reply.
                        Intent intent  = new Intent("ti.android.ble.common.ACTION_RECV_OPEN_DOOR");
                        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
                        intent.putExtra("VALUE", 2);
                        intent.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent);

                        mGearUseStep = GearUseTypes.SEND_DOOR_STEP;
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
            }
            else {
                LogDebug.logd(TAG, "[onReceive] channelId : " + channelId);
            }
        }

        /**
         * The service connection with a peer has been lost.
         *
         * @param channelId
         */
        @Override
        protected void onServiceConnectionLost(int channelId) {
            // Clearing the socket makes later sendData calls return false and makes onReceive
            // ignore any late input.
            mConnectionHandler = null;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing the wearable use runs through mHandler, on its looper thread,
                    // rather than on the SDK callback thread.
                    BTConnectionService.clearUseGear();
                    LogDebug.logd(TAG, "[onServiceConnectionLost] " + com.ih.app.btsdlsvc.R.string.disconnected);
                }
            });
        }
    }



    /**
     * For BroadcastReceiver
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A null action would throw here, so only intents with an action are expected.
            String action = intent.getAction();
            LogDebug.logd(TAG, "mReceiver action : " + action);

            boolean isNotify = false;

            // The open-door action is ignored; onReceive in the socket class sends it, and the
            // reply comes later through the status broadcasts.
            if(action.equals("ti.android.ble.common.ACTION_RECV_OPEN_DOOR")) {
                return;
            }
            else if("ti.android.ble.common.ACTION_CALL_SEND_GEARSERVICES".equals(action)) {
                // This action replies with the current status unchanged, whatever resId it holds.
                isNotify = true;
            }
            else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) || "ti.android.ble.common.ACTION_ACL_DISCONNECTED".equals(action)) {
                LogDebug.logd(TAG, "[mReceiver] ACTION_ACL_DISCONNECTED : " + gearDevInfo.latestVersion);
                // Forcing RES_STATUS makes sendData end the flow at END_STEP and clear the
                // wearable use after replying.
                gearDevStatus.resId = RES_STATUS;
                isNotify = true;
            }

            if(isNotify == true) {
                sendData(gearDevStatus.resId, gearDevStatus);
            }
        }
    };
}
