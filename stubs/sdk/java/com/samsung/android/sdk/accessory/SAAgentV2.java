/*
 * Stands in for com.samsung.android.sdk.accessory.SAAgentV2 of the Samsung Accessory SDK (not
 * served): the plain-object form of SAAgent, holding the application context. Reachable by a
 * SAPeerAgent from construction until releaseAgent.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

public abstract class SAAgentV2 {
    private final String name;
    private final Context context;
    private final Class<? extends SASocket> socketClass;

    protected SAAgentV2(String name, Context context, Class<? extends SASocket> socketClass) {
        this.name = name;
        this.context = context.getApplicationContext();
        this.socketClass = socketClass;
        SAPeerAgent.AGENTS.put(getClass(), this);
    }

    public Context getApplicationContext() {
        return context;
    }

    public void releaseAgent() {
        SAPeerAgent.AGENTS.remove(getClass(), this);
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

    protected void authenticatePeerAgent(SAPeerAgent peerAgent) {
        onAuthenticationResponse(peerAgent, peerAgent.token, 0);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        if (peerAgent.socket != null)
            onServiceConnectionResponse(peerAgent, null, SAAgent.CONNECTION_ALREADY_EXIST);
        else
            onServiceConnectionResponse(peerAgent, peerAgent.open(this, socketClass), SAAgent.CONNECTION_SUCCESS);
    }

    /** The stand-in peer accepts every request the agent makes. */
    protected void requestServiceConnection(SAPeerAgent peerAgent) {
        acceptServiceConnectionRequest(peerAgent);
    }
}
