/*
 * Stand-in for the Cast SDK's MediaStatus (not served here): the receiver queue as last reported.
 */
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries only the queue; the SDK's MediaStatus also reports player state, idle reason and stream
 * position.
 */
public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;
    public static final int REPEAT_MODE_REPEAT_OFF = 0;

    private final List<MediaQueueItem> items;

    public MediaStatus(List<MediaQueueItem> items) { this.items = new ArrayList<>(items); }

    public List<MediaQueueItem> getQueueItems() { return items; }

    public MediaQueueItem getQueueItemById(int id) {
        for (MediaQueueItem item : items) if (item.getItemId() == id) return item;
        return null;
    }
}
