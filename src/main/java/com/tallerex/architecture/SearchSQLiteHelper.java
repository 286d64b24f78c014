/*
 * Opens the search cache databases and creates their single Busqueda table of query text and JSON
 * result text.
 */
package com.tallerex.architecture;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SearchSQLiteHelper extends SQLiteOpenHelper {

    String sqlCreate = "CREATE TABLE Busqueda (Busquedas TEXT, Resultados TEXT)";

    public SearchSQLiteHelper(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
        super(contexto, nombre, factory, version);
    }

    /**
     * Runs only when the database file is first created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlCreate);
    }

    /**
     * Runs when a caller asks for a higher version than the file holds; dropping the table
     * discards every cached row.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Busqueda");
        db.execSQL(sqlCreate);
    }
}
