package com.tallerex.architecture.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.tallerex.architecture.R;

import java.io.File;

/**
 * Notificaciones de la app: la de un archivo generado (al tocarla se abre el archivo) y la de los
 * mensajes recibidos. Crea su canal en Android 8 o superior.
 */
public class NotificationUtils extends ContextWrapper {

    private static final String CANAL_ARCHIVOS = "Archivos";
    private static final String CANAL_MENSAJES = "Mensajes";

    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);
    }

    private NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    private void crearCanal(String id, int nombre) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canal = new NotificationChannel(id, getString(nombre), NotificationManager.IMPORTANCE_DEFAULT);
            getManager().createNotificationChannel(canal);
        }
    }

    private NotificationCompat.Builder builder(String canal, String titulo, String texto, PendingIntent pIntent) {
        return new NotificationCompat.Builder(this, canal)
                .setSmallIcon(R.drawable.notification)
                .setColor(Color.parseColor("#977900"))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.launcher))
                .setContentTitle(titulo)
                .setContentText(texto)
                .setTicker(titulo)
                .setContentIntent(pIntent)
                .setAutoCancel(true);
    }

    /** Avisa de un archivo nuevo; al tocar el aviso se abre el archivo con su tipo MIME. */
    public void setNotification(String titulo, String texto, File file) {
        crearCanal(CANAL_ARCHIVOS, R.string.canal_archivos);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".providerr", file);
        intent.setDataAndType(uri, functionSync.getDataType(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Un id distinto por archivo para no reemplazar avisos anteriores.
        getManager().notify(file.getAbsolutePath().hashCode(), builder(CANAL_ARCHIVOS, titulo, texto, pIntent).build());
    }

    /** Aviso de un mensaje recibido con la accion y el id que da quien llama. */
    public void setNotificationMensajesNuevos(String titulo, String texto, PendingIntent pIntent, int id) {
        crearCanal(CANAL_MENSAJES, R.string.canal_mensajes);
        getManager().notify(id, builder(CANAL_MENSAJES, titulo, texto, pIntent).build());
    }
}
