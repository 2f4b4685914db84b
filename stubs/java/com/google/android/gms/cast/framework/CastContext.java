/*
 * Stand-in for the Cast framework's CastContext (not served here). It reads the options from the
 * provider class the app's manifest names, as the framework does.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class CastContext {
    private static CastContext shared;
    private final SessionManager sessions = new SessionManager();

    private CastContext() {}

    public static synchronized CastContext getSharedInstance(Context context) {
        if (shared == null) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                String name = info.metaData == null ? null : info.metaData.getString(
                        "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
                if (name == null) throw new IllegalStateException("no OPTIONS_PROVIDER_CLASS_NAME");
                OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
                // The options built here are thrown away, unlike the framework's CastContext,
                // which keeps them for getCastOptions.
                provider.getCastOptions(context.getApplicationContext());
                shared = new CastContext();
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return shared;
    }

    public SessionManager getSessionManager() { return sessions; }
}
