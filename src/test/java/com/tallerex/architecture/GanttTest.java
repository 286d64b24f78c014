/*
 * Robolectric tests drive the schedule page of MainActivity against a project file written to app
 * storage, then check the drawn rows, bars, week header, dialogs, toasts, notifications and the
 * saved JSON. Each test builds the project text with proyecto and opens it through abrir, which
 * sets the archivo, main and gantt fields that every view helper reads, so abrir must run first.
 * Interaction helpers tap a field, run the main looper with idle and press dialog buttons. Values
 * that appear later are awaited with esperar instead of read once. Saved state is read back from
 * the project file and the "settup" preferences.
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

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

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

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The schedule tab of the project editor (Fragment_gantt in MainActivity, page 5).
 * Project: "Preliminares" (C-001 4-6 Mar 2024 with a crew, C-002 without dates) and "Cimentacion"
 * (C-003 11-15 Mar); works from Mon 4 Mar to Fri 3 May 2024; week Mon-Sat; holiday 13/03/2024.
 */
@RunWith(RobolectricTestRunner.class)
public class GanttTest {

    @Rule
    public final Pruebas.Entorno entorno = new Pruebas.Entorno();
    /**
     * Project file written by abrir; obraGuardada re-reads it, and one test compares its bytes
     * before and after rejected edits.
     */
    private File archivo;
    private MainActivity main;
    /**
     * Fragment found by its pager tag in abrir; vista searches only inside its root view.
     */
    private Fragment_gantt gantt;
    /**
     * Turns saved millisecond timestamps back into the dd/MM/yyyy text the rows show.
     */
    private final SimpleDateFormat ddmm = new SimpleDateFormat("dd/MM/yyyy");

    @Before
    public void inicio() throws Exception {
        // ms builds midnight in the default zone, so expected dates stay stable only if every test
        // pins the same zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"));
        // The field initializer ran before this method and took the old default zone, so the
        // formatter must be moved to the new zone as well.
        ddmm.setTimeZone(TimeZone.getDefault());
        Pruebas.almacenamientoExterno();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void muestraElDiagramaConSemanasBarrasYDiasNoLaborables() throws Exception {
        // Both flags set: the works have dates and the week is already configured, so no opening
        // dialog appears and abrir waits for the full drawing.
        abrir(proyecto(true, true));
        RecyclerView lista = vista(R.id.Recyclerlistpartidas);
        // Two partida header rows plus three concepts: 0 Preliminares, 1 C-001, 2 C-002, 3
        // Cimentacion, 4 C-003.
        assertEquals(5, lista.getAdapter().getItemCount());
        // The partida row spans its concepts, here 4 to 6 Mar.
        assertFila(0, "Preliminares", "04/03/2024", "06/03/2024", "3");
        assertFila(1, "Trazo y nivelacion", "04/03/2024", "06/03/2024", "3");
        // C-002 has no calendario in the file, so it is shown as one day on the works start.
        assertFila(2, "Limpieza", "04/03/2024", "04/03/2024", "1");
        // Working days are 11, 12, 14 and 15; Saturday 16 lies outside the range.
        assertFila(4, "Excavacion", "11/03/2024", "15/03/2024", "4"); // 13/03 is a holiday
        // Shown with two decimals followed by the concept's unit.
        assertEquals("33.33 M2", texto(fila(1), R.id.adRendimiento)); // 100 over 3 days

        // one bar per row: margin = days from Monday 4 Mar, width = calendar days spanned
        int dia = main.getResources().getDimensionPixelSize(R.dimen.gantt_F);
        // Row 0 starts on the works start, so its margin is 0, and 4-6 Mar covers 3 calendar days.
        assertBarra(0, 0, 3 * dia);
        // 11 Mar is 7 days after 4 Mar; the bar covers 11-15 Mar, 5 calendar days, even though the
        // duration column says 4 because the holiday is inside.
        assertBarra(4, 7 * dia, 5 * dia);

        // 9 week columns from 04 Mar; Sunday red everywhere, the holiday only in its week
        ViewGroup semanas = (ViewGroup) ((ViewGroup) vista(R.id.Ganttheader_fecha)).getChildAt(0);
        // Weeks start on 4, 11, 18 and 25 Mar and on 1, 8, 15, 22 and 29 Apr; the last one
        // contains Fri 3 May, which gives 9 columns.
        assertEquals(9, semanas.getChildCount());
        assertTrue(texto(semanas.getChildAt(0), R.id.gantt_fechaI).startsWith("04 "));
        // Sunday is false in the project week, so it is red; Saturday is a working day and is not.
        assertEquals(Color.RED, color(semanas.getChildAt(0), R.id.diaDomingo));
        assertFalse(Color.RED == color(semanas.getChildAt(0), R.id.diaSabado));
        assertFalse(Color.RED == color(semanas.getChildAt(0), R.id.diaMiercoles));
        // 13 Mar 2024 is the Wednesday of the second week, index 1, so only that column marks
        // Wednesday.
        assertEquals(Color.RED, color(semanas.getChildAt(1), R.id.diaMiercoles));

        // the date header follows the bars when they scroll sideways
        ((HorizontalScrollView) vista(R.id.scrollRecycler)).scrollTo(60, 0);
        // Checked right after scrollTo with no idle, so the header is expected to follow at once.
        assertEquals(60, ((HorizontalScrollView) vista(R.id.scrollfechas)).getScrollX());
    }

    @Test
    public void cambiaInicioTerminoDuracionYRendimientoYLoGuarda() throws Exception {
        // The rows below are edited one after another, and each edit starts from the state the
        // previous one left.
        abrir(proyecto(true, true));

        // Mon 4 to Fri 8 are five working days; Saturday is never reached.
        teclear(fila(1), R.id.adDuracion, "5");          // C-001: 5 working days from Mon 4
        assertFila(1, "Trazo", "04/03/2024", "08/03/2024", "5");
        // The partida end is the latest end of its concepts: C-001 now ends on 8 Mar and C-002 on
        // 4 Mar.
        esperar(() -> texto(fila(0), R.id.adFechaTermino).equals("08/03/2024")); // partida follows
        // Each edit is written to the project file straight away.
        assertEquals("08/03/2024", ddmm.format(guardado("Preliminares", "C-001").getLong("fechaFinal")));

        // From 11 to 22 Mar, Monday to Saturday without the 13th: 11, 12, 14, 15, 16, 18, 19, 20,
        // 21, 22, which makes 10 days.
        calendario(fila(4), R.id.adFechaTermino, "fechaFinal", 22, 3);  // C-003 11-22 Mar
        assertFila(4, "Excavacion", "11/03/2024", "22/03/2024", "10");
        // Stored as midnight of the chosen day, exactly equal to ms.
        assertEquals(ms(22, 3), guardado("Cimentacion", "C-003").getLong("fechaFinal"));

        calendario(fila(2), R.id.adFechaInicio, "fechaInicio", 5, 3);   // C-002 keeps 1 day
        assertFila(2, "Limpieza", "05/03/2024", "05/03/2024", "1");
        // C-002 had no calendario, and after this edit the file holds one.
        assertEquals(ms(5, 3), guardado("Preliminares", "C-002").getLong("fechaInicio"));

        // The start stays on 11 Mar and the end moves: 11, 12, 14, 15 and Saturday 16 are five
        // working days.
        teclear(fila(4), R.id.adRendimiento, "4");      // 20 m3 at 4 a day: 5 days
        assertFila(4, "Excavacion", "11/03/2024", "16/03/2024", "5");
        assertEquals("4.00 M3", texto(fila(4), R.id.adRendimiento));
        assertEquals("16/03/2024", ddmm.format(guardado("Cimentacion", "C-003").getLong("fechaFinal")));
    }

    @Test
    public void semanaLaboralYFestivosAlPrincipioYDesdeElMenu() throws Exception {
        // Without the calendario flag the page asks for the working week as soon as it opens, and
        // the dialog cannot be dismissed.
        abrir(proyecto(true, false));
        Dialog d = dialogo();          // first view asks for the week
        assertFalse(shadowOf(d).isCancelable());
        ((CheckBox) d.findViewById(R.id.sS)).setChecked(false);       // Monday to Friday
        festivo18DeMarzo(d, "Asueto");
        ViewGroup festivos = d.findViewById(R.id.diasfestivos);
        // The dialog lists the project's holiday and the one just added.
        assertEquals(2, festivos.getChildCount());   // the project's 13/03 and the new one
        festivo18DeMarzo(d, "Otra vez");               // the same date again is refused
        // A date already in the list is refused with this toast and is not added again.
        assertEquals(main.getString(R.string.repetido), ShadowToast.getTextOfLatestToast());
        // The new holiday also goes into the "settup" preferences, with a description built from
        // the date and the note in parentheses.
        assertEquals("18 de marzo de 2024 (Asueto)",
                new JSONObject(prefsFechas()).getJSONObject("18/03/2024").getString("descripcion"));
        boton(d, DialogInterface.BUTTON_POSITIVE);

        // Confirming writes the week, the holidays and calendario true into the obra.
        JSONObject dnl = obraGuardada().getJSONObject("diasnolaborables");
        assertTrue(dnl.getBoolean("calendario"));
        assertFalse(dnl.getJSONObject("semana").getBoolean("sabado"));
        assertEquals("18 de marzo de 2024 (Asueto)",
                dnl.getJSONObject("diasfestivos").getJSONObject("18/03/2024").getString("descripcion"));
        assertTrue(new JSONObject(prefsFechas()).has("18/03/2024"));
        esperar(() -> ((RecyclerView) vista(R.id.Recyclerlistpartidas)).getAdapter().getItemCount() == 5);
        // Dropping Saturday changes nothing here, because 11-15 Mar contains no Saturday.
        assertFila(4, "Excavacion", "11/03/2024", "15/03/2024", "4");

        // from the menu: the national list, with its "every year" dates
        shadowOf(main).clickMenuItem(R.id.action_nolaborables);
        idle();
        d = dialogo();
        ((RadioButton) d.findViewById(R.id.radioButton2)).setChecked(true);
        // The test expects 15 rows shown for this list, while only 12 keys are saved below.
        assertEquals(15, ((ViewGroup) d.findViewById(R.id.diasfestivos)).getChildCount());
        boton(d, DialogInterface.BUTTON_POSITIVE);
        JSONObject festivos2 = obraGuardada().getJSONObject("diasnolaborables").getJSONObject("diasfestivos");
        assertEquals(12, festivos2.length());
        // A repeating date is saved with repetir true under its own year key.
        assertTrue(festivos2.getJSONObject("16/09/2018").getBoolean("repetir"));

        // an empty week is refused and nothing is saved
        shadowOf(main).clickMenuItem(R.id.action_nolaborables);
        idle();
        d = dialogo();
        // Clears all seven day boxes.
        for (int id : new int[]{R.id.sL, R.id.sM, R.id.sMi, R.id.sJ, R.id.sV, R.id.sS, R.id.sD}) {
            ((CheckBox) d.findViewById(id)).setChecked(false);
        }
        boton(d, DialogInterface.BUTTON_POSITIVE);
        // From the menu an empty week is refused, and the file keeps the week saved earlier, whose
        // Monday is still true.
        assertEquals(main.getString(R.string.sinsemana), ShadowToast.getTextOfLatestToast());
        assertTrue(obraGuardada().getJSONObject("diasnolaborables").getJSONObject("semana").getBoolean("lunes"));
    }

    @Test
    public void pantallaDeDetalleCambiaCuadrillaYResponsableYElEditorRedibuja() throws Exception {
        abrir(proyecto(true, true));
        // Tapping a concept's description opens the detail screen for a result with request code
        // 6.
        fila(1).findViewById(R.id.adDescripcion).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(6, pedido.requestCode);
        assertEquals(gantt_infoActividad.class.getName(), pedido.intent.getComponent().getClassName());

        // The screen is built by hand from the captured intent because Robolectric only records
        // the start.
        gantt_infoActividad info = Robolectric.buildActivity(gantt_infoActividad.class, pedido.intent).setup().get();
        EditText duracion = info.findViewById(R.id.campoduracion);
        esperar(() -> duracion.getText().toString().equals("3"));
        assertEquals("Trazo y nivelacion de terreno", ((TextView) info.findViewById(R.id.campo_descripcion)).getText().toString());

        Spinner cuadrilla = info.findViewById(R.id.rendspinner);
        // The entries come from C-001's matriz; of its two codes, only CUA-001 has tipo 2.
        assertEquals(2, cuadrilla.getAdapter().getCount());   // placeholder + the crew (tipo 2)
        // 100 M2 over 60 a day is about 1.67, shown as 2.
        cuadrilla.setSelection(1);                              // 60 m2 a day: 2 days
        esperar(() -> duracion.getText().toString().equals("2"));
        ((EditText) info.findViewById(R.id.camporendimiento2)).setText("2");
        // Two crews give 120 a day, which covers 100 M2 in one day.
        info.findViewById(R.id.aplicarRend2).performClick();    // two crews: 1 day
        esperar(() -> duracion.getText().toString().equals("1"));
        ((EditText) info.findViewById(R.id.camporesponsable)).setText("Juan Perez");

        // Back saves to the file and finishes with RESULT_OK, passing the new end date in the
        // fFinal extra.
        info.onBackPressed();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        Intent resultado = shadowOf(info).getResultIntent();
        assertEquals("04/03/2024", resultado.getStringExtra("fFinal"));
        // The responsable and the end date are already saved before the editor gets the result.
        JSONObject cal = guardado("Preliminares", "C-001");
        assertEquals("Juan Perez", cal.getString("responsable"));
        assertEquals("04/03/2024", ddmm.format(cal.getLong("fechaFinal")));

        // The result is delivered by hand; the editor is expected to redraw the row from the saved
        // file.
        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_OK, resultado);
        idle();
        assertFila(1, "Trazo", "04/03/2024", "04/03/2024", "1");
    }

    @Test
    public void sinFechasPideEditarLaObraYAlVolverDibuja() throws Exception {
        // duracion_obra is written as an empty object, so the page has no works dates.
        abrir(proyecto(false, true));
        Dialog d = dialogo();
        // A dialog titled f5 appears, and its OK button opens Nueva_Obra in edit mode with request
        // code 61.
        assertEquals(main.getString(R.string.f5), titulo(d));
        boton(d, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(61, pedido.requestCode);
        assertEquals(Nueva_Obra.class.getName(), pedido.intent.getComponent().getClassName());
        assertTrue(pedido.intent.getBooleanExtra("Edit", false));

        // what Nueva_Obra saves in edit mode
        new getFile(main, false).setDuracionObra(new JSONObject()
                .put("inicio", ms(4, 3)).put("terminacion", ms(3, 5)));
        // The result intent is empty, so the editor has to read the new dates from the file.
        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent());
        esperar(() -> ((RecyclerView) vista(R.id.Recyclerlistpartidas)).getAdapter().getItemCount() == 5);
        // The schedule becomes visible only once the works have dates.
        assertEquals(View.VISIBLE, vista(R.id.programaGantt).getVisibility());
        assertFila(4, "Excavacion", "11/03/2024", "15/03/2024", "4");
    }

    @Test
    public void exportaPngTrasPedirPermisoYAvisaConNotificacion() throws Exception {
        abrir(proyecto(true, true));
        // Exporting first asks for storage permission.
        shadowOf(main).clickMenuItem(R.id.action_exportar_png);
        idle();
        ShadowActivity.PermissionsRequest permiso = shadowOf(main).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(permiso.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Robolectric does not call the result callback itself, so the grant is recorded and the
        // callback is called by hand.
        shadowOf(main.getApplication()).grantPermissions(permiso.requestedPermissions);
        main.onRequestPermissionsResult(permiso.requestCode, permiso.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The image goes to Pictures under a "Ruta crítica" folder and takes the project's name.
        File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Ruta crítica/Casa demo.png");
        esperar(() -> main.getString(R.string.guadado).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(png.exists());
        View izq = vista(R.id.exportPng), der = vista(R.id.exportPng2);
        int[] tam = tamanoPng(png);
        // The image is the left pane and the right pane side by side with a 2-pixel gap, at the
        // left pane's height.
        assertEquals(izq.getWidth() + 2 + der.getWidth(), tam[0]);
        assertEquals(izq.getHeight(), tam[1]);

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted; tapping it opens the image with ACTION_VIEW.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.titleImagen), shadowOf(n).getContentTitle().toString());
        Intent abre = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, abre.getAction());
        assertTrue(abre.getData().toString().endsWith(".png"));

        // a second export gets a new name
        int avisos = ShadowToast.shownToastCount();
        shadowOf(main).clickMenuItem(R.id.action_exportar_png);
        esperar(() -> ShadowToast.shownToastCount() > avisos);
        assertEquals(main.getString(R.string.guadado), ShadowToast.getTextOfLatestToast());
        // The first image already exists, so the second one is named with " (2)" and does not
        // replace it.
        assertTrue(new File(png.getParentFile(), "Casa demo (2).png").exists());
    }

    @Test
    public void barraDeAnchoDelPanelYAtrasLaCierra() throws Exception {
        abrir(proyecto(true, true));
        View dialogo = vista(R.id.barraDialog);
        SeekBar barra = vista(R.id.seekBarStr);
        View panel = vista(R.id.scrollWidt);
        // Tapping this view shows the width slider.
        vista(R.id.lineaWidthL).performClick();
        idle();
        assertEquals(View.VISIBLE, dialogo.getVisibility());
        // The slider's maximum is the smaller of the container width and the maxGanttT1 dimension.
        int max = Math.min(vista(R.id.widthLinear).getWidth(), main.getResources().getDimensionPixelSize(R.dimen.maxGanttT1));
        assertEquals(max, barra.getMax());
        // The panel starts at 30% of the maximum minus the divider, cut down to whole pixels.
        assertEquals((int) ((max - main.getResources().getDimensionPixelSize(R.dimen.divi)) * 0.3), panel.getLayoutParams().width);
        barra.setProgress(150);
        idle();
        // After a layout pass the panel is exactly as wide as the slider value.
        assertEquals(150, panel.getWidth());

        main.onBackPressed();              // the first Back only closes the slider
        esperar(() -> dialogo.getVisibility() == View.GONE);
        assertFalse(main.isFinishing());
        // With the slider closed, Back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // ---------------------------------------------------------------- fault paths

    @Test
    public void duracionCeroYFechasFueraDeLaObraSeRechazan() throws Exception {
        abrir(proyecto(true, true));
        // Snapshot of the file text, used to show that none of the rejected edits below is saved.
        String antes = new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8);

        // A duration of zero days is refused with the valorval toast.
        teclear(fila(1), R.id.adDuracion, "0");
        assertEquals(main.getString(R.string.valorval), ShadowToast.getTextOfLatestToast());
        // 1 Mar is before the works start on 4 Mar, so f2.
        calendario(fila(1), R.id.adFechaInicio, "fechaInicio", 1, 3);   // before the works start
        assertEquals(main.getString(R.string.f2), ShadowToast.getTextOfLatestToast());
        // 6 May is after the works end on 3 May, so f4.
        calendario(fila(1), R.id.adFechaTermino, "fechaFinal", 6, 5);   // after the works end
        assertEquals(main.getString(R.string.f4), ShadowToast.getTextOfLatestToast());
        // C-003 starts on 11 Mar, so an end on 8 Mar is f3.
        calendario(fila(4), R.id.adFechaTermino, "fechaFinal", 8, 3);   // before its own start
        assertEquals(main.getString(R.string.f3), ShadowToast.getTextOfLatestToast());
        assertFila(1, "Trazo", "04/03/2024", "06/03/2024", "3");
        // The file must be byte-for-byte the same as before.
        assertEquals(antes, new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8));

        // the detail screen refuses 0 days too
        fila(2).findViewById(R.id.adDescripcion).performClick();
        // Opens the detail screen for C-002, row 2.
        gantt_infoActividad info = Robolectric.buildActivity(gantt_infoActividad.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        EditText duracion = info.findViewById(R.id.campoduracion);
        esperar(() -> duracion.getText().toString().equals("1"));
        // C-002's matriz is empty, so the crew section is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.rendimientoxManoO).getVisibility()); // no crew
        duracion.setText("0");
        info.findViewById(R.id.aplicarDur).performClick();
        assertEquals(main.getString(R.string.valorval), ShadowToast.getTextOfLatestToast());
        duracion.setText("2");
        info.findViewById(R.id.aplicarDur).performClick();
        // Two working days from Mon 4 Mar end on Tue 5 Mar.
        esperar(() -> ((EditText) info.findViewById(R.id.campofechafinal)).getText().toString().equals("05/03/2024"));
    }

    @Test
    public void semanaVaciaAlPrincipioQuedaDeLunesASabadoYSinPermisoNoExporta() throws Exception {
        // The opening week dialog appears because the calendario flag is missing.
        abrir(proyecto(true, false));
        Dialog d = dialogo();
        for (int id : new int[]{R.id.sL, R.id.sM, R.id.sMi, R.id.sJ, R.id.sV, R.id.sS, R.id.sD}) {
            ((CheckBox) d.findViewById(id)).setChecked(false);
        }
        boton(d, DialogInterface.BUTTON_POSITIVE);
        // In the opening dialog an empty week is not refused; it is reset, and Monday to Saturday
        // is saved. From the menu it is refused instead.
        assertEquals(main.getString(R.string.reiniciasemana), ShadowToast.getTextOfLatestToast());
        JSONObject semana = obraGuardada().getJSONObject("diasnolaborables").getJSONObject("semana");
        assertTrue(semana.getBoolean("sabado"));
        assertFalse(semana.getBoolean("domingo"));

        shadowOf(main).clickMenuItem(R.id.action_exportar_png);
        idle();
        ShadowActivity.PermissionsRequest permiso = shadowOf(main).getLastRequestedPermission();
        // Both results are denied, so nothing is written.
        main.onRequestPermissionsResult(permiso.requestCode, permiso.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(main.getString(R.string.nopermisos), ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A denied export posts no notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void inicioDeObraConHoraDibujaCadaBarraEnSuDia() throws Exception {
        // Moves only the works start to 15:00 (15 × 3,600,000 ms). The concept dates use the key
        // "fechaInicio", so the text being replaced matches only duracion_obra.
        abrir(proyecto(true, true).replace("\"inicio\": " + ms(4, 3), "\"inicio\": " + (ms(4, 3) + 15 * 3_600_000L)));
        int dia = main.getResources().getDimensionPixelSize(R.dimen.gantt_F);
        // The offset still counts whole days: 11 Mar is 7 days after the 4th.
        assertBarra(4, 7 * dia, 5 * dia);
        calendario(fila(2), R.id.adFechaInicio, "fechaInicio", 5, 3);   // C-002 edited by dates
        assertFila(2, "Limpieza", "05/03/2024", "05/03/2024", "1");
        // C-002 on 5 Mar is one day after the works start: margin of one day and width of one day.
        assertBarra(2, dia, dia);
    }

    @Test
    public void festivoNuevoSeDesmarcaTrasBorrarOtraFila() throws Exception {
        // Puts a 20/03 holiday into the preferences before opening, so the dialog lists it next to
        // the project's own holiday.
        RuntimeEnvironment.getApplication().getSharedPreferences("settup", Context.MODE_PRIVATE).edit().putString("fechas",
                "{\"20/03/2024\": {\"fecha\": \"20/03/2024\", \"repetir\": false, \"descripcion\": \"20 de marzo de 2024 (Puente)\"}}").commit();
        abrir(proyecto(true, true));
        shadowOf(main).clickMenuItem(R.id.action_nolaborables);
        idle();
        Dialog d = dialogo();
        festivo18DeMarzo(d, "Asueto");
        ViewGroup filas = d.findViewById(R.id.diasfestivos);
        assertEquals(3, filas.getChildCount());       // 13/03, 20/03 from the settings, the new 18/03
        // A long press on the second row's checkbox shows its delete button; that row is 20/03.
        filas.getChildAt(1).findViewById(R.id.feschafestivocheck).performLongClick();
        filas.getChildAt(1).findViewById(R.id.festivoborrar).performClick();
        ((CheckBox) filas.getChildAt(1).findViewById(R.id.feschafestivocheck)).setChecked(false);   // 18/03
        boton(d, DialogInterface.BUTTON_POSITIVE);
        JSONObject festivos = obraGuardada().getJSONObject("diasnolaborables").getJSONObject("diasfestivos");
        // Only the project's 13/03 is left: 20/03 was deleted and 18/03 was unticked.
        assertEquals(1, festivos.length());           // 18/03 unticked, 20/03 deleted
        assertTrue(festivos.has("13/03/2024"));
    }

    @Test
    public void rendimientoNegativoNoDejaElCalculoSinFin() throws Exception {
        abrir(proyecto(true, true));
        fila(1).findViewById(R.id.adDescripcion).performClick();
        gantt_infoActividad info = Robolectric.buildActivity(gantt_infoActividad.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        EditText fin = info.findViewById(R.id.campofechafinal);
        // C-001 starts out at its saved 4-6 Mar.
        esperar(() -> fin.getText().toString().equals("06/03/2024"));
        ((EditText) info.findViewById(R.id.camporendimiento)).setText("-5");
        info.findViewById(R.id.aplicarRen).performClick();
        // esperar returns only once the end settles on the start day, 04/03/2024, so the
        // calculation has to finish.
        esperar(() -> fin.getText().toString().equals("04/03/2024"));
    }

    // ---------------------------------------------------------------- helpers

    private String proyecto(boolean fechas, boolean calendario) {
        // Text block with six placeholders in order: duracion_obra, C-001 start and end, C-003
        // start and end, and an optional "calendario": true entry inside diasnolaborables. Each
        // "%%" becomes "%" after formatting, so every code keeps a key named "%", and HER-001's
        // unit is "%".
        String json = """
{"obra": {"nombre": "Casa demo", "descripcion": "Obra de prueba", "telefono": "5550000000",
"direccion": {"calle": "Calle 1", "colonia": "Centro", "cp": "01000", "ciudad": "Ciudad", "estado": "Estado"},
"duracion_obra": %s,
"presupuesto": [
{"partida": "Preliminares", "pos": 0, "conceptos": [
{"codigo": "C-001", "cantidad": 100.0, "calendario": {"fechaInicio": %d, "fechaFinal": %d, "responsable": "", "notas": ""}},
{"codigo": "C-002", "cantidad": 50.0}]},
{"partida": "Cimentacion", "pos": 1, "conceptos": [
{"codigo": "C-003", "cantidad": 20.0, "calendario": {"fechaInicio": %d, "fechaFinal": %d, "responsable": "", "notas": ""}}]}],
"diasnolaborables": {%s
"semana": {"lunes": true, "martes": true, "miercoles": true, "jueves": true, "viernes": true, "sabado": true, "domingo": false},
"diasfestivos": {"13/03/2024": {"fecha": "13/03/2024", "repetir": false, "descripcion": "13 de marzo de 2024 (Paro)"}}}},
"codigos": {
"C-001": {"codigo": "C-001", "descripcion": "Trazo y nivelacion de terreno", "unidad": "M2", "costo": 14.5, "tipo": 4, "%%": 0,
"matriz": [{"codigo": "CUA-001", "cantidad": 60.0, "/": "/"}, {"codigo": "HER-001", "cantidad": 0.03, "/": "*"}]},
"C-002": {"codigo": "C-002", "descripcion": "Limpieza del terreno", "unidad": "M2", "costo": 8.0, "tipo": 4, "%%": 0, "matriz": []},
"C-003": {"codigo": "C-003", "descripcion": "Excavacion a mano", "unidad": "M3", "costo": 120.0, "tipo": 4, "%%": 0, "matriz": []},
"CUA-001": {"codigo": "CUA-001", "descripcion": "Cuadrilla oficial y peon", "unidad": "JOR", "costo": 850.0, "tipo": 2, "%%": 0, "matriz": []},
"HER-001": {"codigo": "HER-001", "descripcion": "Herramienta menor", "unidad": "%%", "costo": 0.0, "tipo": 3, "%%": 1, "matriz": []}},
"actualizaBD": false}
""";
        // With fechas false, duracion_obra becomes {}; with calendario false, the week-configured
        // flag is missing, and each case makes its own dialog appear when the page opens.
        return String.format(json,
                fechas ? "{\"inicio\": " + ms(4, 3) + ", \"terminacion\": " + ms(3, 5) + "}" : "{}",
                ms(4, 3), ms(6, 3), ms(11, 3), ms(15, 3), calendario ? "\"calendario\": true," : "");
    }

    /**
     * Writes the project to files/archivos/Casa demo, makes it the current file through the
     * VarGlobal preference, opens MainActivity on page 5 and keeps the fragment for the view
     * helpers.
     */
    private void abrir(String json) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(ctx.getFilesDir(), "archivos");
        dir.mkdirs();
        archivo = new File(dir, "Casa demo");
        try (FileOutputStream out = new FileOutputStream(archivo)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Must be committed before the activity is built, because the activity is the one that
        // reads it.
        ctx.getSharedPreferences("VarGlobal", 0).edit().putString("FileActual", archivo.getAbsolutePath()).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(5, false);
        idle();
        // Uses FragmentPagerAdapter's tag convention, "android:switcher:" + pager id + ":" +
        // position.
        gantt = (Fragment_gantt) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":5");
        assertNotNull(gantt);
        // Waits only when no opening dialog is expected. It waits for five rows, a bound last row,
        // the partida end and the single week strip in the header. Tests that get a dialog wait on
        // their own.
        if (json.contains("\"calendario\": true") && json.contains("\"inicio\"")) {
            esperar(() -> ((RecyclerView) vista(R.id.Recyclerlistpartidas)).getAdapter().getItemCount() == 5
                    && fila(4) != null && texto(fila(0), R.id.adFechaTermino).equals("06/03/2024")
                    && ((ViewGroup) vista(R.id.Ganttheader_fecha)).getChildCount() == 1);
        }
    }

    /**
     * Midnight of the given day in 2024, in the default zone; mes is 1-based and Calendar's month
     * is not, so ms(4, 3) is 4 March.
     */
    private static long ms(int dia, int mes) {
        Calendar c = new GregorianCalendar(2024, mes - 1, dia);
        return c.getTimeInMillis();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T vista(int id) {
        // Unchecked cast to the type the caller expects; a wrong id or type fails only at the
        // caller.
        return (T) gantt.getView().findViewById(id);
    }

    /**
     * Null while the row is not yet bound or has scrolled out, which is why assertFila checks for
     * null before reading it.
     */
    private View fila(int pos) {
        RecyclerView.ViewHolder vh = ((RecyclerView) vista(R.id.Recyclerlistpartidas)).findViewHolderForAdapterPosition(pos);
        return vh == null ? null : vh.itemView;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int color(View v, int id) {
        // Used to tell red day labels from the others.
        return ((TextView) v.findViewById(id)).getCurrentTextColor();
    }

    private void assertFila(int pos, String desc, String inicio, String fin, String dias) throws Exception {
        // Waits until the row is bound and shows the expected end, because the end is the last
        // field to change after an edit.
        esperar(() -> fila(pos) != null && texto(fila(pos), R.id.adFechaTermino).equals(fin));
        View f = fila(pos);
        // Prefix match, so "Trazo" is enough; on failure the message shows the real description.
        assertTrue(texto(f, R.id.adDescripcion), texto(f, R.id.adDescripcion).startsWith(desc));
        assertEquals(inicio, texto(f, R.id.adFechaInicio));
        assertEquals(dias, texto(f, R.id.adDuracion));
    }

    private void assertBarra(int pos, int margen, int ancho) {
        // Bars sit in a separate container whose children follow the same order as the list rows.
        View barra = ((ViewGroup) vista(R.id.Ganttheader_barra)).getChildAt(pos).findViewById(R.id.barra_dias);
        // Margin and width are in pixels, so callers multiply the day count by the gantt_F
        // dimension.
        assertEquals(margen, ((LinearLayout.LayoutParams) barra.getLayoutParams()).leftMargin);
        assertEquals(ancho, barra.getLayoutParams().width);
    }

    /** Taps a row field that opens an input dialog, types the value and presses OK. */
    private void teclear(View fila, int campo, String valor) {
        fila.findViewById(campo).performClick();
        // Lets the click's dialog be shown before dialogo looks for it.
        idle();
        Dialog d = dialogo();
        editText(d.getWindow().getDecorView()).setText(valor);
        boton(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps a row date, picks the day of 2024 in the date picker and presses OK. */
    private void calendario(View fila, int campo, String tag, int dia, int mes) {
        fila.findViewById(campo).performClick();
        idle();
        // The picker is a platform DialogFragment tagged "fechaInicio" or "fechaFinal", depending
        // on the field.
        DatePickerDialog d = (DatePickerDialog) ((android.app.DialogFragment)
                main.getFragmentManager().findFragmentByTag(tag)).getDialog();
        // Month goes back to 0-based for DatePicker.
        d.updateDate(2024, mes - 1, dia);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void festivo18DeMarzo(Dialog d, String nota) {
        // Opens the add controls; aplicarAdd then adds the date and note to the list.
        d.findViewById(R.id.addFechaFestivo).performClick();
        ((Spinner) d.findViewById(R.id.spinnerdias)).setSelection(17);    // 18
        ((Spinner) d.findViewById(R.id.spinnermeses)).setSelection(2);    // marzo
        ((Spinner) d.findViewById(R.id.spinneraño)).setSelection(6);      // 2024
        ((EditText) d.findViewById(R.id.añodesc)).setText(nota);
        d.findViewById(R.id.aplicarAdd).performClick();
    }

    private void boton(Dialog d, int cual) {
        ((android.support.v7.app.AlertDialog) d).getButton(cual).performClick();
        // Lets the work posted by the button run before the next assertion.
        idle();
    }

    private JSONObject obraGuardada() throws Exception {
        // Reads the file again on each call, so it always shows the latest save.
        return json(archivo).getJSONObject("obra");
    }

    /** The calendario saved in the project file for one concept. */
    private JSONObject guardado(String partida, String codigo) throws Exception {
        org.json.JSONArray pres = obraGuardada().getJSONArray("presupuesto");
        for (int i = 0; i < pres.length(); i++) {
            if (pres.getJSONObject(i).getString("partida").equals(partida)) {
                org.json.JSONArray c = pres.getJSONObject(i).getJSONArray("conceptos");
                for (int j = 0; j < c.length(); j++) {
                    if (c.getJSONObject(j).getString("codigo").equals(codigo)) {
                        return c.getJSONObject(j).getJSONObject("calendario");
                    }
                }
            }
        }
        throw new AssertionError("no " + codigo);
    }

    private String prefsFechas() {
        // Returns "" when nothing is stored; callers parse it only after a holiday has been saved.
        return main.getSharedPreferences("settup", Context.MODE_PRIVATE).getString("fechas", "");
    }

    /** Width and height from the PNG header (IHDR). */
    private static int[] tamanoPng(File f) throws Exception {
        // A PNG file starts with the 8-byte signature, then the first chunk's 4-byte length and
        // 4-byte type, IHDR. Width and height follow as big-endian ints, which is the order
        // readInt uses.
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            byte[] firma = new byte[16];
            in.readFully(firma);
            // The signature's second byte is 'P', which shows the file is a PNG.
            assertEquals('P', firma[1]);
            return new int[]{in.readInt(), in.readInt()};
        }
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 100 ms of Robolectric's clock, moving that
        // clock forward.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
