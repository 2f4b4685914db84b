/*
 * Stand-in for the Cast framework's CastOptions (not served here): the session settings, which the
 * one stand-in receiver has no use for.
 */
package com.google.android.gms.cast.framework;

public class CastOptions {
    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String id) { return this; }

        public Builder setEnableReconnectionService(boolean on) { return this; }

        public Builder setResumeSavedSession(boolean on) { return this; }

        public Builder setCastMediaOptions(Object media) { return this; }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean on) { return this; }

        public CastOptions build() { return options; }
    }
}
