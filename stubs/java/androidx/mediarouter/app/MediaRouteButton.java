/*
 * Stand-in for androidx.mediarouter's MediaRouteButton (not served here). Its dialog offers the
 * one stand-in receiver on this machine; showing it connects to that receiver, as a user's pick.
 */
package androidx.mediarouter.app;

import android.content.Context;
import android.view.View;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.SessionManager;

import java.net.InetAddress;

public class MediaRouteButton extends View {
    private SessionManager sessions;

    public MediaRouteButton(Context context) { super(context); }

    public void setSessionManager(SessionManager sessions) { this.sessions = sessions; }

    public boolean showDialog() {
        if (sessions == null) return false;
        sessions.startSession(new CastDevice("Stand-in TV", InetAddress.getLoopbackAddress()));
        return true;
    }
}
