/*
 * Stand-in for the Cast framework's CastButtonFactory (not served here): ties a route button to
 * the shared CastContext.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {}

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setSessionManager(CastContext.getSharedInstance(context).getSessionManager());
    }
}
