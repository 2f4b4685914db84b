/*
 * Holds the pure rules for resuming remote playback and spacing retries.
 */
package com.quadanex.covery;

final class PlaybackPolicy {
  static final int WAIT = -1;
  static final int MANUAL = -2;

  static boolean resumeRemote(String id, String uri) {
    return id != null && !id.isEmpty() && uri != null &&
        uri.equals("https://api.audius.co/v1/tracks/" + id + "/stream");
  }

  static boolean canResume(boolean online, boolean hasAudio, boolean listening, boolean paused) {
    return online && hasAudio && listening && !paused;
  }

  static int next(boolean online, int failures) {
    // Offline waits and three failures need manual action; otherwise the delay doubles per
    // failure: 1500, 3000, 6000.
    return !online ? WAIT : failures >= 3 ? MANUAL : 1500 << failures;
  }
}
