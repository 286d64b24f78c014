/*
 * Stores prices by ID in the SQLite table Precios, which dbHelper opens writable as soon as the
 * object is built. Insertar, Modificar and Eliminar each match rows by the ID column, and
 * LeerPrecio returns the stored price or 0.0.
 */
package com.tallerex.architecture;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DataBasePrecios {
    private static final String Name_Table = "Precios";
    private static final String ID = "ID";
    private static final String Precio = "Precio";

    /**
     * Both columns are text and there is no key, so inserting an ID that already exists adds a
     * second row.
     */
    public static final String Create_Tabla = "create table "+Name_Table+"("+
            ID +" text,"+
            Precio +" text"+
            ");";

    private SQLiteDatabase db;
    private dbHelper helper;

    public DataBasePrecios(Context context){
        helper = new dbHelper(context);
        db = helper.getWritableDatabase();
    }

    private ContentValues generarContentValues(String id, double precio){
        ContentValues valores = new ContentValues();
        valores.put(ID, id);
        valores.put(Precio, precio);
        return valores;
    }
    public void Insertar(String id, double precio){
        db.insert(Name_Table, null,generarContentValues(id, precio));
    }

    public void Eliminar(String id){
        String where = ID + "=?";
        db.delete(Name_Table, where, new String[]{id});
    }
    /**
     * Rewrites every row with a matching ID. When none matches, nothing is written, so the row
     * must first be created with Insertar.
     */
    public void Modificar(String id, double precio){
        String where = ID+"=?";
        db.update(Name_Table, generarContentValues(id, precio), where, new String[]{id});
    }

    /**
     * Reads the Precio column of the first row the query returns. An ID with no row gives 0.0,
     * which cannot be told apart from a stored zero price.
     */
    public Double LeerPrecio(String id){
        Double valor_precio = 0.0;
        String[] columnas = new String[]{ID, Precio};
        String where = ID+"=?";
        Cursor c = db.query(Name_Table, columnas,where, new String[]{id},null,null,null,null);
        if(c!=null){
            c.moveToFirst();
        }
        if (c.getCount() == 0){
            valor_precio = 0.0;
        } else {
            valor_precio = c.getDouble(1);
        }
        c.close();
        return valor_precio;
    }

}
