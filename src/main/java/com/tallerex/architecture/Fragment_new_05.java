/*
 * Last step of a form hosted by the new_insumo activity. It shows the concept text split across
 * two labels, and a slider picks how many words go on the first line; that count is saved as
 * "descpcorto". Tapping continuar saves in one of two ways. If the host has no edit code,
 * guardarMatriz stores a new entry under a random code and links it into an existing or new group.
 * Otherwise EditarConcepto asks for confirmation and editarMatriz overwrites the entry. Both save
 * paths then call the search helper, raise the price-update flag and finish the activity.
 */
package com.tallerex.architecture;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_new_05 extends Fragment {

    TextView continuar;
    SeekBar barra;
    /**
     * Built in onViewCreated from the host activity, and both save paths read and write stored
     * entries through it, so neither can run before the view exists.
     */
    getData GetData;
    /**
     * Checked before either save path runs; nothing in this class sets it to false.
     */
    boolean BContinuar = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_05, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        GetData = new getData(getActivity());

        continuar = (TextView) view.findViewById(R.id.continuar);

        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BContinuar) {
                    // An empty edit code means a new entry, saved at once; any other code edits
                    // that entry, but only after the user confirms.
                    if (((new_insumo) getActivity()).getCodigoEditar().equals(""))
                        guardarMatriz();
                    else
                        EditarConcepto();
                }
            }
        });

        // Splitting on single spaces means a double space produces an empty word that still counts
        // toward the split.
        final String[] tituloS = ((new_insumo) getActivity()).getConcepto().split(" ");

        // The first line starts with half the words, capped at 12 and at least 1. For example, "a
        // b c d e" gives 5/2 = 2, so "a b " sits over "c d e "; 30 words gives 12; a single word
        // gives 0, raised to 1.
        int separado = tituloS.length / 2;
        if (separado > 12) separado = 12;
        else if (separado == 0) separado = 1;

        String primeraParte = "";
        for (int w = 0; w < separado; w++)
            primeraParte += tituloS[w] + " ";

        String SegundaParte = "";
        for (int w = separado; w < tituloS.length; w++)
            SegundaParte += tituloS[w] + " ";

        final TextView tituloL = (TextView) view.findViewById(R.id.textViewTitulo);
        final TextView tituloLL = (TextView) view.findViewById(R.id.textViewTitulo2);

        tituloL.setText(primeraParte);
        tituloLL.setText(SegundaParte);

        barra = (SeekBar) view.findViewById(R.id.seekBarStr);

        // The slider runs from 0 to separado, so the break point can only move within the first
        // half of the words, and it starts at that maximum. The listener is not attached yet, so
        // the labels built above are kept.
        barra.setMax(separado);
        barra.setProgress(separado);

        barra.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChangedValue = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {

                    String primeraParte = "";
                    String SegundaParte = "";

                    progressChangedValue = progress;

                    // Position 0 is treated as 1 so the first line is never empty; the save paths
                    // apply the same rule to the stored value.
                    if (progressChangedValue == 0) progressChangedValue = 1;

                    for (int w = 0; w < progressChangedValue; w++)
                        primeraParte += tituloS[w] + " ";

                    for (int w = progressChangedValue; w < tituloS.length; w++)
                        SegundaParte += tituloS[w] + " ";

                    tituloL.setText(primeraParte);
                    tituloLL.setText(SegundaParte);

                } catch (Exception ex) {
                    // A failure while rebuilding the labels is only logged, and the previous text
                    // stays shown.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        String codigo = ((new_insumo) getActivity()).getCodigoEditar();

        // When editing, the stored break point replaces the default; the listener is already
        // attached, so a changed value also re-splits both labels.
        if (!codigo.equals(""))
            barra.setProgress(GetData.getDescripCorta(codigo));

        // With only one possible break point there is nothing to choose, so the slider is hidden,
        // though its progress is still what gets saved.
        if (separado == 1)
            barra.setVisibility(View.GONE);
    }

    private void guardarMatriz() {

        try {

            String Concepto = ((new_insumo) getActivity()).getConcepto();
            String Unidad = ((new_insumo) getActivity()).getUnidad();
            JSONArray dataTable = ((new_insumo) getActivity()).getDataTabla();

            // The code is 3 digits, 5 letters, 2 digits and 3 letters-or-digits joined by hyphens,
            // for example 482-QWKZM-07-A9X.
            String Codigo = random09(3) + "-" + randomAZ(5) + "-" + random09(2) + "-" + random(3);

            int progress_desc = barra.getProgress();
            // A zeroed or hidden slider still stores at least 1 as the first-line word count.
            if (barra.getProgress() == 0)
                progress_desc = 1;
            String vPartida = "";
            JSONObject insumo = new JSONObject();
            insumo.put("codigo", Codigo);
            insumo.put("descripcion", Concepto);
            insumo.put("descpcorto", progress_desc);
            insumo.put("tipo", 4);
            insumo.put("unidad", Unidad);
            insumo.put("costo", 0.0);
            insumo.put("/", "*");
            insumo.put("cantidad", 1.0);
            insumo.put("matriz", dataTable);
            insumo.put("image", "sin_imagen");
            insumo.put("premium", 0);
            insumo.put("tipo%", 0);
            insumo.put("%", 0);

            // Concatenation turns the host's group value into text for parseInt; -1 asks for a new
            // group, and any other number is the index of an existing group.
            vPartida = vPartida + ((new_insumo) getActivity()).getPartida();
            GetData.addCodigo(Codigo, insumo);

            String nombre;
            if (Integer.parseInt(vPartida) != -1) {
                GetData.addPartida(Integer.parseInt(vPartida), Codigo);
                nombre = GetData.getMatrizName(Integer.parseInt(vPartida));
            } else {
                // For a new group, a record holding the user-given name, the default image and a
                // one-element list with the new code is appended.
                nombre = ((new_insumo) getActivity()).getPartidaNew();

                JSONObject partida = new JSONObject();
                JSONArray lista = new JSONArray();
                lista.put(Codigo);
                partida.put("name", nombre);
                partida.put("image", "sin_imagen");
                partida.put("lista", lista);
                GetData.addListPartida(partida);

            }

            // The search helper is reset and its database closed before the toast and finish, in
            // both save paths.
            SearchInsertaBusqueda insertBusqueda = new SearchInsertaBusqueda(getActivity());
            insertBusqueda.ReiniciaTablaBorra(true);
            insertBusqueda.closeDB();

            Toast.makeText(getActivity(), "Matriz guardada en " + nombre + "...", Toast.LENGTH_SHORT).show();
            GetData.setActualizaPreciosUpdate(true);

            getActivity().finish();//salimos de la actividad de fragment

        } catch (JSONException e) {
            // A JSON failure is only logged; the toast and finish are skipped, so the activity
            // stays open.
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the entry under the code being edited, keeping the same code and taking the new
     * concept, unit, table and split. Its stored image and premium value are carried over, and
     * group membership is left untouched. RESULT_OK is set before finishing so the caller can tell
     * an edit was saved.
     */
    private void editarMatriz() {

        try {

            String Concepto = ((new_insumo) getActivity()).getConcepto();
            String Unidad = ((new_insumo) getActivity()).getUnidad();
            JSONArray dataTable = ((new_insumo) getActivity()).getDataTabla();

            String insumoCodigo = ((new_insumo) getActivity()).getCodigoEditar();
            String image = GetData.getImage(insumoCodigo);
            int premium = GetData.getValuePremium(insumoCodigo);

            int progress_desc = barra.getProgress();
            if (barra.getProgress() == 0)
                progress_desc = 1;
            JSONObject insumo = new JSONObject();
            insumo.put("codigo", insumoCodigo);
            insumo.put("descripcion", Concepto);
            insumo.put("descpcorto", progress_desc);
            insumo.put("tipo", 4);
            insumo.put("unidad", Unidad);
            insumo.put("costo", 0.0);
            insumo.put("/", "*");
            insumo.put("cantidad", 1.0);
            insumo.put("matriz", dataTable);
            insumo.put("image", image);
            insumo.put("premium", premium);
            insumo.put("tipo%", 0);
            insumo.put("%", 0);


            GetData.addCodigo(insumoCodigo, insumo);


            SearchInsertaBusqueda insertBusqueda = new SearchInsertaBusqueda(getActivity());
            insertBusqueda.ReiniciaTablaBorra(true);
            insertBusqueda.closeDB();

            Toast.makeText(getActivity(), getString(R.string.editConcep), Toast.LENGTH_SHORT).show();
            GetData.setActualizaPreciosUpdate(true);

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();//salimos de la actividad de fragment

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void EditarConcepto() {
        try {

            // The dialog cannot be dismissed without a choice: Yes runs editarMatriz, while No
            // only closes the dialog and leaves the screen open.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(getString(R.string.editConcep2));
            builder.setMessage(getString(R.string.editConcep3));

            builder.setCancelable(false);

            builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    editarMatriz();
                }
            });

            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This helper and randomAZ and random below each draw len characters uniformly from their own
     * alphabet with a new Random per call; a len of 0 gives an empty string.
     */
    private static String random09(int len) {
        final String alphabet = "0123456789";
        final int n = alphabet.length();

        Random r = new Random();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(alphabet.charAt(r.nextInt(n)));
        }
        return sb.toString();
    }

    private static String randomAZ(int len) {
        final String alphabet = "QWERTYUIOPASDFGHJKLZXCVBNM";
        final int n = alphabet.length();

        Random r = new Random();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(alphabet.charAt(r.nextInt(n)));
        }
        return sb.toString();
    }

    private static String random(int len) {
        final String alphabet = "0123456789QWERTYUIOPASDFGHJKLZXCVBNM";
        final int n = alphabet.length();

        Random r = new Random();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(alphabet.charAt(r.nextInt(n)));
        }
        return sb.toString();
    }
}
