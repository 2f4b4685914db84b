/*
 * Resolves track ids to stream URLs from a bundled asset and accepts a URL only if it matches
 * strict per-host rules. The asset is read once into a static map on the first `url` call, and
 * every lookup then passes through `allowed`. `privatePlay` and `type` build on these for ids
 * prefixed "EXT" and for choosing a MIME type from the file extension.
 */
package com.quadanex.covery;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Streams {
  // Each asset line is a 19-character id, a space and the stream URL.
  static synchronized String url(Context context, String id) throws Exception {
    if (index == null) {
      Map<String, String> data = new HashMap<>();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(
          context.getAssets().open("streams26.txt"), "UTF-8"))) {
        for (String line; (line = reader.readLine()) != null;) {
          int split = line.indexOf(' ');
          // Lines whose first space is not at index 19 are skipped. When an id repeats, the later
          // line wins.
          if (split == 19) data.put(line.substring(0, split), line.substring(split + 1));
        }
      }
      // The map is assigned only after a full read, so a failed read leaves `index` null and the
      // next call tries again.
      index = data;
    }
    String value = index.get(id);
    if (value == null || !allowed(value)) throw new IOException();
    return value;
  }

  static boolean privatePlay(Context context, String id) {
    if (id == null || !id.startsWith("EXT")) return false;
    try {
      return url(context, id).startsWith("https://phish.in/");
    } catch (Exception e) {
      // For an "EXT" id, a failed lookup or a rejected URL counts as private.
      return true;
    }
  }

  static String type(String path) {
    String x = path.toLowerCase(Locale.ROOT);
    if (x.endsWith(".flac")) return "audio/flac";
    if (x.endsWith(".opus") || x.endsWith(".ogg") || x.endsWith(".oga")) return "audio/ogg";
    // Anything else, `.mp3` included, is treated as MPEG audio.
    return "audio/mpeg";
  }

  static boolean allowed(String value) {
    try {
      URI uri = new URI(value);
      String path = uri.getRawPath();
      // Rejects non-https URLs, user info, explicit ports and fragments, as well as "..", encoded
      // slashes, backslashes or dots in the path. A null path from an opaque URI throws here and
      // falls to the catch.
      if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getPort() != -1
          || uri.getRawFragment() != null
          || path.contains("..") || path.toLowerCase(Locale.ROOT)
          .matches(".*%(?:2f|5c|2e).*")) return false;
      // This host needs the root path and an exact query such as "trackid=123&format=mp32".
      if ("prod-1.storage.jamendo.com".equals(uri.getHost()))
        return "/".equals(path) && uri.getRawQuery() != null
            && uri.getRawQuery().matches("trackid=[0-9]+&format=mp32");
      // All remaining hosts must have no query string.
      if (uri.getRawQuery() != null) return false;
      if ("phish.in".equals(uri.getHost())) return path.matches("/blob/[a-z0-9]+[.]mp3");
      if ("upload.wikimedia.org".equals(uri.getHost())) return path
          .matches("(?i)/wikipedia/commons/[a-f0-9]/[a-f0-9]{2}/[^/]+[.](?:ogg|opus|oga|mp3|flac)");
      return "archive.org".equals(uri.getHost()) && path
          .matches("(?i)/download/[A-Za-z0-9_.-]+/[^/]+[.]mp3");
    } catch (Exception ignored) {
      return false;
    }
  }

  private static Map<String, String> index;
}
