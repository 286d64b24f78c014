/*
 * Drives the basic-mode screens under Robolectric. Tests open modoBasico, pick a partida and a
 * concept, type a quantity, and follow the intents it starts to basic_alert, billingBasic, z1 or
 * Principal_files. Saving from basic_alert writes the favourites file in the app's files dir, and
 * modoBasico instances built later read that file to show the budget total. The Pruebas.Entorno
 * rule sets up each test's environment, including the server the price download uses. The helpers
 * at the bottom wait on the main looper and on worker threads, so each step has its view, dialog
 * or file in place before it asserts.
 */
package com.tallerex.architecture;

import static com.tallerex.architecture.Pruebas.boton;
import static com.tallerex.architecture.Pruebas.dialogo;
import static com.tallerex.architecture.Pruebas.esperar;
import static com.tallerex.architecture.Pruebas.idle;
import static com.tallerex.architecture.Pruebas.json;
import static com.tallerex.architecture.Pruebas.titulo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerex.architecture.modoBasico.basic_alert;
import com.tallerex.architecture.modoBasico.billingBasic;
import com.tallerex.architecture.modoBasico.modoBasico;
import com.tallerex.architecture.sync.functions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/** Basic mode (catalogue, calculator, favourites budget, intelimat, back to advanced mode). */
@RunWith(RobolectricTestRunner.class)
public class BasicoTest {

    /**
     * JUnit only applies public rule fields; the rule's servidor is what the billing and catalogue
     * tests stop to reach their no-connection paths.
     */
    @Rule
    public final Pruebas.Entorno entorno = new Pruebas.Entorno();
    /**
     * The Robolectric application whose files dir and shared preferences the screens read and
     * write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void navegarPartidasPremiumYAtras() throws Exception {
        modoBasico a = abrir();
        abrirPartida(a, 1); // Albanileria: C-002 (premium) y C-001
        // After a partida opens, its concepts appear in a second list; each title is titulo
        // followed by titulo2, which is where the trailing space comes from.
        ListView conceptos = a.findViewById(R.id.conceptospreliminares);
        assertEquals("Muro de block 15 cm (Premium) ", tituloFila(conceptos, 0));
        assertEquals("Trazo y nivelacion de terreno ", tituloFila(conceptos, 1));

        // Without the basic subscription, a premium concept sends the user straight to
        // billingBasic, and no calculator dialog opens.
        clicFila(conceptos, 0);
        assertEquals(billingBasic.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(dialogo());

        // The first back closes the concept list and leaves the activity running; only the second
        // back finishes it.
        a.onBackPressed();
        idle();
        assertNull(a.findViewById(R.id.conceptospreliminares));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void calculadoraRechazaYCuentaVacioComoUno() throws Exception {
        modoBasico a = abrir();
        abrirPartida(a, 0); // Preliminares: C-001
        ShadowActivity sa = shadowOf(a);

        // Non-numeric and zero quantities are each rejected with their own toast and start no
        // activity.
        calcular(a, "abc");
        assertEquals("Ingrese un valor valido", ShadowToast.getTextOfLatestToast());
        calcular(a, "0");
        assertEquals("Ingrese un valor mayor a 0.01", ShadowToast.getTextOfLatestToast());
        assertNull(sa.getNextStartedActivity());

        // An empty field counts as a quantity of 1, so the Cantidad extra arrives as 1.0.
        calcular(a, "");
        assertEquals(1.0, sa.getNextStartedActivityForResult().intent.getDoubleExtra("Cantidad", 0), 0);

        // A valid quantity starts basic_alert for a result with request code 565, and the intent
        // carries the partida name.
        calcular(a, "12.5");
        ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
        assertEquals(565, r.requestCode);
        assertEquals(basic_alert.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("Preliminares", r.intent.getStringExtra("Partida"));

        basic_alert b = Robolectric.buildActivity(basic_alert.class, r.intent).setup().get();
        // The title is the quantity to two decimals followed by the unit, so 12.5 becomes 12.50
        // M2:.
        assertEquals("12.50 M2:", b.getTitle().toString());
        List<String> t = textos(b.findViewById(R.id.TablaConceptos));
        assertTrue(t.toString(), t.contains("Trazo y nivelacion de terreno"));
        assertTrue(t.toString(), t.contains("Cuadrilla oficial y peon"));
        // Amount of the crew row: 12.5 / 60 × 850 × 1.03 ≈ 182.40, formatted with the default
        // locale's currency format, as the screen formats it.
        assertTrue(t.toString(), t.contains(dinero(12.5 / 60 * 850 * 1.03)));
        assertEquals(View.VISIBLE, b.findViewById(R.id.Botones).getVisibility());
    }

    @Test
    public void guardarEnFavoritosYReemplazar() throws Exception {
        abrir();
        // The first save creates the favourites work named Favoritos, with one partida holding the
        // concept at 12.5. It also copies CUA-001, an item in C-001's breakdown, into the file's
        // codigos.
        guardar("Preliminares", "C-001", 12.5);
        JSONObject obra = favoritos().getJSONObject("obra");
        assertEquals("Favoritos", obra.getString("nombre"));
        JSONObject concepto = obra.getJSONArray("presupuesto").getJSONObject(0).getJSONArray("conceptos").getJSONObject(0);
        assertEquals(12.5, concepto.getDouble("cantidad"), 0);
        assertTrue(favoritos().getJSONObject("codigos").has("CUA-001"));

        // Saving the same code again asks before it replaces anything. The dialog title names the
        // partida that already holds the code, and accepting overwrites the quantity with 20
        // rather than adding a second concept.
        basic_alert b = alerta("Preliminares", "C-001", 20);
        b.findViewById(R.id.buttonSave).performClick();
        esperar(() -> dialogo() != null);
        assertEquals("Ya existe en \"Preliminares\"", titulo(dialogo()));
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        esperar(() -> cantidad(0, 0) == 20.0);
        assertEquals(1, favoritos().getJSONObject("obra").getJSONArray("presupuesto").getJSONObject(0).getJSONArray("conceptos").length());
        // The replace also sets RESULT_OK, the result that makes modoBasico reload its budget (see
        // resultadoGuardadoRecargaFavoritosAlMostrarse).
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
    }

    @Test
    public void presupuestoTotalRecalculoYBorrarTodo() throws Exception {
        abrir();
        guardar("Preliminares", "C-001", 12.5);
        guardar("Concretos", "C-003", 2);
        // The screen is built after both saves so that it loads its budget from the favourites
        // file.
        ActivityController<modoBasico> c = Robolectric.buildActivity(modoBasico.class).setup();
        modoBasico a = c.get();
        // Expected total: 12.5 × 14.591667 + 2 × 217.625 = 182.40 + 435.25 ≈ 617.65; the action
        // bar subtitle shows the same figure as the subtotal.
        String total = "Total de Presupuesto: " + dinero(12.5 * 14.591667 + 2 * 217.625);
        esperar(() -> total.equals(texto(a.findViewById(R.id.TextTotal))));
        assertEquals("Subtotal: " + dinero(12.5 * 14.591667 + 2 * 217.625), a.getSupportActionBar().getSubtitle().toString());
        List<String> t = textos(a.findViewById(R.id.TablaConceptos));
        assertTrue(t.toString(), t.contains("Preliminares") && t.contains("Concretos"));

        // recalculation: a cost out of step with its breakdown is computed again (the total stays, so the
        // wait is for the progress dialog)
        JSONObject c001 = getFileInstance.getInstance().getData().getJSONObject("codigos").getJSONObject("C-001");
        // With the stored cost set to 0, C-001 no longer matches its breakdown. Tapping the total
        // recomputes it to 14.591667 and writes it both to the data in memory and to the
        // favourites file.
        c001.put("costo", 0);
        a.findViewById(R.id.TextTotal).performClick();
        esperar(() -> !dialogo().isShowing());
        assertEquals(14.591667, c001.getDouble("costo"), 1e-4);
        assertEquals(total, texto(a.findViewById(R.id.TextTotal)));
        assertEquals(14.591667, favoritos().getJSONObject("codigos").getJSONObject("C-001").getDouble("costo"), 1e-4);

        // a tap on the total while a pull still loads: one total, not two summed
        Pruebas.tirar(a.findViewById(R.id.activity_main_swipe_refresh_layout));
        a.findViewById(R.id.TextTotal).performClick();
        // Waits for the threads of both the pull and the tap before reading the total.
        Pruebas.esperarHilos();
        assertEquals(total, texto(a.findViewById(R.id.TextTotal)));

        // Here the save button clears the budget once confirmed. presupuesto is removed from the
        // work, FileActual still points at the favourites file, and the screen switches to its
        // no-calculation view.
        a.findViewById(R.id.buttonSave).performClick();
        idle();
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(favoritos().getJSONObject("obra").has("presupuesto"));
        assertEquals(new File(app.getFilesDir(), "favoritos").getAbsolutePath(),
                app.getSharedPreferences("VarGlobal", 0).getString("FileActual", ""));
        modoBasico nueva = c.get();
        esperar(() -> nueva.findViewById(R.id.sincalculo).getVisibility() == View.VISIBLE);
    }

    /**
     * Without the basic subscription, accepting the price-update notice leads to billingBasic,
     * both from the budget screen and from basic_alert.
     */
    @Test
    public void actualizarPreciosPideSuscripcionBasica() throws Exception {
        modoBasico a = abrir();
        a.findViewById(R.id.buttonActPrecios).performClick();
        aceptarDialogo();
        assertEquals(billingBasic.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        basic_alert b = alerta("Preliminares", "C-001", 1);
        b.findViewById(R.id.buttonActPrecios).performClick();
        aceptarDialogo();
        assertEquals(billingBasic.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void actualizarPreciosDesdeFavoritosPagado() throws Exception {
        // With the basic subscription set, accepting the notice downloads new prices into the
        // favourites codigos.
        functions.SetPremiumBasicGlobal(true, app);
        abrir();
        guardar("Concretos", "C-003", 1);
        ActivityController<modoBasico> c = Robolectric.buildActivity(modoBasico.class).setup();
        modoBasico a = c.get();
        a.findViewById(R.id.buttonActPrecios).performClick();
        aceptarDialogo(); // aviso actmat2 -> descarga
        esperar(() -> favoritos().getJSONObject("codigos").getJSONObject("MAT-001").getDouble("costo") == 2912.0);
        // after the reload the basics are computed again and the total follows the new prices
        esperar(() -> !new getData(app).getActualizaPreciosUpdate());
        modoBasico nueva = c.get();
        esperar(() -> nueva.findViewById(R.id.TextTotal) != null);
        nueva.findViewById(R.id.TextTotal).performClick();
        // C-003's breakdown at the downloaded prices: 101.92 + 20.02 + 27.664 + 44.625 + 30.9 +
        // 1.33875 = 226.46775.
        double nuevo = 0.035 * 2912 + 0.055 * 364 + 0.07 * 395.2 + 892.5 / 20 + 0.5 * 61.8 + 0.03 * 892.5 / 20;
        esperar(() -> ("Total de Presupuesto: " + dinero(nuevo)).equals(texto(nueva.findViewById(R.id.TextTotal))));
    }

    @Test
    public void intelimatAbreLaCalculadoraNombrada() throws Exception {
        modoBasico a = abrir();
        abrirPartida(a, 3); // the last row: intelimat
        ListView filas = a.findViewById(R.id.conceptospreliminares);
        // The intelimat partida lists eight rows. Rows 4 and 0 both open z1, which tells them
        // apart only by the title and image the intent selects.
        assertEquals(8, filas.getAdapter().getCount());
        for (int fila : new int[]{4, 0}) {
            clicFila(filas, fila);
            Intent i = shadowOf(a).getNextStartedActivity();
            z1 z = Robolectric.buildActivity(z1.class, i).setup().get();
            assertEquals(a.getString(fila == 4 ? R.string.title_z5 : R.string.title_activity_z1), z.getTitle().toString());
            ImageView img = z.findViewById(R.id.imageZ);
            assertEquals(fila == 4 ? R.drawable.intel_z5 : R.drawable.intel_z1,
                    shadowOf(img.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void regresarAlModoAvanzado() throws Exception {
        modoBasico a = abrir();
        // The menu item asks first, then stores TipoModo 2, starts Principal_files and finishes
        // this screen.
        shadowOf(a).clickMenuItem(R.id.action_modoAvanzado);
        aceptarDialogo();
        assertEquals(2, functions.getVarInt("TipoModo", 0, app));
        assertEquals(Principal_files.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void resultadoGuardadoRecargaFavoritosAlMostrarse() throws Exception {
        modoBasico a = abrir();
        // Waits for the empty-budget view so that the first load is over before any result
        // arrives.
        esperar(() -> a.findViewById(R.id.sincalculo).getVisibility() == View.VISIBLE);
        abrirPartida(a, 0);
        calcular(a, "2");
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(basic_alert.class, i).setup().get().findViewById(R.id.buttonSave).performClick();
        esperar(() -> favoritos().getJSONObject("codigos").has("C-001"));
        // A cancelled result leaves the reload flag down; only RESULT_OK raises it.
        shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
        assertFalse(a.getActualizaPresupuesto());

        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        assertTrue(a.getActualizaPresupuesto());
        // Showing page 1 consumes the flag: the total reloads to 2 × 14.591667 ≈ 29.18, and the
        // flag goes down again.
        a.viewPagerr().setCurrentItem(1);
        esperar(() -> ("Total de Presupuesto: " + dinero(2 * 14.591667)).equals(texto(a.findViewById(R.id.TextTotal))));
        assertFalse(a.getActualizaPresupuesto());
    }

    @Test
    public void preciosPendientesSeRecalculanAlAbrir() throws Exception {
        // A price is changed while the pending-update flag is set, so opening the screen
        // recomputes the costs that depend on it. MAT-001 is seeded at 2800 (the catalogue tests
        // read that value), so C-003 rises by 0.035 × 200 = 7.
        getData d = new getData(app);
        d.SetPrecio("MAT-001", 3000.0);
        d.setActualizaPreciosUpdate(true);
        abrir();
        esperar(() -> !d.getActualizaPreciosUpdate());
        assertEquals(217.625 + 0.035 * 200, d.getCodigo("C-003").getDouble("costo"), 1e-6);
    }

    @Test
    public void codigoDeActivacionSeMuestraUnaVez() throws Exception {
        // An activation code in the intent opens the code dialog with that code already typed in.
        ActivityController<modoBasico> c = Robolectric.buildActivity(modoBasico.class,
                new Intent(app, modoBasico.class).putExtra("codigoAct", "ABC123")).setup();
        idle();
        Dialog d = dialogo();
        assertEquals("ABC123", ((EditText) d.findViewById(R.id.campo_codigo)).getText().toString());
        d.dismiss();
        // After a dismiss, a pause and resume show no new dialog: the latest dialog is still the
        // dismissed one.
        c.pause().resume();
        idle();
        assertEquals(d, dialogo());
    }

    // ---------------------------------------------------------------------------------------

    private modoBasico abrir() {
        // Builds a modoBasico and takes it through create, start and resume, then runs the
        // main-looper work that is pending.
        modoBasico a = Robolectric.buildActivity(modoBasico.class).setup().get();
        idle();
        return a;
    }

    private void abrirPartida(modoBasico a, int fila) throws Exception {
        ListView partidas = a.findViewById(R.id.conceptos);
        // The partidas load asynchronously; of the four rows, intelimat is the last.
        esperar(() -> partidas.getAdapter().getCount() == 4);
        clicFila(partidas, fila);
        // The concept list is created on demand, so the wait lasts until it exists, is visible and
        // has rows.
        esperar(() -> {
            ListView l = a.findViewById(R.id.conceptospreliminares);
            return l != null && l.getVisibility() == View.VISIBLE && l.getAdapter().getCount() > 0;
        });
    }

    /**
     * Taps the first concept, types the quantity into the calculator dialog and accepts it. The
     * outcome is either a toast or a started activity.
     */
    private void calcular(modoBasico a, String cantidad) {
        clicFila(a.findViewById(R.id.conceptospreliminares), 0);
        ((EditText) dialogo().findViewById(R.id.inputCantidad)).setText(cantidad);
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
    }

    private basic_alert alerta(String partida, String codigo, double cantidad) {
        // Builds basic_alert directly, with the same extras the calculator sends, without going
        // through modoBasico.
        Intent i = new Intent(app, basic_alert.class).putExtra("Cantidad", cantidad).putExtra("Codigo", codigo)
                .putExtra("isdata", true).putExtra("Partida", partida);
        return Robolectric.buildActivity(basic_alert.class, i).setup().get();
    }

    /** Saves a calculated concept through basic_alert and waits until the favourites file holds it. */
    private void guardar(String partida, String codigo, double cantidad) {
        alerta(partida, codigo, cantidad).findViewById(R.id.buttonSave).performClick();
        // The wait ends only when the file holds the concept in the budget and also holds the code
        // in codigos.
        esperar(() -> favoritos().toString().contains("\"codigo\":\"" + codigo + "\"")
                && favoritos().getJSONObject("codigos").has(codigo));
    }

    private JSONObject favoritos() {
        // The file is parsed again on every call, so each poll sees it as the app last wrote it.
        return json(new File(app.getFilesDir(), "favoritos"));
    }

    private double cantidad(int partida, int concepto) throws Exception {
        JSONArray p = favoritos().getJSONObject("obra").getJSONArray("presupuesto");
        return p.getJSONObject(partida).getJSONArray("conceptos").getJSONObject(concepto).getDouble("cantidad");
    }

    private void aceptarDialogo() {
        // Idles first, so a dialog still queued on the main looper is showing before its button is
        // pressed.
        idle();
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
    }

    private static void clicFila(ListView l, int fila) {
        // Gets the row through the adapter's getView rather than from the list's children, which
        // exist only after layout. Position and id are both the row index.
        l.performItemClick(l.getAdapter().getView(fila, null, l), fila, fila);
        idle();
    }

    private static String tituloFila(ListView l, int fila) {
        // The adapter's items are listviewadapter objects; the shown title is titulo followed by
        // titulo2.
        listviewadapter f = (listviewadapter) l.getAdapter().getItem(fila);
        return f.getTitulo() + f.getTitulo2();
    }

    private static String dinero(double valor) {
        // Default locale currency format, which the assertions compare against the screen's text.
        return NumberFormat.getCurrencyInstance().format(valor);
    }

    private static String texto(View v) {
        // Returns null for a missing view, so waits can poll before the view has been inflated.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private static List<String> textos(View v) {
        List<String> r = new ArrayList<>();
        // Collects the trimmed text of every TextView, depth first, empty ones included.
        if (v instanceof TextView) r.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(textos(((ViewGroup) v).getChildAt(i)));
        }
        return r;
    }
}
