/*
 * Robolectric tests for the advanced mode's project screens. Helpers write project files into the
 * app's "archivos" folder, with ages set through their modified time, then open Principal_files.
 * They drive its grid, long-press drawer, side menu and explorer much as a user would. The tests
 * check the grid's labels, the files written, the "settup" and "VarGlobal" preferences and the
 * intents started. Nueva_Obra tests fill its form, pick dates and save. SubMain gets one check of
 * its list.
 */
package com.tallerex.architecture;

import static com.tallerex.architecture.Pruebas.boton;
import static com.tallerex.architecture.Pruebas.dialogo;
import static com.tallerex.architecture.Pruebas.editText;
import static com.tallerex.architecture.Pruebas.esperar;
import static com.tallerex.architecture.Pruebas.idle;
import static com.tallerex.architecture.Pruebas.json;
import static com.tallerex.architecture.Pruebas.mensaje;
import static com.tallerex.architecture.Pruebas.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerex.architecture.modoBasico.modoBasico;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import standin.Servidor;

/** The advanced mode's home (Principal_files), Nueva_Obra, the explorer, the drawer and SubMain. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalFilesTest {

    @Rule
    public final Pruebas.Entorno entorno = new Pruebas.Entorno();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settup = app.getSharedPreferences("settup", 0);
    /**
     * Each project is one JSON file in this folder, named after the project.
     */
    private final File archivos = new File(app.getFilesDir(), "archivos");

    /**
     * Writes the least project the screens read, a name and an empty "codigos", and backdates it;
     * for example 3 * 86400000 ms puts "bodega" three days in the past, which decides its place
     * when sorting by recency.
     */
    private File obra(String nombre, long hace) throws Exception {
        archivos.mkdirs();
        File f = new File(archivos, nombre);
        Files.write(f.toPath(), ("{\"obra\":{\"nombre\":\"" + nombre + "\"},\"codigos\":{}}").getBytes(StandardCharsets.UTF_8));
        f.setLastModified(System.currentTimeMillis() - hace);
        return f;
    }

    /**
     * idle lets work queued during creation run, so the grid is filled before the test reads it.
     */
    private Principal_files abrir() {
        Principal_files a = Robolectric.buildActivity(Principal_files.class).setup().get();
        idle();
        return a;
    }

    /**
     * Builds every cell from the adapter and joins the name labels with '|', so two projects read
     * as "bodega|Casa Lopez|" and an empty grid reads as "".
     */
    private static String nombres(GridView grid) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View celda = grid.getAdapter().getView(i, null, grid);
            s.append(((TextView) celda.findViewById(R.id.nombre_grid)).getText()).append('|');
        }
        return s.toString();
    }

    /**
     * Fires the drawer item's handler as a tap would, then idles so any dialog or screen it opens
     * is in place.
     */
    private static void menu(Activity a, int nav, int item) {
        ((NavigationView) a.findViewById(nav)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Calls the grid's long-press listener directly with no view and id 0; only the position
     * matters to the handler.
     */
    private static void largo(GridView grid, int pos) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, 0);
        idle();
    }

    /** Types into the dialog's only EditText and presses its positive button. */
    private static void responder(Dialog d, String texto) {
        // A null text leaves the field untouched, so the call just confirms the dialog.
        if (texto != null) {
            editText(d.getWindow().getDecorView()).setText(texto);
        }
        boton(d, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Joins the text of every child in order; each child must be a TextView or the cast fails.
     */
    private static String texto(View v) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(((TextView) ((ViewGroup) v).getChildAt(i)).getText());
        }
        return s.toString();
    }

    @Test
    public void listaOrdenaYAbreLaObra() throws Exception {
        obra("bodega", 3 * 86400000L);
        File casa = obra("Casa Lopez", 0);
        Principal_files a = abrir();
        GridView grid = a.findViewById(R.id.gridviewFiles);
        // Both projects are listed in this order before any sort is chosen.
        assertEquals("bodega|Casa Lopez|", nombres(grid));
        TextView fecha = grid.getAdapter().getView(1, null, grid).findViewById(R.id.fecha_crea_grid);
        // "Casa Lopez" was modified now, so its date label begins with "Hoy ".
        assertTrue(fecha.getText().toString().startsWith("Hoy "));

        // sort menu: most recent first, kept in "settup"
        shadowOf(a).clickMenuItem(R.id.action_Ordenar);
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_reciente));
        // The default is true, so this passes only if choosing "recent" stored false; reopening
        // below reads it back and keeps the newest-first order.
        assertFalse(settup.getBoolean("setting_list", true));
        assertEquals("Casa Lopez|bodega|", nombres(grid));
        grid = abrir().findViewById(R.id.gridviewFiles);
        assertEquals("Casa Lopez|bodega|", nombres(grid));

        // open: the tapped project becomes FileActual and MainActivity loads it, not the cached one
        app.getSharedPreferences("VarGlobal", 0).edit().putString("FileActual", new File(archivos, "bodega").getPath()).commit();
        new getFile(app, true);
        // After the recent sort, position 0 is "Casa Lopez".
        grid.performItemClick(null, 0, 0);
        assertEquals(casa.getAbsolutePath(), app.getSharedPreferences("VarGlobal", 0).getString("FileActual", null));
        Intent i = siguiente();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        MainActivity m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertEquals("Casa Lopez", m.getTitle().toString());
    }

    @Test
    public void nuevaObraConFechas() throws Exception {
        obra("existente", 0);
        Principal_files a = abrir();
        a.findViewById(R.id.fab).performClick();
        Intent i = siguiente();
        assertEquals(Nueva_Obra.class.getName(), i.getComponent().getClassName());
        Nueva_Obra n = Robolectric.buildActivity(Nueva_Obra.class, i).setup().get();

        ((EditText) n.findViewById(R.id.campo_nombre)).setText("Torre 1");
        ((EditText) n.findViewById(R.id.campo_descripcion)).setText("Edificio de oficinas");
        ((EditText) n.findViewById(R.id.campo_ciudad)).setText("Zapopan");
        ((EditText) n.findViewById(R.id.campo_estado)).setText("Jalisco");
        ((EditText) n.findViewById(R.id.campo_telefono)).setText("3312345678");
        // Months are zero-based: 2 is March, so this start is 10/03/2025, and 5 below is June,
        // shown as "30/06/2025".
        fecha(n, R.id.campo_fechainicio, "datePicker", 2025, 2, 10);
        // the end must come after the start: rejected, the field stays empty
        fecha(n, R.id.campo_fechaterminacion, "datePickerr", 2025, 2, 10);
        assertEquals(n.getString(R.string.f7), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) n.findViewById(R.id.campo_fechaterminacion)).getText().toString());
        fecha(n, R.id.campo_fechaterminacion, "datePickerr", 2025, 5, 30);
        assertEquals("30/06/2025", ((EditText) n.findViewById(R.id.campo_fechaterminacion)).getText().toString());

        n.findViewById(R.id.fab).performClick();
        final File f = new File(archivos, "Torre 1");
        // Saving does not finish at once; esperar waits until the form closes before its results
        // are read.
        esperar(() -> n.isFinishing());
        assertEquals(MainActivity.class.getName(), siguiente().getComponent().getClassName());
        assertEquals(f.getAbsolutePath(), app.getSharedPreferences("VarGlobal", 0).getString("FileActual", null));
        org.json.JSONObject obra = json(f).getJSONObject("obra");
        assertEquals("Torre 1", obra.getString("nombre"));
        assertEquals("Edificio de oficinas", obra.getString("descripcion"));
        assertEquals("Zapopan", obra.getJSONObject("direccion").getString("ciudad"));
        assertEquals("3312345678", obra.getString("telefono"));
        // Dates are stored as the epoch milliseconds of the chosen day at local midnight, matching
        // GregorianCalendar(y, m, d).
        assertEquals(new GregorianCalendar(2025, 2, 10).getTimeInMillis(), obra.getJSONObject("duracion_obra").getLong("inicio"));
        assertEquals(new GregorianCalendar(2025, 5, 30).getTimeInMillis(), obra.getJSONObject("duracion_obra").getLong("terminacion"));
    }

    /**
     * The tap opens a DatePickerFragment; idling lets it show, it is found by its tag,
     * "datePicker" for the start and "datePickerr" for the end, and the positive button applies
     * the date.
     */
    private static void fecha(Nueva_Obra n, int campo, String tag, int y, int m, int d) {
        n.findViewById(campo).performClick();
        idle();
        DatePickerDialog dp = (DatePickerDialog) ((DatePickerFragment) n.getFragmentManager().findFragmentByTag(tag)).getDialog();
        dp.updateDate(y, m, d);
        boton(dp, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void nuevaObraNombreVacioLargoOExistente() throws Exception {
        File existente = obra("existente", 0);
        Nueva_Obra n = Robolectric.buildActivity(Nueva_Obra.class).setup().get();
        // With an empty name the form neither closes nor writes: the folder still holds only
        // "existente".
        n.findViewById(R.id.fab).performClick();
        idle();
        assertFalse(n.isFinishing());
        assertEquals(1, archivos.list().length);

        // a name too long for a file: not written, so not opened as saved
        ((EditText) n.findViewById(R.id.campo_nombre)).setText("Obra " + "x".repeat(300));
        n.findViewById(R.id.fab).performClick();
        esperar(() -> n.getString(R.string.erroguardar).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(n.isFinishing());
        assertEquals(null, siguiente());

        // an existing name asks first; "Sí" replaces the file with the new project
        ((EditText) n.findViewById(R.id.campo_nombre)).setText("exist/ente");
        n.findViewById(R.id.fab).performClick();
        android.app.AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("existente ya existe.", shadowOf(pregunta).getTitle().toString());
        responder(pregunta, null);
        esperar(() -> n.isFinishing());
        // The file written by obra() had no "duracion_obra", so an empty one proves the new
        // project replaced it.
        assertEquals(0, json(existente).getJSONObject("obra").getJSONObject("duracion_obra").length());
    }

    @Test
    public void editarObraConSoloFechaDeInicioLaMuestraYLaConserva() throws Exception {
        File f = obra("Solo inicio", 0);
        long inicio = new GregorianCalendar(2025, 2, 10).getTimeInMillis();
        Files.write(f.toPath(), ("{\"obra\":{\"nombre\":\"Solo inicio\",\"descripcion\":\"\",\"telefono\":\"\",\"direccion\":{\"calle\":\"\","
                + "\"colonia\":\"\",\"cp\":\"\",\"ciudad\":\"\",\"estado\":\"\"},\"duracion_obra\":{\"inicio\":" + inicio
                + "}},\"codigos\":{}}").getBytes(StandardCharsets.UTF_8));   // as the form saves it with only a start
        app.getSharedPreferences("VarGlobal", 0).edit().putString("FileActual", f.getAbsolutePath()).commit();
        // The "Edit" extra makes the form load the project named by FileActual instead of starting
        // blank.
        Nueva_Obra n = Robolectric.buildActivity(Nueva_Obra.class, new Intent(app, Nueva_Obra.class).putExtra("Edit", true)).setup().get();
        // A project with only a start date still shows that date, and saving unchanged keeps the
        // same millisecond value.
        assertEquals("10/03/2025", ((EditText) n.findViewById(R.id.campo_fechainicio)).getText().toString());
        n.findViewById(R.id.fab).performClick();
        esperar(() -> n.isFinishing());
        assertEquals(inicio, json(f).getJSONObject("obra").getJSONObject("duracion_obra").getLong("inicio"));
    }

    @Test
    public void renombraDuplicaYElimina() throws Exception {
        // The file written here is 41 bytes, so the size item reads the tamano string followed by
        // "41.00 B".
        long tamano = obra("Obra A", 0).length();
        Principal_files a = abrir();
        GridView grid = a.findViewById(R.id.gridviewFiles);
        NavigationView nav = a.findViewById(R.id.nav_view2);

        // A long press fills the file drawer for that project: its name in the header, rename
        // shown and open hidden.
        largo(grid, 0);
        assertEquals("Obra A", ((TextView) nav.getHeaderView(0).findViewById(R.id.titulo_file)).getText().toString());
        assertTrue(nav.getMenu().findItem(R.id.nav_file_renombra).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_open).isVisible());
        assertEquals(a.getString(R.string.tamano) + tamano + ".00 B", texto(nav.getMenu().findItem(R.id.nav_item_file2).getActionView()));

        menu(a, R.id.nav_view2, R.id.nav_file_renombra);
        responder(dialogo(), "Obra B");
        assertEquals("Obra B|", nombres(grid));

        largo(grid, 0);
        menu(a, R.id.nav_view2, R.id.nav_file_duplicar);
        responder(dialogo(), null);
        // Duplicating appends " - copia" to the name; the copy then sits at position 1 and is the
        // one deleted.
        assertEquals("Obra B|Obra B - copia|", nombres(grid));

        largo(grid, 1);
        menu(a, R.id.nav_view2, R.id.nav_file_suprimir);
        responder(dialogo(), null);
        assertEquals("Obra B|", nombres(grid));
    }

    /**
     * External storage is prepared first so the public Documents folder can hold the folderExcel
     * directory.
     */
    private File carpetaExcel() throws Exception {
        Pruebas.almacenamientoExterno();
        File carpeta = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), app.getString(R.string.folderExcel));
        carpeta.mkdirs();
        return carpeta;
    }

    /**
     * Storage permissions are granted and the folder gets one .xlsx file and a "sub" folder
     * holding nota.txt; the explorer is opened from the toolbar and its notice dialog confirmed.
     */
    private Principal_files explorador(File carpeta) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        obra("Obra A", 0);
        Files.write(new File(carpeta, "reporte.xlsx").toPath(), "contenido xlsx".getBytes(StandardCharsets.UTF_8));
        new File(carpeta, "sub").mkdirs();
        Files.write(new File(carpeta, "sub/nota.txt").toPath(), "hola".getBytes(StandardCharsets.UTF_8));
        Principal_files a = abrir();
        shadowOf(a).clickMenuItem(R.id.action_Explorer);
        responder(dialogo(), null);
        return a;
    }

    @Test
    public void exploradorNavegaAbreCompartePorNombreYBorra() throws Exception {
        File carpeta = carpetaExcel();
        Principal_files a = explorador(carpeta);
        GridView grid = a.findViewById(R.id.gridviewFilesExcel);
        LinearLayout ruta = a.findViewById(R.id.direccion_folder);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ExplorerDir).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fab).getVisibility());
        // Folders come before files, and the .xlsx file is listed without its extension, while
        // nota.txt below keeps it.
        assertEquals("sub|reporte|", nombres(grid));
        assertTrue(texto(ruta).endsWith(" / " + carpeta.getName()));

        // Tapping a folder lists its contents and adds it to the path bar; upDireccion returns to
        // the parent.
        grid.performItemClick(null, 0, 0);
        assertEquals("nota.txt|", nombres(grid));
        assertTrue(texto(ruta).endsWith(carpeta.getName() + " / sub"));
        a.findViewById(R.id.upDireccion).performClick();
        assertEquals("sub|reporte|", nombres(grid));

        // open a file through the FileProvider, with its MIME type
        grid.performItemClick(null, 1, 0);
        Intent ver = siguiente();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ver.getType());
        assertTrue(ver.getData().toString().startsWith("content://com.tallerex.architecture.providerr/"));

        // drawer of a file: icon, URL item, share, rename
        largo(grid, 1);
        NavigationView nav = a.findViewById(R.id.nav_view2);
        assertEquals(R.drawable.ic_excel, shadowOf(((ImageView) nav.getHeaderView(0).findViewById(R.id.imageViewF)).getDrawable()).getCreatedFromResId());
        assertTrue(nav.getMenu().findItem(R.id.nav_getURL).isVisible());
        menu(a, R.id.nav_view2, R.id.nav_compartir);
        // Sharing is wrapped in a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT.
        Intent enviar = siguiente().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        assertNotNull(enviar.getParcelableExtra(Intent.EXTRA_STREAM));
        largo(grid, 1);
        menu(a, R.id.nav_view2, R.id.nav_file_renombraEx);
        // Renaming keeps the extension: "informe" becomes informe.xlsx.
        responder(dialogo(), "informe");
        assertTrue(new File(carpeta, "informe.xlsx").exists());

        // delete a folder with its contents
        largo(grid, 0);
        assertFalse(nav.getMenu().findItem(R.id.nav_open).isVisible());
        menu(a, R.id.nav_view2, R.id.nav_file_suprimirEx);
        assertEquals(a.getString(R.string.deletefilemsg3), mensaje(dialogo()));
        responder(dialogo(), null);
        esperar(() -> !new File(carpeta, "sub").exists() && grid.getAdapter().getCount() == 1);

        // The home button lists the top storage directory, which holds Documents.
        a.findViewById(R.id.homedirectrorio).performClick();
        assertTrue(nombres(grid).contains("Documents|"));
    }

    @Test
    public void exploradorObtieneLaURLDelExcel() throws Exception {
        File carpeta = carpetaExcel();
        Principal_files a = explorador(carpeta);
        largo((GridView) a.findViewById(R.id.gridviewFilesExcel), 1);
        menu(a, R.id.nav_view2, R.id.nav_getURL);
        // The URL dialog appears only after the upload answers, so the test waits for an
        // AlertDialog that has a message.
        esperar(() -> dialogo() instanceof AlertDialog && dialogo().findViewById(android.R.id.message) != null);
        Dialog d = dialogo();
        String url = mensaje(d);
        // The link points at the test server, and fetching it returns the file's bytes; confirming
        // the dialog copies the link to the clipboard.
        assertTrue(url.startsWith(entorno.servidor.base()));
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("contenido xlsx", new String(Servidor.leer(in), StandardCharsets.UTF_8));
        }
        responder(d, null);
        assertEquals(url, ((android.content.ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void cambiaAModoBasico() {
        Principal_files a = abrir();
        // With no projects the screen opens on its no-project dialog; resetting clears it so the
        // next dialog read is the mode-change confirmation.
        ShadowDialog.reset();
        menu(a, R.id.nav_view, R.id.nav_changemode);
        responder(dialogo(), null);
        assertEquals(1, settup.getInt("TipoModo", 0));
        assertEquals(modoBasico.class.getName(), siguiente().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void otrasEntradasDelMenuLateral() throws Exception {
        obra("Obra A", 0);
        Principal_files a = abrir();
        menu(a, R.id.nav_view, R.id.nav_share);
        Intent compartir = siguiente().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.compartirMSG), compartir.getStringExtra(Intent.EXTRA_TEXT));
        menu(a, R.id.nav_view, R.id.nav_politica);
        assertEquals(Intent.ACTION_VIEW, siguiente().getAction());
        menu(a, R.id.nav_view, R.id.nav_subs);
        assertEquals(billing.class.getName(), siguiente().getComponent().getClassName());
        menu(a, R.id.nav_view, R.id.nav_about);
        assertEquals(a.getString(R.string.app_name) + " 1.0",
                ((TextView) dialogo().findViewById(R.id.nombreProg)).getText().toString());
        // WhatsApp can't start here: the contact screen opens instead
        shadowOf(app).checkActivities(true);
        menu(a, R.id.nav_view, R.id.nav_whatsapp);
        assertEquals(a.getString(R.string.nowthas), ShadowToast.getTextOfLatestToast());
        assertEquals(contact.class.getName(), siguiente().getComponent().getClassName());
        shadowOf(app).checkActivities(false);

        // settings: a notice hidden with "No volver a mostrar" is shown again from configuracion
        settup.edit().putBoolean("explorer_folder2", true).putBoolean("explorer_folder", true).commit();
        menu(a, R.id.nav_view, R.id.nav_conf);
        Intent conf = siguiente();
        assertEquals(configuracion.class.getName(), conf.getComponent().getClassName());
        configuracion c = Robolectric.buildActivity(configuracion.class, conf).setup().get();
        android.widget.CheckBox explorador = c.findViewById(R.id.avisoExplorador);
        assertFalse(explorador.isChecked());
        explorador.performClick();
        assertFalse(settup.getBoolean("explorer_folder2", true));
        assertFalse(settup.getBoolean("explorer_folder", true));
        ShadowDialog.reset();
        shadowOf(a).clickMenuItem(R.id.action_Explorer);
        assertEquals(a.getString(R.string.exploradorArchivos),
                ((TextView) dialogo().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void subMainAbreMainActivity() {
        SubMain s = Robolectric.buildActivity(SubMain.class).setup().get();
        ListView lista = s.findViewById(R.id.conceptoss);
        // The list holds ten entries, and tapping any one, here position 3, opens MainActivity.
        assertEquals(10, lista.getAdapter().getCount());
        lista.performItemClick(null, 3, 0);
        assertEquals(MainActivity.class.getName(), siguiente().getComponent().getClassName());
    }
}
