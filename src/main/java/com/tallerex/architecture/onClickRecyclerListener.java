package com.tallerex.architecture;

public interface onClickRecyclerListener {
    void onClickDescripcion (int posicion, String cod, String tit, String nu, int partida_pos, double precio_orig, String siguienteP, String anteriorP, String unidad);
    void onClickFRendimiento(int posicion, String cod, String tit, String nu, int partida_pos, double precio_orig, String siguienteP, String anteriorP, String unidad);
    void onClickFInicio(int posicion, String cod, String tit, String nu, int partida_pos, double precio_orig, String siguienteP, String anteriorP, String unidad);
    void onClickFTermino(int posicion, String cod, String tit, String nu, int partida_pos, double precio_orig, String siguienteP, String anteriorP, String unidad);
    void onClickFDuracion(int posicion, String cod, String tit, String nu, int partida_pos, double precio_orig, String siguienteP, String anteriorP, String unidad);
}
