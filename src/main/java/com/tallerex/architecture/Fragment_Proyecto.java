/*
 * Shows a budget table and its formatted total, rebuilding the table off the UI thread.
 * Obtenerdatos, REcalcular and refreshContent each start a worker thread in which GetFile fills a
 * fresh list of Tabla rows and a vertical LinearLayout. Each then posts to the UI thread to swap
 * that list into TotalPresupuestoArray, replace the children of TablaConceptos and write the
 * summed TotalSub() values to the total label and to MainActivity. REcalcular and refreshContent
 * first call GetFile.ActualizaPreciosBasicos. A flag kept by MainActivity marks a table that must
 * be reloaded when this page becomes visible again.
 */
package com.tallerex.architecture;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class Fragment_Proyecto extends Fragment {

    private RelativeLayout fondo_back;

    private LinearLayout sincalculo;

    private boolean PremiumGlobal;
    /**
     * Created in onViewCreated, so every load method and VerificaActualizar may only run after the
     * view exists.
     */
    private getFile GetFile;
    TextView buttonTT;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Reassigned inside UI-thread runnables and read only by the total methods, which also run on
     * the UI thread, so a sum always covers one complete load.
     */
    List<Tabla> TotalPresupuestoArray = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_proyecto,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read from the "VarGlobal" preferences, and false when the "Premium" key has never been
        // stored.
        PremiumGlobal=GetPremiumGlobal();

        GetFile=new getFile(getActivity(), false);

        boolean res=PremiumGlobal;

        // getView() is already non-null inside onViewCreated, so the click listener can be
        // attached here.
        Button_Onclick();
        buttonTT = (TextView) getView().findViewById(R.id.TextTotal);
        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        sincalculo = (LinearLayout) getView().findViewById(R.id.sincalculo);
        fondo_back = (RelativeLayout) getView().findViewById(R.id.fondo_back);
        ((MainActivity)getActivity()).setActualizaPresupuesto(false);

        // Runs after sincalculo and fondo_back are assigned, because its UI runnable calls
        // changeEmpty, which dereferences both.
        Obtenerdatos();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs GetFile and buttonTT from onViewCreated, which the lifecycle runs before onResume.
        VerificaActualizar();
    }



    /**
     * Loads without refreshing base prices. It shows the spinner and hides the table, then shows
     * either the table with its total and the help overlay, or the empty-state panel when no
     * partidas come back.
     */
    public void Obtenerdatos(){
        Log.d("Obtenerdatos","truee");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A detached fragment (the screen left or turned) ends the load; it is only logged.
                try {
                // Views are looked up on the worker thread but only changed inside runOnUiThread.
                final ProgressBar pB = (ProgressBar) getView().findViewById(R.id.progressBarFraf_Proy);
                final ScrollView scroll = (ScrollView)getActivity().findViewById(R.id.TablaProgress);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!pB.isShown()){
                            pB.setVisibility(View.VISIBLE);
                        }

                        if(scroll.isShown()){
                            scroll.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                // Each load fills its own list, which replaces TotalPresupuestoArray on the UI thread,
                // so the total summed from it holds only that load's partidas.
                final List<Tabla> lista = new ArrayList<>();
                // Built off the UI thread and attached to the window only in the UI runnable,
                // after GetFile has filled it.
                final LinearLayout layout2= new LinearLayout(getActivity());
                layout2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout2.setOrientation(LinearLayout.VERTICAL);
                layout2.setGravity(Gravity.CENTER);

                GetFile.getPresupuesto(lista,layout2,Fragment_Proyecto.this);

                // Captured on the worker thread to choose the UI branch. For example, 0 partidas
                // hides the table and shows the sincalculo panel.
                final int NoPartidas = lista.size();
                final  LinearLayout layout = (LinearLayout)getActivity().findViewById(R.id.TablaConceptos);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TotalPresupuestoArray = lista;
                        if(NoPartidas!=0){
                            // Clears the previous load's table so the new layout replaces it
                            // instead of stacking below it.
                            if(layout.getChildCount()>0){
                                layout.removeAllViews();
                            }
                            layout.addView(layout2);
                            ActualizaPrecioTotal();
                            if(!scroll.isShown()){
                                scroll.setVisibility(View.VISIBLE);
                            }
                            if (sincalculo.isShown()){
                                changeEmpty(true);
                            }
                            showAyuda();

                        }else{
                            if(scroll.isShown()){
                                scroll.setVisibility(View.INVISIBLE);
                            }
                            if(!sincalculo.isShown()){
                                changeEmpty(false);
                            }
                        }
                        pB.setVisibility(View.GONE);
                    }
                });

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * With true, the inicio drawable becomes the background and the empty panel goes away. With
     * false, the background turns white and the panel appears.
     */
    private void changeEmpty(boolean show){
        if(show){
            fondo_back.setBackgroundResource(R.drawable.inicio);
            sincalculo.setVisibility(View.GONE);
        }else{
            fondo_back.setBackgroundColor(Color.parseColor("#FFFFFF"));
            sincalculo.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Adds TotalSub() of every row, and an empty list gives 0. The 1-based loop reads indexes 0 to
     * size-1. For example, rows of 100.5 and 49.5 give 150.0.
     */
    private void ActualizaPrecioTotal(){
        double Total=0;
        for (int i=1;i<=TotalPresupuestoArray.size();i++) {
            double sub = TotalPresupuestoArray.get(i-1).TotalSub();
            Total=Total+sub;
        }

        // A failure to reach MainActivity is only printed, and the label below is still updated.
        try {
            ((MainActivity)getActivity()).set_SubTotal_Obra(Total);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Formats with the device's default-locale currency. For example, 150.0 becomes "$150.00"
        // under a US locale.
        NumberFormat precion=NumberFormat.getCurrencyInstance();
        String preciof=precion.format(Total);

        TextView PrecioTotal=(TextView)getView().findViewById(R.id.TextTotal);
        PrecioTotal.setText("Total de Presupuesto: "+preciof);
    }

    private boolean GetPremiumGlobal(){
        SharedPreferences prefs = getActivity().getSharedPreferences("VarGlobal", getActivity().MODE_PRIVATE);
        boolean premium=prefs.getBoolean("Premium",false);

        return premium;
    }
    /**
     * Tapping the total label starts a full price recalculation.
     */
    private void Button_Onclick(){

        TextView button = (TextView)getView().findViewById(R.id.TextTotal);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                REcalcular();
            }
        });
    }

    /**
     * A non-cancelable dialog blocks input while prices are refreshed and the table is rebuilt.
     * The UI runnable dismisses it.
     */
    public void REcalcular(){

        final List<Tabla> lista = new ArrayList<>();
        final ProgressDialog pDialog = new ProgressDialog(getActivity());

        pDialog.setMessage(getString(R.string.dialogP3));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                // Base prices are refreshed before getPresupuesto, so the rebuilt rows use the
                // updated prices.
                GetFile.ActualizaPreciosBasicos();

                final LinearLayout layout2= new LinearLayout(getActivity());
                layout2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout2.setOrientation(LinearLayout.VERTICAL);
                layout2.setGravity(Gravity.CENTER);

                GetFile.getPresupuesto(lista,layout2,Fragment_Proyecto.this);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TotalPresupuestoArray = lista;
                        // The MainActivity pager page decides the outcome. On pages 0 to 2 the
                        // table is rebuilt at once. On any other page only the flag is set, and
                        // setUserVisibleHint later reloads through Obtenerdatos. For example, on
                        // page 3 the table and total stay as they were.
                        int item = ((MainActivity)getActivity()).viewPagerr().getCurrentItem();

                        if(item!=0&&item!=1&&item!=2){
                            ((MainActivity)getActivity()).setActualizaPresupuesto(true);
                        }else{
                            LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.TablaConceptos);
                            if (layout.getChildCount() > 0) {
                                layout.removeAllViews();
                            }
                            layout.addView(layout2);

                            RecalculaTotalPresupuesto();
                        }
                        ((MainActivity)getActivity()).setVisibleItemInfo(false);
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                    }
                });

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();

    }

    /**
     * Sums the rows the same way as ActualizaPrecioTotal. It then turns the total label green,
     * which is the only place in this class that sets that color.
     */
    public void RecalculaTotalPresupuesto(){
        double Total=0;
        for (int i=1;i<=TotalPresupuestoArray.size();i++){
            double sub= TotalPresupuestoArray.get(i-1).TotalSub();
            Total=Total+sub;
        }

        try {

            ((MainActivity) getActivity()).set_SubTotal_Obra(Total);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        NumberFormat precion=NumberFormat.getCurrencyInstance();
        String preciof=precion.format(Total);

        TextView PrecioTotal=(TextView)getView().findViewById(R.id.TextTotal);
        PrecioTotal.setText("Total de Presupuesto: "+preciof);

        ChangeColorTextTotal();

    }

    /**
     * On each resume, the label turns grey while GetFile reports a pending price update. It stays
     * grey until RecalculaTotalPresupuesto runs.
     */
    private void VerificaActualizar(){
        if(GetFile.getActualizaPreciosUpdate()){
            buttonTT.setBackgroundColor(Color.parseColor("#C0C0C0"));
        }
    }

    private void ChangeColorTextTotal(){
        buttonTT.setBackgroundColor(Color.parseColor("#70AD47"));
    }

    /**
     * The swipe-to-refresh path matches REcalcular except that it always rebuilds whatever the
     * pager page. It ends by stopping the refresh spinner.
     */
    private void refreshContent(){

        final List<Tabla> lista = new ArrayList<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                GetFile.ActualizaPreciosBasicos();
                final LinearLayout layout2= new LinearLayout(getActivity());
                layout2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout2.setOrientation(LinearLayout.VERTICAL);
                layout2.setGravity(Gravity.CENTER);

                GetFile.getPresupuesto(lista,layout2,Fragment_Proyecto.this);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TotalPresupuestoArray = lista;
                        LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.TablaConceptos);
                        if (layout.getChildCount() > 0) {
                            layout.removeAllViews();
                        }
                        layout.addView(layout2);

                        RecalculaTotalPresupuesto();
                        ((MainActivity)getActivity()).setVisibleItemInfo(false);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager can call this before the view exists, so the null check skips those calls. The
        // flag is cleared after starting the reload so the next visibility change does not reload
        // again.
        if(getView() != null){
            if(((MainActivity)getActivity()).getActualizaPresupuesto()){
                Obtenerdatos();
                ((MainActivity)getActivity()).setActualizaPresupuesto(false);
                Log.d("Obtenerdatos","user");
            }

        }
    }

    //-------------------Alertas informativas----------------------------


    private void showAyuda(){
        try {
            // The overlay shows until "ayudaTouch" is stored true in "settup". The checkbox writes
            // each change at once, so unchecking it before OK makes the overlay appear again next
            // time.
            if (!getVarSettup("ayudaTouch")) {
                final LinearLayout ayuda = (LinearLayout) getView().findViewById(R.id.ayudaTouch);
                ayuda.setVisibility(View.VISIBLE);
                CheckBox checkBox = (CheckBox) getView().findViewById(R.id.noshow_checkBox);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setVarSettup("ayudaTouch", isChecked);
                    }
                });
                Button ok = (Button) getView().findViewById(R.id.okAyuda);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OK only hides the overlay. Whether it returns depends solely on the
                        // checkbox value.
                        ayuda.setVisibility(View.GONE);
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void setVarSettup(String key, boolean value){
        SharedPreferences prefs = getContext().getSharedPreferences("settup",getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // commit() writes synchronously, so the next getVarSettup already sees the value.
        editor.commit();
    }

    private boolean getVarSettup(String key){
        SharedPreferences prefs = getContext().getSharedPreferences("settup", getActivity().MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }
}
