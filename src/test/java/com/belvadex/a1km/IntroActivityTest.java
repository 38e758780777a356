/*
 * Tests the intro screen's start-up. With a network it opens MainActivity after a delay and
 * finishes. Without one it shows a dialog whose retry button checks again and whose exit button
 * ends the process. network() sets the same state for both mobile and Wi-Fi, so the activity gets
 * one answer whichever type it asks about.
 */
package com.belvadex.a1km;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IntroActivityTest extends AppTest {

    private Intent openedAfterOneSecond(IntroActivity intro) throws InterruptedException {
        Intent next = null;
        // Sleeps in real time for up to 30 rounds of 100 ms, about 3 s, and returns null when
        // nothing was started.
        for (int i = 0; i < 30 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(intro).getNextStartedActivity();
        }
        return next;
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
    }

    @Test
    public void withNetworkOpensMainAfterOneSecondAndFinishes() throws Exception {
        network(true);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Right after setup nothing has been started, so the switch to MainActivity must wait for
        // the delay rather than happen at once.
        assertEquals(null, shadowOf(intro).getNextStartedActivity());

        Intent next = openedAfterOneSecond(intro);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void withoutNetworkAsksToRetryOrExit() throws Exception {
        network(false);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        AlertDialog offline = dialog();
        assertEquals(intro.getString(R.string.internet_requerido_det), message(offline));

        // Retry while still offline: a fresh dialog, no MainActivity.
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A retry while still offline must show a new dialog object rather than keep the old one.
        assertNotSame(offline, dialog());
        assertEquals(null, shadowOf(intro).getNextStartedActivity());

        // Retry once connected: MainActivity follows.
        network(true);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), openedAfterOneSecond(intro).getComponent().getClassName());
    }

    @Test
    public void exitEndsTheApp() {
        network(false);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Integer status = exitStatus(() -> {
            // The negative button's handler reaches System.exit, which exitStatus catches and
            // returns as the status.
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        });
        assertEquals(Integer.valueOf(0), status);
        assertTrue(intro.isFinishing());
    }
}
