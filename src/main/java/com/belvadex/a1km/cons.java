/*
 * Shared constants: a font asset name, a text size, and the unit codes for miles ("M") and
 * kilometres ("K") stored by utilidades.
 */
package com.belvadex.a1km;

class cons {

    static final String ADS_APP_ID= "ca-app-pub-0000000000000000~0000000000";

    static final String TitleFont = "snigletregular.ttf";

    static class FONT_SIZE {
        static final int	MEDIUM= 18;
    }

    static final String Millas = "M";
    static final String Kms = "K";
}
