/*
 * Base for the app's Robolectric tests. start() builds MainActivity and fills the shared main and
 * controller fields that view(), click() and text() read. Every action that may post work is
 * followed by idle(), which drains the main looper so the assertions see finished state. fix() and
 * knowSound() feed fake location and media data, and exitStatus() turns a call to System.exit into
 * a returned value.
 */
package com.belvadex.a1km;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.function.IntSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app's preferences, starting MainActivity, taps, fixes and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The application context Robolectric builds for each test; prefs(), locationListeners() and
     * fix() all go through it.
     */
    final Context app = RuntimeEnvironment.getApplication();
    MainActivity main;
    ActivityController<MainActivity> controller;

    SharedPreferences prefs() {
        // Reads the private preferences file named 1km, where the tests look up the stored alert
        // strings.
        return app.getSharedPreferences("1km", Context.MODE_PRIVATE);
    }

    void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Creates MainActivity and shows it. Robolectric at sdk 35 adds the window as not visible to the
     * user, which keeps the Chronometer from ticking: the window manager's word is given here.
     */
    MainActivity start() {
        // setup() runs create, start and resume. Each call builds a new activity and replaces main
        // and controller, so a test may call start() more than once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((ViewRootImpl) main.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        idle();
        return main;
    }

    <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    int locationListeners() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size();
    }

    /** Delivers a fix to the location updates, 41 s after the last one as the 40 s interval needs. */
    void fix(double latitude, double longitude) {
        // Advancing the fake clock first puts every fix past the minimum update interval, so a fix
        // right after start() or right after another fix is still delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both the wall-clock time and the elapsed-realtime stamp are set, so the fix carries
        // current values on both clocks.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Lets MediaPlayer.create play the raw sound, as it would on a phone. */
    void knowSound(int rawId) {
        // The data source must match the android.resource URI that MediaPlayer.create builds from
        // the package name and raw id. The media info gives a 300 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + rawId),
                new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Waits for a vibration timer to give more than the expected pulses, then a second more; returns how many it gave. */
    static int pulses(IntSupplier counter, int expected) throws InterruptedException {
        // Waits in real time, up to 60 rounds of 100 ms, until the counter passes expected; the
        // extra second lets any surplus pulse show. The result is one less than the final reading:
        // with expected 3 the loop ends at 4, and 3 comes back if nothing more arrives.
        for (int i = 0; i < 60 && counter.getAsInt() <= expected; i++)
            Thread.sleep(100);
        Thread.sleep(1000);
        return counter.getAsInt() - 1;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the action and returns the status it asked System.exit for, or null when it did not. */
    static Integer exitStatus(Runnable action) {
        class Exit extends SecurityException {
            final int status;
            Exit(int status) { this.status = status; }
        }
        // checkPermission allows everything, so the manager blocks nothing but exit, including the
        // later call that removes it.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new Exit(status); }
        });
        try {
            action.run();
            return null;
        } catch (RuntimeException e) {
            // The Exit may arrive wrapped by whatever ran the click, so the whole cause chain is
            // searched; any other exception is rethrown.
            for (Throwable t = e; t != null; t = t.getCause())
                if (t instanceof Exit)
                    return ((Exit) t).status;
            throw e;
        } finally {
            // Removed in finally, so a failing action leaves no manager behind for the next test.
            System.setSecurityManager(null);
        }
    }
}
