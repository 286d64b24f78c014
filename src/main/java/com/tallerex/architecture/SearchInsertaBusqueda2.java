/*
 * Same search cache as SearchInsertaBusqueda, stored in its own database file named CacheBusquedaT
 * under the cache directory, so its rows stay apart from the first cache. Callers use
 * insertaCache, Consulta then Verifica, and Recupera in the same way, and ReiniciaTablaBorra here
 * only empties its own table.
 */
package com.tallerex.architecture;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONArray;

public class SearchInsertaBusqueda2 {

    private SQLiteDatabase db;
    private Context context;
    private String JsonResultados=null;
    /**
     * Outcome of the last Consulta call; false until Consulta runs, so Verifica must come after
     * it.
     */
    private boolean existeBusqueda=false;

    public SearchInsertaBusqueda2(Context context) {
        this.context=context;
        // The absolute path given as the name places this database beside the first cache's file
        // in the cache directory.
        String mCachePath=new File(this.context.getCacheDir(),"CacheBusquedaT").getAbsolutePath();
        SearchSQLiteHelper dbHelper = new SearchSQLiteHelper(this.context, mCachePath, null, 1);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Adds a row per call with no check for an existing query, so duplicates pile up and lookups
     * read the first one. ResultadosJson must be non-null.
     */
    public void insertaCache(String Busquedas,JSONArray ResultadosJson) {
        if (db!=null) {
            String ResultadosJsonString=ResultadosJson.toString();
            ContentValues nuevoRegistro = new ContentValues();
            nuevoRegistro.put("Busquedas", Busquedas);
            nuevoRegistro.put("Resultados", ResultadosJsonString);
            db.insert("Busqueda", null, nuevoRegistro);
        }
    }

    /**
     * Returns whether any row matches and keeps that answer for Verifica; the first match's JSON
     * goes to JsonResultados.
     */
    public boolean Consulta(String Busquedas) {
        if (db!=null) {
            String[] campos=new String[] {"Busquedas","Resultados"};
            String[] args = new String[] {Busquedas};
            Cursor c = db.query("Busqueda", campos, "Busquedas=?", args, null, null, null);
            if (c.getCount() == 0) {
                existeBusqueda=false;
            } else {
                if (c.moveToFirst()) {
                    c.getString(0);
                    JsonResultados = c.getString(1);
                }
                existeBusqueda=true;
            }
            c.close();
        } else {
            existeBusqueda=false;
        }
        return existeBusqueda;
    }

    public boolean Verifica() {
        return existeBusqueda;
    }

    /**
     * Returns the first matching row's JSON text, or null when nothing matches or there is no
     * database.
     */
    public String Recupera(String Busquedas) {
        String resultado = null;
        if (db!=null) {
            String[] campos = new String[]{"Busquedas", "Resultados"};
            String[] args = new String[]{Busquedas};
            Cursor c = db.query("Busqueda", campos, "Busquedas=?", args, null, null, null);
            if (c.moveToFirst()) {
                c.getString(0);
                resultado = c.getString(1);
            }
            c.close();
            return resultado;
        } else {
            return null;
        }
    }

    public void closeDB() {
        if (db!=null) {
            db.close();
        }
    }

    /**
     * Drops and recreates the table, emptying this cache only.
     */
    public void ReiniciaTablaBorra() {
        if (db!=null) {
            db.execSQL("DROP TABLE IF EXISTS Busqueda");
            db.execSQL("CREATE TABLE Busqueda (Busquedas TEXT, Resultados TEXT)");
        }
    }
}
