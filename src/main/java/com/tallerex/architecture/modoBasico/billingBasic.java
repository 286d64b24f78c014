/*
 * Shows the basic-plan subscription screen and runs its in-app billing flow. onCreate reads the
 * yearly and monthly SKUs from global settings and wires the period toggles and description
 * panels. The first onResume builds the IabHelper. Its setup callback queries owned purchases
 * through mGotInventoryListener, which then calls cargarPrecios so that mQueryFinishedListener can
 * fill the price views. mensual_anual is shared by the period buttons and buttonClicked and
 * decides which SKU the purchase flow launches. A successful purchase resets a local table, stores
 * the plan globally and blocks the back key.
 */
package com.tallerex.architecture.modoBasico;

import android.animation.LayoutTransition;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerex.architecture.R;
import com.tallerex.architecture.SearchInsertaBusqueda;
import com.tallerex.architecture.VariablesGlobalS;
import com.tallerex.architecture.button_up;
import com.tallerex.architecture.onClickButListener;
import com.tallerex.architecture.sync.functions;
import com.tallerex.architecture.util.IabHelper;
import com.tallerex.architecture.util.IabResult;
import com.tallerex.architecture.util.Inventory;
import com.tallerex.architecture.util.Purchase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class billingBasic extends AppCompatActivity {

    /**
     * Log tag used when billing setup fails.
     */
    private final static String TAG = "InAppBilling";
    /**
     * Created on the first onResume and disposed and set to null in onDestroy or when setup
     * throws; mGotInventoryListener treats null as the screen having gone away.
     */
    IabHelper mHelper;
    /**
     * Yearly and monthly subscription SKUs, read from global settings rather than hard-coded.
     */
    String ITEM_SKU_ANO_BASIC;
    String ITEM_SKU_MES_BASIC;

    private RelativeLayout emp;
    private TextView subh;


    /**
     * Response code that mPurchaseFinishedListener checks first, so an already-owned subscription
     * gets its own message instead of the generic failure toast.
     */
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Set by ExitCompra after a purchase; while true, onBackPressed ignores the back key.
     */
    boolean deshabilitaratras;
    boolean primeravez;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Tablets are locked to landscape and phones to portrait before the layout is inflated.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_billing_basic);


        // Both reads default to an empty string when the setting is missing.
        ITEM_SKU_ANO_BASIC = functions.LeerValorGlobalS("ITEM_SKU_ANO_BASIC", "", this);
        ITEM_SKU_MES_BASIC = functions.LeerValorGlobalS("ITEM_SKU_MES_BASIC", "", this);

        // Only the yearly SKU is checked. An empty value triggers forzarSetVar, and both SKUs are
        // then read again.
        if (ITEM_SKU_ANO_BASIC.equals("")) {
            VariablesGlobalS vraiblesglobales = new VariablesGlobalS(this);
            vraiblesglobales.forzarSetVar();
            ITEM_SKU_ANO_BASIC = functions.LeerValorGlobalS("ITEM_SKU_ANO_BASIC", "", this);
            ITEM_SKU_MES_BASIC = functions.LeerValorGlobalS("ITEM_SKU_MES_BASIC", "", this);

        }


        // The callback's abierto flag collapses a panel to height 0; otherwise the panel grows to
        // wrap its content, which toggles each description open or closed.
        final button_up premium = (button_up) findViewById(R.id.button_premium);
        final LinearLayout desc = (LinearLayout) findViewById(R.id.descrprem);
        final button_up premium3 = (button_up) findViewById(R.id.button_premium3);
        final LinearLayout desc2 = (LinearLayout) findViewById(R.id.descrprem3);

        premium.setonClickListener(new onClickButListener() {
            @Override
            public void onClickOpen(boolean abierto) {
                try {
                    if (abierto) {
                        desc.getLayoutParams().height = 0;
                        desc.requestLayout();
                    } else {
                        desc.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        desc.requestLayout();
                    }
                } catch (Exception e) {
                }
            }
        });


        premium3.setonClickListener(new onClickButListener() {
            @Override
            public void onClickOpen(boolean abierto) {
                try {
                    if (abierto) {
                        desc2.getLayoutParams().height = 0;
                        desc2.requestLayout();
                    } else {
                        desc2.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        desc2.requestLayout();
                    }
                } catch (Exception e) {
                }
            }
        });


        //animamos el cambio de tamaño de las descripciones al abrirlas o cerrarlas
        try {
            // LayoutTransition.CHANGING exists from API 16. If a panel has no LayoutTransition,
            // the exception is swallowed and heights change without animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                desc.getLayoutTransition().setDuration(300);
                desc.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                desc2.getLayoutTransition().setDuration(300);
                desc2.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            }
        } catch (Exception e) {
        }


        // mensual_anual is true for monthly and false (the default) for yearly. Index 0 of
        // precioMicros and precioMicros2 holds the yearly units and cents, and index 1 holds the
        // monthly ones.
        final Button botonmen = (Button) findViewById(R.id.premiumMensual);
        final Button botonanu = (Button) findViewById(R.id.premiumAnual);
        botonmen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the already selected monthly option returns early, so only the else
                // branch runs: it shows the monthly price, hides the savings box and highlights
                // this button.
                if (mensual_anual) return;
                if (mensual_anual) {
                    precio.setText(precioMicros[0]);
                    precio2.setText(precioMicros2[0]);
                    ahorre.setVisibility(View.VISIBLE);
                    periodo.setText(getString(R.string.ano));

                    caja_Act_Des(botonanu, botonmen);
                    mensual_anual = false;
                } else {
                    precio.setText(precioMicros[1]);
                    precio2.setText(precioMicros2[1]);
                    ahorre.setVisibility(View.INVISIBLE);
                    periodo.setText(getString(R.string.mes));

                    caja_Act_Des(botonmen, botonanu);
                    mensual_anual = true;
                }
            }
        });

        botonanu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the monthly button: this only acts while monthly is selected, then it
                // restores the yearly price and savings box and highlights the yearly button.
                if (!mensual_anual) return;
                if (mensual_anual) {
                    precio.setText(precioMicros[0]);
                    precio2.setText(precioMicros2[0]);
                    ahorre.setVisibility(View.VISIBLE);
                    periodo.setText(getString(R.string.ano));

                    caja_Act_Des(botonanu, botonmen);
                    mensual_anual = false;
                } else {
                    precio.setText(precioMicros[1]);
                    precio2.setText(precioMicros2[1]);
                    ahorre.setVisibility(View.INVISIBLE);
                    periodo.setText(getString(R.string.mes));

                    caja_Act_Des(botonmen, botonanu);
                    mensual_anual = true;
                }
            }
        });

        // These fields are assigned after the listeners above are created. This works because the
        // listeners read them only when clicked.
        moneda = (TextView) findViewById(R.id.Submoneda);
        precio = (TextView) findViewById(R.id.Subprecio);
        precio2 = (TextView) findViewById(R.id.SubPrecio2);
        periodo = (TextView) findViewById(R.id.SubPeriodo);
        ahorreMX = (TextView) findViewById(R.id.SubahorreMXN);
        ahorre = (LinearLayout) findViewById(R.id.Subahorre);
        ahorrePorcentaje = (TextView) findViewById(R.id.SubahorrePorc);

        subh = (TextView) findViewById(R.id.subh1);
        emp = (RelativeLayout) findViewById(R.id.emplayout);


        // ahorreMX shows twelve months at the monthly price, drawn struck through beside the
        // cheaper yearly price.
        ahorreMX.setPaintFlags(ahorreMX.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);


        TextView contctanosW = (TextView) findViewById(R.id.contactanosW);

        contctanosW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                functions.AbrirWhatsApp(billingBasic.this);
            }
        });

    }


    private TextView moneda;
    private TextView precio;
    private TextView precio2;
    private TextView periodo;
    private TextView ahorreMX;
    private LinearLayout ahorre;
    private TextView ahorrePorcentaje;
    private boolean mensual_anual;
    /**
     * Prices split into whole units and two-digit cents. Filled by mQueryFinishedListener; null
     * until then.
     */
    String[] precioMicros = new String[2];
    String[] precioMicros2 = new String[2];

    /**
     * Puts the header into the active-plan style, hides the free button and shows the plan image.
     * Called for an owned subscription, or on a failed query when the stored tipoSub is basico.
     */
    private void premium() {
        subh.setText(getString(R.string.planactivo_basic));
        subh.setTextColor(Color.parseColor("#0696D7"));
        subh.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        subh.setTypeface(subh.getTypeface(), Typeface.BOLD);

        Button gratis = (Button) findViewById(R.id.buttonGratis);
        gratis.setVisibility(View.INVISIBLE);

        ImageView prem = (ImageView) findViewById(R.id.imagepremium);
        prem.setVisibility(View.VISIBLE);
    }

    /**
     * Shown when billing setup starts; dismissed once prices load or on the query-failure paths.
     */
    private ProgressDialog pDialog;


    @Override
    protected void onResume() {
        super.onResume();

        //var primeravez es para asegurarnos que cuando vuelva apreto el boton home, no se conecte otra vez a las funciones de
        //inicio y se pueda enviar el activity result a helper
        if (!primeravez) {
            try {
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Cargando....");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();

                // Public key for the helper, taken from global settings.
                String base64EncodedPublicKey = functions.LeerValorGlobalS("base64EncodedPublicKey", "", this);
                // Create the helper, passing it our context and the public key to verify signatures with
                mHelper = new IabHelper(this, base64EncodedPublicKey);

                // Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.

                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            Log.d(TAG, "In-app Billing setup failed: " + result);
                            Toast.makeText(billingBasic.this, getString(R.string.nobilling3), Toast.LENGTH_SHORT).show();
                            errorAlIniciar();
                        } else {
                            // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                    }

                });


            } catch (Exception e) {
                // A synchronous failure drops the helper, so onDestroy skips dispose and no later
                // callback uses it.
                errorAlIniciar();
                mHelper = null;
                pDialog.dismiss();
            }

            primeravez = true;
        }
    }


    /**
     * Gives the first button the boxed drawable and accent colour and the second a transparent
     * background and grey text, so only one period looks selected.
     */
    private void caja_Act_Des(Button activado, Button desactivado) {
        activado.setBackgroundResource(R.drawable.caja_activado);
        activado.setTextColor(Color.parseColor("#0696D7"));
        desactivado.setBackgroundColor(Color.TRANSPARENT);
        desactivado.setTextColor(Color.parseColor("#9E9E9E"));
    }


    /**
     * Receives the SKU-detail query started by cargarPrecios. On failure it disables buying and
     * reports no connection; on success it fills the currency, the prices and the savings.
     */
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) {
                desactivarBotones();
                pDialog.dismiss();
                functions.no_internet(billingBasic.this);
                return;
            }

            try {
                String moneda_precio = inventory.getSkuDetails(ITEM_SKU_ANO_BASIC).getMoneda();
                moneda.setText(moneda_precio);

                //Millon de micros anuales:
                long p1 = inventory.getSkuDetails(ITEM_SKU_ANO_BASIC).getPrice_micros();
                // Prices are in micros (millionths of a unit). For example, 599,990,000 gives 599
                // units, and (599,990,000 − 599,000,000) / 10000 = 99 cents; any digits past the
                // second cent are truncated.
                int precioano = (int) (p1 / 1000000);
                int precioano_centavos = (int) ((p1 - (precioano * 1000000)) / 10000);


                //Millon de micros mensuales:
                long p0 = inventory.getSkuDetails(ITEM_SKU_MES_BASIC).getPrice_micros();
                int preciomensual = (int) (p0 / 1000000);
                int preciomensual_cvs = (int) ((p0 - (preciomensual * 1000000)) / 10000);


                DecimalFormat df = new DecimalFormat("0.00");
                // Pads cents to two digits, so 5 becomes "05".
                DecimalFormat formatpesos = new DecimalFormat("00");
                DecimalFormat porcentaje = new DecimalFormat("0");


//cuidado al formato de como lo pongamos
                precioMicros[0] = precioano + "";
                precioMicros2[0] = String.valueOf(formatpesos.format(precioano_centavos));
                precioMicros[1] = preciomensual + "";
                precioMicros2[1] = String.valueOf(formatpesos.format(preciomensual_cvs));
                // The yearly price is shown first because mensual_anual starts as false.
                precio.setText(precioMicros[0]);
                precio2.setText(precioMicros2[0]);


                //las dos decimales ya son centavitos para realizar calculos, no variables escribibles
                double precioAnualTotal = precioano + (precioano_centavos / 100.0);
                double precioMensualTotal = preciomensual + (preciomensual_cvs / 100.0);


                // Example: monthly 59.99 × 12 = 719.88; yearly 599.99 saves 119.89, and 119.89 ×
                // 100 / 719.88 ≈ 16.65, which the "0" pattern prints as 17.
                double precioAnualsegunMes = precioMensualTotal * 12;
                double ahorromesorriginal = precioAnualsegunMes - precioAnualTotal;
                double ahorre = (ahorromesorriginal * 100) / precioAnualsegunMes;


                // precioAnualTotal + ahorromesorriginal equals precioAnualsegunMes, the
                // twelve-month cost shown struck through.
                ahorreMX.setText(moneda_precio + " " + String.valueOf(df.format(precioAnualTotal + ahorromesorriginal)));
                ahorrePorcentaje.setText("(ahorre " + porcentaje.format(ahorre) + "%)");

                pDialog.dismiss();


            } catch (Exception e) {
                e.printStackTrace();
                errorAlIniciar();
            }
        }
    };

    /**
     * Either SKU leads to the same ExitCompra and global flags. A successful purchase of any other
     * SKU changes nothing.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // Checked before isSuccess, so an already-owned response only shows a message and
            // returns.
            if (result.getResponse() == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                Toast.makeText(billingBasic.this, getString(R.string.nopreceso2), Toast.LENGTH_SHORT).show();
                return;
            }

            if (result.isSuccess()) {
                if (purchase.getSku().equals(ITEM_SKU_ANO_BASIC)) {
                    ExitCompra();
                    setVariablesPremium(true);
                } else if (purchase.getSku().equals(ITEM_SKU_MES_BASIC)) {
                    ExitCompra();
                    setVariablesPremium(true);

                }


            } else {
                Toast.makeText(billingBasic.this, getString(R.string.nopreceso), Toast.LENGTH_SHORT).show();


            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    result.isSuccess();
                }
            };


    /**
     * First query after setup, for owned purchases. Marking the plan happens before the price
     * query, so the header reflects ownership even if prices later fail.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                // With no answer from billing, a stored tipoSub of basico still shows the
                // active-plan header.
                if (functions.LeerValorGlobalS("tipoSub", "", billingBasic.this).equals("basico"))
                    premium();

                desactivarBotones();
                pDialog.dismiss();
                functions.no_internet(billingBasic.this);
                return;
            }


// Do we have the premium upgrade?
            boolean suscripcion_anual = false;
            Purchase premiumPurchase = inventory.getPurchase(ITEM_SKU_ANO_BASIC);
            // A purchase counts as owned only when it is present and its purchase state is 0. If
            // both SKUs are owned, premium and setVariablesPremium run twice with the same effect.
            suscripcion_anual = (premiumPurchase != null && premiumPurchase.getPurchaseState() == 0);
            if (suscripcion_anual) {
                premium();
                setVariablesPremium(true);

            }
            Purchase premiumPurchase2 = inventory.getPurchase(ITEM_SKU_MES_BASIC);
            boolean suscripcion_mensual = (premiumPurchase2 != null && premiumPurchase2.getPurchaseState() == 0);
            if (suscripcion_mensual) {
                premium();
                setVariablesPremium(true);
            }


            // With neither subscription owned, the stored plan type is cleared so the failure path
            // above no longer shows it as active.
            if (!suscripcion_anual && !suscripcion_mensual) {
                functions.SetVarGlobalStr("tipoSub", "", billingBasic.this);
            }

            cargarPrecios();
        }
    };

    /**
     * Asks the helper for details on both SKUs (true requests item details) so
     * mQueryFinishedListener can read prices. A thrown exception takes the same path as a failed
     * query.
     */
    private void cargarPrecios() {

        try {
            List<String> additionalSkuList = new ArrayList<String>();
            additionalSkuList.add(ITEM_SKU_ANO_BASIC);
            additionalSkuList.add(ITEM_SKU_MES_BASIC);
            mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
        } catch (Exception e) {
            desactivarBotones();
            pDialog.dismiss();
            functions.no_internet(this);
        }
    }

    /**
     * Reports that billing is unavailable, blocks buying and replaces the contact link text.
     */
    private void errorAlIniciar() {
        Toast.makeText(this, getString(R.string.nobilling), Toast.LENGTH_SHORT).show();
        desactivarBotones();
        TextView contctanosW = (TextView) findViewById(R.id.contactanosW);
        contctanosW.setText(getString(R.string.nobilling2));
    }

    /**
     * Disables both period buttons and the subscribe button so no purchase can start.
     */
    private void desactivarBotones() {
        Button botonmen = (Button) findViewById(R.id.premiumMensual);
        Button botonanu = (Button) findViewById(R.id.premiumAnual);
        Button clickbutton = (Button) findViewById(R.id.clickButtonSub);
        botonmen.setEnabled(false);
        botonanu.setEnabled(false);
        clickbutton.setEnabled(false);
    }

    /**
     * Closes the screen without buying.
     */
    public void buttonGratis(View v) {
        finish();
    }

    /**
     * Opens the basic mode screen and finishes this one.
     */
    public void empecemos(View v) {
        Intent i = new Intent().setClass(this, com.tallerex.architecture.modoBasico.modoBasico.class);
        startActivity(i);
        finish();
    }

    /**
     * mensual_anual picks the SKU. Request code 10002 is monthly and 10001 is yearly; the result
     * returns through onActivityResult.
     */
    public void buttonClicked(View v) {

        if (mensual_anual) {
            mHelper.launchSubscriptionPurchaseFlow(this, ITEM_SKU_MES_BASIC, 10002,
                    mPurchaseFinishedListener, "mypurchasetoken");
        } else {
            mHelper.launchSubscriptionPurchaseFlow(this, ITEM_SKU_ANO_BASIC, 10001,
                    mPurchaseFinishedListener, "mypurchasetoken");
        }
    }

    /**
     * The helper handles its own request codes and then calls mPurchaseFinishedListener; other
     * results go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Blocks the back key, resets a table through SearchInsertaBusqueda (failures are only
     * logged), then reveals the emp layout.
     */
    private void ExitCompra() {
        deshabilitaratras = true;
        try {
            SearchInsertaBusqueda MyDB = new SearchInsertaBusqueda(this);
            MyDB.ReiniciaTablaBorra(true);
            MyDB.closeDB();
        } catch (Exception e) {
            e.printStackTrace();
        }

        emp.setVisibility(View.VISIBLE);
    }

    /**
     * Disposing and nulling the helper makes a pending inventory callback return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }


    @Override
    public void onBackPressed() {

        if (!deshabilitaratras) {
            super.onBackPressed();
        }
    }


    /**
     * Stores the premium flag and tipoSub "basico", which the inventory failure path reads on
     * later visits.
     */
    private void setVariablesPremium(boolean principal) {
        functions.SetPremiumBasicGlobal(principal, this);
        functions.SetVarGlobalStr("tipoSub", "basico", this);
    }


}
