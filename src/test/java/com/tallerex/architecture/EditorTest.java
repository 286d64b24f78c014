/*
 * Robolectric tests that drive MainActivity, the project editor, through its tabs, lists, drawer,
 * dialogs and menus, and check both the tables on screen and the JSON written back to disk. Each
 * test first calls abrir, which writes a catalogue file and a project file, points the preferences
 * at that project and builds the activity into the fields main and archivo. Every other helper
 * relies on those two fields, so abrir must come first. Actions are followed by idle or esperar so
 * that work posted to the main looper runs before anything is asserted. Table rows are flattened
 * into "cantidad|unidad|concepto|precio|importe" strings, which lets whole rows be compared at
 * once.
 */
package com.tallerex.architecture;

import static android.os.Looper.getMainLooper;
import static com.tallerex.architecture.Pruebas.dialogo;
import static com.tallerex.architecture.Pruebas.editText;
import static com.tallerex.architecture.Pruebas.esperar;
import static com.tallerex.architecture.Pruebas.json;
import static com.tallerex.architecture.Pruebas.titulo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerex.architecture.modoBasico.basic_alert;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The project editor (MainActivity) with its catalogue, budget and list tabs.
 * Catalogue: C-001 Firme (116.20/M2), C-002 Muro (122.40/M2), C-003 Limpieza (8.00/M2).
 * Project "Casa Lopez": Preliminares = C-001 x10 + C-003 x50 (1,562.00), Muros = C-002 x5 (612.00).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Rule
    public final Pruebas.Entorno entorno = new Pruebas.Entorno();
    /**
     * The project file written by abrir; guardado re-reads it after each action to see what the
     * editor saved.
     */
    private File archivo;
    /**
     * The activity built by abrir; it is null until a test calls abrir.
     */
    private MainActivity main;

    @Before
    public void inicio() {
        // Fixes the locale so the expected amounts, with comma grouping and a dot for decimals
        // such as "$2,174.00", do not depend on the machine running the tests.
        Locale.setDefault(Locale.US);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void abreElProyectoConSuNombreYPestanas() throws Exception {
        // Tab indices used across the tests: 1 is the budget, 2 materials, 3 labour, 4 machinery,
        // and 5 is "Programa", out of six tabs.
        abrir(PRESUPUESTO);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("Casa Lopez", toolbar.getTitle().toString());
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(6, tabs.getTabCount());
        assertEquals("Presupuesto", tabs.getTabAt(1).getText().toString());
        assertEquals("Programa", tabs.getTabAt(5).getText().toString());
        pagina(1);
        // The total is 1,562.00 for Preliminares plus 612.00 for Muros (5 x 122.40), giving
        // 2,174.00; the toolbar subtitle is expected to show the same figure.
        esperar(() -> total().equals("Total de Presupuesto: $2,174.00"));
        assertEquals("Subtotal: $2,174.00", toolbar.getSubtitle().toString());
    }

    @Test
    public void agregaConceptosDelCatalogoYRecargaPresupuestoYMateriales() throws Exception {
        // Starts with only Preliminares in the budget, so adding C-002 to Muros below is a real
        // addition.
        abrir(SOLO_PRELIMINARES);
        ListView partidas = main.findViewById(R.id.conceptos);
        assertEquals(4, partidas.getCount()); // three partidas and the calculators
        assertEquals("Muros", ((listviewadapter) partidas.getItemAtPosition(1)).getTitulo());
        // Position 1 in the side list is Muros; tapping it swaps the partida list for that
        // partida's concept list.
        clicLista(partidas, 1);
        ListView conceptos = main.findViewById(R.id.conceptospreliminares);
        esperar(() -> conceptos.getCount() == 1);
        conceptos.getOnItemLongClickListener().onItemLongClick(conceptos, null, 0, 0); // edit it in the wizard
        Intent edita = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(new_insumo.class.getName(), edita.getComponent().getClassName());
        assertTrue(edita.getBooleanExtra("EditarEx", false));
        assertEquals("C-002", edita.getStringExtra("codigoEdit"));
        // the wizard saves a new description: on return the list shows it
        getJsonGlobals.getInstance().getData().getJSONObject("codigos").getJSONObject("C-002").put("descripcion", "Muro de tabique");
        // The result is delivered only after the catalogue entry is changed, so the refresh that
        // follows must read the new description for the list row.
        shadowOf(main).receiveResult(edita, Activity.RESULT_OK, null);
        esperar(() -> conceptos.getCount() == 1 && ((listviewadapter) conceptos.getItemAtPosition(0)).getTitulo2().contains("tabique"));
        clicLista(conceptos, 0);
        AlertDialog d = dialogoV7();
        ((EditText) d.findViewById(R.id.inputCantidad)).setText("5");
        // Confirming a quantity is expected to start basic_alert for a result, carrying the
        // partida and code as extras.
        boton(d, DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(565, pedido.requestCode);
        assertEquals("Muros", pedido.intent.getStringExtra("Partida"));
        assertEquals("C-002", pedido.intent.getStringExtra("Codigo"));
        // Builds the screen the editor asked for from the same intent; pressing save there must
        // write C-002 with quantity 5 into Muros in the project file.
        basic_alert alerta = Robolectric.buildActivity(basic_alert.class, pedido.intent).setup().get();
        alerta.findViewById(R.id.buttonSave).performClick();
        esperar(() -> conceptosGuardados("Muros").equals("C-002=5.0"));
        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_OK, null);

        pagina(1);
        // The total is the same as in a full project: 1,562.00 already present plus 5 x 122.40 =
        // 612.00 for the added Muros concept.
        esperar(() -> total().equals("Total de Presupuesto: $2,174.00"));
        assertTrue(filas(R.id.TablaConceptos).contains("5.00|M2|Muro de block|$122.40|$612.00"));
        pagina(2);
        // Cement is 0.01 x 10 from C-001 plus 0.02 x 5 from C-002, giving 0.20 TON, and 0.20 x
        // 2,000 = 400.00.
        esperar(() -> filas(R.id.TablaConceptosMat).contains("0.20|TON|Cemento gris|$2,000.00|$400.00"));
    }

    @Test
    public void presupuestoPorPartidaYRecalculoDePreciosDesdeElAvisoInfo() throws Exception {
        abrir(PRESUPUESTO, "100.0", true); // C-001 kept an old price and prices are pending
        pagina(1);
        // With the project copy of C-001 at 100.00, Preliminares is 1,000 + 400 = 1,400, and
        // adding Muros' 612 gives 2,012.00.
        esperar(() -> total().equals("Total de Presupuesto: $2,012.00"));
        List<String> filas = filas(R.id.TablaConceptos);
        assertEquals("10.00|M2|Firme de concreto|$100.00|$1,000.00", filas.get(0));
        assertEquals("50.00|M2|Limpieza del terreno|$8.00|$400.00", filas.get(1));
        // Rows 0 and 1 are the Preliminares concepts and row 2 is their total; row 3 is C-002 and
        // row 4 is the Muros total.
        assertEquals("|||Total:|$1,400.00", filas.get(2));
        assertEquals("|||Total:|$612.00", filas.get(4));
        // The project has actualizaBD true, so the info action is shown until prices are
        // recalculated.
        assertTrue(itemInfo().isVisible());

        // from the labour tab, with the budget's own reload pending (a concept was added): one fill only
        pagina(3);
        main.setActualizaPresupuesto(true);
        shadowOf(main).clickMenuItem(R.id.action_info);
        esperar(() -> total().equals("Total de Presupuesto: $2,174.00"));
        // Waits for background work to finish and then checks the total again, so a second, late
        // fill that doubled the rows would be caught.
        Pruebas.esperarHilos();
        assertEquals("Total de Presupuesto: $2,174.00", total());
        assertEquals("|||Total:|$1,562.00", filas(R.id.TablaConceptos).get(2));
        assertFalse(itemInfo().isVisible());
        assertEquals("Subtotal: $2,174.00", ((Toolbar) main.findViewById(R.id.toolbar)).getSubtitle().toString());
        // After recalculation the project copy of C-001 takes the catalogue price of 116.2, and
        // the pending flag is cleared.
        assertEquals(116.2, guardado().getJSONObject("codigos").getJSONObject("C-001").getDouble("costo"), 1e-9);
        assertFalse(guardado().getBoolean("actualizaBD"));
    }

    @Test
    public void recargaYRecalculoALaVezDanUnSoloTotal() throws Exception {
        abrir(PRESUPUESTO);
        pagina(1);
        esperar(() -> total().equals("Total de Presupuesto: $2,174.00"));
        // Starts a pull-to-refresh and then taps the total, which starts a recalculation while the
        // pull is still loading.
        Pruebas.tirar(main.findViewById(R.id.activity_main_swipe_refresh_layout));
        main.findViewById(R.id.TextTotal).performClick();     // tapped while the pull still loads
        Pruebas.esperarHilos();
        assertEquals("Total de Presupuesto: $2,174.00", total());
        // Row 2 must still be the single Preliminares total of 1,562.00; a doubled fill would show
        // a different row there.
        assertEquals("|||Total:|$1,562.00", filas(R.id.TablaConceptos).get(2));
    }

    @Test
    public void cambiaCantidadEliminaConceptoYEditaUnInsumo() throws Exception {
        abrir(PRESUPUESTO);
        pagina(1);
        esperar(() -> total().equals("Total de Presupuesto: $2,174.00"));
        // Row 1 is Limpieza; input that is not a number only raises a toast.
        cantidad(1, "abc");
        assertEquals("Ingrese un valor valido", ShadowToast.getTextOfLatestToast());
        cantidad(1, ""); // nothing typed: nothing changes
        assertEquals("C-001=10.0,C-003=50.0", conceptosGuardados("Preliminares"));
        cantidad(1, "2.5"); // Limpieza 50 -> 2.5
        // 2.5 x 8.00 = 20.00, so Preliminares becomes 1,162 + 20 = 1,182 and the whole budget
        // 1,182 + 612 = 1,794.
        assertEquals("2.50|M2|Limpieza del terreno|$8.00|$20.00", filas(R.id.TablaConceptos).get(1));
        assertEquals("|||Total:|$1,182.00", filas(R.id.TablaConceptos).get(2));
        assertEquals("Total de Presupuesto: $1,794.00", total());
        assertEquals("C-001=10.0,C-003=2.5", conceptosGuardados("Preliminares"));

        cantidad(0, "0"); // a quantity of 0 asks to remove the concept
        AlertDialog confirma = dialogoV7();
        assertEquals("Eliminar", titulo(confirma));
        boton(confirma, DialogInterface.BUTTON_POSITIVE);
        // With Firme removed, what is left is 20 for Limpieza plus 612 for Muros, giving 632.00.
        esperar(() -> total().equals("Total de Presupuesto: $632.00"));
        assertEquals("C-003=2.5", conceptosGuardados("Preliminares"));

        pagina(2); // an input of the materials list: description, unit and price
        esperar(() -> filas(R.id.TablaConceptosMat).size() == 2); // only Muros uses cement now
        fila(R.id.TablaConceptosMat, 0).performClick();
        // The input dialog is the framework AlertDialog, unlike the support dialogs that dialogoV7
        // returns.
        android.app.AlertDialog insumo = (android.app.AlertDialog) dialogo();
        EditText desc = insumo.findViewById(R.id.insumo_alert_concepto);
        assertEquals("Cemento gris", desc.getText().toString());
        // The fields are typed into only after the edit button is tapped.
        insumo.findViewById(R.id.img_button_edit_concepto).performClick();
        desc.setText("Cemento CPC 30");
        ((EditText) insumo.findViewById(R.id.insumo_alert_unidad)).setText("TON.");
        ((EditText) insumo.findViewById(R.id.insumo_alert_precio)).setText("2500");
        insumo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        JSONObject cemento = guardado().getJSONObject("codigos").getJSONObject("MAT-001");
        assertEquals("Cemento CPC 30|TON.|2500.0", cemento.getString("descripcion") + "|" + cemento.getString("unidad") + "|" + cemento.getDouble("costo"));
        // Cement now comes only from C-002: 0.10 TON x 2,500 = 250.00.
        assertTrue(filas(R.id.TablaConceptosMat).get(0).endsWith("|$2,500.00|$250.00"));
        // Changing an input in the project is expected to mark prices as pending again and bring
        // back the info action.
        assertTrue(guardado().getBoolean("actualizaBD"));
        assertTrue(itemInfo().isVisible());
    }

    @Test
    public void abreElDesgloseDeUnConceptoEnSuPantalla() throws Exception {
        abrir(PRESUPUESTO);
        pagina(1);
        // Five rows: two Preliminares concepts, their total, C-002 and the Muros total.
        esperar(() -> filas(R.id.TablaConceptos).size() == 5);
        fila(R.id.TablaConceptos, 0).performClick(); // Firme de concreto x10
        Intent pasa = shadowOf(main).getNextStartedActivity();
        assertEquals(basic_alert.class.getName(), pasa.getComponent().getClassName());
        basic_alert desglose = Robolectric.buildActivity(basic_alert.class, pasa).setup().get();
        // The breakdown is for C-001 x10: cement 0.01 x 10 = 0.10 TON, and the crew 10 / 20 = 0.50
        // JOR because its "/" entry divides.
        assertEquals("10.00 M2:", desglose.getTitle().toString());
        List<String> filas = filas(desglose.findViewById(R.id.TablaConceptos));
        assertEquals("0.10|TON|Cemento gris|$2,000.00|$200.00", filas.get(0));
        assertEquals("0.50|JOR|Cuadrilla oficial y peon|$800.00|$400.00", filas.get(2));
        // The tool line is a percentage: its price equals the crew amount of 400.00, and 0.03 x
        // 400 = 12.00.
        assertEquals("0.03|%|Herramienta menor|$400.00|$12.00", filas.get(4));
        // 200 + 300 + 400 + 250 + 12 = 1,162.00, which is 10 x 116.20.
        assertEquals("|||Total:|$1,162.00", filas.get(5));
    }

    @Test
    public void listasDeInsumosManoDeObraYMaquinariaConOrdenYCuadrillas() throws Exception {
        abrir(PRESUPUESTO);
        pagina(2);
        esperar(() -> filas(R.id.TablaConceptosMat).size() == 3);
        List<String> mat = filas(R.id.TablaConceptosMat);
        // Cement 0.10 from C-001 plus 0.10 from C-002 gives 0.20 TON; sand is 0.1 x 10 = 1.00 M3
        // at 300 = 300.00; together 700.00.
        assertEquals("0.20|TON|Cemento gris|$2,000.00|$400.00", mat.get(0));
        assertEquals("1.00|M3|Arena|$300.00|$300.00", mat.get(1));
        assertEquals("|||Total:|$700.00", mat.get(2));

        ordenar(8); // costo ascendente
        // Once sorted, sand must come first, since its amount and price are both below cement's.
        esperar(() -> filas(R.id.TablaConceptosMat).get(0).contains("Arena"));
        ordenar(9); // costo descendente
        esperar(() -> filas(R.id.TablaConceptosMat).get(0).contains("Cemento"));

        pagina(3);
        // The crew used by all three concepts comes to 10/20 + 5/10 + 50/100 = 1.50 JOR, which is
        // shown split into its two workers plus a total row.
        esperar(() -> filas(R.id.TablaConceptosManoO).size() == 3);
        List<String> mo = filas(R.id.TablaConceptosManoO);
        // 1.50 x 500 = 750.00 for the first worker, plus 1.50 x 300 = 450.00 for the second, gives
        // a total of 1,200.00.
        assertEquals("1.50|JOR|Oficial|$500.00|$750.00", mo.get(0));
        assertEquals("|||Total:|$1,200.00", mo.get(2));
        // The crew action is expected to show the crew as one row: 1.50 x 800 = 1,200.00, the same
        // total as before.
        shadowOf(main).clickMenuItem(R.id.action_cuadrilla);
        esperar(() -> filas(R.id.TablaConceptosManoO).size() == 2);
        assertEquals("1.50|JOR|Cuadrilla oficial y peon|$800.00|$1,200.00", filas(R.id.TablaConceptosManoO).get(0));

        pagina(4);
        esperar(() -> filas(R.id.TablaConceptosMaquina).size() == 3);
        // Only C-001 uses the mixer: 0.5 x 10 = 5.00 HORA x 50 = 250.00.
        assertEquals("5.00|HORA|Revolvedora|$50.00|$250.00", filas(R.id.TablaConceptosMaquina).get(0));
    }

    @Test
    public void detallesDePartidaRenombraYBorraSoloPartidasVacias() throws Exception {
        abrir(PRESUPUESTO);
        ListView partidas = main.findViewById(R.id.conceptos);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView nav = main.findViewById(R.id.nav_view2);
        // A long press on position 1 (Muros) opens the details drawer on the right, with the
        // partida name in its header.
        partidas.getOnItemLongClickListener().onItemLongClick(partidas, null, 1, 1);
        cajon(drawer, true);
        assertEquals("Muros", ((TextView) nav.getHeaderView(0).findViewById(R.id.titulo_file)).getText().toString());

        nav.getMenu().performIdentifierAction(R.id.nav_anadir_apartir, 0); // a new concept from a copy
        Intent copia = shadowOf(main).getNextStartedActivity();
        assertEquals(new_insumo.class.getName(), copia.getComponent().getClassName());
        assertTrue(copia.getBooleanExtra("apartirEx", false));
        partidas.getOnItemLongClickListener().onItemLongClick(partidas, null, 1, 1);
        nav.getMenu().performIdentifierAction(R.id.nav_partida_renombra, 0);
        idle();
        AlertDialog renombra = dialogoV7();
        editText(renombra.getWindow().getDecorView()).setText("Muros y bardas");
        boton(renombra, DialogInterface.BUTTON_POSITIVE);
        // The rename is expected to be written to the catalogue file, not only shown in the list.
        assertEquals("Muros y bardas", catalogo().getJSONArray("partidas").getJSONObject(1).getString("name"));
        partidas = main.findViewById(R.id.conceptos); // the list is built again
        assertEquals("Muros y bardas", ((listviewadapter) partidas.getItemAtPosition(1)).getTitulo());

        partidas.getOnItemLongClickListener().onItemLongClick(partidas, null, 1, 1);
        nav.getMenu().performIdentifierAction(R.id.nav_cat_suprimir, 0);
        idle();
        boton(dialogoV7(), DialogInterface.BUTTON_POSITIVE);
        // Muros holds one concept, so deleting it is refused and all three partidas remain.
        assertEquals("La partida contiene 1 concepto. No se puede eliminar.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, catalogo().getJSONArray("partidas").length());

        partidas.getOnItemLongClickListener().onItemLongClick(partidas, null, 2, 2); // Vacia
        nav.getMenu().performIdentifierAction(R.id.nav_cat_suprimir, 0);
        idle();
        boton(dialogoV7(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, catalogo().getJSONArray("partidas").length());
        partidas = main.findViewById(R.id.conceptos);
        // Two partidas remain, plus the calculators entry.
        assertEquals(3, partidas.getCount());

        // the calculators entry has no details
        cajon(drawer, false);
        // After Vacia is gone, position 2 is the calculators entry.
        partidas.getOnItemLongClickListener().onItemLongClick(partidas, null, 2, 2);
        // Runs the looper and the drawer slide several times, so a drawer that had started to open
        // would have become visible.
        for (int i = 0; i < 10; i++) { idle(); drawer.computeScroll(); }
        assertFalse(drawer.isDrawerVisible(GravityCompat.END));
    }

    @Test
    public void elMenuAbreCatalogosReportesNuevoConceptoYDatosDeLaObra() throws Exception {
        abrir(PRESUPUESTO);
        // The four catalogue actions are expected to open the same screen, with the extra
        // "catalogo" set to 1 to 4 in this order.
        int[] catalogos = {R.id.action_cat_materiales, R.id.action_cat_manoobra, R.id.action_cat_maquinaria, R.id.action_cat_basicos};
        for (int i = 0; i < 4; i++) {
            shadowOf(main).clickMenuItem(catalogos[i]);
            Intent c = shadowOf(main).getNextStartedActivity();
            assertEquals(catalogos_ins_mat_herr.class.getName(), c.getComponent().getClassName());
            assertEquals(i + 1, c.getIntExtra("catalogo", 0));
        }
        shadowOf(main).clickMenuItem(R.id.action_reportes);
        assertEquals(generarReportes.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_nuevo_concepto);
        assertEquals(new_insumo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_editar_obra);
        ShadowActivity.IntentForResult edita = shadowOf(main).getNextStartedActivityForResult();
        // Editing the job is started for a result with request code 61 and the "Edit" flag set.
        assertEquals(61, edita.requestCode);
        assertTrue(edita.intent.getBooleanExtra("Edit", false));
        new getFile(main, false).setNameObra("Casa Lopez Norte"); // what Nueva_Obra saves
        // Delivering the result is expected to make the editor read the saved name back into the
        // toolbar title.
        shadowOf(main).receiveResult(edita.intent, Activity.RESULT_OK, null);
        assertEquals("Casa Lopez Norte", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
    }

    // ---------------------------------------------------------------- rules and faults

    @Test
    public void proyectoSinConceptosMuestraLaVistaVacia() throws Exception {
        abrir(VACIO);
        pagina(1);
        // The budget tab is looked up by the tag that FragmentPagerAdapter gives page 1 of the
        // pager.
        View proyecto = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
        esperar(() -> proyecto.findViewById(R.id.progressBarFraf_Proy).getVisibility() == View.GONE);
        // With no concepts, the empty view is expected to be shown once loading ends, while the
        // table stays invisible.
        assertEquals(View.VISIBLE, proyecto.findViewById(R.id.sincalculo).getVisibility());
        assertEquals(View.INVISIBLE, proyecto.findViewById(R.id.TablaProgress).getVisibility());
    }

    @Test
    public void atrasVuelveDeLosConceptosALasPartidasYCierraElCajon() throws Exception {
        abrir(PRESUPUESTO);
        ListView partidas = main.findViewById(R.id.conceptos);
        // Tapping Preliminares replaces the partida list with its concept list.
        clicLista(partidas, 0);
        assertNotNull(main.findViewById(R.id.conceptospreliminares));
        // Back is expected to return to the partida list rather than finish the activity.
        main.onBackPressed();
        idle();
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.conceptos));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        partidas = main.findViewById(R.id.conceptos);
        partidas.getOnItemLongClickListener().onItemLongClick(partidas, null, 0, 0);
        cajon(drawer, true);
        // With the drawer open, back is expected to close it and leave the activity and the
        // partida list in place.
        main.onBackPressed();
        cajon(drawer, false);
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.conceptos));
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

    /**
     * Type 1 entries are listed as materials, 2 as labour, 3 as machinery and 4 as budget
     * concepts. In "matriz", "*" multiplies the quantity and "/" divides by it, so a crew at 20.0
     * with "/" gives 1/20 JOR per unit. abrir replaces the text COSTO with C-001's price, so the
     * project can hold a price that differs from the catalogue.
     */
    private static final String CODIGOS = """
        {"MAT-001": {"codigo": "MAT-001", "descripcion": "Cemento gris", "unidad": "TON", "costo": 2000.0, "tipo": 1, "%": 0, "matriz": []},
         "MAT-002": {"codigo": "MAT-002", "descripcion": "Arena", "unidad": "M3", "costo": 300.0, "tipo": 1, "%": 0, "matriz": []},
         "MO-OFI": {"codigo": "MO-OFI", "descripcion": "Oficial", "unidad": "JOR", "costo": 500.0, "tipo": 2, "%": 0, "matriz": []},
         "MO-PEO": {"codigo": "MO-PEO", "descripcion": "Peon", "unidad": "JOR", "costo": 300.0, "tipo": 2, "%": 0, "matriz": []},
         "CUA-01": {"codigo": "CUA-01", "descripcion": "Cuadrilla oficial y peon", "unidad": "JOR", "costo": 800.0, "tipo": 2, "%": 0,
                    "matriz": [{"codigo": "MO-OFI", "cantidad": 1.0, "/": "*"}, {"codigo": "MO-PEO", "cantidad": 1.0, "/": "*"}]},
         "EQ-001": {"codigo": "EQ-001", "descripcion": "Revolvedora", "unidad": "HORA", "costo": 50.0, "tipo": 3, "%": 0, "matriz": []},
         "HER-001": {"codigo": "HER-001", "descripcion": "Herramienta menor", "unidad": "%", "costo": 0.0, "tipo": 3, "%": 1, "matriz": []},
         "C-001": {"codigo": "C-001", "descripcion": "Firme de concreto", "unidad": "M2", "costo": COSTO, "tipo": 4, "%": 0, "premium": 0, "image": "", "descpcorto": 1,
                   "matriz": [{"codigo": "MAT-001", "cantidad": 0.01, "/": "*"}, {"codigo": "MAT-002", "cantidad": 0.1, "/": "*"},
                              {"codigo": "CUA-01", "cantidad": 20.0, "/": "/"}, {"codigo": "EQ-001", "cantidad": 0.5, "/": "*"},
                              {"codigo": "HER-001", "cantidad": 0.03, "/": "*"}]},
         "C-002": {"codigo": "C-002", "descripcion": "Muro de block", "unidad": "M2", "costo": 122.4, "tipo": 4, "%": 0, "premium": 0, "image": "", "descpcorto": 1,
                   "matriz": [{"codigo": "MAT-001", "cantidad": 0.02, "/": "*"}, {"codigo": "CUA-01", "cantidad": 10.0, "/": "/"},
                              {"codigo": "HER-001", "cantidad": 0.03, "/": "*"}]},
         "C-003": {"codigo": "C-003", "descripcion": "Limpieza del terreno", "unidad": "M2", "costo": 8.0, "tipo": 4, "%": 0, "premium": 0, "image": "", "descpcorto": 1,
                   "matriz": [{"codigo": "CUA-01", "cantidad": 100.0, "/": "/"}]}}
        """;

    /**
     * The budget stores concepts in the order C-001 then C-003, unlike the catalogue partida,
     * which lists C-003 first; rows follow this order.
     */
    private static final String PRELIMINARES =
            "{\"partida\": \"Preliminares\", \"pos\": 0, \"conceptos\": [{\"codigo\": \"C-001\", \"cantidad\": 10.0}, {\"codigo\": \"C-003\", \"cantidad\": 50.0}]}";
    private static final String PRESUPUESTO = "[" + PRELIMINARES
            + ", {\"partida\": \"Muros\", \"pos\": 1, \"conceptos\": [{\"codigo\": \"C-002\", \"cantidad\": 5.0}]}]";
    private static final String SOLO_PRELIMINARES = "[" + PRELIMINARES + "]";
    /**
     * A budget with no partidas at all, used to check the empty view.
     */
    private static final String VACIO = "[]";

    /**
     * Uses the catalogue price for C-001 and no pending update, so the project starts fully up to
     * date.
     */
    private void abrir(String presupuesto) throws Exception {
        abrir(presupuesto, "116.2", false);
    }

    /** Writes the catalogue and the project "Casa Lopez", picks it as FileActual and opens the editor. */
    private void abrir(String presupuesto, String costoC001, boolean actualizaBD) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The catalogue always gets C-001 at 116.2; CODIGOS goes in as the format argument, so its
        // "%" keys are not read as format specifiers.
        escribe(new File(ctx.getFilesDir(), "data.json"), String.format(CATALOGO, CODIGOS.replace("COSTO", "116.2")));
        File dir = new File(ctx.getFilesDir(), "archivos");
        dir.mkdirs();
        archivo = new File(dir, "Casa Lopez");
        // The project holds its own copy of the codes, with the given C-001 price and update flag,
        // so an older price can be set up here.
        escribe(archivo, "{\"obra\": {\"nombre\": \"Casa Lopez\", \"presupuesto\": " + presupuesto + "}, \"codigos\": "
                + CODIGOS.replace("COSTO", costoC001) + ", \"actualizaBD\": " + actualizaBD + "}");
        // Both preferences are committed before the activity is built, so they are already in
        // place when it starts.
        ctx.getSharedPreferences("settup", 0).edit().putBoolean("ayudaTouch", true).commit();
        ctx.getSharedPreferences("VarGlobal", 0).edit().putString("FileActual", archivo.getAbsolutePath()).commit();
        // setup takes the activity through create, start, resume and visible; idle then runs the
        // loading work that start-up posts.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void escribe(File f, String texto) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(texto.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Jumps to the page without animation and then runs the looper so the page's fragment can
     * start filling.
     */
    private void pagina(int n) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(n, false);
        idle();
    }

    private String total() {
        return ((TextView) main.findViewById(R.id.TextTotal)).getText().toString();
    }

    private MenuItem itemInfo() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_info);
    }

    /** Rows of a table as "cantidad|unidad|concepto|precio|importe". */
    private List<String> filas(int contenedor) {
        return filas(main.findViewById(contenedor));
    }

    /**
     * Cantidad and unidad are blank on total rows, which is why those rows read "|||Total:|...".
     */
    private static List<String> filas(View contenedor) {
        List<View> vistas = new ArrayList<>();
        buscaFilas(contenedor, vistas);
        List<String> filas = new ArrayList<>();
        for (View v : vistas) {
            filas.add(texto(v, R.id.textViewCantidad) + "|" + texto(v, R.id.textViewUnidad) + "|" + texto(v, R.id.textViewConcepto)
                    + "|" + texto(v, R.id.textViewPrecio) + "|" + texto(v, R.id.textViewImporte));
        }
        return filas;
    }

    /**
     * Uses the same depth-first order as filas, so index i here matches filas(contenedor).get(i).
     */
    private View fila(int contenedor, int i) {
        List<View> vistas = new ArrayList<>();
        buscaFilas(main.findViewById(contenedor), vistas);
        return vistas.get(i);
    }

    /**
     * Depth-first search that collects every view with the row id, in child order, and does not
     * look inside a matching row.
     */
    private static void buscaFilas(View v, List<View> filas) {
        if (v.getId() == R.id.listviewMaterialess) {
            filas.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buscaFilas(((ViewGroup) v).getChildAt(i), filas);
        }
    }

    /**
     * Text is trimmed so that padding in the layout does not affect the comparisons.
     */
    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString().trim();
    }

    /** Taps the quantity of a budget row, types the value and presses Ok. */
    private void cantidad(int fila, String valor) {
        // Tapping the quantity cell of the row opens the support dialog with a single text field.
        fila(R.id.TablaConceptos, fila).findViewById(R.id.textViewCantidad).performClick();
        idle();
        AlertDialog d = dialogoV7();
        editText(d.getWindow().getDecorView()).setText(valor);
        boton(d, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * modo is a 1-based position in the sort dialog's list; the click uses position modo - 1.
     */
    private void ordenar(int modo) {
        shadowOf(main).clickMenuItem(R.id.action_ordenar);
        idle();
        ListView opciones = dialogoV7().getListView();
        opciones.performItemClick(opciones.getChildAt(modo - 1), modo - 1, modo - 1);
        idle();
    }

    /** Runs the drawer's slide (no frames are drawn here) until it is open or closed. */
    private static void cajon(DrawerLayout drawer, boolean abierto) throws Exception {
        esperar(() -> {
            drawer.computeScroll();
            // Open means fully open, but closed only needs the drawer to be out of view, so a
            // drawer still sliding counts as not closed yet.
            return abierto ? drawer.isDrawerOpen(GravityCompat.END) : !drawer.isDrawerVisible(GravityCompat.END);
        });
    }

    private static void clicLista(ListView lista, int pos) {
        // The row view is built from the adapter with no recycled view, so performItemClick has a
        // view even if the list has not been laid out.
        lista.performItemClick(lista.getAdapter().getView(pos, null, lista), pos, pos);
        idle();
    }

    private static AlertDialog dialogoV7() {
        // Casts the latest dialog to the support AlertDialog; this is only valid for dialogs of
        // that type.
        return (AlertDialog) dialogo();
    }

    private static void boton(AlertDialog d, int cual) {
        // Runs the looper after the click so the button's handler and any work it posts finish
        // before the next assertion.
        d.getButton(cual).performClick();
        idle();
    }

    private JSONObject guardado() {
        // The file is parsed again on every call, so each call reflects the most recent save.
        return json(archivo);
    }

    private static JSONObject catalogo() {
        return json(new File(RuntimeEnvironment.getApplication().getFilesDir(), "data.json"));
    }

    /** The concepts of a partida in the saved project, as "codigo=cantidad,...". */
    private String conceptosGuardados(String partida) throws Exception {
        JSONArray pres = guardado().getJSONObject("obra").getJSONArray("presupuesto");
        for (int i = 0; i < pres.length(); i++) {
            if (pres.getJSONObject(i).getString("partida").equals(partida)) {
                JSONArray c = pres.getJSONObject(i).getJSONArray("conceptos");
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < c.length(); j++) {
                    // Quantities go through getDouble, so 5 is written as "5.0" and 2.5 as "2.5",
                    // matching the expected strings.
                    sb.append(j == 0 ? "" : ",").append(c.getJSONObject(j).getString("codigo")).append("=")
                            .append(c.getJSONObject(j).getDouble("cantidad"));
                }
                return sb.toString();
            }
        }
        // Returns an empty string when the partida is not in the saved budget.
        return "";
    }

    private static void idle() {
        // Advances the main looper clock by 100 ms and runs every task that becomes due in that
        // window.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
