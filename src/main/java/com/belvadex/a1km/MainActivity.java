/*
 * Shows an osmdroid map with a circle of user-chosen radius around a geocoded address and follows
 * the device position through a LocationListener. When the position falls outside the circle it
 * shows a red banner and can play a sound and vibrate. A stopwatch on the same screen stops itself
 * and raises its own sound or vibration once a chosen duration has passed. Address, radius, unit
 * and alert flags are read and written through utilidades, so the drawing and checking methods
 * re-read them on every call. Map overlays are rebuilt as circle, house marker and then position
 * marker, because PintaMiPosicion finds the old marker by its index.
 */
package com.belvadex.a1km;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;

/**
 * Holds all screen state in fields shared by the anonymous listeners, the two TimerTask inner
 * classes and the private drawing methods. Most methods read the views again by id instead of
 * keeping references to them.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Set to this activity in onCreate. Inner listeners use it where they need a Context, because
     * inside an anonymous class `this` refers to the listener.
     */
    Context context = null;

    /**
     * Fallback map centre, used by SetCenterMap() when there is no fix yet or the fix is more than
     * 30 km away. BuscarDireccion overwrites both values with a found address, or sets them to
     * null when the lookup returns nothing.
     */
    Double dLatCentro = 40.4163403;
    Double dLngCentro = -3.7034386;
    /**
     * Last known device coordinates. They stay null until the first onLocationChanged, and every
     * method that draws or measures the position skips its work while either one is null.
     */
    Double dLat = null;
    Double dLng = null;

    /**
     * Controller of myMap, fetched once in onCreate. Both SetCenterMap overloads move the map
     * through it.
     */
    private MapController mController;
    /**
     * True while the circle and house overlays are on the map. PintaMiPosicion uses it to work out
     * how many overlays come before the position marker.
     */
    boolean bCirculoPintado = false;
    /**
     * Last position marker point, rebuilt on each PintaMiPosicion call that has a fix.
     */
    GeoPoint myPos;
    ImageView ivHouse;
    ImageView ivMyPos;
    /**
     * Whether a position marker was added on the last PintaMiPosicion call, so a later call knows
     * there is one to remove.
     */
    boolean myPosicionPintada = false;

    /**
     * One Timer per alert type drives the repeated vibrations. Each is cancelled and replaced when
     * its alert fires again, and it cancels itself after a fixed number of runs.
     */
    Timer timerDistancia;
    Timer timerTiempo;

    /**
     * Players for the distance and time alert sounds. Each one is released and set to null when
     * its clip completes or is interrupted, so null means nothing is playing.
     */
    MediaPlayer mpDistancia;
    MediaPlayer mpTiempo;
    /**
     * Run counters for the vibration timers. VibrarTiempo and VibrarDistancia reset them to 1, and
     * each TimerTask run increments its own counter.
     */
    int iContadorTiempo = 0;
    int iContadorDistancia = 0;

    /**
     * True only during the first CompruebaEstaFueraDelCirculo call in onCreate. That call can show
     * the red banner but cannot sound or vibrate, so no alert fires at launch.
     */
    boolean bPrimeraVez = true;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the answer to this activity's location request.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    LocationManager locationManager;

    /**
     * Vibrator handles taken inside the TimerTask runs. Each run cancels the previous one before
     * vibrating again.
     */
    Vibrator vTiempo;
    Vibrator vDistancia;

    /**
     * Banner ad view, loaded once in onCreate.
     */
    AdView mPublisherAdView;
    /**
     * Stopwatch view. Its tag holds the elapsedRealtime at which it was last stopped, or null when
     * there is no paused run to resume.
     */
    Chronometer crReloj;

    /**
     * Receives fixes from the provider chosen in onCreate or onRequestPermissionsResult. Only
     * onLocationChanged does any work; provider and status changes are ignored.
     */
    private final LocationListener locationListenerBest = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // Store the fix first, because all three methods below read dLat and dLng rather than
            // taking the location as an argument.
            dLat = location.getLatitude();
            dLng = location.getLongitude();
            // Redraw the marker, update the distance label, then test the circle. This puts the
            // banner and any alert in line with the marker the user sees.
            PintaMiPosicion();
            PintaDistanciaCirculoYPosicion();
            CompruebaEstaFueraDelCirculo();
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Builds the whole screen in one pass. It sets up ads, the marker images and location updates,
     * then the map and its first drawing, and finally wires each control's listener.
     * Settings-panel listeners are attached later, each time the panel opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must be set before MobileAds.initialize and the ImageViews below, which all take it as
        // their Context.
        context = this;

        // The ad SDK is initialised with the app id from cons before the first ad request is built
        // and loaded.
        MobileAds.initialize(this.context, cons.ADS_APP_ID);
        mPublisherAdView =  findViewById(R.id.publisherAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mPublisherAdView.loadAd(adRequest);

        // These ImageViews are never added to the layout. They only supply the drawables that the
        // map overlays use for the position and house markers.
        ivMyPos = new ImageView(context);
        ivMyPos.setImageResource(R.drawable.person);

        ivHouse = new ImageView(context);
        ivHouse.setImageResource(R.drawable.ic_home);

        // Kept in a field so onDestroy and CerrarApp can remove the listener later.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // osmdroid reads its configuration from the default shared preferences and sends the
        // package name as its user agent when it fetches tiles, so this must run before the map
        // loads tiles.
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
        Configuration.getInstance().setUserAgentValue(getPackageName());

        // Updates are requested when either fine or coarse location is granted. Without either,
        // the listener is only removed here, and the user is asked later through the settings
        // checkbox.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // getBestProvider with enabledOnly true returns null when no enabled provider matches
            // the criteria. In that case no updates are requested and dLat and dLng stay null.
            String locationProvider = locationManager.getBestProvider(criteria, true);
            if (locationProvider != null)
            {
                // Updates come at most every 40,000 ms and only after at least 10 m of movement,
                // so the position and the circle check refresh no more often than that.
                locationManager.requestLocationUpdates(locationProvider, 40000, 10, locationListenerBest);
            }
        }
        else
            locationManager.removeUpdates(locationListenerBest);

        // Zoom is kept between 12 and 19 and starts at 16. Tiles use the MAPNIK source with pinch
        // zoom and the built-in zoom buttons.
        myMap = findViewById(R.id.myMap);
        myMap.setMaxZoomLevel(19);
        myMap.setMinZoomLevel(12);

        myMap.setTileSource(TileSourceFactory.MAPNIK);
        myMap.setBuiltInZoomControls(true);
        myMap.setMultiTouchControls(true);
        myMap.setVisibility(View.VISIBLE);
        myMap.invalidate();

        // The cast assumes getController returns osmdroid's MapController implementation.
        mController = (MapController) myMap.getController();
        mController.setZoom(16);
        // First centring uses the 30 km rule in SetCenterMap(). If an address is stored, the map
        // is re-centred on it a few lines below.
        SetCenterMap();

        // Message, circle, marker and check run in this order, so the circle and house overlays
        // are added before the position marker that PintaMiPosicion expects after them.
        MensajePermisoYGPS();
        DibujarCirculo();
        PintaMiPosicion();
        CompruebaEstaFueraDelCirculo();

        // From here on, CompruebaEstaFueraDelCirculo may play sounds and vibrate.
        bPrimeraVez = false;

        // getDireccion returns null when no address is set; otherwise index 0 is the latitude and
        // index 1 the longitude.
        Double[] dCirculo = utilidades.getDireccion(context);
        if (dCirculo != null)
            SetCenterMap(dCirculo[0], dCirculo[1]);

        // Tapping either distance label shows a toast explaining it. The labels are filled by
        // PintaDistanciaCirculo and PintaDistanciaCirculoYPosicion right after.
        TextView txtDistanciaCirculo = findViewById(R.id.txtDistanciaCirculo);
        txtDistanciaCirculo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Toast.makeText(MainActivity.this, getString(R.string.distancia_circulo_info), Toast.LENGTH_LONG).show();
            }
        });
        // Fills the radius label with the stored value and the unit for the current setting.
        PintaDistanciaCirculo();

        TextView txtDistanciaCirculoYPosicion = findViewById(R.id.txtDistanciaCirculoYPosicion);
        txtDistanciaCirculoYPosicion.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Toast.makeText(MainActivity.this, getString(R.string.distancia_circuloyposicion_info), Toast.LENGTH_LONG).show();
            }
        });
        PintaDistanciaCirculoYPosicion();

        // The address box starts with the stored address text. Its clear icon, its search button
        // and the keyboard search action all lead to either clearing or geocoding.
        final ClearableEditText etxtDireccion = findViewById(R.id.etxtDireccion);
        etxtDireccion.setText(utilidades.getDireccionTexto(context));
        etxtDireccion.setSingleLine(true);
        // The clear icon resets the box text to the R.string.none text and stores an empty address
        // with null coordinates. It then drops the circle, hides the banner and shows "----" as
        // the distance.
        etxtDireccion.setDrawableClickListener(new ClearableEditText.DrawableClickListener()
        {
            public void onClick()
            {
                ClearableEditText etxtDireccion = findViewById(R.id.etxtDireccion);
                etxtDireccion.setText(getString(R.string.none));
                // With null coordinates, later getDireccion calls return null, so DibujarCirculo
                // and the distance methods treat the circle as absent.
                utilidades.setDireccion(context, null, null, "");

                // EliminarCirculo clears every overlay and redraws only the position marker.
                // CompruebaEstaFueraDelCirculo then resets the banner and finds no circle to test.
                EliminarCirculo();
                CompruebaEstaFueraDelCirculo();

                PintaDistanciaCirculoYPosicion();
            }
        });

        // The button and the keyboard search action run the same steps: geocode, drop focus from
        // the box, then hide the soft keyboard using the box's window token.
        ImageView btnBuscarDireccion = findViewById(R.id.btnBuscarDireccion);
        btnBuscarDireccion.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                BuscarDireccion();

                ClearableEditText etxtDireccion = findViewById(R.id.etxtDireccion);
                etxtDireccion.clearFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etxtDireccion.getWindowToken(), 0);
            }
        });

        // Only IME_ACTION_SEARCH is handled. Returning false for any other action leaves it to the
        // default handling.
        etxtDireccion.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    BuscarDireccion();

                    ClearableEditText etxtDireccion = findViewById(R.id.etxtDireccion);
                    etxtDireccion.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etxtDireccion.getWindowToken(), 0);

                    handled = true;
                }
                return handled;
            }
        });

        // Each tick redraws the time as HH:MM:SS and, when the time alert is on, checks whether
        // the chosen duration has passed.
        crReloj = findViewById(R.id.crReloj);
        crReloj.setTextSize(cons.FONT_SIZE.MEDIUM);
        crReloj.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
        {
            @Override
            public void onChronometerTick(Chronometer chrono)
            {
                // Elapsed time is measured from the chronometer base, which the start and resume
                // paths below move forward to exclude paused time.
                long elapsedMillis = SystemClock.elapsedRealtime() - chrono.getBase();
                // Example: elapsedMillis 3,725,000 gives hh 1, mm (125,000)/60,000 = 2 and ss
                // (5,000)/1,000 = 5, shown as "01:02:05". Hours beyond 99 print with three digits.
                int hh   = (int) (elapsedMillis/3600000);
                int mm = (int) (elapsedMillis-hh*3600000)/60000;
                int ss = (int) (elapsedMillis-hh*3600000-mm*60000)/1000;
                String sH = hh < 10 ? "0"+hh: hh+"";
                String sM = mm < 10 ? "0"+mm: mm+"";
                String sS = ss < 10 ? "0"+ss: ss+"";
                chrono.setText(sH+":"+sM+":"+sS);

                // Alert flags come as [enabled, sound, vibrate], read again on every tick so
                // changes made in settings apply while the watch runs.
                boolean[] alertaTiempo = utilidades.getAlertaTiempo(context);

                if (alertaTiempo[0])
                {
                    String sTiempoAlerta = utilidades.getAlertaTiempoValor(context);
                    // The stored value is "HH:MM:SS" as set by the picker panel, for example
                    // "00:30:15".
                    String[] arrayTiempoAlerta = sTiempoAlerta.split("\\:");

                    // For "00:30:15" this is 0 + 30*60,000 + 15*1,000 = 1,815,000 ms.
                    int milis = (Integer.valueOf(arrayTiempoAlerta[0]) * 60 * 60 * 1000) + (Integer.valueOf(arrayTiempoAlerta[1]) * 60 * 1000) + (Integer.valueOf(arrayTiempoAlerta[2]) * 1000);

                    // A value of 0, as stored by "00:00:00", never fires. Otherwise the alert
                    // fires on the first tick after the duration is exceeded.
                    if ((milis > 0) && (elapsedMillis > milis))
                    {
                        // Puts the button and watch into the same paused state as a manual pause:
                        // tag "apagado", watch stopped, stop time kept in the watch tag and the
                        // play icon shown. The next press therefore asks whether to restart.
                        ImageView ivReloj = findViewById(R.id.btnReloj);
                        ivReloj.setTag("apagado");

                        // Stopping the watch also stops the ticks, so this alert fires once per
                        // run rather than on every later tick.
                        crReloj.stop();
                        crReloj.setTag(SystemClock.elapsedRealtime());
                        ivReloj.setImageResource(android.R.drawable.ic_media_play);

                        // A clip still playing is stopped and released before a new player is
                        // created, so at most one time-alert player exists.
                        if (alertaTiempo[1] == true)
                        {
                            if (mpTiempo != null)
                            {
                                if (mpTiempo.isPlaying())
                                {
                                    mpTiempo.stop();
                                    mpTiempo.reset();
                                    mpTiempo.release();
                                    mpTiempo = null;
                                }
                            }

                            // MediaPlayer.create returns a prepared player, so start can follow at
                            // once.
                            mpTiempo = MediaPlayer.create(context, R.raw.alerta_time);
                            mpTiempo.start();

                            // The player is released and the field cleared when the clip ends, so
                            // the null check above can tell nothing is playing.
                            mpTiempo.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                            {
                                public void onCompletion(MediaPlayer mp)
                                {
                                    mpTiempo.reset();
                                    mpTiempo.release();
                                    mpTiempo = null;
                                }
                            });
                        }

                        // Starts the 3-pulse vibration run handled by MyTimerTiempo.
                        if (alertaTiempo[2] == true)
                            VibrarTiempo();
                    }
                }
            }
        });

        // Sets the base to now and shows the R.string.hora_cero text until the watch is started.
        // The watch tag is still null, so the first start skips the restart dialog.
        crReloj.setBase(SystemClock.elapsedRealtime());
        crReloj.setText(getString(R.string.hora_cero));

        // The button tag is the watch state: "apagado" while stopped and "encendido" while
        // running. Each press flips it and swaps the play and pause icons.
        ImageView btnReloj = findViewById(R.id.btnReloj);
        btnReloj.setTag("apagado");
        btnReloj.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Starting: if the watch tag holds a stop time, the user chooses between
                // restarting from zero and resuming; otherwise it starts from zero.
                if (v.getTag().equals("apagado"))
                {
                    v.setTag("encendido");

                    // The dialog cannot be dismissed without choosing, so the watch always starts
                    // by one of its two buttons. The tag was already set to "encendido" above.
                    if (crReloj.getTag() != null)
                    {
                        // "Si" clears the stop time and starts from zero. "No" resumes by moving
                        // the base forward by the time spent paused.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.reiniciar_crono));
                        builder.setCancelable(false)
                                .setPositiveButton(getString(R.string.Si), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        crReloj.setTag(null);
                                        crReloj.setBase(SystemClock.elapsedRealtime());
                                        crReloj.start();
                                    }
                                })
                                .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // Example: stopped at elapsedRealtime 100,000 and resumed
                                        // at 130,000 gives lRestaReiniciar 30,000. The base moves
                                        // 30,000 ms later, so the shown time continues from where
                                        // it stopped.
                                        long lRestaReiniciar = SystemClock.elapsedRealtime() - (long)crReloj.getTag();
                                        crReloj.setBase(crReloj.getBase() + lRestaReiniciar);
                                        crReloj.start();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else
                    {
                        // With no stop time recorded there is nothing to resume, so the watch
                        // restarts from zero without asking.
                        crReloj.setTag(null);
                        crReloj.setBase(SystemClock.elapsedRealtime());
                        crReloj.start();
                    }

                    ((ImageView)v).setImageResource(android.R.drawable.ic_media_pause);
                }
                else
                {
                    // Pausing records the current elapsedRealtime in the watch tag. The resume
                    // branch above needs it to work out the paused time.
                    v.setTag("apagado");
                    crReloj.stop();
                    // The tag is a boxed Long, which the resume branch casts back to long.
                    crReloj.setTag(SystemClock.elapsedRealtime());
                   ((ImageView)v).setImageResource(android.R.drawable.ic_media_play);
                }
            }
        });

        // Opening the settings panel makes it visible and attaches all its listeners. It also
        // reloads the checkboxes, radius and unit from stored values, so the panel shows what is
        // stored each time it opens.
        ImageView ivAjustes = findViewById(R.id.btnAjustes);
        ivAjustes.setOnClickListener(new View.OnClickListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            public void onClick(View v)
            {
                LinearLayout lyAjustes = findViewById(R.id.lyAjustes);
                lyAjustes.setVisibility(View.VISIBLE);

                // Setting a click listener makes the panel clickable, so taps on its empty space
                // are consumed instead of reaching the views behind it.
                lyAjustes.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                    }
                });

                ImageView ivCerrarAjustes = findViewById(R.id.btnCerrarAjustes);
                ivCerrarAjustes.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        LinearLayout lyAjustes = findViewById(R.id.lyAjustes);
                        lyAjustes.setVisibility(View.GONE);
                    }
                });

                // The value label gets only the number; its neighbouring caption is sized with the
                // same font here.
                TextView txtDistanciaMaxima = findViewById(R.id.txtDistanciaMaximaValue);
                txtDistanciaMaxima.setTextSize(cons.FONT_SIZE.MEDIUM);
                txtDistanciaMaxima.setText(utilidades.getDistanciaCirculo(context));

                txtDistanciaMaxima = findViewById(R.id.txtDistanciaMaxima);
                txtDistanciaMaxima.setTextSize(cons.FONT_SIZE.MEDIUM);

                // Minus lowers the radius by 0.5 with a floor of 0.5 and saves it. It then
                // refreshes the label and rebuilds the map overlays from scratch in circle, house,
                // marker order.
                ImageView ivDistanciaMaximaMenos = findViewById(R.id.ivDistanciaMaximaMenos);
                ivDistanciaMaximaMenos.setOnClickListener(new View.OnClickListener()
                {
                    @SuppressLint("SetTextI18n")
                    public void onClick(View v)
                    {
                        TextView txtDistanciaMaxima = findViewById(R.id.txtDistanciaMaximaValue);
                        Double dValorTexto = Double.valueOf(txtDistanciaMaxima.getText().toString());
                        // The current value is parsed back from the label text, so that text must
                        // stay a plain number such as "1.5".
                        dValorTexto = dValorTexto - 0.5;
                        // Example: 1.0 becomes 0.5 and is kept; 0.5 becomes 0.0 and is raised back
                        // to 0.5.
                        if (dValorTexto < 0.5)
                            dValorTexto = 0.5;

                        txtDistanciaMaxima.setText(String.valueOf(dValorTexto));
                        utilidades.setDistanciaCirculo(context, String.valueOf(dValorTexto));

                        // Only the radius label changes; the distance to the position does not
                        // depend on the radius.
                        PintaDistanciaCirculo();

                        // Repintamos el map
                        MapView mapView = findViewById(R.id.myMap);
                        // Clearing first leaves exactly the circle and house after DibujarCirculo.
                        // PintaMiPosicion then finds no more than 2 overlays and removes nothing
                        // before adding the marker.
                        mapView.getOverlayManager().clear();
                        DibujarCirculo();
                        PintaMiPosicion();
                        CompruebaEstaFueraDelCirculo();
                        mapView.invalidate();
                    }
                });

                // Plus raises the radius by 0.5 with no upper limit, then refreshes and rebuilds
                // the overlays the same way as minus.
                ImageView ivDistanciaMaximaMas = findViewById(R.id.ivDistanciaMaximaMas);
                ivDistanciaMaximaMas.setOnClickListener(new View.OnClickListener()
                {
                    @SuppressLint("SetTextI18n")
                    public void onClick(View v)
                    {
                        TextView txtDistanciaMaxima = findViewById(R.id.txtDistanciaMaximaValue);
                        Double dValorTexto = Double.valueOf(txtDistanciaMaxima.getText().toString());
                        // Example: "1.5" becomes 2.0 and is stored and shown as "2.0".
                        dValorTexto = dValorTexto + 0.5;

                        txtDistanciaMaxima.setText(String.valueOf(dValorTexto));
                        utilidades.setDistanciaCirculo(context, String.valueOf(dValorTexto));

                        PintaDistanciaCirculo();

                        // Repintamos el map
                        MapView mapView = findViewById(R.id.myMap);
                        mapView.getOverlayManager().clear();
                        DibujarCirculo();
                        PintaMiPosicion();
                        CompruebaEstaFueraDelCirculo();
                        mapView.invalidate();
                    }
                });

                // Checked and disabled when either location permission is already held. Otherwise
                // it stays enabled so the user can tap it to request fine location; the result is
                // handled in onRequestPermissionsResult.
                CheckBox ckAjustesPermitir = findViewById(R.id.ckPermitir);
                ckAjustesPermitir.setTextSize(cons.FONT_SIZE.MEDIUM);

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    ckAjustesPermitir.setChecked(false);
                    ckAjustesPermitir.setEnabled(true);
                }
                else
                {
                    ckAjustesPermitir.setChecked(true);
                    ckAjustesPermitir.setEnabled(false);
                }

                // The return value of checkLocationPermission is ignored here. The checkbox is
                // updated only when the permission answer arrives.
                ckAjustesPermitir.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        checkLocationPermission();
                    }
                });

                // Loads the time-alert checkboxes, the duration button and its picker wiring from
                // stored values.
                CargarValoresAlertaTiempo();

                // Checking the main time-alert box only reveals the sound and vibrate options. The
                // enabled flag is stored by GuardarValoresAlertaTiempo when one of them is ticked.
                // Unchecking stores all flags false and the duration "00:00:00".
                CheckBox ckAjustesAlertaTiempo = findViewById(R.id.ckAlertaTiempo);
                ckAjustesAlertaTiempo.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        LinearLayout lyAlertaTiempo = findViewById(R.id.lyAlertaTiempo);
                        Button btnEstablecerTiempo = findViewById(R.id.btnEstablecerTiempo);

                        CheckBox ckAjustesAlertaTiempo = (CheckBox) v;

                        btnEstablecerTiempo.setVisibility(ckAjustesAlertaTiempo.isChecked() ? View.VISIBLE : View.GONE);

                        // Both lines set the options panel visible, since this branch runs only
                        // when the box is checked.
                        if (ckAjustesAlertaTiempo.isChecked())
                        {
                            lyAlertaTiempo.setVisibility(ckAjustesAlertaTiempo.isChecked() ? View.VISIBLE : View.GONE);
                            lyAlertaTiempo.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            // Reloading after the reset hides the options panel and the duration
                            // button and unticks sound and vibrate, because all flags are now
                            // false.
                            boolean[] arrayTiempo = new boolean[] { false, false, false };
                            utilidades.setAlertaTiempo(context, arrayTiempo);
                            utilidades.setAlertaTiempoValor(context, "00:00:00");

                            CargarValoresAlertaTiempo();
                        }
                    }
                });

                // Each option tick stores the full flag array at once; see
                // GuardarValoresAlertaTiempo.
                CheckBox ckSonidoTiempo = findViewById(R.id.ckSonidoTiempo);
                ckSonidoTiempo.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        GuardarValoresAlertaTiempo();
                    }
                });

                CheckBox ckVibrarTiempo = findViewById(R.id.ckVibrarTiempo);
                ckVibrarTiempo.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        GuardarValoresAlertaTiempo();
                    }
                });

                // The distance alert follows the same pattern as the time alert but has no
                // duration value.
                CargarValoresAlertaDistancia();

                // As with the time alert, checking only reveals the sound and vibrate options, and
                // unchecking stores all three flags false and reloads the options.
                CheckBox ckAjustesAlertaDistancia = findViewById(R.id.ckAlertaDistancia);
                ckAjustesAlertaDistancia.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        LinearLayout lyAlertaDistancia = findViewById(R.id.lyAlertaDistancia);
                        CheckBox ckAjustesAlertaDistancia = (CheckBox) v;

                        if (ckAjustesAlertaDistancia.isChecked())
                        {
                            lyAlertaDistancia.setVisibility(ckAjustesAlertaDistancia.isChecked() ? View.VISIBLE : View.GONE);
                            lyAlertaDistancia.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            // After this store, CompruebaEstaFueraDelCirculo shows the red banner
                            // only, with no sound or vibration.
                            boolean[] arrayDistancia = new boolean[] { false, false, false };
                            utilidades.setAlertaDistancia(context, arrayDistancia);

                            CargarValoresAlertaDistancia();
                        }
                    }
                });

                CheckBox ckSonidoDistancia = findViewById(R.id.ckSonidoDistancia);
                ckSonidoDistancia.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        GuardarValoresAlertaDistancia();
                    }
                });

                CheckBox ckVibrarDistancia = findViewById(R.id.ckVibrarDistancia);
                ckVibrarDistancia.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        GuardarValoresAlertaDistancia();
                    }
                });

                // Each unit button stores its unit, then CambiarMetricaDistancia redraws labels
                // and circle and re-runs the outside check with the new conversion.
                RadioButton rbKms = findViewById(R.id.rbKms);
                rbKms.setTextSize(cons.FONT_SIZE.MEDIUM);
                rbKms.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // cons.Kms selects kilometres; any other stored value is treated as miles
                        // everywhere in this class.
                        utilidades.setKmsMillas(context, cons.Kms);
                        CambiarMetricaDistancia();
                    }
                });

                // Stores cons.Millas; every unit test in this class compares only against
                // cons.Kms.
                RadioButton rbMillas = findViewById(R.id.rbMillas);
                rbMillas.setTextSize(cons.FONT_SIZE.MEDIUM);
                rbMillas.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        utilidades.setKmsMillas(context, cons.Millas);
                        CambiarMetricaDistancia();
                    }
                });

                // Selects the radio button that matches the stored unit each time the panel opens.
                if (utilidades.getKmsMillas(context).equals(cons.Kms))
                    rbKms.setChecked(true);
                else
                    rbMillas.setChecked(true);
            }
        });

        // The attribution text comes from an HTML string resource. Tapping anywhere on the view
        // also opens the URL from R.string.OpenStreetMap_url in a browser.
        TextView txtOSM = findViewById(R.id.txtOSM);
        txtOSM.setMovementMethod(LinkMovementMethod.getInstance());
        txtOSM.setClickable(true);
        txtOSM.setText(Html.fromHtml(getResources().getString(R.string.OpenStreetMap)));
        txtOSM.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.OpenStreetMap_url)));
                startActivity(browserIntent);
            }
        });

        // Ocultamos los ajustes
        LinearLayout lyAjustes = findViewById(R.id.lyAjustes);
        // Both panels start hidden. onBackPressed closes them in the order time picker, then
        // settings, before offering to exit.
        lyAjustes.setVisibility(View.GONE);

        FrameLayout lyEstableceTiempo = findViewById(R.id.lyEstableceTiempo);
        lyEstableceTiempo.setVisibility(View.GONE);
    }

    /**
     * Builds [enabled, sound, vibrate] from the two option checkboxes. Enabled is stored as sound
     * OR vibrate, so ticking neither stores the whole alert as off.
     */
    private void GuardarValoresAlertaTiempo()
    {
        boolean[] arrayTiempo = new boolean[] { false, false, false };
        CheckBox ckSonidoTiempo = findViewById(R.id.ckSonidoTiempo);
        arrayTiempo[1] = ckSonidoTiempo.isChecked();

        CheckBox ckVibrarTiempo = findViewById(R.id.ckVibrarTiempo);
        arrayTiempo[2] = ckVibrarTiempo.isChecked();

        // Example: sound ticked and vibrate not gives {true, true, false}; both unticked gives
        // {false, false, false}.
        arrayTiempo[0] = (arrayTiempo[1] || arrayTiempo[2]);
        utilidades.setAlertaTiempo(context, arrayTiempo);
    }

    /**
     * Pushes the stored time-alert flags and duration into the panel widgets. It also re-attaches
     * the duration button's listener, which wires up the picker panel each time that button is
     * pressed.
     */
    private void CargarValoresAlertaTiempo()
    {
        boolean[] arrayTiempo = utilidades.getAlertaTiempo(context);

        // The duration button is visible only while the alert is enabled and shows the stored
        // "HH:MM:SS" value.
        Button btnEstablecerTiempo = findViewById(R.id.btnEstablecerTiempo);
        btnEstablecerTiempo.setVisibility(arrayTiempo[0] ? View.VISIBLE : View.GONE);
        btnEstablecerTiempo.setText(utilidades.getAlertaTiempoValor(context));

        // Opening the picker panel shows the stored duration as text, while all three pickers
        // restart at 0.
        btnEstablecerTiempo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                FrameLayout lyEstableceTiempo = findViewById(R.id.lyEstableceTiempo);
                lyEstableceTiempo.setVisibility(View.VISIBLE);

                // An empty listener makes the picker overlay consume taps that would otherwise
                // reach the settings panel beneath it.
                lyEstableceTiempo.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                    }
                });

                TextView txtEstableceTiempo = findViewById(R.id.txtEstableceTiempo);
                txtEstableceTiempo.setTextSize(cons.FONT_SIZE.MEDIUM);
                txtEstableceTiempo.setText(utilidades.getAlertaTiempoValor(context));

                // Hours range from 0 to 99, minutes and seconds from 0 to 59. Each picker rewrites
                // only its own two-digit field of the text.
                NumberPicker pickHoras = findViewById(R.id.pickHoras);
                pickHoras.setMaxValue(99);
                pickHoras.setMinValue(0);
                pickHoras.setValue(0);
                pickHoras.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
                {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal)
                    {
                        TextView txtTiempo = findViewById(R.id.txtEstableceTiempo);

                        // Example: text "00:30:15" with hours changed to 2 becomes "02:30:15". The
                        // text must keep three colon-separated fields for the indexes 1 and 2 to
                        // exist.
                        String[] sTime = txtTiempo.getText().toString().split("\\:");
                        txtTiempo.setText(String.format("%02d", newVal)+":"+sTime[1]+":"+sTime[2]);
                    }
                });

                NumberPicker pickMinutos = findViewById(R.id.pickMinutos);
                pickMinutos.setMaxValue(59);
                pickMinutos.setMinValue(0);
                pickMinutos.setValue(0);
                pickMinutos.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
                {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal)
                    {
                        TextView txtTiempo = findViewById(R.id.txtEstableceTiempo);

                        String[] sTime = txtTiempo.getText().toString().split("\\:");
                        txtTiempo.setText(sTime[0]+":"+String.format("%02d", newVal)+":"+sTime[2]);
                    }
                });

                NumberPicker pickSegundos = findViewById(R.id.pickSegundos);
                pickSegundos.setMaxValue(59);
                pickSegundos.setMinValue(0);
                pickSegundos.setValue(0);
                pickSegundos.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
                {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal)
                    {
                        TextView txtTiempo = findViewById(R.id.txtEstableceTiempo);

                        String[] sTime = txtTiempo.getText().toString().split("\\:");
                        txtTiempo.setText(sTime[0]+":"+sTime[1]+":"+String.format("%02d", newVal));
                    }
                });

                // Accept stores the text as the new duration and copies it onto the duration
                // button. The tick handler reads it again on its next tick.
                Button btnAceptarTiempo = findViewById(R.id.btnAceptarTiempo);
                btnAceptarTiempo.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        TextView txtTiempo = findViewById(R.id.txtEstableceTiempo);
                        // The stored duration is only the text; it is parsed back into
                        // milliseconds on every chronometer tick.
                        utilidades.setAlertaTiempoValor(context, txtTiempo.getText().toString());

                        Button btnEstablecerTiempo = findViewById(R.id.btnEstablecerTiempo);
                        btnEstablecerTiempo.setText(utilidades.getAlertaTiempoValor(context));

                        FrameLayout lyEstableceTiempo = findViewById(R.id.lyEstableceTiempo);
                        lyEstableceTiempo.setVisibility(View.GONE);
                    }
                });

                // Cancel only hides the panel; nothing is stored and the button keeps its old
                // text.
                Button btnCancelarTiempo = findViewById(R.id.btnCancelarTiempo);
                btnCancelarTiempo.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        FrameLayout lyEstableceTiempo = findViewById(R.id.lyEstableceTiempo);
                        lyEstableceTiempo.setVisibility(View.GONE);
                    }
                });
            }
        });

        // The main checkbox and the options panel reflect flag [0]. The sound and vibrate boxes
        // reflect flags [1] and [2].
        CheckBox ckAlertaTiempo = findViewById(R.id.ckAlertaTiempo);
        ckAlertaTiempo.setTextSize(cons.FONT_SIZE.MEDIUM);
        ckAlertaTiempo.setChecked(arrayTiempo[0]);

        // The panel is hidden first and shown again only when enabled, so the stored state fully
        // decides the final visibility.
        LinearLayout lyAlertaTiempo = findViewById(R.id.lyAlertaTiempo);
        lyAlertaTiempo.setVisibility(View.GONE);
        if (arrayTiempo[0])
            lyAlertaTiempo.setVisibility(View.VISIBLE);

        CheckBox ckSonidoTiempo = findViewById(R.id.ckSonidoTiempo);
        ckSonidoTiempo.setTextSize(cons.FONT_SIZE.MEDIUM);
        ckSonidoTiempo.setChecked(arrayTiempo[1]);

        CheckBox ckVibrarTiempo = findViewById(R.id.ckVibrarTiempo);
        ckVibrarTiempo.setTextSize(cons.FONT_SIZE.MEDIUM);
        ckVibrarTiempo.setChecked(arrayTiempo[2]);
    }

    /**
     * Same rule as GuardarValoresAlertaTiempo: enabled is stored as sound OR vibrate.
     */
    private void GuardarValoresAlertaDistancia()
    {
        boolean[] arrayDistancia = new boolean[] { false, false, false };
        CheckBox ckSonidoDistancia = findViewById(R.id.ckSonidoDistancia);
        arrayDistancia[1] = ckSonidoDistancia.isChecked();

        CheckBox ckVibrarDistancia = findViewById(R.id.ckVibrarDistancia);
        arrayDistancia[2] = ckVibrarDistancia.isChecked();

        // Example: only vibrate ticked gives {true, false, true}, which makes
        // CompruebaEstaFueraDelCirculo vibrate without sound.
        arrayDistancia[0] = (arrayDistancia[1] || arrayDistancia[2]);
        utilidades.setAlertaDistancia(context, arrayDistancia);
    }

    /**
     * Mirrors CargarValoresAlertaTiempo for the distance flags, without a duration button.
     */
    private void CargarValoresAlertaDistancia()
    {
        boolean[] arrayDistancia = utilidades.getAlertaDistancia(context);

        CheckBox ckAlertaDistancia = findViewById(R.id.ckAlertaDistancia);
        ckAlertaDistancia.setTextSize(cons.FONT_SIZE.MEDIUM);
        ckAlertaDistancia.setChecked(arrayDistancia[0]);

        LinearLayout lyAlertaDistancia = findViewById(R.id.lyAlertaDistancia);
        lyAlertaDistancia.setVisibility(View.GONE);
        if (arrayDistancia[0])
            lyAlertaDistancia.setVisibility(View.VISIBLE);

        CheckBox ckSonidoDistancia = findViewById(R.id.ckSonidoDistancia);
        ckSonidoDistancia.setTextSize(cons.FONT_SIZE.MEDIUM);
        ckSonidoDistancia.setChecked(arrayDistancia[1]);

        CheckBox ckVibrarDistancia = findViewById(R.id.ckVibrarDistancia);
        ckVibrarDistancia.setTextSize(cons.FONT_SIZE.MEDIUM);
        ckVibrarDistancia.setChecked(arrayDistancia[2]);
    }

    /**
     * Geocodes the box text and, on a match, stores it as the circle centre and rebuilds the
     * overlays. In every case it ends by re-running the outside check and the distance label.
     */
    private void BuscarDireccion()
    {
        final ClearableEditText etxtDireccion = findViewById(R.id.etxtDireccion);
        String strAddress = etxtDireccion.getText().toString();

        // An empty box only shows a toast; the check and label at the end still run.
        if (strAddress.length() == 0)
            Toast.makeText(MainActivity.this, getString(R.string.direccion_valida), Toast.LENGTH_LONG).show();
        else if (strAddress.length() > 0)
        {
            // Geocoder uses the device's default locale for the lookup.
            Geocoder coder = new Geocoder(this, Locale.getDefault());
            List<Address> address;

            try
            {
                // At most one result is requested, so the list holds zero or one address.
                address = coder.getFromLocationName(strAddress, 1);
                // No match clears the stored address and the fallback centre, so getDireccion then
                // returns null and the circle is treated as absent.
                if (address.size() == 0)
                {
                    dLatCentro = null;
                    dLngCentro = null;
                    utilidades.setDireccion(context, null, null, "");

                    Toast.makeText(MainActivity.this, getString(R.string.direccion_no_encontrada), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The first address line becomes both the stored address text and the text
                    // shown in the box.
                    if (address.size() == 1)
                    {
                        dLatCentro = address.get(0).getLatitude();
                        dLngCentro = address.get(0).getLongitude();
                        utilidades.setDireccion(context, dLatCentro, dLngCentro, address.get(0).getAddressLine(0));
                        etxtDireccion.setText(address.get(0).getAddressLine(0));

                        // Repintamos el map
                        MapView mapView = findViewById(R.id.myMap);
                        // Rebuild order: clear everything, add circle and house, then the position
                        // marker, then centre on the new address.
                        mapView.getOverlayManager().clear();
                        DibujarCirculo();
                        PintaMiPosicion();

                        // The overloaded SetCenterMap centres directly on the given point without
                        // the 30 km rule.
                        SetCenterMap(dLatCentro, dLngCentro);
                    }
                }
            }
            catch (IOException ex)
            {
                // A failed lookup (IOException) is logged, and the stored address and map stay as
                // they were.
                ex.printStackTrace();
                Log.w("ERROR ADDRESS", ex);
            }
        }

        // These run on every path, so the banner and distance text always match the stored address
        // after a search attempt.
        CompruebaEstaFueraDelCirculo();
        PintaDistanciaCirculoYPosicion();
    }

    /**
     * Assigned in onCreate before any method that draws on it runs.
     */
    private MapView  myMap;

    /**
     * Adds a filled polygon for the circle, then a house marker at its centre, as the first two
     * overlays. With no stored address it removes all overlays instead.
     */
    private void DibujarCirculo()
    {
        // The centre comes from the stored address, not from dLatCentro, so the two can differ
        // after SetCenterMap has used the fallback.
        Double[] dCirculo = utilidades.getDireccion(context);
        if (dCirculo != null)
        {
            GeoPoint centroCirculo = new GeoPoint(dCirculo[0], dCirculo[1]);

            // Radius in metres is the stored value times 1000 for kilometres or 1609 for miles.
            // For example, 1.5 km gives 1,500 m and 1.5 mi gives 2,413.5 m.
            @SuppressLint({"NewApi", "LocalSuppress"})
            ArrayList<GeoPoint> circlePoints = Polygon.pointsAsCircle(centroCirculo, Double.parseDouble(utilidades.getDistanciaCirculo(context)) * (utilidades.getKmsMillas(context).equals(cons.Kms) ? 1000.0 : 1609.0));

            // The fill is a mostly transparent orange (alpha 30 of 255) with a 5-pixel blue
            // outline.
            Polygon circle = new Polygon();
            circle.setPoints(circlePoints);

            // Fill color
            circle.setFillColor(Color.argb(30, 252, 186, 3));
            // Stroke color
            circle.setStrokeColor(Color.BLUE);
            // Stroke width
            circle.setStrokeWidth(5);

            // Add to Map...
            myMap.getOverlayManager().add(circle);

            // Title and snippet are empty; the house drawable is used both normally and when
            // focused.
            OverlayItem myOverlay = new OverlayItem("", "",centroCirculo);
            ArrayList<OverlayItem> myOverlayItemArray = new ArrayList<>();
            myOverlayItemArray.add(myOverlay);
            // The house marker is added after the circle, making it overlay 1. PintaMiPosicion
            // relies on this.
            ItemizedOverlayWithFocus<OverlayItem> houseOverlay = new ItemizedOverlayWithFocus<>(myOverlayItemArray,
                    ivHouse.getDrawable(), ivHouse.getDrawable(), 0, null, context);

            myMap.getOverlayManager().add(houseOverlay);

            myMap.invalidate();

            // Tells PintaMiPosicion that two overlays now come before the marker.
            bCirculoPintado = true;
        }
        else
            EliminarCirculo();
    }

    /**
     * Leaves only the position marker on the map. The flag is cleared first so PintaMiPosicion
     * treats the now-empty list as having no circle overlays.
     */
    private void EliminarCirculo()
    {
        bCirculoPintado = false;
        // Removes all overlays, including the previous marker, so PintaMiPosicion finds nothing to
        // remove and just adds the new one.
        myMap.getOverlayManager().clear();
        PintaMiPosicion();
        myMap.invalidate();
    }

    /**
     * Resets the banner, the label colour and any distance sound, then tests the current fix
     * against the stored circle. When the fix is outside, it shows the red banner and, if enabled,
     * plays a sound and vibrates.
     */
    private void CompruebaEstaFueraDelCirculo()
    {
        // Starting from the "inside" state means any path that returns early, such as no address
        // or no fix, leaves the banner hidden.
        LinearLayout lyRojo = findViewById(R.id.lyRojo);
        lyRojo.setVisibility(View.GONE);
        // An alert clip still playing from an earlier check is cut off before a new check.
        if (mpDistancia != null)
        {
            if (mpDistancia.isPlaying())
            {
                mpDistancia.stop();
                mpDistancia.reset();
                mpDistancia.release();
                mpDistancia = null;
            }
        }

        TextView txtDistanciaCirculoYPosicion = findViewById(R.id.txtDistanciaCirculoYPosicion);
        txtDistanciaCirculoYPosicion.setTextColor(Color.WHITE);

        // The test needs both a stored address and a known fix; otherwise it stays in the "inside"
        // state set above.
        Double[] dCirculo = utilidades.getDireccion(context);
        if ( (dCirculo != null) &&  (dLat != null) && (dLng != null) )
        {
            GeoPoint location = new GeoPoint(dCirculo[0], dCirculo[1]);
            GeoPoint myLocation = new GeoPoint(dLat, dLng);

            String sDistanciaCirculo = utilidades.getDistanciaCirculo(context);

            // Distance in metres
            int iDistanceMetre = location.distanceTo(myLocation);
            // The radius is converted to kilometres for the comparison. Example: 1.5 mi becomes
            // 2.41401 km, so the position is outside when it is more than 2,414.01 m from the
            // centre.
            Double dDistance = Double.parseDouble(sDistanciaCirculo);
            if (!utilidades.getKmsMillas(context).equals(cons.Kms))
                dDistance = dDistance * 1.60934;

            // A distance exactly equal to the radius still counts as inside.
            if(iDistanceMetre > (dDistance * 1000))
            {
                lyRojo.setVisibility(View.VISIBLE);

                txtDistanciaCirculoYPosicion.setTextColor(Color.RED);

                boolean[] arrayDistance = utilidades.getAlertaDistancia(context);

                // Alerts fire only when enabled and after the first launch check. They repeat on
                // every location update that is still outside.
                if ((arrayDistance[0]) && (!bPrimeraVez))
                {
                    if (arrayDistance[1])
                    {
                        if (mpDistancia != null)
                        {
                            if (mpDistancia.isPlaying())
                            {
                                mpDistancia.stop();
                                mpDistancia.reset();
                                mpDistancia.release();
                                mpDistancia = null;
                            }
                        }

                        // A new player is created for each alert and released when it finishes, as
                        // with the time alert.
                        mpDistancia = MediaPlayer.create(context, R.raw.alerta_distance);
                        mpDistancia.start();

                        // The completion listener clears the field, so the next call's null check
                        // finds nothing playing.
                        mpDistancia.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                        {
                            public void onCompletion(MediaPlayer mp)
                            {
                                mpDistancia.reset();
                                mpDistancia.release();
                                mpDistancia = null;
                            }
                        });
                    }

                    // Starts the 4-pulse vibration run handled by MyTimerDistancia.
                    if (arrayDistance[2])
                        VibrarDistancia();
                }
            }
        }
    }

    /**
     * Adds a marker at the current position, replacing the previous one.
     */
    private void PintaMiPosicion()
    {
        // Without a fix the flag is cleared and no marker is drawn. A marker already on the map
        // stays until the overlays are next cleared.
        if ((dLat != null) && (dLng != null))
        {
            // myPos keeps the marker point; the overlay uses the same person drawable for normal
            // and focused states.
            myPos = new GeoPoint(dLat, dLng);
            OverlayItem myOverlay = new OverlayItem("", "", myPos);
            ArrayList<OverlayItem> myOverlayItemArray = new ArrayList<>();
            myOverlayItemArray.add(myOverlay);
            ItemizedOverlayWithFocus<OverlayItem> myPosOverlay = new ItemizedOverlayWithFocus<>(myOverlayItemArray, ivMyPos.getDrawable(), ivMyPos.getDrawable(), 0, null, context);

            // With the circle and house as overlays 0 and 1, or with no circle drawn, any further
            // overlay is the earlier position marker, so the last one is removed before adding the
            // new one.
            if (myPosicionPintada)
            {
                // Example: with a circle drawn, an overlay list of circle, house and old marker
                // has size 3 > 2, so the old marker at index 2 is removed.
                if (myMap.getOverlays().size() > (bCirculoPintado ? 2 : 0))
                    myMap.getOverlays().remove(myMap.getOverlays().size() - 1);
            }

            // The marker is always added last, which keeps it drawn on top of the circle and
            // house.
            myMap.getOverlays().add(myPosOverlay);
            myMap.invalidate();

            // Records that a marker exists, so the next call removes it before adding another.
            myPosicionPintada = true;
        }
        else
            myPosicionPintada = false;
    }

    /**
     * Builds one HTML message listing what is missing, either location permission, enabled
     * location services, or both separated by a blank line. When nothing is missing it shows the
     * general location message instead.
     */
    private void MensajePermisoYGPS()
    {
        String sMensaje = "";

        int iAceptados = 0;

        // Either fine or coarse permission counts as granted here, matching the check in onCreate.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
            (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
        {
            sMensaje = getString(R.string.permitir_localizacion_mensaje);
        }
        else
            iAceptados++;

        // Location counts as enabled when either the GPS or the network provider is on.
        if (!isLocationEnabled())
        {
            if (sMensaje.length() > 0)
                sMensaje = sMensaje.concat("<br><br>");

            sMensaje = sMensaje.concat(getString(R.string.activar_gps_mensaje));
        }
        else
            iAceptados++;

        // When nothing was added to sMensaje both checks passed and iAceptados is 2, so the
        // general message is the one shown.
        if (sMensaje.length() > 0)
            MostrarMensaje(getString(R.string.Informacion), sMensaje, getString(R.string.Ok));
        else if (iAceptados > 0)
            MostrarMensaje(getString(R.string.Informacion), getString(R.string.localizacion_mensaje), getString(R.string.Ok));
    }

    /**
     * True when the GPS or the network provider is enabled; other providers are not checked.
     */
    private boolean isLocationEnabled()
    {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
               locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Asks for fine location when it is not held and returns false. The answer arrives later in
     * onRequestPermissionsResult. Returns true at once when fine location is already held.
     */
    public boolean checkLocationPermission()
    {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Both branches make the same request, with the same permission and the same request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION))
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }

            // False means a request is pending, not that it was refused.
            return false;
        }
        else
            return true;
    }

    /**
     * Handles only this activity's location request code; other request codes fall through the
     * switch with no action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_LOCATION:
            {
                CheckBox ckAjustesPermitir = findViewById(R.id.ckPermitir);
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial and re-enables the checkbox.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted: start receiving location updates
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        ckAjustesPermitir.setChecked(true);
                        ckAjustesPermitir.setEnabled(false);

                        Criteria criteria = new Criteria();
                        criteria.setAccuracy(Criteria.ACCURACY_FINE);
                        criteria.setAltitudeRequired(false);
                        criteria.setBearingRequired(false);
                        criteria.setCostAllowed(true);
                        criteria.setPowerRequirement(Criteria.POWER_LOW);

                        // Registers the listener with the same criteria and 40,000 ms / 10 m
                        // limits as onCreate, so updates start without restarting the activity.
                        String locationProvider = locationManager.getBestProvider(criteria, true);
                        if (locationProvider != null)
                        {
                            locationManager.requestLocationUpdates(locationProvider, 40000, 10, locationListenerBest);
                        }

                        // Confirms that location is now in use with the same general message
                        // MensajePermisoYGPS shows.
                        MostrarMensaje(getString(R.string.Informacion), getString(R.string.localizacion_mensaje), getString(R.string.Ok));
                    }
                }
                else
                {
                    // Permission denied: let the user ask again
                    ckAjustesPermitir.setChecked(false);
                    // Keeping the checkbox enabled lets the user tap it again to repeat the
                    // request.
                    ckAjustesPermitir.setEnabled(true);
                }

                return;
            }
        }
    }

    /**
     * Centres on the device fix when it is within 30 km of the fallback centre; otherwise, or with
     * no fix, centres on the fallback centre.
     */
    private void SetCenterMap()
    {
        GeoPoint centro;
        // Uses android.location.Location for the distance. Each Location is given only
        // coordinates, with an empty provider name.
        if ( (dLat != null) && (dLng != null) )
        {
            Location location1 = new Location("");
            location1.setLatitude(dLat);
            location1.setLongitude(dLng);

            Location location2 = new Location("");
            location2.setLatitude(dLatCentro);
            location2.setLongitude(dLngCentro);

            // distanceTo returns metres as a float.
            float distanceInMeters = location1.distanceTo(location2);

            // Example: a fix 45,000 m from the fallback centre is over 30,000 m, so the map
            // centres on the fallback point.
            if( distanceInMeters > (30 * 1000))
                centro = new GeoPoint(dLatCentro, dLngCentro);
            else
                centro = new GeoPoint(dLat, dLng);
        }
        else
            centro = new GeoPoint(dLatCentro, dLngCentro);

        // Moves the map without changing the zoom.
        mController.setCenter(centro);
    }

    /**
     * Centres on the given point and does nothing when either coordinate is null. The parameters
     * shadow the dLat and dLng fields.
     */
    private void SetCenterMap(Double dLat, Double dLng)
    {
        if ((dLat != null) && (dLng != null))
        {
            GeoPoint location = new GeoPoint(dLat, dLng);
            mController.setCenter(location);
        }
    }
    
    /**
     * Removes the location listener so no more fixes are delivered to this activity after it is
     * destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // After the exit dialog, locationManager is null and the updates are already removed.
        if (locationManager != null)
            locationManager.removeUpdates(locationListenerBest);
        super.onDestroy();
    }

    /**
     * Back closes the topmost panel first: the time picker, then settings. Only when neither is
     * open does it ask whether to exit.
     */
    @Override
    public void onBackPressed()
    {
        FrameLayout lyEstableceTiempo = findViewById(R.id.lyEstableceTiempo);
        if (lyEstableceTiempo.getVisibility() == View.VISIBLE)
            lyEstableceTiempo.setVisibility(View.GONE);
        else
        {
            LinearLayout lyAjustes = findViewById(R.id.lyAjustes);
            if (lyAjustes.getVisibility() == View.VISIBLE)
                lyAjustes.setVisibility(View.GONE);
            else
                CerrarApp();
        }
    }

    /**
     * Asks for confirmation and, on "Si", removes location updates, clears locationManager,
     * finishes the activity and ends the process with System.exit(0).
     */
    private void CerrarApp()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.salir);
        builder.setCancelable(false)
                .setPositiveButton(R.string.Si, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        try
                        {
                            // Any exception from removing updates is swallowed so the exit goes
                            // ahead regardless.
                            locationManager.removeUpdates(locationListenerBest);
                        }
                        catch(Exception exc) { }
                        // Clearing the field makes onDestroy skip its own removeUpdates call.
                        locationManager = null;
                        finish();
                        // Ends the whole process, not just this activity, so timers and players
                        // stop with it.
                        System.exit(0);
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Applies a unit change. It relabels the radius and distance, rebuilds the overlays in circle,
     * house, marker order with the new radius in metres, and re-tests the position.
     */
    private void CambiarMetricaDistancia()
    {
        PintaDistanciaCirculo();
        PintaDistanciaCirculoYPosicion();
        // Clearing before DibujarCirculo keeps the overlay indexes that PintaMiPosicion expects.
        myMap.getOverlayManager().clear();
        DibujarCirculo();
        PintaMiPosicion();
        CompruebaEstaFueraDelCirculo();
        myMap.invalidate();
    }

    /**
     * Shows the stored radius as stored, followed by the km or mi string; no conversion is applied
     * to the number.
     */
    private void PintaDistanciaCirculo()
    {
        TextView txtDistanciaCirculo = findViewById(R.id.txtDistanciaCirculo);
        txtDistanciaCirculo.setTextSize(cons.FONT_SIZE.MEDIUM);

        String sDistanciaCirculo = utilidades.getDistanciaCirculo(context);
        if (utilidades.getKmsMillas(context).equals(cons.Kms))
            txtDistanciaCirculo.setText(sDistanciaCirculo + " " + getString(R.string.km));
        else
            txtDistanciaCirculo.setText(sDistanciaCirculo + " " + getString(R.string.mi));
    }

    /**
     * Shows the distance from the circle centre to the device as whole metres, or as yards in
     * miles mode. It shows "----" when there is no address or no fix.
     */
    private void PintaDistanciaCirculoYPosicion()
    {
        Double[] dCirculo = utilidades.getDireccion(context);

        TextView txtDistanciaCirculoYPosicion = findViewById(R.id.txtDistanciaCirculoYPosicion);
        txtDistanciaCirculoYPosicion.setTextSize(cons.FONT_SIZE.MEDIUM);
        if ((dCirculo != null) && (dLat != null) && (dLng != null))
        {
            // Distance in metres
            GeoPoint location = new GeoPoint(dCirculo[0], dCirculo[1]);
            GeoPoint myLocation = new GeoPoint(dLat, dLng);

            // Calculate the distance between point using library method.
            // From org.osmdroid.util.GeoPoint
            int iDistanceEnMetros = location.distanceTo(myLocation);

            // Formats with grouping and no decimals. Grouping symbols follow the default locale,
            // for example 12,345 in English.
            DecimalFormat formatter = new DecimalFormat("#,###,###");

            String sDistance = formatter.format(iDistanceEnMetros);
            if (utilidades.getKmsMillas(context).equals(cons.Kms))
                sDistance = sDistance + " " + getString(R.string.metros);
            else
            {
                // Metres are converted to yards by 1.09361. Example: 1,000 m gives 1,093.61 yards,
                // shown as "1,094" because the format rounds to whole numbers.
                Double dYardas =  (Double.valueOf(iDistanceEnMetros) * 1.09361);
                sDistance = formatter.format(dYardas) + " " + getString(R.string.yardas);
            }

            txtDistanciaCirculoYPosicion.setText(sDistance);
        }
        else
            txtDistanciaCirculoYPosicion.setText("----");
    }

    /**
     * Shows a titled dialog whose message is parsed as HTML. The single positive button only
     * closes it.
     */
    private void MostrarMensaje(String titulo, String mensaje, String sBotonPositivo)
    {
        Spanned sMensajeHTML;
        // The two-argument fromHtml exists from API 24 (N); older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            sMensajeHTML = Html.fromHtml(mensaje, Html.FROM_HTML_MODE_LEGACY);
        else
            sMensajeHTML = Html.fromHtml(mensaje);

        new AlertDialog.Builder(this)
                .setTitle(titulo)
                .setMessage(sMensajeHTML)
                .setPositiveButton(sBotonPositivo, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .create()
                .show();
    }

    /**
     * Starts three 300 ms vibrations one second apart. Any run already in progress is cancelled
     * and replaced, so overlapping alerts do not stack.
     */
    private void VibrarTiempo()
    {
        // The counter restarts at 1 so the new timer makes its full three runs.
        iContadorTiempo = 1;

        if (timerTiempo != null)
        {
            timerTiempo.cancel();
            timerTiempo = null;
        }

        MyTimerTiempo myTimerTask = new MyTimerTiempo();
        timerTiempo = new Timer();
        // The first run happens at once, then every 1,000 ms until MyTimerTiempo cancels the
        // timer.
        timerTiempo.schedule(myTimerTask, 0, 1000);
    }

    /**
     * Starts four 500 ms vibrations 750 ms apart, replacing any distance run still in progress.
     */
    private void VibrarDistancia()
    {
        iContadorDistancia = 1;

        if (timerDistancia != null)
        {
            timerDistancia.cancel();
            timerDistancia = null;
        }

        MyTimerDistancia myTimerTask = new MyTimerDistancia();
        timerDistancia = new Timer();
        // The first run happens at once, then every 750 ms until MyTimerDistancia cancels the
        // timer.
        timerDistancia.schedule(myTimerTask, 0, 750);
    }

    /**
     * Runs on the Timer's own thread, not the UI thread. It vibrates once per run and cancels its
     * timer on the run where the counter has reached 3.
     */
    class MyTimerTiempo extends TimerTask
    {
        public void run()
        {
            // Cancelling from inside the task still lets this run finish, so the third run
            // vibrates too. Counters 1, 2 and 3 give three pulses at 0, 1 and 2 seconds.
            if (iContadorTiempo >= 3)
            {
                if (timerTiempo != null)
                {
                    timerTiempo.cancel();
                    timerTiempo = null;
                }
            }

            // Any vibration still going from the previous run is cancelled before the next one
            // starts.
            if (vTiempo != null)
            {
                vTiempo.cancel();
                vTiempo = null;
            }

            try
            {
                // Exceptions from getting the service or vibrating are swallowed, so a failed
                // pulse does not stop the counter from advancing.
                vTiempo = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vTiempo.vibrate(300);
            }
            catch(Exception exc) { }

            iContadorTiempo++;
        }
    }

    /**
     * Same pattern as MyTimerTiempo with a limit of 4 runs. Counters 1 to 4 give four pulses at 0,
     * 750, 1,500 and 2,250 ms.
     */
    class MyTimerDistancia extends TimerTask
    {
        public void run()
        {
            // As with the time task, the run that cancels the timer still vibrates, giving four
            // pulses.
            if (iContadorDistancia >= 4)
            {
                if (timerDistancia != null)
                {
                    timerDistancia.cancel();
                    timerDistancia = null;
                }
            }

            if (vDistancia != null)
            {
                vDistancia.cancel();
                vDistancia = null;
            }

            try
            {
                // Each pulse lasts 500 ms, shorter than the 750 ms period, so the pulses are
                // separate rather than continuous.
                vDistancia = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vDistancia.vibrate(500);
            }
            catch(Exception exc) { }

            iContadorDistancia++;
        }
    }
}
