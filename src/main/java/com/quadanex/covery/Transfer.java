/*
 * Moves a playlist JSON between the web page and files by sharing, exporting or importing, and
 * reports each outcome back to the page through `transferResult20`. `launch` starts an action.
 * Export and import open a system picker and leave `picking` and `pending` set until the host
 * passes the picker's outcome to `result`. Sharing skips the picker and works on the host's pool.
 * File I/O runs on that pool, and `reply` posts the callback on the UI thread.
 */
package com.quadanex.covery;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.json.JSONObject;

final class Transfer {
  static final int EXPORT = 60;
  static final int IMPORT = 61;
  /**
   * The limit is in bytes for `encode` and `read`, but `launch` first compares it with the char
   * count.
   */
  static final int MAX = 3_500_000;
  private final Main host;
  private boolean picking;
  /**
   * This holds the export JSON between `launch` and `result`, and stays null for imports.
   */
  private String pending;

  Transfer(Main host) { this.host = host; }

  void reply(String status, String text) {
    // `JSONObject.quote` leaves U+2028 and U+2029 raw, and older JavaScript engines treat them as
    // line breaks inside a string literal, so they are escaped here.
    String script = "transferResult20(" + JSONObject.quote(status) + ","
        + JSONObject.quote(text).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ")";
    host.runOnUiThread(() -> {
      // The callback is dropped if the activity is gone or the WebView is null.
      if (!host.isDestroyed() && host.w != null) host.w.evaluateJavascript(script, null);
    });
  }

  static byte[] encode(String json) throws IOException {
    byte[] data = json.getBytes(StandardCharsets.UTF_8);
    if (data.length > MAX) throw new IOException();
    return data;
  }

  static String read(InputStream input) throws IOException {
    if (input == null) throw new IOException();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] block = new byte[16_384];
    for (int n; (n = input.read(block)) != -1;) {
      // The check runs before writing, so the buffer never holds more than `MAX` bytes.
      if (out.size() + n > MAX) throw new IOException();
      out.write(block, 0, n);
    }
    // Decoding only at the end keeps multibyte UTF-8 chars that straddle two blocks intact.
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  void launch(String action, String json) {
    // Only one picker can be open at a time, and a second request gets "busy".
    if (picking) {
      reply("busy", "");
      return;
    }
    // UTF-8 can need more bytes than chars, so `encode` checks the byte size again later.
    if (json.length() > MAX) {
      reply("large", "");
      return;
    }
    String name = "Covery-" + LocalDate.now() + "-" + System.currentTimeMillis() + ".json";
    try {
      if (action.equals("share")) {
        // Sharing never sets `picking`, so it can run while a picker is open.
        host.pool.execute(() -> {
          try {
            File folder = new File(host.getCacheDir(), "lists");
            folder.mkdirs();
            File[] old = folder.listFiles();
            // Shared files older than a day are removed.
            if (old != null) for (File f : old) if (f.lastModified() < System.currentTimeMillis() - 86_400_000) f.delete();
            File file = new File(folder, name);
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(encode(json)); }
            Uri uri = FileProvider.getUriForFile(host, host.getPackageName() + ".exports", file);
            host.runOnUiThread(() -> {
              try {
                Intent send = new Intent(Intent.ACTION_SEND).setType("application/json")
                    .putExtra(Intent.EXTRA_STREAM, uri);
                // The `ClipData` together with the read flag lets the receiving app open the
                // content URI.
                send.setClipData(ClipData.newRawUri("Covery", uri));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                host.startActivity(Intent.createChooser(send, "Covery"));
              } catch (Exception ignored) { reply("error", ""); }
            });
          } catch (Exception ignored) { reply("error", ""); }
        });
        return;
      }
      boolean save = "export".equals(action);
      // Unknown actions return without any reply to the page.
      if (!save && !"import".equals(action)) return;
      // The encoded bytes are discarded; this call only fails early when the UTF-8 size is over
      // `MAX`.
      if (save) encode(json);
      Intent intent = new Intent(save ? Intent.ACTION_CREATE_DOCUMENT
          : Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType(save ? "application/json" : "*/*");
      if (save) intent.putExtra(Intent.EXTRA_TITLE, name);
      pending = save ? json : null;
      picking = true;
      host.startActivityForResult(intent, save ? EXPORT : IMPORT);
    } catch (Exception ignored) { picking = false; pending = null; reply("error", ""); }
  }

  /**
   * The state is cleared before anything else, so a cancelled or failed picker never blocks the
   * next `launch`.
   */
  void result(int request, int code, Intent data) {
    String json = pending;
    pending = null;
    picking = false;
    if (code != android.app.Activity.RESULT_OK || data == null) {
      reply("cancel", "");
      return;
    }
    Uri uri = data.getData();
    // Only content URIs are accepted.
    if (uri == null || !"content".equals(uri.getScheme())) {
      reply("error", "");
      return;
    }
    host.pool.execute(() -> {
      try {
        if (request == EXPORT) {
          if (json == null) throw new IOException();
          // Mode "wt" truncates any existing document before the write.
          try (OutputStream out = host.getContentResolver().openOutputStream(uri, "wt")) {
            out.write(encode(json));
          }
          reply("saved", "");
        } else {
          String text;
          try (InputStream input = host.getContentResolver().openInputStream(uri)) {
            text = read(input);
          }
          reply("read", text);
        }
      } catch (Exception ignored) { reply("error", ""); }
    });
  }
}
