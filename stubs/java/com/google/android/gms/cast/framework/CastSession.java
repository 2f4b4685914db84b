/*
 * Stand-in for the Cast framework's CastSession (not served here): a connection to one receiver,
 * which keeps the messages the app sends on custom namespaces.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

public class CastSession {
    private final CastDevice device;
    private final RemoteMediaClient client = new RemoteMediaClient();
    final List<String> messages = new ArrayList<>();
    boolean connected = true;

    CastSession(CastDevice device) { this.device = device; }

    public boolean isConnected() { return connected; }

    public RemoteMediaClient getRemoteMediaClient() { return connected ? client : null; }

    public CastDevice getCastDevice() { return device; }

    public void sendMessage(String namespace, String message) { messages.add(namespace + " " + message); }

    /** Messages received so far, as "namespace message". */
    public List<String> getMessages() { return messages; }
}
