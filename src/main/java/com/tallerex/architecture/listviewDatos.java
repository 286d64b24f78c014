/*
 * Holds one table row's quantity, unit, concept, price and amount, all as display strings.
 */
package com.tallerex.architecture;

import java.text.DecimalFormat;

public class listviewDatos {

    private String Cantidad, Unidad, Concepto, Precio, Importe;

    public listviewDatos(double cantidad, String unidad, String concepto, double precio, double importe) {

        // Only the quantity is formatted to two decimals, for example 2.5 gives "2.50"; price and
        // amount use String.valueOf, so 10 gives "10.0". The setters store strings as given,
        // without formatting.
        DecimalFormat df2 = new DecimalFormat("0.00");
        this.Cantidad = String.valueOf(df2.format(cantidad));

        this.Unidad = unidad;
        this.Concepto = concepto;
        this.Precio = String.valueOf(precio);
        this.Importe = String.valueOf(importe);
    }

    public String getCantidad() {
        return this.Cantidad;
    }

    public void setCantidad(String cantidad) {
        this.Cantidad = cantidad;
    }

    public String getUnidad() {
        return this.Unidad;
    }

    public void setUnidad(String unidd) {
        this.Unidad = unidd;
    }

    public String getConcepto() {
        return this.Concepto;
    }

    public void setConcepto(String concep) {
        this.Concepto = concep;
    }

    public String getPrecio() {
        return this.Precio;
    }

    public void setPrecio(String prec) {
        this.Precio = prec;
    }

    public String getImporte() {
        return this.Importe;
    }

    public void setImporte(String impt) {
        this.Importe = impt;
    }

}
