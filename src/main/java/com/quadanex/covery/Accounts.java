/*
 * Keeps the app's signed-in account and serves it to a WebView page through a JavaScript bridge.
 * One session is shared by the whole process: it is loaded from Vault once, and changed only
 * inside change, which bumps the static generation counter. Any Accounts built for an earlier
 * screen then stops being valid, and the activity is recreated. Page requests run one at a time on
 * the serial executor and are answered with evaluateJavascript. A session not marked remember is
 * ended and its token revoked when the activity stops. Listening events wait in a shared queue and
 * are sent in batches while the profile allows sharing.
 */
package com.quadanex.covery;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance per Main screen; the session, the event queue and generation are static, so every
 * instance sees the same account.
 */
final class Accounts {
    static final int PICK = 2525;
    /**
     * serial orders every account operation, event flush and callback. clean sends logout calls on
     * its own thread, so a revocation never waits behind them.
     */
    static final ExecutorService serial = Executors.newSingleThreadExecutor(), clean = Executors.newSingleThreadExecutor();
    /**
     * Thirty days in milliseconds; persist stores three of them (90 days) as the expiry of a
     * remembered session.
     */
    private static final long MONTH = 2592000000L;
    /**
     * Pending activity events, capped at 128; cleared whenever the session changes or the profile
     * epoch differs.
     */
    private static final ArrayList<JSONObject> events = new ArrayList<>();
    private static Vault vault;
    private static volatile JSONObject current;
    private static volatile boolean initialized;
    /**
     * Incremented on every account switch or sign-out; each instance copies it into screen at
     * construction.
     */
    private static volatile int generation;
    private final Main host;
    private final int screen;
    final String owner;
    /**
     * changing turns valid() false once a switch starts; away is true between stopped and resumed;
     * picking is true while the image picker is open, so stopping for it keeps the session.
     */
    private volatile boolean changing, away, picking;
    /**
     * Deadline five minutes after the browser opens for sign-in; a stop before it does not end the
     * session.
     */
    private volatile long externalUntil;
    private int photoRequest;
    /**
     * pending holds the body of a browser sign-in until callback arrives, with its operation,
     * start time and the secret whose hash went into the challenge.
     */
    private JSONObject pending;
    private String pendingOp, pendingSecret;
    private long pendingTime;
    /**
     * Synchronized and run at most once per process, so every caller sees the same vault and the
     * last stored session.
     */
    private static synchronized void init(Context c) {
        if (initialized) return;
        vault = new Vault(c.getApplicationContext());
        current = vault.read(vault.last());
        initialized = true;
    }
    static String id(Context c) { init(c); return id(); }
    /**
     * An empty string means no session, which is the test active relies on.
     */
    static String id() { return current == null ? "" : current.optJSONObject("profile").optString("id"); }
    static boolean active(Context c) { return !id(c).isEmpty(); }
    /**
     * For example, name("private", "abc") gives "private.covery.abc".
     */
    static String name(String scope, String id) { return scope + ".covery." + id; }
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(name("private", id(c)), Context.MODE_PRIVATE); }
    static SharedPreferences prefs(Context c, String id) { return c.getSharedPreferences(name("private", id), Context.MODE_PRIVATE); }
    /**
     * The owner and screen are fixed here, so an instance created before an account switch is
     * stale afterwards.
     */
    Accounts(Main m) { host = m; init(m); screen = generation; owner = id(); }
    boolean valid() { return !changing && screen == generation && !host.isDestroyed(); }
    private static String token() { return current == null ? "" : current.optString("token"); }
    private static boolean remembered() { return current != null && current.optBoolean("remember"); }
    private static JSONObject profile() { return current == null ? null : current.optJSONObject("profile"); }
    /**
     * The page's view of the account; the token is never put in it.
     */
    private static JSONObject state() throws Exception {
        return new JSONObject().put("profile", profile()).put("remember", remembered())
                .put("users", vault.users()).put("drop", vault.pending()).put("lang", Locale.getDefault().getLanguage());
    }
    /**
     * A stale instance or a failure answers "{}" instead of account data.
     */
    @JavascriptInterface public String snapshot() {
        try { return valid() ? state().toString() : "{}"; }
        catch (Exception ignored) { return "{}"; }
    }
    @JavascriptInterface public void cleared(String id) {
        // Only a 32-character lowercase hex id reaches the vault.
        if (id != null && id.matches("[0-9a-f]{32}")) vault.done(id);
    }
    /**
     * A remembered session gets a fresh 90-day expiry on each write; otherwise it is not written,
     * and forget and unset are called for its id.
     */
    private static void persist(JSONObject session) throws Exception {
        String id = session.getJSONObject("profile").getString("id");
        if (session.getBoolean("remember")) {
            session.put("until", System.currentTimeMillis() + MONTH * 3);
            vault.write(id, session);
        } else {
            vault.forget(id);
            vault.unset();
        }
    }
    /**
     * Fire-and-forget: a failed logout call is dropped.
     */
    static void revoke(String token) {
        if (token != null && !token.isEmpty())
            clean.execute(() -> { try { AccountService.send("logout", token, new JSONObject()); } catch (Exception ignored) {} });
    }
    /**
     * The hex check keeps name() from building a file or preferences name from arbitrary text. The
     * vault entry, both preference scopes and the files of the offline folder are all removed.
     */
    private void purge(String id) {
        if (!id.matches("[0-9a-f]{32}")) return;
        vault.erase(id);
        for (String scope : new String[]{"private", "device-link-21"})
            host.getSharedPreferences(name(scope, id), Context.MODE_PRIVATE).edit().clear().commit();
        File offline = new File(host.getFilesDir(), name("offline", id));
        File[] children = offline.listFiles();
        if (children != null) for (File child : children) child.delete();
        offline.delete();
    }
    /**
     * Ends a session that is not remembered when the app leaves the foreground. It is skipped for
     * a configuration change, an open picker, or within the five minutes after a browser hand-off.
     */
    void stopped() {
        away = true;
        if (!valid() || host.isChangingConfigurations() || owner.isEmpty() || remembered() || picking
                || System.currentTimeMillis() < externalUntil) return;
        changing = true;
        Player.leave(host);
        // Hides the window content before the session is dropped on the background thread.
        host.getWindow().getDecorView().setVisibility(View.INVISIBLE);
        serial.execute(() -> {
            // Another switch may have run first; that switch already replaced the session.
            if (screen != generation) return;
            String old = token();
            events.clear();
            current = null;
            generation++;
            vault.unset();
            revoke(old);
            host.runOnUiThread(() -> { if (!host.isDestroyed() && !host.isFinishing()) host.finishAndRemoveTask(); });
        });
    }
    void resumed() { away = false; externalUntil = 0; }
    void external() { externalUntil = System.currentTimeMillis() + 300000; }
    /**
     * The instance must still be valid. If the app is away and the new session is not remembered,
     * stopping would drop it anyway, so its token is revoked and the switch is refused.
     */
    private void change(JSONObject replacement, String cleanup, boolean forget) throws Exception {
        if (!valid()) throw new AccountService.Failure("changed");
        if (replacement != null && away && !replacement.optBoolean("remember")) {
            revoke(replacement.optString("token"));
            throw new AccountService.Failure("changed");
        }
        changing = true;
        // Waits on the serial thread until the UI thread has closed the account view and left the
        // player. The wait would block forever if change ran on the UI thread.
        CountDownLatch hidden = new CountDownLatch(1);
        host.runOnUiThread(() -> { try { if (!host.isDestroyed()) host.closeAccountView(); Player.leave(host); } finally { hidden.countDown(); } });
        hidden.await();
        String old = token();
        if (!cleanup.isEmpty()) purge(cleanup);
        // For example, a logout calls change(null, "", true): the current id is forgotten, its
        // token revoked, current becomes null and unset is called.
        if (forget || !remembered()) {
            if (current != null) vault.forget(id());
            revoke(old);
        }
        events.clear();
        current = replacement;
        generation++;
        try { if (replacement == null) vault.unset(); else persist(replacement); }
        catch (Exception ignored) { if (replacement != null) replacement.put("remember", false); vault.unset(); }
        host.runOnUiThread(() -> { if (!host.isDestroyed() && !host.isFinishing()) host.recreate(); });
    }
    /**
     * Profiles for any other id are ignored. A new epoch drops queued events recorded under the
     * old one.
     */
    private static void updateProfile(JSONObject data) throws Exception {
        if (data == null || current == null || !id().equals(data.optString("id"))) return;
        if (data.optInt("epoch") != profile().optInt("epoch")) events.clear();
        current.put("profile", data);
        persist(current);
    }
    /**
     * Bridge entry point. Bodies over 610000 characters are rejected. Validity is checked again on
     * the serial thread, since a switch may have run in between.
     */
    @JavascriptInterface public void request(final int id, final String operation, final String body) {
        if (body == null || body.length() > 610000 || operation == null || !valid()) return;
        serial.execute(() -> {
            if (!valid()) return;
            try { perform(id, operation, new JSONObject(body)); }
            catch (AccountService.Failure error) { failure(id, error.code); }
            catch (Exception ignored) { failure(id, "network"); }
        });
    }
    /**
     * An "expired" result for a signed-in owner signs out and purges that owner's local data
     * instead of replying.
     */
    private void failure(int id, String code) {
        if ("expired".equals(code) && !owner.isEmpty() && valid())
            try { change(null, owner, true); return; } catch (Exception ignored) {}
        try { reply(id, new JSONObject().put("error", code)); } catch (Exception ignored) {}
    }
    private void reply(int id, JSONObject data) {
        if (data == null) return;
        // The token, the secret and the proof are stripped before any result reaches the page.
        data.remove("token"); data.remove("secret"); data.remove("proof");
        // JSONObject.quote turns the JSON text into a JavaScript string literal, so the page
        // receives it as a string.
        String script = "window.Access25&&Access25.response(" + id + "," + JSONObject.quote(data.toString()) + ")";
        host.runOnUiThread(() -> { if (valid() && host.w != null) host.w.evaluateJavascript(script, null); });
    }
    private void perform(final int id, String operation, JSONObject body) throws Exception {
        // The request id is kept so picture can answer the same page call.
        if (operation.equals("photo")) {
            photoRequest = id;
            picking = true;
            host.runOnUiThread(() -> {
                try {
                    host.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                            .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), PICK);
                } catch (Exception ignored) { picking = false; failure(id, "photo"); }
            });
            return;
        }
        if (operation.equals("google")) {
            String intent = body.optString("intent");
            // The intent must be exchange, link or delete; link and delete also need a current
            // session.
            if (!intent.matches("exchange|link|delete") || (!intent.equals("exchange") && current == null)) throw new AccountService.Failure("invalid");
            if (intent.equals("link")) body.put("proof", AccountService.proof(profile().getString("email"), body.optString("password")));
            body.remove("password");
            pending = body;
            pendingOp = intent;
            pendingTime = System.currentTimeMillis();
            // Only a hash of this random secret goes in the URL; the secret itself is sent with
            // the returned code in callback.
            pendingSecret = AccountService.random();
            String requestedLanguage = body.optString("lang", "en");
            // Languages other than es, ca and en fall back to en.
            String language = requestedLanguage.matches("es|ca|en") ? requestedLanguage : "en";
            Uri uri = Uri.parse("https://login.example/apps/covery/acceso/#challenge=" + AccountService.hash(pendingSecret) + "&lang=" + language);
            host.runOnUiThread(() -> {
                // external() runs before the browser opens, so the resulting stop does not end the
                // session.
                try { external(); host.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); reply(id, new JSONObject()); }
                catch (Exception ignored) { externalUntil = 0; failure(id, "google"); }
            });
            return;
        }
        // Works on another stored account; choosing the current id counts as unknown.
        if (operation.equals("select") || operation.equals("forget")) {
            String chosen = body.optString("id");
            JSONObject account = vault.read(chosen);
            if (account == null || chosen.equals(id())) throw new AccountService.Failure("unknown");
            if (operation.equals("forget")) {
                vault.forget(chosen);
                revoke(account.getString("token"));
                reply(id, state());
                return;
            }
            JSONObject profile;
            try {
                // Checks that the stored token still works. An expired one has its local data
                // purged.
                profile = AccountService.send("sync", account.getString("token"), new JSONObject());
            } catch (AccountService.Failure error) {
                if ("expired".equals(error.code)) {
                    purge(chosen);
                    throw new AccountService.Failure("unknown");
                }
                throw error;
            }
            account.put("profile", profile.getJSONObject("profile"));
            // forget is false, so the previous session is forgotten only if it was not remembered.
            change(account, "", false);
            return;
        }
        if (operation.equals("login") || operation.equals("register")) {
            String mail = AccountService.mail(body.optString("email"));
            // The password is removed before sending; only the proof derived from the normalized
            // email goes out.
            body.put("email", mail).put("proof", AccountService.proof(mail, body.optString("password")));
            body.remove("password");
            authenticate(operation, body);
            return;
        }
        // Each remaining operation needs a session.
        if (current == null) throw new AccountService.Failure("expired");
        if (operation.equals("logout")) { change(null, "", true); return; }
        if (operation.equals("delete")) {
            body.put("proof", AccountService.proof(profile().getString("email"), body.optString("password")));
            body.remove("password");
            JSONObject result = AccountService.send("delete", token(), body);
            // Only a confirmed deletion purges the owner's data and signs out; any other answer
            // goes back to the page.
            if (result.optBoolean("deleted")) change(null, owner, true);
            else reply(id, result);
            return;
        }
        if (operation.equals("favorite")) {
            activity(owner, body.optBoolean("add") ? "favorite" : "unfavorite", body.optString("track"), body.optString("title"), body.optString("artist"));
            reply(id, new JSONObject());
            return;
        }
        if (operation.equals("release27")) { reply(id, Release.check(host)); return; }
        // Only these operations are passed through to the service unchanged.
        if (!operation.matches("profile|sync|clear|remember|suggest|reviews")) throw new AccountService.Failure("invalid");
        JSONObject result = AccountService.send(operation, token(), body);
        // The remember flag is stored only after the service has accepted it.
        if (operation.equals("remember")) { current.put("remember", body.optBoolean("remember")); persist(current); }
        if (result.has("profile")) updateProfile(result.getJSONObject("profile"));
        // A sync also sends any queued activity events.
        if (operation.equals("sync")) flush();
        reply(id, result);
    }
    private void authenticate(String operation, JSONObject body) throws Exception {
        JSONObject result = AccountService.send(operation, null, body);
        JSONObject profile = result.getJSONObject("profile");
        String id = profile.getString("id");
        // A 32-hex id and a 64-hex token are required before anything is stored.
        if (!id.matches("[0-9a-f]{32}") || !result.getString("token").matches("[a-f0-9]{64}")) throw new AccountService.Failure("invalid");
        JSONObject old = vault.read(id);
        if (old != null) revoke(old.optString("token"));
        // remember defaults to true. forget is true when the same owner signs in again, so the old
        // session record and token are discarded before the new one is saved.
        change(new JSONObject().put("profile", profile).put("token", result.getString("token"))
                .put("remember", body.optBoolean("remember", true)), "", id.equals(owner));
    }
    void callback(Uri uri) {
        if (uri == null || !"coverylogin".equals(uri.getScheme()) || !"finish".equals(uri.getHost())) return;
        String code = uri.getQueryParameter("code");
        if (code == null || !code.matches("[a-f0-9]{64}")) return;
        serial.execute(() -> {
            // Fails if no browser sign-in is pending or it is older than five minutes. Replies use
            // id -1 because there is no page request to answer.
            if (!valid() || pending == null || System.currentTimeMillis() - pendingTime > 300000) { failure(-1, "google"); return; }
            try {
                JSONObject data = pending;
                String intent = pendingOp;
                // pending and the secret are cleared before sending, so a second callback cannot
                // reuse them.
                pending = null;
                data.put("secret", pendingSecret).put("code", code);
                pendingSecret = null;
                if (intent.equals("exchange")) { authenticate(intent, data); return; }
                JSONObject result = AccountService.send(intent, token(), data);
                if (intent.equals("delete") && result.optBoolean("deleted")) { change(null, owner, true); return; }
                updateProfile(result.getJSONObject("profile"));
                reply(-1, result);
            } catch (AccountService.Failure error) { failure(-1, error.code); }
            catch (Exception ignored) { failure(-1, "network"); }
        });
    }
    void picture(Uri uri) {
        picking = false;
        final int id = photoRequest;
        // A cancelled pick or a non-content URI answers an empty object.
        if (uri == null || !"content".equals(uri.getScheme())) { reply(id, new JSONObject()); return; }
        host.pool.execute(() -> {
            try {
                ContentResolver resolver = host.getContentResolver();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // This first pass reads only the dimensions.
                try (InputStream stream = resolver.openInputStream(uri)) { BitmapFactory.decodeStream(stream, null, bounds); }
                if (bounds.outWidth < 1 || bounds.outHeight < 1 || Math.max(bounds.outWidth, bounds.outHeight) > 40000) throw new IOException();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1200) options.inSampleSize *= 2;
                Bitmap source;
                try (InputStream stream = resolver.openInputStream(uri)) { source = BitmapFactory.decodeStream(stream, null, options); }
                if (source == null) throw new IOException();
                // Missing or unreadable EXIF data leaves the picture unrotated
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                try (InputStream stream = resolver.openInputStream(uri)) { orientation = new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation); }
                catch (Exception ignored) {}
                // Takes a centered square: at 1000x750 the side is 750, left 125, top 0.
                int width = source.getWidth(), height = source.getHeight(), side = Math.min(width, height);
                int left = (width - side) / 2, top = (height - side) / 2;
                Bitmap target = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(target);
                canvas.drawColor(Color.WHITE);
                // Rotates about the center of the 256-pixel canvas; ROTATE_270 is drawn as -90.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    float turn = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : -90;
                    canvas.rotate(turn, 128, 128);
                }
                canvas.drawBitmap(source, new Rect(left, top, left + side, top + side), new Rect(0, 0, 256, 256), new Paint(Paint.FILTER_BITMAP_FLAG));
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                target.compress(Bitmap.CompressFormat.JPEG, 82, output);
                target.recycle();
                source.recycle();
                // Sent as a base64 JPEG data URL at quality 82.
                reply(id, new JSONObject().put("photo", "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)));
            } catch (Exception ignored) { failure(id, "photo"); }
        });
    }
    /**
     * Recorded only for the owner who is still signed in, for a track id of 2 to 20 letters or
     * digits that is not L followed by 18 hex digits, and only while sharing is on.
     */
    static void activity(String owner, String kind, String track, String title, String artist) {
        if (owner.isEmpty() || !owner.equals(id()) || track == null || !track.matches("[A-Za-z0-9]{2,20}") || track.matches("L[a-f0-9]{18}")) return;
        JSONObject data = profile();
        if (data == null || !data.optBoolean("sharing")) return;
        int epoch = data.optInt("epoch");
        long when = System.currentTimeMillis();
        serial.execute(() -> {
            // The profile may have changed before this runs, so the owner, the sharing flag and
            // the captured epoch are checked again.
            if (!owner.equals(id()) || !profile().optBoolean("sharing") || epoch != profile().optInt("epoch")) return;
            try {
                JSONObject event = new JSONObject().put("nonce", AccountService.random().substring(0, 32))
                        .put("stamp", when).put("kind", kind).put("track", track)
                        .put("title", shorten(title, 180)).put("artist", shorten(artist, 160));
                // The oldest event is dropped to keep at most 128.
                if (events.size() >= 128) events.remove(0);
                events.add(event);
                flush();
            } catch (Exception ignored) {}
        });
    }
    static String shorten(String text, int length) {
        // Control characters become spaces, then the text is cut to length UTF-16 units.
        String value = text == null ? "" : text.replaceAll("[\\x00-\\x1f]", " ");
        return value.length() > length ? value.substring(0, length) : value;
    }
    static void forgetEvents() { events.clear(); }
    private static void flush() {
        // Without a session or with sharing off, the queue is discarded instead of sent.
        if (current == null || !profile().optBoolean("sharing")) { events.clear(); return; }
        try {
            while (!events.isEmpty()) {
                // Sends at most 32 events per request and removes them only after the request
                // succeeds; an exception leaves the rest queued.
                int count = Math.min(events.size(), 32);
                JSONArray batch = new JSONArray(events.subList(0, count));
                JSONObject result = AccountService.send("activity", token(), new JSONObject()
                        .put("events", batch).put("epoch", profile().getInt("epoch")));
                // A returned profile replaces the current one and drops every queued event.
                if (result.has("profile")) { updateProfile(result.getJSONObject("profile")); events.clear(); return; }
                events.subList(0, count).clear();
            }
        } catch (Exception ignored) {}
    }
}
