/*
 * Watches the default network through a callback that runs on the given handler. Bursts of
 * availability, loss and capability events are collapsed into one delayed run of the changed task.
 * It also answers direct checks of whether the active network is online and unmetered. close
 * unregisters the callback and drops any pending run.
 */
package com.quadanex.covery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

final class Connection extends ConnectivityManager.NetworkCallback {
  private final ConnectivityManager cm;
  private final Handler handler;
  private final Runnable changed;
  private boolean registered;

  Connection(Context ctx, Handler handler, Runnable changed) {
    this.handler = handler;
    this.changed = changed;
    cm = ctx.getSystemService(ConnectivityManager.class);
    try {
      cm.registerDefaultNetworkCallback(this, handler);
      registered = true;
    } catch (RuntimeException ignored) { }
  }

  boolean unmetered() {
    // Reports metered when the query fails.
    try { return !cm.isActiveNetworkMetered(); } catch (RuntimeException ignored) { return false; }
  }

  boolean online() {
    try {
      NetworkCapabilities network = cm.getNetworkCapabilities(cm.getActiveNetwork());
      // Needs both internet capability and validation, but a failing query counts as online.
      return network != null && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    } catch (RuntimeException ignored) { return true; }
  }

  private void signal() {
    // Removing the task before reposting restarts the 700 ms delay, so changed runs once, 700 ms
    // after the last event.
    handler.removeCallbacks(changed);
    handler.postDelayed(changed, 700);
  }

  @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { signal(); }
  @Override public void onLost(Network network) { signal(); }
  @Override public void onAvailable(Network network) { signal(); }

  void close() {
    if (registered) try { cm.unregisterNetworkCallback(this); } catch (RuntimeException ignored) { }
    handler.removeCallbacks(changed);
  }
}
