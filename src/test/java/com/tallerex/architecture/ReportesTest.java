/*
 * Drives the report screen generarReportes against a project written as JSON into the app's files
 * folder, and checks the Excel workbooks it saves under Documents by reading them back with Apache
 * POI. Each test writes the project with proyecto, may mark the user paid with pagado, and opens
 * the screen with abrir. It then taps a report row with tocar, sets options on the dialog that
 * opens, and accepts with aceptar, which waits until the progress dialog has closed. Rows are
 * found by cell text through fila, num and columna rather than by fixed positions. Further tests
 * cover unpaid rows, a stopped server, missing dates or IVA rate, and the generated-files page.
 */
package com.tallerex.architecture;

import static com.tallerex.architecture.Pruebas.dialogo;
import static com.tallerex.architecture.Pruebas.editText;
import static com.tallerex.architecture.Pruebas.esperar;
import static com.tallerex.architecture.Pruebas.idle;
import static com.tallerex.architecture.Pruebas.mensaje;
import static com.tallerex.architecture.Pruebas.titulo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallerex.architecture.util.TiendaDePrueba;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import standin.Servidor;

/** The five Excel reports, their premium and no-server paths, the generated files page. */
@RunWith(RobolectricTestRunner.class)
public class ReportesTest {
    /**
     * Besides the per-test setup, its server is stopped mid-test in sinServidor_dialogoYAviso.
     */
    @Rule
    public final Pruebas.Entorno entorno = new Pruebas.Entorno();
    private Context ctx;
    private generarReportes act;

    @Before
    public void preparar() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front, so the report code can write into the public
        // Documents folder without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new VariablesGlobalS(ctx);
        // Puts the public folders under the external root served by FileProvider, so opening and
        // sharing a generated file can build its URI.
        Pruebas.almacenamientoExterno();
    }

    // ---------------------------------------------------------------- the project

    private static long fecha(int dia) {
        // 9:00 local time on the given day of March 2024; fecha(4) is Monday 4 March, the project
        // start.
        return new GregorianCalendar(2024, Calendar.MARCH, dia, 9, 0).getTimeInMillis();
    }

    /**
     * matriz is a flat list of triplets: component code, quantity, operator. From the expected
     * figures, "*" multiplies the component cost by the quantity and "/" divides it, as in C-002:
     * 850 / 4 = 212.5.
     */
    private static JSONObject codigo(String cod, String desc, String uni, double costo, int tipo, int porc, Object... matriz) throws Exception {
        JSONArray m = new JSONArray();
        // Steps by three, so a matriz whose length is not a multiple of three throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < matriz.length; i += 3) {
            m.put(new JSONObject().put("codigo", matriz[i]).put("cantidad", matriz[i + 1]).put("/", matriz[i + 2]));
        }
        return new JSONObject().put("codigo", cod).put("descripcion", desc).put("unidad", uni).put("costo", costo)
                .put("tipo", tipo).put("%", porc).put("matriz", m);
    }

    private static JSONObject concepto(String cod, double cantidad, int inicio, int fin) throws Exception {
        JSONObject c = new JSONObject().put("codigo", cod).put("cantidad", cantidad);
        // inicio 0 leaves the concept without a calendar, as C-003 has; the critical-path report
        // then starts it on the project start date.
        if (inicio > 0) c.put("calendario", new JSONObject().put("fechaInicio", fecha(inicio)).put("fechaFinal", fecha(fin)));
        return c;
    }

    /**
     * Four concepts: materials (C-001), labour (C-002), machinery (C-003) and one with a
     * percentage (C-004, 3 % of its labour). Works from 4 to 16 March 2024, 12 March a holiday.
     */
    private void proyecto(boolean fechas, boolean conConceptos) throws Exception {
        JSONObject cods = new JSONObject();
        // tipo 1 to 4 groups materials, labour, machinery and tools, and concepts or basics;
        // HER-001 alone has "%" set to 1 and is used as a fraction (0.03) of the concept's labour.
        for (JSONObject c : new JSONObject[]{
                codigo("MAT-001", "Cemento gris", "TON", 2800, 1, 0),
                codigo("MAT-002", "Arena", "M3", 350, 1, 0),
                codigo("MO001-OFI", "Oficial albañil", "JOR", 500, 2, 0),
                codigo("MO002-PEO", "Peón", "JOR", 350, 2, 0),
                codigo("CUA-001", "Cuadrilla oficial y peón", "JOR", 850, 2, 0, "MO001-OFI", 1, "*", "MO002-PEO", 1, "*"),
                codigo("EQ-001", "Revolvedora", "HORA", 60, 3, 0),
                codigo("HER-001", "Herramienta menor", "%", 0, 3, 1),
                codigo("BAS-001", "Mortero cemento arena", "M3", 1050, 4, 0, "MAT-001", 0.25, "*", "MAT-002", 1, "*"),
                codigo("C-001", "Firme de concreto", "M2", 175, 4, 0, "MAT-001", 0.05, "*", "MAT-002", 0.1, "*"),
                codigo("C-002", "Excavación a mano", "M3", 212.5, 4, 0, "CUA-001", 4, "/"),
                codigo("C-003", "Acarreo con revolvedora", "M3", 30, 4, 0, "EQ-001", 0.5, "*"),
                codigo("C-004", "Aplanado de muros", "M2", 130.4375, 4, 0, "BAS-001", 0.02, "*", "CUA-001", 8, "/", "HER-001", 0.03, "*")}) {
            // The codes are keyed by their own code, which is how the matrix entries refer to
            // them.
            cods.put(c.getString("codigo"), c);
        }
        // With conConceptos false both partidas stay empty, the case in which the budget report
        // refuses to write a file.
        JSONArray pres = new JSONArray()
                .put(new JSONObject().put("partida", "Preliminares").put("conceptos", conConceptos
                        ? new JSONArray().put(concepto("C-002", 10, 4, 8)).put(concepto("C-001", 20, 11, 13)) : new JSONArray()))
                .put(new JSONObject().put("partida", "Acabados").put("conceptos", conConceptos
                        ? new JSONArray().put(concepto("C-003", 5, 0, 0)).put(concepto("C-004", 40, 9, 16)) : new JSONArray()));
        JSONObject duracion = new JSONObject();
        // Without fechas the duracion object stays empty, which makes the critical-path row ask
        // for dates instead of opening its dialog.
        if (fechas) duracion.put("inicio", fecha(4)).put("terminacion", fecha(16));
        // Sobrecosto's factorsobrecosto 1.25 is the factor every unit price below is multiplied
        // by; the only holiday is 12/03/2024, not repeating.
        JSONObject obra = new JSONObject().put("nombre", "Casa Lomas").put("descripcion", "Casa habitación")
                .put("telefono", "5551234567").put("duracion_obra", duracion).put("presupuesto", pres)
                .put("direccion", new JSONObject().put("calle", "Roble 12").put("colonia", "Centro").put("cp", "76000")
                        .put("ciudad", "Querétaro").put("estado", "Querétaro"))
                .put("Sobrecosto", new JSONObject().put("OfCentral", 10).put("OfCampo", 5).put("financiamiento", 2)
                        .put("utilidad", 8).put("cargosadicionales", 0).put("factorsobrecosto", 1.25))
                .put("diasnolaborables", new JSONObject().put("diasfestivos", new JSONObject().put("12/03/2024",
                        new JSONObject().put("fecha", "12/03/2024").put("repetir", false).put("descripcion", "Asueto"))));
        File f = new File(ctx.getFilesDir(), "Casa Lomas.json");
        Files.write(f.toPath(), new JSONObject().put("obra", obra).put("codigos", cods).toString().getBytes(StandardCharsets.UTF_8));
        // FileActual is the open project's path; commit writes it synchronously, before the screen
        // reads it.
        ctx.getSharedPreferences("VarGlobal", 0).edit().putString("FileActual", f.getAbsolutePath()).commit();
    }

    /** Paid, as the start screen leaves it after the store holds a subscription. */
    private void pagado() {
        // The billing store holds an annual subscription, and the Premium flag is set as if the
        // start screen had already seen it.
        TiendaDePrueba.pagar("premium_anual");
        ctx.getSharedPreferences("VarGlobal", 0).edit().putBoolean("Premium", true).commit();
    }

    // ---------------------------------------------------------------- driving the screen

    private void abrir() {
        // setup runs the activity through create, start and resume; idle then runs what those
        // posted to the main looper.
        act = Robolectric.buildActivity(generarReportes.class).setup().get();
        idle();
    }

    private Fragment_ReporteGenerar reportes() {
        // Fragments in the pager are looked up by the "android:switcher:<pager id>:<position>" tag
        // the pager adapter gives them: 0 is the report list, 1 the files page.
        return (Fragment_ReporteGenerar) act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    private Fragment_explorerFiles archivos() {
        return (Fragment_explorerFiles) act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
    }

    private RecyclerView lista() {
        RecyclerView rv = act.findViewById(R.id.RecyclerReportes);
        // The RecyclerView creates its row views only on layout, so it is measured and laid out at
        // a fixed 480 × 1600 before getChildAt is used; rows 0 to 4 are the five reports.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    /** Taps the report's row and returns the options dialog it opens. */
    private AlertDialog tocar(int fila) {
        lista().getChildAt(fila).performClick();
        idle();
        // The latest dialog is assumed to be the support AlertDialog the row opens; the cast fails
        // if the tap opened none.
        return (AlertDialog) dialogo();
    }

    /** Accepts the options dialog and waits until the progress dialog is gone. */
    private void aceptar(AlertDialog opciones) {
        opciones.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The fragment is fetched once, and the wait requires its dialog to exist as well as be
        // hidden, so a check made before generation starts cannot pass early.
        Fragment_ReporteGenerar fr = reportes();
        esperar(() -> fr.dialog != null && !fr.dialog.isShowing());
    }

    private File carpeta() {
        // Generated workbooks go to Documents / folderExcel / project name.
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                ctx.getString(R.string.folderExcel)), "Casa Lomas");
    }

    private Sheet hoja(int nombre) throws Exception {
        File f = new File(carpeta(), ctx.getString(nombre) + ".xlsx");
        // The assertion carries the path, so a missing workbook reports where it was expected;
        // only the first sheet is read.
        assertTrue(f.getPath(), f.isFile());
        try (InputStream in = new FileInputStream(f)) {
            return new XSSFWorkbook(in).getSheetAt(0);
        }
    }

    /** The first row with a cell reading texto. */
    private static Row fila(Sheet s, String texto) {
        // Only string cells are compared, in row then cell order, so the first row whose text
        // matches wins and numeric cells never match.
        for (Row r : s) {
            for (Cell c : r) {
                if (c.getCellType() == org.apache.poi.ss.usermodel.CellType.STRING && c.getStringCellValue().equals(texto)) return r;
            }
        }
        throw new AssertionError("sin fila " + texto);
    }

    private static double num(Sheet s, String texto, int col) {
        return fila(s, texto).getCell(col).getNumericCellValue();
    }

    private static List<String> columna(Sheet s, String desde, int col) {
        List<String> r = new ArrayList<>();
        // Reads column col downward from the row after the heading until a row or that cell is
        // missing; a numeric cell there makes getStringCellValue throw.
        for (int i = fila(s, desde).getRowNum() + 1; s.getRow(i) != null && s.getRow(i).getCell(col) != null; i++) {
            r.add(s.getRow(i).getCell(col).getStringCellValue());
        }
        return r;
    }

    // ---------------------------------------------------------------- job 1: the five reports

    @Test
    public void presupuestoYManoDeObra_conIvaEIndirectos_yAviso() throws Exception {
        proyecto(true, true);
        pagado();
        abrir();
        // Row 0 is the budget report, whose dialog has the IVA rate field.
        AlertDialog d = tocar(0);
        ((EditText) d.findViewById(R.id.ivaText)).setText("16");
        aceptar(d);
        assertEquals(ctx.getString(R.string.reporGen), ShadowToast.getTextOfLatestToast());
        Sheet s = hoja(R.string.excName);
        assertEquals("Casa Lomas", fila(s, "Obra").getCell(1).getStringCellValue());
        assertEquals("Roble 12, Centro, C.P. 76000, Querétaro, Querétaro", fila(s, "Dirección").getCell(1).getStringCellValue());
        // pu × factor de sobrecosto 1.25, importe = cantidad × pu
        assertEquals(218.75, num(s, "Firme de concreto", 3), 1e-9);
        assertEquals(4375, num(s, "Firme de concreto", 4), 1e-9);
        // Preliminares adds Excavación a mano, 10 × 212.5 × 1.25 = 2656.25, to the firm's 4375.
        assertEquals(2656.25 + 4375, num(s, "Total Preliminares", 4), 1e-9);
        // Adds Acabados: C-003 5 × 30 × 1.25 = 187.5 and C-004 40 × 130.4375 × 1.25 = 6521.875.
        assertEquals(13740.625, num(s, "Subtotal", 4), 1e-9);
        // 16 % of 13740.625 is 2198.5; the row label carries the rate typed in the dialog.
        assertEquals(2198.5, num(s, "IVA 16 %", 4), 1e-9);
        assertEquals(15939.125, num(s, "Total", 4), 1e-9);
        // A finished report posts one notification.
        assertEquals(1, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        ((ViewPager) act.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        GridView grid = archivos().getView().findViewById(R.id.gridviewReportes);
        // The saved workbook also appears first in the files page grid, reached by moving the
        // pager to page 1.
        assertEquals(new File(carpeta(), "Presupuesto.xlsx"), grid.getAdapter().getItem(0));

        // Labour only, without IVA: MO content of each concept × 1.25.
        d = tocar(1);
        ((CheckBox) d.findViewById(R.id.checkiva)).setChecked(false);
        aceptar(d);
        s = hoja(R.string.excName2);
        // C-001 has only materials in its matrix, so its labour amount is 0.
        assertEquals(0, num(s, "Firme de concreto", 4), 1e-9);
        // C-002 labour is 850 / 4 = 212.5, times 1.25.
        assertEquals(265.625, num(s, "Excavación a mano", 3), 1e-9);
        // C-004 labour is 850 / 8 = 106.25, times 1.25 and times 40; the 3 % tools item is not
        // labour, so it is left out.
        assertEquals(5312.5, num(s, "Aplanado de muros", 4), 1e-9);
        assertEquals(2656.25 + 5312.5, num(s, "Total", 4), 1e-9);
    }

    @Test
    public void insumos_sumadosYOrdenados_sinLosDeCostoCero() throws Exception {
        proyecto(true, true);
        pagado();
        abrir();
        // Row 2 is the inputs report; materials need no check here, since the run below has to
        // uncheck them.
        AlertDialog d = tocar(2);
        ((CheckBox) d.findViewById(R.id.checkManoO)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.checkMaquinaria)).setChecked(true);
        aceptar(d);
        Sheet s = hoja(R.string.excName3);
        // The list comparison also checks order; Herramienta menor is missing because tools are
        // not selected and its cost is 0.
        List<String> conceptos = columna(s, "Código", 1);
        assertEquals(List.of("Arena", "Cemento gris", "Oficial albañil", "Peón", "Revolvedora"), conceptos);
        assertEquals(1.2, num(s, "Cemento gris", 3), 1e-9);   // 20 × 0.05 + 40 × 0.02 × 0.25
        assertEquals(7.5, num(s, "Oficial albañil", 3), 1e-9); // 10 / 4 + 40 / 8
        // Only C-003 uses the mixer: 5 × 0.5.
        assertEquals(2.5, num(s, "Revolvedora", 3), 1e-9);
        // Column 5 is quantity × base cost without the factor: 1.2 × 2800 + 2.8 × 350 + 7.5 × 500
        // + 7.5 × 350 + 2.5 × 60 = 10865.
        assertEquals(3360 + 980 + 3750 + 2625 + 150, num(s, "Total", 5), 1e-9);

        // "Herramienta" alone brings the percentage tools, not the machinery
        d = tocar(2);
        // Every type is unchecked except tools, and zero-cost inputs are let in, since Herramienta
        // menor costs 0.
        for (int id : new int[]{R.id.checkMat, R.id.checkManoO, R.id.checkMaquinaria})
            ((CheckBox) d.findViewById(id)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.checkHerram)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.checkCostoCero)).setChecked(true);
        aceptar(d);
        assertEquals(List.of("Herramienta menor"), columna(hoja(R.string.excName3), "Código", 1));
    }

    @Test
    public void rutaCritica_diasLaborablesYColores() throws Exception {
        proyecto(true, true);
        pagado();
        abrir();
        AlertDialog d = tocar(3);
        ((SeekBar) d.findViewById(R.id.color1R)).setProgress(255);
        aceptar(d);
        Sheet s = hoja(R.string.excName4);
        Row cab = fila(s, "Días laborables");
        // One column per calendar day from column 6: 4 March in column 6, 16 March in column 6 +
        // 12.
        assertEquals("04/03", cab.getCell(6).getStringCellValue());
        assertEquals("16/03", cab.getCell(6 + 12).getStringCellValue());
        // 4–8 March: Monday to Friday; 11–13 March less the holiday on the 12th; 9–16 less Sunday and the 12th.
        assertEquals(5, num(s, "Excavación a mano", 5), 0);
        assertEquals(2, num(s, "Firme de concreto", 5), 0);
        assertEquals(6, num(s, "Aplanado de muros", 5), 0);
        // C-003 has no calendar, so its start cell shows the project start.
        assertEquals("04/03/2024", fila(s, "Acarreo con revolvedora").getCell(4).getStringCellValue());
        // The first bar cell takes its fill from the dialog's colours, here after the first
        // seekbar is set to 255.
        assertEquals("ffc34a", color(fila(s, "Excavación a mano"), 6));
        // Column 6 + 8 is 12 March, the holiday, so the row has no cell there.
        assertNull(color(fila(s, "Firme de concreto"), 6 + 8));
        // The partida row is filled on 13 March (column 6 + 9), a day its concepts work.
        assertEquals("b5d79c", color(fila(s, "Preliminares"), 6 + 9));
    }

    private static String color(Row r, int col) {
        Cell c = r.getCell(col);
        if (c == null) return null;
        byte[] rgb = ((XSSFCellStyle) c.getCellStyle()).getFillForegroundColorColor().getRGB();
        // Formatter prints a negative Byte as its unsigned two-digit value, so each channel gives
        // exactly two hex digits.
        return String.format("%02x%02x%02x", rgb[0], rgb[1], rgb[2]);
    }

    @Test
    public void matriz_porConceptoYPorBasico() throws Exception {
        proyecto(true, true);
        pagado();
        abrir();
        // Accepting row 4 without changes gives the matrix per concept.
        aceptar(tocar(4));
        Sheet s = hoja(R.string.excName5);
        // C-004: 0.02 × 1050 + 850 / 8 + 3 % of that labour, then × 1.25
        int r = fila(s, "Aplanado de muros").getRowNum();
        List<String> filas = new ArrayList<>();
        // The nine rows under the concept heading are read from column 0 and compared in order.
        for (int i = r + 1; i <= r + 9; i++) filas.add(s.getRow(i).getCell(0).getStringCellValue());
        assertEquals(List.of("Mano de obra", "CUA-001", "Equipo y herramienta", "HER-001", "Básicos", "BAS-001",
                "Costo directo", "Factor de sobrecosto", "Precio unitario"), filas);
        // The crew line: 850 / 8 = 106.25.
        assertEquals(106.25, s.getRow(r + 2).getCell(5).getNumericCellValue(), 1e-9);
        // The tools line: 3 % of that labour, 0.03 × 106.25 = 3.1875.
        assertEquals(3.1875, s.getRow(r + 4).getCell(5).getNumericCellValue(), 1e-9);
        // Direct cost: 21 for the mortar (0.02 × 1050), plus 106.25 and 3.1875, giving 130.4375.
        assertEquals(130.4375, s.getRow(r + 7).getCell(5).getNumericCellValue(), 1e-9);
        // Unit price: 130.4375 × 1.25 = 163.046875.
        assertEquals(163.046875, s.getRow(r + 9).getCell(5).getNumericCellValue(), 1e-9);

        // By basic: each crew and basic once, with the quantity the budget needs of it.
        AlertDialog d = tocar(4);
        ((RadioButton) d.findViewById(R.id.radioButton2)).setChecked(true);
        aceptar(d);
        s = hoja(R.string.excName5);
        assertEquals(2.5, num(s, "Cuadrilla oficial y peón", 3), 1e-9);  // 10 m3 / 4 m3 por jornada
        assertEquals(0.8, num(s, "Mortero cemento arena", 3), 1e-9);    // 40 m2 × 0.02
        // The crew's own direct cost, 500 + 350 from its matrix.
        assertEquals(850, num(s, "Costo directo", 5), 1e-9);
    }

    // ---------------------------------------------------------------- jobs 2, 3, 5

    @Test
    public void sinPago_filasPremiumYTocarAbreLaTienda() throws Exception {
        // No pagado here, so the rows show as premium.
        proyecto(true, true);
        abrir();
        RecyclerView rv = lista();
        assertEquals(ctx.getString(R.string.excName) + " (Premium)", ((TextView) rv.getChildAt(0).findViewById(R.id.titulo)).getText().toString());
        // Row 2 opens the billing screen instead of the options dialog.
        rv.getChildAt(2).performClick();
        idle();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(billing.class.getName(), i.getComponent().getClassName());
        assertNull(dialogo());
    }

    @Test
    public void sinServidor_dialogoYAviso() throws Exception {
        proyecto(true, true);
        pagado();
        abrir();
        AlertDialog d = tocar(4);
        // The server is stopped after the dialog opens but before accepting, so generation runs
        // with no server reachable.
        entorno.servidor.parar();
        aceptar(d);
        AlertDialog aviso = (AlertDialog) dialogo();
        assertEquals(ctx.getString(R.string.nointernet), titulo(aviso));
        View banner = act.findViewById(R.id.nointernettext);
        // The no-internet banner stays hidden until the notice's positive button is pressed.
        assertEquals(View.GONE, banner.getVisibility());
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // No workbook is written when the server cannot be reached.
        assertFalse(new File(carpeta(), ctx.getString(R.string.excName5) + ".xlsx").exists());
    }

    @Test
    public void rutaCriticaSinFechas_lasPide() throws Exception {
        proyecto(false, true);
        pagado();
        abrir();
        // Without project dates, the critical-path row only shows the f5 toast and opens no
        // dialog.
        lista().getChildAt(3).performClick();
        idle();
        assertEquals(ctx.getString(R.string.f5), ShadowToast.getTextOfLatestToast());
        assertNull(dialogo());
    }

    @Test
    public void conCodigoPromocional_laRevisionLoQuita() throws Exception {
        proyecto(true, true);
        pagado();
        // A promotional code with its validity date is stored next to the paid flag.
        ctx.getSharedPreferences("VarGlobal", 0).edit().putString("vig", "2025-12-31").putString("codigo", "PROMO1").commit();
        abrir();
        aceptar(tocar(4));
        SharedPreferences vg = ctx.getSharedPreferences("VarGlobal", 0);
        // The check runs on a worker thread, so the test waits until it has removed vig.
        esperar(() -> !vg.contains("vig"));
    }

    // ---------------------------------------------------------------- job 4: generated files

    @Test
    public void archivosGenerados_listarAbrirCompartirRenombrarBorrarYUrl() throws Exception {
        proyecto(true, true);
        File dir = carpeta();
        dir.mkdirs();
        // Two small files stand in for workbooks; the details drawer reports "hoja a" as 6 B.
        File a = new File(dir, "Presupuesto.xlsx"), b = new File(dir, "Insumos.xlsx");
        Files.write(a.toPath(), "hoja a".getBytes(StandardCharsets.UTF_8));
        Files.write(b.toPath(), "hoja b".getBytes(StandardCharsets.UTF_8));
        abrir();
        GridView grid = archivos().getView().findViewById(R.id.gridviewReportes);
        assertEquals(2, grid.getAdapter().getCount());
        // With two files, item 0 is Insumos.xlsx.
        assertEquals(b, grid.getAdapter().getItem(0));

        // a tap shows the details in the right drawer
        grid.performItemClick(null, 1, 0);
        idle();
        NavigationView nav = act.findViewById(R.id.nav_view2);
        assertEquals("Presupuesto.xlsx", ((TextView) nav.getHeaderView(0).findViewById(R.id.titulo_file)).getText().toString());
        assertEquals("6 B", ((TextView) nav.getMenu().findItem(R.id.nav_item_file2).getActionView().findViewById(R.id.text_file2)).getText().toString());

        nav.getMenu().performIdentifierAction(R.id.nav_open, 0);
        Intent ver = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ver.getType());
        nav.getMenu().performIdentifierAction(R.id.nav_compartir, 0);
        // Sharing starts a chooser; the send intent travels inside it as EXTRA_INTENT.
        Intent enviar = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());

        // get URL: uploaded, and the URL gives the file back
        nav.getMenu().performIdentifierAction(R.id.nav_getURL, 0);
        // The upload runs on a worker thread; the URL shows as the message of the dialog it opens.
        esperar(() -> dialogo() instanceof AlertDialog && dialogo().isShowing());
        String url = mensaje(dialogo());
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Fetching the URL from the running server returns the uploaded bytes.
        assertEquals("hoja a", new String(Servidor.leer(con.getInputStream()), StandardCharsets.UTF_8));

        // rename onto an existing name is refused
        grid.performItemClick(null, 1, 0);
        nav.getMenu().performIdentifierAction(R.id.nav_file_renombra, 0);
        // Renaming onto Insumos, which already exists, is refused with a framework AlertDialog,
        // and the original file stays.
        renombrar("Insumos");
        assertEquals("Esta ubicación ya contiene un archivo con el mismo nombre.",
                shadowOf((android.app.AlertDialog) dialogo()).getMessage().toString());
        assertTrue(a.exists());
        nav.getMenu().performIdentifierAction(R.id.nav_file_renombra, 0);
        renombrar("Presupuesto final");
        assertFalse(a.exists());
        assertTrue(new File(dir, "Presupuesto final.xlsx").exists());
        // After the rename the grid still holds two files.
        assertEquals(2, grid.getAdapter().getCount());

        // delete
        grid.performItemClick(null, 0, 0);
        // Item 0 is still Insumos.xlsx, which is deleted once the confirmation's positive button
        // is pressed.
        nav.getMenu().performIdentifierAction(R.id.nav_file_suprimir, 0);
        idle();
        Pruebas.boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(b.exists());
        assertEquals(1, grid.getAdapter().getCount());

        // the setting: a tap opens the file
        shadowOf(act).clickMenuItem(R.id.action_settings);
        idle();
        ((RadioButton) dialogo().findViewById(R.id.radioButton)).setChecked(true);
        grid.performItemClick(null, 0, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(act).getNextStartedActivity().getAction());
        assertEquals(1, ctx.getSharedPreferences("settup", 0).getInt("action_open", 0));
    }

    private void renombrar(String nombre) {
        // idle lets the rename dialog show before its field, the first EditText in its view tree,
        // is filled and accepted.
        idle();
        editText(dialogo().getWindow().getDecorView()).setText(nombre);
        Pruebas.boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
    }

    // ---------------------------------------------------------------- fault paths

    @Test
    public void archivoVacio_muestraSusDetallesSinTamano() throws Exception {
        proyecto(true, true);
        carpeta().mkdirs();
        // A zero-byte file, to see how the drawer handles an empty workbook.
        Files.write(new File(carpeta(), "Vacio.xlsx").toPath(), new byte[0]);
        abrir();
        GridView grid = archivos().getView().findViewById(R.id.gridviewReportes);
        grid.performItemClick(null, 0, 0);
        idle();
        NavigationView nav = act.findViewById(R.id.nav_view2);
        assertEquals("Vacio.xlsx", ((TextView) nav.getHeaderView(0).findViewById(R.id.titulo_file)).getText().toString());
        // For an empty file the size text stays empty.
        assertEquals("", ((TextView) nav.getMenu().findItem(R.id.nav_item_file2).getActionView().findViewById(R.id.text_file2)).getText().toString());
    }

    @Test
    public void fallos_ivaSinTasa_yObraSinConceptos() throws Exception {
        proyecto(true, false);
        pagado();
        abrir();
        AlertDialog d = tocar(0);
        // With IVA still checked and no rate typed, accepting only shows the noiva toast, and the
        // fragment's progress dialog is never created.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ctx.getString(R.string.noiva), ShadowToast.getTextOfLatestToast());
        assertNull(reportes().dialog);

        d = tocar(0);
        ((CheckBox) d.findViewById(R.id.checkiva)).setChecked(false);
        aceptar(d);
        assertEquals(ctx.getString(R.string.reporGen3), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(carpeta(), ctx.getString(R.string.excName) + ".xlsx").exists());
    }
}
