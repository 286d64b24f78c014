/*
 * Lists the categories (partidas) that getData writes into a shared list, followed by one fixed
 * intelimat row, and opens Fragment_cat2 for the tapped row. onViewCreated wires the list, adapter
 * and tap handler and creates GetData; onResume then empties the list, refills it and redraws it,
 * so every return to this screen rebuilds the rows. A tap packs the row's title, its position and
 * whether it is the intelimat row into a Bundle, and cambiarfragment swaps Fragment_cat2 into
 * root_frame with those arguments.
 */
package com.tallerex.architecture.modoBasico;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallerex.architecture.ConceptosAdapter;
import com.tallerex.architecture.R;
import com.tallerex.architecture.getData;
import com.tallerex.architecture.listviewadapter;

import java.util.ArrayList;

public class Fragment_cat extends Fragment {

    private ConceptosAdapter adapter;
    /**
     * The adapter holds this same list, so rows written into it appear once notifyDataSetChanged
     * runs.
     */
    private ArrayList<listviewadapter> DatListview;
    private ListView lvConceptos;
    private getData GetData;

    public Fragment_cat(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_catalogo, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.addMatriz);
        // The catalogue layout carries an add button that this screen hides.
        fab.setVisibility(View.GONE);

        DatListview = new ArrayList<>();
        adapter = new ConceptosAdapter(getActivity(), DatListview);
        lvConceptos =(ListView) v.findViewById(R.id.conceptos);
        lvConceptos.setAdapter(adapter);

        lvConceptos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Partida", DatListview.get(position).getTitulo());
                    // Fragment_cat2 reads this position as the category index it asks getData for.
                    bundle.putInt("ArrayPart", position);
                    if(DatListview.get(position).getComentario().equals("intelimat")) {
                        bundle.putBoolean("Intelimat", true);
                    }else{
                        bundle.putBoolean("Intelimat", false);}
                    cambiarfragment(bundle);
                }
        });
        GetData =  new getData(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first because the fill only appends; without it each resume, such as Back from
        // Fragment_cat2, would repeat every row.
        DatListview.clear();
        rellenarArrayList();
        adapter.notifyDataSetChanged();
    }

    public void rellenarArrayList() {
        GetData.RellenaPartidas(DatListview);
        // Appended after the filled rows, so with five categories the intelimat row sits at
        // position 5.
        DatListview.add(new listviewadapter(getString(R.string.intelimat), "", R.drawable.intelimateriales, "intelimat"));
    }

    private void cambiarfragment(Bundle b) {
        FragmentTransaction transaction2 = getFragmentManager().beginTransaction();
        Fragment_cat2 partidaSelec = new Fragment_cat2();
        partidaSelec.setArguments(b);
        // Added to the back stack, so Back restores this list and its onResume refills it.
        transaction2.replace(R.id.root_frame, partidaSelec, "anadirr");
        transaction2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction2.addToBackStack(null);
        transaction2.commit();
    }
}
