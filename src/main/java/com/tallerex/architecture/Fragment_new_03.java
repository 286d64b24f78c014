/*
 * Builds one step of a new-insumo flow: a table of component items, each a quantity of a catalog
 * code, which the user fills from a search list or by creating a new catalog entry. The host
 * activity, cast to new_insumo, supplies the concept, the unit and the saved JSON rows. Adds,
 * edits and deletes update both the TablaControl rows and the TablaData array, then hand the array
 * back through setDataTabla. Catalog lookups go through getData. Searching runs in an AsyncTask
 * that streams matches into two parallel lists behind a ListView. Once the table holds a row, the
 * continue button replaces this fragment with Fragment_new_04.
 */
package com.tallerex.architecture;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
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
import android.widget.TextView;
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
 * Every lifecycle and dialog path casts getActivity() to new_insumo, so hosting this fragment in
 * any other activity fails with a ClassCastException as soon as the view is created.
 */
public class Fragment_new_03 extends Fragment {
    /**
     * Visible rows of the item table; each row is meant to pair with the TablaData entry one
     * position lower, as EditFilaTabla reads indexx - 1.
     */
    TablaControl tablacontrol;
    SearchView search;
    LinearLayout searchPage;
    /**
     * Parallel lists: DatListviewB holds the text shown in the results list and DatListviewBCodi
     * the catalog code at the same index. An empty code marks the "no results" placeholder row.
     */
    ArrayList<String> DatListviewB,DatListviewBCodi;
    ArrayAdapter<String> adapter;
    getData GetData;
    ProgressBar pB;
    /**
     * Persisted form of the table: each entry holds cantidad as the user typed it, codigo, and a
     * "/" key whose value is "/" when the row quantity is the reciprocal of cantidad and "*"
     * otherwise.
     */
    JSONArray TablaData;
    /**
     * Gate for the continue button; set from the table size in onResume and switched on after any
     * add.
     */
    boolean BContinuar;
    TextView continuar;
    /**
     * Search task for the latest query; a new one replaces it on each query of two or more
     * characters.
     */
    BuscaAsynTask tareaB;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change.
     */
    public Fragment_new_03(){

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_new_03, container, false);
        return layout;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        tablacontrol = (TablaControl) view.findViewById(R.id.CtlTabla);

        // The concept and unit come from the host activity. The title shows "1 " followed by the
        // unit, e.g. a unit of m3 gives the title "1 m3:".
        final String concepto = ((new_insumo) getActivity()).getConcepto();
        final String unidad = ((new_insumo) getActivity()).getUnidad();
        getActivity().setTitle("1 " + unidad + ":");
        tablacontrol.setConcepto(concepto);
        GetData = new getData(getActivity());

        // Both branches read the same activity getter. TablaData stays null only when the activity
        // holds no rows, and then the else at the end of the next block gives it an empty array.
        if(savedInstanceState != null){
            TablaData = ((new_insumo) getActivity()).getDataTabla();
        }else if (((new_insumo) getActivity()).getDataTabla() != null){
            TablaData = ((new_insumo) getActivity()).getDataTabla();
        }

        // Rebuilds the visible rows from the saved entries. Each code is looked up in the catalog
        // for its unit, description and cost. If any read fails, the rows added so far stay in the
        // table, but TablaData is replaced by an empty array.
        if(TablaData != null){
            try {
                for (int i = 0; i < TablaData.length(); i ++) {
                    JSONObject object = TablaData.getJSONObject(i);
                    double cantidadf = object.getDouble("cantidad");
                    String a = object.getString("/");
                    String Codigo =  object.getString("codigo");
                    JSONObject JsonObject = GetData.getCodigo(Codigo);
                    String unidad1 = JsonObject.getString("unidad");
                    String descripcion = JsonObject.getString("descripcion");
                    double costo = JsonObject.getDouble("costo");

                    // Undoes the "/" direction stored when the row was added: a saved cantidad of
                    // 4 with "/" becomes a row quantity of 0.25.
                    if(a.equals("/")) {
                        cantidadf = 1/cantidadf;
                    }
                    tablacontrol.addFila(cantidadf,unidad1,descripcion,costo,Codigo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                TablaData = new JSONArray();
            }
        } else{
            TablaData = new JSONArray();
        }
        // Only a tap on a row does anything: it opens EditFilaTabla for that row's index and code.
        // The quantity-tap and long-press callbacks are left empty.
        tablacontrol.setonClickTablaListener(new onClickTablaListener() {
            @Override
            public void onClickFila(int index,double cantidadf, String unidad, String descripcion, double costof, double importef, String codigo) {
                EditFilaTabla(index,codigo);
            }

            @Override
            public void onClickCantidad(int index,double cantidadf, String unidad, String description, double costof, double importef, String codigo) {

            }

            @Override
            public void onClickLongFila(int index,double cantidadf, String unidad, String description, double costof, double importef, String codigo) {

            }
        });

        search = (SearchView) view.findViewById(R.id.search);
        LinearLayout addExistenteButton = (LinearLayout) view.findViewById(R.id.addExistenteButton);
        searchPage = (LinearLayout) view.findViewById(R.id.search_Page);
        // Shows the search page and expands the SearchView so the user can type at once.
        addExistenteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPage.setVisibility(View.VISIBLE);
                search.setIconified(false);
            }
        });
        LinearLayout addNuevoButton = (LinearLayout) view.findViewById(R.id.addNuevoButton);
        addNuevoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogNewInsumo();
            }
        });
        // Closing the SearchView hides the results page; returning false keeps the SearchView's
        // own close behaviour as well.
        search.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchPage.setVisibility(View.GONE);
                return false;
            }
        });
        // Submitting does nothing extra; every text change drives the search instead.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                try {
                    // Queries of one character or fewer start no search. They cancel a running one,
                    // clear both result lists and hide the progress bar instead.
                    if (newText.length()>1){
                        // Only a task still RUNNING is cancelled. Its rows that arrive late are
                        // then dropped by the isCancelled check in onProgressUpdate, so the lists
                        // hold only the newest query's matches.
                        if (tareaB != null && tareaB.getStatus() == AsyncTask.Status.RUNNING) {
                            tareaB.cancel(true);
                        }
                        tareaB = new BuscaAsynTask();
                        tareaB.execute(newText);
                    }else {
                        if (tareaB != null) tareaB.cancel(true);
                        DatListviewB.clear();
                        DatListviewBCodi.clear();
                        adapter.notifyDataSetChanged();
                        if (pB.isShown()){
                            pB.setVisibility(View.GONE);
                        }
                    }
                }catch (Exception execp){
                    execp.printStackTrace();
                }
                return false;
            }
        });

        DatListviewB = new ArrayList<>();
        DatListviewBCodi = new ArrayList<>();
        // The adapter is backed directly by DatListviewB, so every change to that list shows only
        // after notifyDataSetChanged.
        adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1,
                DatListviewB);
        ListView listView = (ListView) view.findViewById(R.id.resultados);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // An empty code marks the placeholder row added by onPostExecute when nothing
                // matched. Tapping it shows a toast instead of opening the add dialog.
                if (DatListviewBCodi.get(i).equals("")){
                    Toast.makeText(getActivity(), "No se han encontrado resultados para tu búsqueda", Toast.LENGTH_SHORT).show();
                }else {

                    String codigo = DatListviewBCodi.get(i);
                    alertDialogAdd(codigo);
                }
            }
        });
        // The search progress bar; it is shown in onPreExecute and hidden when a search finishes
        // or the query is cleared.
        pB = (ProgressBar) view.findViewById(R.id.progressBar_busquedaR);

        continuar = (TextView) view.findViewById(R.id.continuar);

        // Taps are ignored while BContinuar is false, that is, while the table has no rows.
        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BContinuar){
                    seconFragment();
                }
            }
        });
    }

    /**
     * Recomputes the continue button from the current row count each time the fragment returns to
     * the foreground: border_corner marks it usable and border_corner2 unusable. It then gives
     * orientation back to the user's setting.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (tablacontrol.size()!=0){
            continuar.setBackgroundResource(R.drawable.border_corner);
            BContinuar = true;
        }else {
            continuar.setBackgroundResource(R.drawable.border_corner2);
            BContinuar = false;
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Builds a two-option dialog in code: two centred white-text views on border_corner
     * backgrounds, showing the existente and nuevoB strings, with 16dp outer padding and 10dp by
     * 32dp inner padding. Both click handlers are empty, so the dialog only displays the choices.
     */
    private void alertDialogRadioButton(){
        AlertDialog.Builder alerDialogo  = new AlertDialog.Builder(getContext());
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int viewMarg = convertDpToPx(16);
        linearLayout.setPadding(viewMarg,viewMarg,viewMarg,viewMarg);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        TextView textView1 = new TextView(getContext());
        textView1.setLayoutParams(params);
        int verticalPad = convertDpToPx(10);
        int horizontalPad = convertDpToPx(32);
        textView1.setPadding(horizontalPad,verticalPad,horizontalPad,verticalPad);

        textView1.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.border_corner));

        textView1.setTextColor(Color.parseColor("#ffffff"));

        textView1.setText(getString(R.string.existente));
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView1.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // The second option's top margin reuses horizontalPad, so the two options sit 32dp apart.
        layoutParams.setMargins(0,horizontalPad,0,0);
        TextView textView2 = new TextView(getContext());
        textView2.setLayoutParams(layoutParams);

        textView2.setPadding(horizontalPad,verticalPad,horizontalPad,verticalPad);

        textView2.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),R.drawable.border_corner));

        textView2.setTextColor(Color.parseColor("#ffffff"));
        textView2.setText(getString(R.string.nuevoB));
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView2.setGravity(Gravity.CENTER);
        textView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });
        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        linearLayout.addView(textView1);
        linearLayout.addView(textView2);
        alerDialogo.setView(linearLayout);
        alerDialogo.show();
    }

    /**
     * Scales dp by the screen's horizontal dpi over DENSITY_DEFAULT (160) and rounds. For example,
     * 16dp at an xdpi of 320 gives 16 * 2 = 32px.
     */
    private int convertDpToPx(int dp){
        return Math.round(dp*(getActivity().getResources().getDisplayMetrics().xdpi/
                DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Wraps an Iterator so a for-each loop can walk JSONObject.keys(). The Iterable hands back the
     * same iterator on every call, so it can be walked only once.
     */
    private<T> Iterable<T> iterate(final Iterator<T> i) {
        return new Iterable<T>() {
            public Iterator<T> iterator() { return i; }
        };
    }
    /**
     * Input is the query string; each progress update carries a (description, code) pair; the
     * result is true on a finished scan and null on a JSON error.
     */
    private class BuscaAsynTask extends AsyncTask<String,String,Boolean> {
        @Override
        protected Boolean doInBackground( String... valores) {
            try {
                JSONObject jsonObject = GetData.JsonCodigos();
                int Contador = 0;
                for ( String jsonKey : iterate(jsonObject.keys())){
                    if (isCancelled() ){
                        break;
                    }else {
                        JSONObject JsonObject = jsonObject.getJSONObject(jsonKey);
                        String concepto = JsonObject.getString("descripcion");
                        String codigo = JsonObject.getString("codigo");
                        if (JsonObject.has("descpcorto")){
                            // entries with a short description are not listed
                        }else {
                            if (concepto.toLowerCase().contains(valores[0].toLowerCase())){
                                publishProgress(concepto,codigo);
                                Contador++;
                            }
                        }
                    }
                    if (Contador==20){
                        break;
                    }
                }
                // Also reached when the loop broke on cancellation. On a JSONException it returns
                // null instead, and onPostExecute then leaves the lists and the progress bar as
                // they are.
                return true;

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread. Both lists grow together so their indices stay aligned. Rows
            // still queued by a cancelled task are dropped, and each row is notified.
            if (isCancelled()) return;
            DatListviewB.add(values[0]);
            DatListviewBCodi.add(values[1]);
            adapter.notifyDataSetChanged();
        }

        /**
         * Runs on the UI thread before the scan starts. It shows the progress bar and empties both
         * lists so the new query starts from a blank result list.
         */
        @Override
        protected void onPreExecute() {
            if (!pB.isShown()){
                pB.setVisibility(View.VISIBLE);
            }
            DatListviewB.clear();
            DatListviewBCodi.clear();
            adapter.notifyDataSetChanged();
        }

        /**
         * AsyncTask calls this only for tasks that were not cancelled. When the scan found
         * nothing, it adds one placeholder row with an empty code, which the item click handler
         * recognises.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result){
                if (DatListviewB.size()==0){
                    DatListviewB.add("No se han encontrado resultados para tu búsqueda");
                    DatListviewBCodi.add("");
                }
                adapter.notifyDataSetChanged();
                if (pB.isShown()){
                    pB.setVisibility(View.GONE);
                }
            }

        }
        @Override
        protected void onCancelled() {

        }
    }
    /**
     * Looks up the tapped search result in the catalog and opens the alert_addmat dialog. The
     * dialog is pre-filled with the description, the unit, the cost as currency and an import of
     * zero. Confirming adds a table row and a matching TablaData entry unless the code is already
     * in the table.
     */
    private void alertDialogAdd(final String codigoT) {
        JSONObject jsonObject = null;
        try {
            jsonObject = GetData.getCodigo(codigoT);
            final String unidad = jsonObject.getString("unidad");
            final String descripcion = jsonObject.getString("descripcion");
            final int tipo = jsonObject.getInt("tipo");
            final double costo = jsonObject.getDouble("costo");
            // A "%" value of 1 hides the multiply/divide spinner and the cost and import fields,
            // so only the quantity can be entered.
            int porcentaje = jsonObject.getInt("%");
            String textoTipo = "Tipo: ";
            // Maps tipo 1 to 4 to labels for the title; any other value leaves the title as just
            // "Tipo: ".
            switch (tipo) {
                case 1:
                    textoTipo = textoTipo + "Material";
                    break;
                case 2:
                    textoTipo = textoTipo + "Mano de Obra";
                    break;
                case 3:
                    textoTipo = textoTipo + "Equipo y Herramienta";
                    break;
                case 4:
                    textoTipo = textoTipo + "Basico";
                    break;
            }

            AlertDialog.Builder Obj_Alert = new AlertDialog.Builder(getActivity());
            Obj_Alert.setTitle(textoTipo);
            LayoutInflater linf = LayoutInflater.from(getActivity());
            final View inflator = linf.inflate(R.layout.alert_addmat, null);
            final EditText campo_concepto = (EditText) inflator.findViewById(R.id.insumo_alert_concepto);
            final EditText Campo_unidad = (EditText) inflator.findViewById(R.id.insumo_alert_unidad);
            final EditText campo_cantidad = (EditText) inflator.findViewById(R.id.insumo_alert_cantidad);
            final EditText campo_costo = (EditText) inflator.findViewById(R.id.insumo_alert_costo);
            final EditText campo_importe = (EditText) inflator.findViewById(R.id.insumo_alert_importe);
            // The import is recomputed from this catalog cost and not from the cost field, whose
            // text is currency-formatted and would not parse as a number.
            final double costoFijo = costo;
            final Spinner multD = (Spinner) inflator.findViewById(R.id.por_mul);
            final NumberFormat format = NumberFormat.getCurrencyInstance();
            String costoF = format.format(costo);
            String importeR = format.format(0);
            if (porcentaje == 1) {
                final TextInputLayout textcosto = (TextInputLayout) inflator.findViewById(R.id.textcosto);
                final TextInputLayout textimporte = (TextInputLayout) inflator.findViewById(R.id.textimporte);
                multD.setVisibility(View.GONE);
                textcosto.setVisibility(View.GONE);
                textimporte.setVisibility(View.GONE);
            }
            campo_concepto.setText(descripcion);
            Campo_unidad.setText(unidad);
            campo_costo.setText(costoF);
            campo_importe.setText(importeR);


            // Changing the spinner between multiply and divide recomputes the import from the
            // current quantity text.
            multD.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        campo_importe.setText(cambiaImporte(campo_cantidad.getText().toString(), costoFijo,multD));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Each keystroke recomputes the import; text that does not parse is counted as 0 by
            // cambiaImporte.
            campo_cantidad.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    campo_importe.setText(cambiaImporte(campo_cantidad.getText().toString(), costoFijo,multD));
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            Obj_Alert.setView(inflator);
            // An unparseable quantity is caught and a zero quantity is skipped, so in both cases
            // the dialog closes without adding anything.
            Obj_Alert.setPositiveButton("Añadir", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,int i) {
                        try {
                            double cantidadT = Double.parseDouble(campo_cantidad.getText().toString());
                            if (cantidadT != 0) {
                                double cantidadf;
                                // Spinner position 0 keeps the typed quantity; any other position
                                // uses its reciprocal, so 4 becomes 0.25.
                                if (multD.getSelectedItemPosition() == 0) {
                                    cantidadf = cantidadT * 1;
                                } else {
                                    cantidadf = 1.00 / cantidadT;
                                }
                                // Compares the code against every table row; a code already
                                // present shows existeCodigoTabla and adds no row.
                                boolean excist = false;
                                for (int i1 = 0; i1 < tablacontrol.size(); i1++) {
                                    String s = tablacontrol.getCodigo(i1);
                                    if (codigoT.equals(s)) {
                                        excist = true;
                                        break;
                                    }
                                }
                                if (excist) {
                                    existeCodigoTabla();
                                } else {
                                    NumberFormat format = new DecimalFormat("0.0000");

                                    // Rounds to four decimals, then swaps a locale decimal comma
                                    // for a dot so parseDouble accepts it. For example, 1/3
                                    // formats as "0.3333" or "0,3333" and parses back as 0.3333.
                                    cantidadf = Double.parseDouble(format.format(cantidadf).replace(",","."));

                                    tablacontrol.addFila(cantidadf, unidad, descripcion, costoFijo, codigoT);
                                    // The saved cantidad is the typed number rounded, not the
                                    // reciprocal. The "/" marker keeps the direction so
                                    // onViewCreated can invert it again on reload.
                                    double cantidadF = Double.parseDouble(format.format(Double.parseDouble(campo_cantidad.getText().toString())).replace(",","."));
                                    try {
                                        String a;
                                        if (multD.getSelectedItemPosition() == 1) {
                                            a = "/";
                                        } else {
                                            a = "*";
                                        }
                                        JSONObject object = new JSONObject();
                                        object.put("cantidad", cantidadF);
                                        object.put("codigo", codigoT);
                                        object.put("/", a);
                                        TablaData.put(object);
                                        ((new_insumo) getActivity()).setDataTabla(TablaData);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Runs both for a new row and for a duplicate. Clearing the query
                                // fires onQueryTextChange with an empty string, which empties the
                                // results. The search page is then hidden and the continue button
                                // enabled.
                                search.setQuery("", true);
                                searchPage.setVisibility(View.GONE);
                                if (BContinuar == false) {
                                    continuar.setBackgroundResource(R.drawable.border_corner);
                                    BContinuar = true;
                                }
                            }

                        } catch (NumberFormatException exception) {
                            exception.printStackTrace();
                        }
                    }
                });
                Obj_Alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,int i) {
                    }
                });
            Obj_Alert.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Error dialog shown when the chosen code is already a row of the table.
     */
    private void existeCodigoTabla(){
        new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage("Ya existe un registro con el codigo especificado.")
                .setPositiveButton("OK",null)
                .show();
    }

    /**
     * Gives the import as currency text in the default locale. Position 0 multiplies cost by
     * quantity and any other position divides: a cost of 50 and a quantity of 4 give 200 or 12.5.
     */
    private String cambiaImporte(String canti,double costo,Spinner multD) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        double cantidadT = 0;
        try {
            cantidadT = Double.parseDouble(canti);
        }catch (NumberFormatException e) {
            // an unreadable quantity counts as 0
        }
        if (multD.getSelectedItemPosition()==0){
            return format.format(costo * cantidadT);
        }else {
            return format.format(costo / cantidadT);
        }
    }

    /**
     * Replaces this fragment in root_frame with Fragment_new_04 and adds the transaction to the
     * back stack. The four animations apply in order to enter, exit, pop-enter and pop-exit.
     */
    private void seconFragment(){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment_new_04 fragment = new Fragment_new_04();
        transaction.setCustomAnimations(R.anim.enter_right,R.anim.exit_left,
                R.anim.exit_right,R.anim.enter_left);
        transaction.replace(R.id.root_frame, fragment, "new4");
        transaction.addToBackStack(null);
        transaction.commit();
    }
    /**
     * Form for creating a catalog entry. On accept it builds a random code, stores the entry
     * through GetData.addCodigo, adds it to the table and TablaData, and for two of the types
     * opens Fragment_new_03_basicos for that code.
     */
    private void alertDialogNewInsumo(){
        AlertDialog.Builder Obj_Alert = new AlertDialog.Builder(getActivity());
        LayoutInflater Laytinf = LayoutInflater.from(getActivity());
        View inflator = Laytinf.inflate(R.layout.menu_new_insumo,null);
        final EditText campo_descripcion = (EditText) inflator.findViewById(R.id.campo_descripcion);
        final AutoCompleteTextView unidad_campo = (AutoCompleteTextView) inflator.findViewById(R.id.campo_unidad);
        // The unit field suggests values from the unidades_autocomplete string array as the user
        // types.
        String[] dataUnidades = getResources().getStringArray(R.array.unidades_autocomplete);
        ArrayAdapter<String> adaptadorUnidades = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1,
                dataUnidades);
        unidad_campo.setAdapter(adaptadorUnidades);
        final Spinner typoIns = (Spinner) inflator.findViewById(R.id.typeinsumo);

        final ImageView typeIm = (ImageView) inflator.findViewById(R.id.cambiaType);
        final EditText campo_costo = (EditText) inflator.findViewById(R.id.insumo_alert_costo);
        final Spinner multD = (Spinner) inflator.findViewById(R.id.por_mul);
        final EditText campo_cantidad = (EditText) inflator.findViewById(R.id.insumo_alert_cantidad);
        final EditText campo_importe = (EditText) inflator.findViewById(R.id.insumo_alert_importe);
        // Recomputes the import when the cost text changes. An empty or non-numeric cost throws in
        // parseDouble; the exception is caught and the import keeps its previous text.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    double costo = Double.parseDouble(campo_costo.getText().toString());
                   campo_importe.setText(cambiaImporte(campo_cantidad.getText().toString(), costo,multD));
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        campo_costo.addTextChangedListener(watcher);
        // Same recomputation for quantity edits, with its own watcher instance; the cost must
        // still parse for the import to change.
        campo_cantidad.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    double costo = Double.parseDouble(campo_costo.getText().toString());
                    campo_importe.setText(cambiaImporte(campo_cantidad.getText().toString(), costo,multD));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Switching multiply or divide recomputes the import under the same rule that the cost
        // must parse.
        multD.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    double costo = Double.parseDouble(campo_costo.getText().toString());
                    campo_importe.setText(cambiaImporte(campo_cantidad.getText().toString(), costo,multD));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Every type change first clears the unit. Positions 1 and 2 lock the unit to "JOR".
        // Positions 2 and 5 lock the cost at "0.00", and the cost setText also fires the cost
        // watcher to refresh the import.
        typoIns.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                unidad_campo.setText("");
                switch (i){
                    case 0:
                        typeIm.setImageResource(R.drawable.ic_material);
                        unidad_campo.setFocusable(true);
                        unidad_campo.setFocusableInTouchMode(true);
                        campo_costo.setFocusable(true);
                        campo_costo.setFocusableInTouchMode(true);
                        campo_costo.setText("");
                        break;
                    case 1:
                        typeIm.setImageResource(R.drawable.ic_manoo);
                        unidad_campo.setFocusable(false);
                        unidad_campo.setText("JOR");
                        campo_costo.setFocusable(true);
                        campo_costo.setFocusableInTouchMode(true);
                        campo_costo.setText("");
                        break;
                    case 2:
                        typeIm.setImageResource(R.drawable.ic_cuadrilla);
                        unidad_campo.setFocusable(false);
                        unidad_campo.setText("JOR");
                        campo_costo.setFocusable(false);
                        campo_costo.setText("0.00");
                        break;
                    case 3:
                        typeIm.setImageResource(R.drawable.ic_herramienta);
                        unidad_campo.setFocusable(true);
                        unidad_campo.setFocusableInTouchMode(true);
                        campo_costo.setFocusable(true);
                        campo_costo.setFocusableInTouchMode(true);
                        campo_costo.setText("");
                        break;
                    case 4:
                        typeIm.setImageResource(R.drawable.ic_maquinaria);
                        unidad_campo.setFocusable(true);
                        unidad_campo.setFocusableInTouchMode(true);
                        campo_costo.setFocusable(true);
                        campo_costo.setFocusableInTouchMode(true);
                        campo_costo.setText("");
                        break;
                    case 5:
                        typeIm.setImageResource(R.drawable.ic_basico);
                        unidad_campo.setFocusable(true);
                        unidad_campo.setFocusableInTouchMode(true);
                        campo_costo.setFocusable(false);
                        campo_costo.setText("0.00");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        Obj_Alert.setView(inflator);
        Obj_Alert.setPositiveButton("Añadir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Default code pattern: three digits, five letters, two digits and three
                    // digits-or-letters, joined by hyphens.
                    String codigo = random09(3) + "-" + randomAZ(5) + "-" + random09(2) +
                            "-" + random(3);
                    int posicion = typoIns.getSelectedItemPosition();
                    int index = 0;
                    // Turns spinner positions into the stored tipo: 0 gives 1, 1 and 2 give 2, 3
                    // and 4 give 3, and 5 gives 4. These match the labels used in alertDialogAdd
                    // and EditFilaTabla.
                    switch (posicion) {
                        case 0:
                            index = 1;
                            break;
                        case 1:
                            codigo = "MO" + random09(3) + "-" + randomAZ(3) + "-" + random09(2) +
                                    "-" + random(3);
                            // falls through: labour shares tipo 2
                        case 2:
                            index = 2;
                            break;
                        case 3:
                        case 4:
                            index = 3;
                            break;
                        case 5:
                            index = 4;
                            break;
                    }
                    String descripcion = campo_descripcion.getText().toString();
                    String unidad = unidad_campo.getText().toString();
                    // Validation returns early with a toast; the dialog has already closed,
                    // because AlertDialog buttons dismiss it on click.
                    if (unidad.equals("") || descripcion.equals("")) {
                        Toast.makeText(getActivity(), "Faltan datos por rellenar", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A non-numeric quantity or cost throws here and is reported by
                    // showAlertDialogErrorType in the catch at the end, before anything is stored.
                    double cantidadT = Double.parseDouble(campo_cantidad.getText().toString());
                    if (cantidadT == 0) {
                        Toast.makeText(getActivity(), "La cantidad no puede ser 0", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    double costo = Double.parseDouble(campo_costo.getText().toString());
                    DecimalFormat df = new DecimalFormat("0.00");
                    // Rounds the cost to two decimals with the same comma-to-dot swap, so 12.3456
                    // becomes 12.35.
                    costo = Double.parseDouble(df.format(costo).replace(",", "."));
                    JSONArray matriz = new JSONArray();
                    try {
                        // The new entry's own quantity is 1 with "*", its matriz is empty and its
                        // flags are 0. A "%" of 0 keeps the cost fields visible when the code is
                        // later opened in alertDialogAdd or EditFilaTabla.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("codigo", codigo);
                        jsonObject.put("descripcion", descripcion);
                        jsonObject.put("tipo", index);
                        jsonObject.put("unidad", unidad);
                        jsonObject.put("costo", costo);
                        jsonObject.put("/", "*");
                        jsonObject.put("cantidad", 1.00);
                        jsonObject.put("matriz", matriz);
                        jsonObject.put("premium", 0);
                        jsonObject.put("image", "");
                        jsonObject.put("tipo%", 0);
                        jsonObject.put("%", 0);

                        // The entry is stored before the row is added, so later getCodigo calls
                        // from EditFilaTabla or from the reload in onViewCreated can find the
                        // code.
                        GetData.addCodigo(codigo, jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    double cantidadf;

                    // Same direction rule as in alertDialogAdd: position 0 keeps the quantity and
                    // any other position uses its reciprocal.
                    if (multD.getSelectedItemPosition() == 0) {
                        cantidadf = cantidadT * 1;
                    } else {
                        cantidadf = 1.00 / cantidadT;
                    }
                    DecimalFormat format = new DecimalFormat("0.0000");
                    cantidadf = Double.parseDouble(format.format(cantidadf).replace(",","."));
                    tablacontrol.addFila(cantidadf, unidad, descripcion, costo, codigo);
                    double cantidadF = Double.parseDouble(format.format(Double.parseDouble(campo_cantidad.getText().toString())).replace(",","."));
                    try {
                        String a;
                        if (multD.getSelectedItemPosition() == 1) {
                            a = "/";
                        } else {
                            a = "*";
                        }
                        JSONObject object = new JSONObject();
                        object.put("cantidad", cantidadF);
                        object.put("codigo", codigo);
                        object.put("/", a);
                        TablaData.put(object);
                        ((new_insumo) getActivity()).setDataTabla(TablaData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (BContinuar == false) {
                        continuar.setBackgroundResource(R.drawable.border_corner);
                        BContinuar = true;
                    }
                    // Types at positions 2 and 5 then open Fragment_new_03_basicos, passing the
                    // new code under the "codigo" argument.
                    if (posicion == 2 || posicion == 5) {
                        Bundle bundle = new Bundle();
                        bundle.putString("codigo", codigo);
                        cambiarfragmentBasicos(bundle);
                    }
                }catch (Exception exp){
                    exp.printStackTrace();
                    showAlertDialogErrorType(exp,getActivity());
                }
            }


        });
        Obj_Alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        Obj_Alert.show();

    }

    /**
     * Each call creates its own Random and draws length characters uniformly from the ten digits.
     */
    private static String random09(int length){
        Random random = new Random();
        StringBuilder builder = new StringBuilder(length);
        for (int i=0;i<length;i++){
            builder.append("0123456789".charAt(random.nextInt("0123456789".length())));
        }
        return builder.toString();
    }
    /**
     * Draws length characters uniformly from the 26 uppercase letters.
     */
    private static String randomAZ(int length){
        Random random = new Random();
        StringBuilder builder = new StringBuilder(length);
        for (int i=0;i<length;i++){
            builder.append("QWERTYUIOPASDFGHJKLZXCVBNM".charAt(random.nextInt("QWERTYUIOPASDFGHJKLZXCVBNM".length())));
        }
        return builder.toString();
    }
    /**
     * Draws length characters uniformly from the 36 digits and uppercase letters combined.
     */
    private static String random(int length){
        Random random = new Random();
        StringBuilder builder = new StringBuilder(length);
        for (int i=0;i<length;i++){
            builder.append("0123456789QWERTYUIOPASDFGHJKLZXCVBNM".charAt(random.nextInt("0123456789QWERTYUIOPASDFGHJKLZXCVBNM".length())));
        }
        return builder.toString();
    }
    /**
     * A NumberFormatException gets a message about invalid values; any other exception is named by
     * its simple class name.
     */
    private static void showAlertDialogErrorType(Exception e,Activity activity){
        String titulo;
        if (e instanceof NumberFormatException){
            titulo = "Ha ocurrido un error: " + "Los valores ingresados son incorrectos.";
        }else {
            titulo = "Ha ocurrido un error: "+ e.getClass().getSimpleName();
        }
        new AlertDialog.Builder(activity)
                .setTitle("Error")
                .setMessage(titulo)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Back step for this screen: an open search page is closed first, and only when it is hidden
     * does the back stack pop.
     */
    public void atras() {
        if (searchPage.isShown()){
            searchPage.setVisibility(View.GONE);
        }else {
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }
    /**
     * Uses add rather than replace, so this fragment keeps its view under the new one. Popping the
     * back stack removes only the added fragment.
     */
    private void cambiarfragmentBasicos(Bundle bundle){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment_new_03_basicos fragment = new Fragment_new_03_basicos();
        fragment.setArguments(bundle);
        transaction.add(R.id.root_frame, fragment,"add");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }
    /**
     * Reuses the alert_addmat dialog for the row at indexx, with an "Editar: " title. The quantity
     * field is not pre-filled, so the user has to type it again. Accept rewrites the row and its
     * TablaData entry; Eliminar removes both.
     */
    private void EditFilaTabla(final int indexx,final String codigoT) {
        JSONObject jsonObject = null;
        try {
            jsonObject = GetData.getCodigo(codigoT);
            final String unidad = jsonObject.getString("unidad");
            final String descripcion = jsonObject.getString("descripcion");
            final int tipo = jsonObject.getInt("tipo");
            double costo = jsonObject.getDouble("costo");
            int porcentaje  = jsonObject.getInt("%");
            String textoTipo = "Editar: ";
            switch (tipo) {
                case 1:
                    textoTipo = textoTipo + "Material";
                    break;
                case 2:
                    textoTipo = textoTipo + "Mano de Obra";
                    break;
                case 3:
                    textoTipo = textoTipo + "Equipo y Herramienta";
                    break;
                case 4:
                    textoTipo = textoTipo + "Basico";
                    break;
            }

            AlertDialog.Builder Obj_Alert = new AlertDialog.Builder(getActivity());
            Obj_Alert.setTitle(textoTipo);
            LayoutInflater linf = LayoutInflater.from(getActivity());
            final View inflator = linf.inflate(R.layout.alert_addmat,null);
            final EditText campo_concepto = (EditText) inflator.findViewById(R.id.insumo_alert_concepto);
            final EditText Campo_unidad = (EditText) inflator.findViewById(R.id.insumo_alert_unidad);
            final EditText campo_cantidad = (EditText) inflator.findViewById(R.id.insumo_alert_cantidad);
            final EditText campo_costo = (EditText) inflator.findViewById(R.id.insumo_alert_costo);
            final EditText campo_importe = (EditText) inflator.findViewById(R.id.insumo_alert_importe);
            final double costoFijo = costo;
            final Spinner multD = (Spinner) inflator.findViewById(R.id.por_mul);
            final NumberFormat format = NumberFormat.getCurrencyInstance();
            String costoF = format.format(costo);
            String importeR = format.format(0);
            if (porcentaje==1){
                final TextInputLayout textcosto = (TextInputLayout) inflator.findViewById(R.id.textcosto);
                final TextInputLayout textimporte = (TextInputLayout) inflator.findViewById(R.id.textimporte);
                multD.setVisibility(View.GONE);
                textcosto.setVisibility(View.GONE);
                textimporte.setVisibility(View.GONE);
            }
            campo_concepto.setText(descripcion);
            Campo_unidad.setText(unidad);
            campo_costo.setText(costoF);
            campo_importe.setText(importeR);


            multD.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        campo_importe.setText(cambiaImporte(campo_cantidad.getText().toString(),costoFijo,multD));
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            campo_cantidad.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    campo_importe.setText(cambiaImporte(campo_cantidad.getText().toString(),costoFijo,multD));
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            Obj_Alert.setView(inflator);
            Obj_Alert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface,int i) {
                    try {
                        // A zero or unparseable quantity leaves the row and TablaData unchanged.
                        double cantidadT = Double.parseDouble(campo_cantidad.getText().toString());
                        if (cantidadT!=0){
                            double cantidadf ;
                            if (multD.getSelectedItemPosition()==0){
                                cantidadf  = cantidadT * 1;
                            }else{
                                cantidadf = 1.00 / cantidadT;
                            }
                            DecimalFormat format = new DecimalFormat("0.0000");
                            cantidadf = Double.parseDouble(format.format(cantidadf).replace(",","."));
                            tablacontrol.editarFilaTabla(indexx,cantidadf,unidad,descripcion,costoFijo,codigoT);

                            double cantidadF = Double.parseDouble(format.format(Double.parseDouble(campo_cantidad.getText().toString())).replace(",","."));
                            try {
                                String a ;
                                if (multD.getSelectedItemPosition()==1){
                                    a = "/";
                                }else {
                                    a = "*";
                                }
                                // The row index is one above the TablaData position, so row indexx
                                // edits entry indexx - 1. That entry is changed in place and the
                                // whole array is handed back to the activity.
                                JSONObject object = TablaData.getJSONObject(indexx - 1);

                                object.put("cantidad",cantidadF);
                                object.put("codigo",codigoT);
                                object.put("/",a);
                                ((new_insumo) getActivity()).setDataTabla(TablaData);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (NumberFormatException exception) {
                        exception.printStackTrace();

                    }
                }
            });
            Obj_Alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface,int i) {
                }
            });
            Obj_Alert.setNeutralButton("Eliminar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface,int i) {
                    // Removes the row, then copies every entry except indexx - 1 into a new array,
                    // keeping the rest in order, and that array replaces TablaData.
                    tablacontrol.eliminaFila(indexx);
                    JSONArray array = new JSONArray();
                    for (int i1 = 0; i1 < TablaData.length(); i1++) {
                        if (i1!=indexx-1){
                            try {
                                array.put(TablaData.get(i1));
                            }catch (Exception exception){
                                exception.printStackTrace();
                            }
                        }
                    }
                    TablaData = array;
                    ((new_insumo) getActivity()).setDataTabla(TablaData);

                }
            });
            Obj_Alert.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
