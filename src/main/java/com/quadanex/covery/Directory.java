/*
 * Queries three song and event databases, chosen by an index into HOST and NAME, and reduces their
 * JSON responses to compact rows. songs requests a page of cover songs, and parse turns it into
 * rows with at most one outside video link each. events fetches upcoming concerts, and concerts
 * filters them by country, date and distance before adding them through World.put. Network reads
 * and distance math go through World, and text fields go through Sources.
 */
package com.quadanex.covery;

import java.time.Instant;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Directory {
  static final String[] HOST = { "vocadb.net", "utaitedb.net", "touhoudb.com" };
  static final String[] NAME = { "VocaDB", "UtaiteDB", "TouhouDB" };

  static String root(int index) { return "https://" + HOST[index]; }

  static String external(JSONObject item) {
    // Only enabled original uploads yield a link. Each service's id must fit its pattern or the
    // result is "", so no unexpected value is placed into a built URL.
    if (item.optBoolean("disabled") || !"Original".equals(item.optString("pvType"))) return "";
    String value = item.optString("pvId"), site = item.optString("service");
    switch (site) {
      case "Youtube":
        return value.matches("[A-Za-z0-9_-]{11}") ? "https://www.youtube.com/watch?v=" + value : "";
      case "NicoNicoDouga":
        return value.matches("(sm|so|nm)?[0-9]{4,14}") ? "https://www.nicovideo.jp/watch/" + value : "";
      case "Bilibili":
        return value.matches("BV[a-zA-Z0-9]{10}|av[0-9]+") ? "https://www.bilibili.com/video/" + value : "";
      case "SoundCloud":
        String url = item.optString("url");
        return url.matches("https://soundcloud[.]com/[A-Za-z0-9_-]+/[A-Za-z0-9_-]+") ? url : "";
      default:
        return "";
    }
  }

  static JSONObject parse(int index, JSONObject response, int offset) throws Exception {
    JSONArray input = response.getJSONArray("items"), rows = new JSONArray();
    Set<Integer> seen = new HashSet<>();
    for (int i = 0; i < input.length(); i += 1) {
      JSONObject item = input.optJSONObject(i);
      // Drops deleted items, non-covers, ids below 1 and repeated ids, keeping the first row for
      // each id.
      if (item == null || item.optBoolean("deleted") || !"Cover".equals(item.optString("songType")) || item.optInt("id") < 1 || !seen.add(item.getInt("id"))) continue;
      String title = Sources.text(item, "name", 185), artist = Sources.text(item, "artistString", 180);
      if (title.isEmpty() || artist.isEmpty()) continue;
      JSONArray pvs = item.optJSONArray("pvs");
      String video = "";
      for (int k = 0; pvs != null && k < pvs.length(); k += 1) {
        JSONObject pv = pvs.optJSONObject(k);
        if (pv == null) continue;
        String url = external(pv);
        // A YouTube link wins at once. Otherwise the first non-empty link from another service is
        // kept.
        if (url.startsWith("https://www.youtube.com/")) { video = url; break; }
        if (video.isEmpty()) video = url;
      }
      String url = root(index) + "/S/" + item.getInt("id");
      // Row order is title, artist, page link, video link, additional names, then length in
      // seconds.
      rows.put(new JSONArray().put(title).put(artist).put(url).put(video).put(Sources.text(item, "additionalNames", 85)).put(item.optInt("lengthSeconds")));
    }
    // next counts skipped items too, so offset 25 with 25 items gives 50 even if some rows were
    // filtered out.
    return new JSONObject().put("rows", rows).put("total", response.optInt("totalCount")).put("next", offset + input.length());
  }

  static JSONObject songs(int index, String search, int offset) throws Exception {
    // The first unfiltered page omits start, while every other request passes the offset.
    String path = offset <= 0 && search.isEmpty() ? "/api/songs?songTypes=Cover&onlyWithPvs=true&maxResults=25&fields=PVs,AdditionalNames&sort=RatingScore&getTotalCount=true" :
      "/api/songs?songTypes=Cover&onlyWithPvs=true&maxResults=25&fields=PVs,AdditionalNames&sort=RatingScore&getTotalCount=true&start=" + offset;
    if (!search.isEmpty()) path += "&query=" + World.enc(search) + "&nameMatchMode=Partial";
    return parse(index, new JSONObject(World.read(root(index) + path, 1_700_000, 3_600_000)), offset);
  }

  static void concerts(int index, JSONObject response, JSONObject entry, int km, double lat, double lng, Instant cutoff, JSONArray out) throws Exception {
    JSONArray input = response.getJSONArray("items");
    // Each item has its own try, so one malformed entry is skipped rather than ending the loop.
    for (int i = 0; i < input.length(); i += 1) try {
      JSONObject item = input.getJSONObject(i), place = item.getJSONObject("venue"), point = place.getJSONObject("coordinates");
      if (item.optBoolean("deleted") || place.optBoolean("deleted") || !place.optString("addressCountryCode").equals(entry.optString("cc")) || !point.optBoolean("hasValue") || item.optInt("id") <= 0) continue;
      String date = item.getString("date").substring(0, 10), name = Sources.text(item, "name", 220);
      String venue = Sources.text(place, "name", 180);
      // Compares the event date with the cutoff's date in the entry's own zone. Names containing
      // "cancel" in any case are dropped.
      if (venue.isEmpty() || LocalDate.parse(date).isBefore(cutoff.atZone(World.zone(entry)).toLocalDate()) || name.toLowerCase(Locale.ROOT).contains("cancel")) continue;
      double distance = World.km(lat, lng, point.getDouble("latitude"), point.getDouble("longitude"));
      // named is true when the entry's name key appears within the key of the venue, address and
      // event name.
      boolean named = World.key(venue + " " + place.optString("address") + " " + name).contains(World.key(entry.getString("name")));
      // A km of 0 keeps only named matches within 30 km. A positive km keeps anything within that
      // radius, named or not.
      if (km == 0 && (distance > 30 || !named) || km > 0 && distance > km) continue;
      String label = named ? entry.getString("name") : Sources.text(place, "address", 105);
      // The label falls back from the entry name to the venue address to the country name.
      if (label.isEmpty()) label = entry.optString("country");
      World.put(out, label, date, name, venue, root(index) + "/E/" + item.getInt("id"), NAME[index], "", (int) Math.round(distance), false);
    } catch (Exception ignored) { }
  }

  static void events(int index, JSONObject entry, int km, double lat, double lng, Instant cutoff, JSONArray out) throws Exception {
    String after = cutoff.atZone(World.zone(entry)).toLocalDate().toString();
    String url = root(index) + "/api/releaseEvents?category=Concert&afterDate=" + after + "&maxResults=50&fields=Venue&getTotalCount=true&lang=English";
    concerts(index, new JSONObject(World.read(url, 700_000, 21_600_000)), entry, km, lat, lng, cutoff, out);
  }
}
