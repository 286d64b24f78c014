/*
 * Turns push messages that carry data into notifications; messages with an empty data map are
 * ignored. It reads the title, message, type and id from the payload and stores the announced
 * version code for Update messages. It then picks the screen to open and passes a PendingIntent to
 * NotificationUtils. Any failure along the way is only logged, and no notification is shown.
 */
package com.tallerex.architecture;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tallerex.architecture.sync.NotificationUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message.getData().size() > 0) {
                MostrarNotificacionGeneralData(message);
        }
    }

    private void MostrarNotificacionGeneralData(RemoteMessage message) {
        try {
            String titulo = message.getData().get("title");
            String subTitulo = message.getData().get("message");
            String type = message.getData().get("type");
            int IdNum = 0;
            try {
                // A missing or non-numeric id falls back to 0.
                IdNum = Integer.parseInt(message.getData().get("id"));
            } catch (NumberFormatException Numex) {}


            if (titulo == null)
                titulo = "AM Materiales";
            if (subTitulo == null)
                subTitulo = "AM Materiales";

            Intent Intencion;

            // A payload without a type throws here, and the outer catch drops the message without
            // a notification.
            if (type.equals("Update")) {
                int versionCode = Integer.parseInt(message.getData().get("versioncode"));
                // The version code is stored before the early return below, so even code 10 is
                // saved.
                UpdaterSet(versionCode);

                //10 solo manda el codigo no necesita mostrarse notificacion
                if (versionCode == 10)
                    return;
            }

            switch (type) {
                case "BaseActualizada":
                    Intencion = new Intent(this, inicio.class);
                    break;
                case "Update":
                    Intencion = new Intent(this, inicio.class);
                    break;
                case "MainActivity":
                    Intencion = new Intent(this, inicio.class);
                    break;
                // URL messages open the given address with ACTION_VIEW; every other type, known or
                // not, opens inicio.
                case "URL":
                    String url = message.getData().get("url");
                    Uri uri = Uri.parse(url);

                    Intencion = new Intent(Intent.ACTION_VIEW, uri);
                    break;
                default:
                    Intencion = new Intent(this, inicio.class);
                    break;
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // The declared parent chain of inicio is placed under the target intent, so Back from
            // the opened screen leads into the app.
            stackBuilder.addParentStack(inicio.class);
            stackBuilder.addNextIntent(Intencion);

            PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationUtils NUtil = new NotificationUtils(this);

            NUtil.setNotificationMensajesNuevos(titulo, subTitulo, pIntent,IdNum);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void UpdaterSet(int versionCode) {
        SharedPreferences UpdateS = getSharedPreferences("update", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = UpdateS.edit();

        editor.putInt("update", versionCode);
        // commit writes synchronously, so the value is stored by the time this method returns.
        editor.commit();
    }
}
