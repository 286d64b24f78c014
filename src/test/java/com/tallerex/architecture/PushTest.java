/*
 * Tests the push-message service, the new-version notice on the projects list, and the topic
 * subscription made when a new token arrives. Each test builds the Firebase services directly with
 * Robolectric and feeds them intents shaped like data messages through entregar. It then reads the
 * results back from the shadow NotificationManager, the "update" preferences, the intents saved in
 * each notification's PendingIntent, or the dialogs shown. The Entorno rule starts a server and
 * empties the static caches and billing store around every test.
 */
package com.tallerex.architecture;

import static com.tallerex.architecture.Pruebas.abrirProyectos;
import static com.tallerex.architecture.Pruebas.idle;
import static com.tallerex.architecture.Pruebas.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** The messaging service's notifications, the update notice, the topic on a new token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final Pruebas.Entorno entorno = new Pruebas.Entorno();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read through its shadow: size() counts posted notifications, and getNotification(id) finds
     * one by the id the message carried.
     */
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void cadaTipoDeMensajePublicaSuNotificacion() {
        // Each entregar builds and starts a new service instance, so the five messages share
        // nothing but the notification manager and preferences; ids 1 to 5 keep their
        // notifications apart.
        entregar("type", "BaseActualizada", "id", "1", "title", "Precios", "message", "Nueva base de precios");
        entregar("type", "MainActivity", "id", "2", "title", "Hola", "message", "Abre tus obras");
        entregar("type", "URL", "id", "3", "title", "Promo", "message", "Visita", "url", "https://www.app-host.example/promo");
        entregar("type", "Otro", "id", "4");
        entregar("type", "Update", "id", "5", "versioncode", "25", "title", "Nueva versión", "message", "Actualiza");

        // The Update message carries a title and a message, so it is posted too, giving five
        // notifications.
        assertEquals(5, shadowOf(nm).size());
        assertNotificacion(1, "Precios", "Nueva base de precios");
        assertEquals("Abre tus obras", texto(2, Notification.EXTRA_TEXT));
        assertNotificacion(4, "AM Materiales", "AM Materiales");     // no title or text: the defaults
        Intent url = toque(3);
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals(Uri.parse("https://www.app-host.example/promo"), url.getData());
        // The Update message's versioncode 25 is stored as an int under key "update" in the
        // "update" preferences; -1 would mean nothing was stored.
        assertEquals(25, app.getSharedPreferences("update", 0).getInt("update", -1));
        assertEquals(inicio.class.getName(), toque(5).getComponent().getClassName());
    }

    @Test
    public void mensajesQueNoSeMuestran() {
        // A message with no type posts nothing, and an Update with no title or message posts
        // nothing either but still stores its version.
        entregar("id", "1", "title", "Sin tipo");
        entregar("type", "Update", "id", "2", "versioncode", "10");
        assertEquals(0, shadowOf(nm).size());
        assertEquals(10, app.getSharedPreferences("update", 0).getInt("update", -1));
        // a non-numeric id is posted as id 0
        entregar("type", "Otro", "id", "x", "title", "Cero");
        assertEquals("Cero", texto(0, Notification.EXTRA_TITLE));
    }

    @Test
    public void avisoDeNuevaVersionAlAbrirLasObras() throws Exception {
        // An empty entry named Casa under files/archivos is made before the projects list is
        // opened.
        new File(app.getFilesDir(), "archivos").mkdirs();
        new File(app.getFilesDir(), "archivos/Casa").createNewFile();
        entregar("type", "Update", "id", "1", "versioncode", "10");
        // With stored version 10 the list opens without the notice; with 25, the second run below
        // shows it.
        abrirProyectos();
        assertNull(avisoNuevaVersion());

        entregar("type", "Update", "id", "2", "versioncode", "25");
        abrirProyectos();
        AlertDialog aviso = avisoNuevaVersion();
        assertEquals(app.getString(R.string.updatenow), shadowOf(aviso).getMessage().toString());
        // Its positive button leads to the store page for this package, read back as the next
        // started activity.
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent tienda = siguiente();
        assertEquals("market://details?id=" + app.getPackageName(), tienda.getDataString());
    }

    @Test
    public void tokenNuevoSuscribeAlTemaAll() {
        // startCommand delivers the token refresh; the check reads the topics recorded on the
        // FirebaseMessaging instance.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        assertTrue(FirebaseMessaging.getInstance().getTemas().contains("all"));
    }

    // ---------------------------------------------------------------------------------------

    /** Delivers a data message to the service, as the push system does. */
    private static void entregar(String... claveValor) {
        // claveValor holds key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        Intent mensaje = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < claveValor.length; i += 2)
            mensaje.putExtra(claveValor[i], claveValor[i + 1]);
        // create then startCommand hands the intent to the service as a delivered message would
        // be.
        Robolectric.buildService(MyFirebaseMessagingService.class, mensaje).create().startCommand(0, 1);
    }

    private String texto(int id, String extra) {
        // toString throws NullPointerException if the notification lacks that extra, failing the
        // test instead of comparing null.
        return shadowOf(nm).getNotification(id).extras.getCharSequence(extra).toString();
    }

    private void assertNotificacion(int id, String titulo, String mensaje) {
        assertEquals(titulo, texto(id, Notification.EXTRA_TITLE));
        assertEquals(mensaje, texto(id, Notification.EXTRA_TEXT));
        assertEquals(inicio.class.getName(), toque(id).getComponent().getClassName());
    }

    /** The screen a tap on the notification opens (the last intent of its stack). */
    private Intent toque(int id) {
        // The notification's PendingIntent may hold a whole back stack; the last saved intent is
        // the screen actually shown.
        List<Intent> pila = java.util.Arrays.asList(shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntents());
        return pila.get(pila.size() - 1);
    }

    private AlertDialog avisoNuevaVersion() {
        // Only dialogs still showing count, and the match is made on the title text, so other
        // dialogs the list opens are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && app.getString(R.string.newversion).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                return (AlertDialog) d;
        }
        return null;
    }
}
