/*
 * Holds the latest notes document and builds the JSON card objects that CastCard draws and
 * subtitle summarises. set swaps in a new document through the volatile data field, and make reads
 * it once per call. make copies length-capped track and info fields, picks a language, and lists
 * the upcoming tracks. displayed remembers which art URL was last shown for a track, so make can
 * keep that picture instead of switching to another alternative.
 */
package com.quadanex.covery;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CastNotes {

    /**
     * Starts empty, so until set succeeds, cards carry only track fields and the device language
     * decides lang.
     */
    static volatile JSONObject data = new JSONObject();

    /**
     * Replaces data only when the text parses, has an "info" object, and that object has at most
     * 1200 keys. Otherwise the previous document stays and the error is dropped.
     */
    static void set(String notes) {
        try {
            JSONObject parsed = new JSONObject(notes);
            JSONObject map = parsed.getJSONObject("info");

            if (map.length() <= 1200) {
                data = parsed;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the value under key, or empty for a null source, cut to at most limit chars. A
     * surrogate pair is never split: if char limit-1 is a high surrogate, the cut moves back one,
     * so limit 5 over an emoji starting at char 5 keeps 4 chars.
     */
    static String text(JSONObject source, String key, int limit) {
        String value = source != null ? source.optString(key, "") : "";

        if (value.length() <= limit) {
            return value;
        }

        int cut = limit > 0
                && Character.isHighSurrogate(value.charAt(limit - 1))
                ? limit - 1
                : limit;

        return value.substring(0, cut);
    }

    static JSONObject make(
            JSONArray tracks, int position, int style, boolean keepOrder, String listName)
            throws JSONException {

        JSONObject root = data;
        JSONObject map = root.optJSONObject("info");
        JSONObject track = tracks.getJSONObject(position);
        String id = track.getString("id");

        JSONObject info = map != null ? map.optJSONObject(id) : null;
        JSONObject out = new JSONObject()
                .put("id", id)
                .put("title", text(track, "title", 120))
                .put("user", text(track, "user", 120));

        for (String key : new String[]{
                "original", "source", "style", "date", "album", "venue"}) {

            out.put(key, text(info, key, 120));
        }

        for (String key : new String[]{
                "artistPic", "albumPic", "art", "artAlt", "replica"}) {

            String value = text(info, key, 640);

            if (value.startsWith("https://")) {
                out.put(key, value);
            }
        }

        // If the art last shown for this id is one of the alternatives and not the current art, it
        // becomes art and the current art moves to artAlt. This keeps the displayed picture from
        // changing between cards.
        String seen = displayed.get(id);

        if (seen != null
                && !seen.equals(out.optString("art"))
                && (seen.equals(out.optString("artAlt"))
                || seen.equals(out.optString("replica")))) {

            out.put("artAlt", out.optString("art"));
            out.put("art", seen);
        }

        out.put("guess", info != null && info.optBoolean("guess"));
        out.put("position", position + 1)
                .put("count", tracks.length())
                .put("duration", track.optInt("sec"));

        // A non-empty list name from the caller wins; otherwise the document's list is used,
        // capped at 85 chars.
        out.put("list", listName != null && !listName.isEmpty()
                ? listName : text(root, "list", 85));

        String language = root.optString(
                "lang",
                Locale.getDefault().getLanguage()
        );

        // Anything other than es or ca becomes en, matching the three choices tr handles.
        out.put("lang", "es".equals(language) || "ca".equals(language)
                ? language : "en");

        JSONArray upcoming = new JSONArray();

        // Style 2 repeats the current track once. Style 1 without keepOrder wraps past the end,
        // and other cases stop there. With 5 tracks at position 3 in style 1, the entries are 4,
        // 0, 1. The offset < length test keeps wrapping from reaching the current track, so 2
        // tracks yield one entry.
        for (int offset = 1; offset <= 3; offset++) {
            int next = style == 2 ? position : position + offset;

            if (next >= tracks.length()) {
                if (!keepOrder && style == 1
                        && offset < tracks.length()) {
                    next %= tracks.length();
                } else {
                    break;
                }
            }

            if (style == 2 && offset > 1) {
                break;
            }

            JSONObject item = tracks.getJSONObject(next);

            upcoming.put(new JSONObject()
                    .put("title", text(item, "title", 120))
                    .put("user", text(item, "user", 120)));
        }

        return out.put("next", upcoming);
    }

    /**
     * Matches ca first, then es, and returns en for anything else, including a missing lang.
     */
    static String tr(
            JSONObject card, String es, String ca, String en) {

        return "ca".equals(card.optString("lang"))
                ? ca
                : "es".equals(card.optString("lang"))
                ? es
                : en;
    }

    static String subtitle(JSONObject card) {
        return subtitle(card, false);
    }

    /**
     * Starts from the fixed title. With tags, it appends the original or possible-artist credit
     * and the album when present. It then adds the m:ss duration and the next track's title, each
     * joined by "  ·  ".
     */
    static String subtitle(JSONObject card, boolean tags) {
        JSONArray upcoming = card.optJSONArray("next");
        String out = "Covery by Samplewood";

        if (tags) {
            String original = card.optString("original");
            String album = card.optString("album");

            if (!original.isEmpty()) {
                out = "Covery by Samplewood  ·  "
                        + (card.optBoolean("guess")
                        ? tr(card,
                        "Posible artista",
                        "Possible artista",
                        "Possible artist")
                        : "Original")
                        + "  " + original;
            }

            if (!album.isEmpty()) {
                out += "  ·  " + tr(card, "Álbum", "Àlbum", "Album")
                        + "  " + album;
            }
        }

        int duration = card.optInt("duration");

        if (duration > 0) {
            out += "  ·  " + String.format(
                    Locale.ROOT,
                    "%d:%02d",
                    duration / 60,
                    duration % 60
            );
        }

        if (upcoming != null && upcoming.length() > 0) {
            out += "  ·  " + tr(card, "Sigue", "Següent", "Next")
                    + "  " + upcoming.optJSONObject(0)
                    .optString("title");
        }

        return out;
    }

    /**
     * The access-ordered map makes even get refresh an entry, so the least recently used id is
     * evicted once more than 96 are held. The synchronized wrapper serialises these reorderings.
     */
    static final Map<String, String> displayed = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(120, .75f, true) {

                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<String, String> eldest) {

                    return size() > 96;
                }
            }
    );

    /**
     * Records url only when it is an https URL of at most 640 chars that equals the track's art,
     * artAlt or replica in the current notes. These are the same candidates make can swap back in.
     */
    static void displayed(String id, String url) {
        JSONObject map = data.optJSONObject("info");
        JSONObject info = map == null ? null : map.optJSONObject(id);

        if (info != null && url != null
                && url.startsWith("https://")
                && url.length() <= 640
                && (url.equals(info.optString("art"))
                || url.equals(info.optString("artAlt"))
                || url.equals(info.optString("replica")))) {

            displayed.put(id, url);
        }
    }
}
