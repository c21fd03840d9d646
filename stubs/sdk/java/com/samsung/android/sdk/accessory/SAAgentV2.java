/*
 * Stands in for com.samsung.android.sdk.accessory.SAAgentV2 of the Samsung Accessory SDK (not
 * served): the plain-object form of SAAgent, holding the application context. Reachable by a
 * SAPeerAgent from construction until releaseAgent. requestAgent creates the agent of a class, as
 * the accessory framework does, and hands it to the callback on the main thread.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class SAAgentV2 {
    private final String name;
    private final Context context;
    private final Class<? extends SASocket> socketClass;

    /** Error code of this stand-in: the agent class could not be created with (Context). */
    public static final int ERROR_AGENT_NOT_CREATED = 1;

    public interface RequestAgentCallback {
        void onAgentAvailable(SAAgentV2 agent);

        void onError(int errorCode, String message);
    }

    public static void requestAgent(Context context, String agentClassName, RequestAgentCallback callback) {
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                callback.onAgentAvailable((SAAgentV2) Class.forName(agentClassName).getConstructor(Context.class).newInstance(app));
            } catch (ReflectiveOperationException | ClassCastException e) {
                callback.onError(ERROR_AGENT_NOT_CREATED, agentClassName + ": " + e);
            }
        });
    }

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
