/*
 * Lets the user choose between basic and advanced modes. Each choice stores TipoModo (1 for basic,
 * 2 for advanced), opens that mode's screen and finishes this one, so the back key does not return
 * here.
 */
package com.tallerex.architecture.modoBasico;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.tallerex.architecture.Principal_files;
import com.tallerex.architecture.R;
import com.tallerex.architecture.sync.functions;

public class intro extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen with no title bar; requestWindowFeature must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro);

        // On tablets the content column's width is capped to the maxLinearTablet dimension.
        if (getResources().getBoolean(R.bool.isTablet)) {
            LinearLayout linea = (LinearLayout) findViewById(R.id.istabletLinear);
            linea.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.maxLinearTablet);
        }


        LinearLayout basico = (LinearLayout) findViewById(R.id.modeBasico);
        LinearLayout avanzado = (LinearLayout) findViewById(R.id.modeAvanzado);
        basico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                functions.setVarInt("TipoModo", 1, intro.this);
                Intent i = new Intent().setClass(intro.this, modoBasico.class);
                startActivity(i);
                finish();
            }
        });

        avanzado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                functions.setVarInt("TipoModo", 2, intro.this);
                Intent i = new Intent().setClass(intro.this, Principal_files.class);
                startActivity(i);
                finish();
            }
        });
    }


}
