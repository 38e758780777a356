/*
 * Checks MainActivity's opening screen and its navigation. The cases are the map setup and saved
 * circle, the default centre when nothing is saved, and the start-up location dialog for each mix
 * of permission and GPS state. It also covers the info toasts, the map credit link and the order
 * in which back closes things. Each test arranges preferences, permission or GPS state before
 * start(), and the assertions read what the new activity shows.
 */
package com.belvadex.a1km;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private void assertCentre(double latitude, double longitude) {
        IGeoPoint centre = ((MapView) view(R.id.myMap)).getMapCenter();
        assertEquals(latitude, centre.getLatitude(), 1e-4);
        assertEquals(longitude, centre.getLongitude(), 1e-4);
    }

    @Test
    public void startShowsTheMapAndTheSavedCircle() {
        utilidades.setDireccion(app, 41.3874, 2.1686, "Barcelona");
        start();
        MapView map = view(R.id.myMap);
        assertEquals(16, map.getZoomLevel());
        assertEquals(19, map.getMaxZoomLevel());
        assertEquals(12, map.getMinZoomLevel());
        assertEquals(TileSourceFactory.MAPNIK, map.getTileProvider().getTileSource());
        // With a saved address there are two overlays: the circle polygon first, then an itemized
        // overlay.
        assertEquals(2, map.getOverlays().size());
        assertTrue(map.getOverlays().get(0) instanceof Polygon);
        assertTrue(map.getOverlays().get(1) instanceof ItemizedOverlayWithFocus);
        assertCentre(41.3874, 2.1686);
        assertEquals("Barcelona", text(R.id.etxtDireccion));
        // With no saved radius the circle shows as 1.0 km, and the position distance reads ----
        // until a location arrives.
        assertEquals("1.0 km", text(R.id.txtDistanciaCirculo));
        assertEquals("----", text(R.id.txtDistanciaCirculoYPosicion));
        assertEquals(View.GONE, view(R.id.lyAjustes).getVisibility());
    }

    @Test
    public void firstStartCentresTheMapOnTheDefaultCentre() {
        start();
        // With no saved address no overlays are drawn, and the map rests on its fixed default
        // centre.
        assertEquals(0, ((MapView) view(R.id.myMap)).getOverlays().size());
        assertCentre(40.4163403, -3.7034386);
    }

    @Test
    public void startUpDialogTellsWhatLocationLacks() {
        start();
        // Each start() builds a fresh activity and dialog() reads the newest dialog. So the four
        // blocks check four separate starts: without permission, with neither permission nor GPS,
        // with GPS off only, and with both ready.
        assertEquals(main.getString(R.string.permitir_localizacion_mensaje), message(dialog()));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(false);
        start();
        // When both are missing, the two messages are joined by a blank line with the permission
        // message first.
        assertEquals(main.getString(R.string.permitir_localizacion_mensaje) + "\n\n" + main.getString(R.string.activar_gps_mensaje),
                message(dialog()));

        grantLocation();
        start();
        assertEquals(main.getString(R.string.activar_gps_mensaje), message(dialog()));

        shadowOf(lm).setLocationEnabled(true);
        start();
        assertEquals(main.getString(R.string.localizacion_mensaje), message(dialog()));
        // Only the last start, with both permission and GPS in place, registers a listener, so
        // exactly one exists.
        assertEquals(1, locationListeners());
    }

    @Test
    public void radiusAndDistanceTextsExplainThemselves() {
        start();
        click(R.id.txtDistanciaCirculo);
        assertEquals(main.getString(R.string.distancia_circulo_info), ShadowToast.getTextOfLatestToast());
        click(R.id.txtDistanciaCirculoYPosicion);
        assertEquals(main.getString(R.string.distancia_circuloyposicion_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void creditOpensOpenStreetMapInTheBrowser() {
        start();
        click(R.id.txtOSM);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(main.getString(R.string.OpenStreetMap_url)), browser.getData());
    }

    @Test
    public void backClosesPickersThenSettingsThenAsksToExit() {
        grantLocation();
        start();
        click(R.id.btnAjustes);
        click(R.id.ckAlertaTiempo);
        click(R.id.btnEstablecerTiempo);
        // The first back press closes only the time picker and leaves settings open; the second
        // closes settings.
        main.onBackPressed();
        assertEquals(View.GONE, view(R.id.lyEstableceTiempo).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.lyAjustes).getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, view(R.id.lyAjustes).getVisibility());

        main.onBackPressed();
        idle();
        // With no panel open, back asks whether to exit; the negative answer keeps the activity
        // running.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        idle();
        assertEquals(1, locationListeners());
        // The positive answer calls System.exit with 0 and finishes, and the location listener is
        // removed on the way out.
        Integer status = exitStatus(() -> {
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        });
        assertEquals(Integer.valueOf(0), status);
        assertTrue(main.isFinishing());
        assertEquals(0, locationListeners());
    }
}
