/*
 * Shows one basic item's table under the title returned by GetTabla. The title comes from getData
 * when the "isdata" extra is true and from getFile otherwise. The extras Partida, Codigo and
 * Cantidad pick the item. A non-empty Partida reveals a button row: Save writes the quantity
 * through getFile.setCantidad and sets RESULT_OK, and the price button offers a download to
 * premium users or the premium prompt to everyone else.
 */
package com.tallerex.architecture.modoBasico;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tallerex.architecture.ActualizarPrecios;
import com.tallerex.architecture.R;
import com.tallerex.architecture.getData;
import com.tallerex.architecture.getFile;
import com.tallerex.architecture.sync.functions;

public class basic_alert extends AppCompatActivity {
    /**
     * Defaults to "" when the extra is absent, which keeps the button row hidden.
     */
    private String IDPArtida;
    private String IDCodigo;
    private double IDCantidad;
    private boolean PremiumGlobal;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basico_alert_bb);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //primero verificar si el usuario es premium
        PremiumGlobal = (functions.GetPremiumGlobal(this) || functions.GetPremiumBasicGlobal(this));

        Bundle bundle = getIntent().getExtras();
        IDPArtida = bundle.getString("Partida","");
        // Bundle.getDouble returns 0.0 when "Cantidad" is missing.
        IDCantidad = bundle.getDouble("Cantidad");
        IDCodigo = bundle.getString("Codigo");
        // When the extra is missing, false selects the getFile path in RellenarTabla.
        boolean isData = bundle.getBoolean("isdata", false);

        RellenarTabla(isData);
        if (!IDPArtida.equals("")) {
            final LinearLayout botones = (LinearLayout) this.findViewById(R.id.Botones);
            botones.setVisibility(View.VISIBLE);

            Button buttonSave = (Button) this.findViewById(R.id.buttonSave);

            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getData GetData = new getData(basic_alert.this);
                    getFile GetFile = new getFile(basic_alert.this,false);
                    GetFile.setCantidad(GetData, IDPArtida, IDCodigo, IDCantidad);
                    // setResult only records the result. The activity stays open, and the caller
                    // receives RESULT_OK once it finishes.
                    setResult(RESULT_OK);
                }
            });
            final Button buttonActPrecios = (Button) this.findViewById(R.id.buttonActPrecios);
            buttonActPrecios.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (PremiumGlobal){
                        // The premium path always passes true, so the dialog uses the actmat3 and
                        // downmsg3 texts.
                        downlaodPresiosMSG(true);
                    }else functions.mensajePremium(basic_alert.this, true);
                }
            });

        }

    }

    /**
     * Both branches pass the quantity, the code and this activity to GetTabla and use the returned
     * string as the window title.
     */
    private void RellenarTabla(boolean isData) {

        if (isData) {

            getData GetData = new getData(basic_alert.this);

            String Titulo = GetData.GetTabla(IDCantidad, IDCodigo, this);

            setTitle(Titulo);

        } else {
            getFile GetFile = new getFile(basic_alert.this, false);

            String Titulo = GetFile.GetTabla(IDCantidad, IDCodigo, this);

            setTitle(Titulo);

        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed, so the custom animations apply to the closing
        // activity.
        overridePendingTransition(R.anim.animation3, R.anim.animation4);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home finishes the activity, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);

    }

    /**
     * isData picks the title and message, and the same flag is passed to DescargarPrecios along
     * with false. No closes the dialog and does nothing else.
     */
    private void downlaodPresiosMSG(final boolean isData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (isData) {
            builder.setTitle(getString(R.string.actmat3));
            builder.setMessage(getString(R.string.downmsg3));
        } else {
            builder.setTitle(getString(R.string.actmat2));
            builder.setMessage(getString(R.string.downmsg2));
        }


        builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                new ActualizarPrecios(basic_alert.this).DescargarPrecios(isData,false);

            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }


}
