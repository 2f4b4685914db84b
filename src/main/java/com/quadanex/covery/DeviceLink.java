/*
 * Keeps one outgoing and one incoming shared document per account, chosen through the system
 * document picker, and passes JSON packets through them to and from a WebView page. request starts
 * the picker for "create" and "open" on the calling thread. result then either writes a fresh
 * packet to the created document or reads the opened one into a pending candidate that a later
 * "confirm" accepts. Pushes, pulls, acknowledgements and unlinks run one at a time on a single
 * shared background thread, and each outcome goes back to the page through reply.
 */
package com.quadanex.covery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class DeviceLink {
  static final int CREATE = 66, OPEN = 67;
  private static final ExecutorService serial = Executors.newSingleThreadExecutor();
  private final Main host;
  /**
   * choosing and content are set and cleared on the thread that calls request and result, while
   * candidate and candidateKey are touched only on the serial thread.
   */
  private boolean choosing;
  private String content;
  private Uri candidate;
  private String candidateKey;

  DeviceLink(Main host) { this.host = host; }

  private SharedPreferences prefs() {
    return host.getSharedPreferences(Accounts.name("device-link-21", host.accounts.owner), Context.MODE_PRIVATE);
  }

  String state() {
    SharedPreferences store = prefs();
    try {
      return new JSONObject()
          .put("out", store.getString("outKey", ""))
          .put("in", store.getString("inKey", ""))
          .put("sent", store.getLong("sent", 0))
          .put("read", store.getLong("read", 0))
          .toString();
    } catch (Exception ignored) { return "{}"; }
  }

  void reply(String name, String text) {
    // Quoting turns both values into JavaScript string literals. U+2028 and U+2029 are escaped as
    // well, because JSON allows them raw but older JavaScript source treats them as line ends.
    String source = "receiveLink21(" + JSONObject.quote(name) + "," + JSONObject.quote(text).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ")";
    host.runOnUiThread(() -> {
      // Skips the call once the activity is destroyed or the WebView is unset.
      if (!host.isDestroyed() && host.w != null) host.w.evaluateJavascript(source, null);
    });
  }

  private void release(Uri item, int flags) {
    if (item != null) try { host.getContentResolver().releasePersistableUriPermission(item, flags); } catch (Exception ignored) { }
  }

  private void drop(String kind) {
    SharedPreferences store = prefs();
    String item = store.getString(kind, "");
    // Dropping the incoming link also clears its read time, and dropping the outgoing one clears
    // its sent time.
    store.edit().remove(kind).remove(kind + "Key").remove(kind.equals("in") ? "read" : "sent").apply();
    if (!item.isEmpty()) release(Uri.parse(item), kind.equals("in") ? Intent.FLAG_GRANT_READ_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
  }

  static String digest(String text) throws Exception {
    byte[] value = MessageDigest.getInstance("SHA-256").digest(Transfer.encode(text));
    StringBuilder out = new StringBuilder();
    // Adding 256 forces three hex digits, so substring(1) keeps a leading zero: byte 0x0a gives
    // "10a", then "0a".
    for (byte item : value) out.append(Integer.toHexString((item & 255) + 256).substring(1));
    return out.toString();
  }

  static String verify(String text, String key) throws Exception {
    JSONObject data = new JSONObject(text);
    String source = data.getString("source");
    // A packet must carry the expected format marker, version 1, a 32-character lowercase hex
    // source and both arrays. A null key accepts any source.
    if (!"CoveryLink".equals(data.optString("format")) || data.optInt("version") != 1 || !source.matches("[0-9a-f]{32}") || key != null && !key.equals(source) || data.optJSONArray("f") == null || data.optJSONArray("lists") == null)
      throw new IOException();
    return source;
  }

  static String packet(String source, String data) throws Exception {
    JSONObject value = new JSONObject(data);
    String text = new JSONObject().put("source", source).put("format", "CoveryLink").put("version", 1)
        .put("f", value.getJSONArray("f")).put("lists", value.getJSONArray("lists")).toString();
    // Re-checks the built text and lets any exception from Transfer.encode surface here, before
    // the caller opens a file.
    verify(text, source);
    Transfer.encode(text);
    return text;
  }

  String read(Uri item) throws Exception {
    try (InputStream stream = host.getContentResolver().openInputStream(item)) {
      return Transfer.read(stream);
    }
  }

  void write(Uri item, String text) throws Exception {
    byte[] bytes = Transfer.encode(text);
    // "wt" truncates the document, so a shorter packet leaves no tail of the previous one.
    try (OutputStream stream = host.getContentResolver().openOutputStream(item, "wt")) {
      if (stream == null) throw new IOException();
      stream.write(bytes);
      stream.flush();
    }
  }

  void request(String action, String value) {
    if ("create".equals(action) || "open".equals(action)) {
      boolean create = "create".equals(action);
      // Refuses a second picker while one is open, or when a link of that kind already exists.
      if (choosing || prefs().contains(create ? "out" : "in")) { reply("cancel", ""); return; }
      try {
        Intent picker = new Intent(create ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE).setType(create ? "application/json" : "*/*");
        picker.addFlags((create ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0) | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (create) picker.putExtra(Intent.EXTRA_TITLE, "Covery-" + UUID.randomUUID().toString().substring(0, 8) + ".json");
        choosing = true;
        // The data to write is held until result receives the chosen document.
        content = create ? value : null;
        host.startActivityForResult(picker, create ? CREATE : OPEN);
      } catch (Exception ignored) {
        choosing = false;
        content = null;
        reply("error", "");
      }
      return;
    }
    serial.execute(() -> {
      try {
        SharedPreferences store = prefs();
        if ("confirm".equals(action) || "discard".equals(action)) {
          if (candidate == null) { reply("cancel", ""); return; }
          // Accepts only when the page echoes the source key it was shown in review and no
          // incoming link has appeared meanwhile. The candidate is cleared either way.
          boolean accepted = "confirm".equals(action) && value.equals(candidateKey) && !store.contains("in");
          if (accepted) {
            host.getContentResolver().takePersistableUriPermission(candidate, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            store.edit().putString("in", candidate.toString()).putString("inKey", candidateKey).apply();
          }
          candidate = null;
          candidateKey = null;
          reply(accepted ? "linked" : "cancel", "");
        } else if ("unlinkOut".equals(action) || "unlinkIn".equals(action)) {
          drop(action.equals("unlinkOut") ? "out" : "in");
          reply("detached", "");
        } else if ("pull".equals(action) && store.contains("in")) {
          String text = read(Uri.parse(store.getString("in", "")));
          verify(text, store.getString("inKey", ""));
          reply("pull", text);
        } else if ("ack".equals(action)) {
          if (value.equals(store.getString("inKey", ""))) store.edit().putLong("read", System.currentTimeMillis()).apply();
          reply("ack", "");
        } else if ("push".equals(action) && store.contains("out")) {
          String source = store.getString("outKey", "");
          String text = packet(source, value);
          String hash = digest(text);
          Uri item = Uri.parse(store.getString("out", ""));
          String existing = read(item);
          verify(existing, source);
          // The stored digest is of what this device last wrote. A mismatch means the file was
          // changed elsewhere, so it is left as is.
          if (!digest(existing).equals(store.getString("digest", ""))) { reply("changed", ""); return; }
          // Identical content skips the write but still refreshes the sent time and the digest.
          if (!existing.equals(text)) write(item, text);
          store.edit().putLong("sent", System.currentTimeMillis()).putString("digest", hash).apply();
          reply("sent", "");
        } else reply("cancel", "");
      } catch (Exception ignored) { reply("error", action); }
    });
  }

  void result(int code, int status, Intent data) {
    choosing = false;
    String text = content;
    content = null;
    // choosing and content are already reset here, whatever the outcome.
    if (status != Activity.RESULT_OK || data == null) { reply("cancel", ""); return; }
    Uri item = data.getData();
    if (item == null || !"content".equals(item.getScheme())) { reply("error", ""); return; }
    serial.execute(() -> {
      try {
        boolean create = code == CREATE;
        SharedPreferences store = prefs();
        String key = item.toString();
        // Rejects a document already linked in either direction, and a second link of the same
        // kind.
        if (key.equals(store.getString("out", "")) || key.equals(store.getString("in", "")) || store.contains(create ? "out" : "in")) { reply("same", ""); return; }
        if (!create) {
          String existing = read(item);
          String source = verify(existing, null);
          // An opened file whose source is this device's own outgoing key is refused.
          if (source.equals(store.getString("outKey", ""))) { reply("same", ""); return; }
          candidate = item;
          candidateKey = source;
          reply("review", existing);
          return;
        }
        // A UUID without dashes is 32 lowercase hex characters, the form verify requires.
        String source = UUID.randomUUID().toString().replace("-", "");
        String fresh = packet(source, text);
        // Permission is taken before the write and released if the write fails, so no grant is
        // left behind by a failed link.
        host.getContentResolver().takePersistableUriPermission(item, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
          write(item, fresh);
          store.edit().putString("out", key).putString("outKey", source).putString("digest", digest(fresh)).putLong("sent", System.currentTimeMillis()).apply();
          reply("created", "");
        } catch (Exception ignored) {
          release(item, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          reply("error", "");
        }
      } catch (Exception ignored) { reply("error", ""); }
    });
  }
}
