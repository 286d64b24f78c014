/*
 * Shows the contents of the category chosen in Fragment_cat in one of two modes set by its
 * arguments: a fixed list of eight intelimat rows built here, or concept rows that getData writes
 * into the shared list for the category position. A tap first asks getData whether the row is
 * locked and, if so, starts the billing flow. Otherwise an intelimat row starts z1 with an extra
 * "z", and a concept row opens a quantity dialog, after a price refresh on a background thread
 * when getData asks for one. The dialog hands the quantity, concept code and category title to
 * basic_alert.
 */
package com.tallerex.architecture.modoBasico;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerex.architecture.ConceptosAdapter;
import com.tallerex.architecture.MainActivity;
import com.tallerex.architecture.R;
import com.tallerex.architecture.getData;
import com.tallerex.architecture.listviewadapter;
import com.tallerex.architecture.new_insumo;
import com.tallerex.architecture.sync.functions;
import com.tallerex.architecture.z1;

import java.util.ArrayList;

public class Fragment_cat2 extends Fragment {

    /**
     * True when either the premium or the basic premium flag is set; it feeds the lock check, the
     * concept fill and the premium label of the intelimat rows.
     */
    private boolean PremiumGlobal;
    getData GetData;
    private ConceptosAdapter adapter;
    private ArrayList<listviewadapter> DatListview;
    private ListView lvConceptos;
    /**
     * The three values set by Fragment_cat: the intelimat flag, the category position and the
     * category title passed on to basic_alert.
     */
    boolean intelimatArray;
    int IDArray;
    String Partida;

    public Fragment_cat2() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_preliminares, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        // The fragment needs the Bundle built by Fragment_cat; with no arguments argum is null and
        // this line throws.
        Bundle argum =getArguments();
        intelimatArray = argum.getBoolean("Intelimat");
        IDArray = argum.getInt("ArrayPart");
        Partida=argum.getString("Partida");
        DatListview = new ArrayList<>();
        GetData = new getData(getActivity());
        PremiumGlobal = functions.GetPremiumGlobal(getContext()) || functions.GetPremiumBasicGlobal(getContext());

        adapter = new ConceptosAdapter(getActivity() , DatListview);
        lvConceptos =(ListView) v.findViewById(R.id.conceptospreliminares);
        lvConceptos.setAdapter(adapter);



        lvConceptos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row's comment field is what the lock check and the quantity dialog use
                    // as the concept code.
                    String codigoView = DatListview.get(position).getComentario();

                    // A true result means the row is locked for this user: only the billing flow
                    // starts and the row's own action is skipped.
                    if(GetData.getPremium(codigoView, PremiumGlobal)){
                        functions.startBiliingBasic(getContext());
                    } else {
                        if (intelimatArray) {
                            Intent i;
                            // Each row position 0 to 7 maps to z = position + 1, in the order
                            // rellenarIntelimat adds the rows; for example the fifth row, position
                            // 4, sends z = 5, and any other position falls back to 2.
                            switch (position) {
                                case 0:
                                    i = new Intent().setClass(getActivity(), z1.class);
                                    i.putExtra("z", 1);
                                    break;
                                case 1:
                                    i = new Intent().setClass(getActivity(), z1.class);
                                    i.putExtra("z", 2);
                                    break;
                                case 2:
                                    i = new Intent().setClass(getActivity(), z1.class);
                                    i.putExtra("z", 3);
                                    break;
                                case 3:
                                    i = new Intent().setClass(getActivity(), z1.class);
                                    i.putExtra("z", 4);
                                    break;
                                case 4:
                                    i = new Intent().setClass(getActivity(), z1.class);
                                    i.putExtra("z", 5);
                                    break;
                                case 5:
                                    i = new Intent().setClass(getActivity(), z1.class);
                                    i.putExtra("z", 6);
                                    break;
                                case 6:
                                    i = new Intent().setClass(getActivity(), z1.class);
                                    i.putExtra("z", 7);
                                    break;
                                case 7:
                                    i = new Intent().setClass(getActivity(), z1.class);
                                    i.putExtra("z", 8);
                                    break;
                                default:
                                    i = new Intent().setClass(getActivity(), z1.class);
                                    i.putExtra("z", 2);
                                    break;
                            }
                            // ActivityOptions.makeCustomAnimation exists only from API 16, so
                            // older devices start the activity without the custom transition.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getActivity().getApplicationContext(), R.anim.animation, R.anim.animation2).toBundle();
                                startActivity(i, bndlanimation);
                            } else {
                                startActivity(i);
                            }
                        }else{
                            // When getData reports that prices need refreshing, the dialog opens
                            // only after actualizaBasicosData finishes the refresh.
                            if(GetData.getActualizaPreciosUpdate()){
                                actualizaBasicosData(DatListview.get(position).getTitulo(), codigoView);
                            }else{
                                alertDialogInput(DatListview.get(position).getTitulo(), codigoView);
                            }
                        }
                    }

                }
        });

        // In the project editor a long press opens the concept in the new-concept wizard, to edit it.
        if (getActivity() instanceof MainActivity && !intelimatArray) {
            lvConceptos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Request code 1 is the one onActivityResult checks; returning true consumes
                    // the long press so no normal tap follows it.
                    startActivityForResult(new Intent().setClass(getActivity(), new_insumo.class)
                            .putExtra("EditarEx", true).putExtra("codigoEdit", DatListview.get(position).getComentario()), 1);
                    return true;
                }
            });
        }

        // The mode is chosen once per view: intelimat rows are added right here, concept rows come
        // from getData.
        if (intelimatArray)
            rellenarIntelimat();
        else
            rellenarArrayList();



                    }

    /**
     * Shows a progress dialog that cannot be cancelled, so the screen stays blocked during the
     * refresh, runs ActualizaPreciosBasicos off the main thread, and then, back on the UI thread,
     * closes the progress dialog and opens the quantity dialog for the same concept.
     */
    private void actualizaBasicosData(final String conceptoP, final String codigo) {
        final ProgressDialog pDialog;
        pDialog = new ProgressDialog(getContext());
        pDialog.setMessage(getString(R.string.dialogP4));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fragment detached meanwhile (the screen left or turned) has nothing to show.
                try {
                GetData.ActualizaPreciosBasicos();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissing only while still showing avoids acting on a dialog that has
                        // already gone.
                        if(pDialog.isShowing()){
                            pDialog.dismiss();
                        }
                        alertDialogInput(conceptoP, codigo);
                    }
                });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void rellenarArrayList() {
        // getData receives the list, the category position, the premium flag and the adapter, and
        // writes this fragment's rows into the same list the adapter shows.
        GetData.RellenaPartidaThread(DatListview, IDArray, PremiumGlobal, adapter);
    }

    private void rellenarIntelimat() {
        // The label is "(Premiun)" when neither premium flag is set and empty otherwise; Premium2
        // puts the dobleparri text before it. The first row has no subtitle, rows two to four show
        // the label and rows five to eight show Premium2.
        String Premium="(Premiun)";
        if(PremiumGlobal) Premium="";
        String Premium2=getString(R.string.dobleparri) + " " +Premium;
        DatListview.add(new listviewadapter(getString(R.string.title_activity_z1), "", R.drawable.intel_z1, Premium ));
        DatListview.add(new listviewadapter(getString(R.string.title_z2), Premium, R.drawable.intel_z2, Premium ));
        DatListview.add(new listviewadapter(getString(R.string.title_z3), Premium, R.drawable.intel_z3, Premium ));
        DatListview.add(new listviewadapter(getString(R.string.title_z4), Premium, R.drawable.intel_z4, Premium ));
        DatListview.add(new listviewadapter(getString(R.string.title_z5), Premium2, R.drawable.intel_z5, Premium ));
        DatListview.add(new listviewadapter(getString(R.string.title_z6), Premium2, R.drawable.intel_z6, Premium ));
        DatListview.add(new listviewadapter(getString(R.string.title_z7), Premium2, R.drawable.intel_z7, Premium ));
        DatListview.add(new listviewadapter(getString(R.string.title_z8), Premium2, R.drawable.intel_z8, Premium ));
        // These rows are ready at once, so the list is shown and progressBar2 hidden here;
        // getView() already returns the layout because this runs from onViewCreated.
        lvConceptos .setVisibility(View.VISIBLE);
        ProgressBar pg = (ProgressBar)getView().findViewById(R.id.progressBar2) ;
        pg.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // new_insumo saved the edited concept: the list is filled again with its new text.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Cleared first because the fill appends; without it the edited list would hold every
            // row twice.
            DatListview.clear();
            rellenarArrayList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only redraws; the rows are filled in onViewCreated and after an edit, not on each
        // resume.
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the quantity dialog for one concept: its title followed by "...", and a hint of
     * "0.00" plus the concept's unit from getData.
     */
    private void alertDialogInput(String titulo, String codigo) {
        final String codigoParam=codigo;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.ingvalor));
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View input = inflater.inflate(R.layout.alertdialoginput,null);

        TextView TextConceptoinput = (TextView) input.findViewById(R.id.inputTextConcep);
        TextConceptoinput.setText(titulo+"...");

        final EditText Cantidadinput = (EditText) input.findViewById(R.id.inputCantidad);
        Cantidadinput.setHint("0.00 "+GetData.getUnidad(codigoParam));
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.calcular), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                double cantidad;
                try {
                    String getEd = Cantidadinput.getText().toString();
                    // An empty field counts as a quantity of 1.00.
                    if (getEd.equals("")) getEd = "1.00";
                    cantidad = Double.parseDouble(getEd);
                } catch (NumberFormatException ex) {
                    // Text that does not parse only shows a toast; the dialog still closes, as
                    // AlertDialog buttons dismiss it by default.
                    Toast.makeText(getActivity(), "Ingrese un valor valido", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Quantities below 0.01 are refused: "0.005" gives the toast, "2.5" starts
                // basic_alert.
                if(cantidad>=0.01) {
                    Intent i2 = new Intent().setClass(getActivity(), basic_alert.class);
                    i2.putExtra("Cantidad", cantidad);
                    i2.putExtra("Codigo", codigoParam);
                    i2.putExtra("isdata", true);
                    i2.putExtra("Partida", Partida);
                    // Started through the activity, so result 565 reaches the host activity's
                    // onActivityResult rather than this fragment's.
                    getActivity().startActivityForResult(i2, 565);
                }else{
                    Toast.makeText(getActivity(), "Ingrese un valor mayor a 0.01", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        android.support.v7.app.AlertDialog alert = builder.create();
        // ADJUST_RESIZE lets the window shrink for the keyboard so the input stays visible; focus
        // is requested after show so typing lands in the quantity field.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alert.show();
        Cantidadinput.requestFocus();
    }


}
