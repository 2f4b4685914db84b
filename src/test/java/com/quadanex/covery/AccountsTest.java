/*
 * Drives the account operations of Main's accounts bridge and checks what the app writes back into
 * the page. Each call to accounts.request takes a request number, an operation name and a JSON
 * body. A plain answer is awaited as the script carrying response(n,. An answer that changes who
 * is signed in is followed instead to the recreated Main, and later requests go to that new
 * instance. Addresses include System.nanoTime() so each run registers accounts that do not exist
 * yet.
 */
package com.quadanex.covery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Accounts through the page's Accounts bridge, against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class AccountsTest {
    @Before public void host() { Page.scripts.clear(); Host.prepare(); }

    static String body(String mail, String password) throws Exception {
        return new JSONObject().put("email", mail).put("password", password).toString();
    }

    /**
     * Two accounts share one device: a second registration while signed in adds an account rather
     * than replacing the first, and select and forget take the owner id that each sign-in leaves
     * in accounts.owner.
     */
    @Test
    public void registerSignOutWrongPasswordSignInSwitchAndForget() throws Exception {
        // The first address is mixed case, yet the snapshot check below looks for it in lower
        // case, so the stored address is expected lower-cased.
        String mail = "Owner" + System.nanoTime() + "@Example.com", other = "other" + System.nanoTime() + "@example.com";
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        controller.get().accounts.request(1, "register", body(mail, "correct horse"));
        Main main = JobsTest.follow(controller, controller.get(), "/index.html");
        main.accounts.request(2, "logout", "{}");
        main = JobsTest.follow(controller, main, "/access.html");
        main.accounts.request(3, "login", body(mail.toLowerCase(), "wrong"));
        // A wrong password does not recreate Main; the expected text is the exact script, with the
        // JSON answer quoted a second time as a JavaScript string.
        assertEquals("window.Access25&&Access25.response(3,\"{\\\"error\\\":\\\"credentials\\\"}\")", JobsTest.await(main, s -> s.contains("response(3,")));
        main.accounts.request(4, "login", body(mail, "correct horse"));
        main = JobsTest.follow(controller, main, "/index.html");
        String owner = main.accounts.owner;
        main.accounts.request(5, "register", body(other, "battery staple"));
        main = JobsTest.follow(controller, main, "/index.html");
        String second = main.accounts.owner;
        // The owner id must change while the first address is still listed among the accounts.
        assertTrue(!owner.equals(second) && main.accounts.snapshot().contains(mail.toLowerCase()));
        main.accounts.request(6, "select", new JSONObject().put("id", owner).toString());
        main = JobsTest.follow(controller, main, "/index.html");
        assertEquals(owner, main.accounts.owner);
        assertTrue(new JSONObject(main.accounts.snapshot()).getJSONArray("users").toString().contains(other));
        main.accounts.request(7, "forget", new JSONObject().put("id", second).toString());
        assertTrue(!JobsTest.await(main, s -> s.contains("response(7,")).contains(other));
    }

    @Test
    public void browserSignInExchangesTheCodeFromTheCallback() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        main.accounts.request(1, "google", "{\"intent\":\"exchange\",\"lang\":\"ca\"}");
        JobsTest.await(main, s -> s.contains("response(1,"));
        Uri page = shadowOf(main).getNextStartedActivity().getData();
        assertEquals("https://login.example/apps/covery/acceso/", page.buildUpon().fragment(null).build().toString());
        assertTrue(page.getFragment().endsWith("&lang=ca"));
        // Keeps the text between challenge= and the first &, so challenge must be the first
        // fragment parameter.
        String challenge = page.getFragment().replaceFirst("^challenge=([^&]+)&.*", "$1");
        // What the sign-in page does in the browser.
        HttpURLConnection post = (HttpURLConnection) new URL("https://login.example/apps/covery/acceso/code").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(new JSONObject().put("challenge", challenge).put("email", "browser" + System.nanoTime() + "@example.com").toString().getBytes(StandardCharsets.UTF_8));
        }
        String code = new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("code");
        // The callback link arrives as a new intent; signing in with its code recreates Main on
        // the index page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("coverylogin://finish?code=" + code)));
        main = JobsTest.follow(controller, main, "/index.html");
        assertTrue(main.accounts.snapshot().contains("browser"));
    }

    @Test
    public void profilePhotoFavouriteUpdateAndDelete() throws Exception {
        String mail = "profile" + System.nanoTime() + "@example.com";
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        controller.get().accounts.request(1, "register", body(mail, "correct horse"));
        Main main = JobsTest.follow(controller, controller.get(), "/index.html");
        main.accounts.request(2, "profile", "{\"alias\":\"Marta\"}");
        assertTrue(JobsTest.await(main, s -> s.contains("response(2,")).contains("Marta"));
        main.accounts.request(3, "photo", "{}");
        // A 300×200 PNG is handed back as the picked document, yet the answer carries a JPEG data
        // URL, so the app re-encodes the image.
        java.io.File image = java.io.File.createTempFile("photo", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
        // The always-true wait idles the main looper and consumes the first script, so the picker
        // has been started before Host.result answers it.
        JobsTest.await(main, s -> true);
        Host.result(main, android.app.Activity.RESULT_OK, new Intent().setData(Host.document(image)));
        String photo = JobsTest.await(main, s -> s.contains("response(3,"));
        assertTrue(photo.contains("data:image\\\\\\/jpeg;base64,"));
        main.accounts.request(4, "favorite", "{\"add\":true,\"track\":\"MmM2\",\"title\":\"Mamma Mia\",\"artist\":\"Joan Puig\"}");
        JobsTest.await(main, s -> s.contains("response(4,"));
        String feed = "";
        // The public feed is read directly from the server with no token, up to 200 tries 25 ms
        // apart, so the favourite may show up later than the answer to request 4.
        for (int i = 0; i < 200 && !feed.contains("MmM2"); i++, Thread.sleep(25)) feed = AccountService.send("feed", "", new JSONObject().put("seq", 0)).toString();
        assertTrue(feed.contains("MmM2"));
        main.accounts.request(5, "release27", "{}");
        String release = JobsTest.await(main, s -> s.contains("response(5,"));
        assertTrue(release.contains("\\\"newer\\\":true") && release.contains("covery-1.3.0.apk"));
        // A wrong password refuses the deletion with credentials. The right one deletes the
        // account and lands on the access page, where the same login then fails.
        main.accounts.request(6, "delete", "{\"password\":\"wrong\"}");
        assertTrue(JobsTest.await(main, s -> s.contains("response(6,")).contains("credentials"));
        main.accounts.request(7, "delete", "{\"password\":\"correct horse\"}");
        main = JobsTest.follow(controller, main, "/access.html");
        main.accounts.request(8, "login", body(mail, "correct horse"));
        assertTrue(JobsTest.await(main, s -> s.contains("response(8,")).contains("credentials"));
    }
}
