/*
 * Second step of the same flow: it collects a unit in a field that autocompletes from the
 * unidades_autocomplete array. One character enables Continue, which hides the keyboard, stores
 * the unit in new_insumo and swaps in Fragment_new_03 on the back stack. When the activity already
 * holds a unit, such as one set by Fragment_new_01 from a chosen concept, the field starts with
 * it.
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

public class Fragment_new_02 extends Fragment {
    /**
     * Mirrors Continue's background, and the watcher flips both together only on transitions.
     */
    private boolean BContinuar;
    AutoCompleteTextView unidad_campo;
    TextView continuar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_02, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        unidad_campo=(AutoCompleteTextView) view.findViewById(R.id.campo_unidad);

        String[] unidades = getResources().getStringArray(R.array.unidades_autocomplete);
        ArrayAdapter<String> unidad_adap = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, unidades);
        unidad_campo.setAdapter(unidad_adap);


        continuar=(TextView) view.findViewById(R.id.continuar);

        unidad_campo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty unit enables Continue, for example "m". Clearing the field
                // disables it again.
                if(s.length()>=1){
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
                // Taps while disabled do nothing, so an empty unit is never stored.
                if(BContinuar){
                    ocultarTeclado();
                    ((new_insumo)getActivity()).setUnidad(unidad_campo.getText().toString());
                   seconFragment();
                }
            }
        });


        // Prefilling fires the watcher, and the cursor is moved to the end of the restored text.
        if(((new_insumo)getActivity()).getUnidad()!=null){
            unidad_campo.setText(((new_insumo)getActivity()).getUnidad());
            unidad_campo.setSelection(unidad_campo.getText().length());
        }

    }

    /**
     * Hides the keyboard through the focused view's window token. It does nothing when no view has
     * focus.
     */
    private void ocultarTeclado() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        //Validar el input
        if(unidad_campo.length()>=1){
            continuar.setBackgroundResource(R.drawable.border_corner);
            BContinuar=true;
        }else{
            continuar.setBackgroundResource(R.drawable.border_corner2);
            BContinuar=false;
        }

        unidad_campo.requestFocus();

    }

    /**
     * Adds the step to the back stack, so Back returns to the unit field with reverse animations.
     */
    private void seconFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment_new_03 fragment = new Fragment_new_03();
        fragmentTransaction.setCustomAnimations(R.anim.enter_right,R.anim.exit_left,R.anim.exit_right, R.anim.enter_left);
        fragmentTransaction.replace(R.id.root_frame, fragment, "new3");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
