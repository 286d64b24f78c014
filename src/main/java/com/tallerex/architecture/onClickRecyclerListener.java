/*
 * Click callbacks for recycler rows. Each event (description, rendimiento, start date, end date,
 * duration) receives the row's position and its full values, including duration, rendimiento, unit
 * and both ids, so the handler does not have to look the row up again.
 */
package com.tallerex.architecture;

public interface onClickRecyclerListener {
    void onClickDescripcion (int posicion, String descripcion, String fechaInicio, String fechaFinal, int duracion, double rendimiento, String unidad, String idPartida, String idCodigo);
    void onClickFRendimiento(int posicion, String descripcion, String fechaInicio, String fechaFinal, int duracion, double rendimiento, String unidad, String idPartida, String idCodigo);
    void onClickFInicio(int posicion, String descripcion, String fechaInicio, String fechaFinal, int duracion, double rendimiento, String unidad, String idPartida, String idCodigo);
    void onClickFTermino(int posicion, String descripcion, String fechaInicio, String fechaFinal, int duracion, double rendimiento, String unidad, String idPartida, String idCodigo);
    void onClickFDuracion(int posicion, String descripcion, String fechaInicio, String fechaFinal, int duracion, double rendimiento, String unidad, String idPartida, String idCodigo);
}
