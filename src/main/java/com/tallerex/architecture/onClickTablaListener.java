/*
 * Callbacks for table rows: tapping the quantity, tapping the row and long-pressing it. Each one
 * passes the position, the row values and the row id.
 */
package com.tallerex.architecture;

public interface onClickTablaListener {
    void onClickCantidad(int posicion, double cantidadRo, String unidadRo, String descripcionRo, double precioRo, double importeRo, String IDROTable);

    void onClickFila(int posicion, double cantidadRo, String unidadRo, String descripcionRo, double precioRo, double importeRo, String IDROTable);

    void onClickLongFila(int posicion, double cantidadRo, String unidadRo, String descripcionRo, double precioRo, double importeRo, String IDROTable);
}
