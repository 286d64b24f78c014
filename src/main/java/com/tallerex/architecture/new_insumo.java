/*
 * Hosts a step-by-step fragment flow in root_frame, with steps tagged "new" through "new5" and a
 * separate "add" fragment. It also keeps the shared state (concept, unit, edit code, partida, new
 * partida and a JSON table) that the fragments read and write through its getters and setters.
 * That state survives recreation through onSaveInstanceState and the restore branch of onCreate.
 * The "apartirEx" and "EditarEx" extras start a duplicate or edit action on the first step after
 * 800 ms. Back and up navigation depend on the back stack depth.
 */
package com.tallerex.architecture;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class new_insumo extends AppCompatActivity {

     /**
      * Saved as a JSON string and parsed back on restore; a parse failure leaves it null.
      */
     private JSONArray TablaData;
     private MenuItem ItemDup;

     private String conceptoT, unidadT, CodigoEditar;
     private int PartidaT;
     private String PartidaNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_insumo);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Without extras, neither the duplicate nor the edit action runs, and the edit code is
        // empty.
        boolean ExtraDup = false, ExtraEdit = false;
        String codEdit = "";
        Bundle datos = getIntent().getExtras();
        if(datos!=null) {
            ExtraDup = datos.getBoolean("apartirEx", false);
            ExtraEdit = datos.getBoolean("EditarEx", false);
            codEdit = datos.getString("codigoEdit", "");
        }

        Fragment page;
        String pg ;
        // A fresh start always begins at the first step; on recreation the saved state is read
        // back first.
        if (savedInstanceState == null) {
            page = new Fragment_new_01();
            pg = "new";
        }else{
            conceptoT = savedInstanceState.getString("concepto");
            unidadT = savedInstanceState.getString("unidad");
            CodigoEditar = savedInstanceState.getString("codigoEditar");
            PartidaT = savedInstanceState.getInt("partida");
            PartidaNew = savedInstanceState.getString("partidaNew");

            String TD = savedInstanceState.getString("TablaData");
            if(TD != null){
                try {
                    TablaData = new JSONArray(TD);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Tags are searched from the deepest step down to "new", so the furthest step found is
            // placed again in root_frame.
            page = getSupportFragmentManager().findFragmentByTag("new5");
            pg = "new5";
            if (page == null) {
                page = getSupportFragmentManager().findFragmentByTag("new4");
                pg = "new4";
                if (page == null) {
                    page = getSupportFragmentManager().findFragmentByTag("new3");
                    pg = "new3";
                    if (page == null) {
                        page = getSupportFragmentManager().findFragmentByTag("new2");
                        pg = "new2";
                        if (page == null) {
                            page = getSupportFragmentManager().findFragmentByTag("new");
                            pg = "new";
                        }
                    }
                }
            }

        }

        // Instancia del fragmentManager para iniciar la transacción de fragments.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Instancia del FragmentTransaction.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.root_frame,page,pg);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();

        // Runs after 800 ms on the Timer thread, only while the first step is still showing; the
        // fragment call itself is posted to the UI thread.
        if(ExtraDup){
            TimerTask tarea = new TimerTask() {
                public void run() {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        final Fragment_new_01 page = (Fragment_new_01) getSupportFragmentManager().findFragmentByTag("new");
                        new_insumo.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A screen left within the delay has no search to open.
                                if (getSupportFragmentManager().isDestroyed()) return;
                                page.action_dup();
                            }
                        });
                    }
                }
            };
            Timer timer = new Timer();
            timer.schedule(tarea, 800L);
        }

        // The code is copied into a final local so the timer task can use it. After the edit
        // starts, the duplicate item is hidden.
        if(ExtraEdit){
            setTitle(getString(R.string.editMatriz));
            final String codigoEditar = codEdit;
            TimerTask tarea = new TimerTask() {
                public void run() {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        final Fragment_new_01 page = (Fragment_new_01) getSupportFragmentManager().findFragmentByTag("new");
                        new_insumo.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getSupportFragmentManager().isDestroyed()) return;
                                page.editConcep(codigoEditar);
                                itemDup_icon(false);
                            }
                        });
                    }
                }
            };
            Timer timer = new Timer();
            timer.schedule(tarea, 800L);
        }

    }

    /**
     * The duplicate action is offered only at the first step, when the back stack is empty.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_duppart, menu);
        ItemDup = menu.findItem(R.id.action_dup);
        if(getSupportFragmentManager().getBackStackEntryCount() == 0){
            ItemDup.setVisible(true);
        }else{
            ItemDup.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id==android.R.id.home){
            atras();
        }else if(id==R.id.action_dup){
            // The first step is looked up by its "new" tag; the duplicate runs only while no later
            // step is on the back stack.
            Fragment_new_01 page = (Fragment_new_01) getSupportFragmentManager().findFragmentByTag("new");
            if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
                page.action_dup();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is ignored while the "add" fragment is present; super is not called, so the system
     * default back never runs here.
     */
    @Override
    public void onBackPressed() {
        Fragment_new_03_basicos page = (Fragment_new_03_basicos) getSupportFragmentManager().findFragmentByTag("add");
        if(page == null){
            atras();
        }
    }

    /**
     * ItemDup stays null until the menu is inflated, hence the guard.
     */
    public void itemDup_icon(boolean b) {
        if(ItemDup != null){
            ItemDup.setVisible(b);
        }
    }

    /**
     * At depth 0 the first step handles back. Depth 1 shows the duplicate item again and then pops
     * one entry. Depth 2 hands back to the "new3" fragment without popping here. Depth 4 while
     * editing pops inclusively back to the entry with id 2. Every other depth pops one entry.
     */
    private void atras() {

        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();

        if(backStackCount == 0){

            Fragment_new_01 page = (Fragment_new_01) getSupportFragmentManager().findFragmentByTag("new");
            page.atras();

        }else{

            if(backStackCount == 1 && ItemDup != null) {
                ItemDup.setVisible(true);
            }

            if(backStackCount == 2){
                Fragment_new_03 page = (Fragment_new_03) getSupportFragmentManager().findFragmentByTag("new3");
                page.atras();
            }else if(backStackCount == 4 && !getCodigoEditar().equals("")){
                getSupportFragmentManager().popBackStack(2,FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }else{
                getSupportFragmentManager().popBackStack();
            }
        }

    }







/*********************************************** VARIABLES GLOBALES *****************************************************************/

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The table is stored only when present, matching the null check on restore in onCreate.
        super.onSaveInstanceState(outState);
        outState.putString("concepto",conceptoT);
        outState.putString("unidad",unidadT);
        outState.putString("codigoEditar",CodigoEditar);
        outState.putInt("partida",PartidaT);
        outState.putString("partidaNew",PartidaNew);
        if(TablaData != null)
            outState.putString("TablaData",TablaData.toString());
    }

    public void setConcepto(String concepto) {
        this.conceptoT = concepto;
    }

    public String getConcepto() {
        return this.conceptoT;
    }

    public void setUnidad(String und) {
        this.unidadT = und;
    }

    public String getUnidad() {
        return this.unidadT;
    }


    public void setDataTabla(JSONArray tabla) {
        TablaData = tabla;
    }

    public JSONArray getDataTabla() {
        return TablaData;
    }

    /**
     * Shows or hides the up arrow, when there is an action bar.
     */
    public void setIconAtras(boolean b){
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(b);
    }

    public void setPartida(int partida) {
        this.PartidaT = partida;
    }

    public int getPartida(){
        return  this.PartidaT;
    }

    public void setPartidaNew(String P) {
        this.PartidaNew = P;
    }

    public String getPartidaNew(){
        return  this.PartidaNew;
    }

    public void setCodigoEditar(String cod) {
        this.CodigoEditar = cod;
    }

    /**
     * Null is turned into "", so atras can call equals safely; "" means nothing is being edited.
     */
    public String getCodigoEditar(){
        if(this.CodigoEditar == null)
            this.CodigoEditar = "";
        return this.CodigoEditar;
    }

}
