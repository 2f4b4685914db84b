/*
 * Keeps a single SQLite table of cover tracks and fills it through one background worker. start
 * gates each run on mode, timing and network, then sync pulls a paged account feed, two
 * recent-search queries, one rotating extra search and an archive pass, each routed through merge,
 * which filters, deduplicates and inserts rows. A generation counter lets stopAutomatic or a newer
 * run abandon a sync between steps. Preferences hold the mode, feed cursor, rotation turn and last
 * result, which state reports as JSON, while page serves stored rows in ascending seq order.
 */
package com.quadanex.covery;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local cover catalog backed by SQLite, with explicit automatic and manual synchronization. */
final class Catalog extends SQLiteOpenHelper {
    private static Catalog instance;

    static synchronized Catalog get(Context context) {
        // Built from the application context, so the process-wide instance keeps no activity
        // alive.
        if (instance == null) instance = new Catalog(context.getApplicationContext());
        return instance;
    }

    private final Context app;
    private final SharedPreferences prefs;
    /**
     * One thread, so runs execute one after another and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Set<String> builtIn = new HashSet<>();
    /**
     * Each start bumps this; a running sync compares its own job number and stops writing once
     * they differ.
     */
    private volatile int generation;
    private volatile boolean busy; private volatile boolean automatic;
    private volatile String status = "";
    /**
     * Held only in memory, so the 15-minute retry spacing starts over in a new process.
     */
    private long lastTry = 0;

    private Catalog(Context context) {
        super(context, "discovery10.sqlite", null, 1);
        app = context; prefs = context.getSharedPreferences("catalog10", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tracks(seq INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id TEXT UNIQUE NOT NULL, fingerprint TEXT UNIQUE NOT NULL, "
                + "body TEXT NOT NULL)");
    }

    /**
     * 0 disables automatic sync, 2 makes automatic sync require an unmetered network, and the
     * default 1 accepts any network.
     */
    int mode() { return prefs.getInt("mode", 1); }

    void mode(int value) {
        // Out-of-range values are ignored; a valid change abandons any automatic run, replaces the
        // scheduled job and, unless disabled, tries an automatic start that still faces the timing
        // gates.
        if (value < 0 || value > 2) return;
        stopAutomatic();
        prefs.edit().putInt("mode", value).apply();
        prefs.edit().putBoolean("scheduled", CatalogJob.schedule(app, true)).apply();
        if (value > 0) start(false, null);
    }

    private boolean online(boolean metered) {
        try {
            ConnectivityManager connections = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = connections.getNetworkCapabilities(
                    connections.getActiveNetwork());
            // Requires a validated network; only when metered is requested and mode is 2 must the
            // active network also be unmetered. Any exception counts as offline.
            return capabilities != null && capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    && (!metered || mode() != 2 || !connections.isActiveNetworkMetered());
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Checks the scheduled job and starts a sync when one is due. */
    void resumed() {
        // Passes replace false so an existing job with matching settings is kept.
        boolean scheduled = CatalogJob.schedule(app, false);
        prefs.edit().putBoolean("scheduled", scheduled).apply();
        start(false, null);
    }

    synchronized void stopAutomatic() {
        // Only an automatic run is abandoned; a manual sync keeps its generation and finishes.
        if (busy && automatic) generation++;
    }

    synchronized boolean start(boolean manual, Runnable done) {
        long now = System.currentTimeMillis();
        long last = prefs.getLong("ok", 0);
        if (busy) return false;
        // Automatic runs need mode above 0, no success within 21,480,000 ms and no attempt within
        // 900,000 ms: a success at time T blocks retries until just before T plus six hours. A
        // clock set back before last or lastTry makes that gate pass.
        if (!manual && (mode() == 0 || (now >= last && now - last < 21_480_000L)
                || now >= lastTry && now - lastTry < 900_000L)) return false;
        // Manual runs pass false and skip the metered check; only they record "offline" for the
        // caller.
        if (!online(!manual)) { if (manual) status = "offline"; return false; }
        // Clearing status makes state report the stored result while this run is busy.
        busy = true; automatic = !manual; lastTry = now; status = "";
        int job = ++generation;
        worker.execute(() -> {
            try { sync(job, manual); }
            catch (Exception ignored) { status = "error"; }
            finally { busy = false; if (done != null) done.run(); }
        });
        return true;
    }

    String state() {
        try {
            // A non-empty in-memory status overrides the stored result.
            return new JSONObject().put("busy", busy).put("mode", mode())
                    .put("last", prefs.getLong("ok", 0))
                    .put("result", status.isEmpty() ? prefs.getString("result", "") : status)
                    .put("added", prefs.getInt("added", 0))
                    .put("scheduled", prefs.getBoolean("scheduled", true))
                    .put("seq", prefs.getLong("seq", 0)).toString();
        } catch (Exception ignored) { return "{}"; }
    }

    /**
     * Returns up to 160 rows with seq above after, plus the last seq read, or after itself when
     * none, so a caller can pass it back; after 0 with rows 1 to 3 gives seq 3. Bodies are
     * appended raw because they are stored as JSON text.
     */
    String page(long after) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT seq,body FROM tracks WHERE seq>?"
                + " ORDER BY seq LIMIT 160",
                new String[] {Long.toString(after)})) {
            StringBuilder items = new StringBuilder("[");
            long next = after;
            while (cursor.moveToNext()) {
                // Since every returned seq exceeds after, next equals after only before the first
                // row, so commas go between items only.
                if (next != after) items.append(',');
                next = cursor.getLong(0);
                items.append(cursor.getString(1));
            }
            return "{\"seq\":" + next + ",\"items\":" + items + "]}";
        } catch (Exception ignored) { return "{}"; }
    }

    static String fingerprint(String title) {
        // Lowercases and strips everything but letters and digits: "Hey Jude (Cover)" becomes
        // "heyjudecover".
        return title.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    private void bundled() throws Exception {
        if (!builtIn.isEmpty()) return;
        Set<String> values = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                app.getAssets().open("catalogkeys.txt"), StandardCharsets.UTF_8))) {
            // Lines are kept verbatim; merge looks them up with an "i" prefix for ids and a "t"
            // prefix for fingerprints.
            for (String line; (line = reader.readLine()) != null;) values.add(line);
        }
        // Filled only after a full read, so a failed read leaves the set empty and the next merge
        // retries.
        builtIn.addAll(values);
    }

    /**
     * Any match rejects the title outright.
     */
    private static final Pattern BAD = Pattern.compile(
            "(?iu)https?:|y2mate|yt1s|x2download|320 ?kbps|128 ?kbps|mp3_\\d"
            + "|official (music )?video|karaoke|backing track|tutorial|type beat|preview"
            + "|free download|cover (art|image|photo|girl|me\\b|up\\b|story|design|the )"
            + "|album cover|cover charge"
            + "|\\b(ai cover|remix|mashup|full album|dj set|snippet|sample|beat tape"
            + "|nightcore|slowed|sped up|cover letter|reaction|podcast|lesson"
            + "|instrumental beat|flip|demo reel|midi|trailer|buy verified|mp3download"
            + "|downloadlagu|under cover of|download now|royalty free)\\b");
    /**
     * Cover words must stand alone, bounded by a non-letter-or-digit or the text edge; the last
     * two alternatives match anywhere.
     */
    private static final Pattern MARK = Pattern.compile(
            "(?iu)(?:^|[^\\p{L}\\p{N}])(?:covers?|tribute to|tributo a|кавер|rendition"
            + "|versi[oó]n ac[uú]stica)(?:$|[^\\p{L}\\p{N}])|カバー|커버");

    /** Filters a raw search result down to a dated cover track, or returns null. */
    static JSONObject candidate(JSONObject source) throws Exception {
        if (!Sources.allowed(source)) return null;
        String title = Sources.text(source, "title", 200);
        String audioId = Sources.text(source, "id", 30);
        String path = Sources.text(source, "permalink", 320);
        int duration = source.optInt("duration");
        // Duration must lie in 75 to 900, the id must be 2 to 20 ASCII letters or digits, and the
        // path must start with exactly one slash.
        if (duration < 75 || duration > 900 || !audioId.matches("[A-Za-z0-9]{2,20}")
                || !path.startsWith("/") || path.startsWith("//")) return null;
        // Underscores become spaces so word boundaries in both patterns still match titles like
        // "ai_cover".
        String checked = title.replace('_', ' ');
        if (title.length() < 6
                || BAD.matcher(checked).find()
                || Sources.text(source, "genre", 60).matches("(?i)Podcasts|Audiobooks|Spoken Word|Comedy")
                || fingerprint(title).matches("(?:song|acoustic|guitar|metal|piano|rock|vocal)?covers?|coverversion|tribute"))
            return null;
        // A declared original artist yields kind "cover"; otherwise a marker in the title or a
        // cover-like tag delimited by comma, space or hash is required, and the kind is
        // "possible".
        boolean declared = !Sources.text(source, "cover_original_artist", 150).isEmpty();
        String tags = Sources.text(source, "tags", 800);
        if (!declared && !MARK.matcher(checked).find()
                && !tags.matches("(?isu)(?:.*[, #])?(?:(?:guitar|acoustic|piano|vocal|"
                + "metal|rock|live)?cover|coversong|coverband|кавер|カバー|커버)(?:[, #].*)?"))
            return null;
        String uploaded = Sources.text(source, "release_date", 48);
        // release_date is preferred, created_at is the fallback, and the first ten characters must
        // parse as an ISO date no later than today in UTC.
        if (uploaded.length() < 10) uploaded = Sources.text(source, "created_at", 48);
        if (uploaded.length() < 10) return null;
        try {
            if (LocalDate.parse(uploaded.substring(0, 10)).isAfter(LocalDate.now(ZoneOffset.UTC)))
                return null;
        } catch (Exception ignored) { return null; }
        // Reuse the shared Sources normalization for this single track.
        JSONArray validated = Sources.parse(new JSONArray().put(source));
        if (validated.length() == 0) return null;
        JSONObject item = validated.getJSONObject(0);
        if (item.optString("handle").isEmpty() || item.optString("user").isEmpty()) return null;
        item.remove("meta");
        item.put("date", uploaded.substring(0, 10))
                .put("kind", declared ? "cover" : "possible");
        return item;
    }

    /**
     * Returns null when the id is not stored; a stored body without "path" throws.
     */
    String storedPath(String id) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT body FROM tracks WHERE id=?", new String[] {id})) {
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)).getString("path")
                    : null;
        }
    }

    int merge(JSONArray entries, long added) throws Exception {
        return merge(entries, added, false);
    }

    /**
     * Preselected entries skip candidate and get a "live:" fingerprint, which can never equal a
     * stripped title fingerprint. Unique id and fingerprint columns with CONFLICT_IGNORE drop
     * duplicates, which return -1 and are not counted. All inserts share one transaction.
     */
    private int merge(JSONArray entries, long added, boolean preselected) throws Exception {
        bundled();
        SQLiteDatabase db = getWritableDatabase();
        int count = 0; long newest = 0;
        db.beginTransaction();
        try {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject track = entries.optJSONObject(i);
                if (track == null) continue;
                if (!preselected) track = candidate(track);
                if (track == null) continue;
                String id = track.getString("id");
                String fingerprint = preselected ? "live:" + id : fingerprint(track.getString("full"));
                // Fingerprints shorter than five characters, such as "abc" from "A.B.C!", are
                // skipped.
                if (fingerprint.length() < 5 || builtIn.contains("i" + id)
                        || builtIn.contains("t" + fingerprint)) continue;
                ContentValues row = new ContentValues();
                row.put("id", id);
                row.put("fingerprint", fingerprint);
                // put modifies the track and returns it, so the stored body includes addedAt.
                row.put("body", track.put("addedAt", added).toString());
                long seq = db.insertWithOnConflict("tracks", null, row,
                        SQLiteDatabase.CONFLICT_IGNORE);
                if (seq != -1) { count++; newest = seq; }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The stored seq moves only when at least one row was inserted.
        if (newest != 0) prefs.edit().putLong("seq", newest).apply();
        return count;
    }

    private JSONArray recent(String query, int limit, int offset) throws Exception {
        // Results come newest first, and offset selects the page.
        return Player.fetch("tracks/search?query=" + URLEncoder.encode(query, "UTF-8")
                + "&limit=" + limit + "&sort_method=recent&offset=" + offset).getJSONArray("data");
    }

    private int liveSync(int job, boolean metered, long now) throws Exception {
        Set<String> exact = new HashSet<>();
        String query; JSONObject collections;
        // The asset holds the query on line one, a JSON object mapping collection names to arrays
        // on line two, and already-covered keys on the rest.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                app.getAssets().open("livespec.txt"), StandardCharsets.UTF_8))) {
            query = reader.readLine(); collections = new JSONObject(reader.readLine());
            for (String line; (line = reader.readLine()) != null;) exact.add(line);
        }
        JSONArray docs = LiveSource.request(query).getJSONObject("response").getJSONArray("docs");
        int added = 0, attempts = 0;
        // At most two metadata fetches per run, checked again after each item against cancellation
        // and the network.
        for (int i = 0; i < docs.length() && attempts < 2 && generation == job
                && online(!metered); i++) {
            JSONObject doc = docs.getJSONObject(i);
            String archive = "", id = doc.optString("identifier", "");
            // The identifier is restricted and ".." refused because it forms part of the
            // "metadata/" request path.
            if (!id.matches("[a-zA-Z0-9._-]{2,180}") || id.equals("..")) continue;
            JSONArray names = doc.optJSONArray("collection");
            for (int j = 0; names != null && j < names.length(); j++)
                if (collections.has(names.getString(j))) {
                    archive = names.getString(j); break;
                }
            if (archive.isEmpty()) continue;
            // One key per collection and date, so a date already merged or listed in the asset is
            // not fetched again.
            String key = "ia_" + archive + ":"
                    + Sources.text(doc, "date", 10);
            if (exact.contains(key) || prefs.getBoolean(key, false)
                    || prefs.getBoolean("skip:" + id, false)) continue;
            attempts++;
            JSONObject metadata = LiveSource.request("metadata/" + id);
            JSONArray tracks = LiveSource.tracks(metadata, id, archive,
                    collections.getJSONArray(archive));
            // Checked after the network call so an abandoned run writes nothing.
            if (generation != job) return added;
            if (tracks.length() == 0) {
                // Items that yield no tracks are remembered and never fetched again.
                prefs.edit().putBoolean("skip:" + id, true).apply();
                continue;
            }
            added += merge(tracks, now, true);
            prefs.edit().putBoolean(key, true).apply();
        }
        return added;
    }

    /**
     * good counts successful sources: the first page of each primary query and the archive pass,
     * for at most 3; the feed and the extra search never count.
     */
    private void sync(int job, boolean metered) throws Exception {
        long now = System.currentTimeMillis(), last = prefs.getLong("ok", 0);
        int added = 0, good = 0;
        if (online(!metered)) try {
            long seq = prefs.getLong("feed27", 0);
            // Reads up to four feed pages, stopping when seq does not advance or a page has fewer
            // than 75 items; the cursor is saved after each merged page.
            for (int pages = 0; pages < 4 && job == generation; pages++) {
                JSONObject result = AccountService.send("feed", "",
                        new JSONObject().put("seq", seq));
                long next = result.getLong("seq");
                if (next <= seq || job != generation) break;
                seq = next;
                JSONArray items = result.getJSONArray("items");
                added += merge(items, now);
                prefs.edit().putLong("feed27", seq).apply();
                if (items.length() < 75) break;
            }
        } catch (Exception ignored) { }
        String[] primary = {"cover", "tribute"};
        for (String query : primary) {
            // cover pages hold 75 tracks and tribute pages 35, with up to four pages each.
            int page = query.equals("cover") ? 75 : 35;
            for (int pages = 0; pages < 4 && job == generation && online(!metered); pages++)
                try {
                    JSONArray tracks = recent(query, page, pages * page);
                    if (job != generation) return;
                    added += merge(tracks, now); if (pages == 0) good++;
                    // On the first ever run only one page is read; after that, paging continues
                    // only while the last track's date is after the date of the last success.
                    if (tracks.length() < page || last == 0) break;
                    String uploaded = tracks.getJSONObject(tracks.length() - 1)
                            .optString("release_date", "");
                    if (uploaded.length() < 10 || !LocalDate.parse(uploaded.substring(0, 10))
                            .isAfter(Instant.ofEpochMilli(last).atZone(ZoneOffset.UTC)
                                    .toLocalDate())) break;
                } catch (Exception ignored) { if (pages > 0) good--; break; }
        }
        int turn = prefs.getInt("turn", 0);
        // turn runs through 14 times 12 values: turn 15 picks EXTRA[1], "tribute", at offset
        // (15/14 % 12)*50 = 50.
        int offset = (turn / EXTRA.length % 12) * 50;
        if (job == generation && good > 0 && online(!metered)) try {
            JSONArray tracks = recent(EXTRA[turn % EXTRA.length], 50, offset);
            if (job != generation) return;
            added += merge(tracks, now);
            // turn advances only when the extra search succeeds.
            turn = (turn + 1) % (EXTRA.length * 12);
        } catch (Exception ignored) { }
        // An abandoned run saves neither turn nor result.
        if (job != generation) return;
        if (online(!metered)) try { added += liveSync(job, metered, now); good++; }
        catch (Exception ignored) { }
        if (job != generation) return;
        SharedPreferences.Editor edit = prefs.edit().putInt("turn", turn).putInt("added", added);
        // The success time is stored only when all three counted sources worked; otherwise
        // automatic runs retry after the 15-minute spacing.
        if (good == 3) edit.putLong("ok", now);
        status = good == 3 ? "ok" : good == 0 && added == 0 ? "error" : "partial";
        edit.putString("result", status).apply();
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    private static final String[] EXTRA = {"cover", "tribute", "covers", "tributo",
            "guitar cover", "metal cover", "piano cover", "acoustic cover", "rock cover",
            "versión acústica", "reprise", "vocal cover", "カバー", "커버"};
}
