/*
 * Partida step of the flow. The spinner lists the partidas from getData, followed by a final
 * "Nueva partida..." entry that reveals a text field needing at least two characters. Continue
 * stores either the chosen index with no new name, or -1 with the typed name, then swaps in
 * Fragment_new_05 on the back stack. When the activity holds a code being edited, set by
 * Fragment_new_01's editConcepto, onResume moves straight to Fragment_new_05.
 */
package com.tallerex.architecture;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class Fragment_new_04 extends Fragment {
    Spinner spinnerPartida;
    TextView continuar;
    EditText campo_partida;
    getData GetData;
    /**
     * Starts true because a listed partida needs no text. onItemSelected and the watcher lower it
     * when the new-partida entry needs a name.
     */
    boolean BContinuar=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_04, container, false);
        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

        ArrayList<String> categories = new ArrayList<>();
         GetData=new getData(getActivity());

        // getPartidas fills the list in place. The appended entry is always last, which every
        // "getCount() - 1" test relies on.
        GetData.getPartidas(categories);
        categories.add("Nueva partida...");

        spinnerPartida=(Spinner) view.findViewById(R.id.spinerPartida);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.adapter_spinner, categories);
        dataAdapter.setDropDownViewResource(R.layout.adapter_spinner);
        spinnerPartida.setAdapter(dataAdapter);

        campo_partida=(EditText) view.findViewById(R.id.campo_partida);

       spinnerPartida.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing the new partida with fewer than two characters in the field
                        // disables Continue, the watcher's rule. Choosing a listed partida
                        // re-enables Continue whatever the hidden field holds.
                        if (position == spinnerPartida.getCount() - 1) {
                            campo_partida.setVisibility(View.VISIBLE);
                            if (campo_partida.getText().length() < 2) {
                                BContinuar = false;
                                continuar.setBackgroundResource(R.drawable.border_corner2);
                            }
                            campo_partida.requestFocus();
                            showTeclado();
                        } else {
                            ocultarTeclado();
                            campo_partida.setVisibility(View.GONE);
                            if (!BContinuar) {
                                continuar.setBackgroundResource(R.drawable.border_corner);
                                BContinuar = true;
                            }
                        }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        campo_partida.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A typed name needs two characters, so "ab" enables Continue and "a" disables it.
                // The watcher fires only while the field is in use, since it is hidden otherwise.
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

        // Clears the activity's title while this step is shown.
        getActivity().setTitle("");

        continuar=(TextView) view.findViewById(R.id.continuar);

        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(BContinuar){

                       int spinerPart=spinnerPartida.getSelectedItemPosition();
                       // With three partidas the spinner holds four items. Position 2 stores 2 and
                       // a null name, while position 3 stores -1 and the typed name.
                       if(spinerPart!=spinnerPartida.getCount() - 1){
                           ((new_insumo)getActivity()).setPartida(spinerPart);
                           ((new_insumo)getActivity()).setPartidaNew(null);
                       }else{
                           //Coloco la otra partida
                           String partida_new=campo_partida.getText().toString();
                           ((new_insumo)getActivity()).setPartida(-1);
                           ((new_insumo)getActivity()).setPartidaNew(partida_new);
                       }
                       ocultarTeclado();
                       seconFragment();

                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // A non-empty edit code skips this step on every resume, and the keyboard is hidden first.
        if(!((new_insumo) getActivity()).getCodigoEditar().equals("")){
           ocultarTeclado();
            seconFragment();
        }
    }

    /**
     * Moves to the next step and keeps this one on the back stack.
     */
    private void seconFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment_new_05 fragment = new Fragment_new_05();
        fragmentTransaction.setCustomAnimations(R.anim.enter_right,R.anim.exit_left,R.anim.exit_right, R.anim.enter_left);
        fragmentTransaction.replace(R.id.root_frame, fragment, "new5");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Hides the keyboard only when some view in the activity has focus.
     */
    private void ocultarTeclado() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * SHOW_FORCED toggles the soft keyboard, so it is shown after focus moves to the new-partida
     * field.
     */
    private void showTeclado(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
