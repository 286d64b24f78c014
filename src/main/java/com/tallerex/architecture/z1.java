/*
 * Shows one of eight calculator screens chosen by the integer extra "z". The value indexes two
 * parallel arrays of title strings and images, so 1 selects the first pair and 8 the last.
 */
package com.tallerex.architecture;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;

/**
 * Calculadoras "intelimat". El extra "z" (1 a 8) elige la calculadora: su título y su imagen.
 */
public class z1 extends AppCompatActivity {

    private static final int[] TITULOS = {R.string.title_activity_z1, R.string.title_z2, R.string.title_z3,
            R.string.title_z4, R.string.title_z5, R.string.title_z6, R.string.title_z7, R.string.title_z8};
    private static final int[] IMAGENES = {R.drawable.intel_z1, R.drawable.intel_z2, R.drawable.intel_z3,
            R.drawable.intel_z4, R.drawable.intel_z5, R.drawable.intel_z6, R.drawable.intel_z7, R.drawable.intel_z8};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_z1);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // A missing extra defaults to 1. The value is shifted down by one because the arrays start
        // at 0; for example, z = 3 picks title_z3 and intel_z3.
        int z = getIntent().getIntExtra("z", 1);
        setTitle(getString(TITULOS[z - 1]));
        ImageView imagen = (ImageView) findViewById(R.id.imageZ);
        imagen.setImageResource(IMAGENES[z - 1]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar simply finishes this activity.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
