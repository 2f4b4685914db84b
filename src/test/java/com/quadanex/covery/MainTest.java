/*
 * Robolectric tests of the launch activity and of the manifest: one builds Main and checks the
 * WebView it shows, the bridges it has attached and the page it loaded, and the other asks the
 * PackageManager to resolve each declared entry point. The static helpers web and find locate
 * Main's WebView by walking the content view tree depth first, and Start reuses web to reach the
 * same WebView.
 */
package com.quadanex.covery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Starts from the activity's content frame, so a WebView set as the content or nested anywhere
     * inside it is found; returns null when there is none.
     */
    static WebView web(Main main) {
        return find((android.view.ViewGroup) main.findViewById(android.R.id.content));
    }

    /**
     * Depth first, in child order: the first WebView met wins, and a subtree without one returns
     * null so the loop moves on to the next sibling.
     */
    static WebView find(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof WebView) return (WebView) child;
            if (child instanceof android.view.ViewGroup) {
                WebView inner = find((android.view.ViewGroup) child);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    @Test
    public void startsSignedOutOnTheAccessPage() {
        // setup() takes the activity through create, start and resume, so whatever page Main loads
        // during its lifecycle has been requested before the checks run.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        WebView web = web(main);
        assertNotNull(web);
        // While signed out, only the Accounts bridge is attached and Native is absent.
        assertNotNull(shadowOf(web).getJavascriptInterface("Accounts"));
        assertNull(shadowOf(web).getJavascriptInterface("Native"));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/access.html"));
    }

    @Test
    public void manifestComponentsResolve() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        assertEquals(Main.class.getName(), pm.resolveActivity(launcher, 0).activityInfo.name);
        // A browsable VIEW link in the coverylogin scheme with host finish must be routed back to
        // Main itself.
        Intent finish = new Intent(Intent.ACTION_VIEW, Uri.parse("coverylogin://finish?code=1")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(Main.class.getName(), pm.resolveActivity(finish, 0).activityInfo.name);
        // getServiceInfo throws NameNotFoundException for a component the manifest lacks, so each
        // of the four must be declared.
        for (Class<?> service : new Class<?>[] {Player.class, CatalogJob.class, WidgetQueue.class, CarLibrary.class})
            assertNotNull(pm.getServiceInfo(new ComponentName(context, service), 0));
        assertNotNull(pm.getReceiverInfo(new ComponentName(context, Widget.class), 0));
        // The provider must be registered under exactly this authority.
        assertEquals("com.quadanex.covery.exports", pm.resolveContentProvider("com.quadanex.covery.exports", 0).authority);
    }
}
