package com.tallerex.architecture;

/**
 * Fila de una partida del diagrama de Gantt (solo lectura). Las fechas van como "dd/MM/yyyy".
 */
public class gant_call_Part {

    private String descripcion;
    private String fechaInicio;
    private String fechaFinal;
    private int duracion;
    private String rendimiento;

    public gant_call_Part(String descripcion, String fechaInicio, String fechaFinal, int duracion, String rendimiento) {
        this.descripcion = descripcion;
        this.fechaInicio = fechaInicio;
        this.fechaFinal = fechaFinal;
        this.duracion = duracion;
        this.rendimiento = rendimiento;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getFechaInicio() {
        return fechaInicio;
    }

    public String getFechaFinal() {
        return fechaFinal;
    }

    public int getDuracion() {
        return duracion;
    }

    public String getRendimiento() {
        return rendimiento;
    }
}
