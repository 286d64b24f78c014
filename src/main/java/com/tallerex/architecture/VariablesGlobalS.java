package com.tallerex.architecture;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Valores iniciales de "VarGlobal": los identificadores de producto de las suscripciones y la
 * clave publica que recibe IabHelper. El constructor los escribe en el primer arranque (marca
 * "AppPrimeraVez"); forzarSetVar los vuelve a escribir siempre.
 */
public class VariablesGlobalS {

    private final Context context;

    public VariablesGlobalS(Context context) {
        this.context = context;
        SharedPreferences preferences = context.getSharedPreferences("VarGlobal", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("AppPrimeraVez", false)) {
            setVar();
        }
    }

    public void forzarSetVar() {
        setVar();
    }

    private void setVar() {
        SharedPreferences.Editor editor = context.getSharedPreferences("VarGlobal", Context.MODE_PRIVATE).edit();
        editor.putString("ITEM_SKU", "premium_anual");
        editor.putString("ITEM_SKU_MES", "premium_mensual");
        editor.putString("ITEM_SKU_ANO2", "premium_anual_2");
        editor.putString("ITEM_SKU_MES2", "premium_mensual_2");
        editor.putString("ITEM_SKU_ULTRA", "ultra_anual");
        editor.putString("ITEM_SKU_ANO_BASIC", "basico_anual");
        editor.putString("ITEM_SKU_MES_BASIC", "basico_mensual");
        // Sin valor real: la tienda de prueba no verifica la firma.
        editor.putString("base64EncodedPublicKey", "clave-publica-de-la-tienda");
        editor.putBoolean("AppPrimeraVez", true);
        editor.commit();
    }
}
