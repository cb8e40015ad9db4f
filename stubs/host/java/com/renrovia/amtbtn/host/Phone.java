package com.renrovia.amtbtn.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrovia.amtbtn.LoadPage;
import com.renrovia.amtbtn.Main;
import com.renrovia.amtbtn.MusicService.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The phone's part, which Robolectric does not do by itself: it provides the sdcard/ folder, answers the
 * storage-permission request, runs the main looper with its clock going on while background work goes on,
 * starts the activity and the Service that the app asks for, and gives MediaPlayer a duration.
 * Used by Start and the tests.
 */
public final class Phone {
    private static ServiceController<MusicService> service;

    private Phone() {
    }

    /** Runs the main looper, its clock going on with real time, until done holds (background threads go on meanwhile). */
    public static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the phone waited in vain");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches LoadPage as the launcher does, answers its storage-permission request and waits until it is done. */
    public static LoadPage launch(boolean grantStorage) {
        ActivityController<LoadPage> controller = Robolectric.buildActivity(LoadPage.class).setup();
        LoadPage loadPage = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(loadPage).getLastRequestedPermission();
        if (request != null) {
            shadowOf(loadPage).getNextStartedActivity(); // the permission dialog, answered here
            if (grantStorage) shadowOf(application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int answer = grantStorage ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            loadPage.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
        }
        runUntil(loadPage::isFinishing);
        return loadPage;
    }

    /** Starts the activity that the given one asked for, as the phone does. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError(from + " started " + intent + ", not " + type.getSimpleName());
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** An empty sdcard/ folder, then LoadPage, then Main. */
    public static Main start() {
        sdcard();
        return follow(launch(true), Main.class);
    }

    /** Gives the app an empty sdcard/ folder, at the relative path that the app names. */
    public static void sdcard() {
        wipe(new File("sdcard"));
        new File("sdcard").mkdir();
    }

    private static void wipe(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) wipe(child);
        file.delete();
    }

    /**
     * Stops and starts the Service as the app asked, in that order; every data source plays for a minute, and a
     * player prepared asynchronously is ready once the main looper runs (unless a test gives a source a delay).
     */
    public static void runServices() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        while (shadowOf(application()).getNextStoppedService() != null) {
            if (service != null) service.destroy();
            service = null;
        }
        Intent intent;
        while ((intent = shadowOf(application()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(MusicService.class, intent).create();
            // Every start command gets startId 1 here; on a phone each start gets a new id.
            service.startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** The texts that a person sees in a view tree, one a line. */
    public static String screen(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
