/*
 * Static getters and setters for user settings kept as strings in the private preferences file
 * "1km". Composite values are joined with "|": the saved location is stored as "lat|lon", and each
 * set of three alert flags as "1" or "0" per slot. Readers return a default when a key is missing,
 * and the flag and location readers also fall back when the stored text cannot be parsed. Setters
 * use apply, so the next read sees the new value at once while the disk write happens in the
 * background.
 */
package com.belvadex.a1km;

import android.content.Context;
import android.content.SharedPreferences;

import static android.content.Context.MODE_PRIVATE;

class utilidades {

    /**
     * Returns null when no location is saved. "40.4|-3.7" yields {40.4, -3.7}. A value with only
     * one part, or a part that is not a number, throws inside the try and also yields null.
     */
    static Double[] getDireccion(Context context){

        Double ReturnVal[]= null;

        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("1km", MODE_PRIVATE);
            String Location = prefs.getString("Direccion", "");
            if (Location.length() > 0) {
                String[] tmp;
                tmp = Location.split("\\|");
                ReturnVal = new Double[]{Double.parseDouble(tmp[0]), Double.parseDouble(tmp[1])};

            }
        } catch (Exception e){
            ReturnVal= null;
        }
        return ReturnVal;
    }


    static String getDireccionTexto(Context context){

         SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("1km", MODE_PRIVATE);

        return prefs.getString("Direccion_Texto", "");

    }

    static void setDireccion(Context context, Double Latitud, Double Longitud, String Direccion){

        SharedPreferences.Editor ed;

        ed = context.getApplicationContext().getSharedPreferences("1km", MODE_PRIVATE).edit();


        // If either coordinate is null, an empty string is stored, which getDireccion reads back
        // as null. The text label is stored independently of the coordinates.
        ed.putString("Direccion",((Latitud != null && Longitud != null) ? Latitud.toString() + "|" + Longitud.toString() : "" ));
        ed.putString("Direccion_Texto",Direccion);
        ed.apply();

    }


    static boolean[] getAlertaTiempo(Context context){
        boolean ReturnVal[]= {false,false,false};

        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("1km", MODE_PRIVATE);
            String Alerta = prefs.getString("AlertaTiempo", "0|0|0");

            // An empty stored string skips parsing and leaves all three flags false. A slot is
            // true only when it is exactly "1". A value with fewer than three parts throws and
            // resets all flags to false.
            if(Alerta.length() > 0){
                String[] tmp;
                tmp= Alerta.split("\\|");
                ReturnVal[0]= tmp[0].equals("1");
                ReturnVal[1]= tmp[1].equals("1");
                ReturnVal[2]= tmp[2].equals("1");
            }
        } catch (Exception e){
            ReturnVal= new boolean[]{false,false,false};
        }
        return ReturnVal;
    }

    static void setAlertaTiempo(Context context, boolean [] Alerta){

        SharedPreferences.Editor ed;

        ed = context.getApplicationContext().getSharedPreferences("1km", MODE_PRIVATE).edit();

        // {true,false,true} becomes "1|0|1". A null or shorter array throws, and "0|0|0" is stored
        // instead.
        try {
            String strAlerta= (Alerta[0]? "1" : "0") + "|";
            strAlerta+= (Alerta[1]? "1" : "0") + "|";
            strAlerta+= (Alerta[2]? "1" : "0");

            ed.putString("AlertaTiempo",strAlerta);
        }catch (Exception e){
            ed.putString("AlertaTiempo","0|0|0");
        }

        ed.apply();
    }


    /**
     * Returns the stored string unchanged, or "00:00:00" when the key is missing; its format is
     * not checked here.
     */
    static String getAlertaTiempoValor(Context context){
        String ReturnVal= "00:00:00";

        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("1km", MODE_PRIVATE);
            ReturnVal = prefs.getString("AlertaTiempoValor", ReturnVal);

        } catch (Exception e){
            ReturnVal= "00:00:00";
        }
        return ReturnVal;
    }

    static void setAlertaTiempoValor(Context context, String Valor){

        SharedPreferences.Editor ed;

        ed = context.getApplicationContext().getSharedPreferences("1km", MODE_PRIVATE).edit();
        ed.putString("AlertaTiempoValor",Valor);
        ed.apply();
    }


    static String getKmsMillas(Context context){

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("1km", MODE_PRIVATE);

        // Defaults to cons.Kms, so kilometres apply until another unit code is saved.
        return  prefs.getString("KmsMillas", cons.Kms);

    }

    static void setKmsMillas(Context context, String KmsMillas){

        SharedPreferences.Editor ed;

        ed = context.getApplicationContext().getSharedPreferences("1km", MODE_PRIVATE).edit();
        ed.putString("KmsMillas",KmsMillas);
        ed.apply();
    }

    static String getDistanciaCirculo(Context context){

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("1km", MODE_PRIVATE);

        // The circle distance is stored and returned as text, defaulting to "1.0".
        return prefs.getString("Distancia_Circulo", "1.0");

    }

    static void setDistanciaCirculo(Context context, String Distancia){
        SharedPreferences.Editor ed;

        ed = context.getApplicationContext().getSharedPreferences("1km", MODE_PRIVATE).edit();
        ed.putString("Distancia_Circulo",Distancia);
        ed.apply();
    }


    static boolean[] getAlertaDistancia(Context context){
        boolean ReturnVal[]= {true,true,true};

        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("1km", MODE_PRIVATE);
            String Alerta = prefs.getString("AlertaDistancia", "1|1|1");

            // These flags default to true when the key is missing, empty or unparseable.
            if(Alerta.length() > 0){
                String[] tmp;
                tmp= Alerta.split("\\|");
                ReturnVal[0]= tmp[0].equals("1");
                ReturnVal[1]= tmp[1].equals("1");
                ReturnVal[2]= tmp[2].equals("1");
            }
        } catch (Exception e){
            ReturnVal= new boolean[]{true,true,true};
        }
        return ReturnVal;
    }

    static void setAlertaDistancia(Context context, boolean [] Alerta){

        SharedPreferences.Editor ed;

        ed = context.getApplicationContext().getSharedPreferences("1km", MODE_PRIVATE).edit();

        try {
            String strAlerta= (Alerta[0]? "1" : "0") + "|";
            strAlerta+= (Alerta[1]? "1" : "0") + "|";
            strAlerta+= (Alerta[2]? "1" : "0");

            ed.putString("AlertaDistancia",strAlerta);
        }catch (Exception e){
            // On failure this setter stores "0|0|0", which getAlertaDistancia reads back as three
            // false flags.
            ed.putString("AlertaDistancia","0|0|0");
        }

        ed.apply();
    }

}
