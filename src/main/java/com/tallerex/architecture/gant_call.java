package com.tallerex.architecture;

/**
 * Fila de una actividad (concepto) del diagrama de Gantt. Las fechas van como "dd/MM/yyyy";
 * rendimiento lleva la cantidad del concepto.
 */
public class gant_call {

    private String descripcion;
    private String fechaInicio;
    private String fechaFinal;
    private int duracion;
    private double rendimiento;
    private String unidad;
    private String partida;
    private String codigo;

    public gant_call(String descripcion, String fechaInicio, String fechaFinal, int duracion, double rendimiento, String unidad, String partida, String codigo) {
        this.descripcion = descripcion;
        this.fechaInicio = fechaInicio;
        this.fechaFinal = fechaFinal;
        this.duracion = duracion;
        this.rendimiento = rendimiento;
        this.unidad = unidad;
        this.partida = partida;
        this.codigo = codigo;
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

    public double getRendimiento() {
        return rendimiento;
    }

    public String getUnidad() {
        return unidad;
    }

    public String getPartida() {
        return partida;
    }

    public String getCodigo() {
        return codigo;
    }
}
