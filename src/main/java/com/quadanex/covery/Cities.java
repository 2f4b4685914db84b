/*
 * Looks up places in a bundled SQLite city table and returns them as JSON objects, either by typed
 * name with an optional region after a comma or as the best match near a coordinate. On first use
 * the database asset is copied into the no-backup directory. The read-only handle is then cached
 * in a static field, so every query shares one connection. Both lookups pass each result through
 * disambiguate, which marks it when another row in the same country has the same query text.
 */
package com.quadanex.covery;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Cities {
  private static SQLiteDatabase index;

  private static synchronized SQLiteDatabase open(Context ctx) throws Exception {
    if (index != null) return index;
    File file = new File(ctx.getNoBackupFilesDir(), "cities26.db");
    // Copies under a temporary name and renames only after both streams close, so an interrupted
    // copy never leaves a partial file under the final name for a later call to open.
    if (!file.exists()) {
      File partial = new File(ctx.getNoBackupFilesDir(), "cities26.tmp");
      try (InputStream in = ctx.getAssets().open("cities26.db");
           FileOutputStream out = new FileOutputStream(partial)) {
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
      }
      if (!partial.renameTo(file)) throw new IOException();
    }
    return index = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
  }

  /**
   * Lowercases, splits accents off with NFD and drops the combining marks, then turns each run of
   * other non-letter, non-digit characters into one space, so "São Paulo–SP" becomes "sao paulo
   * sp". Because % and _ are removed, a key can never act as a LIKE wildcard.
   */
  static String key(String value) {
    return Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{Mn}", "").replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
  }

  private static JSONObject city(Cursor row, String language) throws Exception {
    String code = row.getString(4);
    return new JSONObject()
        .put("id", row.getInt(0))
        .put("name", row.getString(1))
        .put("query", row.getString(2))
        .put("region", row.getString(3))
        .put("cc", code)
        .put("country", new Locale("", code).getDisplayCountry(new Locale(language)))
        .put("lat", row.getDouble(5))
        .put("lng", row.getDouble(6))
        .put("zone", row.getString(7));
  }

  static JSONObject disambiguate(Context ctx, JSONObject item) throws Exception {
    try (Cursor row = open(ctx).rawQuery("SELECT 1 FROM city WHERE cc=? AND query=? COLLATE NOCASE AND id<>? LIMIT 1",
        new String[] { item.getString("cc"), item.getString("query"), String.valueOf(item.getInt("id")) })) {
      return item.put("ambiguous", row.moveToFirst());
    }
  }

  static JSONArray find(Context ctx, String value, String language) throws Exception {
    String[] part = value.split(",", 2);
    String needle = key(part[0]);
    JSONArray out = new JSONArray();
    if (needle.isEmpty()) return out;
    String region = part.length > 1 ? key(part[1]) : "";
    // The filter matches any term that starts with the needle right after a bar. The ORDER BY
    // pattern also needs a bar right after the needle, so whole-term matches sort first, then rows
    // with larger pop.
    String prefix = "%|" + needle + "%";
    try (Cursor row = open(ctx).rawQuery("SELECT * FROM city WHERE terms LIKE ? ORDER BY (terms LIKE ?) DESC,pop DESC LIMIT 300",
        new String[] { prefix, "%|" + needle + "|%" })) {
      // Up to 300 rows are scanned but at most 14 are kept. The region text is matched against the
      // region, the localized and English country names and the code, so "paris, fr" keeps rows
      // whose cc is FR.
      while (row.moveToNext() && out.length() < 14) {
        JSONObject item = city(row, language);
        if (region.isEmpty() || key(item.optString("region") + " " + item.optString("country") + " " + item.optString("cc") + " " + new Locale("", item.optString("cc")).getDisplayCountry(Locale.ENGLISH)).contains(region))
          out.put(disambiguate(ctx, item));
      }
    }
    return out;
  }

  static JSONObject nearest(Context ctx, double lat, double lng, String language) throws Exception {
    JSONObject best = null;
    double value = 1_000_000;
    // Latitude half-widths in degrees, tried from narrow to wide. SQL does not bound longitude, so
    // only the 120 km check limits it.
    double[] gate = { .24, 1.8, 5 };
    for (double limit : gate) {
      try (Cursor row = open(ctx).rawQuery("SELECT * FROM city WHERE lat BETWEEN ? AND ?",
          new String[] { String.valueOf(lat - limit), String.valueOf(lat + limit) })) {
        while (row.moveToNext()) {
          double km = World.km(lat, lng, row.getDouble(5), row.getDouble(6));
          // Subtracts a size bonus of at most 6 km from the distance. A column 8 value of
          // 1,000,000 gives (6 − 3.5) × 1.8 = 4.5, and any value at or below about 3,162 gives 0.
          double score = km - Math.min(6, Math.max(0, Math.log10(Math.max(1, row.getLong(8))) - 3.5) * 1.8);
          if (km < 120 && score < value) {
            best = city(row, language);
            value = score;
          }
        }
      }
      // Stops once the best score is under 24, 180 or 500 for the current band. Otherwise the
      // next, wider band rescans all rows and keeps the lowest score seen so far.
      if (best != null && value < limit * 100) break;
    }
    // No row in even the widest band lies within 120 km.
    if (best == null) throw new IOException();
    return disambiguate(ctx, best);
  }
}
