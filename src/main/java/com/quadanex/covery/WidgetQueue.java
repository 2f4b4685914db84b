/*
 * Feeds the widget's queue list. Widget publishes a copy of the player's queue as the static live
 * snapshot, and each list factory takes whichever snapshot is live when it is created or told its
 * data changed. Each snapshot has a random key that every row's fill-in intent carries, so Widget
 * can reject a tap made on a list drawn from an older snapshot.
 */
package com.quadanex.covery;

import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetQueue extends RemoteViewsService {

    /**
     * Replaced as a whole by Widget.draw, never edited; volatile so factories see the newest
     * reference whatever thread they run on.
     */
    static volatile Snapshot live = new Snapshot(null);

    static final class Row {
        final String id;
        final String title;
        final String user;
        Row(JSONObject row) {
            id = row.optString("id");
            title = CastNotes.text(row, "title", 120);
            user = CastNotes.text(row, "user", 120);
        }
    }

    /**
     * Rows copy their strings out of the JSON at construction, so later edits to the player's
     * queue do not change what the list shows. A null player gives an empty snapshot with current
     * at -1.
     */
    static final class Snapshot {
        final int current;
        final List<Row> rows = new ArrayList<>();
        final String key = UUID.randomUUID().toString();
        Snapshot(Player player) {
            current = player == null ? -1 : player.idx;
            if (player != null)
                for (int i = 0; i < player.queue.length(); i++)
                    rows.add(new Row(player.queue.optJSONObject(i)));
        }
        // A pick only counts if it came from this snapshot and the queue is still the one shown
        boolean accepts(String token, int selected, JSONArray array, JSONArray shown) {
            return key.equals(token) && array == shown && selected >= 0 && selected < rows.size()
                    && array.optJSONObject(selected) != null
                    && rows.get(selected).id.equals(array.optJSONObject(selected).optString("id"));
        }
    }

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new RemoteViewsService.RemoteViewsFactory() {
            // Starts from the live snapshot and is refreshed on create and on each data change;
            // destroy swaps in an empty one, so the count drops to zero.
            volatile Snapshot data = live;

            @Override
            public void onCreate() { data = live; }
            @Override
            public void onDataSetChanged() { data = live; }
            @Override
            public void onDestroy() { data = new Snapshot(null); }
            @Override
            public int getCount() { return data.rows.size(); }
            @Override
            public boolean hasStableIds() { return false; }
            @Override
            public RemoteViews getLoadingView() { return null; }

            @Override
            public RemoteViews getViewAt(int position) {
                Snapshot board = data;
                // A snapshot that is no longer live yields no row, so an old queue is not drawn
                // while a reload is pending.
                if (board != live || position < 0 || position >= board.rows.size()) return null;
                Row track = board.rows.get(position);
                RemoteViews row = new RemoteViews(getPackageName(), R.layout.widget_track);
                // The current track shows a play mark instead of its 1-based number, and its title
                // gets a different colour.
                row.setTextViewText(R.id.num,
                        position == board.current ? "▶" : String.valueOf(position + 1));
                row.setTextViewText(R.id.song, track.title);
                row.setTextColor(R.id.song, position == board.current ? CastCard.MINT : CastCard.LIGHT);
                row.setTextViewText(R.id.singer, track.user);
                // Adds the index and snapshot key to the PICK template that Widget sets on the
                // list.
                row.setOnClickFillInIntent(R.id.entry, new Intent().putExtra("index", position)
                        .putExtra("snapshot", board.key));
                return row;
            }

            @Override
            public int getViewTypeCount() { return 1; }
            @Override
            public long getItemId(int position) { return position; }
        };
    }
}
