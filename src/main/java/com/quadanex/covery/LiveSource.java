/*
 * Turns archive.org concert recordings into playable track objects and stream URLs. tracks filters
 * one item's metadata and file list, using path to build an escaped relative file path and id to
 * derive a stable identifier from that file. resolve later maps such an identifier back to a full
 * download URL: first from a bundled asset table loaded once into a shared map, then from a stored
 * path. request fetches and parses JSON from archive.org with a size cap.
 */
package com.quadanex.covery;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveSource {
  static final String BASE = "https://archive.org/download/";
  private static volatile Map<String, String> paths;

  /**
   * Accepts the LMA or EXT prefix followed by exactly 16 lowercase hex digits, the form that id
   * produces.
   */
  static boolean live(String id) { return id != null && id.matches("(?:LMA|EXT)[0-9a-f]{16}"); }

  static String path(String identifier, String fileName) throws Exception {
    // Rejects unsafe or non-MP3 names by returning an empty string, which tracks treats as a skip.
    if (!identifier.matches("[a-zA-Z0-9_.-]{2,180}") || identifier.equals("..") ||
        !fileName.toLowerCase(Locale.ROOT).endsWith(".mp3") ||
        fileName.contains("/") || fileName.contains("\\") || fileName.contains("..") ||
        fileName.length() > 250) return "";
    // URLEncoder writes spaces as '+', so they become %20; '~' is restored and '*' is escaped. For
    // example "01 Song Name.mp3" becomes 01%20Song%20Name.mp3.
    return identifier + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20")
        .replace("%7E", "~").replace("*", "%2A");
  }

  static String id(String identifier, String fileName) throws Exception {
    // The first 8 bytes of the SHA-256 of identifier/fileName give 16 hex characters, so the same
    // file always maps to the same id, and that id matches live.
    byte[] hash = MessageDigest.getInstance("SHA-256").digest((identifier + "/" + fileName).getBytes("UTF-8"));
    StringBuilder id = new StringBuilder("LMA");
    for (int i = 0; i < 8; i++) id.append(String.format(Locale.ROOT, "%02x", hash[i] & 255));
    return id.toString();
  }

  /**
   * synchronized so the asset table is read only once, even when several threads resolve at the
   * same time.
   */
  static synchronized String resolve(Context context, String id) throws Exception {
    if (id.startsWith("EXT")) return Streams.url(context, id);
    if (paths == null) {
      Map<String, String> loaded = new HashMap<>();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("livepaths.txt"), "UTF-8"))) {
        for (String line; (line = reader.readLine()) != null;) {
          int space = line.indexOf(' ');
          // Lines without a space, or starting with one, are skipped; a repeated id keeps its last
          // path.
          if (space > 0) loaded.put(line.substring(0, space), line.substring(space + 1));
        }
      }
      paths = loaded;
    }
    String path = paths.get(id);
    if (path == null) path = Catalog.get(context).storedPath(id);
    // The result must look like identifier/escaped-name.mp3 with no leading relative segment, or
    // an IOException is thrown.
    if (path == null || path.startsWith("../") || path.startsWith("./") ||
        !path.matches("[a-zA-Z0-9_.-]+/[A-Za-z0-9_%~.-]+[.][Mm][Pp]3")) throw new IOException();
    return BASE + path;
  }

  static JSONObject request(String endpoint) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("https://archive.org/" + endpoint).openConnection();
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(18000);
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
      StringBuilder value = new StringBuilder(); char[] buffer = new char[8192];
      for (int read; (read = reader.read(buffer)) != -1;) {
        // A body longer than 1,600,000 characters aborts with an IOException instead of being
        // parsed.
        if (value.length() + read > 1600000) throw new IOException();
        value.append(buffer, 0, read);
      }
      return new JSONObject(value.toString());
    } finally { connection.disconnect(); }
  }

  static int seconds(String value) {
    try {
      // Each colon-separated part multiplies the running total by 60: "1:02:03" gives
      // (1*60+2)*60+3 = 3723, "245.6" gives 245, and anything unparsable gives 0.
      double out = 0; for (String part : value.split(":")) out = out * 60 + Double.parseDouble(part);
      return (int) out;
    } catch (Exception ignored) { return 0; }
  }

  static JSONArray tracks(JSONObject item, String identifier, String collection, JSONArray tribute) throws Exception {
    JSONArray out = new JSONArray();
    JSONObject meta = item.getJSONObject("metadata");
    if (item.optBoolean("is_dark") || meta.has("access-restricted-item") ||
        !"etree".equals(meta.optString("mediatype")) || !identifier.equals(meta.optString("identifier"))) return out;
    JSONArray collections = meta.optJSONArray("collection");
    boolean curated = false; for (int i = 0; collections != null && i < collections.length(); i++)
      if (collection.equals(collections.optString(i))) curated = true;
    String date = Sources.text(meta, "date", 10), creator = Sources.text(meta, "creator", 100);
    String venue = Sources.text(meta, "venue", 85);
    // A date that LocalDate.parse cannot read makes it throw, and the exception reaches the
    // caller.
    if (!curated || creator.isEmpty() || date.length() != 10 || LocalDate.parse(date).isAfter(LocalDate.now(ZoneOffset.UTC))) return out;
    JSONArray files = item.getJSONArray("files");
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < files.length(); i++) {
      JSONObject file = files.optJSONObject(i); if (file == null || file.optBoolean("private") ||
          !"VBR MP3".equals(file.optString("format")) || file.optLong("size") < 900000) continue;
      // Strips a leading track number and trailing segue marks: "t03 Scarlet Begonias ->" becomes
      // "Scarlet Begonias".
      String title = Sources.text(file, "title", 120).replaceFirst("(?i)^(?:track |t)?\\d{1,3}[.:)\\s-]+", "")
          .replaceFirst("[~>#*\\s-]+$", "").trim();
      String id = file.optString("name", ""), path = path(identifier, id); int length = seconds(file.optString("length", ""));
      // Keeps files of 75 to 1800 seconds whose title has two adjacent letters and names no
      // filler, format tag or date-like code. seen.add rejects any later title with the same
      // fingerprint.
      if (!path.isEmpty() && length >= 75 && length <= 1800 && title.length() >= 2 && title.length() <= 95 &&
          title.matches(".*[a-zA-Z]{2}.*") && !title.matches("(?i).*(\\b(intro|outro|tuning|encore break|" +
          "applause|crowd|announcement|banter|untitled|chatter|unknown|track|soundcheck|flac|mp3|wav|sbd)\\b|" +
          "\\d{4}[-.]\\d\\d|\\d{6}|[ds]\\dt\\d|^jam$|^encore$|^drums$|^space$).*") && seen.add(Catalog.fingerprint(title)))
        out.put(new JSONObject().put("id", id(identifier, id)).put("title", title).put("user", creator)
            .put("handle", "ia_" + collection).put("genre", tribute.getString(1)).put("artist", "")
            .put("tribute", tribute.getString(0)).put("album", identifier).put("path", path).put("venue", venue)
            .put("date", date).put("sec", length).put("kind", "live").put("full", title + " · " + creator + " · " + date)
            .put("src", "/details/" + identifier).put("track", file.optInt("track", i + 1)));
    }
    return out;
  }
}
