/*
 * Stand-in for the Cast SDK's MediaLoadRequestData (not served here): a single-item load.
 */
package com.google.android.gms.cast;

public class MediaLoadRequestData {
    MediaInfo info;
    long currentTime;
    boolean autoplay = true;

    public MediaInfo getMediaInfo() { return info; }

    public long getCurrentTime() { return currentTime; }

    public Boolean getAutoplay() { return autoplay; }

    public static class Builder {
        private final MediaLoadRequestData data = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo info) { data.info = info; return this; }

        public Builder setCurrentTime(long time) { data.currentTime = time; return this; }

        /**
         * A null autoplay is turned into true here, so getAutoplay never returns null; the Cast
         * SDK's builder stores the Boolean as given.
         */
        public Builder setAutoplay(Boolean autoplay) { data.autoplay = autoplay == null || autoplay; return this; }

        public MediaLoadRequestData build() { return data; }
    }
}
