/*
 * Drives Player through each control surface the tests reach: the page's Native bridge, the
 * notification's buttons, the media session's transport controls, the widget's pending intents,
 * the car browser and a cast receiver. Each test signs in with JobsTest.signedIn, takes the Native
 * bridge and loads a two-row queue. Playback proceeds on the main looper and on services, so every
 * step is checked by polling the bridge's state JSON with state() until a predicate holds. Before
 * each test, Page.scripts is cleared and Host.prepare is called.
 */
package com.quadanex.covery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.browse.MediaBrowser;
import android.os.Looper;

import java.util.List;
import java.util.function.Predicate;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Playback in Player, driven by the page's send, its notification, its media session, the widget and the car browser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class PlaybackTest {
    /**
     * Two rows with distinct ids; the tests tell them apart only by id, DqA1 first and MmM2
     * second, and the reorder step swaps them.
     */
    static final String QUEUE = "[{\"id\":\"DqA1\",\"title\":\"Dancing Queen\",\"user\":\"Marta Vidal\",\"sec\":231},{\"id\":\"MmM2\",\"title\":\"Mamma Mia\",\"user\":\"Joan Puig\",\"sec\":214}]";

    /**
     * Clearing the recorded scripts keeps a reply evaluated in an earlier test from satisfying a
     * later await.
     */
    @Before public void host() { Page.scripts.clear(); Host.prepare(); }

    /**
     * Polls for at most 400 rounds, each idling the main looper by 25 ms, calling Host.services,
     * re-reading link.state() and then sleeping 25 ms of real time, so it gives up after roughly
     * ten seconds. The first state that passes wanted is returned; otherwise the last state read
     * is put into the AssertionError message, which shows where playback stopped progressing.
     */
    static JSONObject state(Main.Link link, Predicate<JSONObject> wanted) throws Exception {
        JSONObject state = null;
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Host.services();
            state = new JSONObject(link.state());
            if (wanted.test(state)) return state;
            // idleFor only runs main-looper work, so the real sleep lets work on other threads
            // progress between polls.
            Thread.sleep(25);
        }
        throw new AssertionError("state " + state);
    }

    /** Loads QUEUE (with the extra load fields given) and waits until its first track plays. */
    static void playFromTheStart(Main.Link link, String extra) throws Exception {
        // The load body is the queue plus start index 0, with extra spliced in before the closing
        // brace, so extra must be empty or begin with a comma.
        link.send("load", "{\"q\":" + QUEUE + ",\"i\":0" + extra + "}");
        // Waits until the first row is both current and playing, not merely selected.
        state(link, s -> "DqA1".equals(s.optString("id")) && s.optBoolean("playing"));
    }

    @Test
    public void sendDrivesThePlayerAndItsNotificationSessionAndBookmark() throws Exception {
        Main main = JobsTest.signedIn("play@example.com");
        Main.Link link = (Main.Link) JobsTest.bridge(main, "Native");
        playFromTheStart(link, ",\"session\":\"s1\"");
        Notification shown = shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Dancing Queen", shown.extras.getString(Notification.EXTRA_TITLE));
        // Four more seconds pass while playing, after which the bookmark must name DqA1; the whole
        // bookmark JSON is the assertion message, so a failure shows what was stored.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        state(link, s -> s.optBoolean("playing"));
        assertTrue(link.bookmark(), new JSONObject(link.bookmark()).optString("id").equals("DqA1"));
        link.send("toggle", "");
        state(link, s -> !s.optBoolean("playing"));
        link.send("next", "");
        state(link, s -> "MmM2".equals(s.optString("id")) && s.optBoolean("playing"));
        link.send("seek", "5000");
        state(link, s -> s.optInt("pos") >= 5000);
        link.send("sleep", "30");
        state(link, s -> s.optLong("until") > System.currentTimeMillis());
        link.send("repeat", "2");
        link.send("eq", "1");
        state(link, s -> s.optInt("eq") == 1);
        // A fresh copy of QUEUE has index 0 set to row 1 and then index 1 set to row 0, so the two
        // rows swap; MmM2, which is playing at this point, moves to index 0, and the state must
        // report that position together with revision 4.
        link.send("reorder", "{\"q\":" + new JSONArray(QUEUE).put(0, new JSONArray(QUEUE).get(1)).put(1, new JSONArray(QUEUE).get(0)) + ",\"revision\":4}");
        state(link, s -> s.optInt("revision") == 4 && s.optInt("idx") == 0);
        // The notification's previous button, then the media session's pause.
        shown = shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // send() fires the action's PendingIntent the way a tap would, so the command reaches the
        // player through the app's own handling rather than a direct call.
        shown.actions[0].actionIntent.send();
        state(link, s -> "DqA1".equals(s.optString("id")));
        Host.controls().onPause();
        state(link, s -> !s.optBoolean("playing"));
        link.send("stop", "");
        // After stop the state is an empty JSON object, so zero keys means no track is loaded.
        state(link, s -> s.length() == 0);
    }

    @Test
    public void widgetButtonsReachThePlayerAndTheCarPlaysAGroup() throws Exception {
        Main main = JobsTest.signedIn("car@example.com");
        Main.Link link = (Main.Link) JobsTest.bridge(main, "Native");
        // The single group starts at index 1, so playing it from the car opens on MmM2, the second
        // row.
        link.carData("[{\"name\":\"Abba night\",\"q\":" + QUEUE + ",\"i\":1}]");
        // Android Auto connects from its own package and uid; another app, or Auto's name claimed from another uid, is refused.
        List<MediaBrowser.MediaItem> children = Host.car("com.google.android.projection.gearhead", 10077);
        assertEquals("Abba night", children.get(0).getDescription().getTitle().toString());
        CarLibrary car = Host.car.get();
        // The car browser exposes Player's own session token, so the car's controls act on that
        // same session.
        assertEquals(Host.player().get().session.getSessionToken(), car.getSessionToken());
        shadowOf(Host.app().getPackageManager()).setPackagesForUid(10078, "com.example.other");
        // A null root is a refusal: first an unrelated package on uid 10078, then the car package
        // name claimed from that same uid.
        assertEquals(null, car.onGetRoot("com.example.other", 10078, null));
        assertEquals(null, car.onGetRoot("com.google.android.projection.gearhead", 10078, null));
        // Plays the first child through the session callbacks, the way a car head unit would pick
        // it.
        Host.controls().onPlayFromMediaId(children.get(0).getMediaId(), null);
        state(link, s -> "MmM2".equals(s.optString("id")) && "Abba night".equals(s.optString("car")) && s.optBoolean("playing"));
        // Widget.ctrl gives the PendingIntent behind a widget button; from MmM2 the next button is
        // expected to land on DqA1.
        Widget.ctrl(Host.app(), "next").send();
        state(link, s -> "DqA1".equals(s.optString("id")));
        Widget.ctrl(Host.app(), "toggle").send();
        state(link, s -> !s.optBoolean("playing"));
    }

    @Test
    public void widgetPinRequestAndQueueListPickATrack() throws Exception {
        Main main = JobsTest.signedIn("widget@example.com");
        Main.Link link = (Main.Link) JobsTest.bridge(main, "Native");
        link.widget();
        // The pin request answers the page with a widgetHelp() script, which await finds among the
        // evaluated scripts.
        assertEquals("widgetHelp()", JobsTest.await(main, s -> s.startsWith("widgetHelp(")));
        // Places a player widget so the PICK action below is built for a real widget id.
        int widget = shadowOf(android.appwidget.AppWidgetManager.getInstance(Host.app())).createWidget(Widget.class, R.layout.player);
        playFromTheStart(link, "");
        // Host.queueList is the widget's list factory, which must hold one row for each queued
        // track.
        assertEquals(2, Host.queueList().getCount());
        // What the launcher sends when the second row is tapped: the list's template with the row's fill-in.
        Widget.action(Host.app(), Widget.PICK, widget).send(Host.app(), 0, new android.content.Intent().putExtra("index", 1).putExtra("snapshot", WidgetQueue.live.key));
        state(link, s -> "MmM2".equals(s.optString("id")));
    }

    @Test
    public void castMovesTheQueueToTheReceiverAndBackToThePhone() throws Exception {
        Main main = JobsTest.signedIn("cast@example.com");
        Main.Link link = (Main.Link) JobsTest.bridge(main, "Native");
        playFromTheStart(link, "");
        assertTrue(link.castSupported());
        link.showCast();
        // Waits until the state names a receiver under cast and still reports playing, so playback
        // moved over without stopping.
        state(link, s -> "Stand-in TV".equals(s.optString("cast")) && s.optBoolean("playing"));
        RemoteMediaClient receiver = CastContext.getSharedInstance(Host.app()).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        // The receiver holds the row as its card (with what comes next) and the track's art.
        MediaInfo card = receiver.getMediaInfo();
        assertEquals("Dancing Queen", card.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("Mamma Mia", card.getCustomData().getJSONArray("next").getJSONObject(0).getString("title"));
        assertEquals("https://api.audius.co/art/DqA1.jpg", card.getMetadata().getImages().get(0).getUrl().toString());
        receiver.pause();
        state(link, s -> !s.optBoolean("playing"));
        receiver.play();
        // The next row reaches the receiver's queue as a preload, and the receiver's own next button moves the player there.
        state(link, s -> receiver.getMediaStatus().getQueueItems().size() == 2 && s.optBoolean("playing"));
        receiver.queueNext(null);
        state(link, s -> "MmM2".equals(s.optString("id")) && s.optBoolean("playing"));
        // phone brings playback back: cast turns empty, the same track keeps playing, and the
        // local MediaPlayer must be running again.
        link.send("phone", "");
        state(link, s -> s.optString("cast").isEmpty() && "MmM2".equals(s.optString("id")) && s.optBoolean("playing"));
        assertTrue(Host.player().get().mp.isPlaying());
    }
}
