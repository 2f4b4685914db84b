/*
 * Checks for a newer app release by fetching a JSON manifest over HTTPS, validating it, and
 * comparing its version code with the installed one. `fetch` does the network read with time
 * limits and a size cap, and `check` adds the `checked`, `newer` and `url` fields to the same
 * object it received.
 */
package com.quadanex.covery;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class Release {
  static JSONObject fetch(String path) throws Exception {
    HttpURLConnection x = (HttpURLConnection) new URL("https://updates.example" + path).openConnection();
    try {
      x.setConnectTimeout(6000);
      x.setReadTimeout(8000);
      // Redirects are not followed, so a 3xx reply fails the 200 test and raises an `IOException`.
      x.setInstanceFollowRedirects(false);
      if (x.getResponseCode() != 200) throw new IOException();
      try (Reader r = new InputStreamReader(x.getInputStream(), "UTF-8")) {
        StringBuilder b = new StringBuilder();
        char[] c = new char[4096];
        for (int n; (n = r.read(c)) != -1;) {
          b.append(c, 0, n);
          // The cap is tested after each append, so the text can pass 1,800,000 chars by up to
          // 4,095 before the read aborts.
          if (b.length() > 1_800_000) throw new IOException();
        }
        return new JSONObject(b.toString());
      }
    } finally {
      x.disconnect();
    }
  }

  static JSONObject check(Context context) throws Exception {
    JSONObject o = fetch("/updates/covery.json");
    if (!"covery".equals(o.optString("app"))
        || !"published".equals(o.optString("status"))
        || !o.getString("versionName").matches("[0-9.]{3,24}")) throw new IOException();
    String name = context.getPackageName();
    // Store installs read `playVersionCode` and get a store link, while other installs read
    // `versionCode`.
    boolean play = "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(name));
    String url = o.optString("downloadUrl");
    // Outside the store, only direct APK links on the own host are trusted.
    if (!play && !url.matches("https://updates[.]example/descargas/covery/[A-Za-z0-9_.-]+[.]apk"))
      url = "https://updates.example/apps/covery/";
    long remote = o.getLong(play ? "playVersionCode" : "versionCode");
    PackageInfo current = context.getPackageManager().getPackageInfo(name, 0);
    // A missing version key makes `getLong` throw before this line, so no partial result is
    // returned.
    return o.put("checked", true)
        .put("newer", remote > current.getLongVersionCode())
        .put("url", play ? "https://play.google.com/store/apps/details?id=" + name : url);
  }
}
