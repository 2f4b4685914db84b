/*
 * Fetches artist or album details from the Deezer API through `World.read` and reduces them to a
 * small JSON card. `load` checks the id, `details` checks that the reply matches the requested id
 * and type, and `tracks` turns a page of tracks into rows. Artist cards add album and fan counts
 * plus top tracks. Album cards add genre, date, label, counts, duration and the track list.
 */
package com.quadanex.covery;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class Cards {

    static final String BASE = "https://api.deezer.com/";

    static JSONObject load(boolean artist, long artistId, long albumId) throws Exception {
        long id = artist ? artistId : albumId;
        // Ids outside 1 to 99999999999 are rejected before any request.
        if (id < 1 || id > 99999999999L) throw new IOException();
        String url = BASE + (artist ? "artist/" : "album/") + id;
        JSONObject data = details(new JSONObject(World.read(url, 800000, 86400000L)), artist, artistId, albumId);
        if (artist) try {
            // Top tracks are optional: if this fails, the card is returned without `tracks`.
            data.put("tracks", tracks(new JSONObject(World.read(url + "/top?limit=8", 350000, 86400000L)), artistId));
        } catch (Exception ignored) {}
        return data;
    }

    static JSONObject details(JSONObject item, boolean artist, long artistId, long albumId) throws Exception {
        long id = artist ? artistId : albumId;
        // The reply must carry exactly the requested id and type.
        if (id <= 0 || item.optLong("id") != id || !item.optString("type").equals(artist ? "artist" : "album")) throw new IOException();
        JSONObject data = new JSONObject().put("id", id);
        if (artist) {
            return data.put("albums", item.optInt("nb_album")).put("fans", item.optInt("nb_fan"));
        }
        // Album cards check the album's artist only when `artistId` is positive.
        if (artistId > 0 && item.getJSONObject("artist").optLong("id") != artistId) throw new IOException();
        JSONArray genres = item.has("genres") ? item.getJSONObject("genres").optJSONArray("data") : null;
        // Only the first genre is kept.
        if (genres != null && genres.length() > 0) data.put("genre", Sources.text(genres.getJSONObject(0), "name", 65));
        // Passing 0 turns off the artist filter for the album's own tracks.
        return data.put("date", Sources.text(item, "release_date", 10)).put("label", Sources.text(item, "label", 90)).put("songs", item.optInt("nb_tracks")).put("duration", item.optInt("duration")).put("tracks", tracks(item.optJSONObject("tracks"), 0));
    }

    static JSONArray tracks(JSONObject page, long artistId) throws Exception {
        JSONArray source = page == null ? null : page.optJSONArray("data");
        JSONArray result = new JSONArray();
        if (source == null) return result;
        // At most the first 120 entries are read.
        for (int index = 0; index < Math.min(source.length(), 120); index++) {
            JSONObject item = source.optJSONObject(index);
            // Entries are skipped when the id is missing, when they are marked unreadable (a
            // missing flag counts as readable), or when a positive `artistId` does not match.
            if (item == null || item.optLong("id") <= 0 || !item.optBoolean("readable", true) || artistId > 0 && (item.optJSONObject("artist") == null || item.getJSONObject("artist").optLong("id") != artistId)) continue;
            String title = Sources.text(item, "title", 160);
            // Each row is [position, title, id, duration], and the position is the index in the
            // source page plus one. Skipped entries leave gaps: dropping the second entry gives
            // positions 1 and 3.
            if (!title.isEmpty()) result.put(new JSONArray().put(index + 1).put(title).put(item.getLong("id")).put(item.optInt("duration")));
        }
        return result;
    }
}
