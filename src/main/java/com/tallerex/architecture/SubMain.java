/*
 * Shows a fixed list of sample entries in a ListView. When an entry is tapped, it logs that
 * entry's title and opens MainActivity with a custom transition animation. onCreate fills the
 * backing list before handing it to ConceptosAdapter, so the adapter and the click handler share
 * one list and a tapped position indexes straight into it. Going back plays a separate pair of
 * exit animations.
 */
package com.tallerex.architecture;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class SubMain extends AppCompatActivity {

    private ListView lvConceptos;
    private ConceptosAdapter adapter;
    /**
     * Backing list shared by the adapter and the click handler; the ListView row at position p is
     * element p of this list.
     */
    private ArrayList<listviewadapter> DatListview; //objetos



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submain);


        DatListview=new ArrayList<>();
        // Filled before the adapter is built, so every entry is present when the list is first
        // drawn.
        rellenarArrayList();
        adapter=new ConceptosAdapter(SubMain.this,DatListview);
        lvConceptos=(ListView)findViewById(R.id.conceptoss);
        lvConceptos.setAdapter(adapter);    
        lvConceptos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.d("datos",DatListview.get(position).getTitulo());  //con esta instruccion ya obtienes los datos de la clase donde rellenaste los datos que se desplieguen
                Intent lanzar = new Intent().setClass(SubMain.this, MainActivity.class);
                // ActivityOptions.makeCustomAnimation exists only from API 16, so older devices
                // open MainActivity without the custom animation.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {

                    Bundle bundle = ActivityOptions.makeCustomAnimation(getApplicationContext(),
                            R.anim.animation, R.anim.animation2).toBundle();


                    startActivity(lanzar, bundle);

                }else {

                    startActivity(lanzar);
                }
            }
        });
    }

    /**
     * Adds ten hard-coded entries, each with two strings, a drawable and an empty last string.
     * Titles repeat, so the logged title alone does not tell rows apart.
     */
    private void rellenarArrayList() {

        DatListview.add(new listviewadapter("aguila","fdgdfg", R.drawable.ic_menu_gallery,""));
        DatListview.add(new listviewadapter("sdf","dfg", R.drawable.ic_menu_gallery,""));
        DatListview.add(new listviewadapter("agsdfa","dfgfdgdf fdg dfg dfg dfg ",R.drawable.ic_menu_send,""));
        DatListview.add(new listviewadapter("agusdfila","fdg dfg ",R.drawable.ic_menu_gallery,""));
        DatListview.add(new listviewadapter("agusdfila"," fg",R.drawable.ic_menu_gallery,""));
        DatListview.add(new listviewadapter("agusdfila"," fdg fgdd gdf gdfg ",R.drawable.ic_menu_gallery,""));
        DatListview.add(new listviewadapter("agdfuila","dfg fdg fdg ",R.drawable.ic_menu_gallery,""));
        DatListview.add(new listviewadapter("asdfguila","fd gdfg ",R.drawable.ic_menu_gallery,""));
        DatListview.add(new listviewadapter("agsdfuila","fd gdfg ",R.drawable.ic_menu_gallery,""));
        DatListview.add(new listviewadapter("<zaguila","dfg fdg ",R.drawable.ic_menu_gallery,""));

    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();

            // Called after super.onBackPressed has finished the activity, so this pair replaces
            // the default exit transition.
            overridePendingTransition(R.anim.animation3, R.anim.animation4);

    }

}
