/*
 * Runs playback of a JSON queue of tracks as a foreground Android service, resolving each track id
 * to a stored path, an offline file or a remote stream URL and playing it through MediaPlayer.
 * Commands arrive as intents in onStartCommand or as MediaSession callbacks, and most of them end
 * in load(), which calls clear() to bump the ver counter so that late callbacks from earlier loads
 * see a mismatch and drop out. Up to two following tracks are prepared ahead in Slot objects held
 * in first and second, so takeWarm can hand over a ready player instead of loading, and prefetch
 * can crossfade into first. A main-looper ticker refreshes position and status, watches for
 * stalled buffering and drives preloading. Network lookups and loudness analysis run on background
 * threads and post their results back through h.
 */
package com.quadanex.covery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Equalizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player extends Service {
	/**
	 * Static copies of the running instance's state for readers outside it; status holds the JSON
	 * snapshot built by state(), or "{}" when no track is set.
	 */
	static volatile boolean alive, playing = false;
	static volatile String status = "{}", title = "Covery";
	/**
	 * Set in onCreate and cleared in onDestroy, so leave() can reach the live instance.
	 */
	static Player running;
	String owner = "", logged = "", problem = "";
	SharedPreferences ownerPrefs() {return Accounts.prefs(this, owner);}
	/**
	 * True only while the owner captured at creation or load still equals the current account id;
	 * load() and carPlay() do nothing otherwise.
	 */
	boolean authorized() {return !owner.isEmpty() && owner.equals(Accounts.id(this));}
	/**
	 * Stops the live instance, deactivates its session and forgets its owner, then resets the
	 * shared static state and the widget even when no instance is running.
	 */
	static void leave(Context c) {
		if (running != null) {
			running.halt();
			running.session.setMetadata(null);
			running.session.setActive(false);
			running.owner = "";
		}
		CarLibrary.release();
		CastNotes.data = new JSONObject();
		CastNotes.displayed.clear();
		title = "Covery"; status = "{}"; playing = false;
		Widget.update(c, title, false);
	}
	/**
	 * idx indexes queue; pos is the position in ms; ver is the load generation bumped by clear();
	 * repeat 2 replays the current track and repeat 1 wraps past the end, as completion() shows;
	 * failures counts consecutive failed tracks for fail().
	 */
	int idx, pos, seconds, repeat, ver, preset = -1, retries, failures, revision, reused;
	boolean loading, radio, failed, waiting, resume, mixing, buffering;
	/**
	 * stalledSince is the elapsed-realtime of the last seen progress or buffering start; until is
	 * the wall-clock time the sleep timer fires, or 0; savedAt is when the bookmark was last
	 * written.
	 */
	long stalledSince, until, savedAt;
	String sid = "", carName = "", source = "";
	Future<?> task;
	float gain = 1f;
	final ExecutorService scan = Executors.newSingleThreadExecutor();
	AudioFocusRequest focus;
	MediaPlayer mp;
	AudioManager audio;
	Equalizer eq; DynamicsProcessing compressor;
	MediaSession session;
	Handler h = new Handler(Looper.getMainLooper());
	Connection network;
	CastOutput cast;
	boolean ready;
	String id = "", artist = "";
	JSONArray queue = new JSONArray();
	/**
	 * nap is the sleep-timer action; ticker reschedules itself for as long as the handler keeps
	 * it.
	 */
	Runnable nap = () -> {until = 0; pause();}, ticker = new Runnable() {
		@Override public void run() {
			state(); checkBuffer(); cast.check(); prefetch();
			// Ticks every 90 ms while a crossfade runs so the volume ramp stays smooth, and every
			// 650 ms otherwise.
			h.postDelayed(this, mixing ? 90 : 650);
		}
	};
	BroadcastReceiver unplug = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { pause(); } };

	/**
	 * When the policy check passes, the current track is reloaded at pos; otherwise, while the
	 * service lives and nothing is cast, the preloaded slots are rechecked against the current
	 * network rules.
	 */
	void networkChanged() {
		if (PlaybackPolicy.canResume(waiting, network.online(), alive, cast.active()))
			load(idx, pos);
		else if (alive && !cast.active()) reconcileWarm();
	}

	/**
	 * Drops the player, marks the state offline, releases audio focus and rechecks after 2.5 s,
	 * but only if no other load has bumped ver and the service is still waiting.
	 */
	void waitNetwork() {
		clear(); waiting = true; loading = true; problem = "offline"; failed = false; publish();
		audio.abandonAudioFocusRequest(focus);
		int wait = ver;
		h.postDelayed(() -> {
			if (wait == ver && waiting) networkChanged();
		}, 2500);
	}

	/**
	 * Stops and marks a failure with the given reason without scheduling any retry, so playback
	 * resumes only on a later command.
	 */
	void manual(String reason) {
		clear(); failed = true; problem = reason;
		audio.abandonAudioFocusRequest(focus); publish();
	}

	/**
	 * Recovers only https sources that have been buffering for more than 12 s while meant to play;
	 * state() refreshes stalledSince whenever the position moves more than 250 ms, so a stream
	 * that keeps advancing never trips this.
	 */
	void checkBuffer() {
		if (buffering && playing && ready && !cast.active() && source.startsWith("https:")
				&& SystemClock.elapsedRealtime() - stalledSince > 12000) recover();
	}

	/**
	 * Slot players get this listener too, but events from any player other than the current mp are
	 * ignored until a slot's player has been moved into mp.
	 */
	void info(MediaPlayer item) {
		item.setOnInfoListener((p, what, arg) -> {
			if (p != mp) return false;
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {buffering = true; stalledSince = SystemClock.elapsedRealtime();}
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) buffering = false;
			return false;
		});
	}

	/**
	 * first and second are preloads for queue positions idx+1 and idx+2; joining is a slot chosen
	 * by takeWarm that is still preparing and becomes mp once ready.
	 */
	Slot first, second, joining;

	/**
	 * Always resets gain to 1 first; the analyzed gain is applied on the main thread only if the
	 * same load is still current and ready, no crossfade has taken over the volume, and normalize
	 * is still on.
	 */
	void level() {
		if (task != null) task.cancel(true);
		gain = 1; if (!ready || mp == null) return;
		mp.setVolume(1, 1);
		if (!settings.optBoolean("normalize") || source.isEmpty()) return;
		int wait = ver; String url = source;
		task = scan.submit(() -> {
			float next = Level.analyze(Player.this, url);
			h.post(() -> {
				if (wait != ver || !ready || mixing || !settings.optBoolean("normalize")) return;
				gain = next; mp.setVolume(gain, gain);
			});
		});
	}

	/**
	 * Copies the "at" resume offsets of the current queue onto the items with the same id in next;
	 * with currentOnly, the live position is carried as well, so a current track "abc" at pos
	 * 42000 gets at=42000 in the new queue. state() runs first so pos is fresh.
	 */
	void capture(JSONArray next, boolean currentOnly) throws JSONException {
		if (id.isEmpty()) return;
		state();
		HashMap<String, Integer> found = new HashMap<>();
		for (int i = 0; i < queue.length(); i++) {
			JSONObject old = queue.getJSONObject(i);
			if (old.optInt("at") > 0) found.put(old.getString("id"), old.optInt("at"));
		}
		if (currentOnly) found.put(id, pos);
		for (int i = 0; i < next.length(); i++) {
			JSONObject item = next.getJSONObject(i);
			String key = item.getString("id");
			if (found.containsKey(key)) item.put("at", found.get(key));
		}
	}

	/**
	 * Lists at most the two items after idx with their preload phase, stopping at the queue end
	 * without wrapping.
	 */
	JSONArray upcoming() throws JSONException {
		JSONArray out = new JSONArray();
		for (int offset = 1; offset <= 2; offset++) {
			JSONObject item = queue.optJSONObject(idx + offset); if (item == null) break;
			out.put(new JSONObject().put("id", item.optString("id")).put("phase", phase(offset, item)));
		}
		return out;
	}

	/**
	 * Reads the whole body into one string with line breaks dropped and gives up with IOException
	 * past 2,500,000 characters; for a 404 or 410, HttpURLConnection throws FileNotFoundException,
	 * which callers treat as a missing track.
	 */
	static JSONObject fetch(String path) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("https://api.audius.co/v1/" + path).openConnection();
		http.setConnectTimeout(12000); http.setReadTimeout(18000);
		try (BufferedReader out = new BufferedReader(new InputStreamReader(
				http.getInputStream(), "UTF-8"))) {
			StringBuilder text = new StringBuilder(); String row;
			while ((row = out.readLine()) != null) {
				text.append(row);
				if (text.length() > 2_500_000) throw new IOException();
			}
			return new JSONObject(text.toString());
		} finally {http.disconnect();}
	}

	/**
	 * Runs on each tick: it starts the first slot, retries it when due and waits for it to be
	 * ready; only then does it start the second slot, which is never done during a crossfade, and
	 * finally handles the fade.
	 */
	void prefetch() {
		if (!playing || !ready || buffering || cast.active() || !settings.optBoolean("preload", true)
				|| repeat == 2 || idx + 1 >= queue.length()) return;
		try {
			if (first == null) {
				JSONObject next = queue.getJSONObject(idx + 1);
				if (allowedSlot(1, next)) (first = new Slot(next)).start();
				return;
			}
			if (first.aborted) {retryDue(first); return;}
			if (!first.ready) return;
			if (idx + 2 < queue.length() && !mixing) {
				JSONObject next = queue.getJSONObject(idx + 2);
				if (second == null && allowedSlot(2, next)) (second = new Slot(next)).start();
				else if (second != null) retryDue(second);
			}
			// Crossfade into the prepared next track; skipped while normalizing or when it resumes at an offset.
			if (first.at != 0 || settings.optBoolean("normalize")) return;
			// The fade lasts at most 12 s and at most half of either track. With fade 8, a 200 s
			// current track and a 180 s next track, mix = min(100000, 90000, 8000) = 8000 ms.
			int fade = settings.optInt("fade");
			if (fade <= 0) return;
			MediaPlayer next = first.sound;
			int left = mp.getDuration() - mp.getCurrentPosition();
			int mix = Math.min(Math.min(mp.getDuration() / 2, next.getDuration() / 2),
					Math.min(12, fade) * 1000);
			// Mixing starts on the first tick with no more than mix ms left; the next player
			// starts silent and is then raised. With 4000 ms left of 8000, ramp = 0.5, so the old
			// player plays at gain*0.5 and the next at 0.5.
			if (mix <= 0 || left > mix || left <= 0) return;
			if (!mixing) {next.setVolume(0, 0); next.start(); mixing = true;}
			float ramp = 1 - left / (float) mix;
			mp.setVolume(gain * (1 - ramp), gain * (1 - ramp));
			next.setVolume(ramp, ramp);
		} catch (Exception e) {Slot failed = first; if (failed != null) failed.discard();}
	}

	/**
	 * Puts the current player back to its normalized gain and ends the crossfade; the slot players
	 * are left untouched.
	 */
	void restoreMix() {
		if (mixing && mp != null) try {mp.setVolume(gain, gain);} catch (Exception ignored) {}
		mixing = false;
	}
	void dropWarm() {
		if (first != null) first.stop();
		if (second != null) second.stop();
		first = second = null; restoreMix();
	}

	/**
	 * Offsets wrap like load: with 5 items, -1 becomes 4 and 5 becomes 0. The warm slot is refused
	 * when it is aborted or when a nonzero requested start differs from the slot's own offset.
	 */
	boolean takeWarm(int offset, int start) {
		if (cast.active() || first == null || !settings.optBoolean("preload", true) || queue.length() == 0) return false;
		int index = (offset + queue.length()) % queue.length();
		JSONObject item = queue.optJSONObject(index);
		Slot picked = first.matches(item) ? first : second != null && second.matches(item) ? second : null;
		if (picked == null || picked.aborted || (start > 0 && start != picked.at)) return false;
		Slot nextSlot = null;
		if (picked == first && second != null && second.matches(queue.optJSONObject(index + 1)))
			nextSlot = second;
		// Slots are detached from first and second before clear(), because clear() calls
		// dropWarm(), which would otherwise release the player being handed over; a matching
		// second moves up to first.
		if (picked == first) {first = null; if (nextSlot != null) second = null;} else second = null;
		clear(); idx = index; joining = picked; first = nextSlot;
		id = picked.key; title = item.optString("title"); artist = item.optString("user");
		seconds = item.optInt("sec"); item.remove("at"); gain = 1;
		pos = picked.at; source = ""; loading = true; failed = false;
		// An unready slot gets 12 s; if it is still joining by then, its discard() falls back to a
		// full load at the same offset.
		if (picked.ready) acceptPrepared();
		else {
			publish();
			Slot wait = picked;
			h.postDelayed(() -> {if (joining == wait) wait.discard();}, 12_000);
		}
		return true;
	}

	/**
	 * Moves the slot's player into mp and nulls slot.sound so that stopping the slot later cannot
	 * release mp; the listeners are then rebound to the new ver.
	 */
	void acceptPrepared() {
		if (joining == null || !joining.ready || joining.aborted) return;
		Slot item = joining; joining = null;
		mp = item.sound; item.sound = null; source = item.url; reused++;
		int wait = ver;
		try {
			mp.setOnPreparedListener(null); mp.setOnSeekCompleteListener(null);
			mp.setOnCompletionListener(done -> completion(wait));
			mp.setOnErrorListener((p, what, arg) -> {if (wait == ver) recover(); return true;});
			if (mp.getDuration() > 0) seconds = mp.getDuration() / 1000;
			loading = false; ready = true; failed = false;
			setEq(); level(); startMusic();
		} catch (Exception e) {fail();}
	}

	/**
	 * After the last track with no repeat, playback pauses and seeks to 0; repeat 1 relies on
	 * load() wrapping idx+1 back to 0.
	 */
	void completion(int wait) {
		if (wait != ver) return;
		if (radio) advance();
		else if (repeat == 2) load(idx, 0);
		else if (idx + 1 < queue.length() || repeat == 1) load(idx + 1, 0);
		else {pause(); seek(0);}
	}

	/**
	 * A delay of -1 waits for the network and -2 gives up until the user retries. load() resets
	 * retries to 0, so the delayed task restores the incremented count after reloading, which lets
	 * the policy see repeated attempts.
	 */
	void recover() {
		int delay = PlaybackPolicy.next(network.online(), retries);
		if (delay == PlaybackPolicy.WAIT) {waitNetwork(); return;}
		if (delay == PlaybackPolicy.MANUAL) {manual("network"); return;}
		int resumeAt = pos, next = ++retries;
		clear(); loading = true; problem = "retry"; publish();
		int wait = ver;
		h.postDelayed(() -> {if (wait == ver && alive) {load(idx, resumeAt); retries = next;}}, delay);
	}

	/**
	 * Lets bound clients fetch the media session token.
	 */
	class Local extends Binder { MediaSession.Token token() {return session.getSessionToken();} }
	@Override public IBinder onBind(Intent i) {return new Local();}

	/**
	 * Reads the saved "car" groups from the owner's preferences; a search matches when the query
	 * contains a group name, ignoring case, and a media id matches "group" plus the index. The
	 * first match is sent back to this service as a "load" intent, and any parse failure is
	 * ignored.
	 */
	void carPlay(String token, boolean search) {
		if (!authorized()) return;
		try {
			JSONArray groups = new JSONArray(ownerPrefs().getString("car", "[]"));
			for (int i = 0; i < groups.length(); i++) {
				JSONObject group = groups.getJSONObject(i);
				if (!(search ? token.toLowerCase(Locale.ROOT).contains(
						group.getString("name").toLowerCase(Locale.ROOT)) : ("group" + i).equals(token))) continue;
				startForegroundService(new Intent(this, Player.class)
						.setAction("load").putExtra("value", group.toString())); return;
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Clears the saved bookmark, cancels the sleep timer, reports a stopped state and ends the
	 * service.
	 */
	void halt() {
		if (cast.active()) cast.disconnect();
		ownerPrefs().edit().remove("bookmark").apply(); clear();
		queue = new JSONArray(); id = ""; status = "{}"; title = "Covery";
		h.removeCallbacks(nap); until = 0; audio.abandonAudioFocusRequest(focus);
		session.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0, 0).build());
		stopForeground(true); Widget.update(this, title, false); stopSelf();
	}
	@Override public void onCreate() {
		// The service's owner is fixed to the account active at creation; a later "load" from
		// another account replaces it in onStartCommand.
		super.onCreate(); alive = true; owner = Accounts.id(this); running = this;
		getSystemService(NotificationManager.class).createNotificationChannel(
				new NotificationChannel("play", "Covery", NotificationManager.IMPORTANCE_LOW));
		audio = getSystemService(AudioManager.class);
		focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setOnAudioFocusChangeListener(change -> {
					if (change == AudioManager.AUDIOFOCUS_GAIN) {if (resume) startMusic();}
					else {
						// Computed before pause() because pause() clears both playing and resume;
						// only a transient loss while playing sets resume, so a regain restarts
						// music only in that case.
						boolean again = playing && change != AudioManager.AUDIOFOCUS_LOSS;
						pause(); resume = again;
					}
				}).build();
		session = new MediaSession(this, "Covery");
		session.setSessionActivity(Widget.open(this));
		session.setCallback(new MediaSession.Callback() {
			@Override public void onPlayFromMediaId(String value, Bundle extras) {carPlay(value, false);}
			@Override public void onPlayFromSearch(String query, Bundle extras) {carPlay(query, true);}
			// Plays on the cast device if one is active, otherwise starts the first car group when
			// the queue is empty, otherwise resumes a ready player or reloads at the saved
			// position.
			@Override public void onPlay() {
				if (cast.active() && !id.isEmpty()) cast.toggle(true);
				else if (queue.length() == 0) carPlay("group0", false);
				else if (ready) startMusic(); else load(idx, pos);
			}
			@Override public void onPause() {if (queue.length() > 0) pause();}
			@Override public void onSkipToNext() {advance();}
			@Override public void onSkipToPrevious() {load(idx - 1, 0);}
			@Override public void onSeekTo(long where) {seek((int) where);}
			@Override public void onStop() {halt();}
		});
		session.setActive(true);
		IntentFilter becoming = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// The not-exported flag is passed only on API 33 and later.
		if (Build.VERSION.SDK_INT >= 33) registerReceiver(unplug, becoming, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(unplug, becoming);
		network = new Connection(this, h, this::networkChanged);
		cast = new CastOutput(this); h.post(ticker);
	}
	/**
	 * Options from the last "load" or "effects" command: normalize, preload (default true), fade,
	 * unmeteredOnly, level, manual and bands.
	 */
	JSONObject settings = new JSONObject();

	/**
	 * The next track may preload on any network unless unmeteredOnly is set; the track after it
	 * needs an unmetered network, a stored preference entry or an offline file.
	 */
	boolean allowedSlot(int offset, JSONObject item) {
		return item != null && ((offset == 1 && !settings.optBoolean("unmeteredOnly"))
				|| network.unmetered() || ownerPrefs().contains(item.optString("id"))
				|| OfflineAudio.path(this, item.optString("id")) != null);
	}

	/**
	 * After a queue or settings change, re-pairs the existing slots with the new idx+1 and idx+2,
	 * allowing swaps, so a track moved from idx+2 to idx+1 keeps its prepared player as first.
	 */
	void reconcileWarm() {
		if (repeat == 2 || !settings.optBoolean("preload", true)) {dropWarm(); return;}
		if (first == null && second == null) return;
		JSONObject one = queue.optJSONObject(idx + 1), two = queue.optJSONObject(idx + 2);
		Slot oldOne = first, oldTwo = second;
		first = oldOne != null && oldOne.matches(one) ? oldOne
				: oldTwo != null && oldTwo.matches(one) ? oldTwo : null;
		Slot newSecond = oldTwo != null && oldTwo.matches(two) ? oldTwo
				: oldOne != null && oldOne.matches(two) ? oldOne : null;
		// Remote slots that the network rules no longer allow are dropped.
		if (first != null && first.remote && !allowedSlot(1, one)) first = null;
		if (newSecond != null && (newSecond == first || (newSecond.remote && !allowedSlot(2, two)))) newSecond = null;
		// A crossfade into a slot that is no longer first is undone, and that already-audible slot
		// is not kept as second.
		if (mixing && oldOne != first) {restoreMix(); if (oldOne == newSecond) newSecond = null;}
		second = newSecond;
		// Any old slot not kept in either position is stopped here so its player is released.
		if (oldOne != null && oldOne != first && oldOne != second) oldOne.stop();
		if (oldTwo != null && oldTwo != first && oldTwo != second) oldTwo.stop();
	}

	/**
	 * Replaces an aborted, recoverable slot with a fresh one marked retried, which makes start()
	 * use the plain stream endpoint; it does so only if the slot still matches its position, is
	 * allowed, and for remote slots the network is online.
	 */
	void retrySlot(String key) {
		if (!playing || !ready || buffering || repeat == 2 || !settings.optBoolean("preload", true)) return;
		Slot old = first != null && first.key.equals(key) ? first : second != null && second.key.equals(key) ? second : null;
		if (old == null || !old.aborted || old.unavailable) return;
		int offset = old == first ? 1 : 2;
		JSONObject item = queue.optJSONObject(idx + offset);
		if (!old.matches(item) || !allowedSlot(offset, item) || (old.remote && !network.online())) return;
		Slot next = new Slot(item); next.retried = true;
		if (offset == 1) first = next; else second = next; next.start();
	}

	/**
	 * retryAt is set 3 s after a first failure; retried slots never get one, so only one retry
	 * happens automatically.
	 */
	void retryDue(Slot item) {
		if (item.aborted && item.retryAt > 0 && SystemClock.elapsedRealtime() >= item.retryAt)
			retrySlot(item.key);
	}

	/**
	 * The order of checks fixes precedence; for example, an unavailable slot reports "unavailable"
	 * even while offline.
	 */
	String phase(int offset, JSONObject item) {
		if (repeat == 2) return "repeat";
		if (!settings.optBoolean("preload", true)) return "off";
		if (cast != null && cast.active()) return cast.phase(offset);
		Slot slot = offset == 1 ? first : second;
		if (slot != null && slot.matches(item)) {
			if (slot.unavailable) return "unavailable";
			if (slot.aborted) {
				if (slot.remote && !network.online()) return "offline";
				return slot.retryAt > 0 ? "retrying" : "failed";
			}
			if (slot.ready) return "ready";
			return slot.retried ? "retrying" : "preparing";
		}
		// "metered" appears only while playback is steady and the network rules block the preload.
		if (playing && ready && !buffering && !allowedSlot(offset, item)) return "metered";
		return "pending";
	}

	/**
	 * A preloaded track keyed by id and start offset; it counts as active only while first, second
	 * or joining refers to it and it is not aborted, and every async callback checks active() so
	 * that results for a dropped slot are ignored.
	 */
	final class Slot {
		boolean ready, aborted, remote, retried, unavailable; long retryAt;
		Slot(JSONObject item) {key = item.optString("id"); at = Math.max(0, item.optInt("at"));}
		boolean matches(JSONObject item) {return item != null && key.equals(item.optString("id")) && at == item.optInt("at");}
		boolean active() {return !aborted && (first == this || second == this || joining == this);}
		/**
		 * Stops the slot's work and releases its player without removing it from first or second,
		 * so phase() can still report why it failed.
		 */
		void stop() {
			aborted = true;
			if (resolve != null) resolve.cancel(true);
			if (sound != null) {try {sound.release();} catch (Exception ignored) {} sound = null;}
		}
		void discard() {discard(false);}
		/**
		 * A joining slot that fails falls back to a normal load at the same offset; any other slot
		 * records whether it is unrecoverable and, unless it already retried, schedules a retry in
		 * 3 s.
		 */
		void discard(boolean unrecoverable) {
			if (!active()) return;
			stop(); if (this == first && mixing) restoreMix();
			if (this == joining) {joining = null; load(idx, at); return;}
			unavailable = unrecoverable;
			if (!retried && !unrecoverable) retryAt = SystemClock.elapsedRealtime() + 3000;
		}
		/**
		 * Ids that are not 2–20 letters or digits are unrecoverable; a 27 s watchdog discards a
		 * slot that is still not ready.
		 */
		void start() {
			if (!key.matches("[a-zA-Z0-9]{2,20}")) {discard(true); return;}
			h.postDelayed(() -> {if (active() && !ready) discard();}, 27_000);
			String local = ownerPrefs().getString(key, null);
			if (local == null) local = OfflineAudio.path(Player.this, key);
			if (local != null) {prepareSlot(local); return;}
			remote = true; if (!network.online()) {discard(); return;}
			resolve = futureAudio.submit(() -> {
				try {
					String next;
					if (LiveSource.live(key)) next = LiveSource.resolve(Player.this, key);
					else {
						JSONObject payload = fetch("tracks/" + key).getJSONObject("data");
						if (!Sources.allowed(payload)) throw new FileNotFoundException();
						JSONObject stream = payload.optJSONObject("stream");
						next = stream == null ? "" : stream.optString("url", "");
						// A retried slot, or a lookup whose URL is not https, uses the plain
						// stream endpoint instead.
						if (retried || !next.startsWith("https://"))
							next = "https://api.audius.co/v1/tracks/" + key + "/stream";
					}
					// stop() cancels resolve with interruption, so a cancelled lookup posts
					// nothing.
					if (!Thread.currentThread().isInterrupted()) {
						String chosen = next;
						h.post(() -> prepareSlot(chosen));
					}
				} catch (Exception e) {h.post(() -> discard(e instanceof FileNotFoundException));}
			});
		}
		/**
		 * Seeks to the slot's offset before marking it ready, so a takeWarm with that start can
		 * play from there; the target is clamped below the duration, so at=90000 on a 60000 ms
		 * track seeks to 59999.
		 */
		void prepareSlot(String next) {
			if (!active()) return;
			try {
				url = next; sound = new MediaPlayer(); sound.setWakeMode(Player.this, PowerManager.PARTIAL_WAKE_LOCK);
				sound.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
				info(sound); sound.setOnErrorListener((p, what, arg) -> {
					if (p == sound) discard();
					return true;
				});
				sound.setOnPreparedListener(p -> {
					if (!active() || p != sound) return;
					try {
						if (at <= 0) {available(); return;}
						p.setOnSeekCompleteListener(done -> {
							if (done == sound && active()) {done.setOnSeekCompleteListener(null); available();}
						});
						p.seekTo(Math.min(at, Math.max(0, p.getDuration() - 1)),
								MediaPlayer.SEEK_CLOSEST);
					} catch (Exception e) {discard();}
				});
				if (url.startsWith("content:")) sound.setDataSource(Player.this, Uri.parse(url));
				else sound.setDataSource(url); sound.prepareAsync();
			} catch (Exception e) {discard();}
		}
		/**
		 * If the slot was already picked by takeWarm, readiness hands it over immediately.
		 */
		void available() {ready = true; if (this == joining) acceptPrepared();}
		final String key; final int at; MediaPlayer sound; String url = ""; Future<?> resolve;
	}

	/**
	 * Null or actionless intents, and an inactive account, stop the service; an intent for another
	 * account is ignored. An unauthorized instance accepts only "load", which adopts the current
	 * account.
	 */
	@Override public int onStartCommand(Intent i, int f, int s) {
		if (i == null || i.getAction() == null || !Accounts.active(this)) {stopSelf(); return START_NOT_STICKY;}
		if (i.hasExtra("account") && !Accounts.id(this).equals(i.getStringExtra("account"))) return START_NOT_STICKY;
		if (!authorized()) {
			if (!"load".equals(i.getAction())) return START_NOT_STICKY;
			owner = Accounts.id(this); session.setActive(true);
		}
		String value = i.getStringExtra("value");
		try {
			// Every command except "load" needs a queue; any exception while handling a command
			// stops the service.
			if (!"load".equals(i.getAction()) && queue.length() == 0) {stopSelf(); return START_NOT_STICKY;}
			switch (i.getAction()) {
				case "load":
					JSONObject task = new JSONObject(value);
					carName = task.optString("name", "");
					settings = task.optJSONObject("fx");
					if (settings == null) settings = new JSONObject();
					JSONArray nextQueue = task.getJSONArray("q");
					// A load that names the current id as interrupted carries its live position
					// into the new queue.
					if (id.equals(task.optString("interrupt"))) capture(nextQueue, true);
					if (cast.active()) cast.replaceQueue();
					sid = task.optString("session"); revision = 0;
					queue = nextQueue; radio = task.optBoolean("radio");
					failures = 0; repeat = task.optInt("repeat");
					preset = task.optInt("eq", -1); load(task.optInt("i"), task.optInt("at"));
					break;
				case "toggle":
					if (cast.active()) cast.toggle(!playing && !loading);
					else if (playing || loading) pause();
					else if (ready) startMusic(); else load(idx, pos);
					break;
				case "next": advance(); break;
				case "prev": load(idx - 1, 0); break;
				case "stop": halt(); break;
				case "phone": cast.toPhone(); break;
				// The crossfade is dropped before the slots are re-paired so a settings change
				// cannot leave volumes half-faded.
				case "effects": settings = new JSONObject(value);
					if (mixing) dropWarm(); reconcileWarm(); cast.queueChanged();
					setEq(); level(); break;
				case "preloadRetry":
					if (cast.active()) cast.retryPlan(value); else retrySlot(value); state(); break;
				// Slots are dropped because repeat 2 disables preloading.
				case "repeat": dropWarm(); repeat = Integer.parseInt(value);
					cast.queueChanged(); Widget.metadata(); break;
				// A reorder is accepted only if the current id is still present; idx moves to its
				// first occurrence, and otherwise the queue stays unchanged though revision is
				// updated.
				case "reorder":
					JSONObject order = new JSONObject(value);
					JSONArray next = order.getJSONArray("q"); capture(next, false);
					revision = order.optInt("revision");
					for (int k = 0; k < next.length(); k++)
						if (id.equals(next.getJSONObject(k).optString("id"))) {
							queue = next; idx = k; reconcileWarm(); savedAt = 0;
							state(); cast.queueChanged(); Widget.metadata(); break;
						}
					break;
				case "eq": preset = Integer.parseInt(value); setEq(); break;
				case "sleep":
					h.removeCallbacks(nap);
					// The value is in minutes, so "30" fires after 1,800,000 ms; 0 or less just
					// cancels the timer.
					long millis = Long.parseLong(value) * 60000;
					until = millis > 0 ? System.currentTimeMillis() + millis : 0;
					if (millis > 0) h.postDelayed(nap, millis); state(); break;
				case "seek": seek(Integer.parseInt(value)); break;
				case "retry": load(idx, pos); break;
			}
		} catch (Exception e) {stopSelf();}
		return START_NOT_STICKY;
	}
	/**
	 * In radio mode, reaching the last item builds a new cycle from the items not marked "once",
	 * lets Rotation.nextCycle reorder it, and swaps the first two if the current track would play
	 * again straight away.
	 */
	void advance() {
		if (radio && queue.length() > 1 && idx == queue.length() - 1) {
			ArrayList<JSONObject> cycle = new ArrayList<>();
			for (int i = 0; i < queue.length(); i++) if (!queue.optJSONObject(i).optBoolean("once")) cycle.add(queue.optJSONObject(i));
			if (cycle.isEmpty()) {pause(); return;}
			Rotation.nextCycle(cycle, new Random());
			if (cycle.size() > 1 && id.equals(cycle.get(0).optString("id"))) Collections.swap(cycle, 0, 1);
			queue = new JSONArray(cycle); load(0, 0);
		} else load(idx + 1, 0);
	}
	JSONArray order() {JSONArray ids = new JSONArray(); for (int i = 0; i < queue.length(); i++) ids.put(queue.optJSONObject(i).optString("id")); return ids;}
	/**
	 * Tries the warm slots first, then loads from scratch. The index wraps, so with 4 items -1
	 * becomes 3 and 4 becomes 0; a stored "at" is used when no seek is given and is then removed
	 * so it applies only once.
	 */
	void load(int value, int initialSeek) {
		if (!authorized()) return; logged = ""; retries = 0;
		if (takeWarm(value, initialSeek)) return;
		clear();
		if (queue.length() == 0) {stopSelf(); return;}
		idx = (value + queue.length()) % queue.length();
		JSONObject item = queue.optJSONObject(idx); if (item == null) {stopSelf(); return;}
		String key = item.optString("id");
		if (!key.matches("[a-zA-Z0-9]{2,20}")) {stopSelf(); return;}
		id = key; title = item.optString("title"); artist = item.optString("user");
		seconds = item.optInt("sec");
		if (initialSeek <= 0) initialSeek = item.optInt("at"); item.remove("at");
		gain = 1; source = "";
		pos = initialSeek; failed = false; loading = true;
		// With a cast device active, nothing plays locally.
		if (cast.active()) {
			if (cast.local(id)) cast.hold("local"); else cast.play(initialSeek, true);
			return;
		}
		publish();
		int expected = ver;
		int seekTo = initialSeek;
		String trackId = id;
		String local = ownerPrefs().getString(id, null);
		if (local == null) local = OfflineAudio.path(this, id);
		if (local != null) { prepare(local, expected, seekTo); return; }
		if (!network.online()) { waitNetwork(); return; }
		// The lookup runs on its own thread, and every posted result checks expected against ver
		// so that a newer load wins.
		new Thread(() -> {
			try {
				if (LiveSource.live(trackId)) {
					String url = LiveSource.resolve(this, trackId);
					h.post(() -> {if (expected == ver) prepare(url, expected, seekTo);});
					return;
				}
				JSONObject payload = fetch("tracks/" + trackId).getJSONObject("data");
				if (!Sources.allowed(payload)) {
					h.post(() -> {if (expected == ver) {missing(trackId, true); fail();}});
					return;
				}
				JSONObject stream = payload.optJSONObject("stream");
				String url = stream == null ? "" : stream.optString("url", "");
				if (!url.startsWith("https://"))
					url = "https://api.audius.co/v1/tracks/" + trackId + "/stream";
				String chosen = url;
				h.post(() -> {if (expected == ver) prepare(chosen, expected, seekTo);});
			} catch (FileNotFoundException missingSource) {
				h.post(() -> {if (expected == ver) {missing(trackId, true); fail();}});
			} catch (Exception failure) {
				h.post(() -> {if (expected == ver) recover();});
			}
		}).start();
	}
	/**
	 * Non-https sources fail at once; a failing lookup URL gets one more try with the plain stream
	 * endpoint while still loading, and anything else goes to recover().
	 */
	void fallback(String failed, int expected, int seekTo) {
		if (ver != expected) return;
		String stream = "https://api.audius.co/v1/tracks/" + id + "/stream";
		if (!failed.startsWith("https://")) { fail(); return; }
		if (!LiveSource.live(id) && loading && !failed.equals(stream)) {
			clear(); loading = true; prepare(stream, ver, seekTo);
		} else recover();
	}
	/**
	 * The 30 s watchdog treats a load that is still pending as a failed source.
	 */
	void prepare(String url, int expected, int seekTo) {
		source = url;
		try {
			mp = new MediaPlayer();
			mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
			mp.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			info(mp);
			mp.setOnErrorListener((p, what, arg) -> {
				fallback(url, expected, seekTo); return true;
			});
			mp.setOnPreparedListener((p) -> {
				if (expected != ver) return;
				loading = false; ready = true;
				seconds = p.getDuration() > 0 ? p.getDuration() / 1000 : seconds;
				setEq(); level();
				if (seekTo > 0) seek(seekTo);
				startMusic();
			});
			mp.setOnCompletionListener((p) -> completion(expected));
			if (url.startsWith("content:")) mp.setDataSource(this, Uri.parse(url));
			else mp.setDataSource(url);
			mp.prepareAsync();
			h.postDelayed(() -> {if (expected == ver && loading) fallback(url, expected, seekTo);}, 30_000);
		} catch (Exception e) { fallback(url, expected, seekTo); }
	}
	/**
	 * Builds a limiter-only stage on mp's audio session when "level" is on; devices that reject it
	 * are skipped silently.
	 */
	void dynamics() {
		if (compressor != null) {compressor.release(); compressor = null;}
		if (!ready || !settings.optBoolean("level")) return;
		try {
			var builder = new DynamicsProcessing.Config.Builder(0, 2,
					false, 0, false, 0, false, 0, true);
			var limiter = new DynamicsProcessing.Limiter(true,
					true, 0, 5, 120, 3, -14, 3);
			builder.setLimiterAllChannelsTo(limiter);
			compressor = new DynamicsProcessing(0, mp.getAudioSessionId(), builder.build());
			compressor.setEnabled(true);
		} catch (Exception unsupported) {}
	}
	/**
	 * Five-point curves are spread over however many bands the device has: mapped = b*5/n, so with
	 * 10 bands, band 7 uses point 3. dB values are scaled by 100 to millibels and clamped to the
	 * device range, and any failure, including a preset outside 0–2, resets preset to -1.
	 */
	void setEq() {
		dynamics();
		if (eq != null) { eq.release(); eq = null; }
		boolean manual = settings.optBoolean("manual");
		if (!ready || (!manual && preset < 0)) return;
		try {
			eq = new Equalizer(0, mp.getAudioSessionId());
			int[][] curves = {{4, 2, -2, 2, 4}, {-2, 1, 4, 3, 0}, {3, 1, 0, 2, 3}};
			for (short b = 0; b < eq.getNumberOfBands(); b++) {
				int mapped = b * 5 / eq.getNumberOfBands();
				short[] range = eq.getBandLevelRange();
				int db = manual ? settings.getJSONArray("bands").optInt(mapped) : curves[preset][mapped];
				eq.setBandLevel(b, (short) Math.max(range[0], Math.min(range[1], db * 100)));
			}
			eq.setEnabled(true);
		} catch (Exception unsupported) { preset = -1; }
	}
	/**
	 * Clamps to 0..seconds*1000 and ends any crossfade, since the fade timing depends on the
	 * position.
	 */
	void seek(int millis) {
		if (cast.active()) {cast.seek(millis); return;}
		if (!ready) return;
		if (mixing) dropWarm();
		pos = Math.min(Math.max(0, millis), seconds * 1000); mp.seekTo(pos, MediaPlayer.SEEK_CLOSEST);
	}
	/**
	 * Keeps an id-to-time map under "missing20" in the owner's preferences; ids are added when a
	 * lookup finds no source and removed when the track starts. Past 400 entries, the key yielded
	 * first by the iterator is removed.
	 */
	void missing(String trackId, boolean add) {
		try {
			var prefs = ownerPrefs(); var old = new JSONObject(prefs.getString("missing20", "{}"));
			if (!add && !old.has(trackId)) return;
			if (add) old.put(trackId, System.currentTimeMillis());
			else old.remove(trackId);
			while (old.length() > 400) old.remove(old.keys().next());
			prefs.edit().putString("missing20", old.toString()).apply();
		} catch (Exception ignored) {}
	}
	/**
	 * If focus is denied, playback stops and waits for a user action instead of playing without
	 * focus.
	 */
	void startMusic() {
		if (!ready) return; resume = false;
		try {
			if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				manual("focus"); return;
			}
			mp.start(); missing(id, false); failures = 0; playing = true; publish();
		} catch (Exception e) {fail();}
	}
	/**
	 * Pausing during a load cancels it outright, so a later play reloads via load(idx, pos).
	 */
	void pause() {
		if (cast.active()) {cast.toggle(false); return;}
		dropWarm(); resume = false;
		if (loading) clear();
		if (ready && playing) mp.pause();
		playing = false; buffering = false; publish();
	}
	/**
	 * Bumping ver invalidates every pending callback and delayed task from earlier loads; queue,
	 * id and idx are kept.
	 */
	void clear() {
		if (joining != null) {joining.stop(); joining = null;}
		buffering = false; waiting = false; problem = "";
		if (task != null) task.cancel(true); dropWarm();
		if (compressor != null) {compressor.release(); compressor = null;}
		ver++; loading = false; playing = false; ready = false; resume = false;
		if (eq != null) {eq.release(); eq = null;}
		if (mp != null) {mp.release(); mp = null;}
	}
	void fail() {
		clear();
		// Skips ahead 700 ms apart while fewer than min(5, queue length) tracks have failed in a
		// row; with 3 items, at most 2 skips happen before playback stops as failed. startMusic()
		// resets the count.
		if ((radio || idx + 1 < queue.length()) && ++failures < Math.min(5, queue.length())) {
			loading = true; int wait = ver; publish();
			h.postDelayed(() -> {if (wait == ver && alive) advance();}, 700);
		} else {failed = true; audio.abandonAudioFocusRequest(focus); publish();}
	}
	void state() {
		try {
			// Any position gain above 250 ms counts as progress for the stall check in
			// checkBuffer().
			if (ready) { int at = mp.getCurrentPosition(); if (at > pos + 250) stalledSince = SystemClock.elapsedRealtime(); pos = at; }
			else if (cast != null && cast.active() && !cast.waiting && !cast.suspended && !loading)
				pos = cast.position(pos);
			if (id.isEmpty()) { status = "{}"; return; }
			// logged is assigned inside the privatePlay argument, so once the earlier checks
			// pass, the id is marked handled whether or not it is reported; load() clears
			// logged.
			if (playing && !loading && authorized() && !id.equals(logged)
					&& !ownerPrefs().getBoolean("noHistory25", false) && !Streams.privatePlay(this, logged = id))
				Accounts.activity(owner, "play", id, title, artist);
			JSONObject plans = new JSONObject();
			for (int i = 0; i < queue.length(); i++) {
				var item = queue.optJSONObject(i);
				if (item.optInt("at") > 0) plans.put(item.optString("id"), item.optInt("at"));
			}
			var out = new JSONObject().put("upcoming", upcoming());
			// "ahead" counts consecutive ready slots, and second only counts if first is ready
			// too.
			int ahead = first != null && first.ready && !first.aborted &&
					second != null && second.ready && !second.aborted ? 2 :
					first != null && first.ready && !first.aborted ? 1 : 0;
			status = out.put("ahead", ahead).put("reused", reused)
					.put("problem", problem).put("buffering", buffering)
					.put("waiting", waiting).put("revision", revision)
					.put("session", sid).put("offsets", plans).put("gain", gain)
					.put("cast", cast == null ? "" : cast.device).put("id", id)
					.put("pos", pos).put("sec", seconds).put("idx", idx).put("radio", radio)
					.put("order", order()).put("car", carName).put("playing", playing)
					.put("loading", loading).put("failed", failed)
					.put("until", until).put("eq", preset).toString();
			long now = SystemClock.elapsedRealtime();
			// The bookmark is rewritten at most every 3 s and only for a session; publish() and
			// onDestroy() zero savedAt to force a write.
			if (now - savedAt >= 3000 && !sid.isEmpty()) {
				savedAt = now; ownerPrefs().edit().putString("bookmark", status).apply();
			}
		}
		catch (Exception e) {}
	}
	Notification.Action action(int icon, String label, String name) {
		return new Notification.Action.Builder(Icon.createWithResource(this, icon),
				label, Widget.ctrl(this, name)).build();
	}
	/**
	 * The playback state shows loading first, then playing, failed and paused; the compact view
	 * shows previous, toggle and next.
	 */
	void publish() {
		savedAt = 0; state();
		session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
				.putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
				.putLong(MediaMetadata.METADATA_KEY_DURATION, seconds * 1000L).build());
		session.setPlaybackState(new PlaybackState.Builder()
				.setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
						PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS |
						PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SEEK_TO |
						PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH)
				.setState(loading ? PlaybackState.STATE_BUFFERING : playing ?
						PlaybackState.STATE_PLAYING : failed ?
						PlaybackState.STATE_ERROR : PlaybackState.STATE_PAUSED,
						pos, playing ? 1 : 0).build());
		startForeground(12, new Notification.Builder(this, "play").setSmallIcon(R.drawable.note)
				.setContentTitle(title).setContentText(waiting ? getString(R.string.wait_net)
						: cast.active() ? cast.device + " · " + artist : artist)
				.setContentIntent(Widget.open(this)).setOngoing(playing || loading).setOnlyAlertOnce(true)
				.addAction(action(android.R.drawable.ic_media_previous, "|◀", "prev"))
				.addAction(action(playing ? android.R.drawable.ic_media_pause :
						android.R.drawable.ic_media_play, playing ? "Ⅱ" : "▶", "toggle"))
				.addAction(action(android.R.drawable.ic_media_next, "▶|", "next"))
				.addAction(action(android.R.drawable.ic_menu_close_clear_cancel, "×", "stop"))
				.setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
						.setShowActionsInCompactView(0, 1, 2)).build());
		Widget.update(this, title, playing);
	}
	/**
	 * Runs the slots' remote lookups, two at most at once.
	 */
	final ExecutorService futureAudio = Executors.newFixedThreadPool(2);
	/**
	 * Status is saved before clear() so the final bookmark keeps the last position; the executors
	 * are shut down with interruption.
	 */
	@Override public void onDestroy() {
		if (running == this) running = null;
		savedAt = 0; state(); network.close(); cast.destroy(); scan.shutdownNow(); clear(); futureAudio.shutdownNow();
		alive = false; status = "{}"; title = "Covery"; h.removeCallbacksAndMessages(null);
		audio.abandonAudioFocusRequest(focus); unregisterReceiver(unplug); session.release();
		stopForeground(true); Widget.update(this, title, false); super.onDestroy();
	}
}
