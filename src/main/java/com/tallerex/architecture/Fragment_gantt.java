/*
 * Shows a project's schedule as a Gantt chart and lets the user edit each concept's start, end,
 * duration and daily output, as well as the working week and holidays. Loading runs through
 * cargaDatosVisible, which needs the project's start and end dates from GetFile and a finished
 * one-time working-days setup. It then pushes the date range, holidays, weekday mask and the rows
 * from obtenerDatos into programaG and wires the row click handlers. Each edit dialog updates
 * programaG first, then saves the resulting start and end millis through
 * GetFile.setFechaRutaCritica. The holiday dialog keeps four parallel lists in step, writes the
 * chosen days to GetFile and keeps user-made days in the "settup" preferences; applying it clears
 * and redraws the chart.
 */
package com.tallerex.architecture;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_gantt extends Fragment {

    /**
     * Chart view looked up in onViewCreated; every load, edit and export goes through it, so it
     * must be set before any other method runs.
     */
    Gantt programaG;
    boolean primeFragment;
    /**
     * Project data access created in onViewCreated. It supplies dates, budget rows, the weekday
     * mask and holidays, and receives every saved change.
     */
    getFile GetFile;
    /**
     * Placeholder shown in place of the chart when there are no project dates or no rows;
     * changeEmpty switches between it and programaG.
     */
    private LinearLayout sincalculo;
    /**
     * One-shot guard for the date pickers: set true when a picker opens and cleared by its first
     * onDateSet, so any further call from the same dialog is ignored.
     */
    boolean verificaFecha;
    /**
     * Project start at local midnight, copied from GetFile on each load; a new start date may not
     * fall before it.
     */
    Calendar fInicoG;
    /**
     * Project end at local midnight, copied from GetFile on each load; neither a new start nor a
     * new end may fall after it.
     */
    Calendar fFinalG;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }


    /**
     * Only inflates the layout. View lookups and loading wait for onViewCreated, when the inflated
     * view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.fragment_gantt, container, false);
    }

    /**
     * Looks up the views and creates GetFile, then loads the chart at once only when the fragment
     * is already the visible page; otherwise loading is left to setUserVisibleHint.
     */
    public void onViewCreated(View v, Bundle savedInstanceState) {


        programaG = v.findViewById(R.id.programaGantt);
        GetFile = new getFile(getActivity(), false);
        sincalculo = getView().findViewById(R.id.sincalculo);

        if (this.getUserVisibleHint()) {
            if (!primeFragment) primeFragment = true;
            cargaDatosVisible();
        }

    }


    /**
     * Dialog for a row's duration in working days, with the current count as hint. A valid
     * non-zero entry makes programaG recompute the end from fInicio, and the start and new end
     * millis are then saved through GetFile. Empty input changes nothing, and unparsable or zero
     * input shows a toast.
     */
    private void duracion(final int index, final String Descripcion, final String fInicio, final int duracion, final double rendimiento, final String unidad, final String IdPartida, final String IdCodigo) {

        AlertDialog.Builder alert = new AlertDialog.Builder(
                getActivity());
        alert.setTitle("Duración:");
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(duracion + " días hábiles");
        alert.setView(input);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // An empty field counts as no change, so the dialog closes with nothing saved.
                if (!input.getText().toString().equals("")) {

                    int duracion;
                    try {
                        // TYPE_CLASS_NUMBER limits the keyboard, but the text can still fail to
                        // parse, for example a value beyond int range, so the failure shows a
                        // toast instead of throwing.
                        duracion = Integer.parseInt(input.getText().toString());
                    } catch (NumberFormatException E) {
                        Toast.makeText(getActivity(), getString(R.string.valorval), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Zero days is refused with the same toast, so editConceptoXDuracion only
                    // receives a non-zero count.
                    if (duracion != 0) {

                        // The chart moves the row's end to match the new day count from the same
                        // start and returns that end in millis, which is saved below with the
                        // start.
                        long millidFinal = programaG.editConceptoXDuracion(index, Descripcion, fInicio, duracion, rendimiento, unidad, IdPartida, IdCodigo);

                        // fInicio is read as day/month/year text; the month is shifted to
                        // Calendar's 0-based form, so a month field of 03 becomes 2.
                        String[] fechaSplit = fInicio.split("/");
                        int dia = Integer.parseInt(fechaSplit[0]);
                        int mes = Integer.parseInt(fechaSplit[1]) - 1;
                        int año = Integer.parseInt(fechaSplit[2]);
                        Calendar fechaCal = GregorianCalendar.getInstance();
                        fechaCal.set(año, mes, dia);
                        // Clearing the time fields puts the saved start at local midnight, the
                        // same form the pickers and fInicoG use.
                        fechaCal.set(Calendar.HOUR_OF_DAY, 0);
                        fechaCal.set(Calendar.MINUTE, 0);
                        fechaCal.set(Calendar.SECOND, 0);
                        fechaCal.set(Calendar.MILLISECOND, 0);

                        // Persists the edited row under its partida and code; the last two
                        // arguments are passed as empty strings.
                        GetFile.setFechaRutaCritica(IdPartida, IdCodigo, fechaCal.getTimeInMillis(), millidFinal, "", "");

                    } else {
                        Toast.makeText(getActivity(), getString(R.string.valorval), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
        alert.setNegativeButton(getString(R.string.cancelar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    }
                });
        AlertDialog dialog = alert.create();
        // Resizes the window for the soft keyboard so the field stays in view; requestFocus after
        // show puts the cursor in the field.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        input.requestFocus();

    }

    /**
     * Dialog for a row's daily output. rendimiento is the row's total quantity and duracion its
     * current day count. A valid non-zero entry sets the day count to the total divided by the
     * daily output, rounded up, keeps the start, and saves the start and new end as duracion does.
     */
    private void rendimiento(final int index, final String Descripcion, final String fInicio, final int duracion, final double rendimiento, final String unidad, final String IdPartida, final String IdCodigo) {

        // Two fixed decimals for the hint, with the default locale's decimal separator.
        NumberFormat formatter = new DecimalFormat("0.00");

        AlertDialog.Builder alert = new AlertDialog.Builder(
                getActivity());
        alert.setTitle("Rendimiento:");
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The hint shows the current daily output as the total over the days; for example, 10
        // units over 4 days gives 2.50.
        input.setHint(formatter.format(rendimiento / (double) duracion) + " "+unidad+" x día");
        alert.setView(input);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if (!input.getText().toString().equals("")) {

                    double rendimientoEdit;
                    try {
                        rendimientoEdit = Double.parseDouble(input.getText().toString());
                    } catch (NumberFormatException E) {
                        Toast.makeText(getActivity(), getString(R.string.valorval), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Zero is refused because the day count below divides by it.
                    if (rendimientoEdit != 0) {

                        // rendimiento here is the total quantity, and the input is the amount done per
                        // day. Days are rounded up, so 10 units at 3 per day give ceil(3.33) = 4
                        // days.
                        int duracion = Double.valueOf(Math.ceil(rendimiento / rendimientoEdit)).intValue();

                        // The new day count replaces the old one. The start stays fInicio, and
                        // rendimiento passes through unchanged as the total quantity.
                        long millidFinal = programaG.editConceptoXDuracion(index, Descripcion, fInicio, duracion, rendimiento, unidad, IdPartida, IdCodigo);

                        String[] fechaSplit = fInicio.split("/");
                        int dia = Integer.parseInt(fechaSplit[0]);
                        int mes = Integer.parseInt(fechaSplit[1]) - 1;
                        int año = Integer.parseInt(fechaSplit[2]);
                        Calendar fechaCal = GregorianCalendar.getInstance();
                        fechaCal.set(año, mes, dia);
                        fechaCal.set(Calendar.HOUR_OF_DAY, 0);
                        fechaCal.set(Calendar.MINUTE, 0);
                        fechaCal.set(Calendar.SECOND, 0);
                        fechaCal.set(Calendar.MILLISECOND, 0);

                        GetFile.setFechaRutaCritica(IdPartida, IdCodigo, fechaCal.getTimeInMillis(), millidFinal, "", "");

                    } else {
                        Toast.makeText(getActivity(), getString(R.string.valorval), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
        alert.setNegativeButton(getString(R.string.cancelar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    }
                });
        AlertDialog dialog = alert.create();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        input.requestFocus();

    }


    /**
     * Reads the budget rows from GetFile and adds them to programaG in order: a partida header,
     * then its concepts. Concepts with a saved "calendario" keep their start and end millis; the
     * rest start on the project's first day and last one day. Afterwards the collected row indexes
     * go to actualizaBarraPartida, and if no row was added the placeholder is shown. A
     * JSONException stops the loop and leaves the rows already added in the chart.
     */
    private void obtenerDatos() {

        try {

            JSONArray obra = GetFile.getPresupuestoGantt();

            if (obra != null) {

                // Day, 1-based month and year of the project start, reused for every header and
                // every concept without saved dates.
                int dd = GetFile.getInicioObra().get(Calendar.DAY_OF_MONTH);
                int mm = GetFile.getInicioObra().get(Calendar.MONTH) + 1;
                int aa = GetFile.getInicioObra().get(Calendar.YEAR);

                List ultimasFilas = new ArrayList();
                int n = 0;

                // n counts chart rows: one header per partida plus one row per concept. For a
                // first partida with 3 concepts, the header is row 0 and the concepts are rows 1
                // to 3, so ultimasFilas gets 3.
                for (int i = 0; i < obra.length(); i++) {

                    JSONObject partida = obra.getJSONObject(i);
                    // A missing "conceptos", "partida", "codigo" or "cantidad" key throws
                    // JSONException, which ends loading at that point.
                    JSONArray conceptos = partida.getJSONArray("conceptos");
                    String idPartida = partida.getString("partida");

                    // Partidas with no concepts get no header row and nothing in ultimasFilas.
                    if (conceptos.length() != 0) {

                        programaG.addPartida(idPartida, dd, mm, aa);
                        n++;

                        for (int j = 0; j < conceptos.length(); j++) {

                            JSONObject concepto = conceptos.getJSONObject(j);
                            String idCodigo = concepto.getString("codigo");
                            double cantidad = concepto.getDouble("cantidad");

                            // Description and unit come from the code catalogue looked up by
                            // idCodigo, not from the budget row itself.
                            JSONObject codigo = GetFile.getCodigo(idCodigo);
                            String descripcion = codigo.getString("descripcion");
                            String unidad = codigo.getString("unidad");

                            if (concepto.has("calendario")) {

                                JSONObject fecha = concepto.getJSONObject("calendario");
                                // Saved start and end are epoch millis, the same values the edit
                                // dialogs write through setFechaRutaCritica.
                                Long millsInicio = fecha.getLong("fechaInicio");
                                Long millsFinal = fecha.getLong("fechaFinal");

                                programaG.addConceptoXFecha(descripcion, millsInicio, millsFinal, cantidad, unidad, idPartida, idCodigo);

                            } else {
                                // With no saved dates, the concept starts on the project's first
                                // day with a duration of one day.
                                programaG.addConceptoXDuracion(dd, mm, aa, 1, descripcion, cantidad, unidad, idPartida, idCodigo);
                            }

                            n = n + 1;
                            // Only the last concept of each partida records its row index, n - 1,
                            // because n has already moved past it.
                            if (j == conceptos.length() - 1) ultimasFilas.add(n - 1);

                        }
                    }
                }

                // Called once, after every header and concept row exists, with one index per
                // partida that has concepts.
                programaG.actualizaBarraPartida(ultimasFilas);

                // n stays 0 when the array is empty or no partida has concepts; the placeholder
                // then replaces the chart.
                if (n == 0) {

                    changeEmpty(false);

                }

            } else {
                // A null budget also shows the placeholder.
                changeEmpty(false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Delegates to programaG and returns its answer unchanged, for the caller to act on.
     */
    public boolean atras(){

        return programaG.atras();

    }

    /**
     * Wraps an iterator as an Iterable so JSONObject.keys() can drive a for-each loop. The result
     * can be used only once: the same iterator is returned each time, so a second loop over it
     * yields nothing.
     */
    private <T> Iterable<T> iterate(final Iterator<T> i) {
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return i;
            }
        };
    }

    /**
     * On API 23 and above, the export waits for write permission. If that permission is missing,
     * both storage permissions are requested and the export runs later from
     * onRequestPermissionsResult. Below API 23 it exports at once.
     */
    public void exportarPng() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);

                return;
            }
            exportPng();
        }else {
            exportPng();
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both are requested together; the grant check reads only the first result, which belongs to
     * this array's first entry.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Exports when the first requested permission is granted and otherwise shows a toast; other
     * request codes fall through with no action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportPng();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.nopermisos), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

    }


    /**
     * Renders and saves the chart on a background thread, then posts a toast back to the UI
     * thread. saved is 1 on a true result and 0 on a false result or on any exception except
     * IllegalArgumentException. That exception leaves saved at 2, which shows the message asking
     * the user to wait for the diagram to finish drawing.
     */
    private void exportPng() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 2 only when the IllegalArgumentException catch runs.
                int saved = 2;
                try {
                    saved = programaG.exportPng(GetFile.getNameObra()) ? 1 : 0;
                } catch (IllegalArgumentException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                    saved = 0;
                }
                try {
                    final int finalSaved = saved;
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (finalSaved == 1) {
                                    Toast.makeText(getActivity(), getString(R.string.guadado), Toast.LENGTH_SHORT).show();
                                } else if (finalSaved == 2) {
                                    Toast.makeText(getActivity(), "Por favor espere a que se dibuje el diagrama completamente...", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), "Ha ocurrido un error inténtelo nuevamente...", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Public reload for use after the project dates change; unlike reiniciaGantt, it does not
     * clear programaG first.
     */
    public void actualizaFecha(){

        cargaDatosVisible();

    }

    /**
     * Asks the user to set the project dates. Accepting opens Nueva_Obra in edit mode through the
     * host Activity with request code 61, so the result reaches the Activity rather than this
     * fragment. Cancelling shows the placeholder.
     */
    private void NoFechas() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.f5));
        alert.setMessage(getString(R.string.f6));
        alert.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent i = new Intent().setClass(getContext(), Nueva_Obra.class);
                i.putExtra("Edit", true);
                getActivity().startActivityForResult(i, 61);
            }
        });
        alert.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                changeEmpty(false);
            }
        });
        alert.show();
    }

    /**
     * Opens a date picker preset to fInicio to choose a new start. The picked date, at local
     * midnight, must lie between fInicoG and fFinalG inclusive. The chart then keeps the duration,
     * moves the row and returns its new end, and both values are saved. A date before the project
     * start shows toast f2; a date after the project end shows f1.
     */
    private void showCalendarFinicio(final int index, final String Descripcion, final String fInicio, final int duracion, final double rendimiento, final String unidad, final String IdPartida, final String IdCodigo) {

        // Armed before the dialog opens so that only its first onDateSet is acted on.
        verificaFecha = true;
        DatePickerFragment newFragment = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (verificaFecha) {

                    verificaFecha = false;
                    NumberFormat formater = new DecimalFormat("00");
                    // Builds the day/month/year text the chart expects. monthOfYear is 0-based and
                    // is shifted, so day 5 of month index 0 gives 05/01 followed by the year.
                    final String fecha = formater.format(dayOfMonth) + "/" + formater.format(monthOfYear + 1) + "/" + year;

                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.set(year, monthOfYear, dayOfMonth);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    // Both sides sit at midnight and daysBetween truncates toward zero, so a date
                    // on the same day as a bound gives 0 and is accepted.
                    if (daysBetween(fInicoG, calendar) >= 0) {
                        if (daysBetween(fFinalG, calendar) <= 0) {

                            long millFinal = programaG.editConceptoXDuracion(index, Descripcion, fecha, duracion, rendimiento, unidad, IdPartida, IdCodigo);

                            GetFile.setFechaRutaCritica(IdPartida, IdCodigo, calendar.getTimeInMillis(), millFinal, "", "");

                        } else {
                            Toast.makeText(getActivity(), getString(R.string.f1), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.f2), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        // Preselects the row's current start in the picker.
        newFragment.setDateStr(fInicio);
        newFragment.show(getActivity().getFragmentManager(), "fechaInicio");
    }

    /**
     * Opens a date picker preset to fFinal to choose a new end. calendar holds the row's current
     * start and calendario the picked end, both at midnight. The end may not fall after fFinalG
     * (toast f4) or before the start (toast f3). A valid end goes to editConceptoXFecha with the
     * start unchanged, and both millis are saved.
     */
    private void showCalendarfFinal(final int index, final String Descripcion, final String fInicio, final String fFinal, final double rendimiento, final String unidad, final String IdPartida, final String IdCodigo) {

        verificaFecha = true;
        DatePickerFragment newFragment = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (verificaFecha) {

                    verificaFecha = false;


                    NumberFormat formater = new DecimalFormat("00");
                    final String fecha = formater.format(dayOfMonth) + "/" + formater.format(monthOfYear + 1) + "/" + year;

                    String[] fechaSplit = fInicio.split("/");
                    final int dia = Integer.parseInt(fechaSplit[0]);
                    final int mes = Integer.parseInt(fechaSplit[1]) - 1;
                    final int año = Integer.parseInt(fechaSplit[2]);

                    Calendar calendar = GregorianCalendar.getInstance();
                    Calendar calendario = GregorianCalendar.getInstance();
                    calendar.set(año, mes, dia);
                    calendario.set(year, monthOfYear, dayOfMonth);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendario.set(Calendar.HOUR_OF_DAY, 0);
                    calendario.set(Calendar.MINUTE, 0);
                    calendario.set(Calendar.SECOND, 0);
                    calendario.set(Calendar.MILLISECOND, 0);


                    // Positive when the picked end comes before the project end and zero on the
                    // same day; a negative value means it falls after the project end.
                    if (daysBetween(calendario, fFinalG) >= 0) {
                        if (daysBetween(calendar, calendario) >= 0) {

                            programaG.editConceptoXFecha(index, Descripcion, fInicio, fecha, rendimiento, unidad, IdPartida, IdCodigo);

                            GetFile.setFechaRutaCritica(IdPartida, IdCodigo, calendar.getTimeInMillis(), calendario.getTimeInMillis(), "", "");

                        } else {
                            Toast.makeText(getActivity(), getString(R.string.f3), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.f4), Toast.LENGTH_SHORT).show();
                    }


                }
            }
        });

        // Preselects the row's current end in the picker.
        newFragment.setDateStr(fFinal);
        newFragment.show(getActivity().getFragmentManager(), "fechaFinal");
    }

    /**
     * Whole days from startDate to endDate, negative when endDate is earlier. TimeUnit.toDays
     * truncates toward zero, so 36 hours gives 1 and minus 36 hours gives -1; callers set both
     * sides to midnight first.
     */
    public static long daysBetween(Calendar startDate, Calendar endDate) {

        long end = endDate.getTimeInMillis();
        long start = startDate.getTimeInMillis();
        return TimeUnit.MILLISECONDS.toDays(end - start);

    }

    /**
     * Reloads from scratch each time the page becomes visible while the fragment is resumed;
     * before onResume, the first load is left to onViewCreated.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {

            reiniciaGantt();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Loads the chart when both project dates exist and otherwise opens NoFechas. Until the
     * working-days setup has been applied once, it opens nolaborables(true) and draws nothing;
     * applying that dialog calls reiniciaGantt, which returns here. The order then matters: range,
     * holidays and weekday mask go to programaG before addSemanasView and obtenerDatos add the
     * week columns and rows. The click handlers are attached and the date bounds refreshed after
     * that.
     */
    private void cargaDatosVisible() {

        if (GetFile.getInicioObra() != null && GetFile.getTerminoObra() != null) {

            if (!GetFile.getDiaFestivoPrimeraVez()) {

                nolaborables(true);

            } else {

                // Swaps the placeholder for the chart if the chart is not already on screen.
                if (!programaG.isShown()){
                    changeEmpty(true);
                }

                programaG.firtFecha(GetFile.getInicioObra());
                programaG.finalFecha(GetFile.getTerminoObra());

                JSONObject jsons = GetFile.getDiaFestivo();

                if (jsons != null) {

                    try {

                        for (String key : iterate(jsons.keys())) {

                            JSONObject json = jsons.getJSONObject(key);
                            // Each stored holiday holds day/month/year text and a repeat flag; the
                            // month is passed on as written, 1-based.
                            Boolean repetir = json.getBoolean("repetir");

                            String fecha = json.getString("fecha");
                            String[] fechaSplit = fecha.split("/");
                            int dia = Integer.parseInt(fechaSplit[0]);
                            int mes = Integer.parseInt(fechaSplit[1]);
                            int año = Integer.parseInt(fechaSplit[2]);

                            programaG.diaNoLabolabres(dia, mes, año, repetir);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Weekday mask from GetFile, the same seven-entry array that nolaborables reads
                // and saves.
                programaG.diasNoLaborables(GetFile.getSemana());

                programaG.addSemanasView();

                obtenerDatos();

                // Routes each clickable cell of a row to its editor; every callback receives that
                // row's current values.
                programaG.setonClickListener(new onClickRecyclerListener() {
                    @Override
                    public void onClickDescripcion(int index, String Descripcion, String fInicio, String fFinal, int duracion, double rendimiento, String unidad, String IdPartida, String IdCodigo) {

                        // Opens the activity detail through the host Activity with request code 6,
                        // so its result arrives at the Activity.
                        Intent i = new Intent().setClass(getContext(), gantt_infoActividad.class);
                        i.putExtra("partida", IdPartida);
                        i.putExtra("codigo", IdCodigo);
                        i.putExtra("index", index);
                        getActivity().startActivityForResult(i, 6);

                    }

                    @Override
                    public void onClickFInicio(int index, String Descripcion, String fInicio, String fFinal, int duracion, double rendimiento, String unidad, String IdPartida, String IdCodigo) {

                        showCalendarFinicio(index, Descripcion, fInicio, duracion, rendimiento, unidad, IdPartida, IdCodigo);

                    }

                    @Override
                    public void onClickFTermino(int index, String Descripcion, String fInicio, String fFinal, int duracion, double rendimiento, String unidad, String IdPartida, String IdCodigo) {

                        showCalendarfFinal(index, Descripcion, fInicio, fFinal, rendimiento, unidad, IdPartida, IdCodigo);

                    }

                    @Override
                    public void onClickFDuracion(int index, String Descripcion, String fInicio, String fFinal, int duracion, double rendimiento, String unidad, String IdPartida, String IdCodigo) {

                        duracion(index, Descripcion, fInicio, duracion, rendimiento, unidad, IdPartida, IdCodigo);

                    }

                    @Override
                    public void onClickFRendimiento(int index, String Descripcion, String fInicio, String fFinal, int duracion, double rendimiento, String unidad, String IdPartida, String IdCodigo) {

                        rendimiento(index, Descripcion, fInicio, duracion, rendimiento, unidad, IdPartida, IdCodigo);

                    }
                });

                // Fresh Calendar objects take only the millis, so setting their time to midnight
                // below leaves the Calendars returned by GetFile unchanged.
                fInicoG = GregorianCalendar.getInstance();
                fFinalG = GregorianCalendar.getInstance();

                fInicoG.setTimeInMillis(GetFile.getInicioObra().getTimeInMillis());
                fFinalG.setTimeInMillis(GetFile.getTerminoObra().getTimeInMillis());

                fInicoG.set(Calendar.HOUR_OF_DAY, 0);
                fInicoG.set(Calendar.MINUTE, 0);
                fInicoG.set(Calendar.SECOND, 0);
                fInicoG.set(Calendar.MILLISECOND, 0);
                fFinalG.set(Calendar.HOUR_OF_DAY, 0);
                fFinalG.set(Calendar.MINUTE, 0);
                fFinalG.set(Calendar.SECOND, 0);
                fFinalG.set(Calendar.MILLISECOND, 0);

            }


        } else {
            NoFechas();
        }
    }


    /**
     * Redraws one row with new start and end text for callers that have already saved the dates;
     * unlike the date pickers here, it writes nothing to GetFile.
     */
    public void actualizaConcepto(String IdPartida, String IdCodigo, int index, String Descripcion, String fInicio, String fFinal, double rendimiento, String unidad) {


        programaG.editConceptoXFecha(index, Descripcion, fInicio, fFinal, rendimiento, unidad, IdPartida, IdCodigo);


    }

    /**
     * Dialog for the working week and holidays. primer marks the first-time setup: the dialog then
     * cannot be dismissed by back or an outside touch, has no cancel button, and its apply sets
     * the first-time flag. Holiday state lives in four parallel lists, where index i of activos,
     * descripcion, fechas and repetir describes one holiday. Every add or remove must therefore
     * touch all four lists at the same index.
     */
    public void nolaborables(boolean primer) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setCancelable(!primer);

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        final View menuView = layoutInflater.inflate(R.layout.menu_diaslaborables, null);

        final CheckBox sL = menuView.findViewById(R.id.sL);
        final CheckBox sM = menuView.findViewById(R.id.sM);
        final CheckBox sMi = menuView.findViewById(R.id.sMi);
        final CheckBox sJ = menuView.findViewById(R.id.sJ);
        final CheckBox sV = menuView.findViewById(R.id.sV);
        final CheckBox sS = menuView.findViewById(R.id.sS);
        final CheckBox sD = menuView.findViewById(R.id.sD);
        final RadioButton personalizado = menuView.findViewById(R.id.radioButton);
        RadioButton MX = menuView.findViewById(R.id.radioButton2);
        final LinearLayout checkLayout = menuView.findViewById(R.id.diasfestivos);
        final ImageView addFestivo = menuView.findViewById(R.id.addFechaFestivo);

        // semana[0] through semana[6] map to sL through sD in that order, the same order setSemana
        // receives them in on apply.
        boolean semana[] = GetFile.getSemana();

        sL.setChecked(semana[0]);
        sM.setChecked(semana[1]);
        sMi.setChecked(semana[2]);
        sJ.setChecked(semana[3]);
        sV.setChecked(semana[4]);
        sS.setChecked(semana[5]);
        sD.setChecked(semana[6]);

        // activos holds whether each listed holiday is checked; only checked ones are written to
        // GetFile on apply.
        final List<Boolean> activos = new ArrayList<>();
        final List<String> descripcion = new ArrayList<>();
        final List<String> fechas = new ArrayList<>();
        final List<Boolean> repetir = new ArrayList<>();

        // Custom mode rebuilds the lists from GetFile's saved holidays, all checked. It then adds
        // the user-made days from the "fechas" preference whose date is not already listed,
        // unchecked, and shows the add button.
        personalizado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (checkLayout.getChildCount() > 0) {
                        checkLayout.removeAllViews();
                    }

                    calPersonalizado(activos, descripcion, fechas, repetir);


                    JSONObject jsons = GetFile.getDiaFestivo();

                    if (jsons != null) {

                        try {

                            for (String key : iterate(jsons.keys())) {


                                JSONObject json = jsons.getJSONObject(key);
                                String des = json.getString("descripcion");
                                boolean rep = json.getBoolean("repetir");
                                String fecha = json.getString("fecha");

                                activos.add(true);

                                descripcion.add(des);
                                fechas.add(fecha);
                                repetir.add(rep);

                            }

                            // Rows for the holidays stored in GetFile; these rows have no delete
                            // action, so each toggles its own fixed position.
                            for (int i = 0; i < descripcion.size(); i++) {

                                final int posicion = i;
                                LayoutInflater inflater =
                                        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View rowView = inflater.inflate(R.layout.adddiafestivo, null);
                                CheckBox festivoCheck = rowView.findViewById(R.id.feschafestivocheck);
                                ImageView festivoBorrar = rowView.findViewById(R.id.festivoborrar);
                                festivoBorrar.setVisibility(View.GONE);
                                festivoCheck.setText(descripcion.get(i));
                                festivoCheck.setChecked(activos.get(i));
                                festivoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        activos.set(posicion, isChecked);
                                    }
                                });
                                checkLayout.addView(rowView, checkLayout.getChildCount());

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    String data = getFechas();
                    if (!data.equals("")) {

                        try {

                            JSONObject fechasJSON = new JSONObject(data);

                            // dibujadas is the number of rows already drawn from GetFile. The loop below
                            // starts there so those rows are not drawn a second time.
                            int dibujadas = 0;

                            if (activos.size() == 0) {
                            } else {
                                dibujadas = activos.size();
                            }

                            // A preference entry is skipped when its date text already appears in
                            // fechas, so a holiday saved in both places shows once, checked.
                            for (String key : iterate(fechasJSON.keys())) {

                                boolean verifica = false;

                                JSONObject json = fechasJSON.getJSONObject(key);
                                String des = json.getString("descripcion");
                                boolean rep = json.getBoolean("repetir");
                                String fecha = json.getString("fecha");

                                for (int i = 0; i < fechas.size(); i++) {
                                    if (fechas.get(i).equals(fecha)) {
                                        verifica = true;
                                        break;
                                    }
                                }

                                if (!verifica) {
                                    activos.add(false);

                                    descripcion.add(des);
                                    fechas.add(fecha);
                                    repetir.add(rep);
                                }

                            }

                            for (int i = dibujadas; i < descripcion.size(); i++) {

                                final int posicion = i;

                                LayoutInflater inflater =
                                        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View rowView = inflater.inflate(R.layout.adddiafestivo, null);
                                final CheckBox festivoCheck = rowView.findViewById(R.id.feschafestivocheck);
                                final ImageView festivoBorrar = rowView.findViewById(R.id.festivoborrar);
                                festivoBorrar.setVisibility(View.GONE);
                                festivoCheck.setText(descripcion.get(i));
                                festivoCheck.setChecked(activos.get(i));
                                // Preference rows can be deleted, which shifts positions, so their
                                // toggles find the index by matching the label.
                                festivoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        for (int y = 0; y < descripcion.size(); y++) {
                                            if (descripcion.get(y).equals(festivoCheck.getText().toString())) {
                                                activos.set(y, isChecked);
                                                break;
                                            }
                                        }
                                    }
                                });
                                // A long press shows the delete icon and checks the row; returning
                                // false does not consume the event.
                                festivoCheck.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        festivoBorrar.setVisibility(View.VISIBLE);
                                        festivoCheck.setChecked(true);

                                        return false;
                                    }
                                });

                                // Deleting removes the entry from the preference JSON, keyed by
                                // its date text, then removes that index from all four lists and
                                // the row from the layout. Only the first row whose label matches
                                // is removed.
                                festivoBorrar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        for (int y = 0; y < descripcion.size(); y++) {
                                            if (descripcion.get(y).equals(festivoCheck.getText().toString())) {

                                                try {

                                                    String data = getFechas();
                                                    if (!data.equals("")) {


                                                        JSONObject fechasJSON = new JSONObject(data);

                                                        fechasJSON.remove(fechas.get(y));

                                                        setFechas(fechasJSON.toString());


                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                activos.remove(y);
                                                descripcion.remove(y);
                                                fechas.remove(y);
                                                repetir.remove(y);
                                                checkLayout.removeView(rowView);
                                                break;
                                            }
                                        }
                                    }
                                });
                                checkLayout.addView(rowView, checkLayout.getChildCount());

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    addFestivo.setVisibility(View.VISIBLE);

                }

            }
        });

        // Preset mode replaces the lists with the fixed set from calMexico, draws one row per
        // entry, and hides the add button so no custom day can be added in this mode.
        MX.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (checkLayout.getChildCount() > 0) {
                        checkLayout.removeAllViews();
                    }

                    calMexico(activos, descripcion, fechas, repetir);


                    for (int i = 0; i < descripcion.size(); i++) {

                        final int posicion = i;
                        LayoutInflater inflater =
                                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View rowView = inflater.inflate(R.layout.adddiafestivo, null);
                        CheckBox festivoCheck = rowView.findViewById(R.id.feschafestivocheck);
                        ImageView festivoBorrar = rowView.findViewById(R.id.festivoborrar);
                        festivoBorrar.setVisibility(View.GONE);
                        festivoCheck.setText(descripcion.get(i));
                        festivoCheck.setChecked(activos.get(i));
                        festivoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                activos.set(posicion, isChecked);
                            }
                        });
                        checkLayout.addView(rowView, checkLayout.getChildCount());

                    }


                    addFestivo.setVisibility(View.GONE);

                }
            }
        });

        // First fill from GetFile, all checked, so the lists hold the saved holidays even before a
        // mode listener runs.
        JSONObject jsons = GetFile.getDiaFestivo();

        if (jsons != null) {

            try {

                for (String key : iterate(jsons.keys())) {


                    JSONObject json = jsons.getJSONObject(key);
                    String des = json.getString("descripcion");
                    boolean rep = json.getBoolean("repetir");
                    String fecha = json.getString("fecha");

                    activos.add(true);

                    descripcion.add(des);
                    fechas.add(fecha);
                    repetir.add(rep);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Selecting custom mode, when it was not already selected, runs its listener, which clears
        // and rebuilds both the lists and the rows.
        personalizado.setChecked(true);




        // Adds an input row at the end of the list and hides the add button until that row is
        // applied.
        addFestivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.adddiafestivo2, null);
                final Spinner sdias = rowView.findViewById(R.id.spinnerdias);
                final Spinner smeses = rowView.findViewById(R.id.spinnermeses);
                final Spinner saños = rowView.findViewById(R.id.spinneraño);
                final EditText nota = rowView.findViewById(R.id.añodesc);
                final CheckBox repetirCheck = rowView.findViewById(R.id.repetiraño);

                TextView aplicar = rowView.findViewById(R.id.aplicarAdd);

                // A repeating day needs no year, so the year spinner is hidden while repeat is
                // checked.
                repetirCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                        if (isChecked) {
                            saños.setVisibility(View.GONE);
                        } else {
                            saños.setVisibility(View.VISIBLE);
                        }

                    }
                });

                aplicar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        NumberFormat format = new DecimalFormat("00");

                        String des = null;
                        String fech = null;

                        // The date key is day/month/year text built from the day spinner's text
                        // and the 1-based month position. A repeating day uses a fixed year in
                        // place of the year spinner.
                        if (repetirCheck.isChecked()) {

                            des = sdias.getSelectedItem().toString() + " de " + smeses.getSelectedItem().toString() + " (" + nota.getText().toString() + ")";
                            fech = format.format(Integer.parseInt(sdias.getSelectedItem().toString())) + "/" + format.format(Integer.parseInt(String.valueOf(smeses.getSelectedItemPosition() + 1))) + "/" + "2018";

                        } else {

                            des = sdias.getSelectedItem().toString() + " de " + smeses.getSelectedItem().toString() + " de " + saños.getSelectedItem().toString() + " (" + nota.getText().toString() + ")";
                            fech = format.format(Integer.parseInt(sdias.getSelectedItem().toString())) + "/" + format.format(Integer.parseInt(String.valueOf(smeses.getSelectedItemPosition() + 1))) + "/" + format.format(Integer.parseInt(saños.getSelectedItem().toString()));

                        }

                        // A date already in the list is refused, whether it came from GetFile, the
                        // preferences or this dialog.
                        boolean verifica = false;

                        for (int i = 0; i < fechas.size(); i++) {
                            if (fechas.get(i).equals(fech)) {
                                verifica = true;
                                break;
                            }
                        }


                        if (verifica) {
                            // A duplicate is neither saved nor drawn, and the input row stays for
                            // another try.
                            Toast.makeText(getActivity(), getString(R.string.repetido), Toast.LENGTH_SHORT).show();
                            return;
                        }else{

                            activos.add(true);

                            descripcion.add(des);
                            fechas.add(fech);
                            repetir.add(repetirCheck.isChecked());


                            // The new holiday's index, which is the last one in every list.
                            final int posicion = activos.size() - 1;
                            LayoutInflater inflater =
                                    (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View rowView = inflater.inflate(R.layout.adddiafestivo, null);
                            CheckBox festivoCheck = rowView.findViewById(R.id.feschafestivocheck);
                            ImageView festivoBorrar = rowView.findViewById(R.id.festivoborrar);
                            festivoBorrar.setVisibility(View.GONE);
                            festivoCheck.setText(descripcion.get(posicion));
                            festivoCheck.setChecked(activos.get(posicion));
                            festivoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // By label, as the stored rows do: a deleted row shifts the positions.
                                    activos.set(descripcion.indexOf(buttonView.getText().toString()), isChecked);
                                }
                            });
                            // Replace the input row with the new holiday row
                            checkLayout.removeViewAt(posicion);
                            checkLayout.addView(rowView, checkLayout.getChildCount());

                            addFestivo.setVisibility(View.VISIBLE);
                        }

                        // The new day is also stored in the preference JSON under its date text,
                        // so custom mode lists it again later even if it is unchecked on apply.
                        // JSONObject.put replaces any entry with the same key.
                        try {

                            JSONObject fechasJSON;

                            String data = getFechas();
                            if (!data.equals("")) {
                                fechasJSON = new JSONObject(data);
                            } else {
                                fechasJSON = new JSONObject();
                            }

                            JSONObject fechaJSON = new JSONObject();
                            fechaJSON.put("fecha", fech);
                            fechaJSON.put("repetir", repetirCheck.isChecked());
                            fechaJSON.put("descripcion", des);

                            fechasJSON.put(fech, fechaJSON);

                            setFechas(fechasJSON.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });


                // The spinners start on today's day and month; positions are 0-based, so day 1 is
                // position 0.
                Calendar hoy = Calendar.getInstance();

                int day = hoy.get(Calendar.DATE);
                int month = hoy.get(Calendar.MONTH);
                int year = hoy.get(Calendar.YEAR);

                sdias.setSelection(day-1);
                smeses.setSelection(month);

                // Year positions start at the first handled year and go up by one per year; any
                // year outside these cases falls back to position 0.
                switch (year) {
                    case 2018:
                        saños.setSelection(0);
                        break;
                    case 2019:
                        saños.setSelection(1);
                        break;
                    case 2020:
                        saños.setSelection(2);
                        break;
                    case 2021:
                        saños.setSelection(3);
                        break;
                    case 2022:
                        saños.setSelection(4);
                        break;
                    default:
                        saños.setSelection(0);
                        break;
                }


                // Hides the soft keyboard when the note field loses focus.
                nota.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                });

                checkLayout.addView(rowView, checkLayout.getChildCount());

                addFestivo.setVisibility(View.GONE);

            }
        });



        // The apply button has a different label for the first-time setup.
        String ap;
        if (primer) {
            ap = getString(R.string.aplicar);
        } else {
            ap = getString(R.string.acpetar);
        }

        builder.setView(menuView);

        builder.setPositiveButton(ap, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // In first-time setup, an empty week is replaced by six checked days, sL through
                // sS, with a toast. The check below then passes and the setup completes.
                if (primer) {

                    if (!sL.isChecked() && !sM.isChecked() && !sMi.isChecked() && !sJ.isChecked() && !sV.isChecked() && !sS.isChecked() && !sD.isChecked()) {

                        sL.setChecked(true);
                        sM.setChecked(true);
                        sMi.setChecked(true);
                        sJ.setChecked(true);
                        sV.setChecked(true);
                        sS.setChecked(true);

                        Toast.makeText(getActivity(), getString(R.string.sinsemana2), Toast.LENGTH_SHORT).show();

                    }


                    GetFile.setDiaFestivoPrimeraVez();

                }


                // Outside the first-time setup, an empty week is refused with a toast and nothing
                // is saved.
                if (!sL.isChecked() && !sM.isChecked() && !sMi.isChecked() && !sJ.isChecked() && !sV.isChecked() && !sS.isChecked() && !sD.isChecked()) {

                    Toast.makeText(getActivity(), getString(R.string.sinsemana), Toast.LENGTH_SHORT).show();

                } else {

                    GetFile.setSemana(sL.isChecked(), sM.isChecked(), sMi.isChecked(), sJ.isChecked(), sV.isChecked(), sS.isChecked(), sD.isChecked());
                    // Holidays are rewritten from scratch: only checked rows are saved, so
                    // unchecked ones leave GetFile, though their preference entries remain.
                    GetFile.setDiaFestivoClear();
                    for (int i = 0; i < activos.size(); i++) {

                        if (activos.get(i)) {
                            GetFile.setDiaFestivo(fechas.get(i), repetir.get(i), descripcion.get(i));
                        }

                    }

                    Toast.makeText(getActivity(), getString(R.string.reiniciasemana), Toast.LENGTH_SHORT).show();

                    // Clears and reloads the chart with the new week and holidays; in first-time
                    // setup, this call is also what first draws it.
                    reiniciaGantt();

                }

            }
        });
        if (!primer) {
            builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
        }
        builder.show();

    }

    /**
     * Replaces the four lists with fifteen preset holidays, where index i of each list belongs
     * together. activos leaves three of them unchecked (indexes 11, 12 and 14), and repetir marks
     * four as one-off (indexes 6, 8, 9 and 10). Any edit must keep all four lists the same length
     * and order.
     */
    private void calMexico(List<Boolean> activos, List<String> descripcion, List<String> fechas, List<Boolean> repetir) {

        final String[] festivosPred = {"1 de enero (Año nuevo)", "5 de febrero (Día de la constitución)/1er Lunes de febrero", "21 de marzo (Natalicio de Benito Juárez)/3er Lunes de marzo", "1 de mayo (Día del trabajo)", "16 de septiembre (Día de la Independencia de México)", "20 de noviembre (Día de la Revolución Mexicana)/3er Lunes de noviembre", "1 de diciembre (Transmisión del Poder Ejecutivo Federal c/6 años)", "25 de diciembre (Navidad)", "18 de abril (Semana Santa 2019) festivo por constumbre", "19 de abril (Semana Santa 2019) festivo por constumbre", "20 de abril (Semana Santa 2019) festivo por constumbre", "3 de mayo (Día de la Santa Cruz) festivo por constumbre", "10 de mayo (Día de la Madre) festivo por constumbre", "2 de noviembre (Día de Muertos) festivo por constumbre", "12 de diciembre (Día de la Virgen de Guadalupe) festivo por constumbre"};

        activos.clear();
        descripcion.clear();
        fechas.clear();
        repetir.clear();

        descripcion.add(festivosPred[0]);
        descripcion.add(festivosPred[1]);
        descripcion.add(festivosPred[2]);
        descripcion.add(festivosPred[3]);
        descripcion.add(festivosPred[4]);
        descripcion.add(festivosPred[5]);
        descripcion.add(festivosPred[6]);
        descripcion.add(festivosPred[7]);
        descripcion.add(festivosPred[8]);
        descripcion.add(festivosPred[9]);
        descripcion.add(festivosPred[10]);
        descripcion.add(festivosPred[11]);
        descripcion.add(festivosPred[12]);
        descripcion.add(festivosPred[13]);
        descripcion.add(festivosPred[14]);

        activos.add(true);
        activos.add(true);
        activos.add(true);
        activos.add(true);
        activos.add(true);
        activos.add(true);
        activos.add(true);
        activos.add(true);
        activos.add(true);
        activos.add(true);
        activos.add(true);
        activos.add(false);
        activos.add(false);
        activos.add(true);
        activos.add(false);


        fechas.add("01/01/2018");
        fechas.add("05/02/2018");
        fechas.add("21/03/2018");
        fechas.add("01/05/2018");
        fechas.add("16/09/2018");
        fechas.add("20/11/2018");
        fechas.add("01/12/2018");
        fechas.add("25/12/2018");
        fechas.add("18/04/2019");
        fechas.add("19/04/2019");
        fechas.add("20/04/2019");
        fechas.add("03/05/2018");
        fechas.add("10/05/2018");
        fechas.add("02/11/2018");
        fechas.add("12/12/2018");

        repetir.add(true);
        repetir.add(true);
        repetir.add(true);
        repetir.add(true);
        repetir.add(true);
        repetir.add(true);
        repetir.add(false);
        repetir.add(true);
        repetir.add(false);
        repetir.add(false);
        repetir.add(false);
        repetir.add(true);
        repetir.add(true);
        repetir.add(true);
        repetir.add(true);

    }

    /**
     * Empties the four lists; custom mode then fills them again from stored data.
     */
    private void calPersonalizado(List<Boolean> activos, List<String> descripcion, List<String> fechas, List<Boolean> repetir) {

        activos.clear();
        descripcion.clear();
        fechas.clear();
        repetir.clear();


    }


    /**
     * Returns the JSON text of user-made holidays from the "settup" preferences, or an empty
     * string when none has been saved; callers check for the empty string before parsing.
     */
    private String getFechas() {
        SharedPreferences prefs = getActivity().getSharedPreferences("settup", Context.MODE_PRIVATE);
        return prefs.getString("fechas", "");
    }

    /**
     * commit writes synchronously, so a getFechas call that follows sees the new text.
     */
    private void setFechas(String text) {
        SharedPreferences prefs = getActivity().getSharedPreferences("settup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fechas", text);
        editor.commit();
    }


    /**
     * Clears programaG before reloading so that rows, holidays and week columns are not added a
     * second time.
     */
    public void reiniciaGantt() {

        programaG.limpia();
        cargaDatosVisible();

    }


    /**
     * Public way for the host to show the placeholder in place of the chart.
     */
    public void novisible(){

        changeEmpty(false);

    }

    /**
     * true shows the chart and hides the placeholder, false does the reverse; each call leaves
     * exactly one of the two visible.
     */
    private void changeEmpty(boolean show) {
        if (show) {
            sincalculo.setVisibility(View.GONE);
            programaG.setVisibility(View.VISIBLE);
        } else {
            sincalculo.setVisibility(View.VISIBLE);
            programaG.setVisibility(View.GONE);
        }
    }

}
