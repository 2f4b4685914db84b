/*
 * Drives the page bridges that Main registers on its WebView (Native and AgendaBridge) and also
 * holds the polling helpers that the other tests share. Each helper idles the main looper, checks
 * its condition and sleeps 25 ms, for up to 600 rounds, before it fails and shows the captured
 * scripts. await also starts any services the app asked for and removes the script it returns, so
 * each answer is consumed once. follow waits for a different Main instance, because an account
 * change recreates the activity.
 */
package com.quadanex.covery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs driven through the bridges Main adds to its WebView, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class JobsTest {
    @Before public void host() { Page.scripts.clear(); Host.prepare(); }

    /**
     * Removing inside the for-each is sound only because the method returns right after;
     * Host.services starts pending services each round so answers produced through the player can
     * arrive.
     */
    static String await(Main main, Predicate<String> wanted) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Host.services();
            for (String script : Page.scripts) if (wanted.test(script)) { Page.scripts.remove(script); return script; }
            Thread.sleep(25);
        }
        throw new AssertionError("no answer in " + Page.scripts);
    }

    /**
     * Both the WebView and the named interface may appear only after some idling; callers cast the
     * result to the bridge class they expect.
     */
    static Object bridge(Main main, String name) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WebView web = MainTest.web(main);
            if (web != null && shadowOf(web).getJavascriptInterface(name) != null) return shadowOf(web).getJavascriptInterface(name);
            Thread.sleep(25);
        }
        throw new AssertionError("no " + name);
    }

    static Main signedIn(String email) throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main first = controller.get();
        first.accounts.request(1, "register", new JSONObject().put("email", email.replace("@", System.nanoTime() + "@")).put("password", "correct horse").toString());
        return follow(controller, first, "/index.html");
    }

    /** The activity that the app recreated after an account change, once it has loaded the page. */
    static Main follow(ActivityController<Main> controller, Main before, String page) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WebView web = MainTest.web(controller.get());
            // Both checks are needed: the old instance may still show the page, and the new one
            // may not have loaded it yet.
            if (controller.get() != before && web != null && shadowOf(web).getLastLoadedUrl().endsWith(page)) return controller.get();
            Thread.sleep(25);
        }
        throw new AssertionError("no " + page + " in " + Page.scripts);
    }

    /**
     * Calls the page client's shouldInterceptRequest directly with a main-frame GET that has no
     * headers, and decodes the body as UTF-8. A refused path must still return a response whose
     * body is empty, since its data is read without a null check.
     */
    static String served(WebView web, String url) throws Exception {
        android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        };
        return new String(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request).getData().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * The served index must define every native callback as a function and every reply object on
     * window, and must call Native.loaded25().
     */
    @Test
    public void pageIsServedUnderItsLoadPrefixAndDefinesEveryCallback() throws Exception {
        WebView web = MainTest.web(signedIn("page@example.com"));
        String url = shadowOf(web).getLastLoadedUrl();
        String page = served(web, url);
        for (String callback : new String[] {"received", "imported", "release23", "offlineResult20", "receiveLink21", "transferResult20", "loadedWords", "spoken", "noCalendar", "widgetHelp", "toast", "L", "back"})
            assertTrue(callback, page.contains("function " + callback + "("));
        for (String callback : new String[] {"Repertory26 = {reply:", "Original26 = {reply:", "Tour26 = {", "Access25 = {"})
            assertTrue(callback, page.contains("window." + callback));
        assertTrue(page.contains("Native.loaded25()"));
        // Only flat lower-case names under this load's own prefix are served.
        assertEquals("", served(web, url.replace("/index.html", "/Index.html")));
        assertEquals("", served(web, url.replace("/index.html", "/assets/index.html")));
        assertEquals("", served(web, Main.BASE + "v1/index.html"));
    }

    /**
     * The answer script is received(n,array); its prefix and closing parenthesis are stripped
     * before parsing. Every hit must mention the term somewhere in its JSON.
     */
    @Test
    public void searchReturnsMatchingTracksAndEmptyListForNoMatch() throws Exception {
        Main main = signedIn("search@example.com");
        Main.Link link = (Main.Link) bridge(main, "Native");
        link.search("abba", 7);
        JSONArray tracks = new JSONArray(await(main, s -> s.startsWith("received(7,")).replaceFirst("^received\\(7,", "").replaceFirst("\\)$", ""));
        assertTrue(tracks.length() >= 2);
        for (int i = 0; i < tracks.length(); i++) assertTrue(tracks.getJSONObject(i).toString().toLowerCase().contains("abba"));
        link.search("nothing like this", 8);
        assertEquals("received(8,[])", await(main, s -> s.startsWith("received(8,")));
    }

    /**
     * Mode 0 leaves no job pending; mode 2 schedules one for unmetered networks that repeats every
     * CatalogJob.INTERVAL.
     */
    @Test
    public void catalogModeSchedulesTheJobAndSyncEndsOkWithCoverAndArchiveTracks() throws Exception {
        Main main = signedIn("catalog@example.com");
        Main.Link link = (Main.Link) bridge(main, "Native");
        android.app.job.JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(android.app.job.JobScheduler.class);
        link.catalogMode(0);
        assertEquals(null, jobs.getPendingJob(CatalogJob.ID));
        link.catalogMode(2);
        assertEquals(android.app.job.JobInfo.NETWORK_TYPE_UNMETERED, jobs.getPendingJob(CatalogJob.ID).getNetworkType());
        assertEquals(CatalogJob.INTERVAL, jobs.getPendingJob(CatalogJob.ID).getIntervalMillis());
        JSONObject state = new JSONObject(link.catalogState());
        // Calls syncCatalog again each round until the state is idle with result ok, at most 2400
        // rounds of 25 ms, or one minute.
        for (int i = 0; i < 2400 && (state.getBoolean("busy") || !"ok".equals(state.getString("result"))); i++) {
            link.syncCatalog();
            Thread.sleep(25);
            state = new JSONObject(link.catalogState());
        }
        assertEquals("ok", state.getString("result"));
        String page = link.catalogPage(0);
        // The synced page must hold live entries while leaving out one id and any Karaoke title.
        assertTrue(page.contains("\"kind\":\"live\"") && page.contains("Dancing Queen"));
        assertTrue(!page.contains("\"id\":\"WwL5\"") && !page.contains("Karaoke"));
        // Within six hours of a success the periodic job and a resume start nothing.
        assertTrue(!org.robolectric.Robolectric.buildService(CatalogJob.class).create().get().onStartJob(null));
        link.catalogResume();
        assertTrue(!new JSONObject(link.catalogState()).getBoolean("busy"));
    }

    @Test
    public void agendaFindsCitiesByNameAndByFix() throws Exception {
        Main main = signedIn("agenda@example.com");
        Agenda agenda = (Agenda) bridge(main, "AgendaBridge");
        agenda.search(2, "reus", "en");
        assertTrue(await(main, s -> s.contains("Tour26.reply(2,")).contains("3111933"));
        agenda.search(3, "barcelona, es", "en");
        assertTrue(await(main, s -> s.contains("Tour26.reply(3,")).contains("3128760"));
        // A position request cancelled while the permission is asked gets no answer; once allowed, the fix finds the nearest city.
        agenda.near(4, "en", true);
        shadowOf(Looper.getMainLooper()).idle();
        agenda.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Host.fix answers the permission request that near(4) left pending and sets the device
        // location, after which near(5) is answered from that fix.
        Host.fix(main, 41.30, 2.00);
        agenda.near(5, "en", false);
        assertTrue(await(main, s -> s.contains("Tour26.reply(5,")).contains("3105935"));
        // await removes only the script it returns, so an answer to request 4 would still be
        // listed here.
        assertTrue(Page.scripts.stream().noneMatch(s -> s.contains("Tour26.reply(4,")));
    }

    /**
     * Loading a queue starts Host.player; the player's source shows which URL each id resolved to,
     * first for index 0 and then, after next, for index 1.
     */
    @Test
    public void liveRecordingsAndOutsideStreamsPlayFromTheirAssetUrls() throws Exception {
        Main main = signedIn("live@example.com");
        Main.Link link = (Main.Link) bridge(main, "Native");
        link.send("load", "{\"q\":[{\"id\":\"LMA84ac14dfbfa705ea\",\"title\":\"Under Pressure\",\"user\":\"Nord Band\",\"sec\":250},{\"id\":\"EXT5f0c2a9d81e4b736\",\"title\":\"Fernando\",\"user\":\"Abba Show\",\"sec\":250}]}");
        PlaybackTest.state(link, s -> s.optBoolean("playing"));
        assertEquals("https://archive.org/download/nordband2025-11-08/t01%20Under%20Pressure.mp3", Host.player.get().source);
        link.send("next", "");
        PlaybackTest.state(link, s -> s.optBoolean("playing") && s.optInt("idx") == 1);
        assertTrue(Host.player.get().source.startsWith("https://archive.org/download/") && Host.player.get().source.endsWith("Fernando.mp3"));
    }
}
