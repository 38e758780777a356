/*
 * Runs the stopwatch on the paused main looper, where runFor() advances the fake clock so the
 * Chronometer ticks. The start button's tag reads encendido while the watch runs and apagado once
 * it stops. Pressing start on a stopped watch asks whether to restart. A saved time limit stops
 * the watch and fires sound and vibration.
 */
package com.belvadex.a1km;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stopwatch and its time alert. */
public class StopwatchTest extends AppTest {

    /** Lets the clock run in steps of a tenth of a second, as the watch's ticks need. */
    private void runFor(int seconds) {
        for (int i = 0; i < seconds * 10; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void answerRestart(int button) {
        assertEquals(main.getString(R.string.reiniciar_crono), ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        dialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void startPauseThenResumeOrRestart() {
        start();
        assertEquals("00:00:00", text(R.id.crReloj));
        click(R.id.btnReloj);
        runFor(5);
        assertEquals("00:00:05", text(R.id.crReloj));

        click(R.id.btnReloj);
        assertEquals("apagado", view(R.id.btnReloj).getTag());
        runFor(10);
        assertEquals("00:00:05", text(R.id.crReloj));

        click(R.id.btnReloj);
        // The negative answer resumes from 00:00:05, so two more seconds read 00:00:07.
        answerRestart(DialogInterface.BUTTON_NEGATIVE);
        runFor(2);
        assertEquals("00:00:07", text(R.id.crReloj));

        click(R.id.btnReloj);
        click(R.id.btnReloj);
        // The positive answer resets to zero and clears the tag on the watch, so one second later
        // it reads 00:00:01.
        answerRestart(DialogInterface.BUTTON_POSITIVE);
        runFor(1);
        assertEquals("00:00:01", text(R.id.crReloj));
        assertNull(view(R.id.crReloj).getTag());
    }

    @Test
    public void timeAlertStopsTheWatchWithSoundAndThreeVibrations() throws Exception {
        utilidades.setAlertaTiempo(app, new boolean[] {true, true, true});
        utilidades.setAlertaTiempoValor(app, "00:00:03");
        knowSound(R.raw.alerta_time);
        start();
        click(R.id.btnReloj);
        // Steps up to 50 tenths, 5 s of looper time, until the tag leaves encendido, which the 3 s
        // limit should bring about.
        for (int i = 0; i < 50 && view(R.id.btnReloj).getTag().equals("encendido"); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("apagado", view(R.id.btnReloj).getTag());
        assertEquals("00:00:03", text(R.id.crReloj));
        assertTrue(main.mpTiempo.isPlaying());
        // The timer must give exactly three pulses, and the last vibration lasts 300 ms.
        assertEquals(3, pulses(() -> main.iContadorTiempo, 3));
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void limitOfZeroNeverFires() {
        utilidades.setAlertaTiempo(app, new boolean[] {true, true, true});
        // No limit is saved, so it stays 00:00:00, which never fires: the watch keeps running and
        // no player is created.
        start();
        click(R.id.btnReloj);
        runFor(5);
        assertEquals("encendido", view(R.id.btnReloj).getTag());
        assertNull(main.mpTiempo);
    }
}
