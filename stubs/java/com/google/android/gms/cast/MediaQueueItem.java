/*
 * Stand-in for the Cast SDK's MediaQueueItem (not served here): one entry of a receiver queue.
 */
package com.google.android.gms.cast;

public class MediaQueueItem {
    private final MediaInfo media;
    int itemId;
    double startTime;
    boolean autoplay;
    double preloadTime;

    MediaQueueItem(MediaInfo media) { this.media = media; }

    public MediaInfo getMedia() { return media; }

    public int getItemId() { return itemId; }

    public void setItemId(int id) { itemId = id; }

    public double getStartTime() { return startTime; }

    public boolean getAutoplay() { return autoplay; }

    public static class Builder {
        private final MediaQueueItem item;

        public Builder(MediaInfo media) { item = new MediaQueueItem(media); }

        public Builder setStartTime(double seconds) { item.startTime = seconds; return this; }

        public Builder setAutoplay(boolean autoplay) { item.autoplay = autoplay; return this; }

        public Builder setPreloadTime(double seconds) { item.preloadTime = seconds; return this; }

        /**
         * Unchecked here; the SDK's build() throws IllegalArgumentException for null media or a
         * negative or NaN start time.
         */
        public MediaQueueItem build() { return item; }
    }
}
