/*
 * Stand-in for the Cast framework's CastSession (not served here): a connection to one receiver.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    private final CastDevice device;
    private final RemoteMediaClient client = new RemoteMediaClient();
    boolean connected = true;

    CastSession(CastDevice device) { this.device = device; }

    public boolean isConnected() { return connected; }

    public RemoteMediaClient getRemoteMediaClient() { return connected ? client : null; }

    public CastDevice getCastDevice() { return device; }

    /** The stand-in runs the default receiver, which has no handler for the app's own namespace. */
    public void sendMessage(String namespace, String message) {}
}
