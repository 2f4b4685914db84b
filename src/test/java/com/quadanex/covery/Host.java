package com.quadanex.covery;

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
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** Android's part around the app under Robolectric, for the start and the tests: it runs the services the app starts and answers what the app asks of the system. */
final class Host {
    static ServiceController<Player> player;
    private static Object answered;

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Each media source plays for three minutes, the network reaches the internet, the keystore keeps keys and Google Play services are installed. */
    static void prepare() {
        player = null;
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
