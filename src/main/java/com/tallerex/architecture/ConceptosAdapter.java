/*
 * Shows a list of listviewadapter items, each as a listviewcust row with an icon and two text
 * lines taken from the item's getters. The same list is handed to ArrayAdapter, so the row count
 * follows it.
 */
package com.tallerex.architecture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ConceptosAdapter extends ArrayAdapter<listviewadapter>{

    private Context context;
    private ArrayList<listviewadapter> datos;
    public ConceptosAdapter (Context context, ArrayList<listviewadapter> datos) {
        super(context,R.layout.listviewcust, datos);
        this.context = context;
        this.datos = datos;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call instead of reusing convertView. Because the parent
        // is null, the layout's root layout parameters are not applied.
        LayoutInflater inflater = LayoutInflater.from(this.context);
        convertView = inflater.inflate(R.layout.listviewcust, null);
        ImageView imageIcon = convertView.findViewById(R.id.imageArq);
        // An image id that cannot be set is ignored, so the row still shows its two titles.
        try {
            imageIcon.setImageResource(datos.get(position).getDrawableImageID());
        }catch (Exception e) {

        }
        TextView title = convertView.findViewById(R.id.textViewTitulo);
        title.setText(datos.get(position).getTitulo());

        TextView title2 = convertView.findViewById(R.id.textViewTitulo2);
        title2.setText(datos.get(position).getTitulo2());

        return convertView;
    }


}
