/*
 * Stands in for com.samsung.android.sdk.accessory.SAAgent of the Samsung Accessory SDK (not served):
 * a Service that provides an accessory service to peers. While created it can be reached by a
 * SAPeerAgent (see there); it creates its socket class for each accepted connection.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.content.Intent;

/**
 * Created agents register in SAPeerAgent.AGENTS by class, so peers reach them in-process rather
 * than through the accessory framework.
 */
public abstract class SAAgent extends Service {
    public static final int PEER_AGENT_FOUND = 0;
    public static final int FINDPEER_DEVICE_NOT_CONNECTED = 1793;
    public static final int FINDPEER_SERVICE_NOT_FOUND = 1794;
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_ALREADY_EXIST = 1029;

    private final String name;
    private final Class<? extends SASocket> socketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.name = name;
        this.socketClass = socketClass;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SAPeerAgent.AGENTS.put(getClass(), this);
    }

    @Override
    public void onDestroy() {
        SAPeerAgent.AGENTS.remove(getClass(), this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        acceptServiceConnectionRequest(peerAgent);
    }

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    /**
     * Replies at once with the peer's stored token and error 0, so no authentication takes place.
     */
    protected void authenticatePeerAgent(SAPeerAgent peerAgent) {
        onAuthenticationResponse(peerAgent, peerAgent.token, 0);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        if (peerAgent.socket != null)
            onServiceConnectionResponse(peerAgent, null, CONNECTION_ALREADY_EXIST);
        else
            onServiceConnectionResponse(peerAgent, peerAgent.open(this, socketClass), CONNECTION_SUCCESS);
    }
}
