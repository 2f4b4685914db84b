/*
 * Serves a media browse tree to media clients while an account is active. `onGetRoot` admits only
 * allowed callers, binds to the `Player` service and takes its session token once. The only
 * children are under the root id "covery": one playable item per entry of the "car" preference
 * array. `release` lets code outside the service unbind it, refresh clients and stop it, using
 * the instance kept in `live`.
 */
package com.quadanex.covery;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaDescription;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.service.media.MediaBrowserService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarLibrary extends MediaBrowserService {

    static CarLibrary live;
    private boolean bound;

    private final ServiceConnection link = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The token is set only on the first connection.
            if (getSessionToken() == null) setSessionToken(((Player.Local) binder).token());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    static void release() {
        if (live == null || !live.bound) return;
        live.unbindService(live.link);
        live.bound = false;
        // Clients reload the root and now get an empty list, because `bound` is false.
        live.notifyChildrenChanged("covery");
        live.stopSelf();
    }

    @Override
    public BrowserRoot onGetRoot(String caller, int user, Bundle extras) {
        if (!Accounts.active(this)) return null;
        live = this;
        // Allows one named package, this app's own uid or the system uid.
        boolean trusted = "com.google.android.projection.gearhead".equals(caller) || user == getApplicationInfo().uid || user == Process.SYSTEM_UID;
        if (!trusted) return null;
        String[] callers = getPackageManager().getPackagesForUid(user);
        // The claimed package must belong to the calling uid.
        if (callers == null || !Arrays.asList(callers).contains(caller)) return null;
        if (!bound) bound = bindService(new Intent(this, Player.class), link, BIND_AUTO_CREATE);
        // The root is returned only when the bind to the player succeeded.
        return bound ? new BrowserRoot("covery", null) : null;
    }

    @Override
    public void onLoadChildren(String parent, Result<List<MediaBrowser.MediaItem>> response) {
        ArrayList<MediaBrowser.MediaItem> items = new ArrayList<>();
        if (!Accounts.active(this) || !bound) {
            response.sendResult(items);
            return;
        }
        try {
            JSONArray groups = new JSONArray(Accounts.prefs(this).getString("car", "[]"));
            // Other parent ids get an empty list. Media ids follow the array index, so the third
            // group is "group2".
            if (parent.equals("covery")) for (int index = 0; index < groups.length(); index++) {
                JSONObject group = groups.getJSONObject(index);
                items.add(new MediaBrowser.MediaItem(new MediaDescription.Builder().setMediaId("group" + index).setTitle(group.getString("name")).setSubtitle("Covery").build(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
            }
        } catch (Exception ignored) {}
        response.sendResult(items);
    }

    @Override
    public void onDestroy() {
        // Cleared only if the static still points to this instance.
        if (live == this) live = null;
        if (bound) unbindService(link);
        super.onDestroy();
    }
}
