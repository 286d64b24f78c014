/*
 * Shows the basic budget tab. onViewCreated wires the buttons and the swipe refresh, then calls
 * Obtenerdatos, which builds the row views on a worker thread through GetFile.getPresupuestoBasic
 * and hands the list and the views to the UI thread. REcalcular (tapping the total) and
 * refreshContent (swiping down) first call GetFile.ActualizaPreciosBasicos, then rebuild the same
 * way and show the total through RecalculaTotalPresupuesto. The host activity, cast to modoBasico,
 * keeps a pending-rebuild flag: REcalcular sets it when another page is showing, and
 * setUserVisibleHint uses it and clears it. showAyuda shows a help panel until a SharedPreferences
 * boolean says to stop.
 */
package com.tallerex.architecture.modoBasico;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerex.architecture.R;
import com.tallerex.architecture.Tabla;
import com.tallerex.architecture.getData;
import com.tallerex.architecture.getFile;
import com.tallerex.architecture.sync.functions;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Tab showing the basic budget. Rows are loaded on a worker thread into a list that becomes
 * TotalPresupuestoArray, their views are swapped into TablaConceptos on the UI thread, and the sum
 * is shown as a currency total.
 */
public class Fragment_favoritos extends Fragment{

    /**
     * Obtenerdatos, REcalcular and refreshContent each fill a list of their own, which replaces this
     * one on the UI thread; both total methods sum whatever it holds at that moment.
     */
    List<Tabla> TotalPresupuestoArray = new ArrayList<>();
    /**
     * Created in onViewCreated and then used from the worker threads, so a load started before
     * onViewCreated would find them null.
     */
    private getData GetData;
    private getFile GetFile;

     /**
      * The TextTotal view. It shows the total and also starts REcalcular when tapped, and
      * ChangeColorTextTotal tints its background.
      */
     TextView buttonTT;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout sincalculo;
    private RelativeLayout fondo_back;
    /**
     * True when either premium check passes. It decides whether the price button offers a download
     * or the premium prompt.
     */
    private boolean PremiumGlobal;

      @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

      }
      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          View view = inflater.inflate(R.layout.fragment_favoritos, container, false);
          return view;
      }
      @Override
      public void onViewCreated(View view, Bundle savedInstanceState) {

          //Primero verificar si es permitido el Global
          PremiumGlobal = (functions.GetPremiumGlobal(getContext()) || functions.GetPremiumBasicGlobal(getContext()));

          // Built before Button_Onclick and Obtenerdatos, because every load path reads GetFile
          // and GetData.
          GetFile = new getFile(getActivity(), false);
          GetData = new getData(getContext());
          boolean AllowDrawingRong = PremiumGlobal;

          // getView() is only valid from here on, which is why the listener is attached in
          // onViewCreated and not in onCreate.
          Button_Onclick();

          buttonTT = (TextView) getView().findViewById(R.id.TextTotal);

          // SwipeRefreshLayout
          mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.activity_main_swipe_refresh_layout);

          mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);


          // A swipe runs refreshContent, which stops the spinner on the UI thread once the rows
          // are rebuilt.
          mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
              @Override
              public void onRefresh() {
                  refreshContent();
              }
          });


          // changeEmpty switches these two views between the empty-state look and the data look.
          sincalculo = (LinearLayout) getView().findViewById(R.id.sincalculo);
          fondo_back = (RelativeLayout) getView().findViewById(R.id.fondo_back);

          // This button deletes the favorites file, and only after the user confirms in
          // borrarFavoritos.
          Button buttonSave = (Button) getView().findViewById(R.id.buttonSave);

          buttonSave.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  borrarFavoritos();
              }
          });

          Button buttonActPrecios = (Button) getView().findViewById(R.id.buttonActPrecios);
          buttonActPrecios.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // PremiumGlobal is read when the button is clicked, using the value taken in
                  // onViewCreated.
                  if (PremiumGlobal)
                      ((modoBasico)getActivity()).mensajePersonalNoShow(getString(R.string.actmat2), getString(R.string.downmsg), 1, "download_precios3");
                  else
                      functions.mensajePremium(getContext(), true);
              }
          });


          ((modoBasico)getActivity()).setActualizaPresupuesto(false);
          // The pending flag is cleared just before this call, so setUserVisibleHint does not
          // start a second load unless something sets the flag again.
          Obtenerdatos();
      }

      @Override
      public void onResume() {
          super.onResume();
          //Verificar si estan calculados los precios de los básicos, mientras el usuario realizo algo mas o agrego una partida nueva verificar precios para calcular
          VerificaActualizar();

      }

    /**
     * Loads the budget without recalculating prices. A worker thread shows the progress bar and
     * fills a fresh list and a detached container. Then, on the UI thread, it either puts the
     * container into TablaConceptos and shows the total, or, with zero rows, hides the table and
     * shows the empty state. The progress bar is hidden at the end of both branches.
     */
    public void Obtenerdatos() {
        Log.d("Obtenerdatos", "truee");
        new Thread(new Runnable() {
            public void run() {
                // A detached fragment (the screen left or turned) ends the load; it is only logged.
                try {

                // The views are looked up on the worker thread but changed only inside
                // runOnUiThread. The progress bar comes from the fragment's view and the scroll
                // view from the activity.
                final ProgressBar pB = (ProgressBar) getView().findViewById(R.id.progressBarFraf_Proy);
                final ScrollView scroll = (ScrollView) getActivity().findViewById(R.id.TablaProgress);

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (!pB.isShown()) pB.setVisibility(View.VISIBLE);
                        if (scroll.isShown()) scroll.setVisibility(View.INVISIBLE);
                    }
                });

                final List<Tabla> lista = new ArrayList<>();

                // The container is built off the UI thread while it is not yet attached to
                // anything. It joins the visible hierarchy only in the UI-thread step below.
                final LinearLayout layout2 = new LinearLayout(getActivity());
                layout2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                layout2.setOrientation(LinearLayout.VERTICAL);
                layout2.setGravity(Gravity.CENTER);

                // Fills lista and layout2 together, one Tabla for each row view it adds.
                GetFile.getPresupuestoBasic(lista, layout2, Fragment_favoritos.this, GetData);

                // The size is read here so the UI step can pick its branch. For example, 0 rows
                // hides the scroll view and shows sincalculo, while 3 rows swaps in the new
                // container.
                final int NoPartidas = lista.size();

                final LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.TablaConceptos);

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        TotalPresupuestoArray = lista;

                        if (NoPartidas != 0) {
                            // Removing the old children first keeps a reload from stacking a
                            // second copy of the table under the first.
                            if (layout.getChildCount() > 0) layout.removeAllViews();
                            layout.addView(layout2);
                            ActualizaPrecioTotal();
                            if (!scroll.isShown()) scroll.setVisibility(View.VISIBLE);
                            // changeEmpty(true) runs only while the empty panel is visible, so
                            // reloads that already had data leave the background as it is.
                            if (sincalculo.isShown()) changeEmpty(true);
                            showAyuda();
                        } else {
                            if (scroll.isShown()) scroll.setVisibility(View.INVISIBLE);
                            if (!sincalculo.isShown()) changeEmpty(false);
                        }

                        pB.setVisibility(View.GONE);//Al Final
                    }
                });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * true sets the inicio drawable as the background and hides sincalculo. false sets a white
     * background and shows sincalculo.
     */
    private void changeEmpty(boolean hayDatos) {
        if (hayDatos) {
            fondo_back.setBackgroundResource(R.drawable.inicio);
            sincalculo.setVisibility(View.GONE);
        } else {
            fondo_back.setBackgroundColor(Color.parseColor("#FFFFFF"));
            sincalculo.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sums TotalSub over every row. The loop runs x from 1 to size and reads index x-1, so each
     * element is counted once. For example, rows of 100.0 and 250.5 give 350.5, and an empty list
     * gives 0. It does not recolor the total, and a failure while setting the text shows a toast.
     */
    private void ActualizaPrecioTotal() {
        double SubTotal_Obra = 0;
        for (int x = 1; x <= TotalPresupuestoArray.size(); x++) {
            SubTotal_Obra = SubTotal_Obra + TotalPresupuestoArray.get(x - 1).TotalSub();
        }
        // If the host call fails, the error is only logged, so the label below is still updated.
        try {
            ((modoBasico)getActivity()).set_SubTotal_Obra(SubTotal_Obra);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Formats with the device's default locale. For example, 350.5 shows as "$350.50" under
        // en-US.
        NumberFormat moneyFormat = NumberFormat.getCurrencyInstance();
        String moneyString = String.valueOf(moneyFormat.format(SubTotal_Obra));

        try {
            TextView textView = (TextView) getView().findViewById(R.id.TextTotal);
            textView.setText("Total de Presupuesto: " + moneyString);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getString(R.string.coderror_proyect), Toast.LENGTH_SHORT).show();
        }
    }

    private void Button_Onclick() {
        final TextView button = (TextView) getView().findViewById(R.id.TextTotal);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                REcalcular();
            }
        });
    }

    /**
     * Recalculates the basic prices and rebuilds the table behind a modal dialog. The UI step
     * checks the pager page: on page 0 or 1 it swaps the views in and shows the total. On any
     * other page it only sets the host's pending flag, so the tab reloads when setUserVisibleHint
     * next runs. The dialog is dismissed in both cases.
     */
    public void REcalcular() {

        final List<Tabla> lista = new ArrayList<>();

        ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.dialogP3));
        pDialog.setIndeterminate(false);
        // Not cancelable, so the user waits for the worker. It is dismissed only inside the
        // UI-thread step.
        pDialog.setCancelable(false);
        pDialog.show();

        new Thread(new Runnable() {
            public void run() {
                try {
                //En este momento se actualizan directamente los básicos
                GetFile.ActualizaPreciosBasicos();

                final LinearLayout layout2 = new LinearLayout(getActivity());
                layout2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                layout2.setOrientation(LinearLayout.VERTICAL);
                layout2.setGravity(Gravity.CENTER);

                GetFile.getPresupuestoBasic(lista, layout2, Fragment_favoritos.this, GetData);

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        TotalPresupuestoArray = lista;

                        // Read on the UI thread at the moment the work finishes, not when the tap
                        // happened.
                        int page_Selected = ((modoBasico)getActivity()).viewPagerr().getCurrentItem();

                        if (page_Selected == 0 || page_Selected == 1) {

                            LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.TablaConceptos);

                            if (layout.getChildCount() > 0) {
                                layout.removeAllViews();

                            }

                            layout.addView(layout2);
                            RecalculaTotalPresupuesto();

                        } else {
                            ((modoBasico)getActivity()).setActualizaPresupuesto(true);
                        }

                        if (pDialog.isShowing()) pDialog.dismiss();
                    }
                });

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Gives the same sum and currency text as ActualizaPrecioTotal, with no toast fallback around
     * the view update. It then tints the total through ChangeColorTextTotal. It must run on the UI
     * thread, because it writes to a view.
     */
    public void RecalculaTotalPresupuesto() {
        double SubTotal_Obra = 0;
        for (int x = 1; x <= TotalPresupuestoArray.size(); x++) {
            SubTotal_Obra = SubTotal_Obra + TotalPresupuestoArray.get(x - 1).TotalSub();
        }
        try {
            ((modoBasico)getActivity()).set_SubTotal_Obra(SubTotal_Obra);
        } catch (Exception e) {
            e.printStackTrace();
        }

        NumberFormat moneyFormat = NumberFormat.getCurrencyInstance();
        String moneyString = String.valueOf(moneyFormat.format(SubTotal_Obra));

        // Set total obra textview.
        TextView textView = (TextView) getView().findViewById(R.id.TextTotal);
        textView.setText("Total de Presupuesto: " + moneyString);

        ChangeColorTextTotal();
    }

    /**
     * Called from onResume. When GetData reports a pending price update, it asks the host to
     * recompute the basic data.
     */
    private void VerificaActualizar() {
        if (GetData.getActualizaPreciosUpdate()) {
            //MANDAR A CALCULAR también los Básicos
            ((modoBasico)getActivity()).actualizaBasicosData();
        }
    }

    private void ChangeColorTextTotal() {
        // Only the recalculating paths call this. The Obtenerdatos path leaves the background
        // color unchanged.
        buttonTT.setBackgroundColor(Color.parseColor("#70AD47"));
    }

    /**
     * Works like REcalcular with no dialog and no page check. It always rebuilds the table and
     * then stops the swipe spinner.
     */
    private void refreshContent() {
        final List<Tabla> lista = new ArrayList<>();
        new Thread(new Runnable() {
            public void run() {
                try {
                //En este momento se actualizan directamente los básicos
                GetFile.ActualizaPreciosBasicos();//Calcula todo

                //Creará toda las vistas
                final LinearLayout layout2 = new LinearLayout(getActivity());
                layout2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                layout2.setOrientation(LinearLayout.VERTICAL);
                layout2.setGravity(Gravity.CENTER);

                GetFile.getPresupuestoBasic(lista, layout2, Fragment_favoritos.this, GetData);

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        TotalPresupuestoArray = lista;

                        LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.TablaConceptos);

                        if (layout.getChildCount() > 0) {
                            layout.removeAllViews();
                        }

                        layout.addView(layout2);
                        RecalculaTotalPresupuesto();
                        // Stop animation
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The null check skips calls made before the view exists, since Obtenerdatos needs
        // getView(). The flag is checked whether the page is becoming visible or hidden.
        if (this.getView() != null && ((modoBasico) getActivity()).getActualizaPresupuesto()) {
            Obtenerdatos();
            ((modoBasico) getActivity()).setActualizaPresupuesto(false);
            Log.d("Obtenerdatos", "user");
        }

    }

    /**
     * Returns at once when the "ayudaTouch" preference is true. Otherwise it shows the panel. The
     * checkbox stores its state as that preference, and OK hides the panel for this session only.
     * Any failure is logged.
     */
    private void showAyuda(){
        try {
            if (getVarSettup("ayudaTouch")) return;

            final LinearLayout ayuda = (LinearLayout) getView().findViewById(R.id.ayudaTouch);
            ayuda.setVisibility(View.VISIBLE);

            CheckBox noShow_checkBox = (CheckBox) getView().findViewById(R.id.noshow_checkBox);

            noShow_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    setVarSettup("ayudaTouch", isChecked);
                }
            });

            Button okAyuda = (Button) getView().findViewById(R.id.okAyuda);
            okAyuda.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ayuda.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setVarSettup(String tag, boolean bool) {
        // commit() writes synchronously on the calling thread, which is the UI thread here, and
        // its boolean result is ignored.
        SharedPreferences settings = getContext().getSharedPreferences("settup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(tag, bool);
        editor.commit();
    }

    private boolean getVarSettup(String tag) {
        SharedPreferences settings = getContext().getSharedPreferences("settup", Context.MODE_PRIVATE);
        // Defaults to false, so the help panel appears until the user has checked the box once.
        return settings.getBoolean(tag, false);
    }

    /**
     * Asks for confirmation before deleting. On Yes it deletes "favoritos" in the app's files
     * directory. Only if the delete succeeds does the host recreate the file and the activity
     * restart to reload all tabs. If the file is already missing, delete returns false and nothing
     * else happens.
     */
    private void borrarFavoritos(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.deleteFav));
        builder.setMessage(getString(R.string.deleteFav2));
        builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    File basic = new File(getContext().getFilesDir(), "favoritos");
                    if (basic.delete()) {
                        //Aqui se tendrá que crear el nuevo basic
                        ((modoBasico)getActivity()).createFilePrimeraVez();
                        getActivity().recreate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }



}
