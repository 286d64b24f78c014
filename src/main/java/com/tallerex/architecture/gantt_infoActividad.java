/*
 * Hosts the tabbed detail screen for one activity row: a ViewPager filled by
 * ViewPagerAdapterInfoAct under a scrollable TabLayout, plus the partida, codigo and index read
 * from the starting Intent. Those ids and a notas string are kept as fields, with public getters
 * and setters for other code that holds this activity. Both the toolbar's up button and the back
 * key look for the first page's Fragment_gantt_general and call its Guardar instead of closing.
 * Only when that fragment isn't found does the activity finish itself.
 */
package com.tallerex.architecture;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class gantt_infoActividad extends AppCompatActivity {

    private ViewPagerAdapterInfoAct adapter;
    private ViewPager viewPager;

    private String IdPartida;
    private String IdCodigo;
    private int IdIndex;

    //Notas
    private String notas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gantt_info_actividad);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Initiate the ViewPager with the PagerAdapter and TabLayout
        viewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new ViewPagerAdapterInfoAct(getSupportFragmentManager(), getResources());
        viewPager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one alive, instead of the default one.
        viewPager.setOffscreenPageLimit(2);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        //Datos de la actividad recibidos en el Intent
        Bundle extras = getIntent().getExtras();
        IdPartida = extras.getString("partida");
        IdCodigo = extras.getString("codigo");
        // index falls back to 0 when the Intent carries no such extra.
        IdIndex = extras.getInt("index", 0);
    }

    public String getIdPartida() {
        return IdPartida;
    }

    public String getIdCodigo(){
        return IdCodigo;
    }

    public int getIdIndex() {
        return IdIndex;
    }

    public void setNotas(String notas) {
        this.notas = notas;
    }

    public String getNotas() {
        return notas;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:


                Fragment_gantt_general general = (Fragment_gantt_general) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 0);

                if (general != null) {
                    general.Guardar();
                } else {
                    finish();
                }

                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called, so back does not close the screen by itself while the
        // fragment exists.
        Fragment_gantt_general general = (Fragment_gantt_general) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + 0);

        if (general != null) {
            general.Guardar();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


    }
}
