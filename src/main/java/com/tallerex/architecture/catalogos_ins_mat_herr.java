/*
 * Shows one cost catalog (materials, labour, machinery or basics) in a TablaControl, chosen by the
 * int extra "catalogo" that the launching intent carries. On the first onResume it filters the
 * entries of GetData.JsonCodigos() by their "tipo" on a background thread, sorts them by
 * description and posts each row to the table on the UI thread. If GetData reports a pending price
 * update, it recalculates basic prices before loading. A tap opens an edit dialog or the
 * basic_alert screen. A long press opens a right-hand drawer whose delete item reads the row saved
 * in the glob fields; deletion first asks GetData whether the code can be removed. The menu's
 * price download shows an explanation that can be turned off, then depends on the premium flag.
 */
package com.tallerex.architecture;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerex.architecture.sync.functions;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class catalogos_ins_mat_herr extends AppCompatActivity {
    /**
     * Catalog selector from the "catalogo" extra: 1 materials, 2 labour, 3 machinery, 4 basics;
     * the default 0 leaves the title unset and loads nothing.
     */
    private int typeCatalogo ;
    /**
     * Read once in onCreate; ejecutafuncion uses it to choose between the download confirmation
     * and the premium prompt.
     */
    private boolean PremiumGlobal = false;
    private DrawerLayout mDrawer;
    /**
     * Makes onResume load the table only once per instance, so coming back from basic_alert or
     * billing does not add the rows a second time.
     */
    private boolean primeravez = false;
    private TablaControl tablacontrol;
    private getData GetData ;

    /**
     * Row last long-pressed, written by detalles_navigationConcep before the drawer opens and read
     * by the drawer's delete item; it stays set until the next long press.
     */
    private int globIndexx ;
    private String globCodigo ;
    private String globConcep ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insumos);
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // This will display an Up icon (<-)
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,GravityCompat.END);//El navigationview derecho solo se abre desde código

        // getExtras() must not be null, so this screen has to be started with an extras bundle; a
        // missing "catalogo" key yields 0.
        this.typeCatalogo =  getIntent().getExtras().getInt("catalogo", 0);
        tablacontrol = (TablaControl) findViewById(R.id.tablaControl);
        tablacontrol.ocultaViewResultados(true);
        // The title is the catalog name plus the suffix from getDateAct, which is empty when no
        // update date is stored; values other than 1 to 4 leave the concept unset.
        if(typeCatalogo == 1){
            tablacontrol.setConcepto(getString(R.string.materiales)+getDateAct());
        }else  if(typeCatalogo == 2){
            tablacontrol.setConcepto(getString(R.string.manoobra)+getDateAct());
        }else  if(typeCatalogo == 3){
            tablacontrol.setConcepto(getString(R.string.maquinaria)+getDateAct());
        }else  if(typeCatalogo == 4){
            tablacontrol.setConcepto(getString(R.string.matrices)+getDateAct());
        }

        // A short tap edits the row and a long tap opens the side drawer for it; taps on the
        // quantity are ignored.
        tablacontrol.setonClickTablaListener(new onClickTablaListener() {
            @Override
            public void onClickFila(int index, double cantidad, String uniodad, String name,double importe, double subtotal, String codigo) {
                EditFilaTabla(index,codigo);
            }

            @Override
            public void onClickLongFila(int index, double cantidad, String uniodad, String name,double importe, double subtotal, String codigo) {
                detalles_navigationConcep(  index,    codigo,   name);
            }

            @Override
            public void onClickCantidad(int index, double cantidad, String uniodad, String name,double importe, double subtotal, String codigo) {

            }
        });

        this.GetData = new getData(this);


        // The single handler serves the whole right drawer: only the delete item does anything,
        // using the glob fields saved by the last long press, and any selection closes the drawer;
        // returning false leaves the item unselected.
        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view2);
        // Set behavior of Navigation drawer
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    // This method will trigger on item Click of navigation menu
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        int id = menuItem.getItemId();
                        if (id == R.id.nav_cat_suprimir) {
                            mensajeDeleteLongClick(globIndexx,globCodigo,globConcep);
                        }
                        //Al elegir cualquier opción el menu navigaion se cierra
                        mDrawer.closeDrawer(GravityCompat.END);
                        return false;
                    }
                });


        // Cached here, so a purchase completed later in billing is not seen by this instance.
        this.PremiumGlobal = functions.GetPremiumGlobal(this);


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_price, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home closes the screen; the download action runs function 1 through
        // mensajePersonalNoShow, keyed by "download_preciosCat2", so the explanation can be
        // suppressed permanently.
        if(id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_downprice) {
            mensajePersonalNoShow(getString(R.string.actmat3),getString(R.string.downmsg),1,"download_preciosCat2");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When GetData flags pending price changes (set after an edit is saved in EditFilaTabla),
        // basic prices are recalculated first and actualizaBasicosData then calls obtenerDatos;
        // otherwise the catalog loads directly, unless typeCatalogo is 0.
        if(this.primeravez == false) {
            if (GetData.getActualizaPreciosUpdate() == true) {
                actualizaBasicosData();
            } else {
                if(this.typeCatalogo != 0 ){
                    obtenerDatos(this.typeCatalogo);
                }
            }
            this.primeravez =true;
        }
    }

    /**
     * Builds the rows off the UI thread behind a modal, non-cancelable dialog; only JSON work runs
     * on the worker, and every table change is posted back with runOnUiThread.
     */
    private void obtenerDatos(final int typeIns){
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.dialogP3));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Types 1 and 3 share insumo_herram, type 4 uses basicos, and type 2 uses
                    // manoO, which sorts and adds its two groups itself.
                    if(typeIns == 1){
                        // materiales
                        JSONArray lista = insumo_herram(typeIns);
                        OrdenarJson(lista);
                    }else if(typeIns == 2 ){
                        // mano de obra
                        manoO();
                    }else if(typeIns == 3 ){
                        /// maquinar
                        JSONArray lista = insumo_herram(typeIns);
                        OrdenarJson(lista);
                    }else if(typeIns == 4 ){
                        /// basicos
                        JSONArray listaobj = basicos();
                        OrdenarJson(listaobj);
                    }


                    /// Cierra el dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(pDialog.isShowing()){
                                    pDialog.dismiss();
                                }
                            } catch (final Exception e) {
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
     * Runs ActualizaPreciosBasicos on a worker thread, then calls obtenerDatos on the UI thread.
     * obtenerDatos shows its own dialog and returns at once, so this dialog closes just after the
     * loading dialog appears.
     */
    private void actualizaBasicosData(){
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.dialogP4));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {

                /// Actualiza los precios de los basicos
                GetData.ActualizaPreciosBasicos();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        /// Primero se actualiza los precios de los basicos y despues se llama a  los datos.
                        obtenerDatos(typeCatalogo);

                        // Se cierra el dialog.
                        if(pDialog.isShowing()){
                            pDialog.dismiss();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Scans every entry of the code map and copies descripcion, codigo, unidad and costo for those
     * whose "tipo" equals the argument. Order follows the key iterator and is unsorted. An entry
     * lacking any of these keys makes the method return null, and OrdenarJson then adds nothing.
     */
    private JSONArray insumo_herram(int tipo){
        try{
            JSONObject hashCodigo = GetData.JsonCodigos();
            //Usando un bucle for each
            JSONArray listaobj = new JSONArray();
            // iterate wraps the single-use keys() iterator so it can drive a for-each loop.
            for (String str : iterate(hashCodigo.keys())) {
                JSONObject u = hashCodigo.getJSONObject(str);
                int TIPO =  u.getInt("tipo");
                if(TIPO == tipo){
                    String Concepto = u.getString("descripcion");
                    String Codigo = u.getString("codigo");
                    String Unidad = u.getString("unidad");
                    double costo = u.getDouble("costo");

                    JSONObject objecto = new JSONObject() ;
                    objecto.put("descripcion", Concepto);
                    objecto.put("codigo", Codigo );
                    objecto.put("unidad", Unidad);
                    objecto.put("costo", costo );
                    listaobj.put(objecto);
                }
            }
            return listaobj;

        }catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Loads type 2 entries in two groups: codes starting with "MO" in lista1 and all others in
     * lista2. Each group is sorted and added on its own, so every "MO" row comes before the rest,
     * e.g. "MO05 Zapatos" is listed above "CU01 Albañil" despite the alphabet.
     */
    private void manoO(){
        try{
            JSONObject hashCodigo = GetData.JsonCodigos();
            //Usando un bucle for each
            JSONArray lista1 = new JSONArray();
            JSONArray lista2 = new JSONArray();

            for (String str : iterate(hashCodigo.keys())) {
                JSONObject u = hashCodigo.getJSONObject(str);
                int TIPO =  u.getInt("tipo");
                if(TIPO == 2){
                    String Concepto = u.getString("descripcion");
                    String Codigo = u.getString("codigo");
                    String Unidad = u.getString("unidad");
                    double costo = u.getDouble("costo");
                    // A code shorter than two characters throws here; the catch below then ends
                    // the method before either OrdenarJson call, so the catalog shows no rows.
                    String ins = u.getString("codigo").substring(0,2);
                    if(ins.equals("MO")){
                        JSONObject objecto = new JSONObject() ;
                        objecto.put("descripcion", Concepto);
                        objecto.put("codigo", Codigo );
                        objecto.put("unidad", Unidad);
                        objecto.put("costo", costo );
                        lista1.put(objecto);
                    }else{
                        JSONObject objecto1 = new JSONObject() ;
                        objecto1.put("descripcion", Concepto);
                        objecto1.put("codigo", Codigo );
                        objecto1.put("unidad", Unidad);
                        objecto1.put("costo", costo );
                        lista2.put(objecto1);
                    }
                }
            }
            OrdenarJson(lista1);
            OrdenarJson(lista2);

        }catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lists type 4 entries except those carrying a "descpcorto" key, which are skipped whatever
     * their other fields hold.
     */
    private JSONArray basicos(){
        try{
            JSONObject hashCodigo = GetData.JsonCodigos();
            //Usando un bucle for each
            JSONArray listaobj = new JSONArray();

            for (String str : iterate(hashCodigo.keys())) {
                JSONObject u = hashCodigo.getJSONObject(str);
                int TIPO =  u.getInt("tipo");
                if(TIPO == 4){
                    if(!u.has("descpcorto")){
                        String Concepto = u.getString("descripcion");
                        String Codigo = u.getString("codigo");
                        String Unidad = u.getString("unidad");
                        double costo = u.getDouble("costo");

                        JSONObject objecto = new JSONObject() ;
                        objecto.put("descripcion", Concepto);
                        objecto.put("codigo", Codigo );
                        objecto.put("unidad", Unidad);
                        objecto.put("costo", costo );

                        listaobj.put(objecto);
                    }
                }
            }

            return listaobj;

        }catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the array into a list, sorts it by description ignoring case, then posts one addFila
     * per row with quantity 1. For example "cemento" and "Arena" compare as "cemento" and "arena",
     * so Arena comes first. A null array throws inside the try and is caught, so no rows are
     * added.
     */
    private void OrdenarJson(JSONArray listaobj){
        try{

            List<JSONObject> jsons = new ArrayList<JSONObject>();
            for (int y = 0; y < listaobj.length(); y++) {
                jsons.add(listaobj.getJSONObject(y));
            }
            Collections.sort( jsons, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    try {
                        // A missing description makes the pair compare as equal, and the sort
                        // carries on with the remaining items.
                        String lid = lhs.getString("descripcion");
                        String rid = rhs.getString("descripcion");
                        return lid.toLowerCase().compareTo(rid.toLowerCase()) ;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            });

            //Agrega las filas ya ordenadas a la tabla

            for (int j = 0; j < jsons.size(); j++) {
                // Each row gets its own final reference because the runnable runs later on the UI
                // thread, after the loop has moved on.
                final JSONObject codigo = jsons.get(j);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            tablacontrol.addFila(1,codigo.getString("unidad"),codigo.getString("descripcion"),
                                    codigo.getDouble("costo"),
                                    codigo.getString("codigo"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

            }

        }catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // An open drawer is closed first, so Back only leaves the screen once the drawer is shut.
        if(mDrawer.isDrawerOpen(GravityCompat.END)){
            mDrawer.closeDrawer(GravityCompat.END);
        }else {
            super.onBackPressed();
        }
    }

    /**
     * The Iterable hands out the same iterator every time, so it can be looped over only once.
     */
    private <T> Iterable<T> iterate(final Iterator<T>i) {
        return new Iterable<T>() {
            public Iterator<T> iterator() { return i; }
        };
    }

    /**
     * Looks up the code in GetData and, for editable types, shows the insumo_alert dialog filled
     * with its description and unit. Saving writes through GetData.SetInsumoAlert and updates the
     * row at indice in place.
     */
    private void EditFilaTabla(final int indice, final String codigoID){
        try{
            final JSONObject objecto = GetData.getCodigo(codigoID);
            AlertDialog.Builder builder;
            String tipo;
            // Only types 1 and 3 and labour codes open this inline editor. Type 4 and non-labour
            // type 2 codes open the basic_alert screen instead and return without building a
            // dialog.
            switch (objecto.getInt("tipo")) {
                case 1:
                    tipo = getString(R.string.insumo)  ;
                    break;
                case 2:
                    if(codigoID.contains("MO")){
                        tipo = getString(R.string.insumo) ;
                    }else {
                        abrirMatriz(1.0,codigoID,true); /// si fuera matriz
                        return;
                    }
                    break;
                case 3:
                    tipo = getString(R.string.maquinaria) ;
                    break;
                case 4:
                    abrirMatriz(1.0,codigoID,true); /// si fuera matriz
                    return;
                default:
                    return; ///nunca deberías de entrar
            }

            builder = new AlertDialog.Builder(this);
            builder.setTitle(tipo);

            LayoutInflater li = LayoutInflater.from(this);
            final View vista  = li.inflate(R.layout.insumo_alert,null);

             /// AUTOCOMPLETAR EN UNIDADES
            final AutoCompleteTextView UnidadEdit = (AutoCompleteTextView) vista.findViewById(R.id.insumo_alert_unidad);
            // Unit suggestions come from the unidades_autocomplete array resource.
            final String[] UNIDADES = getResources().getStringArray(R.array.unidades_autocomplete);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,UNIDADES);
            UnidadEdit.setAdapter(adapter);

            final EditText ConceptoEdit = (EditText) vista.findViewById(R.id.insumo_alert_concepto);
            final EditText  precioEdit= (EditText) vista.findViewById(R.id.insumo_alert_precio);
            String unidad = objecto.getString("unidad");
            final String concepto = objecto.getString("descripcion");
            final double precio = objecto.getDouble("costo");
            // The current cost is only a currency-formatted hint, such as 12.5 shown as "$12.50"
            // in a US locale; the field text stays empty until the user edits it or an edit button
            // fills it.
            NumberFormat formatoImporte = NumberFormat.getCurrencyInstance();
            final String  precioStr = formatoImporte.format(precio) +"";
            ConceptoEdit.setText(concepto);
            UnidadEdit.setText(unidad);
            precioEdit.setHint(precioStr);


            // Both edit buttons make their field focusable and move the cursor to its end. If the
            // price field is still empty, they replace the hint with GetPrecioProducto's value, so
            // the stored price survives a save.
            final ImageButton imagbuttoncambi = (ImageButton) vista.findViewById(R.id.img_button_edit_concepto);
            imagbuttoncambi.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    EditText ConcepEdit = (EditText) vista.findViewById(R.id.insumo_alert_concepto);
                    ConcepEdit.setFocusable(true);
                    ConcepEdit.setFocusableInTouchMode(true);
                    ConcepEdit.setSelection(ConcepEdit.getText().length());
                    ConcepEdit.requestFocus();

                    precioEdit.setHint("");
                    if(precioEdit.getText().toString().equals("")){
                        String PU = GetData.GetPrecioProducto(codigoID);
                        precioEdit.setText(PU);
                    }

                }
            });

            final ImageButton imagbuttonUnid = (ImageButton) vista.findViewById(R.id.img_button_edit_unidad);
            imagbuttonUnid.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {

                    AutoCompleteTextView UniEdit = (AutoCompleteTextView) vista.findViewById(R.id.insumo_alert_unidad);
                    UniEdit.setFocusable(true);
                    UniEdit.setFocusableInTouchMode(true);
                    UniEdit.setSelection(UniEdit.getText().length());
                    UniEdit.requestFocus();

                    precioEdit.setHint("");
                    if(precioEdit.getText().toString().equals("")){
                        String PU = GetData.GetPrecioProducto(codigoID);
                        precioEdit.setText(PU);
                    }

                }
            });

            // Percentage-type codes hide the price field and both edit buttons, and the check at
            // 533 then omits Ok and Delete, leaving a read-only dialog with only Cancel.
            if(GetData.GetTipoPorcentaje(codigoID) == true){
                precioEdit.setVisibility(View.GONE);
                imagbuttoncambi.setVisibility(View.GONE);
                imagbuttonUnid.setVisibility(View.GONE);
            }


            builder.setView(vista);




            if(GetData.GetTipoPorcentaje(codigoID) == false){


                // Saving fills an empty price from the stored one, falls back to "0.00", and
                // rounds to two decimals for the table. For example "12.5" becomes "12.50" and
                // then 12.5; the comma replace covers locales where DecimalFormat writes "12,50".
                // SetInsumoAlert receives the unrounded text.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(precioEdit.getText().toString().equals("")){
                            String PU = GetData.GetPrecioProducto(codigoID);
                            precioEdit.setText(PU);
                        }

                        String conceptoC =  ConceptoEdit.getText().toString()  ;
                        String unidadC = UnidadEdit.getText().toString() ;
                        String precioC =  precioEdit.getText().toString()  ;
                        if(precioC .equals("")){
                            precioC="0.00";
                        }
                        DecimalFormat format = new DecimalFormat("0.00");
                        double precio2 = Double.parseDouble(format.format(Double.parseDouble(precioC)).replace(",", ".")  );
                        GetData.SetInsumoAlert(codigoID,conceptoC, unidadC, precioC);
                        // Marks basic prices for recalculation; onResume checks this flag before
                        // loading, because basics are built from these unit prices.
                        GetData.setActualizaPreciosUpdate(true);
                        tablacontrol.editarFilaTabla(indice, 1,unidadC,conceptoC,precio2,codigoID);

                    }
                });

                // Passing onLong false means deletion from the editor always ends in the
                // confirmation or error dialog from mensajeDelete.
                builder.setNeutralButton(getString(R.string.eliminar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eliminaCodigo(indice, codigoID,concepto,false);

                    }
                });

            }

            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog dialog = builder.create();
            /// El diálogo se ajusta al teclado
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.show();


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the basic_alert screen for a code with the given quantity and isdata flag;
     * ActivityOptions.makeCustomAnimation exists only from API 16, so older devices start it
     * without the custom transition.
     */
    private void abrirMatriz(double Cantidad1,String ID_MATRIZ,boolean isdata) {
        Intent intent = new Intent().setClass(this, com.tallerex.architecture.modoBasico.basic_alert.class);
        intent.putExtra("Cantidad",Cantidad1);
        intent.putExtra("Codigo",ID_MATRIZ);
        intent.putExtra("isdata",isdata);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            ActivityOptions opts = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation, R.anim.animation2);
            startActivity(intent, opts.toBundle());
        } else {
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs eliminaCodigoVerif on a worker thread and handles its result on the UI thread. In
     * mensajeDelete, -2 and -1 are errors, 0 means deletable, and a positive value is a count for
     * a plural message. The long-press path has already been confirmed, so 0 deletes at once; the
     * editor path still asks.
     */
    private void eliminaCodigo(final int indice, final String codigoID,String desc, final boolean onLong){
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.dialogP3));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int eliminaCod = GetData.eliminaCodigoVerif(codigoID);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(pDialog.isShowing()){
                            pDialog.dismiss();
                        }

                        if(onLong){
                            if(eliminaCod == 0){
                                // The row is removed from the table only when GetData reports the
                                // delete succeeded, keeping table indices aligned with stored
                                // data.
                                if(GetData.eliminaCodigo(codigoID)){
                                    tablacontrol.eliminaFila(indice);
                                }
                            }else{
                                mensajeDelete(eliminaCod,codigoID,indice,desc);
                            }
                        }else{
                            mensajeDelete(eliminaCod,codigoID,indice,desc);
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Reads a per-message flag from the "settup" preferences: when it is true the function runs at
     * once; otherwise the message is shown with a "don't show again" checkbox. The dialog cannot
     * be cancelled and has only Ok, which saves the checkbox state and then runs the function.
     */
    private void mensajePersonalNoShow(String titulo, String MSG,final int funcion,final String ID_MSG){
        try{
            if(getVarSettup(ID_MSG)){ /// si es true no muestra mensaje y se ejecuta la función
                ejecutafuncion(funcion);
            }else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(titulo);
                builder.setMessage(MSG);
                builder.setCancelable(false);
                /////Agregrando el noshow al alertdialog
                LayoutInflater li = LayoutInflater.from(this);
                final View view = li.inflate(R.layout.noshow_message, null);
                final CheckBox no_show = (CheckBox) view.findViewById(R.id.noshow_checkBox);
                builder.setView(view);

                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setVarSettup(ID_MSG,no_show.isChecked());
                        ejecutafuncion(funcion);//1 es descargar los precios
                    }
                });
                builder.show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private boolean getVarSettup(String ID_MSG){
        SharedPreferences varGlobal = getSharedPreferences("settup", Context.MODE_PRIVATE);
        // Defaults to false, so a message whose key was never written is shown.
        return  varGlobal.getBoolean(ID_MSG,false);
    }

    private void setVarSettup(String ID_MSG,boolean estado){
        SharedPreferences varGlobal = getSharedPreferences("settup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = varGlobal.edit();
        editor.putBoolean(ID_MSG, estado);
        // commit writes synchronously, so the flag is stored before ejecutafuncion runs.
        editor.commit();
    }

    private void ejecutafuncion(int  functionID){
        // Only function 1, the price download, is handled; other ids do nothing.
        if(functionID == 1  ){ ///Descargar precios
            try{
                if(PremiumGlobal){ // si es premium
                    downlaodPresiosMSG(true);
                }else{
                    mensajePremium();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * isMenu picks the dialog texts and is forwarded to DescargarPrecios; ejecutafuncion always
     * passes true.
     */
    private void downlaodPresiosMSG(final boolean isMenu){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(isMenu){
            builder.setTitle(getString(R.string.actmat3));
            builder.setMessage(getString(R.string.downmsg3));
        }else{
            builder.setTitle(getString(R.string.actmat2));
            builder.setMessage(getString(R.string.downmsg2));
        }

        builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActualizarPrecios precios = new ActualizarPrecios( catalogos_ins_mat_herr.this);
                precios.DescargarPrecios(isMenu);


            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * Returns " (date)" built from the "dateUpdate" entry of "VarGlobal", or the empty string when
     * none is stored, so the title gets no empty parentheses.
     */
    private String getDateAct(){
        SharedPreferences varglobal = this.getSharedPreferences("VarGlobal", Context.MODE_PRIVATE);
        String dateUpdate = varglobal.getString("dateUpdate", "");
        if(!dateUpdate.equals("")){
            return " ("+dateUpdate +")";
        }

    return dateUpdate;
    }

    /**
     * The first switch picks the title and text and the second the buttons, both keyed on the
     * verification result. For i = 3 the plural string is chosen for quantity 3 and also receives
     * 3 as its format argument.
     */
    private void mensajeDelete(final int i,final  String IDCodigo, final int numberFila,final String concepto){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (i) {
            case -2:
                builder.setTitle(getString(R.string.error));
                builder.setMessage(getString(R.string.errorDeletMat));
                break;
            case -1:
                builder.setTitle(getString(R.string.error));
                builder.setMessage(getString(R.string.erroguardar));
                break;
            case 0:
                builder.setTitle(getString(R.string.eliminar2)+" "+concepto);
                builder.setMessage(getString(R.string.eliminarmatriz));
                break;
            default:
                builder.setTitle(getString(R.string.error));
                builder.setMessage(getResources().getQuantityString(R.plurals.eliminarCodigosP, i, i));
                break;
        }
        builder.setCancelable(false);

        switch (i) {
            case -2:
            case -1:
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                break;
            // Only result 0 offers Yes/No; Yes deletes through GetData and removes the table row
            // only if that call returns true.
            case 0:
                builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if(GetData.eliminaCodigo(IDCodigo)){
                            tablacontrol.eliminaFila(numberFila);
                        }
                    }
                });


                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                break;
            default:
                //Ok
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                break;
        }

        builder.show();
    }

    /**
     * Asks for confirmation before any check. eliminaCodigo then runs with onLong true, so a 0
     * result deletes without a second prompt, while other results still show their message.
     */
    private void mensajeDeleteLongClick(final int index,final  String Codigo,String concepto){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.eliminar2)+" "+concepto);
        builder.setMessage(getString(R.string.eliminarmatriz));
       builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                eliminaCodigo(index, Codigo,concepto,true);
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Saves the row in the glob fields before opening the drawer, since the drawer's delete item
     * reads them. It then sets the header title and an icon by GetTipo, where type 2 codes
     * containing "MO" get the labour icon and others the crew icon.
     */
    public void detalles_navigationConcep(int index,   String codigo,   String concep){

        try{
            this.globIndexx = index;
            this.globCodigo = codigo;
            this.globConcep = concep;
            mDrawer.openDrawer(GravityCompat.END);
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view2);

            View headerView = navigationView.getHeaderView(0);
            TextView nombre_filetxt= (TextView) headerView.findViewById(R.id.titulo_file);
            nombre_filetxt.setText(concep);

            ImageView imagen = (ImageView) headerView.findViewById(R.id.imageViewF);
            int tipo =GetData.GetTipo(codigo);
            switch (tipo){
                case 1: ////Material
                    imagen.setImageResource(R.drawable.ic_material);
                    break;
                case 2: ///Mano de obra
                    if(codigo.contains("MO")){
                        imagen.setImageResource(R.drawable.ic_manoo);
                    }else {
                        imagen.setImageResource(R.drawable.ic_cuadrilla);
                    }
                    break;
                case 3: ///Maquinaria
                    imagen.setImageResource(R.drawable.ic_herramienta);
                    break;
                case 4: //// Basico
                    imagen.setImageResource(R.drawable.ic_basico);
                    break;
                default:
                    break;
            }

            // Rename and add entries in the shared drawer menu are hidden, leaving delete as the
            // item that acts on this screen.
            Menu m= navigationView.getMenu();
            MenuItem m1 = m.findItem(R.id.nav_partida_renombra);
            m1.setVisible(false);
            MenuItem m2 = m.findItem(R.id.groupAnadir);
            m2.setVisible(false);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    ///Mensaje de premium
    private void mensajePremium(){

        try{
            // Premium prompt shown when the download runs without the premium flag; its positive
            // button opens the billing screen and the negative one just closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_premium3);
            builder.setTitle(getString(R.string.funcionpremiummsg));
            builder.setMessage(getString(R.string.funcionpremiummsg2));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.funcionpremiummsg3), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startBiliing();
                }
            });
            builder.setNegativeButton(getString(R.string.funcionpremiummsg4), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void startBiliing(){
        // Opens billing with a plain explicit intent; no result is read back, and PremiumGlobal is
        // not refreshed here.
        Intent intent = new Intent().setClass(this, billing.class);
        startActivity(intent);
    }

}
