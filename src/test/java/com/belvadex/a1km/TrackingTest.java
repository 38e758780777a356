/*
 * Sends location fixes north of a saved address and checks the distance text, its colour, the red
 * panel and the distance alert. The fixes differ only in latitude, so the distance grows by about
 * 111 m for every 0.001 degree.
 */
package com.belvadex.a1km;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Position tracking, the distance text and the distance alert. */
public class TrackingTest extends AppTest {

    @Before
    public void home() {
        utilidades.setDireccion(app, 40.4155, -3.7074, "Plaza Mayor, Madrid");
        grantLocation();
        knowSound(R.raw.alerta_distance);
    }

    private int shownDistance(String unit) {
        String shown = text(R.id.txtDistanciaCirculoYPosicion);
        assertTrue(shown, shown.matches("[0-9,]+ " + unit));
        // Accepts digits with thousands commas followed by the unit, then strips the commas, so
        // 1,614 m gives 1614.
        return Integer.parseInt(shown.replaceAll("[^0-9]", ""));
    }

    private int textColor() {
        return ((TextView) view(R.id.txtDistanciaCirculoYPosicion)).getCurrentTextColor();
    }

    @Test
    public void fixInsideDrawsThePositionAndTheDistance() {
        start();
        fix(40.4200, -3.7074);
        MapView map = view(R.id.myMap);
        assertEquals(3, map.getOverlays().size());
        assertTrue(map.getOverlays().get(2) instanceof ItemizedOverlayWithFocus);
        // 0.0045 degrees north is about 500 m, inside the 1 km circle, so the panel stays hidden
        // and the text stays white.
        assertEquals(500, shownDistance("m"), 5);
        assertEquals(View.GONE, view(R.id.lyRojo).getVisibility());
        assertEquals(Color.WHITE, textColor());

        // The next fix replaces the marker.
        fix(40.4250, -3.7074);
        assertEquals(3, map.getOverlays().size());
        // 0.0095 degrees north gives about 1056 m, within 5 m.
        assertEquals(1056, shownDistance("m"), 5);

        // A rotation leaves one listener, the new screen's.
        controller.recreate();
        // recreate() builds a new activity, and a count of 1 shows that the old activity's
        // listener was removed.
        assertEquals(1, locationListeners());
    }

    @Test
    public void fixOutsideWarnsWithSoundAndFourVibrations() throws Exception {
        start();
        assertNull(main.mpDistancia);
        // 0.0145 degrees north, about 1614 m, is outside the circle. The panel shows, the text
        // turns red, and sound plus four 500 ms pulses follow.
        fix(40.4300, -3.7074);
        assertEquals(View.VISIBLE, view(R.id.lyRojo).getVisibility());
        assertEquals(Color.RED, textColor());
        assertEquals("1,614 m", text(R.id.txtDistanciaCirculoYPosicion));
        assertTrue(main.mpDistancia.isPlaying());
        assertEquals(4, pulses(() -> main.iContadorDistancia, 4));
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void distanceAlertOffOnlyWarnsOnScreen() throws Exception {
        utilidades.setAlertaDistancia(app, new boolean[] {false, false, false});
        start();
        fix(40.4300, -3.7074);
        assertEquals(View.VISIBLE, view(R.id.lyRojo).getVisibility());
        // With every distance flag off the warning is only visual: no player and no vibration
        // timer are created.
        assertNull(main.mpDistancia);
        assertNull(main.timerDistancia);
    }

    @Test
    public void milesShowYardsAndAWiderCircle() {
        utilidades.setKmsMillas(app, cons.Millas);
        start();
        // 1.2 km: outside a 1 km circle, inside a 1 mi one.
        fix(40.4263, -3.7074);
        // 0.0108 degrees is about 1201 m, shown as 1313 yards, under the 1760 yards in a mile.
        assertEquals(1313, shownDistance("yd"), 5);
        assertEquals(View.GONE, view(R.id.lyRojo).getVisibility());
        assertEquals("1.0 mi", text(R.id.txtDistanciaCirculo));
    }
}
