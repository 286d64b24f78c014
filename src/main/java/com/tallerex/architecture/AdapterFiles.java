package com.tallerex.architecture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Adaptador de la cuadricula de obras: cada celda muestra el nombre del archivo y su fecha
 * (ya escrita por quien llama). Es posicional: la posicion i muestra names[i] y dates[i].
 */
public class AdapterFiles extends BaseAdapter {
    private Context context;
    private String[] FileNames;
    private String[] FileDate;

    public AdapterFiles(Context context, String[] FileNames, String[] FileDate) {
        this.context = context;
        this.FileNames = FileNames;
        this.FileDate = FileDate;
    }

    @Override
    public int getCount() {
        return FileNames.length;
    }

    @Override
    public String getItem(int i) {
        return FileNames[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.grid_files, viewGroup, false);
        }

        TextView nombre = (TextView) v.findViewById(R.id.nombre_grid);
        TextView fecha = (TextView) v.findViewById(R.id.fecha_crea_grid);

        nombre.setText(FileNames[position]);
        fecha.setText(FileDate[position]);

        return v;
    }
}
