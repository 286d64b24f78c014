/*
 * Builds the composition table of one catalogue item, whose code arrives in the "codigo" argument,
 * by adding existing items found through a search, adding newly created items, and editing or
 * removing rows. Each row change is applied twice: to the TablaControl view and to the parallel
 * TablaData array of {cantidad, codigo, "/"} objects. Row edits and deletions also hand TablaData
 * to the host new_insumo activity through setDataTabla. The floating button writes TablaData into
 * the item's "matriz" through GetData.setMatrizCodigo and pops the back stack. Creating a crew or
 * basic item opens a nested instance of this fragment so that the new item gets its own table.
 */
package com.tallerex.architecture;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects to be hosted by a new_insumo activity, because several methods cast getActivity() to it,
 * and to receive a "codigo" string in its arguments.
 */
public class Fragment_new_03_basicos extends Fragment {

    /**
     * Data access for catalogue records, keyed by item code; created in onViewCreated, so no
     * method may use it before then.
     */
    getData GetData;
    /**
     * Code of the item whose table is being edited here; guardaMatriz saves TablaData under this
     * code.
     */
    String CodigoGlobal;

    /**
     * On-screen table whose row order must match TablaData; EditFilaTabla maps row index indexx to
     * TablaData index indexx - 1.
     */
    TablaControl tablacontrol;

    /**
     * Backs the search result list with DatListviewB as its live data, so every change to that
     * list needs notifyDataSetChanged.
     */
    ArrayAdapter<String> adapter;

    /**
     * One JSON object per table row, in row order, with the raw quantity, the item code and the
     * operator "*" or "/"; starts empty for each fragment instance.
     */
    JSONArray TablaData;

    FloatingActionButton fab;
    SearchView search;
    LinearLayout searchPage;
    /**
     * Display text of each search result, kept index-aligned with DatListviewBCodi.
     */
    ArrayList<String> DatListviewB;
    /**
     * Item code for each search result row; an empty string marks the "no results" placeholder row
     * added by BuscaAsynTask.onPostExecute.
     */
    ArrayList<String> DatListviewBCodi;
    /**
     * Progress indicator shown while a search runs and hidden when it finishes or the query
     * becomes too short.
     */
    ProgressBar pB;

    /**
     * Latest search task; kept so that a new keystroke can cancel the previous search before
     * starting another.
     */
    BuscaAsynTask tareaB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_03_basicos, container, false);
    }

    /**
     * Wires the whole screen. The listeners registered early in this method use fields such as
     * DatListviewB, adapter, pB and fab that are assigned further down, which works only because
     * those listeners fire on user input after this method has returned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        tablacontrol = (TablaControl) view.findViewById(R.id.CtlTabla);
        GetData = new getData(getActivity());

        // Throws if the fragment was created without arguments; both the host and
        // cambiarfragmentBasicos pass a bundle holding "codigo".
        CodigoGlobal = getArguments().getString("codigo");

        // Record of the item being composed. If either key is missing, the exception is only
        // logged and the title and concept fall back to empty strings.
        JSONObject FilaData = GetData.getCodigo(CodigoGlobal);

        String unidad = "";
        String concepto = "";

        try {
            unidad = FilaData.getString("unidad");
            concepto = FilaData.getString("descripcion");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Title reads as "1 <unit>:", e.g. "1 M3:", so the rows below read as the quantities
        // needed for one unit of this item.
        this.getActivity().setTitle("1 " + unidad + ":");
        tablacontrol.setConcepto(concepto);

        // Each fragment instance starts with an empty table; rows loaded earlier are not read back
        // here.
        TablaData = new JSONArray();

        // Only a short tap on a row does anything: it opens the edit dialog for that row's index
        // and code. Taps on the quantity and long presses are ignored.
        tablacontrol.setonClickTablaListener(new onClickTablaListener() {
            @Override
            public void onClickFila(int puntero, double cantidad, String unidad, String concepto, double costo, double importe, String codigo) {
                EditFilaTabla(puntero, codigo);
            }

            @Override
            public void onClickCantidad(int puntero, double cantidad, String unidad, String concepto, double costo, double importe, String codigo) {

            }

            @Override
            public void onClickLongFila(int puntero, double cantidad, String unidad, String concepto, double costo, double importe, String codigo) {

            }
        });

        // The search page is hidden until "add existing" is tapped. While it is visible the save
        // button is hidden, and closing the search view swaps them back.
        search = (SearchView) view.findViewById(R.id.search);
        LinearLayout addExistenteButton = (LinearLayout) view.findViewById(R.id.addExistenteButton);
        searchPage = (LinearLayout) view.findViewById(R.id.search_Page);

        addExistenteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPage.setVisibility(View.VISIBLE);
                search.setIconified(false);
                fab.setVisibility(View.GONE);
            }
        });

        LinearLayout addNuevoButton = (LinearLayout) view.findViewById(R.id.addNuevoButton);
        addNuevoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogNewInsumo();
            }
        });

        search.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchPage.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);
                return false;
            }
        });
        // Submitting the query does nothing extra; searching happens on every text change.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                try {
                    // Queries shorter than two characters do not search. They cancel a running
                    // one, clear the results and hide the progress bar.
                    if (newText.length() > 1) {
                        // A still-running search is cancelled so that its late rows cannot mix
                        // with the new query's rows; onProgressUpdate drops rows from a cancelled
                        // task.
                        if (tareaB != null) {
                            if (tareaB.getStatus() == AsyncTask.Status.RUNNING) {
                                tareaB.cancel(true);
                            }
                        }

                        tareaB = new BuscaAsynTask();
                        tareaB.execute(newText);

                    } else {
                        // Also reached when the query is cleared through setQuery("", true) after
                        // an item is added, which empties the result list.
                        if (tareaB != null) tareaB.cancel(true);
                        DatListviewB.clear();
                        DatListviewBCodi.clear();
                        adapter.notifyDataSetChanged();

                        if (pB.isShown()) {
                            pB.setVisibility(View.GONE);
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        // Created before the adapter on the next lines, which wraps this same list instance;
        // replacing the list later would break that link.
        DatListviewB = new ArrayList<>();
        DatListviewBCodi = new ArrayList<>();

        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, DatListviewB);
        final ListView resultados = (ListView) view.findViewById(R.id.resultados);
        resultados.setAdapter(adapter);
        resultados.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The placeholder row has an empty code, so tapping it only shows a toast instead
                // of opening the add dialog.
                if (DatListviewBCodi.get(position).equals("")) {
                    Toast.makeText(getActivity(), "No se han encontrado resultados para tu búsqueda", Toast.LENGTH_SHORT).show();
                } else {
                    String codigo = DatListviewBCodi.get(position);
                    alertDialogAdd(codigo);
                }
            }
        });

        pB = (ProgressBar) view.findViewById(R.id.progressBar_busquedaR);
        fab = (FloatingActionButton) view.findViewById(R.id.addBasicos);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saving an empty table is refused with an error dialog; otherwise guardaMatriz
                // persists TablaData and leaves the screen.
                if (tablacontrol.size() != 0) {
                    guardaMatriz();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
                            .setMessage("La matriz está vacia...")
                            .setPositiveButton("OK", null)
                            .show();


                }
            }
        });

        ((new_insumo)getActivity()).setIconAtras(false);
    }

    /**
     * Locks the screen to its current orientation each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Adapts a one-shot Iterator, such as JSONObject.keys(), to an Iterable so that it can drive a
     * for-each loop; the result can be iterated only once.
     */
    private <T> Iterable<T> iterate(final Iterator<T>  i) {
        return new Iterable<T>() {
            public Iterator<T> iterator() { return i; }
        };
    }

    /**
     * Shows the record of an existing item with an editable quantity and, on "Añadir", appends it
     * as a new row unless its code is already in the table. A JSONException while reading the
     * record is only logged, and no dialog appears.
     */
    private void alertDialogAdd(final String codigoT){

        try {

            JSONObject FilaData = GetData.getCodigo(codigoT);

            final String unidad = FilaData.getString("unidad");
            final String descripcion = FilaData.getString("descripcion");
            final int tipoI = FilaData.getInt("tipo");
            final double costoB = FilaData.getDouble("costo");
            // The "%" flag of the record decides the layout: value 1 hides the multiply/divide
            // selector together with the cost and amount fields.
            final int basico = FilaData.getInt("%");

            // Maps the stored type 1 to 4 to a title label; any other value leaves the title as
            // just "Tipo: ".
            String tipo = "Tipo: ";
            switch (tipoI){
                case 1: tipo += "Material"; break;
                case 2: tipo += "Mano de Obra"; break;
                case 3: tipo += "Equipo y Herramienta"; break;
                case 4: tipo += "Basico"; break;
            }

            AlertDialog.Builder AlertAddInsumo = new AlertDialog.Builder(getActivity());
            AlertAddInsumo.setTitle(tipo);

            View document;

            document = LayoutInflater.from(getActivity()).inflate(R.layout.alert_addmat,null);

            final EditText concepto = (EditText) document.findViewById(R.id.insumo_alert_concepto);
            final EditText unidad_campo = (EditText) document.findViewById(R.id.insumo_alert_unidad);
            final EditText cantidad = (EditText)  document.findViewById(R.id.insumo_alert_cantidad);
            final EditText costo = (EditText) document.findViewById(R.id.insumo_alert_costo);
            final EditText importe = (EditText) document.findViewById(R.id.insumo_alert_importe);
            final Spinner multD = (Spinner) document.findViewById(R.id.por_mul);

            NumberFormat n = NumberFormat.getCurrencyInstance();
            final String costoTf = n.format(costoB);
            final double costo_ = costoB;
            String importeT = n.format(0.0);

            if (basico == 1) {
                TextInputLayout textcosto = (TextInputLayout) document.findViewById(R.id.textcosto);
                TextInputLayout textimporte = (TextInputLayout) document.findViewById(R.id.textimporte);
                multD.setVisibility(View.GONE);
                textcosto.setVisibility(View.GONE);
                textimporte.setVisibility(View.GONE);
            }

            concepto.setText(descripcion);
            unidad_campo.setText(unidad);
            costo.setText(costoTf);
            importe.setText(importeT);

            // Recomputes the amount shown in the dialog whenever the multiply/divide choice
            // changes; the stored row is computed separately when the button is pressed.
            multD.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        importe.setText(cambiaImporte(cantidad.getText().toString(), costo_, multD));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Live amount preview, e.g. a cost of 50 and quantity 3 under multiply shows 150 in
            // the device's currency format.
            cantidad.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    importe.setText(cambiaImporte(cantidad.getText().toString(), costo_, multD));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            AlertAddInsumo.setView(document);
            // Runs after the dialog is already dismissing; invalid input cannot keep it open, it
            // only makes the press do nothing.
            AlertAddInsumo.setPositiveButton("Añadir", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {

                        // A non-numeric or empty quantity throws here and is caught below, so
                        // nothing is added; a quantity of 0 is silently ignored by the check that
                        // follows.
                        double a = Double.parseDouble(cantidad.getText().toString());
                        if (a != 0) {
                            int por = multD.getSelectedItemPosition();

                            // Coefficient placed in the table: selector position 0 uses the
                            // quantity as is, any other position its reciprocal, e.g. 4 under
                            // divide gives 0.25.
                            double co = 0.0;
                            if (por == 0) { co = a * 1.0; }
                            else {co = 1.0/a;}

                            // Linear scan of the table codes; a code may appear at most once per
                            // table.
                            boolean existe = false;
                            for (int i=0; i<tablacontrol.size(); i++){
                                if (codigoT.equals(tablacontrol.getCodigo(i))) { existe = true; break; }
                            }

                            // A duplicate only shows the error dialog, but the search is still
                            // cleared and closed below.
                            if (existe) {
                                existeCodigoTabla();
                            } else {

                                // Rounds to four decimals through the locale's formatter. The
                                // comma-to-dot replace makes the text parseable on locales that
                                // use a decimal comma, e.g. 1/3 gives "0,3333" and then 0.3333.
                                DecimalFormat df = new DecimalFormat(("0.0000"));
                                String cadena_co = df.format(co);
                                double co_rondeado = Double.parseDouble(cadena_co.replace(",", "."));
                                tablacontrol.addFila(co_rondeado, unidad, descripcion, costo_, codigoT);
                                // TablaData keeps the rounded quantity as typed, not the
                                // coefficient, and "/" records the operator, e.g. typed 4 under
                                // divide stores cantidad 4.0 with "/" while the table row shows
                                // 0.25.
                                String cadena_cantidad = df.format(Double.parseDouble(cantidad.getText().toString()));
                                double cantidad_rondeado = Double.parseDouble(cadena_cantidad.replace(",", "."));
                                try {
                                    String por_arroba = (multD.getSelectedItemPosition() == 1 ? "/" : "*");
                                    JSONObject TablaElementoData = new JSONObject();
                                    TablaElementoData.put("cantidad", cantidad_rondeado);
                                    TablaElementoData.put("codigo", codigoT);
                                    TablaElementoData.put("/", por_arroba);
                                    TablaData.put(TablaElementoData);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            // Clearing with submit fires onQueryTextChange with an empty query,
                            // which empties the result list before the search page is hidden.
                            search.setQuery("", true);
                            searchPage.setVisibility(View.GONE);
                            fab.setVisibility(View.VISIBLE);
                        }
                    } catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }
            });

            AlertAddInsumo.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            AlertAddInsumo.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Error dialog shown when an item picked from the search is already a row of this table.
     */
    private void existeCodigoTabla() {
        new AlertDialog.Builder(getActivity())
            .setTitle("Error")
            .setMessage("Ya existe un registro con el codigo especificado.")
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * Formats the amount for a quantity string and a unit cost under the selector's current
     * position. Unparsable text counts as quantity 0; position 0 multiplies, any other position
     * divides the cost by the quantity. Example: cost 120 and quantity 4 give 480 under multiply
     * and 30 under divide.
     */
    private String cambiaImporte (String CantidadC, double costoC, Spinner multD) {

        NumberFormat n = NumberFormat.getCurrencyInstance();
        double importeC = 0;
        // An empty field while the user is still typing is therefore treated as 0 and raises no
        // error.
        try {importeC = Double.parseDouble(CantidadC);} catch (NumberFormatException e){}

        if (multD.getSelectedItemPosition() == 0) {
            importeC = costoC * importeC;
        } else {
            importeC = costoC / importeC;
        }

        return n.format(importeC);
    }

    /**
     * Dialog for creating a new catalogue item. On "Añadir" it generates a code, saves the record
     * through GetData.addCodigo, appends it as a row of this table, and opens a nested table for
     * crew and basic types.
     */
    private void alertDialogNewInsumo() {
        AlertDialog.Builder newInsumoAlert = new AlertDialog.Builder(getActivity());

        View view;
        view = LayoutInflater.from(getActivity()).inflate(R.layout.menu_new_insumo,null);

        final EditText campoDescripcion = (EditText) view.findViewById(R.id.campo_descripcion);

        final AutoCompleteTextView unidad_campo = (AutoCompleteTextView) view.findViewById(R.id.campo_unidad);
        // Unit suggestions come from the unidades_autocomplete string array resource.
        String[] unidad_autocomplete = getResources().getStringArray(R.array.unidades_autocomplete);

        unidad_campo.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, unidad_autocomplete));

        final Spinner typoIns = (Spinner) view.findViewById(R.id.typeinsumo);
        final ImageView typeIm = (ImageView) view.findViewById(R.id.cambiaType);

        final EditText costoCampo = (EditText) view.findViewById(R.id.insumo_alert_costo);
        final Spinner multD = (Spinner) view.findViewById(R.id.por_mul);
        final EditText campo_cantidad = (EditText) view.findViewById(R.id.insumo_alert_cantidad);
        final EditText campo_importe = (EditText) view.findViewById(R.id.insumo_alert_importe);

        // Cost, quantity and selector changes each recompute the amount. A cost that does not
        // parse throws inside the listener and is only logged, leaving the previous amount on
        // screen.
        costoCampo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {

                    final double costoD = Double.parseDouble(costoCampo.getText().toString());
                    campo_importe.setText(cambiaImporte(campo_cantidad.getText().toString(), costoD, multD));

                } catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        campo_cantidad.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    final double costoD = Double.parseDouble(costoCampo.getText().toString());
                    campo_importe.setText(cambiaImporte(campo_cantidad.getText().toString(), costoD, multD));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        multD.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    final double costoD = Double.parseDouble(costoCampo.getText().toString());
                    campo_importe.setText(cambiaImporte(campo_cantidad.getText().toString(), costoD, multD));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Switching the type always clears the unit and resets the cost. The cost is reset through
        // setText, which in turn fires the cost watcher above.
        typoIns.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {

                // Labour and crew force the unit to "JOR". Crew and basic force the cost to "0.00"
                // and make it unfocusable, because their cost is not entered here.
                unidad_campo.setText("");
                switch (arg2){
                    case 0: //material
                        typeIm.setImageResource(R.drawable.ic_material);
                        unidad_campo.setFocusable(true);
                        unidad_campo.setFocusableInTouchMode(true);
                        costoCampo.setFocusable(true);
                        costoCampo.setFocusableInTouchMode(true);
                        costoCampo.setText("");
                        break;

                    // setFocusable(false) also turns off focus in touch mode, so the later cases
                    // that make a field editable again must re-enable both flags.
                    case 1: //Mano de obra
                        typeIm.setImageResource(R.drawable.ic_manoo);
                        unidad_campo.setFocusable(false);
                        unidad_campo.setText("JOR");
                        costoCampo.setFocusable(true);
                        costoCampo.setFocusableInTouchMode(true);
                        costoCampo.setText("");
                        break;

                    case 2: //cuadrilla
                        typeIm.setImageResource(R.drawable.ic_cuadrilla);
                        unidad_campo.setFocusable(false);
                        unidad_campo.setText("JOR");
                        costoCampo.setFocusable(false);
                        costoCampo.setText("0.00");
                        break;

                    case 3: //herramienta
                    case 4: //maquinaria
                        typeIm.setImageResource(arg2 == 3 ? R.drawable.ic_herramienta : R.drawable.ic_maquinaria);
                        unidad_campo.setFocusable(true);
                        unidad_campo.setFocusableInTouchMode(true);
                        costoCampo.setFocusable(true);
                        costoCampo.setFocusableInTouchMode(true);
                        costoCampo.setText("");
                        break;

                    case 5: //basico
                        typeIm.setImageResource(R.drawable.ic_basico);
                        unidad_campo.setFocusable(true);
                        unidad_campo.setFocusableInTouchMode(true);
                        costoCampo.setFocusable(false);
                        costoCampo.setText("0.00");
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}

        });

        newInsumoAlert.setView(view);

        // Every failure inside this handler, including unparsable numbers, ends in
        // showAlertDialogErrorType rather than in an exception leaving the handler.
        newInsumoAlert.setPositiveButton("Añadir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // Code shaped as three digits, five letters, two digits and three letters or
                    // digits, e.g. "482-QKDTA-07-X3B". Nothing here checks for an existing code.
                    String codigo = random09(3) + '-' + randomAZ(5) + '-' + random09(2) + '-' + random(3);

                    int mat = typoIns.getSelectedItemPosition();

                    int tipo = 0;

                    // Maps the type selector position to the stored type: 0 to 1 (material), 1 and
                    // 2 to 2, 3 and 4 to 3, and 5 to 4 (basic).
                    switch (mat) {
                        case 0: tipo = 1; break;
                        // Labour replaces the code with an "MO"-prefixed one with three letters
                        // instead of five, then falls through to case 2 so that its type becomes 2
                        // as well.
                        case 1: codigo = "MO" + random09(3) + '-' + randomAZ(3) + '-' + random09(2) + '-' + random(3);
                        case 2: tipo = 2; break;
                        case 4:
                        case 3: tipo = 3; break;
                        case 5: tipo = 4; break;
                    }

                    String descripcion = campoDescripcion.getText().toString();
                    String unidad = unidad_campo.getText().toString();

                    // Missing text only shows a toast; the dialog still closes and nothing is
                    // saved.
                    if (unidad.equals("") || descripcion.equals("")){
                        Toast.makeText(getActivity(), "Faltan datos por rellenar", Toast.LENGTH_SHORT).show();
                    } else {

                        // Empty or non-numeric quantity throws NumberFormatException, which the
                        // outer catch turns into the "incorrect values" dialog.
                        double cantidad = Double.parseDouble(campo_cantidad.getText().toString());
                        if (cantidad == 0) {
                            Toast.makeText(getActivity(), "La cantidad no puede ser 0", Toast.LENGTH_SHORT).show();
                        } else {
                            double costo = Double.parseDouble(costoCampo.getText().toString());

                            // The cost is kept to two decimals, with the same comma-to-dot
                            // handling as elsewhere, e.g. 7.4567 becomes 7.46.
                            DecimalFormat df  = new DecimalFormat("0.00");
                            String cadena_co = df.format(costo);
                            double costo_rondeado = Double.parseDouble(cadena_co.replace(",", "."));

                            // A new item starts with an empty table, a quantity of 1.0 with
                            // operator "*", and "%" set to 0, so alertDialogAdd later shows its
                            // cost fields.
                            JSONArray matrizArray = new JSONArray();

                            try {
                                JSONObject matrizCodigo = new JSONObject();
                                matrizCodigo.put("codigo", codigo);
                                matrizCodigo.put("descripcion", descripcion);
                                matrizCodigo.put("tipo", tipo);
                                matrizCodigo.put("unidad", unidad);
                                matrizCodigo.put("costo", costo_rondeado);
                                matrizCodigo.put("/", "*");
                                matrizCodigo.put("cantidad", 1.0);
                                matrizCodigo.put("matriz", matrizArray);
                                matrizCodigo.put("premium", 0);
                                matrizCodigo.put("image", "");

                                matrizCodigo.put("premium", 0);
                                matrizCodigo.put("tipo%", 0);
                                matrizCodigo.put("%", 0);
                                // The record is stored before the row is added, so that a later
                                // GetData.getCodigo on this code, as used by EditFilaTabla, can
                                // find it.
                                GetData.addCodigo(codigo, matrizCodigo);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Same coefficient rule as in alertDialogAdd: quantity as is under
                            // position 0, its reciprocal otherwise.
                            double co = 0.0;

                            if (multD.getSelectedItemPosition() == 0) {
                                co = 1.0*cantidad;
                            } else {
                                co = 1.0/cantidad;
                            }

                            df  = new DecimalFormat(("0.0000"));
                            cadena_co = df.format(co);
                            double co_rondeado = Double.parseDouble(cadena_co.replace(",", "."));

                            tablacontrol.addFila(co_rondeado, unidad, descripcion, costo_rondeado, codigo);

                            // Stores the typed quantity rounded to four decimals, with "/"
                            // recording whether the divide option was chosen.
                            String cadena_cantidad = df.format(Double.parseDouble(campo_cantidad.getText().toString()));
                            double cantidad_rondeado = Double.parseDouble(cadena_cantidad.replace(",", "."));
                            try {
                                String por_arroba = (multD.getSelectedItemPosition() == 1 ? "/" : "*");
                                JSONObject TablaElementoData = new JSONObject();
                                TablaElementoData.put("cantidad", cantidad_rondeado);
                                TablaElementoData.put("codigo", codigo);
                                TablaElementoData.put("/", por_arroba);
                                TablaData.put(TablaElementoData);
                                ((new_insumo)getActivity()).setDataTabla(TablaData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Crew (2) and basic (5) items get their own composition, so a nested
                            // copy of this fragment is opened for the new code right away.
                            if (mat == 2 || mat == 5) {
                                Bundle bundle = new Bundle();
                                bundle.putString("codigo", codigo);


                                cambiarfragmentBasicos(bundle);

                            }
                        }

                    }

                } catch (Exception e){
                    e.printStackTrace();
                    showAlertDialogErrorType(e, getActivity());
                }

            }
        });
        newInsumoAlert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        newInsumoAlert.show();
    }

    /**
     * Builds a string of size random decimal digits; random09(3) can give e.g. "047".
     */
    private static String random09(int size) {

        StringBuilder builder = new StringBuilder(size);
        Random random = new Random();

        String obtions = "0123456789";

        for (int i = 0; i < size; i++) {
            builder.append(obtions.charAt(random.nextInt(obtions.length())));
        }

        return builder.toString();

    }

    /**
     * Builds a string of size random uppercase Latin letters.
     */
    private static String randomAZ(int size) {

        StringBuilder builder = new StringBuilder(size);
        Random random = new Random();

        String obtions = "QWERTYUIOPASDFGHJKLZXCVBNM";

        for (int i = 0; i < size; i++) {
            builder.append(obtions.charAt(random.nextInt(obtions.length())));
        }

        return builder.toString();

    }

    /**
     * Builds a string of size random characters drawn from the digits and uppercase letters
     * together.
     */
    private static String random(int size) {

        StringBuilder builder = new StringBuilder(size);
        Random random = new Random();

        String obtions = "0123456789QWERTYUIOPASDFGHJKLZXCVBNM";

        for (int i = 0; i < size; i++) {
            builder.append(obtions.charAt(random.nextInt(obtions.length())));
        }

        return builder.toString();

    }

    /**
     * Shows an error dialog: number parsing failures get a message about incorrect values, and any
     * other exception is named by its simple class name, e.g. "Ha ocurrido un error:
     * JSONException".
     */
    private static void showAlertDialogErrorType(Exception e, Activity activity){
        String msg = "Ha ocurrido un error:";

        if (e instanceof NumberFormatException) {
            msg += " Los valores ingresados son incorrectos.";
        } else {
            msg += " " + e.getClass().getSimpleName();
        }

        new AlertDialog.Builder(activity)
                .setTitle("Error")
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Stacks a new instance of this fragment for the code in bundle on top of the current one. add
     * keeps the current fragment and its table in place, and the back-stack entry lets back
     * navigation return to it.
     */
    private void cambiarfragmentBasicos(Bundle bundle){

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment_new_03_basicos fragment;

        fragment = new Fragment_new_03_basicos();
        fragment.setArguments(bundle);
        transaction.add(R.id.root_frame, fragment, "add");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    /**
     * Mirrors the setIconAtras(false) call in onViewCreated.
     */
    public void onDestroyView(){
        super.onDestroyView();
        ((new_insumo)getActivity()).setIconAtras(true);
    }

    /**
     * Writes the current TablaData as the table of CodigoGlobal. Only a successful write leaves
     * the screen; a failed one shows the numbered error dialog and keeps the rows on screen.
     */
    private void guardaMatriz() {
        boolean save = GetData.setMatrizCodigo(CodigoGlobal, TablaData);
        if (save) {
            this.getActivity().getSupportFragmentManager().popBackStack(); //regresa a la pagina anterior
        } else {
            showAlertDialog(getActivity());
        }
    }

    /**
     * Fixed error dialog shown when GetData.setMatrizCodigo reports a failed save.
     */
    private static void showAlertDialog(Activity activity){
        new AlertDialog.Builder(activity)
                .setTitle("Error 3050")
                .setMessage("Reporta este error a soporte@app.example")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Scans every catalogue record off the main thread for descriptions containing the query,
     * ignoring case, and streams each hit to the result list. It returns true when the scan
     * completes and null on a JSON error.
     */
    private class BuscaAsynTask extends AsyncTask<String,String,Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {

            try {

                // Reads the full code-to-record map on the background thread.
                JSONObject data = GetData.JsonCodigos();

                // Caps the results at 20 matches; the scan stops at the 20th.
                int maxResul = 0;

                // Key order comes from JSONObject.keys(), so which 20 matches appear depends on
                // that order.
                for (String key : iterate(data.keys())) {

                    // Stops the scan soon after cancel(true) from a newer keystroke.
                    if (isCancelled()) break;

                    JSONObject objeto = data.getJSONObject(key);
                    String descripcion = objeto.getString("descripcion");
                    String codigo = objeto.getString("codigo");

                    // entries with a short description are skipped
                    if (!objeto.has("descpcorto") && descripcion.toLowerCase().contains(strings[0].toLowerCase())) {
                        publishProgress(descripcion, codigo);

                        maxResul++;
                        if (maxResul == 20) break;
                    }
                }

            } catch (JSONException e){
                // A malformed record aborts the whole scan; the null result makes onPostExecute
                // skip hiding the progress bar and skip the placeholder row.
                e.printStackTrace();
                return null;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values){
            // Rows still queued by a cancelled task are dropped, and each row is notified.
            if (isCancelled()) return;
            DatListviewB.add(values[0]);
            DatListviewBCodi.add(values[1]);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {

            // Runs on the main thread before the scan, clearing the previous results so that rows
            // from this query start on an empty list.
            if (!pB.isShown()) {pB.setVisibility(View.VISIBLE);}

            DatListviewB.clear();
            DatListviewBCodi.clear();
            adapter.notifyDataSetChanged();
        }

        /**
         * Only called for tasks that were not cancelled, so a superseded search never adds the
         * placeholder row or hides the bar.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean != null && aBoolean) {

                // An empty result becomes one placeholder row with an empty code, which the item
                // click listener recognises.
                if (DatListviewB.size() == 0) {
                    DatListviewB.add("No se han encontrado resultados para tu búsqueda");
                    DatListviewBCodi.add("");
                }

                adapter.notifyDataSetChanged();
                if (pB.isShown()) {pB.setVisibility(View.GONE);}
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Edit dialog for table row indexx with code codigoT. "Aceptar" rewrites the row and its
     * TablaData entry, "Eliminar" removes both, and "Cancelar" changes nothing. The TablaData
     * entry is assumed at indexx - 1, so indexx counts rows from 1.
     */
    private void EditFilaTabla( final int indexx ,final String codigoT){

        try {

            // The dialog shows the catalogue values of the code, not the row's current quantity,
            // so the quantity field starts empty.
            JSONObject FilaData = GetData.getCodigo(codigoT);

            final String unidad = FilaData.getString("unidad");
            final String descripcion = FilaData.getString("descripcion");
            final int tipoI = FilaData.getInt("tipo");
            final double costoB = FilaData.getDouble("costo");
            final int basico = FilaData.getInt("%");

            String tipo = "Editar: ";
            switch (tipoI) {
                case 1:
                    tipo += "Material";
                    break;
                case 2:
                    tipo += "Mano de Obra";
                    break;
                case 3:
                    tipo += "Equipo y Herramienta";
                    break;
                case 4:
                    tipo += "Basico";
                    break;
            }

            AlertDialog.Builder AlertFila = new AlertDialog.Builder(getActivity());
            AlertFila.setTitle(tipo);

            View document;

            document = LayoutInflater.from(getActivity()).inflate(R.layout.alert_addmat,null);

            final EditText concepto = (EditText) document.findViewById(R.id.insumo_alert_concepto);
            final EditText unidad_campo = (EditText) document.findViewById(R.id.insumo_alert_unidad);
            final EditText cantidad = (EditText)  document.findViewById(R.id.insumo_alert_cantidad);
            final EditText costo = (EditText) document.findViewById(R.id.insumo_alert_costo);
            final EditText importe = (EditText) document.findViewById(R.id.insumo_alert_importe);
            final Spinner multD = (Spinner) document.findViewById(R.id.por_mul);

            NumberFormat n = NumberFormat.getCurrencyInstance();
            final String costoTf = n.format(costoB);
            final double costo_ = costoB;
            String importeT = n.format(0.0);

            // As in alertDialogAdd, a "%" value of 1 hides the operator selector together with the
            // cost and amount fields.
            if (basico == 1) {
                TextInputLayout textcosto = (TextInputLayout) document.findViewById(R.id.textcosto);
                TextInputLayout textimporte = (TextInputLayout) document.findViewById(R.id.textimporte);
                multD.setVisibility(View.GONE);
                textcosto.setVisibility(View.GONE);
                textimporte.setVisibility(View.GONE);
            }

            // Attached before the fields are filled; filling only the concept, unit, cost and
            // amount fields does not fire this quantity watcher.
            cantidad.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    importe.setText(cambiaImporte(cantidad.getText().toString(), costo_, multD));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            concepto.setText(descripcion);
            unidad_campo.setText(unidad);
            costo.setText(costoTf);
            importe.setText(importeT);

            multD.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {importe.setText(cambiaImporte(cantidad.getText().toString(), costo_, multD));}catch (Exception e){e.printStackTrace();}
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            AlertFila.setView(document);

            // A quantity of 0 or non-numeric text leaves the row unchanged while the dialog still
            // closes.
            AlertFila.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {

                        double a = Double.parseDouble(cantidad.getText().toString());
                        if (a != 0) {

                            int por = multD.getSelectedItemPosition();

                            double co = 0.0;
                            if (por == 0) {
                                co = a * 1.0;
                            } else {co = 1.0/a;}

                            // Same rounding as when adding: the table gets the coefficient to four
                            // decimals, e.g. typed 8 under divide gives 0.125.
                            DecimalFormat df = new DecimalFormat(("0.0000"));
                            String cadena_co = df.format(co);
                            double co_rondeado = Double.parseDouble(cadena_co.replace(",", "."));

                            // The code is unchanged by an edit, so no duplicate check is needed
                            // here, unlike when adding.
                            tablacontrol.editarFilaTabla(indexx, co_rondeado, unidad, descripcion, costo_, codigoT);

                            String cadena_cantidad = df.format(Double.parseDouble(cantidad.getText().toString()));
                            double cantidad_rondeado = Double.parseDouble(cadena_cantidad.replace(",", "."));
                            try {
                                String por_arroba = (multD.getSelectedItemPosition() == 1 ? "/" : "*");
                                // Updates the existing JSON object in place, so TablaData keeps
                                // its length and order.
                                JSONObject TablaElementoData = TablaData.getJSONObject(indexx - 1);
                                TablaElementoData.put("cantidad", cantidad_rondeado);
                                TablaElementoData.put("codigo", codigoT);
                                TablaElementoData.put("/", por_arroba);
                                ((new_insumo)getActivity()).setDataTabla(TablaData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    } catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }
            });

            AlertFila.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            // Deleting removes the view row first and then rebuilds TablaData without entry indexx
            // - 1, keeping the two in the same order.
            AlertFila.setNeutralButton("Eliminar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tablacontrol.eliminaFila(indexx);

                    // Copies every entry except the deleted one into a fresh array, e.g. deleting
                    // row 2 of three keeps entries 0 and 2.
                    JSONArray NewData = new JSONArray();
                    for (int i=0; i < TablaData.length(); i++) {
                        if (i != indexx - 1) {
                            try {
                                NewData.put(TablaData.get(i));
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }

                    // The field now points to a new array, so it is handed to the activity again
                    // through setDataTabla.
                    TablaData = NewData;
                    ((new_insumo)getActivity()).setDataTabla(TablaData);
                }
            });

            AlertFila.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
