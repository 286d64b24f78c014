/*
 * Drives the catalogue screen catalogos_ins_mat_herr and the new-concept wizard new_insumo over
 * data.json in the app's files dir. Tests assert on the screens' tables and dialogs and on the
 * file as read back after each step. The catalogo extra, 1 to 4, picks which codes are listed.
 * Editing a price raises Actualiza_Precios, and the basics catalogue, when opened, recomputes the
 * basics and clears the flag. The price download needs a purchase paid through TiendaDePrueba and
 * the rule's server; without the purchase it ends at the premium notice. The wizard moves through
 * fragments tagged new, new2, new3, new4 and new5, with add for a new crew's own breakdown; the
 * EditarEx and apartirEx extras choose an edit or a copy.
 */
package com.tallerex.architecture;

import static android.os.Looper.getMainLooper;
import static com.tallerex.architecture.Pruebas.boton;
import static com.tallerex.architecture.Pruebas.dialogo;
import static com.tallerex.architecture.Pruebas.esperar;
import static com.tallerex.architecture.Pruebas.idle;
import static com.tallerex.architecture.Pruebas.json;
import static com.tallerex.architecture.Pruebas.mensaje;
import static com.tallerex.architecture.Pruebas.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallerex.architecture.modoBasico.basic_alert;
import com.tallerex.architecture.util.TiendaDePrueba;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** Catalogues (catalogos_ins_mat_herr) and the new-concept wizard (new_insumo) on assets/data.json. */
@RunWith(RobolectricTestRunner.class)
public class CatalogoTest {

    /**
     * Provides the server the price download talks to; stopping it leads to the download's failure
     * path.
     */
    @Rule
    public final Pruebas.Entorno entorno = new Pruebas.Entorno();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences global = app.getSharedPreferences("VarGlobal", 0);

    // ---------------------------------------------------------------- catalogues

    @Test
    public void listaCadaCatalogoOrdenadoConFecha() {
        // The catalogue header shows dateUpdate in brackets after the catalogue name.
        global.edit().putString("dateUpdate", "01/02/2025").commit();
        TablaControl t = tabla(catalogo(1));
        assertEquals("Materiales (01/02/2025)", texto(t, R.id.textViewConceptoMat));
        // Rows come in the screen's own order, which is not code order, so the expected lists pin
        // that sorting down.
        assertEquals(Arrays.asList("MAT-002", "MAT-001", "MAT-004", "MAT-003"), codigos(t));
        assertEquals(Arrays.asList("MO001-OFI-01-AAA", "MO002-PEO-01-BBB", "CUA-001"), codigos(tabla(catalogo(2))));
        assertEquals(Arrays.asList("HER-001", "EQ-001"), codigos(tabla(catalogo(3))));
        assertEquals(Arrays.asList("BAS-001"), codigos(tabla(catalogo(4))));
    }

    @Test
    public void editarMaterialGuardaYRecalculaBasico() throws Exception {
        catalogos_ins_mat_herr a = catalogo(1);
        // Tapping a material row opens its edit dialog. Saving writes the description and cost to
        // data.json and raises Actualiza_Precios.
        AlertDialog d = clicFila(a, "MAT-001");
        ((EditText) d.findViewById(R.id.insumo_alert_concepto)).setText("Cemento gris CPC");
        ((EditText) d.findViewById(R.id.insumo_alert_precio)).setText("3000");
        boton(d, DialogInterface.BUTTON_POSITIVE);
        JSONObject mat = codigo("MAT-001");
        assertEquals("Cemento gris CPC", mat.getString("descripcion"));
        assertEquals(3000.0, mat.getDouble("costo"), 0.001);
        assertTrue(global.getBoolean("Actualiza_Precios", false));
        // The open table shows the new price at the row's position, 1 in the order asserted above.
        assertEquals(3000.0, tabla(a).getPrecio(1), 0.001);

        // the basic that uses it: 0.35 x 3000 + 1.1 x 350 + 60 / 2
        TablaControl b = tabla(catalogo(4));
        // Opening the basics catalogue recomputes BAS-001 to 1050 + 385 + 30 = 1465, stores it,
        // and clears the flag.
        assertEquals(1465.0, b.getPrecio(0), 0.001);
        assertEquals(1465.0, codigo("BAS-001").getDouble("costo"), 0.001);
        assertFalse(global.getBoolean("Actualiza_Precios", true));
    }

    @Test
    public void desgloseDeBasicoYCuadrilla() {
        // A crew row starts basic_alert with its code instead of opening an edit dialog.
        clicFila(catalogo(2), "CUA-001");
        Intent i = siguiente();
        assertEquals(basic_alert.class.getName(), i.getComponent().getClassName());
        assertEquals("CUA-001", i.getStringExtra("Codigo"));

        clicFila(catalogo(4), "BAS-001");
        i = siguiente();
        assertEquals("BAS-001", i.getStringExtra("Codigo"));
        // Basics are opened with isdata true, and the breakdown's title is for one unit, 1.00 M3:.
        assertTrue(i.getBooleanExtra("isdata", false));
        basic_alert b = Robolectric.buildActivity(basic_alert.class, i).setup().get();
        assertEquals("1.00 M3:", b.getTitle().toString());
        LinearLayout filas = b.findViewById(R.id.TablaConceptos);
        StringBuilder todo = new StringBuilder();
        textos(filas, todo);
        assertTrue(todo.toString(), todo.toString().contains("Cemento gris") && todo.toString().contains("Revolvedora"));
    }

    @Test
    public void eliminarSinUsoYRechazarUsadoOPorcentaje() throws Exception {
        // unused, from the edit dialog: asks, then deletes
        catalogos_ins_mat_herr a = catalogo(1);
        // The edit dialog's neutral button is delete. Its confirmation follows work on a worker
        // thread, hence esperarDialogo.
        boton(clicFila(a, "MAT-004"), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog d = esperarDialogo();
        assertEquals(a.getString(R.string.eliminarmatriz), mensaje(d));
        boton(d, DialogInterface.BUTTON_POSITIVE);
        // The row leaves both the table and data.json.
        assertFalse(codigos(tabla(a)).contains("MAT-004"));
        assertFalse(leerData().getJSONObject("codigos").has("MAT-004"));

        // used by two concepts, from the long-press drawer: refused with the count
        suprimirDesdeCajon(a, "MAT-001");
        // MAT-001 is used by two concepts, so the refusal message is the plural with count 2, and
        // nothing is deleted.
        assertEquals(a.getResources().getQuantityString(R.plurals.eliminarCodigosP, 2, 2), mensaje(esperarDialogo()));
        assertTrue(leerData().getJSONObject("codigos").has("MAT-001"));

        // a percentage item: its dialog offers no delete, the drawer's is refused
        catalogos_ins_mat_herr m = catalogo(3);
        // HER-001 is a percentage item, and its edit dialog hides the delete button (GONE).
        assertEquals(View.GONE, clicFila(m, "HER-001").getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        suprimirDesdeCajon(m, "HER-001");
        // The drawer's delete is still offered for it, but it is refused with errorDeletMat.
        assertEquals(m.getString(R.string.errorDeletMat), mensaje(esperarDialogo()));
        assertTrue(leerData().getJSONObject("codigos").has("HER-001"));
    }

    // ---------------------------------------------------------------- price download

    @Test
    public void descargarPreciosSinPagoMuestraPremium() throws Exception {
        catalogos_ins_mat_herr a = catalogo(1);
        // A copy of the file's bytes, to show the refused download leaves data.json untouched.
        String antes = new String(Files.readAllBytes(dataFile(a).toPath()), StandardCharsets.UTF_8);
        menuDescargar(a);
        AlertDialog d = (AlertDialog) dialogo();
        // Without a purchase, the download ends at the premium notice, and accepting that notice
        // opens billing.
        assertEquals(a.getString(R.string.funcionpremiummsg2), mensaje(d));
        boton(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(billing.class.getName(), siguiente().getComponent().getClassName());
        assertEquals(antes, new String(Files.readAllBytes(dataFile(a).toPath()), StandardCharsets.UTF_8));
        // Nothing was downloaded, so dateUpdate keeps its empty default.
        assertEquals("", global.getString("dateUpdate", ""));
    }

    @Test
    public void descargarPreciosPagadoActualizaCostosFechaYBasicos() throws Exception {
        pagarPremium();
        catalogos_ins_mat_herr a = catalogo(1);
        menuDescargar(a);
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        // Waits for the download to set dateUpdate, which it stamps with today's date in
        // dd/MM/yyyy.
        esperar(() -> !global.getString("dateUpdate", "").isEmpty());
        String hoy = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals(hoy, global.getString("dateUpdate", ""));
        JSONObject c = leerData().getJSONObject("codigos");
        assertEquals(2912.0, c.getJSONObject("MAT-001").getDouble("costo"), 0.001);
        assertEquals(525.0, c.getJSONObject("MO001-OFI-01-AAA").getDouble("costo"), 0.001);
        assertEquals(61.8, c.getJSONObject("EQ-001").getDouble("costo"), 0.001);
        // The percentage item's cost comes back as 0.
        assertEquals(0.0, c.getJSONObject("HER-001").getDouble("costo"), 0.001);

        // the screen comes back with the date and the basics recalculated
        esperar(() -> !global.getBoolean("Actualiza_Precios", true));
        assertEquals(1450.5, codigo("BAS-001").getDouble("costo"), 0.001);
        TablaControl t = tabla(catalogo(1));
        // A catalogue opened afresh shows the new date in its header.
        assertEquals("Materiales (" + hoy + ")", texto(t, R.id.textViewConceptoMat));
    }

    @Test
    public void descargarPreciosSinServidorNoCambiaNada() throws Exception {
        pagarPremium();
        // With the server stopped, the download toasts errorPrecios and changes no cost, date or
        // flag.
        entorno.servidor.parar();
        catalogos_ins_mat_herr a = catalogo(1);
        menuDescargar(a);
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        esperar(() -> a.getString(R.string.errorPrecios).equals(ShadowToast.getTextOfLatestToast()));
        // 2800 is MAT-001's cost as seeded in data.json.
        assertEquals(2800.0, codigo("MAT-001").getDouble("costo"), 0.001);
        assertEquals("", global.getString("dateUpdate", ""));
        assertFalse(global.getBoolean("Actualiza_Precios", false));
    }

    // ---------------------------------------------------------------- new concept wizard

    @Test
    public void nuevoConceptoEnPartidaNueva() throws Exception {
        new_insumo w = Robolectric.buildActivity(new_insumo.class).setup().get();
        paso1y2(w, "Aplanado de mortero en muros", "M2");
        Fragment_new_03 f3 = (Fragment_new_03) fragmento(w, "new3");
        // Adds three existing items; porMul index 1 on the third one marks it with a slash entry.
        anadirExistente(f3.getView(), "cemento", "MAT-001", 0, "0.01");
        anadirExistente(f3.getView(), "arena", "MAT-002", 0, "0.03");
        anadirExistente(f3.getView(), "oficial", "MO001-OFI-01-AAA", 1, "20");
        // the same item twice is refused
        anadirExistente(f3.getView(), "arena", "MAT-002", 0, "1");
        // A duplicate code is refused with an alert, and the table keeps three rows.
        assertEquals("Ya existe un registro con el codigo especificado.", mensaje((AlertDialog) dialogo()));
        assertEquals(3, ((TablaControl) f3.getView().findViewById(R.id.CtlTabla)).size());
        clic(f3.getView(), R.id.continuar);

        View v4 = fragmento(w, "new4").getView();
        Spinner s = v4.findViewById(R.id.spinerPartida);
        assertEquals(4, s.getCount());
        // Choosing spinner index 3 and typing a name puts the concept into a new partida, stored
        // at index 3 of partidas.
        s.setSelection(3);
        idle();
        ((EditText) v4.findViewById(R.id.campo_partida)).setText("Aplanados");
        clic(v4, R.id.continuar);
        clic(fragmento(w, "new5").getView(), R.id.continuar);

        // Continuing from step 5 saves the concept, toasts the partida's name and finishes the
        // wizard.
        assertTrue(w.isFinishing());
        assertEquals("Matriz guardada en Aplanados...", ShadowToast.getTextOfLatestToast());
        JSONObject data = leerData();
        JSONArray partidas = data.getJSONArray("partidas");
        JSONObject nueva = partidas.getJSONObject(3);
        assertEquals("Aplanados", nueva.getString("name"));
        // The new partida's lista holds the concept's generated code, which is looked up in
        // codigos.
        JSONObject concepto = data.getJSONObject("codigos").getJSONObject(nueva.getJSONArray("lista").getString(0));
        assertEquals("Aplanado de mortero en muros", concepto.getString("descripcion"));
        assertEquals("M2", concepto.getString("unidad"));
        assertEquals(2, concepto.getInt("descpcorto"));
        JSONArray m = concepto.getJSONArray("matriz");
        assertEquals(3, m.length());
        // The third row keeps its porMul choice as a "/" key next to quantity 20.
        assertEquals("MO001-OFI-01-AAA", m.getJSONObject(2).getString("codigo"));
        assertEquals("/", m.getJSONObject(2).getString("/"));
        assertEquals(20.0, m.getJSONObject(2).getDouble("cantidad"), 0.0);
        // A new concept raises Actualiza_Precios just as a price edit does.
        assertTrue(global.getBoolean("Actualiza_Precios", false));
    }

    @Test
    public void editarConceptoYCopiarDeExistente() throws Exception {
        // edit: EditarEx + codigoEdit fill the form with C-001; step 4 is skipped
        Intent i = new Intent(app, new_insumo.class).putExtra("EditarEx", true).putExtra("codigoEdit", "C-001");
        new_insumo w = Robolectric.buildActivity(new_insumo.class, i).setup().get();
        // The edit form fills in after loading, so the wait lasts until the edited code is set.
        esperar(() -> !w.getCodigoEditar().isEmpty());
        assertEquals(w.getString(R.string.editMatriz), w.getTitle().toString());
        paso1y2(w, null, null);
        View v3 = fragmento(w, "new3").getView();
        TablaControl t = v3.findViewById(R.id.CtlTabla);
        assertEquals(Arrays.asList("CUA-001", "HER-001"), codigos(t));
        ((LinearLayout) t.findViewById(R.id.TablaConceptos)).getChildAt(0).performClick();
        idle();
        AlertDialog d = (AlertDialog) dialogo();
        ((EditText) d.findViewById(R.id.insumo_alert_cantidad)).setText("50");
        ((Spinner) d.findViewById(R.id.por_mul)).setSelection(1);
        boton(d, DialogInterface.BUTTON_POSITIVE);
        clic(v3, R.id.continuar);
        clic(fragmento(w, "new5").getView(), R.id.continuar);
        // Saving an edit asks for confirmation with editConcep3, and confirming returns RESULT_OK.
        d = (AlertDialog) dialogo();
        assertEquals(w.getString(R.string.editConcep3), mensaje(d));
        boton(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        JSONObject c = codigo("C-001");
        assertEquals(50.0, c.getJSONArray("matriz").getJSONObject(0).getDouble("cantidad"), 0.0);
        // The edit changes C-001 where it is: partida 0 still lists one code.
        assertEquals(1, leerData().getJSONArray("partidas").getJSONObject(0).getJSONArray("lista").length());

        // copy: apartirEx opens the search; a pick copies description, unit and matriz
        new_insumo w2 = Robolectric.buildActivity(new_insumo.class,
                new Intent(app, new_insumo.class).putExtra("apartirEx", true)).setup().get();
        View v1 = fragmento(w2, "new").getView();
        // apartirEx shows the search page on step 1 only after a delay, hence the wait.
        esperar(() -> v1.findViewById(R.id.search_Page).getVisibility() == View.VISIBLE);
        ListView res = buscar(v1, "firme");
        // Picking the first result copies the description (trailing space included), the unit and
        // six matriz rows. codigoEditar stays empty, so saving creates a new concept.
        res.performItemClick(res.getChildAt(0), 0, 0);
        idle();
        assertEquals("Firme de concreto de 10 cm ", ((EditText) v1.findViewById(R.id.campo_descripcion)).getText().toString());
        assertEquals("M2", w2.getUnidad());
        assertEquals(6, w2.getDataTabla().length());
        assertEquals("", w2.getCodigoEditar());
    }

    @Test
    public void edicionSobreviveAlGiroAtrasVuelveAlPaso3YSalirAntesDeAbrirLaBusqueda() throws Exception {
        Intent i = new Intent(app, new_insumo.class).putExtra("EditarEx", true).putExtra("codigoEdit", "C-001");
        org.robolectric.android.controller.ActivityController<new_insumo> c = Robolectric.buildActivity(new_insumo.class, i).setup();
        esperar(() -> !c.get().getCodigoEditar().isEmpty());
        paso1y2(c.get(), null, null);
        clic(fragmento(c.get(), "new3").getView(), R.id.continuar);
        // Edits skip step 4, so continuing from step 3 resumes step 5.
        assertTrue(fragmento(c.get(), "new5").isResumed());
        c.get().onBackPressed();
        idle();
        // Back from step 5 returns to step 3, with two entries left on the back stack.
        assertTrue(fragmento(c.get(), "new3").isResumed());
        assertEquals(2, c.get().getSupportFragmentManager().getBackStackEntryCount());

        // turned at step 5, the edit goes on as an edit
        clic(fragmento(c.get(), "new3").getView(), R.id.continuar);
        // Recreated at step 5, the wizard keeps codigoEditar C-001, and saving still asks for the
        // edit confirmation.
        c.recreate();
        new_insumo w = c.get();
        assertEquals("C-001", w.getCodigoEditar());
        clic(fragmento(w, "new5").getView(), R.id.continuar);
        assertEquals(w.getString(R.string.editConcep3), mensaje((AlertDialog) dialogo()));

        // left before the search of a copy opens: the pending opening finds no screen
        Robolectric.buildActivity(new_insumo.class, new Intent(app, new_insumo.class).putExtra("apartirEx", true))
                .setup().pause().stop().destroy();
        // Gives the pending opening of the search time to fire after destroy; the test passes as
        // long as that throws nothing.
        Thread.sleep(1000);
        idle();
    }

    @Test
    public void nuevoInsumoDesdeElAsistenteYFaltasDeDatos() throws Exception {
        new_insumo w = Robolectric.buildActivity(new_insumo.class).setup().get();
        paso1y2(w, "Muro de tabique rojo", "M2");
        View v3 = fragmento(w, "new3").getView();
        // a new crew: saved in data.json, then its own matriz screen opens
        AlertDialog d = dialogoNuevo(v3, 2, "Cuadrilla de tablaroquero", null, "10");
        // Type 2 prefills the unit JOR. Accepting saves the crew and opens its own breakdown
        // fragment, tagged add.
        assertEquals("JOR", ((EditText) d.findViewById(R.id.campo_unidad)).getText().toString());
        boton(d, DialogInterface.BUTTON_POSITIVE);
        Fragment_new_03_basicos b = (Fragment_new_03_basicos) fragmento(w, "add");
        // an empty matriz is refused
        clic(b.getView(), R.id.addBasicos);
        // Adding with an empty breakdown is refused with an alert.
        assertEquals("La matriz está vacia...", mensaje((AlertDialog) dialogo()));
        anadirExistente(b.getView(), "peon", "MO002-PEO-01-BBB", 0, "2");
        clic(b.getView(), R.id.addBasicos);
        // The saved crew becomes row 0 of step 3's table, stored with type 2 and with the peon in
        // its matriz.
        String cuadrilla = ((TablaControl) v3.findViewById(R.id.CtlTabla)).getCodigo(0);
        JSONObject c = codigo(cuadrilla);
        assertEquals(2, c.getInt("tipo"));
        assertEquals("MO002-PEO-01-BBB", c.getJSONArray("matriz").getJSONObject(0).getString("codigo"));

        // a material with quantity 0, or with no unit, is refused
        ShadowToast.reset();
        // A quantity of 0 toasts; an emptied unit then toasts missing data, and neither attempt
        // adds a row.
        boton(dialogoNuevo(v3, 0, "Tabique rojo", "3.5", "0"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("La cantidad no puede ser 0", ShadowToast.getTextOfLatestToast());
        d = dialogoNuevo(v3, 0, "Tabique rojo", "3.5", "55");
        ((EditText) d.findViewById(R.id.campo_unidad)).setText("");
        boton(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Faltan datos por rellenar", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((TablaControl) v3.findViewById(R.id.CtlTabla)).size());
    }

    @Test
    public void busquedasDelAsistenteSinFilasDeUnaBusquedaAnterior() throws Exception {
        // each search runs when typed; the rows it publishes wait on the main looper, as when typing is fast
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new_insumo w = Robolectric.buildActivity(new_insumo.class,
                new Intent(app, new_insumo.class).putExtra("apartirEx", true)).setup().get();
        View v1 = fragmento(w, "new").getView();
        esperar(() -> v1.findViewById(R.id.search_Page).getVisibility() == View.VISIBLE);
        SearchView sv = v1.findViewById(R.id.search);
        ListView l = v1.findViewById(R.id.resultados);
        // Three rows match "de ".
        sv.setQuery("de ", false);          // three rows
        filaAFila(l);
        assertEquals(3, l.getCount());
        sv.setQuery("muro", false);
        sv.setQuery("firme", false);        // the "muro" row still queued is dropped
        filaAFila(l);
        assertEquals(1, l.getCount());
        // The row that survives is C-003's; getComentario returns the code.
        assertEquals("C-003", ((listviewadapter) l.getItemAtPosition(0)).getComentario());
        sv.setQuery("muro", false);
        sv.setQuery("mu", false);           // too short: the running search stops
        filaAFila(l);
        // A query that is too short stops the running search and empties the list.
        assertEquals(0, l.getCount());

        // a search without matches, repeated from the cache: its row is still no result
        sv.setQuery("zzz", false);
        filaAFila(l);
        // Typing zz then zzz again serves zzz from the cache. Tapping its single row toasts that
        // there are no results and fills in nothing.
        sv.setQuery("zz", false);
        sv.setQuery("zzz", false);
        filaAFila(l);
        l.performItemClick(null, 0, 0);
        assertEquals("No se han encontrado resultados para tu búsqueda", ShadowToast.getTextOfLatestToast());
        assertEquals("", texto(v1, R.id.campo_descripcion));

        // step 3 searches the supplies the same way
        paso1y2(w, "Muro de prueba", "M2");
        View v3 = fragmento(w, "new3").getView();
        // Step 3's search for existing items behaves the same: only the two rows of the arena
        // query remain.
        clic(v3, R.id.addExistenteButton);
        SearchView sv3 = v3.findViewById(R.id.search);
        ListView l3 = v3.findViewById(R.id.resultados);
        sv3.setQuery("cemento", false);
        sv3.setQuery("arena", false);
        filaAFila(l3);
        // Rows in this list are plain description strings.
        assertEquals(Arrays.asList("Arena", "Mortero cemento arena"), Arrays.asList(l3.getItemAtPosition(0), l3.getItemAtPosition(1)));
        assertEquals(2, l3.getCount());
    }

    // ---------------------------------------------------------------- helpers

    private catalogos_ins_mat_herr catalogo(int tipo) {
        Intent i = new Intent(app, catalogos_ins_mat_herr.class).putExtra("catalogo", tipo);
        catalogos_ins_mat_herr a = Robolectric.buildActivity(catalogos_ins_mat_herr.class, i).setup().get();
        // Waits until the loading dialog is dismissed before the screen is returned.
        esperar(() -> !dialogo().isShowing());
        return a;
    }

    private void pagarPremium() {
        new VariablesGlobalS(app);
        // Pays premium_anual_2 through TiendaDePrueba, then opens billing once so that Premium
        // gets recorded in VarGlobal.
        TiendaDePrueba.pagar("premium_anual_2");
        Robolectric.buildActivity(billing.class).setup();
        idle();
        assertTrue(global.getBoolean("Premium", false));
    }

    private void menuDescargar(catalogos_ins_mat_herr a) {
        // Picks the download menu item and accepts the first dialog; whatever follows is left to
        // the caller.
        shadowOf(a).clickMenuItem(R.id.action_downprice);
        idle();
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
    }

    private static TablaControl tabla(Activity a) {
        return a.findViewById(R.id.tablaControl);
    }

    private static java.util.List<String> codigos(TablaControl t) {
        java.util.List<String> l = new java.util.ArrayList<>();
        // Codes in display order, used to map a code to its row index.
        for (int i = 0; i < t.size(); i++) l.add(t.getCodigo(i));
        return l;
    }

    private AlertDialog clicFila(Activity a, String codigo) {
        TablaControl t = tabla(a);
        ((LinearLayout) t.findViewById(R.id.TablaConceptos)).getChildAt(codigos(t).indexOf(codigo)).performClick();
        idle();
        // Null when the tap opened no AlertDialog, for example for a row that starts an activity.
        return dialogo() instanceof AlertDialog ? (AlertDialog) dialogo() : null;
    }

    private void suprimirDesdeCajon(catalogos_ins_mat_herr a, String codigo) {
        TablaControl t = tabla(a);
        ((LinearLayout) t.findViewById(R.id.TablaConceptos)).getChildAt(codigos(t).indexOf(codigo)).performLongClick();
        idle();
        NavigationView nav = a.findViewById(R.id.nav_view2);
        // The drawer header names the item, and for catalogue items the add and rename entries are
        // hidden.
        assertEquals(t.getConcepto(codigos(t).indexOf(codigo)), texto(nav.getHeaderView(0), R.id.titulo_file));
        assertFalse(nav.getMenu().findItem(R.id.groupAnadir).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_partida_renombra).isVisible());
        // The drawer's delete asks first; its positive button starts the check.
        nav.getMenu().performIdentifierAction(R.id.nav_cat_suprimir, 0);
        idle();
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
    }

    private void paso1y2(new_insumo w, String descripcion, String unidad) {
        View v1 = fragmento(w, "new").getView();
        // null leaves the field as prefilled, as edits need.
        if (descripcion != null) ((EditText) v1.findViewById(R.id.campo_descripcion)).setText(descripcion);
        clic(v1, R.id.continuar);
        View v2 = fragmento(w, "new2").getView();
        if (unidad != null) ((EditText) v2.findViewById(R.id.campo_unidad)).setText(unidad);
        clic(v2, R.id.continuar);
    }

    private ListView buscar(View v, String texto) {
        ((SearchView) v.findViewById(R.id.search)).setQuery(texto, false);
        ListView l = v.findViewById(R.id.resultados);
        // Waits for the search's progress bar to go and for the list to have rows.
        esperar(() -> v.findViewById(R.id.progressBar_busquedaR).getVisibility() == View.GONE && l.getCount() > 0);
        // Lays the list out at 480 × 800 so that row views exist for getChildAt and
        // performItemClick.
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 800);
        return l;
    }

    /** Runs the main looper a message at a time; after each, the list knows of every row its adapter holds. */
    private static void filaAFila(ListView l) {
        ShadowLooper looper = shadowOf(getMainLooper());
        // Stops once the looper has nothing queued; the assertion fails if any single message
        // leaves the list behind its adapter.
        while (!looper.isIdle()) {
            looper.runOneTask();
            assertEquals(l.getAdapter().getCount(), l.getCount());
        }
    }

    private void anadirExistente(View v, String texto, String codigo, int porMul, String cantidad) throws Exception {
        clic(v, R.id.addExistenteButton);
        ListView l = buscar(v, texto);
        int pos = -1;
        for (int i = 0; i < l.getCount(); i++) {
            // Matches rows by the code's description; if several rows match, the last one wins.
            if (GetDescripcion(codigo).equals(l.getItemAtPosition(i))) pos = i;
        }
        l.performItemClick(l.getChildAt(pos), pos, pos);
        idle();
        AlertDialog d = (AlertDialog) dialogo();
        ((Spinner) d.findViewById(R.id.por_mul)).setSelection(porMul);
        ((EditText) d.findViewById(R.id.insumo_alert_cantidad)).setText(cantidad);
        boton(d, DialogInterface.BUTTON_POSITIVE);
    }

    private String GetDescripcion(String codigo) throws Exception {
        return codigo(codigo).getString("descripcion");
    }

    private AlertDialog dialogoNuevo(View v, int tipo, String descripcion, String costo, String cantidad) {
        clic(v, R.id.addNuevoButton);
        AlertDialog d = (AlertDialog) dialogo();
        ((Spinner) d.findViewById(R.id.typeinsumo)).setSelection(tipo);
        // Idles after the type is chosen, so the dialog's reaction to it runs before the fields
        // are filled.
        idle();
        ((EditText) d.findViewById(R.id.campo_descripcion)).setText(descripcion);
        // With a cost, the unit is set to MILLAR and the cost is typed; without one, the unit the
        // type prefilled stays.
        if (costo != null) {
            ((EditText) d.findViewById(R.id.campo_unidad)).setText("MILLAR");
            ((EditText) d.findViewById(R.id.insumo_alert_costo)).setText(costo);
        }
        ((EditText) d.findViewById(R.id.insumo_alert_cantidad)).setText(cantidad);
        return d;
    }

    private static android.support.v4.app.Fragment fragmento(new_insumo w, String tag) {
        // Idles first, so fragment transactions posted by the last click are committed before the
        // lookup.
        idle();
        return w.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void clic(View v, int id) {
        v.findViewById(id).performClick();
        idle();
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void textos(View v, StringBuilder sb) {
        // Appends every TextView's text, each followed by '|', depth first.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) textos(((android.view.ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The message shown after the worker thread (a progress dialog is up meanwhile). */
    private AlertDialog esperarDialogo() {
        // Waits past the progress dialog to the AlertDialog that follows it.
        esperar(() -> dialogo() instanceof AlertDialog && dialogo().isShowing());
        return (AlertDialog) dialogo();
    }

    private File dataFile(Activity a) {
        return new File(a.getFilesDir(), "data.json");
    }

    private JSONObject leerData() {
        return json(new File(app.getFilesDir(), "data.json"));
    }

    private JSONObject codigo(String c) throws Exception {
        return leerData().getJSONObject("codigos").getJSONObject(c);
    }
}
