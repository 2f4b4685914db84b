/*
 * Keeps downloaded audio files in a per-account folder under the app's files directory and reports
 * them. change either deletes a stored file or downloads a track by id into a .part file, checks
 * it and renames it to .audio. A shared pending set, guarded by the class lock, stops two
 * operations on the same account and track from running at once, and lets inventory list downloads
 * still in progress. change returns a short status word: saved, removed, busy, restricted, storage
 * or error.
 */
package com.quadanex.covery;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class OfflineAudio {
  /**
   * Upper bound of 120 MiB on a single download.
   */
  private static final long LIMIT = 120L * 1024 * 1024;
  private static final Set<String> pending = new HashSet<>();

  private static File dir(Context context) {
    return new File(context.getFilesDir(), Accounts.name("offline", Accounts.id(context)));
  }

  static boolean accepts(String id) {
    // Plain ids of 2 to 20 letters and digits, excluding the live formats and an L followed by 18
    // hex digits.
    return id != null && id.matches("[A-Za-z0-9]{2,20}") && !LiveSource.live(id) && !id.matches("L[a-f0-9]{18}");
  }

  static boolean enabled(JSONObject track) {
    return Sources.allowed(track) && track.optBoolean("is_downloadable") &&
        !track.optBoolean("is_download_gated", true) && track.optJSONObject("access").optBoolean("download");
  }

  static File file(Context context, String id) {
    return new File(dir(context), id + ".audio");
  }

  static String path(Context context, String id) {
    if (!accepts(id)) return null;
    File file = file(context, id);
    return file.isFile() ? file.getAbsolutePath() : null;
  }

  /**
   * Returns a JSON object mapping track id to stored byte length, with -1 for this account's
   * downloads in progress; dropping 33 characters from a pending key leaves the track id when the
   * account id is 32 characters.
   */
  static synchronized String inventory(Context context) {
    JSONObject out = new JSONObject();
    File[] files = dir(context).listFiles();
    try {
      if (files != null) for (File file : files)
        if (file.isFile() && file.getName().endsWith(".audio"))
          out.put(file.getName().replace(".audio", ""), file.length());
      // Pending keys are "<account id>/<track id>"; -1 marks a download in progress.
      for (String key : pending) if (key.startsWith(Accounts.id(context) + "/"))
        out.put(key.substring(33), -1);
    } catch (Exception ignored) {}
    return out.toString();
  }

  static String change(Context context, String id, boolean wanted) {
    String user = Accounts.id(context), key = user + "/" + id;
    if (user.isEmpty() || !accepts(id)) return "restricted";
    // A second call for the same account and track while one is running returns busy without
    // touching any files.
    synchronized (OfflineAudio.class) { if (!pending.add(key)) return "busy"; }
    File dir = new File(context.getFilesDir(), Accounts.name("offline", user));
    File temporary = new File(dir, id + ".part"), stored = new File(dir, id + ".audio");
    // The finally block removes any leftover .part file and frees the pending key on every exit,
    // including returns from inside the redirect loop.
    try {
      if (!wanted) return !stored.exists() || stored.delete() ? "removed" : "error";
      if (stored.exists()) return "saved";
      if (!enabled(Player.fetch("tracks/" + id).getJSONObject("data"))) return "restricted";
      // The account id is read again, so a switch of account during the metadata fetch stops the
      // download.
      if (!user.equals(Accounts.id(context)) || !dir.isDirectory() && !dir.mkdir()) return "storage";
      URL url = new URL("https://api.audius.co/v1/tracks/" + id + "/download");
      // Redirects are followed by hand so that each hop can be checked for https.
      for (int hop = 0; hop < 6; hop++) {
        if (!"https".equals(url.getProtocol())) return "error";
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        try {
          int status = connection.getResponseCode();
          if (status >= 300 && status < 400) {
            url = new URL(url, connection.getHeaderField("Location")); continue;
          }
          if (status == 401 || status == 403) return "restricted";
          if (status != 200) return "error";
          long size = connection.getContentLengthLong();
          // The cap is the smaller of 120 MiB and usable space minus a 40 MiB reserve: 100 MiB
          // usable gives 60 MiB, while under 40 MiB usable gives a negative value and storage.
          long free = Math.min(LIMIT, dir(context).getUsableSpace() - 40L * 1024 * 1024);
          // An unknown length of -1 passes here; the byte count in the copy loop enforces the same
          // cap.
          if (free < 1 || size > free) return "storage";
          long received = 0;
          try (InputStream input = connection.getInputStream();
               FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[32768]; for (int read; (read = input.read(buffer)) != -1;) {
              received += read; if (received > free) return "storage";
              if (Thread.currentThread().isInterrupted()) return "error"; output.write(buffer, 0, read);
            } output.getFD().sync();
          }
          // When the server declared a length, it must match the bytes received exactly.
          if (received == 0 || size >= 0 && size != received) return "error";
          MediaMetadataRetriever metadata = new MediaMetadataRetriever();
          try { metadata.setDataSource(temporary.getAbsolutePath());
            // The file is kept only if the media retriever reports an audio track.
            if (!"yes".equals(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) return "error";
          } finally { metadata.release(); }
          return user.equals(Accounts.id(context)) && temporary.renameTo(stored) ? "saved" : "storage";
        } finally { connection.disconnect(); }
      }
      return "error";
    } catch (Exception ignored) { return "error"; }
    finally { temporary.delete(); synchronized (OfflineAudio.class) { pending.remove(key); } }
  }
}
