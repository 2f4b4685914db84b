/*
 * Stand-in for the Cast SDK's MediaInfo (not served here): what a receiver is asked to play.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    MediaMetadata metadata;
    JSONObject customData;
    long streamDuration = -1;

    MediaInfo(String contentId) { this.contentId = contentId; }

    public String getContentId() { return contentId; }

    public MediaMetadata getMetadata() { return metadata; }

    public JSONObject getCustomData() { return customData; }

    public long getStreamDuration() { return streamDuration; }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) { info = new MediaInfo(contentId); }

        /**
         * This setter and setStreamType both drop their argument in this stub, unlike the Cast
         * SDK, whose MediaInfo keeps both for the receiver.
         */
        public Builder setContentType(String type) { return this; }

        public Builder setStreamType(int type) { return this; }

        public Builder setMetadata(MediaMetadata metadata) { info.metadata = metadata; return this; }

        public Builder setCustomData(JSONObject data) { info.customData = data; return this; }

        public Builder setStreamDuration(long duration) { info.streamDuration = duration; return this; }

        public MediaInfo build() { return info; }
    }
}
