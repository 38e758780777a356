/*
 * Checks the address box against a fake geocoder that has two places registered before each test.
 * A query is sent by button or by keyboard action, and the result must reach the saved
 * preferences, the text field and the map. The clear test computes where the field's right-hand
 * icon sits and taps it. It then checks that the address, the circle and the red warning all go
 * away.
 */
package com.belvadex.a1km;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.shadows.ShadowToast;

import shadows.GeocoderShadow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Address search and clear. */
public class AddressTest extends AppTest {

    @Before
    public void places() {
        GeocoderShadow.addPlace("Plaza Mayor, Madrid", 40.4155, -3.7074);
        GeocoderShadow.addPlace("Plaza de Cataluña, Barcelona", 41.3870, 2.1701);
    }

    private void assertFound(String line, double latitude, double longitude) {
        // The saved address comes back as a pair of latitude and longitude, compared element by
        // element.
        assertArrayEquals(new Double[] {latitude, longitude}, utilidades.getDireccion(app));
        assertEquals(line, utilidades.getDireccionTexto(app));
        assertEquals(line, text(R.id.etxtDireccion));
        MapView map = view(R.id.myMap);
        // A found address gives two overlays with the circle polygon first, and the map centres on
        // it within 1e-4 degrees, about 11 m of latitude.
        assertEquals(2, map.getOverlays().size());
        assertTrue(map.getOverlays().get(0) instanceof Polygon);
        IGeoPoint centre = map.getMapCenter();
        assertEquals(latitude, centre.getLatitude(), 1e-4);
        assertEquals(longitude, centre.getLongitude(), 1e-4);
    }

    @Test
    public void searchButtonFindsDrawsAndSavesTheAddress() {
        start();
        // The query is lower case and only part of the registered line, yet the full registered
        // line is expected back.
        main.<ClearableEditText>findViewById(R.id.etxtDireccion).setText("plaza mayor");
        click(R.id.btnBuscarDireccion);
        assertFound("Plaza Mayor, Madrid", 40.4155, -3.7074);
    }

    @Test
    public void keyboardSearchActionFindsTheAddress() {
        start();
        ClearableEditText field = view(R.id.etxtDireccion);
        field.setText("BARCELONA");
        // The search action goes straight to the field's editor-action handler; idle() then drains
        // anything queued on the main looper before the checks.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertFound("Plaza de Cataluña, Barcelona", 41.3870, 2.1701);
    }

    @Test
    public void emptyOrUnknownAddressShowsAToast() {
        grantLocation();
        start();
        fix(40.5, -3.7);
        // The field is still empty here, which gives the invalid-address toast; the fix before it
        // has already put the position marker on the map.
        click(R.id.btnBuscarDireccion);
        assertEquals(main.getString(R.string.direccion_valida), ShadowToast.getTextOfLatestToast());

        main.<ClearableEditText>findViewById(R.id.etxtDireccion).setText("Atlantis");
        click(R.id.btnBuscarDireccion);
        assertEquals(main.getString(R.string.direccion_no_encontrada), ShadowToast.getTextOfLatestToast());
        assertNull(utilidades.getDireccion(app));
        // The single overlay left is the position marker from the fix; no circle is drawn for an
        // unknown place.
        assertEquals(1, ((MapView) view(R.id.myMap)).getOverlays().size());
    }

    @Test
    public void clearIconForgetsTheAddress() {
        utilidades.setDireccion(app, 40.4155, -3.7074, "Plaza Mayor, Madrid");
        grantLocation();
        knowSound(R.raw.alerta_distance);
        start();
        // About 0.0845 degrees north of the saved place, roughly 9.4 km, well outside the 1 km
        // circle, so the red panel shows.
        fix(40.5, -3.7);
        assertEquals(View.VISIBLE, view(R.id.lyRojo).getVisibility());

        ClearableEditText field = view(R.id.etxtDireccion);
        Drawable icon = field.getCompoundDrawables()[2];
        // The touch lands at the centre of the right compound drawable, 13 px in from the field's
        // right and top edges.
        float x = field.getWidth() - 13 - icon.getBounds().width() / 2f;
        float y = 13 + icon.getBounds().height() / 2f;
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();

        assertNull(utilidades.getDireccion(app));
        assertEquals("", utilidades.getDireccionTexto(app));
        assertEquals("", text(R.id.etxtDireccion));
        MapView map = view(R.id.myMap);
        assertEquals(1, map.getOverlays().size());
        assertTrue(!(map.getOverlays().get(0) instanceof Polygon));
        // The next fix replaces the marker.
        fix(40.51, -3.7);
        assertEquals(1, map.getOverlays().size());
        assertEquals(View.GONE, view(R.id.lyRojo).getVisibility());
        assertEquals("----", text(R.id.txtDistanciaCirculoYPosicion));
    }
}
