package com.tallerex.architecture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.Servidor;

/**
 * Issue 4: the project editor (MainActivity) with its catalogue, budget and list tabs.
 * Catalogue: C-001 Firme (116.20/M2), C-002 Muro (122.40/M2), C-003 Limpieza (8.00/M2).
 * Project "Casa Lopez": Preliminares = C-001 x10 + C-003 x50 (1,562.00), Muros = C-002 x5 (612.00).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private Servidor servidor;
    private File archivo;
    private MainActivity main;

    @Before
    public void inicio() throws Exception {
        Locale.setDefault(Locale.US);
        servidor = new Servidor(0);
        System.setProperty("tallerex.servidor", servidor.base());
        getJsonGlobals.getInstance().setData(null);
        getFileInstance.getInstance().setData(null);
    }

    @After
    public void fin() {
        servidor.parar();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void abreElProyectoConSuNombreYPestanas() throws Exception {
        abrir(PROYECTO);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("Casa Lopez", toolbar.getTitle().toString());
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(6, tabs.getTabCount());
        assertEquals("Presupuesto", tabs.getTabAt(1).getText().toString());
        assertEquals("Programa", tabs.getTabAt(5).getText().toString());
        pagina(1);
        esperar(() -> total().contains("2,174.00"));
        assertEquals("Subtotal: $2,174.00", toolbar.getSubtitle().toString());
    }

    // ---------------------------------------------------------------- helpers

    private static final String CATALOGO = """
        {"version": 10,
         "partidas": [
           {"name": "Preliminares", "image": "sin_imagen", "lista": ["C-003", "C-001"]},
           {"name": "Muros", "image": "sin_imagen", "lista": ["C-002"]},
           {"name": "Vacia", "image": "sin_imagen", "lista": []}],
         "codigos": %s}
        """;

    private static final String CODIGOS = """
        {"MAT-001": {"codigo": "MAT-001", "descripcion": "Cemento gris", "unidad": "TON", "costo": 2000.0, "tipo": 1, "%": 0, "matriz": [], "premium": 0, "image": ""},
         "MAT-002": {"codigo": "MAT-002", "descripcion": "Arena", "unidad": "M3", "costo": 300.0, "tipo": 1, "%": 0, "matriz": [], "premium": 0, "image": ""},
         "MO-OFI": {"codigo": "MO-OFI", "descripcion": "Oficial", "unidad": "JOR", "costo": 500.0, "tipo": 2, "%": 0, "matriz": [], "premium": 0, "image": ""},
         "MO-PEO": {"codigo": "MO-PEO", "descripcion": "Peon", "unidad": "JOR", "costo": 300.0, "tipo": 2, "%": 0, "matriz": [], "premium": 0, "image": ""},
         "CUA-01": {"codigo": "CUA-01", "descripcion": "Cuadrilla oficial y peon", "unidad": "JOR", "costo": 800.0, "tipo": 2, "%": 0, "premium": 0, "image": "",
                    "matriz": [{"codigo": "MO-OFI", "cantidad": 1.0, "/": "*"}, {"codigo": "MO-PEO", "cantidad": 1.0, "/": "*"}]},
         "EQ-001": {"codigo": "EQ-001", "descripcion": "Revolvedora", "unidad": "HORA", "costo": 50.0, "tipo": 3, "%": 0, "matriz": [], "premium": 0, "image": ""},
         "HER-001": {"codigo": "HER-001", "descripcion": "Herramienta menor", "unidad": "%", "costo": 0.0, "tipo": 3, "%": 1, "matriz": [], "premium": 0, "image": ""},
         "C-001": {"codigo": "C-001", "descripcion": "Firme de concreto", "unidad": "M2", "costo": %s, "tipo": 4, "%": 0, "premium": 0, "image": "", "descpcorto": 1,
                   "matriz": [{"codigo": "MAT-001", "cantidad": 0.01, "/": "*"}, {"codigo": "MAT-002", "cantidad": 0.1, "/": "*"},
                              {"codigo": "CUA-01", "cantidad": 20.0, "/": "/"}, {"codigo": "EQ-001", "cantidad": 0.5, "/": "*"},
                              {"codigo": "HER-001", "cantidad": 0.03, "/": "*"}]},
         "C-002": {"codigo": "C-002", "descripcion": "Muro de block", "unidad": "M2", "costo": 122.4, "tipo": 4, "%": 0, "premium": 0, "image": "", "descpcorto": 1,
                   "matriz": [{"codigo": "MAT-001", "cantidad": 0.02, "/": "*"}, {"codigo": "CUA-01", "cantidad": 10.0, "/": "/"},
                              {"codigo": "HER-001", "cantidad": 0.03, "/": "*"}]},
         "C-003": {"codigo": "C-003", "descripcion": "Limpieza del terreno", "unidad": "M2", "costo": 8.0, "tipo": 4, "%": 0, "premium": 0, "image": "", "descpcorto": 1,
                   "matriz": [{"codigo": "CUA-01", "cantidad": 100.0, "/": "/"}]}}
        """;

    private static final String PROYECTO = """
        {"obra": {"nombre": "Casa Lopez", "presupuesto": [
            {"partida": "Preliminares", "pos": 0, "conceptos": [{"codigo": "C-001", "cantidad": 10.0}, {"codigo": "C-003", "cantidad": 50.0}]},
            {"partida": "Muros", "pos": 1, "conceptos": [{"codigo": "C-002", "cantidad": 5.0}]}]},
         "codigos": %s, "actualizaBD": %s}
        """;

    private static String codigos(String costoC001) {
        return CODIGOS.replace("\"costo\": %s", "\"costo\": " + costoC001);
    }

    private void abrir(String proyecto) throws Exception {
        abrir(proyecto, "116.2", false);
    }

    private void abrir(String proyecto, String costoC001, boolean actualizaBD) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        escribe(new File(ctx.getFilesDir(), "data.json"), String.format(CATALOGO, codigos("116.2")));
        File dir = new File(ctx.getFilesDir(), "archivos");
        dir.mkdirs();
        archivo = new File(dir, "Casa Lopez");
        escribe(archivo, String.format(proyecto, codigos(costoC001), actualizaBD));
        ctx.getSharedPreferences("settup", 0).edit().putBoolean("ayudaTouch", true).commit();
        ctx.getSharedPreferences("VarGlobal", 0).edit().putString("FileActual", archivo.getAbsolutePath()).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void escribe(File f, String texto) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(texto.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void pagina(int n) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(n, false);
        idle();
    }

    private String total() {
        return ((TextView) main.findViewById(R.id.TextTotal)).getText().toString();
    }

    private JSONObject guardado() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8));
    }

    private static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void esperar(Callable<Boolean> listo) throws Exception {
        for (int i = 0; i < 300; i++) {
            idle();
            try {
                if (Boolean.TRUE.equals(listo.call())) return;
            } catch (RuntimeException e) {
                // not built yet
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
