/*
 * Bridges page script requests to native work and reports each result back as a JSON-quoted string
 * through `reply`, keyed by the caller's operation number and a scope name. Place searches run on
 * a single-thread executor, event sources on a four-thread pool, and location requests on the main
 * thread. The `lookup`, `sequence` and `waiting` fields hold the latest operation of each kind, so
 * queued or late work for an older operation drops itself. A location fix kept in `spot` can
 * replace the profile's coordinates in `events` while the app is in the foreground.
 */
package com.quadanex.covery;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Agenda {

    /**
     * Request code passed to `requestPermissions` when `near` asks for coarse location.
     */
    static final int ACCESS = 2660;
    final Main host;
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newFixedThreadPool(4);
    final ExecutorService places = Executors.newSingleThreadExecutor();
    LocationManager manager;
    LocationListener listener;
    Runnable timeout;
    volatile Location spot;
    volatile int lookup = -1;
    volatile int sequence = -1;
    /**
     * Read and written only on the main thread; -1 means no location request is pending.
     */
    int waiting = -1;
    String locale = "en";
    volatile boolean foreground;

    Agenda(Main owner) {
        host = owner;
    }

    /**
     * The payload is always sent as a quoted string, so null arrives as the text "null". For
     * example, `reply(3, "count", 6)` runs `window.Tour26&&Tour26.reply(3,"count","6")`. The
     * script is skipped when `host.w` is null, the accounts are not valid, the owner is empty or
     * the activity is finishing.
     */
    void reply(int operation, String scope, Object data) {
        String text = data == null ? "null" : data.toString();
        String value = JSONObject.quote(text);
        ui.post(() -> {
            if (host.w != null && host.accounts.valid() && !host.accounts.owner.isEmpty() && !host.isFinishing()) host.w.evaluateJavascript("window.Tour26&&Tour26.reply(" + operation + "," + JSONObject.quote(scope) + "," + value + ")", null);
        });
    }

    String lang(String value) {
        // Only an exact "ca", "es" or "en" passes; null or anything else becomes "en".
        return value != null && value.matches("ca|es|en") ? value : "en";
    }

    @JavascriptInterface
    public void search(int operation, String query, String language) {
        // Bad input gets no reply at all.
        if (query == null || query.length() > 96 || !host.accounts.valid()) return;
        lookup = operation;
        places.execute(() -> {
            // A newer search replaces `lookup` before this queued task runs, so only the latest
            // pending query is served.
            if (lookup != operation) return;
            try {
                reply(operation, "places", Cities.find(host, query, lang(language)));
            } catch (Exception ignored) {
                reply(operation, "places", null);
            }
        });
    }

    @JavascriptInterface
    public void near(int operation, String language, boolean ask) {
        ui.post(() -> {
            if (!foreground || !host.accounts.valid()) {
                reply(operation, "position", null);
                return;
            }
            // Cancels any earlier request first, which also resets `waiting`, so its late
            // callbacks are ignored.
            stop();
            waiting = operation;
            locale = lang(language);
            if (host.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locate();
            } else if (ask) {
                // The result is expected back through `permission`, with `waiting` still set.
                host.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS);
            } else {
                // Without permission and without asking, the page gets a null position at once.
                end(operation, null);
            }
        });
    }

    void permission(boolean granted) {
        if (waiting == -1) return;
        if (!granted || !foreground) {
            end(waiting, null);
        } else {
            locate();
        }
    }

    // Accepts fixes accurate to 15 km and less than three minutes old
    boolean recent(Location value) {
        if (value == null || !value.hasAccuracy() || value.getAccuracy() > 15000f) return false;
        long age = SystemClock.elapsedRealtimeNanos() - value.getElapsedRealtimeNanos();
        // A fix stamped later than the current clock gives a negative age and is rejected;
        // 180_000_000_000 ns is 180 s.
        return age >= 0 && age < 180_000_000_000L;
    }

    @SuppressLint("MissingPermission")
    void locate() {
        // Captured so the listener and timeout below can only finish this request, since `end`
        // ignores an operation that no longer equals `waiting`.
        int operation = waiting;
        try {
            manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isLocationEnabled()) {
                end(operation, null);
                return;
            }
            // Uses the fused provider on Android 12 and later when it is enabled, otherwise the
            // network provider.
            String provider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager.isProviderEnabled(LocationManager.FUSED_PROVIDER) ? LocationManager.FUSED_PROVIDER : LocationManager.NETWORK_PROVIDER;
            Location known = manager.getLastKnownLocation(provider);
            // A recent cached fix answers at once without registering for updates.
            if (recent(known)) {
                end(operation, known);
                return;
            }
            if (!manager.isProviderEnabled(provider)) {
                end(operation, null);
                return;
            }
            listener = new LocationListener() {
                @Override public void onLocationChanged(Location value) {
                    // Fixes that are too old or too coarse are ignored and waiting continues until
                    // the timeout.
                    if (recent(value)) end(operation, value);
                }
                @Override public void onProviderEnabled(String name) {}
                @Override public void onProviderDisabled(String name) {end(operation, null);}
                @Override public void onStatusChanged(String name, int status, Bundle extras) {}
            };
            timeout = () -> end(operation, null);
            // Gives up with a null position after 13 seconds without a usable fix.
            ui.postDelayed(timeout, 13000);
            // Updates arrive on the main looper, the same thread that runs `end` and `stop`.
            manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        } catch (Exception ignored) {
            end(operation, null);
        }
    }

    void end(int operation, Location value) {
        // Also makes the call one-shot: `stop` resets `waiting` to -1, so a second call for the
        // same operation returns here.
        if (waiting != operation) return;
        stop();
        // Set after `stop`, which clears `spot`, so the new fix survives.
        spot = value;
        if (value == null) {
            reply(operation, "position", null);
            return;
        }
        // Copied before `stop` can run again, so the background task uses this request's language.
        String language = locale;
        places.execute(() -> {
            try {
                reply(operation, "position", Cities.nearest(host, value.getLatitude(), value.getLongitude(), language));
            } catch (Exception ignored) {
                reply(operation, "position", null);
            }
        });
    }

    void stop() {
        if (timeout != null) ui.removeCallbacks(timeout);
        try {
            if (listener != null && manager != null) manager.removeUpdates(listener);
        } catch (Exception ignored) {}
        timeout = null;
        listener = null;
        waiting = -1;
        spot = null;
    }

    void pause() {
        foreground = false;
        // A pending request is finished with a null position, so the page still gets a reply.
        if (waiting != -1) end(waiting, null);
        else stop();
    }

    void clear() {
        // Resetting both ids makes every queued search and event task skip itself.
        sequence = -1;
        lookup = -1;
        stop();
    }

    void close() {
        clear();
        worker.shutdownNow();
        places.shutdownNow();
    }

    @JavascriptInterface
    public void cancel() {
        // Posted so that `stop` touches the location state only on the main thread.
        ui.post(this::stop);
    }

    @JavascriptInterface
    public void events(int operation, String profile, int radius, boolean current, String origin) {
        // Origin must be 0 to 120 letters, digits, underscores or hyphens; a rejected call gets no
        // reply.
        if (profile == null || profile.length() > 1800 || origin == null || !origin.matches("[a-zA-Z0-9_-]{0,120}") || !host.accounts.valid()) return;
        // Set before parsing, so even an invalid profile supersedes older event tasks.
        sequence = operation;
        try {
            JSONObject data = new JSONObject(profile);
            String country = data.getString("cc");
            double lat = data.getDouble("lat");
            double lng = data.getDouble("lng");
            // The profile needs a two-letter upper-case `cc`, latitude within ±90, longitude
            // within ±180, a `query` of at most 160 chars and a radius from the fixed list; any
            // failure replies with count 0.
            if (!country.matches("[A-Z]{2}") || Math.abs(lat) > 90 || Math.abs(lng) > 180 || data.getString("query").length() > 160 || !Arrays.asList(0, 10, 25, 50, 100, 200).contains(radius)) throw new Exception();
            Location at = spot;
            boolean local = current && at != null && foreground;
            if (local) {
                lat = at.getLatitude();
                lng = at.getLongitude();
            }
            List<String> kinds = new ArrayList<>(Arrays.asList("atlas", "tribute", "commusic", "mb", "voca", "utaite"));
            // A non-empty origin limits the work to "atlas". Otherwise, for example, `cc` "ES"
            // with `id` 3128760 adds "barcelona" and gives 7 sources.
            if (!origin.isEmpty()) kinds = new ArrayList<>(Collections.singletonList("atlas"));
            else if (country.equals("ES") && Arrays.asList(3128760, 3120619, 3111933, 3105935).contains(data.optInt("id"))) kinds.add("barcelona");
            // Sent first so the page knows how many per-source replies follow.
            reply(operation, "count", kinds.size());
            // Effectively final copies for capture by the lambdas.
            double latitude = lat;
            double longitude = lng;
            for (String source : kinds) {
                worker.execute(() -> {
                    // Skipped when a newer `events` call or `clear` has changed `sequence`.
                    if (sequence != operation || !host.accounts.valid()) return;
                    try {
                        reply(operation, source, World.fetch(source, data, radius, latitude, longitude, origin));
                    } catch (Exception ignored) {
                        reply(operation, source, null);
                    }
                });
            }
        } catch (Exception ignored) {
            reply(operation, "count", 0);
        }
    }
}
