/*
 * Feeds a spinner from two parallel lists: cuadrilla gives each row's label and rendimiento the
 * number at the same index. The count comes from cuadrilla alone, so rendimiento must have at
 * least as many entries.
 */
package com.tallerex.architecture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class CustomAdapter_spinner extends BaseAdapter  {
    Context context;
    List<String> cuadrilla = new ArrayList<>();
    List<Double> rendimiento = new ArrayList<>();
    LayoutInflater inflter;
    final NumberFormat numberFormat2 = new DecimalFormat("0.00");
    public CustomAdapter_spinner(Context context, List cuadrilla, List rendimiento) {
        this.context = context;
        this.cuadrilla = cuadrilla;
        this.rendimiento = rendimiento;
        inflter = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
       return  cuadrilla.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null for every position, so a selection has to be read by index from the
        // caller's own lists.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new simple_spinnercuadrilla row is inflated on each call, and the passed-in view is
        // not reused.
        view = inflter.inflate(R.layout.simple_spinnercuadrilla, null);
        TextView cuadr = view.findViewById(R.id.cuadrilla);
        TextView rend =  view.findViewById(R.id.rendimiento);

        cuadr.setText(cuadrilla.get(i));

        // A value of zero shows an empty field, and any other value gets two decimals, so 2.5
        // becomes "2.50". A null entry throws when unboxed.
        if (rendimiento.get(i) == 0.0) {
            rend.setText("");
        } else {
            rend.setText(numberFormat2.format(rendimiento.get(i)));
        }
        return view;
    }
}
