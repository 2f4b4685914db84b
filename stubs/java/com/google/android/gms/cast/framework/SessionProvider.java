/*
 * Stand-in for the Cast framework's SessionProvider (not served here): a source of extra sessions.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
