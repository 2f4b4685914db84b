/*
 * Stand-in for the Cast framework's RemoteMediaClient (not served here): a receiver that keeps
 * the queue the app loads, plays it on the clock and reports each change to its callbacks on the
 * main thread. queueNext and finish play the part of the receiver's own controls.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RemoteMediaClient {
    public abstract static class Callback {
        public void onStatusUpdated() {}
    }

    public interface MediaChannelResult extends Result {}

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private final List<MediaQueueItem> queue = new ArrayList<>();
    private int current = -1;
    private int nextId = 1;
    private int state = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long base;
    private long since;

    public void registerCallback(Callback callback) { callbacks.add(callback); }

    public void unregisterCallback(Callback callback) { callbacks.remove(callback); }

    public MediaInfo getMediaInfo() { return current < 0 ? null : queue.get(current).getMedia(); }

    public MediaStatus getMediaStatus() { return current < 0 ? null : new MediaStatus(queue); }

    public int getPlayerState() { return state; }

    public int getIdleReason() { return idleReason; }

    public boolean isPlaying() { return state == MediaStatus.PLAYER_STATE_PLAYING; }

    public boolean isPaused() { return state == MediaStatus.PLAYER_STATE_PAUSED; }

    public boolean isBuffering() { return state == MediaStatus.PLAYER_STATE_BUFFERING; }

    /**
     * Always false in this stub, whereas the framework reports true while the receiver is loading
     * the next queue item.
     */
    public boolean isLoadingNextItem() { return false; }

    public long getApproximateStreamPosition() {
        return base + (isPlaying() ? SystemClock.elapsedRealtime() - since : 0);
    }

    public long getStreamDuration() {
        MediaInfo info = getMediaInfo();
        return info == null ? 0 : info.getStreamDuration();
    }

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        queue.clear();
        queue.add(new MediaQueueItem.Builder(request.getMediaInfo()).setAutoplay(request.getAutoplay()).build());
        queue.get(0).setItemId(nextId++);
        start(0, request.getCurrentTime(), request.getAutoplay());
        return done(true);
    }

    /**
     * The repeat mode and custom data are ignored in this stub, so the queue always stops after
     * its last item, whereas the framework passes both to the receiver.
     */
    public PendingResult<MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex, int repeat, long position, JSONObject data) {
        queue.clear();
        for (MediaQueueItem item : items) { item.setItemId(nextId++); queue.add(item); }
        start(startIndex, position, queue.get(startIndex).getAutoplay());
        return done(true);
    }

    public PendingResult<MediaChannelResult> queueAppendItem(MediaQueueItem item, JSONObject data) {
        item.setItemId(nextId++);
        queue.add(item);
        return done(true);
    }

    public PendingResult<MediaChannelResult> queueRemoveItem(int id, JSONObject data) {
        MediaStatus status = new MediaStatus(queue);
        MediaQueueItem item = status.getQueueItemById(id);
        if (item == null) return done(false);
        int index = queue.indexOf(item);
        queue.remove(index);
        if (index < current) current--;
        return done(true);
    }

    public PendingResult<MediaChannelResult> queueJumpToItem(int id, long position, JSONObject data) {
        MediaQueueItem item = new MediaStatus(queue).getQueueItemById(id);
        if (item == null) return done(false);
        start(queue.indexOf(item), position, true);
        return done(true);
    }

    /** The receiver's own next button. */
    public PendingResult<MediaChannelResult> queueNext(JSONObject data) {
        if (current + 1 >= queue.size()) return done(false);
        start(current + 1, (long) (queue.get(current + 1).getStartTime() * 1000), true);
        return done(true);
    }

    /** The receiver reaching the end of the current item with nothing queued after it. */
    public void finish() {
        if (current + 1 < queue.size()) { queueNext(null); return; }
        state = MediaStatus.PLAYER_STATE_IDLE;
        idleReason = MediaStatus.IDLE_REASON_FINISHED;
        notifyStatus();
    }

    public PendingResult<MediaChannelResult> play() {
        if (state == MediaStatus.PLAYER_STATE_PAUSED) { since = SystemClock.elapsedRealtime(); state = MediaStatus.PLAYER_STATE_PLAYING; notifyStatus(); }
        return done(true);
    }

    public PendingResult<MediaChannelResult> pause() {
        if (state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_BUFFERING) {
            base = getApproximateStreamPosition();
            state = MediaStatus.PLAYER_STATE_PAUSED;
            notifyStatus();
        }
        return done(true);
    }

    public PendingResult<MediaChannelResult> seek(long position) {
        base = position;
        since = SystemClock.elapsedRealtime();
        notifyStatus();
        return done(true);
    }

    public PendingResult<MediaChannelResult> requestStatus() {
        notifyStatus();
        return done(true);
    }

    private void start(int index, long position, boolean autoplay) {
        current = index;
        base = position;
        since = SystemClock.elapsedRealtime();
        idleReason = MediaStatus.IDLE_REASON_NONE;
        state = autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        notifyStatus();
    }

    private void notifyStatus() {
        main.post(() -> { for (Callback callback : new ArrayList<>(callbacks)) callback.onStatusUpdated(); });
    }

    private PendingResult<MediaChannelResult> done(boolean success) {
        Status status = new Status(success ? 0 : 2100);
        MediaChannelResult result = () -> status;
        return new PendingResult<MediaChannelResult>() {
            // The await methods return at once because the result is built before the request call
            // returns, whereas the framework's await blocks until the receiver answers.
            @Override public MediaChannelResult await() { return result; }
            @Override public MediaChannelResult await(long time, TimeUnit unit) { return result; }
            @Override public void cancel() {}
            @Override public boolean isCanceled() { return false; }
            @Override public void setResultCallback(ResultCallback<? super MediaChannelResult> callback) {
                main.post(() -> callback.onResult(result));
            }
            // The timeout is ignored because the result is always ready, whereas the framework
            // delivers a timeout status if no reply comes in time.
            @Override public void setResultCallback(ResultCallback<? super MediaChannelResult> callback, long time, TimeUnit unit) {
                setResultCallback(callback);
            }
        };
    }
}
