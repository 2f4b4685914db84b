/*
 * Mirrors the app's player onto a Google Cast receiver. It listens for cast session events,
 * attaches to the session's remote media client and loads the current queue row there instead of
 * playing it on the phone. Tracks are resolved to stream URLs on a small thread pool, and the
 * results are posted back to the player's handler, where load, loaded, fail and onStatusUpdated
 * run. A version counter, bumped by invalidate, lets every delayed or asynchronous callback detect
 * that it is stale and drop out. While a track plays, Plan objects resolve the next one or two
 * rows and append them to the receiver's queue; onStatusUpdated folds any advance the receiver
 * makes by itself back into the player's index. Shared Player fields such as playing, loading,
 * problem, failed and pos are written here and broadcast with publish.
 */
package com.quadanex.covery;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.WebImage;

import java.io.FileNotFoundException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class CastOutput extends RemoteMediaClient.Callback implements SessionManagerListener<CastSession> {
    /**
     * Milliseconds that begin's watchdog waits for a started load, and also the longest buffering
     * stretch that check tolerates.
     */
    private static final int START_TIMEOUT = 21000;
    /**
     * How long a suspended session may take to come back before the track is marked "castlost";
     * both play and onSessionSuspended schedule it.
     */
    private static final int ASSIST_TIMEOUT = 45000;
    /**
     * Delays before acting on a finished idle state; the longer one applies when a preloaded next
     * item exists, so the receiver has time to move into it and leave the idle state, which
     * cancels the action.
     */
    private static final int IDLE_COMPLETE_GRACE = 100;
    private static final int IDLE_FALLBACK_GRACE = 350;

    final Player player;
    /**
     * Track resolution does network work, so it runs here and not on the handler thread; destroy
     * shuts the pool down.
     */
    final ExecutorService resolver = Executors.newFixedThreadPool(3);
    SessionManager manager;
    CastSession session;
    RemoteMediaClient client;
    CastArtwork poster;
    String device = "";
    /**
     * Set by hold: playback stays stopped until the user loads again, and toggle then goes through
     * a full player.load.
     */
    boolean halted;
    /**
     * True between onSessionSuspended and a later attach or detach; most operations only record
     * intent while it is set.
     */
    boolean suspended;
    /**
     * True once the receiver has reported our item as playing or paused since the last invalidate.
     */
    boolean started;
    /**
     * True while a load is outstanding; loaded clears it, and so does begin's watchdog if the
     * receiver already shows our item.
     */
    boolean waiting;
    boolean prepared;
    boolean wantPlay;
    boolean pausedWhileLoading;
    /**
     * Player id this output is loading or playing; together with uri it must match the receiver's
     * content for belongs to hold.
     */
    String expected = "";
    String uri = "";
    /**
     * Seek requested while not ready, applied by loaded; -1 means none.
     */
    int seekPending = -1;
    /**
     * elapsedRealtime when buffering began, or 0 when the receiver is not buffering.
     */
    long bufferingAt;
    /**
     * Generation token: each invalidate bumps it. It is volatile because resolver threads read it
     * to skip stale work.
     */
    volatile int version;
    /**
     * Bumped whenever preload bookkeeping is discarded, so Plans created earlier fail matchesRow.
     */
    int sequence;
    int queuedId;
    /**
     * Retry count for the current track; a nonzero value makes resolve pick the alternate stream
     * URL.
     */
    int attempt;
    /**
     * Prepared items for the rows one and two places after idx, kept so play can jump into the
     * receiver's queue.
     */
    Prepared next;
    Prepared following;
    /**
     * Indexed by delta; plan fills slots 1 and 2, and slot 0 stays null, so phase(0) reports
     * "pending" for any row that is not local.
     */
    final Plan[] plans = new Plan[3];

    /**
     * Registers for session events only when Play services are available, then attaches to a
     * session that is already running. Any exception leaves manager null and the output inactive.
     */
    CastOutput(Player player) {
        this.player = player;
        try {
            if (!supported(player)) return;
            manager = CastContext.getSharedInstance(player).getSessionManager();
            manager.addSessionManagerListener(this, CastSession.class);
            attach(manager.getCurrentCastSession());
        } catch (Exception ignored) {}
    }

    /**
     * A resolved track: its queue row id, stream URL, built MediaInfo and start offset in
     * milliseconds.
     */
    static final class Prepared {
        final String id;
        final String url;
        final MediaInfo info;
        final int at;

        Prepared(String id, String url, MediaInfo info, int at) {
            this.id = id;
            this.url = url;
            this.info = info;
            this.at = at;
        }

        /**
         * Builds an autoplaying receiver queue item; the offset is clamped at 0 and turned into
         * seconds, so at=90500 starts at 90.5 s, and preloading begins 60 s ahead.
         */
        MediaQueueItem item() {
            return new MediaQueueItem.Builder(info)
                    .setStartTime(Math.max(0, at) / 1000d)
                    .setAutoplay(true)
                    .setPreloadTime(60.0)
                    .build();
        }
    }

    static boolean supported(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    boolean active() {
        return client != null;
    }

    /**
     * Reports the preload status of the row delta places after idx: "local" for tracks that are
     * never cast, "pending" while no plan exists for that exact row, the plan's state otherwise,
     * with "backoff" shown as "retrying". delta must lie within 0..2.
     */
    String phase(int delta) {
        if (halted || suspended) return "pending";
        JSONObject item = player.queue.optJSONObject(player.idx + delta);
        if (item == null) return "pending";
        if (local(item.optString("id"))) return "local";
        Plan plan = plans[delta];
        if (plan == null || !plan.matchesRow()) return "pending";
        if (plan.state.equals("backoff")) return "retrying";
        return plan.state;
    }

    /**
     * Restarts only a plan that ended in "failed" for this id and is still current, reusing that
     * slot's prepared item if there is one; the first matching slot wins.
     */
    void retryPlan(String id) {
        for (int delta = 1; delta <= 2; delta++) {
            Plan plan = plans[delta];
            if (plan == null || !plan.id.equals(id) || !plan.state.equals("failed")
                    || !plan.current()) continue;
            plan.start(delta == 1 ? next : following);
            return;
        }
    }

    /**
     * Every deferred callback checks this: the request token must still be current according to
     * CastPolicy, and the player must still be on the id this output is serving.
     */
    boolean valid(int request) {
        return CastPolicy.current(request, version, active(), suspended)
                && player.id.equals(expected);
    }

    /**
     * Ids in this set are not sent to the receiver: attach holds with "local", and warm and plan
     * skip them.
     */
    boolean local(String id) {
        return player.ownerPrefs().contains(id);
    }

    /**
     * True when a receiver id resource is configured; then notes messages are sent, and metadata
     * drops the artist suffix and the poster image.
     */
    boolean custom() {
        return !player.getString(R.string.cast_receiver_id).isEmpty();
    }

    /**
     * Adopts a connected session and its media client, then either keeps what the receiver is
     * already playing or loads the current track there.
     */
    void attach(CastSession value) {
        if (value == null || !value.isConnected() || value.getRemoteMediaClient() == null) return;
        // The same client already attached and not resuming from suspension means nothing changes.
        if (!suspended && value.getRemoteMediaClient() == client) return;

        if (!suspended) player.state();
        // On resume the remembered intent is kept; otherwise the intent is whether the phone was
        // playing or loading.
        boolean want = suspended ? wantPlay : Player.playing || player.loading;
        // Captured before detach resets uri and suspended.
        String previous = uri;
        boolean wasSuspended = suspended;
        detach();

        session = value;
        client = value.getRemoteMediaClient();
        CastDevice cast = value.getCastDevice();
        // A default label is used when the device reports no name.
        device = cast == null ? "Chromecast" : cast.getFriendlyName();
        if (device == null || device.isEmpty()) device = "Chromecast";
        poster = new CastArtwork(cast == null ? null : cast.getInetAddress());
        client.registerCallback(this);

        // With nothing loaded, the session is only connected and stays idle.
        if (player.id.isEmpty()) return;
        player.clear();
        // Playback is moving to the receiver, so local audio focus is released.
        player.audio.abandonAudioFocusRequest(player.focus);
        if (local(player.id)) {
            hold("local");
            return;
        }
        MediaInfo info = client.getMediaInfo();
        // When resuming, if the receiver still holds this track and is not idle, the track is kept
        // rather than reloaded: expected, uri and the play or pause intent are restored, and the
        // state is re-read.
        if (wasSuspended && info != null
                && CastPolicy.belongs(player.id, info.getContentId(), previous)
                && client.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE) {
            expected = player.id;
            uri = previous;
            wantPlay = want;
            pausedWhileLoading = !want;
            player.problem = "";
            player.failed = false;
            started = true;
            if (!want) client.pause();
            else if (client.isPaused()) client.play();
            onStatusUpdated();
            return;
        }
        play(player.pos, want);
    }

    /**
     * Bumps version so pending callbacks, resolver tasks and Plans tied to older values stop, and
     * bumps sequence so Plans fail matchesRow. It clears load and preload state but keeps halted,
     * suspended, wantPlay, expected and uri.
     */
    void invalidate() {
        version++;
        sequence++;
        started = false;
        prepared = false;
        waiting = false;
        next = null;
        following = null;
        queuedId = 0;
        bufferingAt = 0;
        seekPending = -1;
    }

    /**
     * Full reset: besides invalidate, it forgets the target and device, unregisters the status
     * callback and closes the poster.
     */
    void detach() {
        invalidate();
        halted = false;
        suspended = false;
        pausedWhileLoading = false;
        uri = "";
        expected = "";
        device = "";
        if (client != null) client.unregisterCallback(this);
        client = null;
        session = null;
        if (poster != null) {
            poster.close();
            poster = null;
        }
    }

    /**
     * Ends the session with casting stopped; errors from the session manager are ignored.
     */
    void disconnect() {
        detach();
        try {
            if (manager != null) manager.endCurrentSession(true);
        } catch (Exception ignored) {}
    }

    /**
     * Moves playback back to the phone. The decision to continue is taken before disconnect resets
     * the flags; when it holds, the same index and position are reloaded locally, and otherwise a
     * stopped state is published.
     */
    void toPhone() {
        if (!active()) return;
        boolean continuePlayback = halted || wantPlay || Player.playing;
        player.state();
        disconnect();
        if (player.id.isEmpty()) return;
        if (continuePlayback) {
            player.load(player.idx, player.pos);
            return;
        }
        player.failed = false;
        Player.playing = false;
        player.loading = false;
        player.problem = "";
        player.publish();
    }

    void destroy() {
        detach();
        resolver.shutdownNow();
        if (manager != null) manager.removeSessionManagerListener(this, CastSession.class);
    }

    /**
     * Stops for user action: drops the token and target, pauses the receiver unless suspended (a
     * suspended session cannot take commands), and reports the problem through player.manual.
     */
    void hold(String explicitProblem) {
        invalidate();
        uri = "";
        expected = "";
        halted = true;
        wantPlay = false;
        try {
            if (active() && !suspended) client.pause();
        } catch (Exception ignored) {}
        player.manual(explicitProblem);
    }

    /**
     * The row for a queue index, built by CastNotes with the repeat, radio and car settings; the
     * same object is resolved and sent as notes.
     */
    JSONObject card(int index) throws JSONException {
        return CastNotes.make(player.queue, index, player.repeat,
                player.radio, player.carName);
    }

    /**
     * Sends the current row on a custom message namespace, only when a custom receiver is
     * configured.
     */
    void sendNotes() {
        if (!custom() || !active() || suspended) return;
        try {
            session.sendMessage("urn:x-cast:com.quadanex.covery.now", card(player.idx).toString());
        } catch (Exception ignored) {}
    }

    /**
     * Runs on a resolver thread. Live ids resolve through LiveSource. Other ids fetch track data,
     * and a disallowed track throws FileNotFoundException, which callers treat as permanent. The
     * method writes artwork fields back into row.
     */
    Prepared resolve(JSONObject row, int at, CastArtwork sharedPoster,
                     boolean alternate) throws Exception {
        String id = row.getString("id");
        String playbackURI;
        if (LiveSource.live(id)) {
            playbackURI = LiveSource.resolve(player, id);
        } else {
            JSONObject payload = Player.fetch("tracks/" + id).getJSONObject("data");
            if (!Sources.allowed(payload)) throw new FileNotFoundException();
            String contract = "https://api.audius.co/v1/tracks/" + id + "/stream";
            JSONObject stream = payload.optJSONObject("stream");
            String candidate = stream == null ? "" : stream.optString("url", "");
            // The payload's own https URL is preferred; retries (alternate) and non-https or
            // missing URLs use the API stream endpoint.
            playbackURI = alternate || !candidate.startsWith("https://") ? contract : candidate;
            JSONObject media = payload.optJSONObject("artwork");
            String fresh = media == null ? "" : media.optString("480x480");
            // An empty art field is filled; a differing existing one is kept, and the new image is
            // stored as freshArt so that metadata offers both.
            if (fresh.startsWith("https://")) {
                if (row.optString("art").isEmpty()) row.put("art", fresh);
                else if (!fresh.equals(row.optString("art"))) row.put("freshArt", fresh);
            }
        }
        MediaInfo.Builder builder = new MediaInfo.Builder(playbackURI)
                .setContentType(Streams.type(playbackURI))
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata(row, sharedPoster, custom()))
                .setCustomData(row);
        // Row durations are in seconds, so 215 becomes 215000 ms.
        if (row.optInt("duration") > 0) {
            builder.setStreamDuration(row.optInt("duration") * 1000L);
        }
        return new Prepared(id, playbackURI, builder.build(), at);
    }

    /**
     * With the default receiver, the artist line gets a suffix and a poster image is published; a
     * failure to publish is ignored and the track still loads. The album title comes from
     * CastNotes.subtitle, flagged when no poster was published. Row images are added in key order,
     * only if they are https, and deduplicated by the LinkedHashSet; keys ending in "Pic" are
     * sized 500 and the rest 480.
     */
    static MediaMetadata metadata(JSONObject row, CastArtwork poster,
                                  boolean custom) {
        MediaMetadata info = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        info.putString(MediaMetadata.KEY_TITLE, row.optString("title"));
        info.putString(MediaMetadata.KEY_ARTIST,
                row.optString("user") + (custom ? "" : "  \u00b7  Covery by Example Labs"));
        info.putString(MediaMetadata.KEY_ALBUM_ARTIST, "Covery by Example Labs");
        if (row.optInt("count") > 1) {
            info.putInt(MediaMetadata.KEY_TRACK_NUMBER, row.optInt("position"));
        }
        boolean published = false;
        if (!custom && poster != null) {
            try {
                String albumURL = poster.publish(row);
                if (!albumURL.isEmpty()) {
                    info.addImage(new WebImage(Uri.parse(albumURL), 1024, 1024));
                    published = true;
                }
            } catch (RuntimeException ignored) {}
        }
        info.putString(MediaMetadata.KEY_ALBUM_TITLE,
                CastNotes.subtitle(row, !custom && !published));
        Set<String> urls = new LinkedHashSet<>();
        for (String key : new String[]{"art", "freshArt", "replica", "artAlt", "albumPic", "artistPic"}) {
            String url = row.optString(key);
            if (!url.startsWith("https://") || !urls.add(url)) continue;
            int size = key.endsWith("Pic") ? 500 : 480;
            try {
                info.addImage(new WebImage(Uri.parse(url), size, size));
            } catch (RuntimeException ignored) {}
        }
        return info;
    }

    /**
     * Id of the row to preload next, or "" when repeat is 2 (the finished track is replayed), when
     * preloading is off, or when no row follows.
     */
    String after() {
        JSONObject item = player.repeat == 2
                || !player.settings.optBoolean("preload", true)
                ? null
                : player.queue.optJSONObject(player.idx + 1);
        return item == null ? "" : item.optString("id");
    }

    /**
     * Starts casting the track at player.idx from position. It first checks whether a prepared
     * item already matches this id and offset, preferring following when the user skipped two
     * rows, so the receiver can jump to the queued copy.
     */
    void play(int position, boolean playAfter) {
        if (!active()) return;
        if (suspended && "castlost".equals(player.problem)) {
            hold("castlost");
            return;
        }
        Prepared immediate = following != null && following.id.equals(player.id)
                ? following : next;
        int jumpId = findId(immediate);
        // When jumping into next, following is kept as the new next if it matches the row after
        // the new index.
        Prepared upcoming = immediate == next && matches(following, 1) ? following : null;
        boolean jump = immediate != null && immediate.id.equals(player.id)
                && immediate.at == position;
        // Invalidating here means a rapid series of play calls leaves only the last one's begin
        // valid.
        invalidate();
        next = jump ? upcoming : null;
        halted = false;
        attempt = 0;
        expected = player.id;
        uri = "";
        wantPlay = playAfter;
        pausedWhileLoading = !playAfter;
        player.problem = suspended ? "castwait" : "";
        Player.playing = false;
        player.failed = false;
        player.loading = playAfter;
        // While suspended, only the intent is recorded; unless the session resumes or a newer
        // request replaces this one, the track is marked "castlost" after ASSIST_TIMEOUT.
        if (suspended) {
            player.publish();
            int request = version;
            player.h.postDelayed(() -> {
                if (!suspended || version != request) return;
                player.failed = true;
                player.loading = false;
                player.problem = "castlost";
                player.publish();
            }, ASSIST_TIMEOUT);
            return;
        }
        waiting = true;
        player.publish();
        int request = version;
        // Begin is delayed 35 ms for a jump into an existing queue item and 140 ms otherwise, and
        // runs only if the request is still valid.
        player.h.postDelayed(() -> {
            if (!valid(request)) return;
            begin(request, position, jump ? immediate : null, jump ? jumpId : 0);
        }, jump && jumpId > 0 ? 35L : 140L);
    }

    /**
     * Arms the START_TIMEOUT watchdog, then loads a preloaded item directly or resolves the row on
     * the pool. The watchdog accepts a receiver that already shows our item as playing or paused;
     * if the load is still waiting, or nothing started although play was wanted, it fails the
     * request.
     */
    void begin(int request, int position, Prepared preloaded, int existingId) {
        if (!valid(request)) return;
        waiting = true;
        player.h.postDelayed(() -> {
            if (!valid(request) || halted) return;
            if (waiting && belongs() && (client.isPlaying() || client.isPaused())) {
                waiting = false;
                onStatusUpdated();
                return;
            }
            if (waiting || !started && wantPlay) fail(request, false);
        }, START_TIMEOUT);
        if (preloaded != null) {
            load(request, preloaded, existingId);
            return;
        }
        try {
            JSONObject row = card(player.idx);
            CastArtwork artwork = poster;
            boolean alternate = attempt > 0;
            resolver.execute(() -> {
                try {
                    // The request may have been superseded before a pool thread picked up the
                    // task.
                    if (request != version) return;
                    Prepared loaded = resolve(row, position, artwork, alternate);
                    player.h.post(() -> load(request, loaded, 0));
                } catch (Exception exception) {
                    // Only FileNotFoundException, meaning disallowed or missing, counts as
                    // permanent.
                    player.h.post(() -> fail(request, exception instanceof FileNotFoundException));
                }
            });
        } catch (Exception ignored) {
            fail(request, false);
        }
    }

    /**
     * Chooses one of three ways to start: a jump to an existing receiver queue item, a single-item
     * queueLoad when a next track will be appended, or a plain load, which is used on retries and
     * when paused. Every path reports to loaded.
     */
    void load(int request, Prepared item, int existingId) {
        if (!valid(request)) return;
        try {
            uri = item.url;
            // The jump is used only if the id still maps to this item's URL and the receiver's
            // status still lists it.
            if (existingId > 0 && wantPlay && findId(item) == existingId
                    && client.getMediaStatus().getQueueItemById(existingId) != null) {
                client.queueJumpToItem(existingId, item.at, null)
                        .setResultCallback(result -> loaded(request,
                                result.getStatus().isSuccess()));
                return;
            }
            if (attempt == 0 && wantPlay && !after().isEmpty()) {
                client.queueLoad(new MediaQueueItem[]{item.item()},
                                0, MediaStatus.REPEAT_MODE_REPEAT_OFF, item.at, null)
                        .setResultCallback(result -> loaded(request,
                                result.getStatus().isSuccess()));
                return;
            }
            MediaLoadRequestData loadRequest = new MediaLoadRequestData.Builder()
                    .setMediaInfo(item.info)
                    .setCurrentTime(item.at)
                    .setAutoplay(wantPlay)
                    .build();
            client.load(loadRequest).setResultCallback(result ->
                    loaded(request, result.getStatus().isSuccess()));
        } catch (Exception ignored) {
            fail(request, false);
        }
    }

    /**
     * Ignores stale results and loads already completed. A failure result is tolerated when the
     * receiver nevertheless plays or pauses our item.
     */
    void loaded(int request, boolean success) {
        if (!valid(request) || !waiting) return;
        if (!success && (!belongs() || !client.isPlaying() && !client.isPaused())) {
            fail(request, false);
            return;
        }
        waiting = false;
        sendNotes();
        if (!wantPlay) client.pause();
        // A seek made during loading is applied now that the receiver holds the item.
        if (seekPending >= 0) {
            int target = seekPending;
            seekPending = -1;
            seek(target);
        }
        onStatusUpdated();
        // If no status has shown the item started after 800 ms, a fresh status is requested.
        player.h.postDelayed(() -> {
            if (!valid(request) || started) return;
            try {
                client.requestStatus();
            } catch (Exception ignored) {}
        }, 800L);
    }

    /**
     * True only while this output expects an item and the receiver's current content matches the
     * expected id and uri according to CastPolicy.belongs.
     */
    boolean belongs() {
        if (!active() || suspended || expected.isEmpty() || uri.isEmpty()) return false;
        MediaInfo info = client.getMediaInfo();
        return info != null && CastPolicy.belongs(expected, info.getContentId(), uri);
    }

    /**
     * Receiver position in milliseconds only once our item has started and nothing is pending;
     * otherwise, and for values outside the int range, the fallback.
     */
    int position(int fallback) {
        if (waiting || halted || !started || !belongs()) return fallback;
        long value = client.getApproximateStreamPosition();
        return value < 0 || value >= Integer.MAX_VALUE ? fallback : (int) value;
    }

    /**
     * Permanent failures get delay -1 (no retry); others get CastPolicy.delay for the current
     * attempt, and attempt increases.
     */
    void fail(int request, boolean permanent) {
        if (!valid(request) || halted) return;
        // The restart position is captured before invalidate, and the local expected holds the new
        // token.
        int restart = player.pos;
        int delay = permanent ? -1 : CastPolicy.delay(attempt++);
        invalidate();
        int expected = version;
        // If the user did not want playback, the output stops instead of retrying.
        if (!wantPlay) {
            hold("cast");
            return;
        }
        // waiting stays true during the retry delay so status updates and toggles do not act on
        // the receiver.
        waiting = true;
        try {
            if (client.isPlaying() || client.isBuffering()) client.pause();
        } catch (Exception ignored) {}
        Player.playing = false;
        player.loading = true;
        player.problem = "castretry";
        player.publish();
        // A non-negative delay retries through begin with uri cleared; a negative one either stops
        // (repeat 2, or CastPolicy.skip refuses after counting the failure) or advances after 850
        // ms. The failures count resets once a track plays.
        if (delay >= 0) {
            player.h.postDelayed(() -> {
                if (valid(expected) && wantPlay) {
                    uri = "";
                    begin(expected, restart, null, 0);
                } else if (valid(expected)) hold("cast");
            }, delay);
        } else if (player.repeat == 2
                || !CastPolicy.skip(player.radio, player.idx, player.queue.length(),
                ++player.failures)) {
            hold("cast");
        } else {
            player.h.postDelayed(() -> {
                if (!valid(expected)) return;
                if (wantPlay) player.advance();
                else hold("cast");
            }, 850L);
        }
    }

    /**
     * A halted output resumes through a full reload. While suspended or loading, only the intent
     * is recorded, and loaded or attach apply it.
     */
    void toggle(boolean playAfter) {
        if (!active()) return;
        if (halted) {
            if (playAfter) player.load(player.idx, player.pos);
            return;
        }
        wantPlay = playAfter;
        pausedWhileLoading = !playAfter;
        if (suspended || waiting) {
            player.loading = playAfter;
            Player.playing = false;
            player.publish();
            return;
        }
        try {
            if (playAfter) client.play(); else client.pause();
        } catch (Exception ignored) {
            fail(version, false);
        }
    }

    void seek(int milliseconds) {
        int target = Math.max(0, milliseconds);
        // The target is clamped to the known duration, e.g. seconds=200 and a request for 250000
        // gives 200000.
        if (player.seconds > 0) target = Math.min(target, player.seconds * 1000);
        // Not ready: the target is kept in pos and seekPending for the next load.
        if (halted || suspended || waiting) {
            player.pos = target;
            seekPending = target;
            return;
        }
        try {
            if (belongs()) client.seek(target);
        } catch (Exception ignored) {}
    }

    /**
     * True when a prepared item still fits the row delta places after idx (same id and same "at"
     * offset) and preloading is allowed.
     */
    boolean matches(Prepared item, int delta) {
        if (item == null || player.repeat == 2
                || !player.settings.optBoolean("preload", true)) return false;
        JSONObject row = player.queue.optJSONObject(player.idx + delta);
        if (row == null || !item.id.equals(row.optString("id"))
                || row.optInt("at") != item.at) return false;
        return true;
    }

    /**
     * Receiver queue item id whose content id equals the item's URL, or 0 when the item is absent
     * or there is no status.
     */
    int findId(Prepared item) {
        if (!active() || item == null) return 0;
        MediaStatus status = client.getMediaStatus();
        if (status == null) return 0;
        for (MediaQueueItem queued : status.getQueueItems()) {
            if (queued.getMedia() != null && item.url.equals(queued.getMedia().getContentId())) {
                return queued.getItemId();
            }
        }
        return 0;
    }

    /**
     * Removes a preloaded item from the receiver queue, but never the track the player is on.
     */
    void remove(Prepared item) {
        try {
            int id = findId(item);
            if (id > 0 && !item.id.equals(player.id)) client.queueRemoveItem(id, null);
        } catch (Exception ignored) {}
    }

    /**
     * Forgets preload bookkeeping without touching the receiver's queue; the sequence bump orphans
     * existing Plans.
     */
    void replaceQueue() {
        sequence++;
        next = null;
        following = null;
        queuedId = 0;
        prepared = false;
    }

    /**
     * Reconciles preloads after a queue edit. Nothing changes when next still matches and is sent,
     * and following either matches or is not needed because the queue ends.
     */
    void queueChanged() {
        if (!active() || halted || suspended) return;
        sendNotes();
        boolean alreadyQueued = matches(next, 1);
        if (alreadyQueued && "sent".equals(phase(1))
                && (matches(following, 2)
                || following == null && player.idx + 2 >= player.queue.length())) return;

        // Otherwise following is removed from the receiver, and next is removed too unless it
        // still matches; then prepared is cleared so warm can plan again.
        sequence++;
        prepared = false;
        if (following != null) {
            remove(following);
            following = null;
        }
        if (!alreadyQueued) {
            remove(next);
            next = null;
            queuedId = 0;
        }
        if (!waiting) warm();
    }

    /**
     * Starts preloading once per track, after our item is playing; plan 1 reuses next if it still
     * matches, and plan 2 starts when plan 1 is sent.
     */
    void warm() {
        if (prepared || !started || !active() || suspended || waiting
                || halted || !belongs()) return;
        String id = after();
        if (id.isEmpty() || local(id)) return;
        prepared = true;
        sequence++;
        if (!matches(next, 1)) next = null;
        if (!matches(following, 2)) following = null;
        plan(1, next);
    }

    /**
     * A new Plan replaces the slot, which makes the older one's current() false.
     */
    void plan(int delta, Prepared reuse) {
        JSONObject row = player.queue.optJSONObject(player.idx + delta);
        if (row == null || local(row.optString("id"))) return;
        plans[delta] = new Plan(delta, row);
        plans[delta].start(reuse);
    }

    /**
     * Fails a track stuck buffering: with bufferingAt=10000 and a clock of 31001, 21001 exceeds
     * START_TIMEOUT.
     */
    void check() {
        if (!active() || suspended || waiting || halted || bufferingAt <= 0
                || SystemClock.elapsedRealtime() - bufferingAt <= START_TIMEOUT) return;
        fail(version, false);
    }

    /**
     * Receiver status callback, also called directly to re-read state.
     */
    @Override
    public void onStatusUpdated() {
        if (suspended || waiting || halted || !active() || expected.isEmpty()) return;
        MediaInfo current = client.getMediaInfo();
        int state = client.getPlayerState();
        boolean changed = false;
        // The receiver is on another item. If it is not idle and that item is next (by
        // CastPolicy.adopt) or following, the receiver advanced by itself and the player follows;
        // any other foreign item is ignored.
        if (current != null && !belongs()) {
            if (state != MediaStatus.PLAYER_STATE_IDLE) {
                boolean advanced = next != null && CastPolicy.adopt(next.url,
                        current.getContentId(), next.id, after());
                if (!advanced && (!matches(following, 2)
                        || !following.url.equals(current.getContentId()))) return;
                Prepared adopted = advanced ? next : following;
                Prepared saved = advanced ? following : null;
                invalidate();
                next = saved;
                // Advancing by one keeps following as the new next; advancing by two drops both.
                player.idx += advanced ? 1 : 2;
                JSONObject row = player.queue.optJSONObject(player.idx);
                // The adopted row's start offset is cleared, and its title, artist and length are
                // copied into the player.
                row.remove("at");
                uri = adopted.url;
                expected = adopted.id;
                player.id = adopted.id;
                player.artist = row.optString("user");
                Player.title = row.optString("title");
                player.seconds = row.optInt("sec");
                player.pos = adopted.at;
                wantPlay = true;
                attempt = 0;
                changed = true;
            } else return;
        }

        // Idle state. A finished idle is acted on after a grace delay, only if it is still
        // finished: repeat 2 replays, the end of a non-radio queue without repeat 1 reloads the
        // first position paused, and anything else advances.
        if (state == MediaStatus.PLAYER_STATE_IDLE) {
            int reason = client.getIdleReason();
            if (reason == MediaStatus.IDLE_REASON_FINISHED && started) {
                int request = version;
                player.h.postDelayed(() -> {
                    if (!valid(request) || client.getPlayerState()
                            != MediaStatus.PLAYER_STATE_IDLE
                            || client.getIdleReason() != MediaStatus.IDLE_REASON_FINISHED) return;
                    player.loading = false;
                    Player.playing = false;
                    if (player.repeat == 2) {
                        player.load(player.idx, 0);
                    } else if (!player.radio
                            && player.idx + 1 >= player.queue.length()
                            && player.repeat != 1) {
                        player.pos = 0;
                        play(0, false);
                    } else {
                        player.advance();
                    }
                }, next == null ? IDLE_COMPLETE_GRACE : IDLE_FALLBACK_GRACE);
            } else if (reason == MediaStatus.IDLE_REASON_ERROR) {
                // Receiver errors go through the normal retry path.
                fail(version, false);
            } else if (started && !client.isLoadingNextItem()
                    && reason == MediaStatus.IDLE_REASON_CANCELED) {
                // A cancel that is not a move to the next queued item is treated as a stop.
                Player.playing = false;
                player.loading = false;
                wantPlay = false;
                player.publish();
            }
            return;
        }
        if (current == null || !belongs()) return;
        if (client.isPlaying() || client.isPaused()) {
            // The receiver autoplayed although the user paused during loading, so it is paused
            // again and the next status is awaited.
            if (client.isPlaying() && pausedWhileLoading && !wantPlay) {
                client.pause();
                return;
            }
            // Our item is playing or paused: errors clear, the intent follows the receiver, and
            // the duration is synced in whole seconds.
            started = true;
            attempt = 0;
            bufferingAt = 0;
            player.problem = "";
            player.failed = false;
            Player.playing = client.isPlaying();
            player.loading = false;
            wantPlay = Player.playing;
            pausedWhileLoading = false;
            if (Player.playing) player.failures = 0;
            // Only durations that fit an int are copied, e.g. 215400 ms becomes 215 seconds.
            long duration = client.getStreamDuration();
            if (duration > 0 && duration < Integer.MAX_VALUE) {
                player.seconds = (int) (duration / 1000);
            }
            if (changed) sendNotes();
            warm();
        } else if (client.isBuffering() || client.isLoadingNextItem()) {
            // Only the first buffering status sets the timestamp, so check measures the whole
            // stretch.
            if (bufferingAt == 0) bufferingAt = SystemClock.elapsedRealtime();
            Player.playing = false;
            player.loading = wantPlay;
        } else return;
        player.publish();
    }

    /**
     * Reacts only when the ended session is the one attached, then reports "castlost" if a track
     * was loaded.
     */
    void restore(CastSession ended) {
        if (!active() || ended != session) return;
        detach();
        if (!player.id.isEmpty()) player.manual("castlost");
    }

    @Override
    public void onSessionStarted(CastSession value, String id) { attach(value); }
    @Override
    public void onSessionResumed(CastSession value, boolean wasSuspended) { attach(value); }
    @Override
    public void onSessionEnded(CastSession value, int error) { restore(value); }
    @Override
    public void onSessionResumeFailed(CastSession value, int error) { restore(value); }
    /**
     * Waits for a suspended session: the player shows "castwait", and after ASSIST_TIMEOUT the
     * output reattaches if the manager has a connected session, else marks "castlost". Any
     * invalidate in the meantime cancels the check.
     */
    @Override
    public void onSessionSuspended(CastSession value, int reason) {
        if (!active() || suspended || value != session) return;
        suspended = true;
        invalidate();
        int request = version;
        if (!player.id.isEmpty()) {
            player.problem = "castwait";
            Player.playing = false;
            player.loading = wantPlay;
            player.publish();
        }
        player.h.postDelayed(() -> {
            if (request != version || !suspended) return;
            try {
                CastSession current = manager.getCurrentCastSession();
                if (current != null && current.isConnected()) {
                    attach(current);
                    return;
                }
            } catch (Exception ignored) {}
            if (!player.id.isEmpty()) {
                player.loading = false;
                Player.playing = false;
                player.failed = true;
                player.problem = "castlost";
                player.publish();
            }
        }, ASSIST_TIMEOUT);
    }
    @Override
    public void onSessionEnding(CastSession value) {}
    @Override
    public void onSessionResuming(CastSession value, String id) {}
    @Override
    public void onSessionStartFailed(CastSession value, int error) {}
    @Override
    public void onSessionStarting(CastSession value) {}

    /**
     * One preload of the row delta places ahead, resolved and appended to the receiver queue.
     * state goes preparing, then possibly backoff and retrying, and ends in sent, failed or
     * unavailable. key and seq snapshot version and sequence at creation.
     */
    final class Plan {
        final int delta;
        final String id;
        final int at;
        final int key;
        final int seq;
        String state = "preparing";
        int round;
        int appending;

        Plan(int delta, JSONObject row) {
            key = version;
            seq = sequence;
            this.delta = delta;
            id = row.optString("id");
            at = row.optInt("at");
        }

        boolean matchesRow() {
            JSONObject row = player.queue.optJSONObject(player.idx + delta);
            return seq == sequence && row != null && id.equals(row.optString("id"))
                    && row.optInt("at") == at;
        }

        /**
         * Still this slot's plan, with a valid token, an unchanged row, our item on the receiver,
         * no load in progress, and preloading allowed.
         */
        boolean current() {
            return plans[delta] == this && CastOutput.this.valid(key) && matchesRow()
                    && belongs() && !halted && !waiting
                    && player.repeat != 2
                    && player.settings.optBoolean("preload", true);
        }

        /**
         * Each try bumps round, so results of earlier tries are ignored.
         */
        void start(Prepared reuse) {
            if (!current()) return;
            int request = ++round;
            state = request == 1 ? "preparing" : "retrying";
            // A prepared item skips resolution and goes straight to append.
            if (reuse != null) {
                append(reuse, request);
                return;
            }
            try {
                JSONObject row = card(player.idx + delta);
                CastArtwork artwork = poster;
                resolver.execute(() -> {
                    try {
                        if (key != CastOutput.this.version) return;
                        Prepared loaded = resolve(row, at, artwork, request > 1);
                        player.h.post(() -> append(loaded, request));
                    } catch (Exception exception) {
                        player.h.post(() -> failed(request,
                                exception instanceof FileNotFoundException));
                    }
                });
                // A 30 s watchdog fails the try if append never began while it is still in flight.
                player.h.postDelayed(() -> {
                    if (request == round && appending != request && current()
                            && inFlight()) failed(request, false);
                }, 30000L);
            } catch (Exception ignored) {
                failed(request, false);
            }
        }

        boolean inFlight() {
            return state.equals("preparing") || state.equals("retrying");
        }

        /**
         * Ignores stale rounds. A permanent failure ends as "unavailable"; a failed second round
         * ends as "failed", which retryPlan can restart.
         */
        void failed(int request, boolean permanent) {
            if (request != round || !current() || !inFlight()) return;
            if (permanent) {
                state = "unavailable";
                return;
            }
            if (request >= 2) {
                state = "failed";
                return;
            }
            // A first failure backs off 3 s, then retries, reusing the slot's prepared item if one
            // is set.
            state = "backoff";
            player.h.postDelayed(() -> {
                if (!current() || request != round || !state.equals("backoff")) return;
                start(delta == 1 ? next : following);
            }, 3000L);
        }

        /**
         * Marks the plan sent; for slot 1 it records the receiver queue id and starts planning
         * slot 2.
         */
        void sent(Prepared completed) {
            if (!inFlight() || !current()) return;
            state = "sent";
            if (delta != 1) return;
            queuedId = findId(completed);
            plan(2, following);
        }

        /**
         * Stores the item in next or following before appending, so play can jump to it. If the
         * receiver already holds the URL, it is sent at once.
         */
        void append(final Prepared completed, final int request) {
            if (request != round || !current() || !inFlight() || !matches(completed, delta)) return;
            appending = request;
            if (delta == 1) next = completed; else following = completed;
            try {
                int existing = findId(completed);
                if (existing > 0) {
                    sent(completed);
                    return;
                }
                // The client at send time; a late result removes the appended item only if that
                // client is still attached and neither slot still matches it.
                final RemoteMediaClient previous = client;
                client.queueAppendItem(completed.item(), null)
                        .setResultCallback(result -> {
                            if (!current()) {
                                if (previous == client && !suspended && !waiting
                                        && belongs() && !matches(completed, 1)
                                        && !matches(completed, 2)) remove(completed);
                                return;
                            }
                            if (request != round || !inFlight()) return;
                            // A failure result is ignored when the item shows up in the queue
                            // anyway.
                            if (!result.getStatus().isSuccess() && findId(completed) <= 0) {
                                failed(request, false);
                                return;
                            }
                            sent(completed);
                        });
                // If no result arrives within 16 s, the queue itself decides whether the append
                // succeeded.
                player.h.postDelayed(() -> {
                    if (request != round || !current() || !inFlight()) return;
                    if (findId(completed) > 0) sent(completed);
                    else failed(request, false);
                }, 16000L);
            } catch (Exception ignored) {
                failed(request, false);
            }
        }
    }
}
