/*
 * Plain holder for a list entry's two titles, comment text and drawable resource id. It has no
 * adapter logic; the values are stored and returned exactly as passed.
 */
package com.tallerex.architecture;

public class listviewadapter {

    private String Titulo, Titulo2, comentario;

    /**
     * A drawable resource id, stored as given and not checked.
     */
    private int drawableImageID;

    //Constructor...........................................
    public listviewadapter(String Title, String Title2, int drawableImageID, String comentario) {


        this.Titulo = Title;
        this.Titulo2 = Title2;
        this.comentario = comentario;


        this.drawableImageID = drawableImageID;
    }
    //Constructor..........................................


    //Métodos para obtener.......................
    public String getTitulo() {
        return this.Titulo;
    }

    //Métodos para Establecer..........................

    public void setTitulo(String Titl) {
        this.Titulo = Titl;
    }


    public String getTitulo2() {
        return this.Titulo2;
    }

    public void setTitulo2(String Titlf) {
        this.Titulo2 = Titlf;
    }


    public String getComentario() {
        return this.comentario;
    }

    public void setComentario(String Icom) {
        this.comentario = Icom;
    }


    public int getDrawableImageID() {
        return this.drawableImageID;
    }

    public void setDrawableImageID(int Icon) {
        this.drawableImageID = Icon;
    }

}
