/*
 * Shows the partidas catalogue and rebuilds it on every resume from getData.RellenaPartidas,
 * followed by a trailing intelimat entry. A tap replaces root_frame with Fragment_cat2 on the back
 * stack, passing the entry's title, position and intelimat flag. The floating button starts
 * new_insumo.
 */
package com.tallerex.architecture;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the partidas plus a fixed "intelimat" entry. A tap opens Fragment_cat2 for that entry,
 * and a long press opens details.
 */
public class Fragment_anadir extends Fragment {

    private ConceptosAdapter adapter;
    /**
     * The adapter holds this same list instance, so changes to it appear after
     * notifyDataSetChanged.
     */
    private ArrayList<listviewadapter> DatListview;
    private ListView lvConceptos;
    private getData GetData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_catalogo,
                container, false);


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        FloatingActionButton addmatriz=(FloatingActionButton)view.findViewById(R.id.addMatriz);
        addmatriz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom enter animation is used from JELLY_BEAN upward, and older devices
                // start the activity plainly.
                Intent i = new Intent().setClass(getActivity(), new_insumo.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Bundle bundle = ActivityOptions.makeCustomAnimation(getActivity(), R.anim.animation, R.anim.animation2).toBundle();
                    startActivity(i, bundle);

                } else {
                    startActivity(i);
                }
            }
        });

        DatListview = new ArrayList<listviewadapter>();
        adapter = new ConceptosAdapter(getActivity(),DatListview);
        lvConceptos=(ListView)view.findViewById(R.id.conceptos);
        lvConceptos.setAdapter(adapter);
        lvConceptos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                bundle.putString("Partida",DatListview.get(i).getTitulo());
                // The position indexes DatListview directly. The intelimat entry is appended last,
                // so its index equals the number of partidas.
                bundle.putInt("ArrayPart",i);

                // The flag is true only for an entry whose comment is exactly "intelimat".
                if (DatListview.get(i).getComentario().equals("intelimat")){
                    bundle.putBoolean("Intelimat",true);
                }else{
                    bundle.putBoolean("Intelimat",false);
                }

                cambiarfragment(bundle);
            }
        });

        lvConceptos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The last entry (intelimat) has no details
                if(DatListview.size()-1!=position){
                    ((MainActivity)getActivity()).detalles_navigationPart(position,DatListview.get(position).getTitulo(),DatListview.get(position).getDrawableImageID());
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });


        // Created here because onResume, which runs after onViewCreated, calls rellenarArrayList
        // with it.
        GetData = new getData(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first stops entries from being duplicated on each return to this fragment.
        DatListview.clear();
        rellenarArrayList();
        adapter.notifyDataSetChanged();
    }

    public void rellenarArrayList() {

        GetData.RellenaPartidas(DatListview);

        // Added after the partidas, so it is always last. The long-press size check depends on
        // this.
        DatListview.add(new listviewadapter(getString(R.string.intelimat),"",R.drawable.intelimateriales,"intelimat"));
    }

    private void cambiarfragment(Bundle bundle) {
        FragmentManager manager=getFragmentManager();

        // Reemplazamos el fragmento de inicio por el nuevo fragmento al que queremos acceder
        // en este caso el fragmento 2.
        android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction();
        com.tallerex.architecture.modoBasico.Fragment_cat2 fragment2 = new com.tallerex.architecture.modoBasico.Fragment_cat2();
        fragment2.setArguments(bundle);
        // The back-stack entry lets Back return to this list, and onResume then rebuilds it.
        transaction.replace(R.id.root_frame,fragment2,"anadirr");
        // Añadimos la transaccion a la pila
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        // Confirmamos los cambios.
        transaction.commit();
    }

}
