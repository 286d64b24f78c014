/*
 * Compound view that renders a table of line items (quantity, unit, concept, price, amount and
 * code) with alternating row backgrounds and a currency-formatted total below. Each row's values
 * live in six parallel lists that keep the same length and order as the row views in
 * parentLinearLayout. A child index therefore doubles as the list index, and every add, edit and
 * delete updates both together. Public row positions (editarFilaTabla, eliminaFila and the
 * listener callbacks) are 1-based, while the getters are 0-based. Callers register an
 * onClickTablaListener to receive a row's full data on a click, a long click or a quantity click.
 */
package com.tallerex.architecture;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class TablaControl extends LinearLayout {
    private TextView txtConcepto;
    private TextView txtTotal;
    private LinearLayout parentLinearLayout;
    private LinearLayout resulLinearLayout;


    /**
     * Parallel per-row lists: index i in each one holds the values shown by the i-th child of
     * parentLinearLayout.
     */
    private List<Double> CantidadT = new ArrayList<>();
    private List<String> UnidadT = new ArrayList<>();
    private List<String> ConceptoT = new ArrayList<>();
    private List<Double> PrecioT = new ArrayList<>();
    private List<Double> ImporteT = new ArrayList<>();
    private List<String> CodigoT = new ArrayList<>();


    /**
     * Optional; while it is null, row clicks, long clicks and quantity clicks do nothing.
     */
    private onClickTablaListener listener;
    /**
     * Read only when a row is created, so it must be set before addFila for that row's quantity
     * cell to respond.
     */
    private boolean onClicCantidad;

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (listener != null) {
                // The row's position among the table children is its list index; the listener
                // receives it 1-based, so the first row arrives as 1.
                int index = parentLinearLayout.indexOfChild(v);

                listener.onClickFila( index + 1,CantidadT.get(index),UnidadT.get(index),ConceptoT.get(index),PrecioT.get(index),ImporteT.get(index),CodigoT.get(index));
            }
        }
    };

    private View.OnClickListener onClickListenerCantidad = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (listener != null) {
                // The click lands on the quantity text view, so its parent is taken as the row.
                // This matches a table child only when the text view sits directly in the row's
                // root layout.
                View row = (View) v.getParent();
                int index = parentLinearLayout.indexOfChild(row);

                listener.onClickCantidad( index + 1,CantidadT.get(index),UnidadT.get(index),ConceptoT.get(index),PrecioT.get(index),ImporteT.get(index),CodigoT.get(index));
            }
        }
    };



    private View.OnLongClickListener onClickLongListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                int index = parentLinearLayout.indexOfChild(v);

                listener.onClickLongFila( index + 1,CantidadT.get(index),UnidadT.get(index),ConceptoT.get(index),PrecioT.get(index),ImporteT.get(index),CodigoT.get(index));
            }
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            return true;
        }
    };

    public TablaControl(Context context) {
        super(context);
        inicializar();
    }

    public TablaControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        inicializar();
    }

    /**
     * Inflates the table layout into this view and caches its parts; both constructors call it, so
     * the fields are set before any public method runs.
     */
    private void inicializar() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tabla_control, this, true);

        txtConcepto = (TextView) findViewById(R.id.textViewConceptoMat);
        txtTotal = (TextView) findViewById(R.id.textViewTotal);
        parentLinearLayout = (LinearLayout) findViewById(R.id.TablaConceptos);
        resulLinearLayout = (LinearLayout) findViewById(R.id.tablaresultados);
    }


    /**
     * true hides the results area with GONE, so it takes no space; false shows it.
     */
    public void ocultaViewResultados(boolean Resultados){

        if(Resultados){
            resulLinearLayout.setVisibility(View.GONE);
        }else{
            resulLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setConcepto(String concepto){

        txtConcepto.setText(concepto);

    }

    /**
     * Sums every stored amount and shows the result in the default locale's currency format.
     * Amounts 13.5 and 2.0 give 15.5; with no rows the total is zero.
     */
    private void Total (){

        Double suma=0.0;
        List<Double> numbers = this.ImporteT;
        for (int j = 1; j <= numbers.size(); j++) {
            suma += numbers.get(j - 1);
        }

        txtTotal.setText(NumberFormat.getCurrencyInstance().format(suma));

    }

    public void addFila(double cantidad, String unidad, String concepto, double precio, String codigo) {

        agregarFilaTabla( cantidad,  unidad,  concepto, precio, codigo);

    }

    /**
     * Stores the data before adding the view, so the list index and child index stay aligned.
     * Quantity is formatted with two decimals, and price and amount as currency.
     */
    private void agregarFilaTabla(double cantidad, String unidad, String concepto, double precio, String codigo) {

        // The amount is derived rather than passed in: 3 units at 4.5 give 13.5.
        double importe = cantidad * precio;
        addData( cantidad,  unidad,  concepto, precio, importe,codigo);
        String cantFormat = new DecimalFormat("0.00").format(cantidad);

        NumberFormat format = NumberFormat.getCurrencyInstance();
        String precioFormat = String.valueOf(format.format(precio));
        String importeFormat = String.valueOf(format.format(importe));

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.list_materiales, null);

        view.setOnClickListener(onClickListener);
        view.setOnLongClickListener(onClickLongListener);

        TextView textViewCantidad = (TextView) view.findViewById(R.id.textViewCantidad);
        textViewCantidad.setText(cantFormat);
        // Only rows created while onClicCantidad is true get a quantity listener; changing the
        // flag later leaves existing rows as they are.
        if(onClicCantidad)
        textViewCantidad.setOnClickListener(onClickListenerCantidad);

        ((TextView) view.findViewById(R.id.textViewUnidad)).setText(unidad);
        ((TextView) view.findViewById(R.id.textViewConcepto)).setText(concepto);
        ((TextView) view.findViewById(R.id.textViewPrecio)).setText(precioFormat);
        ((TextView) view.findViewById(R.id.textViewImporte)).setText(importeFormat);
        parentLinearLayout.addView(view);

        // After each addition, the total and the stripes are recomputed over all rows.
        Total ();
        cambiaColor();
    }

    /**
     * index is 1-based: editing row 2 updates list entry 1 and child 1 in place, then refreshes
     * the total. Colors are left alone because the row count does not change.
     */
    public void editarFilaTabla(int index,double cantidad, String unidad, String concepto, double precio, String codigo) {

        double importe = cantidad * precio;
        editData( index - 1,  cantidad,   unidad,  concepto,  precio,  importe, codigo);
        String cantFormat = new DecimalFormat("0.00").format(cantidad);

        NumberFormat format = NumberFormat.getCurrencyInstance();
        String precioFormat = String.valueOf(format.format(precio));
        String importeFormat = String.valueOf(format.format(importe));

      View view = parentLinearLayout.getChildAt(index - 1);
      TextView textViewCantidad = (TextView) view.findViewById(R.id.textViewCantidad);
      textViewCantidad.setText(cantFormat);

        ((TextView) view.findViewById(R.id.textViewUnidad)).setText(unidad);
        ((TextView) view.findViewById(R.id.textViewConcepto)).setText(concepto);
        ((TextView) view.findViewById(R.id.textViewPrecio)).setText(precioFormat);
        ((TextView) view.findViewById(R.id.textViewImporte)).setText(importeFormat);


        Total ();
    }

    /**
     * Alternates backgrounds, starting with the tinted color on the first row, then gives the
     * results area the color that would come next. With three rows (tinted, white, tinted) the
     * results area is white; with no rows it is tinted.
     */
    private void cambiaColor (){
        int colorPos=1;
        String color;
        int textCount = parentLinearLayout.getChildCount();

        for(int i = 0; i < textCount; i++){

            if(colorPos==1){
            colorPos=0;
            color="#E2EFD9";
            }else{
            colorPos=1;
            color="#ffffff";}
            parentLinearLayout.getChildAt(i).setBackgroundColor(Color.parseColor(color));
        }

        if(colorPos==1){color="#E2EFD9";}else{color="#ffffff";}
        resulLinearLayout.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * pos is 0-based. Removing a row shifts the later rows up, so the stripes are repainted and
     * the total recomputed afterwards.
     */
    private void eliminaFilaP(int pos){


        View vistafila = parentLinearLayout.getChildAt(pos);
        parentLinearLayout.removeView(vistafila);
        removeData(pos);
        cambiaColor ();
        Total();
    }

    /**
     * Converts the caller's 1-based position, so eliminaFila(1) removes the first row.
     */
    public void eliminaFila(int pos){
        eliminaFilaP(pos - 1);
    }

    /**
     * Removes the same position from all six lists so they stay parallel with the row views.
     */
    private void removeData(int index) {
        this.CantidadT.remove(index);
        this.UnidadT.remove(index);
        this.ConceptoT.remove(index);
        this.PrecioT.remove(index);
        this.ImporteT.remove(index);
        this.CodigoT.remove(index);
    }

    private void editData(int index,double cantidad, String unidad, String concepto, double precio, double importe,String codigo) {
        this.CantidadT.set(index,cantidad);
        this.UnidadT.set(index,unidad);
        this.ConceptoT.set(index,concepto);
        this.PrecioT.set(index,precio);
        this.ImporteT.set(index,importe);
        this.CodigoT.set(index,codigo);
    }

    private void addData(double cantidad, String unidad, String concepto, double precio, double importe,String codigo) {
        this.CantidadT.add(cantidad);
        this.UnidadT.add(unidad);
        this.ConceptoT.add(concepto);
        this.PrecioT.add(precio);
        this.ImporteT.add(importe);
        this.CodigoT.add(codigo);
    }

    public void setOnClicCantidad(boolean oncantidad) {
        this.onClicCantidad = oncantidad;
    }


    public void setonClickTablaListener(onClickTablaListener listener){
        this.listener = listener;
    }

    /**
     * Row count, read from the code list; all six lists share this length.
     */
    public int size() {
        return this.CodigoT.size();
    }

    /**
     * The getters take a 0-based index, unlike the 1-based positions used for editing, deleting
     * and listener callbacks.
     */
    public double getCantidad(int i) {
        return this.CantidadT.get(i);
    }

    public String getUnidad(int i) {
        return this.UnidadT.get(i);
    }

    public String getConcepto(int i) {
        return this.ConceptoT.get(i);
    }

    public double getPrecio(int i) {
        return this.PrecioT.get(i);
    }

    public double getImporte(int i) {
        return this.ImporteT.get(i);
    }

    public String getCodigo(int i) {
        return this.CodigoT.get(i);
    }
}
