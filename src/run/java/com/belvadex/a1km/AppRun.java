/*
 * Plays the app's start-up inside Robolectric with native graphics, so views really draw. It
 * resolves the manifest's launcher through the package manager, builds that activity, waits for
 * the activity it starts, and then builds that one from the same intent. Each screen's decor view
 * is drawn into a bitmap and written as a PNG. The main screen's visible texts are printed, along
 * with those of any dialog it is showing.
 */
package com.belvadex.a1km;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (mvn test -Prun): runs the app as its host does. The manifest's launcher activity is
 * created, its timer is let run, the activity it starts is created, and each screen is saved as a
 * PNG under target/ while the main screen's texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent carries the launcher component, so its class name is enough to build
        // the activity without naming it here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity intro = Robolectric.buildActivity(launcher, launch).setup().get();
        save(intro.getWindow().getDecorView(), "target/screen-intro.png");

        Intent next = null;
        // Polls every 100 ms with real sleeps for at most 50 rounds, about 5 s, and stops at the
        // first activity the intro asked to start.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(intro).getNextStartedActivity();
        }
        System.out.println(launcher.getSimpleName() + " started " + next.getComponent().getShortClassName()
                + (intro.isFinishing() ? " and finished" : ""));

        // The started intent is passed on unchanged, so the new activity is built with the same
        // component and contents the intro gave it.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        View screen = main.getWindow().getDecorView();
        save(screen, "target/screen-main.png");
        print(screen);
        // Only the most recent dialog is looked at; one that exists but is not showing is skipped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(dialog.getWindow().getDecorView(), "target/screen-main-dialog.png");
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
        System.out.println("screens saved as target/screen-*.png");
    }

    private static void save(View view, String file) throws Exception {
        // Width and height are raised to at least 1 pixel because createBitmap rejects a zero
        // size, which an unmeasured view would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // An invisible or gone view is skipped with its whole subtree, so hidden panels print
        // nothing; the walk is depth-first in child order.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
