/*
 * Stands in for com.samsung.android.sdk.accessory.SAPeerAgent of the Samsung Accessory SDK (not
 * served): the remote side (the watch) of a service connection. Its public constructor, connect, send,
 * receive and disconnect let a run act as the watch: connect asks the running agent of a class for a
 * service connection (the agent authenticates the peer's token and accepts or not), send goes to the
 * agent socket's onReceive, and receive returns what the agent sent with secureSend.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SAPeerAgent {
    /** The running agents (SAAgent or SAAgentV2) by class, for connect. */
    static final Map<Class<?>, Object> AGENTS = new ConcurrentHashMap<>();

    private final String name;
    final SAAuthenticationToken token;
    private final Map<Integer, BlockingQueue<byte[]>> inbox = new ConcurrentHashMap<>();
    volatile SASocket socket;

    public SAPeerAgent(String name, int authenticationType, byte[] key) {
        this.name = name;
        this.token = new SAAuthenticationToken(authenticationType, key);
    }

    /** Requests a service connection to the running agent of agentClass; true once a socket is connected. */
    public boolean connect(Class<?> agentClass) {
        Object agent = AGENTS.get(agentClass);
        if (agent instanceof SAAgent)
            ((SAAgent) agent).onServiceConnectionRequested(this);
        else if (agent instanceof SAAgentV2)
            ((SAAgentV2) agent).onServiceConnectionRequested(this);
        else
            throw new IllegalStateException("no running agent " + agentClass.getName());
        return socket != null;
    }

    public boolean isConnected() {
        return socket != null;
    }

    public void send(int channelId, byte[] data) throws IOException {
        SASocket s = socket;
        if (s == null)
            throw new IOException(name + ": not connected");
        s.onReceive(channelId, data.clone());
    }

    /** The next bytes the agent sent on channelId, or null when none arrive within timeoutMillis. */
    public byte[] receive(int channelId, long timeoutMillis) throws InterruptedException {
        return queue(channelId).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Drops the connection; the agent's socket gets onServiceConnectionLost(reason). */
    public void disconnect(int reason) {
        SASocket s = socket;
        socket = null;
        if (s != null) {
            s.peer = null;
            s.onServiceConnectionLost(reason);
        }
    }

    void deliver(int channelId, byte[] data) {
        queue(channelId).add(data);
    }

    /** Makes the agent's socket for this peer; the socket class may be an inner class of the agent. */
    SASocket open(Object agent, Class<? extends SASocket> socketClass) {
        try {
            for (Constructor<?> c : socketClass.getDeclaredConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                if (p.length > 1 || (p.length == 1 && !p[0].isInstance(agent)))
                    continue;
                c.setAccessible(true);
                SASocket s = (SASocket) (p.length == 0 ? c.newInstance() : c.newInstance(agent));
                s.peer = this;
                socket = s;
                return s;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + socketClass.getName(), e);
        }
        throw new IllegalStateException("no usable constructor in " + socketClass.getName());
    }

    private BlockingQueue<byte[]> queue(int channelId) {
        return inbox.computeIfAbsent(channelId, k -> new LinkedBlockingQueue<>());
    }

    @Override
    public String toString() {
        return "SAPeerAgent[" + name + "]";
    }
}
