/*
 * Gathers upcoming concert listings for one city from several web sources and appends them as
 * uniform rows to a JSON array. fetch picks the source by name, downloads through read, and hands
 * the parsed JSON to a per-source parser. Each parser filters by city name, country, distance and
 * date, and adds rows through put. All callers share two pieces of state: a small URL-keyed
 * response cache, and a timestamp that spaces out MusicBrainz requests.
 */
package com.quadanex.covery;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class World {
    /**
     * Access-ordered LRU cache (third constructor argument true) that drops the least recently
     * read entry once it holds more than 32. Each value is {fetch time in millis, body}. A get
     * reorders the map, so every access synchronizes on it.
     */
    private static final Map<String, Object[]> cache = new LinkedHashMap<>(36, .75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Object[]> e) { return size() > 32; }
    };
    /**
     * Start time of the last MusicBrainz request. It is touched only inside the synchronized
     * mbData.
     */
    private static long mbLast;
    /**
     * Haversine great-circle distance in km on a 6371 km sphere; dla and dlo are half-differences
     * in radians. Example: two equator points one degree of longitude apart give a ≈ 7.6e-5 and
     * about 111.2 km. min(1, a) keeps asin defined when rounding pushes a just above 1.
     */
    static double km(double la1, double lo1, double la2, double lo2) {
        double r = 6371, dla = Math.toRadians(la2 - la1) / 2, dlo = Math.toRadians(lo2 - lo1) / 2,
                a = Math.pow(Math.sin(dla), 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(dlo), 2);
        return 2 * r * Math.asin(Math.sqrt(Math.min(1, a)));
    }
    /**
     * Lowercases, splits accents off with NFD, drops the combining marks, then drops everything
     * but letters and digits. Example: "München" becomes "munchen" and "New York City" becomes
     * "newyorkcity", the forms the cityName switch expects. NFD leaves "ø" whole, so it becomes
     * "o" first and "København" gives "kobenhavn".
     */
    static String key(String v) {
        return Normalizer.normalize(v.toLowerCase(Locale.ROOT).replace('ø', 'o'), Normalizer.Form.NFD)
                .replaceAll("\\p{Mn}", "").replaceAll("[^\\p{L}\\p{N}]", "");
    }
    /**
     * URLEncoder writes spaces as "+"; they become %20 here. A literal "+" was already encoded as
     * %2B, so only spaces change.
     */
    static String enc(String v) throws Exception { return URLEncoder.encode(v, "UTF-8").replace("+", "%20"); }
    static String read(String u, int max, long ttl) throws Exception {
        long t = System.currentTimeMillis();
        synchronized (cache) {
            Object[] hit = cache.get(u);
            // A hit counts only if it is younger than ttl and not stamped in the future, so a
            // clock set backwards forces a refetch.
            if (hit != null && t - (long) hit[0] < ttl && t >= (long) hit[0]) return (String) hit[1];
        }
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(6000);
        c.setReadTimeout(9500);
        // Redirects are not followed, so any 3xx reply fails the 200 check below.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", "Covery/1.2.0 (https://covery.example)");
        try {
            if (c.getResponseCode() != 200) throw new IOException();
            try (Reader r = new InputStreamReader(c.getInputStream(), "UTF-8")) {
                StringBuilder b = new StringBuilder();
                char[] a = new char[6000];
                for (int n; (n = r.read(a)) != -1; ) {
                    // The size is checked before appending, so the buffer never holds more than
                    // max chars; going over throws instead of truncating.
                    if (b.length() + n > max) throw new IOException();
                    b.append(a, 0, n);
                }
                String v = b.toString();
                // Bodies over 300000 chars are returned but not cached. The stored time is t from
                // before the request, so ttl counts from the start of the fetch.
                if (v.length() <= 300000) synchronized (cache) { cache.put(u, new Object[]{t, v}); }
                return v;
            }
        } finally { c.disconnect(); }
    }
    /**
     * Maps local spellings of a few cities, compared in key form, to English names. Any other
     * query is returned raw, and a missing query gives "".
     */
    static String cityName(JSONObject c) {
        switch (key(c.optString("query"))) {
            case "lisboa": return "Lisbon";
            case "ciudaddemexico": return "Mexico City";
            case "newyorkcity": return "New York";
            case "bruxelles":
            case "brussel": return "Brussels";
            case "wien": return "Vienna";
            case "praha": return "Prague";
            case "koln": return "Cologne";
            case "roma": return "Rome";
            case "milano": return "Milan";
            case "munchen": return "Munich";
            case "warszawa": return "Warsaw";
            case "kobenhavn": return "Copenhagen";
            default: return c.optString("query");
        }
    }
    /**
     * An empty key never matches, so a blank or punctuation-only city cannot pair with a city
     * whose name or query is empty.
     */
    static boolean same(JSONObject c, String v) {
        String k = key(v);
        return !k.isEmpty() && (k.equals(key(c.optString("name"))) || k.equals(key(c.optString("query")))
                || k.equals(key(cityName(c))));
    }
    /**
     * Falls back to UTC when "zone" is missing or is not a valid zone id.
     */
    static ZoneId zone(JSONObject o) {
        try { return ZoneId.of(o.getString("zone")); } catch (Exception e) { return ZoneOffset.UTC; }
    }
    /**
     * Missing and JSON-null values both give "". Otherwise each run of control characters becomes
     * one space and the result is trimmed.
     */
    static String text(JSONObject o, String k) {
        return o.isNull(k) ? "" : o.optString(k).replaceAll("[\\p{Cntrl}]+", " ").trim();
    }
    /**
     * Rows with empty city or title, fields over length, or a date not shaped 20YY-MM-DD are
     * dropped silently. Column order is city, date, title, venue, url, source, time, distance,
     * sold out.
     */
    static void put(JSONArray out, String city, String date, String title, String venue,
            String url, String src, String time, int dist, boolean sold) throws Exception {
        if (city.isEmpty() || title.isEmpty() || title.length() > 280 || venue.length() > 220
                || city.length() > 110 || !date.matches("20\\d\\d-\\d\\d-\\d\\d") || url.length() > 600) return;
        // Throws on impossible dates such as 2025-02-30; the parsers' per-item catch then skips
        // that item.
        LocalDate.parse(date);
        out.put(new JSONArray().put(city).put(date).put(title).put(venue).put(url).put(src)
                .put(time).put(dist).put(sold));
    }
    static String atlasUrl(JSONObject c, int r, String q, String cur) throws Exception {
        return "https://lineupatlas.com/api/v1/events?city=" + enc(cityName(c))
            + "&country=" + c.getString("cc") + (r > 0 ? "&rayon=" + r : "")
            + (q.isEmpty() ? "" : "&q=" + enc(q)) + "&limit=50"
            + (cur.isEmpty() ? "" : "&cursor=" + enc(cur));
    }
    /**
     * Each item is parsed in its own try, so one malformed item is skipped without stopping the
     * loop.
     */
    static void atlas(JSONObject root, JSONObject c, int r, double la, double lo,
            Instant min, JSONArray out) throws Exception {
        JSONArray items = root.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject o = items.getJSONObject(i);
                String city = text(o, "city"), country = text(o, "countryCode"), url = text(o, "webUrl");
                if (!url.matches("https://lineupatlas[.]com/[A-Za-z0-9_%./-]+")
                        || !"NONE".equals(o.optString("cancelState", "NONE"))) continue;
                boolean same = same(c, city) && country.equals(c.getString("cc"));
                // Missing coordinates default to 999 and fail the range test, and (0,0) is treated
                // as unknown; both give d = -1.
                double lat = o.optDouble("lat", 999), lon = o.optDouble("lng", 999),
                        d = Math.abs(lat) <= 90 && Math.abs(lon) <= 180 && (lon != 0 || lat != 0)
                                ? km(la, lo, lat, lon) : -1;
                // Without a radius only the same city counts; with one, other places need known coordinates.
                if (((r == 0 && !same) || (r != 0 && !same && d < 0)
                        || d > (r > 0 ? r : 70)) || (d < 0 && c.optBoolean("ambiguous"))) continue;
                ZoneId z = zone(c);
                // The item's own time zone wins over the city's zone; an invalid one is ignored.
                if (!text(o, "timezone").isEmpty()) try { z = ZoneId.of(text(o, "timezone")); } catch (Exception ignored) {}
                ZonedDateTime s = Instant.parse(text(o, "startsAt")).atZone(z);
                // Example: r = 0, same city, d = 85 gives 85 > 70 and the item is skipped. Events
                // that started on an earlier local day, or whose end is already past, are skipped
                // too.
                if (s.toLocalDate().isBefore(min.atZone(z).toLocalDate())
                        || (!text(o, "endsAt").isEmpty() && Instant.parse(text(o, "endsAt")).isBefore(min))) continue;
                // Time is HH:mm cut from the local start, or empty when marked to be announced. A
                // distance of -1 stays -1 after rounding.
                put(out, city, s.toLocalDate().toString(), text(o, "title"), text(o, "venue"), url,
                        "Lineup Atlas", o.optBoolean("timeTbd") ? "" : s.toLocalTime().toString().substring(0, 5),
                        (int) Math.round(d), o.optBoolean("soldOut"));
            } catch (Exception ignored) {}
        }
    }
    /**
     * Only exact city and country matches are kept, and an ambiguous city yields nothing. A start
     * shorter than 10 chars throws and that item is skipped.
     */
    static void commusic(JSONObject root, JSONObject c, Instant min, JSONArray out) throws Exception {
        JSONArray items = root.getJSONArray("data");
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject o = items.getJSONObject(i);
                String city = text(o, "city");
                if (!same(c, city) || !text(o, "country").equals(c.optString("cc"))
                        || c.optBoolean("ambiguous")) continue;
                String d = text(o, "start").substring(0, 10);
                if (!LocalDate.parse(d).isBefore(min.atZone(zone(c)).toLocalDate()))
                    put(out, city, d, text(o, "title"), text(o, "venue"),
                            "https://commusicenter.com/data", "Commusic Center", "", -1, false);
            } catch (Exception ignored) {}
        }
    }
    static void mb(JSONObject root, JSONObject c, int r, double la, double lo,
            Instant min, JSONArray out) throws Exception {
        JSONArray items = root.getJSONArray("events");
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject e = items.getJSONObject(i);
                String id = e.getString("id");
                // The id must be 36 hex digits or hyphens, and the type must be one of the listed
                // live-event kinds.
                if (!id.matches("[0-9a-f-]{36}") || e.optBoolean("cancelled")
                        || !e.optString("type", "").matches("Concert|Festival|Showcase|Launch event|Live performance"))
                    continue;
                String d = e.getJSONObject("life-span").getString("begin");
                // A begin date with no month or day fails LocalDate.parse, and the event is
                // skipped.
                if (LocalDate.parse(d).isBefore(min.atZone(zone(c)).toLocalDate())) continue;
                JSONArray rel = e.getJSONArray("relations");
                for (int j = 0; j < rel.length(); j++) {
                    JSONObject p = rel.getJSONObject(j).optJSONObject("place");
                    if (p == null) continue;
                    JSONObject a = p.optJSONObject("area"), geo = p.optJSONObject("coordinates");
                    // The first related place whose area matches the city is used; the break below
                    // keeps it to one row per event.
                    if (a == null || !same(c, text(a, "name"))) continue;
                    // A present coordinates object without latitude or longitude throws and skips
                    // the whole event.
                    double dist = geo == null ? -1 : km(la, lo, geo.getDouble("latitude"), geo.getDouble("longitude"));
                    if (dist > (r > 0 ? r : 70) || (dist < 0 && c.optBoolean("ambiguous"))) continue;
                    String tm = text(e, "time"); if (!tm.matches("[0-9]{2}:[0-9]{2}")) tm = "";
                    put(out, text(a, "name"), d, text(e, "name"), text(p, "name"),
                            "https://musicbrainz.org/event/" + id, "MusicBrainz", tm, (int) Math.round(dist), false);
                    break;
                }
            } catch (Exception ignored) {}
        }
    }
    static synchronized String mbData(JSONObject c, Instant min) throws Exception {
        // Keeps at least 1.1 s between MusicBrainz requests.
        long wait = 1100 - (System.currentTimeMillis() - mbLast);
        // Example: last start at 1000 ms and now 1400 gives a 700 ms sleep. A wait above 1100
        // means the clock moved backwards, so there is no sleep. The lock is held through read, so
        // callers queue, even on cache hits.
        if (wait > 0 && wait <= 1100) Thread.sleep(wait);
        mbLast = System.currentTimeMillis();
        // Quotes and backslashes in the name become spaces so the quoted area phrase stays intact;
        // begin is bounded from today's local date on.
        String q = "area:\"" + c.getString("name").replaceAll("[\"\\\\]", " ") + "\" AND begin:["
                + min.atZone(zone(c)).toLocalDate() + " TO *]";
        return read("https://musicbrainz.org/ws/2/event/?query=" + enc(q) + "&fmt=json&limit=50",
                900000, 21600000);
    }
    static JSONObject fetch(String src, JSONObject c, int r, double la, double lo, String cur) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject reply = new JSONObject().put("events", out);
        Instant min = Instant.now();
        // "tribute" reuses the atlas request with q=tribute and never returns a next cursor. The
        // commusic branch sends "New York City" as "New York". Names not matched throw
        // IllegalArgumentException, and min is taken once so every filter shares the same now.
        if (src.equals("atlas") || src.equals("tribute")) {
            JSONObject data = new JSONObject(read(atlasUrl(c, r, src.equals("tribute") ? "tribute" : "", cur), 600000, 3600000));
            atlas(data, c, r, la, lo, min, out); String next = text(data, "nextCursor");
            if (next.matches("[A-Za-z0-9_-]{1,120}") && src.equals("atlas")) reply.put("next", next);
        } else if (src.equals("commusic"))
            commusic(new JSONObject(read("https://commusicenter.com/api/v1/events?city="
                    + enc(c.getString("name").replace("New York City", "New York")) + "&limit=50",
                    300000, 3600000)), c, min, out);
        else if (src.equals("mb"))
            mb(new JSONObject(mbData(c, min)), c, r, la, lo, min, out);
        else if (src.equals("voca") || src.equals("utaite"))
            Directory.events(src.equals("utaite") ? 1 : 0, c, r, la, lo, min, out);
        else if (src.equals("barcelona")) {
            // Each row is read by index as city, date, title, venue and url. An empty result
            // counts as a failure, and with no per-row try a bad row aborts the whole fetch.
            JSONArray rows = Sources.agenda(read("https://tributosbarcelona.com/conciertos/", 1600000, 3600000));
            if (rows.length() == 0) throw new IOException();
            for (int i = 0; i < rows.length(); i++) {
                JSONArray e = rows.getJSONArray(i); String city = e.getString(0);
                // && binds tighter than ||, so the L’Hospitalet exception applies only when c's id
                // equals 3120619, and the date test applies to both cases.
                if ((same(c, city) || city.equals("L’Hospitalet") && c.optInt("id") == 3120619)
                        && !LocalDate.parse(e.getString(1)).isBefore(min.atZone(zone(c)).toLocalDate()))
                    put(out, city, e.getString(1), e.getString(2), e.getString(3),
                            e.getString(4), "Tributos Barcelona", "", -1, false);
            }
        } else throw new IllegalArgumentException();
        return reply;
    }
}
