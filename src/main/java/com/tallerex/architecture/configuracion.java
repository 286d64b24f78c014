package com.tallerex.architecture;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tallerex.architecture.sync.functions;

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
        CheckBox mostrar = (CheckBox) findViewById(id);

        boolean visible = true;
        for (String clave : claves) {
            visible &= !functions.getVarBoolean(clave, false, this);
        }
        mostrar.setChecked(visible);

        mostrar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (String clave : claves) {
                    functions.setVarBoolean(clave, !isChecked, configuracion.this);
                }
            }
        });
    }
}
