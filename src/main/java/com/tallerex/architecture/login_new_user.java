package com.tallerex.architecture;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Pantalla de registro: muestra Fragment_newuser, que devuelve RESULT_OK a Principal_files
 * (peticion 101) cuando la cuenta queda creada.
 */
public class login_new_user extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_new_user);
        setTitle(R.string.crearcuenta);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contenedor_login, new Fragment_newuser())
                    .commit();
        }
    }
}
