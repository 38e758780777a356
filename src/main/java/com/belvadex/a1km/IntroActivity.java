/*
 * Splash screen that loads the osmdroid map configuration, applies the title font and then gates
 * entry on connectivity. When mobile data or Wi-Fi is connected, a one-shot timer opens
 * MainActivity after one second and closes this screen. Otherwise a dialog offers either a retry
 * of the same check or an exit.
 */
package com.belvadex.a1km;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.config.Configuration;

public class IntroActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // osmdroid's settings are loaded from the default shared preferences before any map is
        // built. The user agent is set to the package name so tile requests identify the app.
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));
        Configuration.getInstance().setUserAgentValue(getPackageName());

        Typeface typeface = Typeface.createFromAsset(getAssets(),cons.TitleFont);

        TextView txt;
        txt = findViewById(R.id.txtIntroTitle);
        txt.setTypeface(typeface, Typeface.NORMAL);
        txt = findViewById(R.id.txtIntroServdroid);
        txt.setTypeface(typeface, Typeface.BOLD);

        ComprobacionInternet();



    }


    private Timer timer;

    @Override
    protected void onDestroy() {
        // Leaving the splash screen cancels the pending start and ends the timer's thread.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    /**
     * Retry re-enters this method, so each failed check shows a fresh dialog. setCancelable(false)
     * blocks the back key and outside taps, leaving retry and exit as the only ways out.
     */
    private void ComprobacionInternet(){
        if( CheckInternet() ){
            TimerTask tarea = new MyTimerTask();
            timer = new Timer();
            // The task runs once, on the timer's background thread, 1000 ms later.
            timer.schedule(tarea,1000);
        }else{
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.internet_requerido);
            builder.setMessage(R.string.internet_requerido_det)
                    .setCancelable(false)
                    .setPositiveButton(R.string.actualizar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ComprobacionInternet();
                        }
                    })
                    .setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                            // finish only closes this activity; System.exit also ends the whole
                            // process.
                            System.exit(0);
                        }
                    });
            android.support.v7.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * getNetworkInfo returns null for a network type the device lacks, hence the null checks. A
     * connecting or suspended network counts as offline.
     */
    protected boolean CheckInternet(){
        ConnectivityManager connec =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Recupera todos los datos de la red(wifi, movil)
        NetworkInfo movil = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // connected comprueba si el estado de la conexion de datos movil es conectado o la conexion wifi es conectado
        return (movil != null && movil.getState() == NetworkInfo.State.CONNECTED) ||
                (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);
    }


    class MyTimerTask extends TimerTask {
        public void run() {
            Intent intent = new Intent(IntroActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
