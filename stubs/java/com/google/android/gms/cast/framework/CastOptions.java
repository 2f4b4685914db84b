/*
 * Stand-in for the Cast framework's CastOptions (not served here): the session settings.
 */
package com.google.android.gms.cast.framework;

public class CastOptions {
    String receiver;
    boolean reconnection;
    boolean resume;
    boolean stopReceiver;

    public String getReceiverApplicationId() { return receiver; }

    public boolean getStopReceiverApplicationWhenEndingSession() { return stopReceiver; }

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String id) { options.receiver = id; return this; }

        public Builder setEnableReconnectionService(boolean on) { options.reconnection = on; return this; }

        public Builder setResumeSavedSession(boolean on) { options.resume = on; return this; }

        public Builder setCastMediaOptions(Object media) { return this; }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean on) { options.stopReceiver = on; return this; }

        public CastOptions build() { return options; }
    }
}
