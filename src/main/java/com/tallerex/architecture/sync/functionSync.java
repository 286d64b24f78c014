package com.tallerex.architecture.sync;

import android.accounts.Account;
import android.content.Context;
import android.webkit.MimeTypeMap;

import com.tallerex.architecture.Principal_files;
import com.tallerex.architecture.R;

import java.io.File;


/**
 * Funciones estaticas de archivos (icono y tipo MIME por extension), de conexion y de la cuenta
 * de sincronizacion.
 */
public class functionSync {

    //***************************************************************************
    //                   TIPO DE ARCHIVO
    //***************************************************************************

    private static String getExtension(File file) {
        String nombre = file.getName();
        int punto = nombre.lastIndexOf('.');
        if (punto < 0) {
            return "";
        }
        return nombre.substring(punto + 1).toLowerCase();
    }

    /** Icono del archivo segun su extension. */
    public static int getIconofExt(File file) {
        switch (getExtension(file)) {
            case "xlsx":
            case "xls":
                return R.drawable.ic_excel;
            case "png":
            case "jpg":
            case "jpeg":
                return R.drawable.ic_imagen;
            default:
                return R.drawable.ic_file_color;
        }
    }

    /** Tipo MIME para abrir o compartir el archivo; cualquier tipo si la extension no se conoce. */
    public static String getDataType(File file) {
        String ext = getExtension(file);
        if (ext.equals("xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        String tipo = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return tipo != null ? tipo : "*/*";
    }

    //***************************************************************************
    //                   CONEXION
    //***************************************************************************

    /**
     * Bloquea hasta terminar la prueba: llamarla fuera del hilo principal. Solo HTTP 200 cuenta
     * como conectado; sin red activa regresa false.
     */
    public static boolean isOnline(final Context context, final String UrlTemp) {
        return Principal_files.isOnline(context, UrlTemp);
    }

    //***************************************************************************
    //                   CUENTA DE SINCRONIZACION
    //***************************************************************************

    public static void createCuenta(Context context, String email, String pass, String uid) {
        // Los valores iniciales de las opciones: con bateria baja no sincroniza ("syncBat"=1),
        // solo por Wi-Fi ("opred"=1); "uid" es la carpeta del usuario en el servidor.
        android.os.Bundle datos = new android.os.Bundle();
        datos.putString("uid", uid);
        datos.putString("syncBat", "1");
        datos.putString("opred", "1");

        Account account = new Account(email, "com.tallerex.architecture");
        if (android.accounts.AccountManager.get(context).addAccountExplicitly(account, pass, datos)) {
            android.content.ContentResolver.setIsSyncable(account, "com.tallerex.architecture.provider", 1);
            android.content.ContentResolver.setSyncAutomatically(account, "com.tallerex.architecture.provider", true);
            android.content.ContentResolver.addPeriodicSync(account, "com.tallerex.architecture.provider", new android.os.Bundle(), 24 * 60 * 60);
        }
    }

    public static void removeAcount(Context context) {
        android.accounts.AccountManager am = android.accounts.AccountManager.get(context);
        for (Account account : am.getAccountsByType("com.tallerex.architecture")) {
            am.removeAccount(account, null, null);
        }
    }

    public static void sincronizarNow(Account account) {
        android.os.Bundle extras = new android.os.Bundle();
        extras.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        android.content.ContentResolver.requestSync(account, "com.tallerex.architecture.provider", extras);
    }
}
