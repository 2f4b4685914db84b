/*
 * Picks one album for a song by searching the Deezer API with quoted artist and track fields, then
 * scoring the results. `query` downloads and parses the reply, and `select` keeps rows by the
 * given artist whose normalized title matches and whose album and cover pass the filters. The best
 * row becomes an object with artist id, album id, album name and cover URL. Null means no usable
 * match.
 */
package com.quadanex.covery;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AlbumLookup {

    static JSONObject query(long artistId, String artist, String title) throws Exception {
        // Double quotes are removed so the values cannot close the quoted search fields.
        String field = "artist:\"" + artist.replace("\"", "") + "\" track:\"" + title.replace("\"", "") + "\"";
        // `URLEncoder` encodes spaces as "+", and these are rewritten as "%20".
        URL url = new URL("https://api.deezer.com/search?q=" + URLEncoder.encode(field, "UTF-8").replace("+", "%20"));
        HttpURLConnection link = (HttpURLConnection) url.openConnection();
        link.setConnectTimeout(4700);
        link.setReadTimeout(5500);
        // A redirect is not followed, so it gives a non-200 code and a null result.
        link.setInstanceFollowRedirects(false);
        try {
            if (link.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (Reader reader = new InputStreamReader(link.getInputStream(), "UTF-8")) {
                StringBuilder text = new StringBuilder();
                char[] block = new char[4096];
                int count;
                while ((count = reader.read(block)) != -1) {
                    // Stops with null before the body grows past 320000 chars.
                    if (text.length() + count > 320000) return null;
                    text.append(block, 0, count);
                }
                return select(new JSONObject(text.toString()).optJSONArray("data"), artistId, title);
            }
        } finally {
            link.disconnect();
        }
    }

    static JSONObject select(JSONArray results, long artistId, String title) throws JSONException {
        String titleKey = key(title);
        // A title that normalizes to fewer than 2 chars, a non-positive artist id or a missing
        // `data` array gives null.
        if (titleKey.length() < 2 || artistId <= 0 || results == null) return null;
        JSONObject best = null;
        int points = 0;
        for (int index = 0; index < results.length(); index++) {
            JSONObject row = results.optJSONObject(index);
            if (row == null) continue;
            JSONObject artist = row.optJSONObject("artist");
            JSONObject album = row.optJSONObject("album");
            if (artist == null || album == null || artist.optLong("id") != artistId || album.optLong("id") <= 0) continue;
            String name = row.optString("title", "");
            String shortTitle = row.optString("title_short", name);
            String albumName = album.optString("title", "");
            String cover = album.optString("cover_big", "");
            if (!titleKey.equals(key(name)) && !titleKey.equals(key(shortTitle))) continue;
            // Rejects empty or overlong album names, covers not matching the expected image URL
            // pattern, and titles or albums containing words such as karaoke, remix or live.
            if (albumName.isEmpty() || albumName.length() > 180 || !cover.matches("https://cdn-images[.]dzcdn[.]net/images/cover/[A-Za-z0-9]+/[A-Za-z0-9.-]+") || (name + " " + albumName).matches("(?is).*(?:\\b(?:karaoke|tribute|covers|compilation|rehearsal|demo|remixes|remix|greatest hits|best of|live at|live in|live from|instrumental version)\\b|\\(live|\\[live).*")) continue;
            // Prefer albums not named after the song, then exact full-title matches
            int score = (titleKey.equals(key(albumName)) ? 0 : 2) + (titleKey.equals(key(name)) ? 2 : 1);
            // Scores run from 4 (full title matches, album named differently) through 3 and 2 down
            // to 1 (only the short title matches, album named like the song). The strict
            // comparison keeps the first row among ties.
            if (score > points) {
                points = score;
                best = new JSONObject().put("artistId", artistId).put("albumId", album.optLong("id")).put("album", albumName).put("albumPic", cover);
            }
        }
        return best;
    }

    static String key(String value) {
        // NFD splits accented letters into base letter and mark, and the mark is stripped with
        // every other non-alphanumeric char; "Café & Co." becomes "cafeandco".
        return Normalizer.normalize(value.toLowerCase(Locale.ROOT).replace("&", "and"), Normalizer.Form.NFD).replaceAll("[^a-z0-9]", "");
    }
}
