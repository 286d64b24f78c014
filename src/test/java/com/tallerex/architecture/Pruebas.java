package com.tallerex.architecture;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tallerex.architecture.util.TiendaDePrueba;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.Servidor;

/** Test code only: what the test classes share. */
public final class Pruebas {

    /**
     * Each test gets the stand-in server, on one port for the whole class (the app reads the address once, into
     * static fields; no connection is kept alive, so none outlives its server), and empty static caches
     * (catalogue, open project) and billing store. After the test the app's worker threads are let end and what
     * they posted runs, so that none of it reaches the next test.
     */
    public static class Entorno extends ExternalResource {
        private static int puerto;
        public Servidor servidor;

        @Override
        protected void before() throws Exception {
            System.setProperty("http.keepAlive", "false");
            servidor = new Servidor(puerto);
            puerto = new URL(servidor.base()).getPort();
            System.setProperty("tallerex.servidor", servidor.base());
            getJsonGlobals.getInstance().setData(null);
            getFileInstance.getInstance().setData(null);
            TiendaDePrueba.vaciar();
        }

        @Override
        protected void after() {
            esperarHilos();
            servidor.parar();
            TiendaDePrueba.vaciar();
        }
    }

    /** Lets the app's worker threads end (10 s at most), running what they post. */
    public static void esperarHilos() {
        long fin = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < fin && Thread.getAllStackTraces().keySet().stream().anyMatch(t ->
                t.getName().matches("Thread-\\d+") || t.getName().startsWith("AsyncTask #") && t.getState() == Thread.State.RUNNABLE)) {
            dormir();
            idle();
        }
        idle();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static void dormir() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits (30 s at most) for the app's worker threads: runs the main looper, its clock moving as time passes,
     * until the condition holds. A condition that throws is not met yet.
     */
    public static void esperar(Callable<Boolean> condicion) {
        long fin = System.currentTimeMillis() + 30_000;
        Throwable ultimo = null;
        while (System.currentTimeMillis() < fin) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                if (Boolean.TRUE.equals(condicion.call())) return;
            } catch (Exception | AssertionError e) {
                ultimo = e;
            }
            dormir();
        }
        throw new AssertionError("tiempo agotado", ultimo);
    }

    /** A JSON file that the app may be writing on a worker thread, read again until it is whole. */
    public static JSONObject json(File f) {
        long fin = System.currentTimeMillis() + 30_000;
        while (true) {
            try {
                return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                if (System.currentTimeMillis() > fin) throw new AssertionError(f.getPath(), e);
            }
            dormir();
        }
    }

    /** Starts the app as a user does (inicio, with its billing check) and returns the screen it opens. */
    public static Intent arrancar(Intent intent) {
        Robolectric.buildActivity(inicio.class, intent).setup();
        Intent[] abre = new Intent[1];
        esperar(() -> (abre[0] = siguiente()) != null);
        return abre[0];
    }

    /** The projects list, reached from the start as on a later run (TipoModo 2, splash already seen). */
    public static Principal_files abrirProyectos() {
        ((VariablesGlobal) app()).setSplashScreen(true);
        app().getSharedPreferences("settup", 0).edit().putInt("TipoModo", 2).commit();
        Principal_files p = Robolectric.buildActivity(Principal_files.class, arrancar(null)).setup().get();
        idle();
        return p;
    }

    public static Intent siguiente() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * As on a device, the public folders (Documents, Pictures) lie under the external storage root that the
     * FileProvider serves; FileProvider keeps its roots in a static cache, emptied here for this test's storage.
     */
    public static void almacenamientoExterno() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A pull on a SwipeRefreshLayout: its listener runs, as when the user lets go. */
    public static void tirar(SwipeRefreshLayout s) throws Exception {
        Field escucha = SwipeRefreshLayout.class.getDeclaredField("mListener");
        escucha.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) escucha.get(s)).onRefresh();
    }

    public static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of an AlertDialog (support or framework one). */
    public static void boton(Dialog d, int cual) {
        (d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(cual)
                : ((android.app.AlertDialog) d).getButton(cual)).performClick();
        idle();
    }

    /** The title of a support AlertDialog, or null. */
    public static String titulo(Dialog d) {
        TextView t = d == null ? null : d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return t == null ? null : t.getText().toString();
    }

    public static String mensaje(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The first EditText in a view tree (dialogs that build their field in code). */
    public static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}
