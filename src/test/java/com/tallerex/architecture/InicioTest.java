/*
 * Robolectric tests for start-up. The launcher screen (inicio) is driven through Pruebas.arrancar,
 * and the intent it starts shows which screen start-up leads to. The tests also read the flags it
 * writes to "VarGlobal", the messaging topics it subscribes to and the mode stored as "TipoModo"
 * in "settup", which picks that screen. The intro screen stores a mode and opens the matching
 * screen; with no projects, the advanced screen opens on its "no project" dialog.
 */
package com.tallerex.architecture;

import static com.tallerex.architecture.Pruebas.arrancar;
import static com.tallerex.architecture.Pruebas.idle;
import static com.tallerex.architecture.Pruebas.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.tallerex.architecture.modoBasico.intro;
import com.tallerex.architecture.modoBasico.modoBasico;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

/** The start: inicio (splash, licence flags, topics, TipoModo) and the mode choice on intro. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Rule
    public final Pruebas.Entorno entorno = new Pruebas.Entorno();
    /**
     * The application the activities run in, so preferences read here are the ones the screens
     * write.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; the screens write these same two files by name, so reading them
     * after a screen runs shows what it stored.
     */
    private final SharedPreferences global = app.getSharedPreferences("VarGlobal", 0);
    private final SharedPreferences settup = app.getSharedPreferences("settup", 0);

    @Test
    public void primerArranqueAbreIntroSinSuscripcion() throws Exception {
        // flags left from an earlier run are reset; the unpaid store sets none
        global.edit().putBoolean("Premium", true).putBoolean("ultra", true).putBoolean("Premium_Basic", true)
                .putString("tipoSub", "ultra").commit();

        // A null argument leaves "settup" without a "TipoModo", so start-up sends a first run to
        // intro.
        Intent siguiente = arrancar(null);

        assertEquals(intro.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(global.getBoolean("AppPrimeraVez", false));
        // There are seven SKU keys; putting their values in a set and expecting seven entries
        // proves they are all distinct, since two equal SKUs would leave a set of six.
        String[] claves = {"ITEM_SKU", "ITEM_SKU_MES", "ITEM_SKU_ANO2", "ITEM_SKU_MES2", "ITEM_SKU_ULTRA",
                "ITEM_SKU_ANO_BASIC", "ITEM_SKU_MES_BASIC"};
        HashSet<String> skus = new HashSet<>();
        for (String clave : claves) {
            skus.add(global.getString(clave, ""));
        }
        assertEquals(claves.length, skus.size());
        assertFalse(skus.contains(""));
        assertFalse(global.getString("base64EncodedPublicKey", "").isEmpty());
        // The default is true, so these checks pass only if start-up actually stored false over
        // the true values seeded above, not if it merely removed the keys.
        assertFalse(global.getBoolean("Premium", true));
        assertFalse(global.getBoolean("ultra", true));
        assertFalse(global.getBoolean("Premium_Basic", true));
        // A null default means "tipoSub" must exist and hold the empty string.
        assertEquals("", global.getString("tipoSub", null));
        // Only the no-subscription topic is subscribed; each paid topic must be absent.
        assertTrue(FirebaseMessaging.getInstance().getTemas().contains("no_suscripcion"));
        for (String tema : Arrays.asList("suscripcion", "suscripcion_avanzado", "suscripcion_basico")) {
            assertFalse(tema, FirebaseMessaging.getInstance().getTemas().contains(tema));
        }
        // The application object is the app's VariablesGlobal; the splash flag is set once the
        // first start has shown it.
        assertTrue(((VariablesGlobal) app).getSplashScreen());
    }

    @Test
    public void modoGuardadoYSplashUnaVezPorProceso() throws Exception {
        // TipoModo 1 opens the basic mode screen, and 2 (below) opens the advanced projects list.
        settup.edit().putInt("TipoModo", 1).commit();
        long inicio = System.nanoTime();
        assertEquals(modoBasico.class.getName(), arrancar(null).getComponent().getClassName());
        // 1,000,000,000 ns is one second, the least time the first start in a process must take
        // because of the splash.
        assertTrue("the first start waits for the splash", System.nanoTime() - inicio >= 1_000_000_000L);

        // same process: no splash, the screen opens at once
        settup.edit().putInt("TipoModo", 2).commit();
        // A second inicio in the same process skips the splash; idle runs its queued work before
        // the next started intent is read.
        Robolectric.buildActivity(inicio.class).setup();
        idle();
        assertEquals(Principal_files.class.getName(), siguiente().getComponent().getClassName());
    }

    @Test
    public void introEligeElModo() {
        // setup() runs the activity through create, start and resume so its tiles can be clicked.
        intro a = Robolectric.buildActivity(intro.class).setup().get();
        a.findViewById(R.id.modeBasico).performClick();
        assertEquals(1, settup.getInt("TipoModo", 0));
        assertEquals(modoBasico.class.getName(), siguiente().getComponent().getClassName());
        // Choosing a mode finishes intro, so back does not return to the chooser.
        assertTrue(a.isFinishing());

        // the advanced tile: the projects list, empty, shows its "no project" dialog
        a = Robolectric.buildActivity(intro.class).setup().get();
        a.findViewById(R.id.modeAvanzado).performClick();

        assertEquals(2, settup.getInt("TipoModo", 0));
        Intent siguiente = siguiente();
        assertEquals(Principal_files.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(a.isFinishing());

        // Starting Principal_files with the intent intro produced, while the projects folder is
        // empty, must bring up the no-project dialog.
        Robolectric.buildActivity(Principal_files.class, siguiente).setup();
        idle();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogo.isShowing());
        // Title and message are compared with the app's string resources, so the check holds in
        // any locale.
        assertEquals(app.getString(R.string.noobra), shadowOf(dialogo).getTitle().toString());
        assertEquals(app.getString(R.string.crearobra), shadowOf(dialogo).getMessage().toString());
    }
}
