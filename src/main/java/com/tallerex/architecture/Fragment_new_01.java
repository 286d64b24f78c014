/*
 * First step of an entry flow hosted by the new_insumo activity, which every cast here assumes.
 * The user types a description, and at least two characters enable Continue, which hands the text
 * to the activity and swaps in Fragment_new_02. A search panel, opened through action_dup, starts
 * a BuscaAsynTask for each query longer than two characters. The task either replays rows cached
 * by SearchInsertaBusqueda2 or scans the "codigos" object from getData, publishing up to 30
 * matches into the shared list. Tapping a match either opens the billing screen for premium
 * entries or fills the description, unit and matrix in the activity.
 */
package com.tallerex.architecture;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerex.architecture.sync.functions;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_new_01 extends Fragment {
    private TextView continuar;
    private EditText descripcion;
    /**
     * Mirrors which background Continue shows. The watcher changes the drawable only when this
     * flag flips, so the two must stay in step.
     */
    private boolean BContinuar;
    private LinearLayout page_Search;
    private SearchView search;
    /**
     * Backing list of the results ListView. The task fills it through onPreExecute and
     * onProgressUpdate, and the item click reads it by position.
     */
    private ArrayList<listviewadapter> DatListviewBB;
    private ConceptosAdapter adapter;
    private boolean PremiumGlobal;
    private ProgressBar pB;
    /**
     * Created at the end of onViewCreated. The listeners and the search task that use it run only
     * after that.
     */
    getData GetData;
    /**
     * Most recent search task, replaced on each query longer than two characters so that only one
     * is meant to publish rows.
     */
    private BuscaAsynTask tareaB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_01, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        descripcion=(EditText) view.findViewById(R.id.campo_descripcion);
        continuar=(TextView) view.findViewById(R.id.continuar);


        descripcion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // "ab" enables Continue and "a" disables it again. Repeated edits on the same side
                // of the threshold leave the background alone.
                if(s.length()>=2){
                    if(!BContinuar){
                        continuar.setBackgroundResource(R.drawable.border_corner);
                        BContinuar=true;
                    }
                }else{
                    if(BContinuar){
                        continuar.setBackgroundResource(R.drawable.border_corner2);
                        BContinuar=false;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Taps while Continue is disabled are ignored, so the activity never receives a
               // description shorter than two characters.
               if(BContinuar){
                   ((new_insumo)getActivity()).setConcepto(descripcion.getText().toString());
                   seconFragment();
               }
            }
        });



        //Buscador-------------
        page_Search=(LinearLayout)view.findViewById(R.id.search_Page);
        search = (SearchView) view.findViewById(R.id.search);
        pB = (ProgressBar)view.findViewById(R.id.progressBar_busquedaR);
        // Closing the SearchView hides the whole panel and brings back the activity's duplicate
        // icon. Returning false keeps the SearchView's own close handling.
        search.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
               sercah_icon(false);
                return false;
            }
        });


        /*Evento de búsqueda*/
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                /*Tecleo rápido ignorar*/
                try {
                    // Only queries longer than two characters search, so "ab" clears the list and
                    // hides the progress bar. A running task is cancelled first, on both paths, so
                    // its remaining rows are not published into the cleared list.
                    if (newText.length() > 2) {
                        if (tareaB != null){
                            if (tareaB.getStatus() == AsyncTask.Status.RUNNING) {
                                tareaB.cancel(true);
                            }
                        }
                        tareaB = new BuscaAsynTask();
                        tareaB.execute(newText);
                    } else {
                        if (tareaB != null) tareaB.cancel(true);
                        DatListviewBB.clear();
                        adapter.notifyDataSetChanged();
                        if(pB.isShown()){pB.setVisibility(View.GONE);}
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        // The list and adapter are built after the listeners are registered. The listeners only
        // reach them when they fire later.
        DatListviewBB = new ArrayList<>();
        adapter = new ConceptosAdapter(getContext(), DatListviewBB);
        ListView mListView = (ListView) view.findViewById(R.id.resultados);
        mListView.setAdapter(adapter);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //Item sin código: no hubo resultados (la fila guardada en cache lleva "sinresultado")
                if(DatListviewBB.get(i).getComentario().equals("") || DatListviewBB.get(i).getComentario().equals("sinresultado")){
                    Toast.makeText(getContext(), "No se han encontrado resultados para tu búsqueda", Toast.LENGTH_SHORT).show();
                }else{
                    try {
                        // The concept's JSON is fetched before the premium check, but its "unidad"
                        // and "matriz" are read only on the non-premium path.
                        JSONObject codigo= GetData.getCodigo(DatListviewBB.get(i).getComentario());
                        /*Esta Premium?*/
                        if(GetData.getPremium(DatListviewBB.get(i).getComentario(),PremiumGlobal)){
                            //Redirec a la pagina de premium
                            Intent intent = new Intent().setClass(getContext(), billing.class);
                            startActivity(intent);
                        }else{
                            // A chosen result closes the search panel, fills the description with
                            // both title parts and moves the cursor to the end.
                            sercah_icon(false);
                            descripcion.setText(DatListviewBB.get(i).getTitulo() + DatListviewBB.get(i).getTitulo2());
                            descripcion.setSelection(descripcion.getText().length());
                            ((new_insumo)getActivity()).setUnidad(codigo.getString("unidad"));
                            // The matrix is rebuilt from its text, so the activity receives a new
                            // JSONArray object rather than the one held by codigo.
                            JSONArray matriz=new JSONArray(codigo.getJSONArray("matriz").toString());
                            ((new_insumo)getActivity()).setDataTabla(matriz);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    //Buscador-------------
        GetData=new getData(getContext());
        //Es premium
        PremiumGlobal = functions.GetPremiumGlobal(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        //Validar el input
        if(descripcion.length()>=2){
            continuar.setBackgroundResource(R.drawable.border_corner);
            BContinuar=true;
        }else{
            continuar.setBackgroundResource(R.drawable.border_corner2);
            BContinuar=false;
        }
        descripcion.requestFocus();
    }

    /**
     * Replaces the container's content with the unit step and adds the change to the back stack,
     * so Back returns here with the reverse animations. Afterwards the activity's duplicate icon
     * is hidden, and any failure of that cast is only logged.
     */
    private void seconFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment_new_02 fragment = new Fragment_new_02();
        fragmentTransaction.setCustomAnimations(R.anim.enter_right,R.anim.exit_left,R.anim.exit_right, R.anim.enter_left);
        fragmentTransaction.replace(R.id.root_frame, fragment, "new2");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        try {
            //Esconder el icono de duplicar
            ((new_insumo)getActivity()).itemDup_icon(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the search panel only if it is hidden. setIconified(false) expands the SearchView so
     * the user can type at once.
     */
    public void action_dup() {
        if(!page_Search.isShown()){
            sercah_icon(true);
            search.setIconified(false);
        }
    }

    /**
     * Keeps the panel and the activity's duplicate icon mutually exclusive: showing one hides the
     * other.
     */
    private void sercah_icon(boolean show) {
        if(show){
            page_Search.setVisibility(View.VISIBLE);
            ((new_insumo)getActivity()).itemDup_icon(false);
        }else{
            page_Search.setVisibility(View.GONE);
            ((new_insumo)getActivity()).itemDup_icon(true);
        }
    }

    /**
     * Takes the query as its one argument and publishes each row as four strings: first part,
     * rest, drawable id as text and concept code. It returns true, or null after a JSON error, and
     * onPostExecute ignores null.
     */
    private class BuscaAsynTask extends AsyncTask<String, String, Boolean> {
        String busqueda;
        @Override
        protected Boolean doInBackground(String... args) {
            // Kept in a field so onPostExecute can quote it in the placeholder row.
            busqueda = args[0];
            try {
                SearchInsertaBusqueda2 busquedaState = new SearchInsertaBusqueda2(getContext());
                // A false result means no cache exists for this query, so the full code list is
                // scanned.
                if(!busquedaState.Consulta(busqueda)){
                    JSONObject jsonPrincipal = GetData.getJsonObjG();
                    JSONObject codigos = jsonPrincipal.getJSONObject("codigos");
                    // Keys are visited in the JSONObject's own order. The scan stops on
                    // cancellation or at the 30th match.
                    Iterator<String> sourceIterator = codigos.keys();
                    int suma = 0;
                    JSONArray insertaCache=new JSONArray();
                    for (String key1 : iterate(sourceIterator)) {
                        if (isCancelled()) {
                            break;
                        } else {
                            JSONObject codigo = codigos.getJSONObject(key1);
                            // Entries without "descpcorto" are skipped entirely and add nothing to
                            // the count.
                            if (codigo.has("descpcorto")) {
                                String titulo = codigo.getString("descripcion");
                                String CodigoConcepto = codigo.getString("codigo");
                                int acortado = codigo.getInt("descpcorto");
                                int premium = codigo.getInt("premium");
                                String resource = "@drawable/" + codigo.getString("image");
                                // The image is resolved by resource name, and getIdentifier yields
                                // 0 when no drawable has that name.
                                int imageResource = getContext().getResources().getIdentifier(resource, null, getContext().getPackageName());

                                // The " (Premium)" suffix is added before matching, so for a
                                // non-premium user a query like "prem" matches every premium
                                // entry.
                                if (premium == 1) {
                                    if (!PremiumGlobal) {
                                        titulo += " (Premium)";
                                    }
                                }

                                //Cortar el String JSON
                                String[] dividir = titulo.split(" ");
                                String inicio = "";
                                String resto = "";
                                for (int i = 0; i < acortado; i++) {
                                    inicio += dividir[i] + " ";
                                }
                                for (int i = acortado; i < dividir.length; i++) {
                                    resto += dividir[i] + " ";
                                }
                                // Case-insensitive substring match against the whole title, suffix
                                // included, not against the split parts.
                                boolean contieneDatos = titulo.toLowerCase().contains(busqueda.toLowerCase());
                                if (contieneDatos) {
                                    //Guardo el item actual para la cache
                                    JSONObject insertaActual=new JSONObject();
                                    insertaActual.put("titulo",inicio);
                                    insertaActual.put("descripcion",resto);
                                    insertaActual.put("drawable",imageResource);
                                    insertaActual.put("CodigoConcepto",CodigoConcepto);
                                    insertaCache.put(insertaActual);

                                    publishProgress(inicio, resto, imageResource + "", CodigoConcepto);
                                    suma++;
                                }

                            }
                            if (suma == 30) {
                                break;
                            }
                        }
                    }

                    // Nothing is cached after a cancel, so a partial list is never stored. The
                    // "sinresultado" row goes only into the cache, while the live list gets its
                    // placeholder in onPostExecute.
                    if (!isCancelled()) {
                        if (suma == 0) {
                            String resource = "@drawable/no_search";
                            int imageResource = getContext().getResources().getIdentifier(resource, null, getContext().getPackageName());
                            //Agregando el objeto busqueda en el caso de que no se encuentre
                            JSONObject sinResultados=new JSONObject();
                            sinResultados.put("titulo",busqueda);
                            sinResultados.put("descripcion","No se han encontrado resultados para tu búsqueda");
                            sinResultados.put("drawable",imageResource);
                            sinResultados.put("CodigoConcepto","sinresultado");
                            insertaCache.put(sinResultados);
                        }
                        if(!busquedaState.Verifica()) {
                            //Insertar Cache
                            busquedaState.insertaCache(busqueda, insertaCache);
                        }
                    }

                }else{
                    //Cargar json cache
                    JSONArray searchObj = new JSONArray(busquedaState.Recupera(busqueda));
                    for (int i = 0; i < searchObj.length(); i++) {
                        if (!isCancelled()) {
                            JSONObject datSearch = searchObj.getJSONObject(i);
                            String inicio = datSearch.getString("titulo");
                            String resto = datSearch.getString("descripcion");
                            int imageResource = datSearch.getInt("drawable");
                            String CodigoConcepto = datSearch.getString("CodigoConcepto");
                            publishProgress(inicio, resto, imageResource + "", CodigoConcepto);
                        } else {
                            break;
                        }
                    }
                }
                busquedaState.closeDB();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return true;
        }

        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread. Rows still queued by a cancelled task are dropped, and each
            // row is notified, so the list never holds rows that the ListView was not told of.
            if (isCancelled()) return;
            DatListviewBB.add(new listviewadapter(progress[0], progress[1], Integer.parseInt(progress[2]),progress[3]));
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts, so rows from an earlier
            // query are cleared before new ones arrive.
            if(!pB.isShown()){pB.setVisibility(View.VISIBLE);}
            DatListviewBB.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null result from a JSON error leaves the list and the progress bar as they are.
            if(result != null && result) {
                // An empty list after a completed run gets one placeholder row with an empty code,
                // which the item click treats as no result. Query xyz shows the title "xyz" in
                // quotes.
                if (DatListviewBB.size()==0) {
                    String resource = "@drawable/no_search";
                    int imageResource = getContext().getResources().getIdentifier(resource, null, getContext().getPackageName());
                    DatListviewBB.add(new listviewadapter("\"" + busqueda + "\"", "No se han encontrado resultados para tu búsqueda", imageResource,""));
                }
                adapter.notifyDataSetChanged();
                if(pB.isShown()){pB.setVisibility(View.GONE);}
            }
        }

        protected void onCancelled() {}
    }

    /**
     * Wraps the iterator so for-each can use it. The wrapper hands out the same iterator each
     * time, so it can be iterated only once.
     */
    private <T> Iterable<T> iterate(final Iterator<T> i) {
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return i;
            }
        };
    }


    /**
     * Back first closes an open search panel and finishes the activity only when the panel is
     * hidden.
     */
    public void atras() {
        if(page_Search.isShown()){
            sercah_icon(false);
        }else{
            getActivity().finish();
        }
    }

    public void editConcep(String code) {
        editConcepto(code);
    }

    /**
     * For a premium code, opens billing and finishes the activity. Otherwise it fills the
     * description, unit and matrix and records the code as the one being edited, which
     * Fragment_new_04 checks in onResume. A bad matrix is only logged, and the edit code is still
     * set.
     */
    private void editConcepto(String code) {
        try {
            if (GetData.getPremium(code, PremiumGlobal)) {
                //Redirec a la pagina de premium
                Intent intent = new Intent().setClass(getContext(), billing.class);
                startActivity(intent);
                //finalizo la actividad
                getActivity().finish();
            } else {
                descripcion.setText(GetData.getDescripcion(code));
                descripcion.setSelection(descripcion.getText().length());
                ((new_insumo) getActivity()).setUnidad(GetData.getUnidad(code));

                try {
                    JSONArray matriz = new JSONArray(GetData.getMatriz(code).toString());
                    ((new_insumo) getActivity()).setDataTabla(matriz);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //guardo el código que se está editando
                ((new_insumo) getActivity()).setCodigoEditar(code);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

}
