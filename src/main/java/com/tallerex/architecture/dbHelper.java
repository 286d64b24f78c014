package com.tallerex.architecture;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local price database that holds the Precios table of DataBasePrecios.
 */
public class dbHelper extends SQLiteOpenHelper {
    private static final String DB_Name = "Precios.sqlite";
    private static final int DB_Version = 1;

    public dbHelper(Context context) {
        super(context, DB_Name, null, DB_Version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DataBasePrecios.Create_Tabla);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Hay una sola version (DB_Version).
    }
}
