/*
 * Shows one activity of a Gantt schedule and keeps its start date, end date, duration in working
 * days and daily output consistent with each other. onViewCreated loads the holidays, the working
 * weekdays, the project bounds and the stored dates through getFile, fills the description and
 * cost fields, and wires the inputs. Each date picker, the duration field, the output field and
 * the crew spinner changes one value. Then getDuracion (counting forward from t1) or
 * getDuracionXfecha (counting from t1 to t2) recomputes the rest on a background thread and posts
 * the results to the UI. Those threads share t1, t2, duracionDiasHabiles, rendimientoXdia,
 * cantidad, diasNLab and the holiday lists with the listeners. Guardar stores the dates, the
 * responsible person and the notes, and returns a summary to the host, which must be a
 * gantt_infoActividad.
 */
package com.tallerex.architecture;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_gantt_general extends Fragment {


    /**
     * IdPartida and IdCodigo identify the activity for every getFile call. ResponsableJson and
     * NotasJson hold the text that Guardar writes back.
     */
    private String IdPartida, IdCodigo, ResponsableJson, NotasJson;
    private EditText fechaI,fechaF, campoDuracion, campoRendimientoD, campoRendimiento2;
    /**
     * duracionDiasHabiles is the duration counted in working days only, starting at 1. indexBarra
     * is only passed back in the result intent.
     */
    private int duracionDiasHabiles = 1, indexBarra;
    /**
     * t1 and t2 are the activity's start and end. tO1 and tO2 are the project start and end, used
     * only as bounds for the date pickers.
     */
    private Calendar t1, t2, tO1, tO2;
    private SimpleDateFormat formatoFecha;
    private NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
    private NumberFormat numberFormat2 = new DecimalFormat("0.00");
    /**
     * rendimientoXdia is the output per working day. cantidad is the activity quantity that is
     * divided by it or by the duration.
     */
    private double rendimientoXdia,cantidad;
    getFile GetFile;
    /**
     * Indexed Monday=0 through Sunday=6 by the switches in the counting loops. A day is counted
     * only where its entry is true and it is not a holiday.
     */
    private boolean[] diasNLab;
    private List<Calendar> diasNoLaborables = new ArrayList<>();
    private List<Boolean> todosaños = new ArrayList<>();
    /**
     * buttonRen2Aplic enables the aplicarR2 button only while a real crew entry is selected.
     * verificaFecha lets each opening of a picker apply at most one chosen date.
     */
    private boolean buttonRen2Aplic, verificaFecha;
    private String descripcionG = "", unidadG = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the gantt_general layout
        return inflater.inflate(R.layout.gantt_general, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Each cast assumes the host activity is gantt_infoActividad; any other host throws
        // ClassCastException here.
        IdCodigo = ((gantt_infoActividad)getActivity()).getIdCodigo();
        IdPartida = ((gantt_infoActividad)getActivity()).getIdPartida();
        indexBarra = ((gantt_infoActividad)getActivity()).getIdIndex();

        GetFile = new getFile(getActivity(), false);
        List<String> listaCuadrilla = new ArrayList<>();
        List<Double> listaRendimiento = new ArrayList<>();
        // Tablets show the month name; phones show the numeric form. Guardar uses its own numeric
        // format regardless.
        if(getResources().getBoolean(R.bool.isTablet)){
            formatoFecha = new SimpleDateFormat("dd / MMMM / yyyy");
        }else{
            formatoFecha = new SimpleDateFormat("dd/MM/yyyy");
        }
        // Index 0 is a placeholder with output 0.0, so spinner positions match indexes in
        // listaRendimiento and position 0 means no crew chosen.
        listaCuadrilla.add(getString(R.string.cuadrillaTipo));
        listaRendimiento.add(0.0);
        Spinner spOpciones =  view.findViewById(R.id.rendspinner);
        campoRendimiento2 = view.findViewById(R.id.camporendimiento2);
        fechaI = view.findViewById(R.id.campo_fechainicio);
        fechaF =  view.findViewById(R.id.campofechafinal);
        final EditText responsable = view.findViewById(R.id.camporesponsable);
        TextView tDescrip = view.findViewById(R.id.campo_descripcion);
        TextView tUnidad = view.findViewById(R.id.campounidad);
        TextView tCantidad = view.findViewById(R.id.campo_cantidad);
        TextView tCosto = view.findViewById(R.id.campoCosto);
        TextView tImporte = view.findViewById(R.id.campo_importe);
        campoDuracion = view.findViewById(R.id.campoduracion);
        campoRendimientoD = view.findViewById(R.id.camporendimiento);
        TextView aplicarD = view.findViewById(R.id.aplicarDur);
        TextView aplicarR = view.findViewById(R.id.aplicarRen);
        final TextView aplicarR2 = view.findViewById(R.id.aplicarRend2);
        LinearLayout mostrarRendimiento = view.findViewById(R.id.rendimientoxManoO);

        // Each holiday value holds "fecha" as day/month/year text and a "repetir" flag. The three
        // parts are passed in that order.
        JSONObject jsonFestivo = GetFile.getDiaFestivo();
        if (jsonFestivo != null) {
            try {
                for (String currentKey : iterate(jsonFestivo.keys())) {
                    JSONObject jsonfecha = jsonFestivo.getJSONObject(currentKey);
                    boolean repetir = jsonfecha.getBoolean("repetir");
                    String[] nFecha = jsonfecha.getString("fecha").split("/");
                    diaNoLabolabres(Integer.parseInt(nFecha[0]), Integer.parseInt(nFecha[1]), Integer.parseInt(nFecha[2]), repetir);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Must run before any counting thread starts, because both loops read diasNLab.
        diasNoLaborables(GetFile.getSemana());

        t1= GregorianCalendar.getInstance();
        t2=GregorianCalendar.getInstance();
        tO1 = GregorianCalendar.getInstance();
        tO2 = GregorianCalendar.getInstance();
        // The project bounds are copied into fresh calendars, so later changes to t1 or t2 never
        // move them.
        tO1.setTimeInMillis(GetFile.getInicioObra().getTimeInMillis());
        tO2.setTimeInMillis(GetFile.getTerminoObra().getTimeInMillis());
        // When dates are stored they are shown as is. Otherwise both dates start at the project
        // start, so the final getDuracionXfecha counts just that one day.
        JSONObject cuadrillaInfo = GetFile.getFechaRutaCritica(IdPartida, IdCodigo);
        if (cuadrillaInfo != null) {
            try {
                // If either date key is missing, the JSONException skips the rest of this block,
                // and t1 and t2 keep the current time from getInstance.
                Long fInicial = cuadrillaInfo.getLong("fechaInicio"), fFinal=cuadrillaInfo.getLong("fechaFinal");
                    if (cuadrillaInfo.has("responsable")) {
                        ResponsableJson = cuadrillaInfo.getString("responsable");
                    }else {
                        ResponsableJson = "";
                    }
                    if (cuadrillaInfo.has("notas")) {
                        NotasJson = cuadrillaInfo.getString("notas");
                    }else {
                        NotasJson = "";
                    }
                ((gantt_infoActividad)getActivity()).setNotas(NotasJson);
                t1.setTimeInMillis(fInicial);
                t2.setTimeInMillis(fFinal);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            fechaI.setText(formatoFecha.format(t1.getTime()));
            fechaF.setText(formatoFecha.format(t2.getTime()));
            responsable.setText(ResponsableJson);
        } else {
            t1.setTimeInMillis(GetFile.getInicioObra().getTimeInMillis());
            t2.setTimeInMillis(GetFile.getInicioObra().getTimeInMillis());
            fechaI.setText(formatoFecha.format(t1.getTime()));
            fechaF.setText(formatoFecha.format(t2.getTime()));
        }
        //datos de la partida seleccionada
        double costoCodigo=0;
        try {
            JSONObject jsonCodigoH = GetFile.getCodigo(IdCodigo);
            descripcionG = jsonCodigoH.getString("descripcion");
            unidadG = jsonCodigoH.getString("unidad");
            costoCodigo = jsonCodigoH.getDouble("costo");
            JSONArray arraymatriz=jsonCodigoH.getJSONArray("matriz");
            for(int y=0; y< arraymatriz.length(); y++){
                JSONObject insumoxmatriz=arraymatriz.getJSONObject(y);
                // This local cantidad shadows the field. It is the per-unit quantity of one input
                // from the code's matrix.
                Double cantidad = insumoxmatriz.getDouble("cantidad");
                String codigo = insumoxmatriz.getString("codigo");
                // When the "/" entry is "*", the quantity is inverted, e.g. 4 becomes 0.25. That
                // value is what the spinner later multiplies by the crew count.
                if (insumoxmatriz.getString("/").equals("*")) {
                    cantidad = 1 / cantidad;
                }
                JSONObject jsoninsumo = GetFile.getCodigo(codigo);
                String descripcion_insumo = jsoninsumo.getString("descripcion");
                int tipo= jsoninsumo.getInt("tipo");
                // Only inputs of tipo 2 become spinner choices. Their quantities stay at the same
                // index in listaRendimiento so both lists line up.
                if(tipo==2) {
                    listaCuadrilla.add(descripcion_insumo);
                    listaRendimiento.add(cantidad);
                }
            }
            // If any JSON lookup above throws, this line is skipped, and the field cantidad stays
            // 0 for display and every later division.
            cantidad=GetFile.getCantidadPartidaCodigo(IdPartida, IdCodigo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the placeholder remains, so the crew-based output section is hidden.
        if(listaCuadrilla.size()==1){
            mostrarRendimiento.setVisibility(View.GONE);
        }
        tDescrip.setText(descripcionG);
        tUnidad.setText(unidadG);
        tCantidad.setText(numberFormat2.format(cantidad));
        tCosto.setText(numberFormat.format(costoCodigo));
        // The amount is cost times quantity, e.g. 120.00 × 2.5 = 300.00, shown in currency format.
        tImporte.setText(numberFormat.format(costoCodigo*cantidad));
        // The new start must lie within the project bounds. getDuracion(true) then keeps the
        // duration, moves the end date and rewrites the output field.
        fechaI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ocultarTeclado();
                verificaFecha=true;
                DatePickerFragment date = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        if(verificaFecha){
                            verificaFecha=false;
                            Calendar fecha = GregorianCalendar.getInstance();
                            fecha.set(year, month, day);
                            fecha.set(Calendar.HOUR_OF_DAY, 0);
                            fecha.set(Calendar.MINUTE,0);
                            fecha.set(Calendar.SECOND,0);
                            fecha.set(Calendar.MILLISECOND,0);
                            // daysBetween truncates toward zero, so a date less than one full day
                            // before tO1 still yields 0 and passes this check; the same holds for
                            // the tO2 check.
                            if(daysBetween(tO1, fecha)>=0) {
                                if(daysBetween(tO2, fecha)<=0) {
                                    t1.set(year, month, day);
                                    t1.set(Calendar.HOUR_OF_DAY, 0);
                                    t1.set(Calendar.MINUTE,0);
                                    t1.set(Calendar.SECOND,0);
                                    t1.set(Calendar.MILLISECOND,0);
                                    fechaI.setText(formatoFecha.format(t1.getTime()));
                                    getDuracion(true);
                                }else{
                                    Toast.makeText(getActivity(), getString(R.string.f1),  Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(getActivity(),getString(R.string.f2),  Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                });
                // The picker opens on the current start date.
                date.setDateT(t1);
                date.show(getActivity().getFragmentManager(), "datePicker");
            }
        });
        // The new end must not be after the project end or before t1. getDuracionXfecha then
        // derives the duration from the two dates.
        fechaF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ocultarTeclado();
                verificaFecha=true;
                DatePickerFragment date = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        if(verificaFecha) {
                            verificaFecha=false;
                            Calendar fecha = GregorianCalendar.getInstance();
                            fecha.set(year, month, day);
                            fecha.set(Calendar.HOUR_OF_DAY, 0);
                            fecha.set(Calendar.MINUTE, 0);
                            fecha.set(Calendar.SECOND, 0);
                            fecha.set(Calendar.MILLISECOND, 0);

                            if (daysBetween(fecha, tO2) >= 0) {
                                if (daysBetween(t1, fecha) >= 0) {
                                    t2.set(year, month, day);
                                    t2.set(Calendar.HOUR_OF_DAY, 0);
                                    t2.set(Calendar.MINUTE,0);
                                    t2.set(Calendar.SECOND,0);
                                    t2.set(Calendar.MILLISECOND,0);
                                    fechaF.setText(formatoFecha.format(t2.getTime()));
                                    getDuracionXfecha();
                                }else{
                                    Toast.makeText(getActivity(), getString(R.string.f3),  Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(getActivity(),getString(R.string.f4),  Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                });
                date.setDateT(t2);
                date.show(getActivity().getFragmentManager(), "datePicker");
            }
        });

        // Choosing crew entry p sets output = crew count × listaRendimiento[p] and duration =
        // ceil(cantidad / output). For example, 2 crews × 0.25 = 0.5 per day, so a quantity of 10
        // takes 20 days.
        final CustomAdapter_spinner customAdapter = new CustomAdapter_spinner(getContext(),listaCuadrilla,listaRendimiento);
        spOpciones.setAdapter(customAdapter);
        spOpciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
                if(position!=0){
                    // An empty crew count is treated as one crew.
                    if(campoRendimiento2.getText().toString().equals("")){
                        campoRendimiento2.setText("1");
                    }
                    try {
                        int numMano=Integer.parseInt(campoRendimiento2.getText().toString());

                        rendimientoXdia=numMano*(double) listaRendimiento.get(position);
                        try {
                            if(rendimientoXdia!=0) {
                            double divi = cantidad / rendimientoXdia;
                            // Rounded up to whole days: 10 / 3 = 3.33 gives 4.
                            duracionDiasHabiles = Double.valueOf(Math.ceil(divi)).intValue();
                            campoRendimientoD.setText(numberFormat2.format(numMano*(double) listaRendimiento.get(position)));
                            // false keeps the crew-derived output in the field. rendimientoXdia
                            // itself is still reset to cantidad / days inside getDuracion, e.g. 10
                            // / 4 = 2.5 while the field shows 3.00.
                            getDuracion(false);
                            }
                        }catch (Exception r){ }
                    }catch (Exception e){ }
                    aplicarR2.setBackgroundResource(R.drawable.border_corner);
                    buttonRen2Aplic=true;
                } else{
                    // Position 0 greys out aplicarR2 and blocks its click through buttonRen2Aplic.
                    aplicarR2.setBackgroundResource(R.drawable.border_corner2);
                    buttonRen2Aplic=false;
                }

            }
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        aplicarD.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Only whole days above 0 are accepted; any other text shows the validation toast.
                    int duracion = Integer.parseInt(campoDuracion.getText().toString());
                    if (duracion <= 0) throw new NumberFormatException();
                    duracionDiasHabiles = duracion;
                    getDuracion(true);
                } catch (Exception erro){
                    Toast.makeText(getActivity(),getString(R.string.valorval),  Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Turns a typed daily output into a duration of ceil(cantidad / output) days, while the
        // output field keeps the typed text.
        aplicarR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // A comma is accepted as the decimal separator, so "2,5" parses as 2.5.
                    rendimientoXdia=Double.parseDouble(campoRendimientoD.getText().toString().replace(",","."));
                } catch (NumberFormatException e) {
                    // After this toast, execution continues below with whatever rendimientoXdia
                    // held before.
                    Toast.makeText(getActivity(),getString(R.string.valorval),  Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                // Zero output would make the division meaningless, so it is rejected with the same
                // toast.
                if(rendimientoXdia!=0) {
                    double divi = cantidad / rendimientoXdia;
                    duracionDiasHabiles = Double.valueOf(Math.ceil(divi)).intValue();
                    getDuracion(false);
                }else{
                    Toast.makeText(getActivity(),getString(R.string.valorval),  Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Repeats the spinner's calculation with the crew count currently typed, so changing the
        // count takes effect without reselecting the entry.
        aplicarR2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                if(buttonRen2Aplic) {
                    try {
                        int posicion = spOpciones.getSelectedItemPosition();
                    int numMano;
                    if (posicion != 0) {
                            // An unparsable count jumps to the outer catch and shows the
                            // validation toast.
                            numMano = Integer.parseInt(campoRendimiento2.getText().toString());
                            rendimientoXdia = numMano * (double) listaRendimiento.get(posicion);
                        try {
                            if(rendimientoXdia!=0) {
                                double divi = cantidad / rendimientoXdia;
                                duracionDiasHabiles = Double.valueOf(Math.ceil(divi)).intValue();
                                getDuracion(false);
                                campoRendimientoD.setText(numberFormat2.format(numMano * (double) listaRendimiento.get(posicion)));
                        }
                        } catch (Exception erro) {
                            Toast.makeText(getActivity(), getString(R.string.valorval), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception exception) {
                        Toast.makeText(getActivity(), getString(R.string.valorval), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Kept current on every keystroke because Guardar reads the field value, not the EditText.
        responsable.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ResponsableJson = responsable.getText().toString();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Fills the duration and output fields from the loaded dates before the user edits
        // anything.
        getDuracionXfecha();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Hides the soft keyboard for whichever view has focus. With no focused view, nothing is done.
     */
    private void ocultarTeclado(){
        View view = this.getActivity().getCurrentFocus();
        if(view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Adds each calendar's DST offset so that a span across a daylight-saving change still counts
     * whole days. toDays truncates, e.g. 47 hours gives 1, and the result is negative when two
     * precedes one.
     */
    private static long daysBetween(Calendar one, Calendar two) {
        long diffMillis = (two.getTimeInMillis()+two.get(Calendar.DST_OFFSET))-(one.getTimeInMillis()+one.get(Calendar.DST_OFFSET));
        return TimeUnit.MILLISECONDS.toDays(diffMillis);
    }
    /**
     * Walks forward from t1 one day at a time, counting days whose weekday flag is true and that
     * are not holidays. The day on which the count reaches duracionDiasHabiles becomes t2.
     * Example: start Friday, Monday–Friday working, 3 days gives Fri(1), Sat, Sun, Mon(2), Tue(3),
     * so t2 is Tuesday. editTextRen decides whether the output field is rewritten.
     */
    private void getDuracion(final boolean editTextRen) {
        // Runs off the UI thread and writes the shared t2 and rendimientoXdia. Views are touched
        // only inside runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                Calendar t3 = GregorianCalendar.getInstance();
                t3.setTimeInMillis(t1.getTimeInMillis());
                int conteo=0;
                boolean sigue=true;
                // The loop ends once conteo reaches duracionDiasHabiles; a duration below 1 ends it
                // on the first day.
                while (sigue){
                    // Calendar's Sunday maps to index 6 and Monday to index 0, matching the order
                    // copied in diasNoLaborables.
                    switch (t3.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY:
                            if(diasNLab[6] && !VerifDíaFest(t3)){ conteo+=1; }
                            break;
                        case Calendar.MONDAY:
                            if(diasNLab[0] && !VerifDíaFest(t3)){ conteo+=1; }
                            break;
                        case Calendar.TUESDAY:
                            if(diasNLab[1] && !VerifDíaFest(t3)){ conteo+=1; }
                            break;
                        case Calendar.WEDNESDAY:
                            if(diasNLab[2] && !VerifDíaFest(t3)){ conteo+=1; }
                            break;
                        case Calendar.THURSDAY:
                            if(diasNLab[3] && !VerifDíaFest(t3)){ conteo+=1; }
                            break;
                        case Calendar.FRIDAY:
                            if(diasNLab[4] && !VerifDíaFest(t3)){ conteo+=1; }
                            break;
                        case Calendar.SATURDAY:
                            if(diasNLab[5] && !VerifDíaFest(t3)){ conteo+=1; }
                            break;
                    }       if(conteo>=duracionDiasHabiles){
                                sigue=false;
                                t2.setTimeInMillis(t3.getTimeInMillis());
                        // Output is recomputed from the final duration, e.g. 10 / 4 days = 2.5 per
                        // day.
                        rendimientoXdia=cantidad/(double)duracionDiasHabiles;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(editTextRen){
                                    campoRendimientoD.setText(numberFormat2.format(rendimientoXdia));
                                }
                                fechaF.setText(formatoFecha.format(t2.getTime()));
                                campoDuracion.setText(""+duracionDiasHabiles);
                            } });
                    }
                    // The step happens after the check, so t1 itself is the first day tested.
                    t3.add(Calendar.DAY_OF_MONTH, 1);
                }

            }
        }).start();
    }

    /**
     * Counts the working days from t1 through t2 inclusive and stores the count as the duration.
     * conteoDias starts at the whole days between them and drops by one per step, so it reaches 0
     * exactly on t2. Example: Monday to Friday with Monday–Friday working gives conteoDias 4, five
     * iterations and a duration of 5.
     */
    private void getDuracionXfecha() {
        new Thread(new Runnable() {
            public void run() {
                Calendar t5 = GregorianCalendar.getInstance();
                t5.setTimeInMillis(t1.getTimeInMillis());
                Calendar t6 = GregorianCalendar.getInstance();
                t6.setTimeInMillis(t2.getTimeInMillis());
                Calendar t7 = GregorianCalendar.getInstance();
                t7.setTimeInMillis(t1.getTimeInMillis());
                int conteoDias=(int) daysBetween(t5, t6), conteo=0;
                boolean sigue=true;
                while (sigue){
                    switch (t7.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY:
                            if(diasNLab[6] && !VerifDíaFest(t7)){ conteo+=1; }
                            break;
                        case Calendar.MONDAY:
                            if(diasNLab[0] && !VerifDíaFest(t7)){ conteo+=1; }
                            break;
                        case Calendar.TUESDAY:
                            if(diasNLab[1] && !VerifDíaFest(t7)){ conteo+=1; }
                            break;
                        case Calendar.WEDNESDAY:
                            if(diasNLab[2] && !VerifDíaFest(t7)){ conteo+=1; }
                            break;
                        case Calendar.THURSDAY:
                            if(diasNLab[3] && !VerifDíaFest(t7)){ conteo+=1; }
                            break;
                        case Calendar.FRIDAY:
                            if(diasNLab[4] && !VerifDíaFest(t7)){ conteo+=1; }
                            break;
                        case Calendar.SATURDAY:
                            if(diasNLab[5] && !VerifDíaFest(t7)){ conteo+=1; }
                            break;
                    }
                                if(conteoDias==0) {
                                    sigue = false;
                                    duracionDiasHabiles=conteo;
                                    // The output follows from the new duration, e.g. a quantity of
                                    // 10 over 5 days gives 2.00.
                                    rendimientoXdia=cantidad/(double)duracionDiasHabiles;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            campoDuracion.setText("" + duracionDiasHabiles);
                                            campoRendimientoD.setText(numberFormat2.format(rendimientoXdia));
                                        } });
                                }
                    conteoDias--;
                    t7.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }).start();
    }

    /**
     * Copies the seven weekday flags returned by getSemana, Monday first, into a new array.
     */
    private void diasNoLaborables(boolean semana[]){
        diasNLab = new boolean[7];
        diasNLab[0]=semana[0];
        diasNLab[1]=semana[1];
        diasNLab[2]=semana[2];
        diasNLab[3]=semana[3];
        diasNLab[4]=semana[4];
        diasNLab[5]=semana[5];
        diasNLab[6]=semana[6];
    }
    private void diaNoLabolabres(int dia, int mes, int year,boolean todosAños){
        Calendar fechaManual = GregorianCalendar.getInstance();
        // The stored month is 1-based, while Calendar months start at 0. The time of day stays at
        // the current time, since only year, month and day are compared later.
        fechaManual.set(year, mes-1,dia);
        diasNoLaborables.add(fechaManual);
        todosaños.add(todosAños);
    }

    /**
     * A repeating holiday matches on month and day in any year; a one-off holiday must also match
     * the year. The first match ends the search, and an empty list yields false.
     */
    private boolean VerifDíaFest(Calendar dia){
        boolean esFestivo = false;
        if(diasNoLaborables.size()>0) {
            for (int x=0; x<diasNoLaborables.size(); x++){
                if (todosaños.get(x)) {
                    if (dia.get(Calendar.MONTH) == diasNoLaborables.get(x).get(Calendar.MONTH) && dia.get(Calendar.DAY_OF_MONTH) == diasNoLaborables.get(x).get(Calendar.DAY_OF_MONTH)){
                        esFestivo = true;
                        break;
                    }
                } else {
                    if (dia.get(Calendar.YEAR) == diasNoLaborables.get(x).get(Calendar.YEAR) && dia.get(Calendar.MONTH) == diasNoLaborables.get(x).get(Calendar.MONTH) && dia.get(Calendar.DAY_OF_MONTH) == diasNoLaborables.get(x).get(Calendar.DAY_OF_MONTH)){
                        esFestivo = true;
                        break;
                    }
                }
            }
        } else {
            esFestivo = false;
        }
        return esFestivo;
    }
    /**
     * Saves the dates, responsible person and notes, then returns them to the caller and closes
     * the activity. A failed save shows a toast and keeps the screen open.
     */
    public void Guardar(){
        try {
            // Notes come from the host activity, the same place onViewCreated stored them with
            // setNotas.
            NotasJson = ((gantt_infoActividad)getActivity()).getNotas();
            GetFile.setFechaRutaCritica(IdPartida, IdCodigo, t1.getTimeInMillis(), t2.getTimeInMillis(), ResponsableJson, NotasJson);
            }catch (Exception erro) {
            Toast.makeText(getActivity(), getString(R.string.erroguardar), Toast.LENGTH_SHORT).show();
            return;
        }

        // The result always uses numeric dd/MM/yyyy, whatever format was shown on screen.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Intent datos = new Intent();
        datos.putExtra("IdPartida", IdPartida);
        datos.putExtra("IdCodigo", IdCodigo);
        datos.putExtra("index", indexBarra);
        datos.putExtra("descripcion", descripcionG);
        datos.putExtra("finicio", sdf.format(t1.getTime()));
        datos.putExtra("fFinal", sdf.format(t2.getTime()));
        // The "rendimiento" extra carries the activity quantity cantidad, not rendimientoXdia.
        datos.putExtra("rendimiento", cantidad);
        datos.putExtra("unidad", unidadG);
        getActivity().setResult(Activity.RESULT_OK, datos);
        getActivity().finish();
    }

    /**
     * Wraps an Iterator so a for-each loop can walk JSONObject.keys(). Every call to iterator()
     * returns the same instance, so the result can be walked only once.
     */
    private <T> Iterable<T> iterate(final Iterator<T> i)
    {
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return i;
            }};
    }



}
