/*
 * Stand-in for the Cast SDK's CastDevice (not served here): the receiver a session talks to.
 */
package com.google.android.gms.cast;

import java.net.InetAddress;

public class CastDevice {
    private final String name;
    private final InetAddress address;

    public CastDevice(String name, InetAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getFriendlyName() { return name; }

    public InetAddress getInetAddress() { return address; }
}
