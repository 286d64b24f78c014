/*
 * Fills a list of material rows. Each call inflates a new list_materiales row and sets its
 * quantity, unit, concept, price and amount texts from the listviewDatos at that position.
 */
package com.tallerex.architecture;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MaterialesAdapter extends ArrayAdapter<listviewDatos> {
    private ArrayList<listviewDatos> datos;
    private Context context;

    public MaterialesAdapter(Context context, ArrayList datos) {
        // The same list is handed to ArrayAdapter and kept here, so getView reads the items the
        // superclass holds.
        super(context, R.layout.list_materiales, datos);
        this.context = context;
        this.datos = datos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View item = inflater.inflate(R.layout.list_materiales, null);

        // Rows alternate colours: even positions such as 0 and 2 get #E2EFD9, and odd ones get
        // white.
        String color = position % 2 == 0 ? "#E2EFD9" : "#ffffff";

        ((TextView) item.findViewById(R.id.textViewCantidad)).setText(datos.get(position).getCantidad());
        ((TextView) item.findViewById(R.id.textViewUnidad)).setText(datos.get(position).getUnidad());
        ((TextView) item.findViewById(R.id.textViewConcepto)).setText(datos.get(position).getConcepto());
        ((TextView) item.findViewById(R.id.textViewPrecio)).setText(datos.get(position).getPrecio());
        ((TextView) item.findViewById(R.id.textViewImporte)).setText(datos.get(position).getImporte());
        ((LinearLayout)item.findViewById(R.id.listviewMaterialess)).setBackgroundColor(Color.parseColor(color));

        return (item);
    }
}
