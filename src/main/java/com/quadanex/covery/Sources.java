/*
 * Turns raw track JSON into compact records and scrapes a concert listing page into event rows.
 * `parse` keeps only entries that pass `allowed`, trimming and truncating each text field through
 * `text`. `agenda` splits the HTML at each date label, pulls out the date, title and venue with
 * regexes, and maps the venue to a city.
 */
package com.quadanex.covery;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Sources {
  static boolean allowed(JSONObject i) {
    JSONObject access = i.optJSONObject("access");
    return i.optBoolean("is_available", false)
        && i.optBoolean("is_streamable", false)
        && !i.optBoolean("is_stream_gated", true)
        && !i.optBoolean("is_delete") && !i.optBoolean("is_unlisted")
        && access != null && access.optBoolean("stream", false);
  }

  static String text(JSONObject source, String field, int max) {
    // A JSON null gives "" instead of the text "null". The value is trimmed and then cut to at
    // most `max` chars.
    String value = source.isNull(field) ? "" : source.optString(field, "").trim();
    return value.substring(0, Math.min(max, value.length()));
  }

  static JSONArray parse(JSONArray data) throws JSONException {
    JSONArray out = new JSONArray();
    for (int k = 0; k < data.length(); k++) {
      JSONObject i = data.optJSONObject(k);
      if (i == null || !allowed(i)) continue;
      JSONObject u = i.optJSONObject("user"), artwork = i.optJSONObject("artwork");
      String id = i.optString("id", "");
      String full = text(i, "title", 200), song = text(i, "cover_original_song_title", 180);
      // Entries without a user or title, or whose id is not 2 to 20 letters or digits, are
      // skipped.
      if (u == null || full.isEmpty() || !id.matches("[A-Za-z0-9]{2,20}")) continue;
      // The title prefers the original song title and falls back to the full title. The `access`
      // lookup for `downloadable` cannot be null here because `allowed` already required it.
      // Negative durations become 0.
      out.put(new JSONObject().put("id", id).put("title", song.isEmpty() ? full : song)
          .put("full", full)
          .put("downloadable", i.optBoolean("is_downloadable") && !i.optBoolean("is_download_gated", true)
              && i.optJSONObject("access").optBoolean("download"))
          .put("artist", text(i, "cover_original_artist", 150))
          .put("user", text(u, "name", 100)).put("handle", text(u, "handle", 100))
          .put("genre", text(i, "genre", 60)).put("license", text(i, "license", 100))
          .put("src", text(i, "permalink", 320))
          .put("sec", Math.max(0, i.optInt("duration")))
          .put("img", artwork == null ? "" : text(artwork, "480x480", 550))
          .put("meta", text(i, "tags", 300) + " " + text(i, "description", 700)));
    }
    return out;
  }

  static String unescape(String s) {
    // Only this fixed set of HTML entities is replaced; any other entity stays as written.
    return s.trim().replace("&#8211;", "–").replace("&#8230;", "…")
        .replace("&#8217;", "’").replace("&amp;", "&")
        .replace("&#039;", "'").replace("&quot;", "\"");
  }

  static JSONArray agenda(String html) {
    JSONArray data = new JSONArray();
    // `parts[0]` is the text before the first label, so the loop starts at 1. The `k < 61` bound
    // keeps at most 60 events.
    String[] parts = html.split("mec-start-date-label\">");
    // These are Spanish month abbreviations. `indexOf` + 1 gives 1 to 12, and an unknown month
    // gives 0, which makes `LocalDate.of` throw so that entry is skipped.
    List<String> months = Arrays.asList("ene feb mar abr may jun jul ago sep oct nov dic".split(" "));
    for (int k = 1; k < parts.length && k < 61; k++) try {
      String b = parts[k];
      Matcher day = Pattern.compile("^(\\d{1,2}) ([A-Za-z]{3}) (20\\d{2})").matcher(b);
      Matcher event = Pattern.compile("<a class=\"mec-color-hover\"[^>]*>([^<]{2,240})</a>").matcher(b);
      Matcher place = Pattern.compile("mec-location-name\">([^<]{2,160})").matcher(b);
      // All three fields must be found within the same chunk, or the entry is dropped.
      if (!day.find() || !event.find() || !place.find()) continue;
      LocalDate date = LocalDate.of(Integer.parseInt(day.group(3)),
          months.indexOf(day.group(2).toLowerCase(Locale.ROOT)) + 1, Integer.parseInt(day.group(1)));
      String where = unescape(place.group(1));
      // The city comes from the venue name, and any venue not listed maps to the region name.
      String city = where.equals("Sala Vivaldi") || where.startsWith("Sala Razzmatazz") ? "Barcelona"
          : where.contains("Reus") ? "Reus"
          : where.contains("Viladecans") ? "Viladecans"
          : where.equals("Sala Salamandra") ? "L’Hospitalet" : "Catalunya";
      data.put(new JSONArray().put(city).put(date.toString()).put(unescape(event.group(1)))
          .put(where).put("https://tributosbarcelona.com/conciertos/"));
    } catch (Exception ignore) {}
    return data;
  }
}
