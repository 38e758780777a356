/*
 * Tests Utilidades against the stored settings, using the app, the helpers and the preferences
 * inherited from AppTest. It checks three things in turn: the values read from an empty store,
 * choices made on the settings screen that must survive a restart, and stored strings of the wrong
 * shape. The stored lists are "|"-separated values, so a wrong number of parts, or a part that is
 * not a number, counts as malformed.
 */
package com.belvadex.a1km;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The settings file "1km", its defaults and its fallbacks for malformed values. */
public class UtilidadesTest extends AppTest {

    @Test
    public void defaults() {
        assertNull(utilidades.getDireccion(app));
        assertEquals("", utilidades.getDireccionTexto(app));
        assertArrayEquals(new boolean[] {false, false, false}, utilidades.getAlertaTiempo(app));
        assertEquals("00:00:00", utilidades.getAlertaTiempoValor(app));
        assertEquals(cons.Kms, utilidades.getKmsMillas(app));
        assertEquals("1.0", utilidades.getDistanciaCirculo(app));
        assertArrayEquals(new boolean[] {true, true, true}, utilidades.getAlertaDistancia(app));
    }

    @Test
    public void settingsMadeInTheAppAreKeptForTheNextStart() {
        utilidades.setDireccion(app, 40.4155, -3.7074, "Plaza Mayor, Madrid");
        start();
        click(R.id.btnAjustes);
        // One press of the plus button raises the maximum distance from its 1.0 default to 1.5,
        // the value that the second start must show.
        click(R.id.ivDistanciaMaximaMas);
        click(R.id.rbMillas);
        click(R.id.ckAlertaTiempo);
        click(R.id.ckVibrarTiempo);
        click(R.id.ckSonidoDistancia);
        main.finish();

        // A fresh start after finish must rebuild the screen from the stored settings alone.
        start();
        click(R.id.btnAjustes);
        assertEquals("Plaza Mayor, Madrid", text(R.id.etxtDireccion));
        assertEquals("1.5 mi", text(R.id.txtDistanciaCirculo));
        assertEquals("1.5", text(R.id.txtDistanciaMaximaValue));
        assertArrayEquals(new boolean[] {true, false, true}, utilidades.getAlertaTiempo(app));
        assertArrayEquals(new boolean[] {true, false, true}, utilidades.getAlertaDistancia(app));
        assertArrayEquals(new Double[] {40.4155, -3.7074}, utilidades.getDireccion(app));
    }

    @Test
    public void malformedValuesFallBack() {
        // Each value has too few parts (one coordinate, two alarm flags, one flag), so every read
        // returns its default instead.
        prefs().edit().putString("Direccion", "40.4155").putString("AlertaTiempo", "1|1")
                .putString("AlertaDistancia", "0").commit();
        assertNull(utilidades.getDireccion(app));
        assertArrayEquals(new boolean[] {false, false, false}, utilidades.getAlertaTiempo(app));
        assertArrayEquals(new boolean[] {true, true, true}, utilidades.getAlertaDistancia(app));

        prefs().edit().putString("Direccion", "north|south").commit();
        assertNull(utilidades.getDireccion(app));

        utilidades.setDireccion(app, 40.4155, null, "Plaza Mayor, Madrid");
        assertNull(utilidades.getDireccion(app));
        // An array of the wrong length is not stored as given; the setter writes three false
        // flags.
        utilidades.setAlertaTiempo(app, new boolean[] {true});
        assertEquals("0|0|0", prefs().getString("AlertaTiempo", null));
        // Writing null stores all false, even though reading an absent AlertaDistancia gives all
        // true.
        utilidades.setAlertaDistancia(app, null);
        assertEquals("0|0|0", prefs().getString("AlertaDistancia", null));
    }
}
