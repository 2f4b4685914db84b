/*
 * Checks page calls whose answers arrive as scripts evaluated in the page rather than as return
 * values. Each test begins from a fresh sign-in with the Native bridge, makes a call, and, where
 * the call opens a picker or recognizer, answers it through Host.result. The await helper returns
 * the first evaluated script with a given prefix in full, so the test can assert on its arguments.
 * Files to pick are written into a TemporaryFolder and offered as document URIs through
 * Host.document.
 */
package com.quadanex.covery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.speech.RecognizerIntent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Page calls whose answers come back as scripts: cards, directory, agenda, pickers, offline copies, links and lists. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class RepliesTest {
    /**
     * Created fresh for each test and deleted after it, so picked files never carry over between
     * tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Main main;
    Main.Link link;

    /**
     * Scripts are cleared before signing in, so scripts recorded during an earlier test are gone
     * before this test's calls.
     */
    @Before public void signIn() throws Exception {
        Page.scripts.clear();
        Host.prepare();
        main = JobsTest.signedIn("replies@example.com");
        link = (Main.Link) JobsTest.bridge(main, "Native");
    }

    /**
     * Matches on the prefix only and returns the whole script, so callers check its arguments
     * themselves.
     */
    String await(String start) throws Exception { return JobsTest.await(main, s -> s.startsWith(start)); }

    File file(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Answers the pending activity with OK and the file's document URI as the intent's data; the
     * link call before it must have started a picker.
     */
    void pick(File file) { Host.result(main, Activity.RESULT_OK, new Intent().setData(Host.document(file))); }

    @Test
    public void albumLookupDirectoryAndOriginalCards() throws Exception {
        link.lookupRelease("13-dancingqueen", 13, "ABBA", "Dancing Queen");
        assertTrue(await("release23(\"13-dancingqueen\",").contains("Arrival"));
        link.directory(5, 0, "Senbon", 0);
        // Each reply echoes the request number given to the call (5, 6, 7 and 8 here) as its first
        // argument, which is how the page matches answers to requests.
        assertTrue(await("window.Repertory26&&Repertory26.reply(5,").contains("Senbonzakura"));
        link.original(6, true, 13, 0);
        assertTrue(await("window.Original26&&Original26.reply(6,").contains("3100000"));
        link.original(7, false, 13, 302127);
        assertTrue(await("window.Original26&&Original26.reply(7,").contains("Polar"));
        link.original(8, false, 412, 302127);
        // A lookup that finds nothing answers with the quoted string "null", not a bare JavaScript
        // null.
        assertEquals("window.Original26&&Original26.reply(8,\"null\")", await("window.Original26&&Original26.reply(8,"));
    }

    @Test
    public void concertsOfACityAndAddingOneToTheCalendar() throws Exception {
        Agenda agenda = (Agenda) JobsTest.bridge(main, "AgendaBridge");
        agenda.events(9, "{\"id\":3128760,\"cc\":\"ES\",\"lat\":41.38879,\"lng\":2.15899,\"query\":\"Barcelona\"}", 25, false, "");
        // For request 9 the count reply arrives before the atlas reply that carries the events.
        assertEquals("window.Tour26&&Tour26.reply(9,\"count\",\"7\")", await("window.Tour26&&Tour26.reply(9,\"count\""));
        assertTrue(await("window.Tour26&&Tour26.reply(9,\"atlas\"").contains("Dancing Queen: ABBA tribute"));
        // The same city with the country code in lower case gets a count of 0.
        agenda.events(10, "{\"id\":3128760,\"cc\":\"es\",\"lat\":41.38879,\"lng\":2.15899,\"query\":\"Barcelona\"}", 25, false, "");
        assertEquals("window.Tour26&&Tour26.reply(10,\"count\",\"0\")", await("window.Tour26&&Tour26.reply(10,"));
        // A city found under its local spelling is asked for under its English name.
        agenda.events(11, "{\"id\":2618425,\"name\":\"Copenhagen\",\"cc\":\"DK\",\"lat\":55.67594,\"lng\":12.56553,\"query\":\"København\"}", 0, false, "");
        assertTrue(await("window.Tour26&&Tour26.reply(11,\"atlas\"").contains("Waterloo: ABBA tribute"));
        // An ISO date opens the calendar's insert screen with the title filled in; a free-text
        // date such as "6 January" makes the app evaluate noCalendar() in the page instead.
        link.calendar("2027-01-06", "Dancing Queen: ABBA tribute", "Sala Apolo", "");
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Dancing Queen: ABBA tribute", insert.getStringExtra(CalendarContract.Events.TITLE));
        link.calendar("6 January", "x", "y", "");
        assertEquals("noCalendar()", await("noCalendar("));
    }

    @Test
    public void voiceWordsAndLocalFilesComeBackFromThePickers() throws Exception {
        link.voice();
        ArrayList<String> heard = new ArrayList<>(List.of("dancing queen", "dancing green"));
        // Two recognizer candidates are returned; only the first reaches the page in spoken().
        Host.result(main, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("spoken(\"dancing queen\")", await("spoken("));
        link.words();
        // The file begins with a byte order mark; loadedWords must arrive without it, with the
        // newline escaped inside the JavaScript string.
        pick(file("\uFEFFqueen\nabba"));
        assertEquals("loadedWords(\"queen\\nabba\")", await("loadedWords("));
        link.choose();
        pick(file("RIFF audio"));
        // substring(9) drops the nine characters of "imported(" and the regex drops the closing
        // parenthesis, leaving the JSON array of imported tracks.
        JSONObject track = new JSONArray(await("imported(").substring(9).replaceFirst("\\)$", "")).getJSONObject(0);
        // A local import gets a handle of L followed by 18 hex digits and is flagged local.
        assertTrue(track.getString("handle").matches("L[0-9a-f]{18}") && track.getBoolean("local"));
        // The imported row is loaded as a one-track queue, and playback must start on that same
        // track id.
        link.send("load", new JSONObject().put("q", new JSONArray().put(track)).toString());
        JSONObject state = PlaybackTest.state(link, s -> s.optBoolean("playing"));
        assertEquals(track.getString("id"), state.getString("id"));
        assertTrue(Host.player.get().mp != null);
    }

    @Test
    public void offlineCopySavedListedAndRemoved() throws Exception {
        // true saves an offline copy and false removes it; the outcome comes back through
        // offlineResult20 with the id and saved or removed.
        link.download("DqA1", true);
        assertEquals("offlineResult20(\"DqA1\",\"saved\")", await("offlineResult20("));
        assertTrue(link.offlineFiles().contains("DqA1"));
        // The player plays the stored copy, not the stream.
        link.send("load", "{\"q\":[{\"id\":\"DqA1\",\"title\":\"Dancing Queen\",\"sec\":231}],\"i\":0}");
        PlaybackTest.state(link, s -> s.optBoolean("playing"));
        // The MediaPlayer's data source must equal OfflineAudio.path for the id, showing that
        // playback opened the stored file.
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(OfflineAudio.path(main, "DqA1")), shadowOf(Host.player.get().mp).getDataSource());
        link.send("stop", "");
        link.download("DqA1", false);
        assertEquals("offlineResult20(\"DqA1\",\"removed\")", await("offlineResult20("));
        assertTrue(!link.offlineFiles().contains("DqA1"));
        link.download("LMA84ac14dfbfa705ea", true);
        // After asking for a download of a local handle, unavailable() is expected to report an
        // empty object.
        assertEquals("{}", link.unavailable());
    }

    @Test
    public void playlistExportImportAndShare() throws Exception {
        String lists = "{\"lists\":[{\"name\":\"Abba\",\"tracks\":[\"DqA1\"]}]}";
        File saved = folder.newFile();
        // export writes the lists JSON into the picked file, and the file's bytes must equal it
        // exactly.
        link.transfer("export", lists);
        pick(saved);
        assertEquals("transferResult20(\"saved\",\"\")", await("transferResult20("));
        assertEquals(lists, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        link.transfer("import", "");
        pick(saved);
        // import reads the same file back and replies read with its content.
        assertTrue(await("transferResult20(\"read\",").contains("Abba"));
        link.transfer("import", "");
        // A cancelled picker is answered with cancel and an empty detail.
        Host.result(main, Activity.RESULT_CANCELED, null);
        assertEquals("transferResult20(\"cancel\",\"\")", await("transferResult20("));
        link.transfer("share", lists);
        Intent opened = null;
        // The chooser may not be started at once, so the loop idles the looper and sleeps for up
        // to 200 rounds until an ACTION_CHOOSER intent is taken; any other started activity is
        // passed over.
        for (int i = 0; i < 200 && (opened == null || !Intent.ACTION_CHOOSER.equals(opened.getAction())); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(25);
            opened = shadowOf(main).getNextStartedActivity();
        }
        // The chooser wraps the real intent in EXTRA_INTENT, and the stream URI it carries must
        // read back as exactly the lists JSON.
        Intent sent = opened.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(lists, new String(main.getContentResolver().openInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class)).readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void deviceLinkCreatesReviewsConfirmsPullsAndPushes() throws Exception {
        String lists = "{\"f\":[\"DqA1\"],\"lists\":[]}";
        File out = folder.newFile();
        // create writes a link file to the picked location, and that file must carry the
        // CoveryLink format marker.
        link.deviceLink("create", lists);
        pick(out);
        assertEquals("receiveLink21(\"created\",\"\")", await("receiveLink21("));
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("\"format\":\"CoveryLink\""));
        // A 32-hex-digit source id for another device; the review reply must echo it.
        String other = "0123456789abcdef0123456789abcdef";
        File in = file(new JSONObject().put("source", other).put("format", "CoveryLink").put("version", 1).put("f", new JSONArray()).put("lists", new JSONArray()).toString());
        link.deviceLink("open", "");
        pick(in);
        assertTrue(await("receiveLink21(\"review\",").contains(other));
        // confirm with that id links it, after which linkState reports it under in.
        link.deviceLink("confirm", other);
        assertEquals("receiveLink21(\"linked\",\"\")", await("receiveLink21("));
        assertEquals(other, new JSONObject(link.linkState()).getString("in"));
        link.deviceLink("pull", "");
        assertTrue(await("receiveLink21(\"pull\",").contains(other));
        // push writes the new lists into the file the link was created in, so MmM2 must appear in
        // it.
        link.deviceLink("push", "{\"f\":[\"MmM2\"],\"lists\":[]}");
        assertEquals("receiveLink21(\"sent\",\"\")", await("receiveLink21("));
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("MmM2"));
        // The created file is overwritten with the other device's file, and the next push is
        // expected to fail with error and push.
        Files.write(out.toPath(), Files.readAllBytes(in.toPath()));
        link.deviceLink("push", lists);
        assertEquals("receiveLink21(\"error\",\"push\")", await("receiveLink21("));
    }
}
