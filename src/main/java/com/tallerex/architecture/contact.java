package com.tallerex.architecture;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Pantalla de contacto: se abre cuando WhatsApp no puede iniciarse (functions.AbrirWhatsApp) y
 * muestra el correo y el telefono de soporte.
 */
public class contact extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
    }
}
