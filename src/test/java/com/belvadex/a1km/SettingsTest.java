/*
 * Drives the settings panel through MainActivity. It covers the radius steps and the unit choice,
 * both of which redraw the circle around a saved address. It also covers the location permission
 * box and the time and distance alert switches. Results are read from preferences, from the views
 * and from the map, where circleRadius() measures the drawn polygon. Each alert is stored as three
 * pipe-separated flags, which the tests show in the order alert, sound, vibrate.
 */
package com.belvadex.a1km;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings panel, the permission box and the two alerts' settings. */
public class SettingsTest extends AppTest {

    private void openSettings() {
        start();
        click(R.id.btnAjustes);
        assertEquals(View.VISIBLE, view(R.id.lyAjustes).getVisibility());
    }

    private boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }

    private int circleRadius() {
        Polygon circle = (Polygon) ((MapView) view(R.id.myMap)).getOverlays().get(0);
        // Measures in metres from the polygon's first vertex to the centre used by the radius
        // tests. It is only meaningful when the saved address is that same point.
        return circle.getPoints().get(0).distanceTo(new GeoPoint(40.4155, -3.7074));
    }

    @Test
    public void panelOpensAndCloses() {
        openSettings();
        // The panel shows the stored radius without a unit, 1.0 when nothing is saved.
        assertEquals("1.0", text(R.id.txtDistanciaMaximaValue));
        click(R.id.btnCerrarAjustes);
        assertEquals(View.GONE, view(R.id.lyAjustes).getVisibility());
    }

    @Test
    public void radiusStepsByHalfNotBelowHalfAndRedrawsTheCircle() {
        utilidades.setDireccion(app, 40.4155, -3.7074, "Plaza Mayor, Madrid");
        openSettings();
        click(R.id.ivDistanciaMaximaMenos);
        // One minus step from 1.0 gives 0.5, stored as the string 0.5 and drawn as a 500 m polygon
        // within 2 m.
        assertEquals("0.5", utilidades.getDistanciaCirculo(app));
        assertEquals("0.5 km", text(R.id.txtDistanciaCirculo));
        assertEquals(500, circleRadius(), 2);

        click(R.id.ivDistanciaMaximaMenos);
        // A second minus step leaves the radius at 0.5, the lowest value allowed.
        assertEquals("0.5", text(R.id.txtDistanciaMaximaValue));
        assertEquals("0.5", utilidades.getDistanciaCirculo(app));

        click(R.id.ivDistanciaMaximaMas);
        click(R.id.ivDistanciaMaximaMas);
        assertEquals("1.5", utilidades.getDistanciaCirculo(app));
        // Two plus steps from 0.5 give 1.5, a 1500 m polygon. The circle is replaced rather than
        // added, so the overlay count stays at 2.
        assertEquals(1500, circleRadius(), 2);
        assertEquals(2, ((MapView) view(R.id.myMap)).getOverlays().size());
    }

    @Test
    public void milesAndKilometresAreSavedAndRedrawn() {
        utilidades.setDireccion(app, 40.4155, -3.7074, "Plaza Mayor, Madrid");
        openSettings();
        assertTrue(checked(R.id.rbKms));
        click(R.id.rbMillas);
        assertEquals(cons.Millas, utilidades.getKmsMillas(app));
        assertEquals("1.0 mi", text(R.id.txtDistanciaCirculo));
        // One mile is about 1609 m, so the same 1.0 radius draws a wider polygon in miles; back in
        // kilometres it returns to 1000 m.
        assertEquals(1609, circleRadius(), 2);

        click(R.id.rbKms);
        assertEquals(cons.Kms, utilidades.getKmsMillas(app));
        assertEquals("1.0 km", text(R.id.txtDistanciaCirculo));
        assertEquals(1000, circleRadius(), 2);
    }

    /** Ticks the permission box and answers the request as the system would. */
    private void answerPermission(int result) {
        click(R.id.ckPermitir);
        // The tap must raise a permission request carrying the activity's request code before the
        // answer is handed in.
        assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(main).getLastRequestedPermission().requestCode);
        if (result == PackageManager.PERMISSION_GRANTED)
            grantLocation();
        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {result});
        idle();
    }

    @Test
    public void grantedPermissionLocksTheBoxAndStartsUpdates() {
        openSettings();
        // Before any answer the box can be ticked; after a grant it stays ticked and is disabled,
        // so it cannot be unticked.
        assertTrue(view(R.id.ckPermitir).isEnabled());
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(checked(R.id.ckPermitir));
        assertFalse(view(R.id.ckPermitir).isEnabled());
        assertEquals(1, locationListeners());
        assertEquals(main.getString(R.string.localizacion_mensaje), message(dialog()));
    }

    @Test
    public void deniedPermissionLeavesTheBoxUnticked() {
        openSettings();
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertFalse(checked(R.id.ckPermitir));
        assertTrue(view(R.id.ckPermitir).isEnabled());
        assertEquals(0, locationListeners());
    }

    private void pick(int id, int value) {
        NumberPicker picker = view(id);
        // The registered listener is called directly with the picker's current value and the new
        // one; the picker's own value is left unchanged.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, picker.getValue(), value);
    }

    @Test
    public void timeAlertSettingsSaveFlagsAndTheLimit() {
        openSettings();
        assertEquals(View.GONE, view(R.id.lyAlertaTiempo).getVisibility());
        click(R.id.ckAlertaTiempo);
        assertEquals(View.VISIBLE, view(R.id.lyAlertaTiempo).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnEstablecerTiempo).getVisibility());
        click(R.id.ckSonidoTiempo);
        // After ticking the alert and then its sound, the stored string is 1|1|0, with vibration
        // still off.
        assertEquals("1|1|0", prefs().getString("AlertaTiempo", null));

        click(R.id.btnEstablecerTiempo);
        assertEquals(View.VISIBLE, view(R.id.lyEstableceTiempo).getVisibility());
        pick(R.id.pickHoras, 1);
        pick(R.id.pickMinutos, 2);
        pick(R.id.pickSegundos, 3);
        // The preview pads each picker to two digits as HH:MM:SS before anything is accepted.
        assertEquals("01:02:03", text(R.id.txtEstableceTiempo));
        click(R.id.btnAceptarTiempo);
        assertEquals("01:02:03", utilidades.getAlertaTiempoValor(app));
        assertEquals("01:02:03", text(R.id.btnEstablecerTiempo));
        assertEquals(View.GONE, view(R.id.lyEstableceTiempo).getVisibility());

        click(R.id.btnEstablecerTiempo);
        pick(R.id.pickMinutos, 30);
        click(R.id.btnCancelarTiempo);
        // Cancel closes the picker without saving, so the limit accepted earlier stays.
        assertEquals("01:02:03", utilidades.getAlertaTiempoValor(app));

        click(R.id.ckAlertaTiempo);
        // Unticking the alert clears all three flags, resets the limit to 00:00:00, unticks sound
        // and hides the set-time button.
        assertEquals("0|0|0", prefs().getString("AlertaTiempo", null));
        assertEquals("00:00:00", utilidades.getAlertaTiempoValor(app));
        assertFalse(checked(R.id.ckSonidoTiempo));
        assertEquals(View.GONE, view(R.id.btnEstablecerTiempo).getVisibility());
    }

    @Test
    public void distanceAlertOnlyWhileSoundOrVibrateIsTicked() {
        openSettings();
        assertTrue(checked(R.id.ckAlertaDistancia));
        click(R.id.ckSonidoDistancia);
        // Sound and vibrate both start ticked. Removing sound leaves 1|0|1, and removing vibrate
        // as well turns the whole alert off as 0|0|0.
        assertEquals("1|0|1", prefs().getString("AlertaDistancia", null));
        click(R.id.ckVibrarDistancia);
        assertEquals("0|0|0", prefs().getString("AlertaDistancia", null));

        click(R.id.ckAlertaDistancia);
        click(R.id.ckAlertaDistancia);
        assertEquals(View.VISIBLE, view(R.id.lyAlertaDistancia).getVisibility());
        click(R.id.ckVibrarDistancia);
        // After the double toggle the options are visible again, and ticking vibrate alone brings
        // the alert back as 1|0|1.
        assertEquals("1|0|1", prefs().getString("AlertaDistancia", null));

        click(R.id.ckAlertaDistancia);
        assertEquals("0|0|0", prefs().getString("AlertaDistancia", null));
        assertFalse(checked(R.id.ckVibrarDistancia));
        assertEquals(View.GONE, view(R.id.lyAlertaDistancia).getVisibility());
    }
}
