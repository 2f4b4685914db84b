package com.quadanex.covery;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.browse.MediaBrowser;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.media.MediaBrowserService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** Android's part around the app under Robolectric, for the start and the tests: it runs the services the app starts and answers what the app asks of the system. */
final class Host {
    static ServiceController<Player> player;
    static ServiceController<CarLibrary> car;
    private static Object answered;

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Each media source plays for three minutes, the network reaches the internet, the keystore keeps keys and Google Play services are installed. */
    static void prepare() {
        player = null;
        car = null;
        Keystore.install();
        // Play services and the Play Store as a device ships them, signed with the certificate the client library knows.
        Object[] known = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(Host.class.getClassLoader(), "com.google.android.gms.common.zzm"), "zza");
        Signature[] signed = {new Signature((byte[]) ReflectionHelpers.callInstanceMethod(known[0], "zzf"))};
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = name;
            installed.setLongVersionCode(250_000_000);
            installed.signatures = signed;
            installed.applicationInfo = new ApplicationInfo();
            installed.applicationInfo.packageName = name;
            installed.applicationInfo.enabled = true;
            shadowOf(app().getPackageManager()).installPackage(installed);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        ConnectivityManager connections = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connections).setNetworkCapabilities(connections.getActiveNetwork(), validated);
    }

    /** Starts each service the app asked for since the last call; the player also serves binds. */
    static void services() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (!Player.class.getName().equals(intent.getComponent().getClassName())) continue;
            player().get().onStartCommand(intent, 0, 1);
        }
    }

    static ServiceController<Player> player() {
        if (player != null && !shadowOf(player.get()).isStoppedBySelf()) return player;
        if (player != null) player.destroy();
        Intent intent = new Intent(app(), Player.class);
        player = Robolectric.buildService(Player.class, intent).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), Player.class), player.get().onBind(intent));
        return player;
    }

    /** The callback the player set on its media session, which the system's media controls (car, headset, lock screen) reach. */
    static android.media.session.MediaSession.Callback controls() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(player().get().session, "mCallback"), "mCallback");
    }

    /** The widget's queue list as the launcher binds it: WidgetQueue's row factory, created. */
    static android.widget.RemoteViewsService.RemoteViewsFactory queueList() {
        android.widget.RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetQueue.class).create().get().onGetViewFactory(new Intent());
        rows.onCreate();
        return rows;
    }

    /** A media client (Android Auto is com.google.android.projection.gearhead) connects to CarLibrary from this package and uid, as Android binds it, and gets the items under its root. */
    static List<MediaBrowser.MediaItem> car(String caller, int uid) throws InterruptedException {
        player(); // Android creates the player for the car browser's bind.
        Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE).setClass(app(), CarLibrary.class);
        if (car == null) {
            car = Robolectric.buildService(CarLibrary.class, bind).create();
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app(), CarLibrary.class), car.get().onBind(bind));
        }
        shadowOf(app().getPackageManager()).setPackagesForUid(uid, caller);
        ShadowBinder.setCallingUid(uid);
        AtomicReference<List<MediaBrowser.MediaItem>> children = new AtomicReference<>();
        MediaBrowser[] browser = new MediaBrowser[1];
        browser[0] = new MediaBrowser(new android.content.ContextWrapper(app()) {
            @Override public String getPackageName() { return caller; }
        }, new ComponentName(app(), CarLibrary.class), new MediaBrowser.ConnectionCallback() {
            @Override public void onConnected() {
                browser[0].subscribe(browser[0].getRoot(), new MediaBrowser.SubscriptionCallback() {
                    @Override public void onChildrenLoaded(String parent, List<MediaBrowser.MediaItem> items) { children.set(items); }
                });
            }
        }, null);
        try {
            browser[0].connect();
            for (int i = 0; i < 200 && children.get() == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
        } finally { ShadowBinder.setCallingUid(android.os.Process.myUid()); }
        return children.get();
    }

    /** Android's media extractor: a file has audio when it starts like the WAVE audio the stand-in server serves or like MP3 (an ID3 tag or an MPEG frame sync). */
    @Implements(MediaMetadataRetriever.class)
    public static class Extractor extends ShadowMediaMetadataRetriever {
        private String path;

        @Implementation @Override
        protected void setDataSource(String path) { this.path = path; super.setDataSource(path); }

        @Implementation @Override
        protected String extractMetadata(int key) {
            if (key != MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO || path == null) return super.extractMetadata(key);
            byte[] head = new byte[12];
            try (FileInputStream in = new FileInputStream(path)) { in.readNBytes(head, 0, head.length); } catch (IOException e) { return null; }
            String text = new String(head, ISO_8859_1);
            boolean audio = text.startsWith("RIFF") && text.startsWith("WAVE", 8) || text.startsWith("ID3") || (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0;
            return audio ? "yes" : null;
        }
    }

    /** Answers the activity the app last started for a result. */
    static void result(Activity activity, int code, Intent data) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, code, data);
    }

    /** A document picked by the user: a content URI that reads and writes the file. */
    static Uri document(File file) {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(file.getAbsolutePath()));
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        shadowOf(app().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try { return new FileOutputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        return uri;
    }

    /** The device is at this place: location is on and allowed, and a pending permission request is granted. */
    static void fix(Main main, double latitude, double longitude) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = app().getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
        Location fix = new Location(LocationManager.FUSED_PROVIDER);
        fix.setLatitude(latitude); fix.setLongitude(longitude); fix.setAccuracy(500);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).setLastKnownLocation(LocationManager.FUSED_PROVIDER, fix);
        shadowOf(manager).simulateLocation(fix);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }
    }
}
