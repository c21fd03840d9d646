/*
 * Stands in for com.samsung.android.sdk.accessory.SASocket of the Samsung Accessory SDK (not served):
 * one service connection between an agent and a peer. The agent's socket class is created by the
 * stand-in when a connection is made; secureSend hands the bytes to the peer, and what the peer sends
 * arrives in onReceive.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    private final String name;
    /** The connected peer, null before the connection and after it is lost. */
    volatile SAPeerAgent peer;

    protected SASocket(String name) {
        this.name = name;
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);

    public void secureSend(int channelId, byte[] data) throws IOException {
        SAPeerAgent p = peer;
        if (p == null)
            throw new IOException(name + ": not connected");
        p.deliver(channelId, data.clone());
    }
}
