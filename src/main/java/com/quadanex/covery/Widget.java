/*
 * Drives the home-screen player widget from the state of the running Player service. draw reads
 * the player, builds a notes object through CastNotes and pushes RemoteViews to each placed widget
 * instance. render paints artwork on a single worker thread and posts each result back to the main
 * handler only while the signature string still matches the notes it was painted from. Static
 * fields hold state shared by all instances: which widgets have their queue list open, the last
 * signature and bitmaps, and the queue, index and session last published as the WidgetQueue
 * snapshot. Taps on the queue button and on list rows come back here as SHOW and PICK broadcasts.
 */
package com.quadanex.covery;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Widget extends AppWidgetProvider {

    static final String SHOW = "com.quadanex.covery.SHOW";
    static final String PICK = "com.quadanex.covery.PICK";

    /**
     * Main-thread handler; render posts finished bitmaps here, and metadata debounces refresh
     * through it.
     */
    static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread runs paint jobs in turn, so an older paint ends before a newer one starts; a
     * queued job whose signature is already outdated returns at once.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Ids of widget instances whose queue list is open. SHOW toggles an id, a successful PICK or
     * onDeleted removes it, and draw clears the set when nothing can be shown.
     */
    static final Set<Integer> lists = new HashSet<>();
    /**
     * Text of the notes last sent to render; volatile because the worker compares it from its own
     * thread to discard outdated paints.
     */
    static volatile String signature = "";
    /**
     * The small cover and the full card bitmaps belong to the current signature; draw clears them
     * when the signature changes, so the previous track's art is not shown beside new text.
     */
    static Bitmap cover;
    static Bitmap art;
    /**
     * Queue array, index and session last published as WidgetQueue.live; draw compares them with
     * the player to decide whether the list needs fresh data.
     */
    static JSONArray order;
    static int index = -1;
    static String session = "";

    /**
     * Posted by metadata; redraws using the player as the context, and does nothing when no usable
     * player exists.
     */
    static final Runnable refresh = () -> {
        Player player = player();
        if (player != null) draw(player, false);
    };

    /**
     * Opens Main; the card, the mini view and every offline control use it.
     */
    static PendingIntent open(Context ctx) {
        return PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, Main.class), PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Sends a control action such as prev, toggle or next straight to the Player service.
     */
    static PendingIntent ctrl(Context ctx, String action) {
        return PendingIntent.getService(ctx, 0,
                new Intent(ctx, Player.class).setAction(action), PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Broadcasts back to this provider with the widget id, which is also the request code, so each
     * instance gets its own PendingIntent instead of sharing one whose extras FLAG_UPDATE_CURRENT
     * would overwrite. Before API 31 a PendingIntent is mutable unless marked immutable, so the
     * PICK template needs no extra flag there.
     */
    static PendingIntent action(Context ctx, String name, int id) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // The list template must stay mutable so fill-in intents can add the picked row
        if (!PICK.equals(name))
            flags |= PendingIntent.FLAG_IMMUTABLE;
        else if (Build.VERSION.SDK_INT >= 31)
            flags |= PendingIntent.FLAG_MUTABLE;
        return PendingIntent.getBroadcast(ctx, id,
                new Intent(ctx, Widget.class).setAction(name).putExtra("widget", id), flags);
    }

    /**
     * Returns the running player only if it is authorized and has a non-empty id and queue. A null
     * result makes draw show the offline widget and makes onReceive and posted paints do nothing.
     */
    static Player player() {
        Player player = Player.running;
        return player != null && player.authorized() && !player.id.isEmpty()
                && player.queue.length() > 0 ? player : null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only SHOW and PICK are handled here; other actions go to the base provider, which
        // dispatches them to onUpdate, onDeleted and onAppWidgetOptionsChanged.
        if (PICK.equals(action) || SHOW.equals(action)) {
            Player player = player();
            if (player == null) return;
            int id = intent.getIntExtra("widget", -1);
            if (SHOW.equals(action)) {
                // Set.add returns false when the id is already present, so a second tap removes it
                // and the queue button acts as a toggle.
                if (!lists.add(id))
                    lists.remove(id);
                // data=true makes draw tell the list adapter to reload.
                draw(context, true);
                return;
            }
            WidgetQueue.Snapshot board = WidgetQueue.live;
            int selected = intent.getIntExtra("index", -1);
            // Besides the key and the identity of the queue, the index must fall inside the
            // snapshot's rows, and the row there must still have the same id. For example, a tap
            // on row 3 after that slot now holds another track's id is dropped.
            if (board.accepts(intent.getStringExtra("snapshot"), selected, player.queue, order)) {
                // Picking closes this widget's list before the track loads.
                lists.remove(id);
                JSONObject row = player.queue.optJSONObject(selected);
                // The row's "at" entry and the player's failure counter are reset before the
                // picked index is loaded at 0; draw then republishes the list if it sees the index
                // or queue changed.
                row.remove("at");
                player.failures = 0;
                player.load(selected, 0);
                draw(context, false);
            }
            return;
        }
        super.onReceive(context, intent);
    }
    @Override
    public void onDeleted(Context context, int[] ids) {
        // Keeps the open-list set free of ids for removed widgets.
        for (int id : ids) lists.remove(id);
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        draw(context, true);
    }
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
            int id, Bundle options) {
        draw(context, true);
    }

    static void update(Context context, String title, boolean playing) {
        draw(context, false);
    }

    /**
     * Each call cancels any pending refresh and schedules a new one 180 ms later, so a burst of
     * metadata changes leads to a single redraw.
     */
    static void metadata() {
        ui.removeCallbacks(refresh);
        ui.postDelayed(refresh, 180);
    }

    /**
     * data=true forces each widget's list to reload even when the queue looks unchanged.
     */
    static void draw(Context context, boolean data) {
        Context app = context.getApplicationContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int[] ids = manager.getAppWidgetIds(new ComponentName(app, Widget.class));
        Player player = player();
        // With no widgets or no usable player, all cached state is dropped and an empty snapshot
        // is published. If widgets exist, the loop below still draws them in their offline form.
        if (ids.length == 0 || player == null) {
            lists.clear();
            signature = "";
            cover = null;
            art = null;
            order = null;
            index = -1;
            session = "";
            WidgetQueue.live = new WidgetQueue.Snapshot(null);
            if (ids.length == 0) return;
        }
        // Stays empty when offline, so views falls back to its fixed texts.
        JSONObject notes = new JSONObject();
        // True when the queue shown in the list no longer matches the player's
        boolean changed = player == null || order != player.queue || index != player.idx
                || !session.equals(player.sid == null ? "" : player.sid);
        if (player != null) {
            // A new snapshot, with a new key, is published only when the shown queue changed, so
            // taps on rows drawn from the old snapshot are rejected.
            if (changed) {
                order = player.queue;
                index = player.idx;
                session = player.sid == null ? "" : player.sid;
                WidgetQueue.live = new WidgetQueue.Snapshot(player);
            }
            try {
                notes = CastNotes.make(player.queue, player.idx, player.repeat, player.radio, player.carName);
            } catch (JSONException ignored) {
                // If the notes cannot be built, nothing is drawn on this call.
                return;
            }
            String screen = notes.toString();
            // Only a change in what would be shown starts a new paint. The redraw that render
            // posts back builds the same text, so it does not start another paint.
            if (!screen.equals(signature)) {
                signature = screen;
                cover = null;
                art = null;
                render(app, screen, notes);
            }
        }
        for (int id : ids) {
            Bundle options = manager.getAppWidgetOptions(id);
            // Landscape sizes from max width and min height, portrait from min width and max
            // height; 260 and 300 apply when the host supplies no value.
            boolean landscape = app.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            int width = options.getInt(landscape ? "appWidgetMaxWidth" : "appWidgetMinWidth", 260);
            int height = options.getInt(landscape ? "appWidgetMinHeight" : "appWidgetMaxHeight", 300);
            boolean open = lists.contains(id);
            WidgetSize size = new WidgetSize(width, height, open, player != null);
            manager.updateAppWidget(id, views(app, player, id, height, notes, size,
                    changed || data));
            // Makes the adapter's factory run onDataSetChanged, which picks up WidgetQueue.live.
            if (changed || data)
                manager.notifyAppWidgetViewDataChanged(id, R.id.tracks);
        }
    }

    /**
     * Runs two passes on the worker, the second only after picturesFor loads the images. The
     * signature is checked before each pass, after loading and again on the main thread, so work
     * for notes that have since changed is thrown away.
     */
    static void render(Context context, String screen, JSONObject notes) {
        worker.execute(() -> {
            if (!signature.equals(screen)) return;
            try {
                CastCard renderer = new CastCard();
                Bitmap[] pix = new Bitmap[3];
                // First pass paints without pictures, second pass once they are loaded
                for (int part = 0; part < 2 && signature.equals(screen); part++) {
                    if (part == 1) pix = renderer.picturesFor(notes);
                    if (!signature.equals(screen)) return;
                    Bitmap large = renderer.paintCard(notes, pix, 548);
                    // The small cover is pix[0] drawn into a fresh 150×150 bitmap; on the first
                    // pass pix still holds only nulls.
                    Bitmap small = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
                    renderer.c = new Canvas(small);
                    renderer.img(pix[0], 0, 0, 150, 14);
                    // Bitmaps are handed over on the main thread, where draw also reads art and
                    // cover, and then every widget is redrawn.
                    ui.post(() -> {
                        if (!signature.equals(screen) || player() == null) return;
                        art = large;
                        cover = small;
                        draw(context, false);
                    });
                }
            } catch (Exception ignored) {
            }
        });
    }

    static void show(RemoteViews remote, int id, boolean on) {
        remote.setViewVisibility(id, on ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the views for one widget instance. With a null player, the texts show the app name
     * and every control opens Main. reload=true also scrolls the list.
     */
    static RemoteViews views(Context context, Player player, int id, int height,
            JSONObject notes, WidgetSize size, boolean reload) {
        RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.player);
        boolean online = player != null;
        boolean sound = online && (Player.playing || player.loading);
        // The full card needs both enough room and a finished paint. Otherwise the mini layout
        // shows, unless the open queue fills the widget.
        boolean artwork = size.card && art != null;
        show(remote, R.id.card, artwork);
        show(remote, R.id.mini, !artwork && !size.expanded);
        show(remote, R.id.panel, size.panel > 0);
        remote.setOnClickPendingIntent(R.id.card, open(context));
        remote.setOnClickPendingIntent(R.id.mini, open(context));
        remote.setTextViewText(R.id.name, online ? notes.optString("title") : "Covery");
        remote.setTextViewText(R.id.band, online ? notes.optString("user")
                : "Tribute & Cover Bands");
        if (artwork) {
            remote.setImageViewBitmap(R.id.card, art);
            remote.setContentDescription(R.id.card, notes.optString("title") + " · "
                    + notes.optString("user") + " · " + CastNotes.subtitle(notes, true));
        } else {
            remote.setImageViewResource(R.id.card, 0);
            remote.setContentDescription(R.id.card, "Covery");
        }
        // The small cover appears only in the mini layout; the wave drawable stands in while
        // offline or until the cover is painted.
        if (online && !artwork && cover != null)
            remote.setImageViewBitmap(R.id.cover, cover);
        else
            remote.setImageViewResource(R.id.cover, R.drawable.wave);

        String original = notes.optString("original");
        String album = notes.optString("album");
        // Produces text such as "Original · X  /  Y", with the first word replaced when the notes
        // flag the original as a guess.
        String details = (notes.optBoolean("guess")
                ? CastNotes.tr(notes, "Posible", "Possible", "Possible") : "Original")
                + " · " + original;
        if (!album.isEmpty()) details += "  /  " + album;
        remote.setTextViewText(R.id.credit, details);
        // Shown from a height of 128, or 200 when the queue panel takes space, and only when an
        // original is known.
        show(remote, R.id.credit, height >= 128 && (size.panel == 0 || height >= 200)
                && !original.isEmpty());

        JSONArray queue = notes.optJSONArray("next");
        JSONObject upcoming = queue == null ? null : queue.optJSONObject(0);
        // Shown from a height of 150, or 246 alongside the panel, and only if a next track exists.
        show(remote, R.id.upcoming, height >= 150 && (size.panel == 0 || height >= 246)
                && upcoming != null);
        if (upcoming != null)
            remote.setTextViewText(R.id.upcoming, CastNotes.tr(notes, "Sigue", "Següent", "Next")
                    + " · " + upcoming.optString("title"));

        remote.setImageViewResource(R.id.playIcon, sound ? R.drawable.w_pause : R.drawable.w_play);
        remote.setImageViewResource(R.id.queueIcon, size.expanded ? R.drawable.w_close : R.drawable.w_queue);
        // controls, actions and labels line up by position. The fourth button sends SHOW to toggle
        // this widget's list instead of a service action.
        int[] controls = {R.id.prev, R.id.play, R.id.next, R.id.queue};
        String[] actions = {"prev", "toggle", "next", "queue"};
        String queueLabel = CastNotes.tr(notes, "Cola", "Cua", "Queue");
        String[] labels = {
            CastNotes.tr(notes, "Anterior", "Anterior", "Previous"),
            sound ? CastNotes.tr(notes, "Pausar", "Pausa", "Pause")
                    : CastNotes.tr(notes, "Reproducir", "Reprodueix", "Play"),
            CastNotes.tr(notes, "Siguiente", "Següent", "Next"),
            size.expanded ? CastNotes.tr(notes, "Cerrar", "Tanca", "Close") : queueLabel
        };
        for (int i = 0; i < controls.length; i++) {
            remote.setContentDescription(controls[i], online ? labels[i] : "Covery");
            remote.setOnClickPendingIntent(controls[i], !online ? open(context)
                    : (i == 3 ? action(context, SHOW, id) : ctrl(context, actions[i])));
        }

        if (online && size.panel > 0) {
            show(remote, R.id.heading, size.panel >= 70);
            remote.setTextViewText(R.id.heading, queueLabel + "   ·   "
                    + (player.idx + 1) + " / " + player.queue.length());
            // The per-widget data URI keeps the adapter intents of different widgets distinct, so
            // each widget binds its own factory.
            Intent service = new Intent(context, WidgetQueue.class)
                    .setData(Uri.parse("covery-widget://queue/" + id));
            remote.setRemoteAdapter(R.id.tracks, service);
            remote.setPendingIntentTemplate(R.id.tracks, action(context, PICK, id));
            // Scrolls to the track after the current one, capped at the last row: idx 2 of 10
            // scrolls to 3, idx 9 of 10 stays at 9.
            if (reload)
                remote.setScrollPosition(R.id.tracks,
                        Math.min(player.idx + 1, player.queue.length() - 1));
        }
        return remote;
    }
}
