/*
 * Hosts the app's web interface in a single WebView and links it to native features. onCreate
 * builds a dark frame that pads itself around system bars, cutouts and the keyboard, then
 * showBrowser creates a fresh WebView that serves bundled assets under a per-load URL prefix.
 * Accounts is always exposed to the page; Link and AgendaBridge are added only when accounts.owner
 * is non-empty. Link methods run on a JavaScript bridge thread, hand work to the UI thread, the
 * five-thread pool or the single-thread release queue, and answer by evaluating named JavaScript
 * callbacks once the WebView is still present. Results of launched activities return through
 * onActivityResult, which routes them by request code.
 */
package com.quadanex.covery;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Insets;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends FragmentActivity {
    /**
     * Every bundled resource URL starts with this prefix; shouldInterceptRequest handles only URLs
     * under it and lets the WebView fetch anything else itself.
     */
    static final String BASE = "https://covery.invalid/";
    WebView w;
    Accounts accounts;
    final DeviceLink devices = new DeviceLink(this);
    final Agenda agenda = new Agenda(this);
    /**
     * Album lookups run one at a time with at most three waiting; a further submission discards
     * the oldest waiting task. Example: A runs, B, C and D wait, E arrives, so B is dropped and E
     * queued.
     */
    final ThreadPoolExecutor releases = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<>(3), new ThreadPoolExecutor.DiscardOldestPolicy());
    final Transfer transfer = new Transfer(this);
    /**
     * Shared by downloads, searches, directory and card queries; onDestroy calls shutdownNow, so
     * queued work is dropped and late replies are never sent.
     */
    final ExecutorService pool = Executors.newFixedThreadPool(5);
    /** Momento del último reintento automático tras caer el proceso de renderizado. */
    long lastRetry = -120_000;
    FrameLayout frame;
    /**
     * Incremented on every load so a delayed checkLoad can tell whether its load is still the
     * current one.
     */
    int browserLoad;
    /**
     * Reset at each load and set only by Link.loaded25 once the page confirms it has loaded.
     */
    boolean ready;
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        accounts = new Accounts(this);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF111017);
        // From API 30 the window draws edge to edge and each side is padded by the larger of the
        // bar or cutout inset and the keyboard inset, e.g. bottom bar 48 and keyboard 800 give
        // bottom padding 800, keeping the WebView above the keyboard. Returning CONSUMED stops
        // children from applying the insets again.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            frame.setOnApplyWindowInsetsListener((view, all) -> {
                Insets bars = all.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = all.getInsets(WindowInsets.Type.ime());
                view.setPadding(Math.max(bars.left, keyboard.left), Math.max(bars.top, keyboard.top), Math.max(bars.right, keyboard.right), Math.max(bars.bottom, keyboard.bottom));
                return WindowInsets.CONSUMED;
            });
        }
        // requestApplyInsets after setContentView makes the listener run once the frame is
        // attached.
        setContentView(frame); frame.requestApplyInsets();
        showBrowser();
    }
    private void showBrowser() { showBrowser(true); }
    /**
     * first is false only when checkLoad recreates the view after a timeout, so a second timeout
     * shows a button instead of recreating again.
     */
    private void showBrowser(boolean first) {
        if (isDestroyed() || isFinishing()) return;
        // Clearing the frame also drops any retry or reopen buttons left by earlier failures.
        frame.removeAllViews();
        w = new WebView(this); w.setBackgroundColor(0xFF111017); frame.addView(w, new FrameLayout.LayoutParams(-1, -1));
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        // File and content access are off; local assets reach the page only through
        // shouldInterceptRequest.
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setSaveFormData(false);
        // Each load gets its own path segment from elapsedRealtime, e.g. BASE plus "v123456/";
        // only URLs under this exact prefix are served, so requests carrying any other prefix get
        // an empty body.
        String base = BASE + "v" + SystemClock.elapsedRealtime() + "/";
        w.setWebViewClient(new WebViewClient() {
            // Removes and destroys the dead view and clears keep-screen-on and forced landscape
            // through wideView(false). Returning true keeps the app process alive. If w already
            // points to another view, nothing more happens.
            @Override public boolean onRenderProcessGone(WebView web, RenderProcessGoneDetail detail) {
                frame.removeView(web); if (w == web) w = null;
                new Link().wideView(false); web.destroy();
                if (isDestroyed() || isFinishing() || w != null) return true;
                long now = SystemClock.elapsedRealtime();
                // At most one automatic recreation per 120 s. Example: crash at 300000 ms gives
                // 300000 minus -120000 above 120000, so it retries and records 300000; another
                // crash at 350000 is only 50000 later, so a localized reopen button is shown
                // instead.
                if (now - lastRetry > 120_000) {
                    lastRetry = now;
                    // The 800 ms delay re-checks w so a view created meanwhile is not replaced.
                    frame.postDelayed(() -> { if (w == null) showBrowser(); }, 800);
                } else {
                    String language = Locale.getDefault().getLanguage();
                    Button again = new Button(Main.this); again.setText("es".equals(language) ? "Volver a abrir Covery" : "ca".equals(language) ? "Torna a obrir Covery" : "Reopen Covery");
                    // A manual reopen also records the time, so a crash soon after it shows the
                    // button again instead of retrying on its own.
                    again.setOnClickListener(b -> { lastRetry = SystemClock.elapsedRealtime(); showBrowser(); });
                    frame.addView(again, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
                }
                return true;
            }
            // Navigation never happens inside the WebView; only user-initiated main-frame https
            // links open in an external activity, and every other navigation is dropped.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request.isForMainFrame() && request.hasGesture() && "https".equals(request.getUrl().getScheme()))
                    try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (Exception ignored) {}
                return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // null lets the WebView load URLs outside BASE normally.
                if (!url.startsWith(BASE)) return null;
                // Solo se sirven recursos de la app bajo el prefijo de esta carga; el resto recibe una respuesta vacía.
                String path = url.startsWith(base) ? url.substring(base.length()) : "";
                try {
                    // Only a single lowercase alphanumeric file name with an html, js or css
                    // extension is opened from assets, e.g. "index.html" passes while "sub/app.js"
                    // or "Index.html" do not; a missing asset throws and falls through to the
                    // empty response.
                    if (path.matches("[a-z0-9]+[.](html|js|css)"))
                        return new WebResourceResponse(path.endsWith(".js") ? "application/javascript" : path.endsWith(".css") ? "text/css" : "text/html", "UTF-8", getAssets().open(path));
                } catch (Exception ignored) {}
                return new WebResourceResponse("text/plain", "utf-8", new java.io.ByteArrayInputStream(new byte[0]));
            }
        });
        w.addJavascriptInterface(accounts, "Accounts");
        // Without an owner the page gets only Accounts and loads access.html; the
        // load-confirmation timeout applies only to index.html.
        if (!accounts.owner.isEmpty()) { w.addJavascriptInterface(new Link(), "Native"); w.addJavascriptInterface(agenda, "AgendaBridge"); }
        ready = false;
        int load = ++browserLoad;
        w.loadUrl(base + (accounts.owner.isEmpty() ? "access.html" : "index.html"));
        if (!accounts.owner.isEmpty()) checkLoad(w, load, first);
    }

    /**
     * Si la página no confirma la carga en 35 s, la primera vez se recrea el WebView;
     * en los siguientes intentos se muestra un botón para reintentar.
     */
    void checkLoad(WebView view, int load, boolean first) {
        frame.postDelayed(() -> {
            // The check gives up when the page confirmed, when another view or load has replaced
            // this one, when the activity is ending or when the account is no longer valid.
            if (ready || w != view || load != browserLoad || isDestroyed() || isFinishing() || !accounts.valid()) return;
            // The stalled view is destroyed through closeAccountView before a new one is built.
            if (first) { closeAccountView(); showBrowser(false); return; }
            Button retry = new Button(this);
            String language = Locale.getDefault().getLanguage();
            retry.setText("es".equals(language) ? "Reintentar" : "ca".equals(language) ? "Torna-ho a provar" : "Try again");
            retry.setOnClickListener(b -> { closeAccountView(); showBrowser(); });
            frame.addView(retry, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }, 35_000);
    }
    void closeAccountView() {
        // Clearing w first makes pending callbacks that test w stop answering; the bridges are
        // removed before the view is destroyed.
        WebView old = w; if (old == null) return; w = null; frame.removeView(old);
        agenda.clear();
        old.removeJavascriptInterface("AgendaBridge"); old.removeJavascriptInterface("Native"); old.removeJavascriptInterface("Accounts"); old.destroy();
    }
    /**
     * ACTION_VIEW intents delivered to the running activity pass their data URI to
     * accounts.callback.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); if (Intent.ACTION_VIEW.equals(i.getAction())) accounts.callback(i.getData()); }
    @Override protected void onStop() { super.onStop(); agenda.pause(); accounts.stopped(); }
    /**
     * Plain startActivity calls pass request -1 and skip accounts.external(); the null check
     * covers calls made before onCreate assigns accounts.
     */
    @Override public void startActivityForResult(Intent intent, int request, Bundle options) { if (request>=0 && accounts!=null) accounts.external(); super.startActivityForResult(intent, request, options); }
    /**
     * Catalog and page resume hooks run only for a valid owner; the window checks avoid errors
     * when those scripts are not defined.
     */
    @Override protected void onResume() { super.onResume(); agenda.foreground = true; accounts.resumed(); if (!accounts.owner.isEmpty() && accounts.valid()) { Catalog.get(this).resumed(); if (w != null) w.evaluateJavascript("window.Access25&&Access25.resume();window.Tour26&&Tour26.resume()", null); } }
    // La página decide si consume el botón atrás; si no lo hace, la tarea pasa a segundo plano.
    @Override public void onBackPressed() {
        // Without a WebView there is no page to ask, so the activity finishes.
        if (w == null) { finish(); return; }
        w.evaluateJavascript("(window.Access25&&Access25.back())||(typeof back==='function' && back())",
            result -> { if (!"true".equals(result)) moveTaskToBack(true); });
    }
    /**
     * An empty results array, as on a cancelled request, counts as denied.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){ super.onRequestPermissionsResult(code,permissions,results); if(code==Agenda.ACCESS) agenda.permission(results.length>0 && results[0]==PackageManager.PERMISSION_GRANTED); }
    /**
     * Background executors are stopped and the WebView is detached and destroyed before
     * super.onDestroy.
     */
    @Override public void onDestroy() { agenda.close(); releases.shutdownNow(); pool.shutdownNow(); if (w != null) { frame.removeView(w); w.removeJavascriptInterface("Native"); w.removeJavascriptInterface("AgendaBridge"); w.destroy(); w = null; } super.onDestroy(); }

    /**
     * Captures the WebView current at construction; methods that compare w with attached ignore
     * calls from a Link whose view has been replaced. The Link created after a render crash may
     * capture null.
     */
    class Link {
        final WebView attached = w;
        /**
         * Removes every Button child, walking backwards so each removal does not shift indices
         * still to be visited.
         */
        @JavascriptInterface public void loaded25() { runOnUiThread(() -> { if (w != attached || w == null) return; ready = true; for (int i = frame.getChildCount() - 1; i >= 0; i--) if (frame.getChildAt(i) instanceof Button) frame.removeViewAt(i); }); }
        @JavascriptInterface public String linkState() { return devices.state(); }
        @JavascriptInterface public void deviceLink(String name, String code) { runOnUiThread(() -> devices.request(name, code)); }
        @JavascriptInterface public void transfer(String operation, String code) { runOnUiThread(() -> transfer.launch(operation, code)); }
        @JavascriptInterface public String offlineFiles() { return OfflineAudio.inventory(Main.this); }
        @JavascriptInterface public void download(String handle, boolean save) {
            // The handle is validated before any work is queued; the result is sent to
            // offlineResult20 with both strings quoted as JavaScript literals.
            if (!OfflineAudio.accepts(handle)) return;
            pool.execute(() -> {
                if (!accounts.valid()) return;
                String status = OfflineAudio.change(getApplicationContext(), handle, save);
                runOnUiThread(() -> { if (!isDestroyed() && w != null) w.evaluateJavascript("offlineResult20(" + JSONObject.quote(handle) + "," + JSONObject.quote(status) + ")", null); });
            });
        }
        @JavascriptInterface public String unavailable() { return Accounts.prefs(Main.this, accounts.owner).getString("missing20", "{}"); }
        @JavascriptInterface public String catalogState() { return Catalog.get(Main.this).state(); }
        @JavascriptInterface public String catalogPage(int offset) { return Catalog.get(Main.this).page(Math.max(0,offset)); }
        @JavascriptInterface public void syncCatalog() { Catalog.get(Main.this).start(true,null); }
        @JavascriptInterface public void catalogMode(int mode) { Catalog.get(Main.this).mode(mode); }
        @JavascriptInterface public void catalogResume() { Catalog.get(Main.this).start(false,null); }
        @JavascriptInterface public void castScreen() { runOnUiThread(() -> { try { startActivity(new Intent(Settings.ACTION_CAST_SETTINGS)); } catch (Exception e) { if (w != null) w.evaluateJavascript("toast(L('Función no disponible|Funció no disponible|Unavailable'))",null); }}); }
        /**
         * Payloads of 400000 characters or more are silently ignored.
         */
        @JavascriptInterface public void carData(String json) { if (json.length()<400_000) Accounts.prefs(Main.this, accounts.owner).edit().putString("car", json).apply(); }
        @JavascriptInterface public void devices() { runOnUiThread(()-> { try { startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); } catch(Exception ignored){}}); }
        @JavascriptInterface public void voice() {
            runOnUiThread(() -> { try { startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), 44); } catch (Exception e) { if (w != null) w.evaluateJavascript("spoken('')", null); }});
        }
        @JavascriptInterface public void widget() {
            runOnUiThread(() -> { AppWidgetManager m = AppWidgetManager.getInstance(Main.this); try { if (m.isRequestPinAppWidgetSupported() && m.requestPinAppWidget(new ComponentName(Main.this, Widget.class), null, null)) return; } catch (Exception ignored) {} if (w != null) w.evaluateJavascript("widgetHelp()", null); });
        }
        @JavascriptInterface public void calendar(String date, String title, String location, String desc) {
            // date must parse as an ISO local date; the event is all-day from that day's UTC
            // midnight for 86400000 ms. A parse failure or a missing calendar app both call
            // noCalendar().
            runOnUiThread(() -> { try { long start = java.time.LocalDate.parse(date).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli(); startActivity(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, start + 86_400_000L).putExtra(CalendarContract.Events.TITLE, title).putExtra(CalendarContract.Events.EVENT_LOCATION, location).putExtra(CalendarContract.Events.DESCRIPTION, desc)); } catch (Exception e) { if (!isDestroyed() && w!=null) w.evaluateJavascript("noCalendar()", null); }});
        }
        @JavascriptInterface public void words() {
            runOnUiThread(() -> { try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 43); } catch (ActivityNotFoundException e) { if (w != null) w.evaluateJavascript("loadedWords('')", null); }});
        }
        @JavascriptInterface public void choose() {
            runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 42));
        }
        @JavascriptInterface public String language() { return Locale.getDefault().getLanguage(); }
        /**
         * Online means the active network has validated capability; no active network gives null
         * capabilities and false, while a RuntimeException reports online.
         */
        @JavascriptInterface public boolean online() { try { ConnectivityManager m = getSystemService(ConnectivityManager.class); NetworkCapabilities c = m.getNetworkCapabilities(m.getActiveNetwork()); return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED); } catch (RuntimeException e) { return true; } }
        @JavascriptInterface public boolean castSupported() { try { return CastOutput.supported(Main.this); } catch (Exception e) { return false; } }
        @JavascriptInterface public void privateHistory(boolean enabled) { if (accounts.valid()) Accounts.prefs(Main.this, accounts.owner).edit().putBoolean("noHistory25", enabled).apply(); }
        @JavascriptInterface public String bookmark() { return Accounts.prefs(Main.this, accounts.owner).getString("bookmark", "{}"); }
        @JavascriptInterface public void showCast() {
            // A hidden one-pixel MediaRouteButton is added only to open the cast dialog and
            // removed in finally; any failure, including an unsupported device, shows a short
            // localized toast.
            runOnUiThread(() -> { try { if (!CastOutput.supported(Main.this)) throw new IllegalStateException(); CastContext.getSharedInstance(Main.this); MediaRouteButton button = new MediaRouteButton(Main.this); frame.addView(button,1,1); button.setAlpha(0); CastButtonFactory.setUpMediaRouteButton(Main.this, button); try { if (!button.showDialog()) throw new IllegalStateException(); } finally { frame.removeView(button); } } catch (Exception ignored) { Toast.makeText(Main.this,"Google Cast · "+("es".equals(language())||"ca".equals(language()) ? "No disponible" : "Unavailable"),Toast.LENGTH_SHORT).show(); }});
        }
        @JavascriptInterface public void lookupRelease(String song, int user, String artist, String title) {
            // song must equal user, a dash and AlbumLookup.key(title), and match the pattern, e.g.
            // user 7 needs "7-" followed by 2 to 130 lowercase letters or digits. Titles or
            // artists over 100 characters are rejected.
            if (song == null || title == null || artist == null || user <= 0 || title.length() > 100 || artist.length() > 100 || !song.equals(user + "-" + AlbumLookup.key(title)) || !song.matches("[0-9]+-[a-z0-9]{2,130}")) return;
            // A null release or any exception sends no reply.
            releases.execute(() -> { try { JSONObject release = AlbumLookup.query(user, artist, title); if (release != null) { String response = "release23(" + JSONObject.quote(song) + "," + release + ")"; runOnUiThread(() -> { if (!isDestroyed() && w != null) w.evaluateJavascript(response, null); }); }} catch (Exception ignored) {}});
        }
        @JavascriptInterface public void seenArt(String id, String url) { CastNotes.displayed(id, url); Widget.metadata(); }
        @JavascriptInterface public void queueDetails(String json) { if (json != null && json.length()<=2_500_000) { CastNotes.set(json); Widget.metadata(); } }
        /**
         * Wide mode keeps the screen on and forces sensor landscape; otherwise both are released.
         */
        @JavascriptInterface public void wideView(boolean wide) { runOnUiThread(() -> { if (isDestroyed()) return; if (wide) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); try { setRequestedOrientation(wide ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); } catch (Exception e) {} }); }
        @JavascriptInterface public String state() { return Player.status; }
        @JavascriptInterface public void send(String action, String json) {
            // String.matches must match the whole action, so only listed names pass; json must
            // stay under 410000 characters.
            if (!accounts.valid() || accounts.owner.isEmpty() || !action.matches("load|phone|retry|preloadRetry|effects|reorder|toggle|next|prev|seek|sleep|repeat|eq|stop") || json.length() >= 410_000) return;
            // Validity is checked again on the UI thread. Only "load" can start Player as a
            // foreground service; other actions are sent only while Player.alive, so they never
            // start it.
            runOnUiThread(() -> { try { if (!accounts.valid()) return; Intent i = new Intent(Main.this, Player.class).putExtra("account", accounts.owner).setAction(action).putExtra("value", json); if (action.equals("load")) startForegroundService(i); else if (Player.alive) startService(i); } catch (Exception ignored) {}});
        }
        @JavascriptInterface public void share(String text) {
            runOnUiThread(() -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)));
        }
        @JavascriptInterface public void search(String query, int request) {
            // The trimmed query must have at least two characters and the raw query at most 150.
            if (query.trim().length() < 2 || query.length() > 150) return;
            pool.execute(() -> {
                String tracks = "null";
                // Any fetch or parse failure leaves tracks as the JavaScript literal null; the
                // request number is echoed so the page can match the reply.
                try { tracks = Sources.parse(Player.fetch("tracks/search?limit=60&query=" + URLEncoder.encode(query, "UTF-8")).getJSONArray("data")).toString(); } catch (Exception ignored) {}
                String response = "received(" + request + "," + tracks + ")";
                runOnUiThread(() -> { if (!isDestroyed() && w != null) w.evaluateJavascript(response, null); });
            });
        }
        @JavascriptInterface public void directory(int request, int kind, String prefix, int before) {
            // kind must be 0 to 2 and before within 0 to 1000000, and the call must come from the
            // Link of the current view.
            if (prefix == null || prefix.length() > 100 || kind < 0 || kind > 2 || before < 0 || before > 1_000_000 || !accounts.valid() || w != attached) return;
            pool.execute(() -> {
                String result = "null";
                try { result = Directory.songs(kind, prefix.trim(), before).toString(); } catch (Exception ignored) {}
                // The result is JSON text passed as a quoted string, so the page receives a string
                // to parse; the reply is dropped if the view or account changed meanwhile.
                String response = "window.Repertory26&&Repertory26.reply(" + request + "," + JSONObject.quote(result) + ")";
                runOnUiThread(() -> { if (!isDestroyed() && w == attached && accounts.valid()) w.evaluateJavascript(response, null); });
            });
        }
        @JavascriptInterface public void original(int request, boolean newest, long before, long seed) {
            if (!accounts.valid() || w != attached) return;
            pool.execute(() -> {
                String result = "null";
                try { result = Cards.load(newest, before, seed).toString(); } catch (Exception ignored) {}
                // Same reply pattern as directory, including the re-check of view and account
                // before answering.
                String response = "window.Original26&&Original26.reply(" + request + "," + JSONObject.quote(result) + ")";
                runOnUiThread(() -> { if (!isDestroyed() && w == attached && accounts.valid()) w.evaluateJavascript(response, null); });
            });
        }
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (!accounts.valid()) return;
        // Request Accounts.PICK is handled even without an owner; every later branch requires one.
        if (request == Accounts.PICK) { accounts.picture(result == RESULT_OK && data != null ? data.getData() : null); return; }
        if (accounts.owner.isEmpty()) return;
        if (request == DeviceLink.OPEN || request == DeviceLink.CREATE) { devices.result(request, result, data); return; }
        if (request == Transfer.IMPORT || request == Transfer.EXPORT) { transfer.result(request, result, data); return; }
        if (request == 44) {
            if (data != null && result == RESULT_OK && w != null) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first and most likely recognition result is passed to spoken.
                if (results != null && !results.isEmpty()) w.evaluateJavascript("spoken(" + JSONObject.quote(results.get(0)) + ")", null);
            }
            return;
        }
        if (request == 43) {
            if (result != RESULT_OK || data == null) return; Uri uri = data.getData(); if (uri == null || !"content".equals(uri.getScheme())) return;
            // Reads UTF-8 in 4096-character chunks until the text exceeds 60000 characters;
            // over-long files then yield an empty string. Example: a 100000-character file stops
            // after about 61440 characters and sends ''. A byte-order mark is stripped.
            new Thread(() -> { String text = ""; try (InputStream in = getContentResolver().openInputStream(uri); java.io.Reader r = new java.io.InputStreamReader(in, "UTF-8")) { char[] buffer = new char[4096]; StringBuilder builder = new StringBuilder(); int read; while (builder.length() <= 60_000 && (read = r.read(buffer)) != -1) builder.append(buffer, 0, read); if (builder.length() <= 60_000) text = builder.toString().replace("\uFEFF", ""); } catch (Exception ignored) {} String response = "loadedWords(" + JSONObject.quote(text) + ")"; runOnUiThread(() -> { if (!isDestroyed() && w != null) w.evaluateJavascript(response, null); }); }).start(); return;
        }
        if (request != 42 || result != RESULT_OK || data == null) return;
        // Multiple selections are capped at the first 50 items; a single pick arrives through
        // getData instead.
        ArrayList<Uri> uris = new ArrayList<>(); if (data.getClipData() != null) for (int i = 0; i < Math.min(50, data.getClipData().getItemCount()); i++) uris.add(data.getClipData().getItemAt(i).getUri()); else uris.add(data.getData()); Uri[] selected = uris.toArray(new Uri[0]);
        new Thread(() -> {
            JSONArray tracks = new JSONArray();
            for (Uri uri : selected) {
                if (uri == null || !"content".equals(uri.getScheme())) continue;
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                try {
                    // Persisting read permission keeps the URI playable after this result is
                    // handled.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    media.setDataSource(Main.this, uri);
                    String title = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), artist = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // Without a title tag, the document's display name is used.
                    if (title == null) try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (c != null && c.moveToFirst()) title = c.getString(0); }
                    // nameUUIDFromBytes hashes the URI, so the same file always gets the same
                    // handle: "L" plus 18 hex digits. Importing it again overwrites the same
                    // preference entry.
                    String handle = "L" + java.util.UUID.nameUUIDFromBytes(uri.toString().getBytes("UTF-8")).toString().replace("-", "").substring(0, 18);
                    Accounts.prefs(Main.this, accounts.owner).edit().putString(handle, uri.toString()).apply();
                    tracks.put(new JSONObject()
                        .put("id", handle).put("local", true).put("title", title != null ? title : "Audio")
                        .put("user", artist != null ? artist : "Local").put("sec", duration != null ? Integer.parseInt(duration) / 1000 : 0)
                        .put("artist", "").put("handle", handle).put("genre", "Local"));
                } catch (Exception ignored) { } finally { try { media.release(); } catch (Exception ignored) {} }
            }
            // The page receives every track that imported, possibly an empty array.
            String response = "imported(" + tracks + ")";
            runOnUiThread(() -> { if (!isDestroyed() && w != null) w.evaluateJavascript(response, null); });
        }).start();
    }
}
