package com.tallerex.architecture;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Configuracion: los avisos que el usuario oculto con "No volver a mostrar" (claves de "settup")
 * solo se pueden volver a mostrar desde aqui. Cada casilla marcada guarda false en sus claves.
 */
public class configuracion extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracion);

        setTitle(R.string.menu_configuracion);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        aviso(R.id.avisoExplorador, "explorer_folder", "explorer_folder2");
        aviso(R.id.avisoSincronizar, "syncronizar_files", "syncronizar_files2");
        aviso(R.id.avisoPrecios, "download_preciosCat2", "download_precios3");
        aviso(R.id.avisoAyuda, "ayudaTouch");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void aviso(int id, final String... claves) {
        final SharedPreferences preferences = getSharedPreferences("settup", Context.MODE_PRIVATE);
        CheckBox mostrar = (CheckBox) findViewById(id);

        boolean visible = true;
        for (String clave : claves) {
            visible &= !preferences.getBoolean(clave, false);
        }
        mostrar.setChecked(visible);

        mostrar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                for (String clave : claves) {
                    editor.putBoolean(clave, !isChecked);
                }
                editor.commit();
            }
        });
    }
}
