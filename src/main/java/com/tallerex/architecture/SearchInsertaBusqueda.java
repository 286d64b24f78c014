/*
 * Caches search results in a SQLite database kept in the app's cache directory, where each row
 * pairs a query string with its results as JSON text. insertaCache adds rows, Consulta checks for
 * a query and records the outcome that Verifica later returns, and Recupera reads the stored JSON.
 * ReiniciaTablaBorra empties the table and can also empty the second cache kept by
 * SearchInsertaBusqueda2.
 */
package com.tallerex.architecture;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONArray;

public class SearchInsertaBusqueda {

    private SQLiteDatabase db;
    private Context context;
    private String JsonResultados=null;
    /**
     * Outcome of the last Consulta call; false until Consulta runs, so Verifica must come after
     * it.
     */
    private boolean existeBusqueda=false;

    public SearchInsertaBusqueda(Context context) {
        this.context=context;
        // Passing an absolute path as the name puts the database file in the cache directory
        // instead of the app's databases folder.
        String mCachePath=new File(this.context.getCacheDir(),"CacheBusqueda").getAbsolutePath();
        SearchSQLiteHelper dbHelper = new SearchSQLiteHelper(this.context, mCachePath, null, 1);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Each call adds a new row: inserting the same query twice keeps both, and lookups use the
     * first row returned. ResultadosJson must be non-null, since toString is called on it.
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
     * Besides returning whether a row matches, stores that answer in existeBusqueda and the first
     * row's JSON in JsonResultados; with no database it reports false.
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
     * Returns the JSON text of the first matching row, or null when nothing matches or there is no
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
     * Dropping and recreating the table empties it while the database stays open; with BorraTabla
     * true, the second cache is opened, emptied the same way and closed.
     */
    public void ReiniciaTablaBorra(boolean BorraTabla) {
        if (db!=null) {
            db.execSQL("DROP TABLE IF EXISTS Busqueda");
            db.execSQL("CREATE TABLE Busqueda (Busquedas TEXT, Resultados TEXT)");
        }

        if (BorraTabla) {
            SearchInsertaBusqueda2 busqueda2=new SearchInsertaBusqueda2(context);
            busqueda2.ReiniciaTablaBorra();
            busqueda2.closeDB();
        }

    }
}
