/*
 * Shows the subscription plans and their store prices, and records which plan the user owns. SKU
 * ids and the public key are read from the shared global store through functions. On the first
 * onResume, IabHelper setup chains to an owned-purchase query (mGotInventoryListener), which sets
 * the premium or ultra flags and then calls cargarPrecios. That price query is handled by
 * mQueryFinishedListener, which fills the price views and dismisses the loading dialog. The
 * purchase buttons launch subscription flows whose results pass through onActivityResult into
 * mPurchaseFinishedListener, which stores the plan and shows the post-purchase layout.
 */
package com.tallerex.architecture;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerex.architecture.sync.functions;
import com.tallerex.architecture.util.IabHelper;
import com.tallerex.architecture.util.IabResult;
import com.tallerex.architecture.util.Inventory;
import com.tallerex.architecture.util.Purchase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Silences deprecation warnings such as those for ProgressDialog, which is deprecated on newer
 * Android releases.
 */
@SuppressWarnings("deprecation")
public class billing extends AppCompatActivity {
    private static final String TAG = "InAppBilling";
    /**
     * Created in onResume; set to null when setup throws and again in onDestroy, which is why
     * mGotInventoryListener checks it first.
     */
    IabHelper mHelper;
    /**
     * Product ids read from the global store in onCreate, empty when never stored; every billing
     * call and listener below uses them.
     */
    String ITEM_SKU;
    String ITEM_SKU_MES;
    String ITEM_SKU_ANO2;
    String ITEM_SKU_MES2;
    String ITEM_SKU_ULTRA;
    /**
     * Index 0 holds the annual plan and index 1 the monthly plan; precioMicros keeps the
     * whole-unit part and precioMicros2 the two-digit cents part, both as display strings.
     */
    String[] precioMicros = new String[2], precioMicros2 = new String[2];
    private LinearLayout ahorre;
    private TextView moneda, precio, precio2, periodo, ahorreMX, ahorrePorcentaje, subh,
            moneda2, precio_2, precio_2_1;
    private RelativeLayout emp;
    /**
     * False while the annual plan is shown, which is the default, and true while the monthly plan
     * is shown; buttonClicked uses it to pick which SKU to buy.
     */
    private boolean mensual_anual;
    private ProgressDialog pDialog;
    /**
     * primeravez makes the billing setup in onResume run once per activity instance;
     * deshabilitaratras blocks the back button after a purchase.
     */
    boolean primeravez, deshabilitaratras;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The isTablet resource picks the orientation: landscape on tablets, portrait otherwise.
        if (getResources().getBoolean(R.bool.isTablet)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_billing);
        // The SKUs must be loaded here, before onResume starts the billing queries that read them.
        ITEM_SKU = functions.LeerValorGlobalS("ITEM_SKU", "", this);
        ITEM_SKU_MES = functions.LeerValorGlobalS("ITEM_SKU_MES", "", this);
        ITEM_SKU_ANO2 = functions.LeerValorGlobalS("ITEM_SKU_ANO2", "", this);
        ITEM_SKU_MES2 = functions.LeerValorGlobalS("ITEM_SKU_MES2", "", this);
        ITEM_SKU_ULTRA = functions.LeerValorGlobalS("ITEM_SKU_ULTRA", "", this);

        // BOTONES DE BENEFICIOS
        final button_up buttonPremium = findViewById(R.id.button_premium);
        final LinearLayout desc = findViewById(R.id.descrprem);
        final button_up buttonPremium2 = findViewById(R.id.button_premium2);
        final LinearLayout desc2 = findViewById(R.id.descrprem2);
        final button_up buttonPremium3 = findViewById(R.id.button_premium3);
        final LinearLayout descG = findViewById(R.id.descrprem3);

        // The arrow reports true when it returns to its down position, which collapses the
        // description to height 0; false expands it to wrap its content. Each of the three benefit
        // sections works the same way.
        buttonPremium.setonClickListener(new onClickButListener() {
            @Override
            public void onClickOpen(boolean abajo) {
                try {
                    if (abajo) {
                        desc.getLayoutParams().height = 0;
                        desc.requestLayout();
                    } else {
                        desc.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        desc.requestLayout();
                    }
                } catch (Exception e) { }
            }
        });
        buttonPremium2.setonClickListener(new onClickButListener() {
            @Override
            public void onClickOpen(boolean abajo) {
                try {
                    if (abajo) {
                        desc2.getLayoutParams().height = 0;
                        desc2.requestLayout();
                    } else {
                        desc2.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        desc2.requestLayout();
                    }
                } catch (Exception e) { }
            }
        });
        buttonPremium3.setonClickListener(new onClickButListener() {
            @Override
            public void onClickOpen(boolean abajo) {
                try {
                    if (abajo) {
                        descG.getLayoutParams().height = 0;
                        descG.requestLayout();
                    } else {
                        descG.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        descG.requestLayout();
                    }
                } catch (Exception e) { }
            }
        });

        // getLayoutTransition returns null when a layout has no transition set, so this animates
        // the height changes only where one exists; the catch absorbs that case.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                desc.getLayoutTransition().setDuration(300);
                desc.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

                desc2.getLayoutTransition().setDuration(300);
                desc2.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

                descG.getLayoutTransition().setDuration(300);
                descG.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            }
        } catch (Exception e) {}

        final Button botonmen = findViewById(R.id.premiumMensual);
        final Button botonanu = findViewById(R.id.premiumAnual);
        botonmen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing the monthly button while the monthly plan is already shown does
                // nothing.
                if (mensual_anual) return;
                if (mensual_anual) {
                    precio.setText(precioMicros[0]);
                    precio2.setText(precioMicros2[0]);
                    ahorre.setVisibility(View.VISIBLE);
                    periodo.setText(getString(R.string.ano));
                    caja_Act_Des(botonanu, botonmen);
                    mensual_anual = false;
                } else {
                    // Switches to the monthly price (index 1), hides the savings block and
                    // highlights the monthly button.
                    precio.setText(precioMicros[1]);
                    precio2.setText(precioMicros2[1]);
                    ahorre.setVisibility(View.INVISIBLE);
                    periodo.setText(getString(R.string.mes));
                    caja_Act_Des(botonmen, botonanu);
                    mensual_anual = true;
                }
            }
        });
        botonanu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            // Pressing the annual button while the annual plan is already shown does nothing.
            if(!mensual_anual) return;
            if(mensual_anual){
            // Switches back to the annual price (index 0), shows the savings block and highlights
            // the annual button.
            precio.setText(precioMicros[0]);
                precio2.setText(precioMicros2[0]);
                ahorre.setVisibility(View.VISIBLE);
                periodo.setText(getString(R.string.ano));
                caja_Act_Des(botonanu, botonmen);
                mensual_anual = false;
            }
            else{
                precio.setText(precioMicros[1]);
                precio2.setText(precioMicros2[1]);
                ahorre.setVisibility(View.INVISIBLE);
                periodo.setText(getString(R.string.mes));
                caja_Act_Des(botonmen, botonanu);
                mensual_anual = true;
            }
            }
    	});
        // These fields are assigned after the listeners above are registered; that is fine because
        // the listeners read them only on a click, which comes after onCreate returns.
        moneda = findViewById(R.id.Submoneda);
        precio = findViewById(R.id.Subprecio);
        precio2 = findViewById(R.id.SubPrecio2);
        periodo = findViewById(R.id.SubPeriodo);
        ahorreMX = findViewById(R.id.SubahorreMXN);
        ahorre = findViewById(R.id.Subahorre);
        ahorrePorcentaje = findViewById(R.id.SubahorrePorc);
        subh = findViewById(R.id.subh1);
        emp = findViewById(R.id.emplayout);
        moneda2 = findViewById(R.id.Submoneda2);
        precio_2 = findViewById(R.id.Subprecio_2);
        precio_2_1 = findViewById(R.id.SubPrecio2_2);
        // Strikes through the full-price text so it reads as the price before savings.
        ahorreMX.setPaintFlags(ahorreMX.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);

        TextView contactarW = findViewById(R.id.contactanosW);
        contactarW.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                functions.AbrirWhatsApp(billing.this);
            }
        });

	}

    /**
     * Marks the screen as already subscribed: the heading text depends on isUltra, the free button
     * is hidden and the premium image is shown.
     */
    private void premium(boolean isUltra) {
        if (isUltra) {
            subh.setText(getString(R.string.planactivo2));
        } else {
            subh.setText(getString(R.string.planactivo));
        }
        subh.setTextColor(Color.parseColor("#0696D7"));
        subh.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        subh.setTypeface(subh.getTypeface(), Typeface.BOLD);
        ((Button)findViewById(R.id.buttonGratis)).setVisibility(View.INVISIBLE);

        ((ImageView)findViewById(R.id.imagepremium)).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // primeravez is set to true whatever the outcome, so returning to the activity does not
        // create a second helper or dialog.
        if (!primeravez) {
            try {
                // The dialog cannot be cancelled, so the user waits until a listener or an error
                // path dismisses it.
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Cargando....");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();

                String base64EncodedPublicKey = functions.LeerValorGlobalS("base64EncodedPublicKey", "", this);
                mHelper=new IabHelper(this, base64EncodedPublicKey);
                // Setup finishes asynchronously; on success it chains to the owned-purchase query,
                // and on failure it shows a toast and disables the buy buttons.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            Log.d(TAG, "In-app Billing setup failed: " + result);
                            Toast.makeText(billing.this, getString(R.string.nobilling3), Toast.LENGTH_SHORT).show();
                            errorAlIniciar();
                        } else {
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                    }
                });
            } catch (Exception e) {
                // If the constructor or startSetup throws, mHelper is set to null so the inventory
                // listener's null check stops any later callback.
                errorAlIniciar();
                mHelper = null;
                pDialog.dismiss();
            }

            primeravez = true;
        }
    }

    /**
     * Highlights the first button with the active box and blue text, and clears the second to a
     * transparent background with grey text.
     */
    private void caja_Act_Des(Button activado, Button desactivado) {
        activado.setBackgroundResource(R.drawable.caja_activado);
        activado.setTextColor(Color.parseColor("#0696D7"));
        desactivado.setBackgroundColor(Color.TRANSPARENT);
        desactivado.setTextColor(Color.parseColor("#9E9E9E"));
    }

    /**
     * Handles the SKU-details query started by cargarPrecios and shows the annual price first,
     * which matches the default mensual_anual of false.
     */
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @SuppressLint("DefaultLocale")
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isFailure()) {
                desactivarBotones();
                pDialog.dismiss();

                functions.no_internet(billing.this);
                return;
            }

            try {
                // The currency of the annual SKU is used for every price on the screen, the ultra
                // price included.
                String money = inv.getSkuDetails(ITEM_SKU_ANO2).getMoneda();
                moneda.setText(money);
                long a1 = inv.getSkuDetails(ITEM_SKU_ANO2).getPrice_micros(), b1,
                        ab1 = inv.getSkuDetails(ITEM_SKU_MES2).getPrice_micros(), bb1;


                // separa los micros en unidades y centavos
                b1 = a1/1000000;
                // Splits micros into whole units and truncated cents. For example, 12,990,000
                // gives b1 = 12, then (12,990,000 - 12,000,000) / 10,000 = 99.
                a1 = (a1-(b1*1000000))/10000;
                bb1 = ab1/1000000;
                ab1 = (ab1-(bb1*1000000))/10000;
                DecimalFormat f = new DecimalFormat("0.00");
                DecimalFormat df = new DecimalFormat("00");
                DecimalFormat df2 = new DecimalFormat("0");

                // The "00" format pads the cents, so 5 is shown as "05".
                precioMicros[0] = "" + b1;
                precioMicros2[0] = String.valueOf(df.format((int) a1));
                precioMicros[1] = "" + bb1;
                precioMicros2[1] = String.valueOf(df.format((int) ab1));

                precio.setText(precioMicros[0]);
                precio2.setText(precioMicros2[0]);
                // For example, annual 12.99 and monthly 1.99 give c = 23.88 for twelve months and
                // a saving of 23.88 - 12.99 = 10.89. c is then rebuilt as d + saving = 23.88, the
                // struck-through full price.
                double d = b1 + a1 / 100.0;
                double c = bb1 + ab1 / 100.0;
                double ahorreMilMeses = c * 12 - d;
                c = d + ahorreMilMeses;
                ahorreMX.setText(money+" "+String.valueOf(f.format(c)));
                // Continuing the example, 10.89 * 100 / 23.88 = 45.6, which the "0" format rounds
                // to 46.
                ahorrePorcentaje.setText("(ahorre "+df2.format(ahorreMilMeses * 100 / c)+"%)");

            /* ******************  ULTRA LICENCIA  ************* */
                a1 = inv.getSkuDetails(ITEM_SKU_ULTRA).getPrice_micros();

                // The ultra price uses the same split into units and two-digit cents.
                b1 = a1/1000000;
                a1 = (a1-(b1*1000000))/10000;
                moneda2.setText(money);
                precio_2.setText(""+b1);
                precio_2_1.setText(String.valueOf(df.format((int) a1)));
                // The dialog is dismissed here on success and in the failure branch above; an
                // exception inside the try calls errorAlIniciar instead.
                pDialog.dismiss();
            } catch(Exception e) {
                e.printStackTrace();
                errorAlIniciar();
            }


        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // The already-owned response is checked before isSuccess, so it only shows a toast and
            // records nothing.
            if(result.getResponse() == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){
                Toast.makeText(billing.this, getString(R.string.nopreceso2), Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.isSuccess()) {
                // Annual and monthly purchases both store premium without ultra, while an ultra
                // purchase stores both flags. ExitCompra runs first in each case and locks the
                // back button.
                if(purchase.getSku().equals(ITEM_SKU_ANO2)){
                    ExitCompra();
                    setVariablesPremium(true, false);
                } else if(purchase.getSku().equals(ITEM_SKU_MES2)){
                    ExitCompra();
                    setVariablesPremium(true, false);
                } else if (purchase.getSku().equals(ITEM_SKU_ULTRA)){
                    ExitCompra();
                    setVariablesPremium(true, true);
                    try {
                        ((TextView)findViewById(R.id.txtpremiumultra)).setText(getString(R.string.bienprem2));
                    } catch (Exception e) {}
                }
            }
            else {
                Toast.makeText(billing.this, getString(R.string.nopreceso), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The raw response code compared against result.getResponse() in mPurchaseFinishedListener.
     */
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Shared by the setup and price failure paths: it shows a toast, disables buying and replaces
     * the contact link text with a billing-error message.
     */
    private void errorAlIniciar() {
        Toast.makeText(billing.this, getString(R.string.nobilling), Toast.LENGTH_SHORT).show();
        desactivarBotones();
        ((TextView)findViewById(R.id.contactanosW)).setText(getString(R.string.nobilling2));
    }

    /**
     * Disables the plan toggles and both buy buttons so no purchase flow can start without a
     * working helper.
     */
    private void desactivarBotones() {
        final Button botonmen = findViewById(R.id.premiumMensual);
        final Button botonanu = findViewById(R.id.premiumAnual);
        final Button clickbutton = findViewById(R.id.clickButtonSub);
        final Button clickbuttonUltra = findViewById(R.id.clickButtonSubUltra);
        botonmen.setEnabled(false);
        botonanu.setEnabled(false);
        clickbutton.setEnabled(false);
        clickbuttonUltra.setEnabled(false);
    }

    /**
     * Closes the billing screen and returns to the previous activity.
     */
    public void buttonGratis(View arg0) {
        finish();
    }

	/**
	 * Opens Principal_files and finishes this activity, so back does not return here.
	 */
	public void empecemos(View v) {
		Intent i = new Intent().setClass(this, Principal_files.class);
		startActivity(i);
		finish();
	}

    /**
     * Buys the plan that is currently shown. Request codes 10001, 10002 and 10003 tell the annual,
     * monthly and ultra flows apart when onActivityResult hands the result to the helper.
     */
    public void buttonClicked (View arg0) {
        if(mensual_anual) {
            mHelper.launchSubscriptionPurchaseFlow(this, ITEM_SKU_MES2, 10002,
                    mPurchaseFinishedListener, "mypurchasetoken");
        } else {
            mHelper.launchSubscriptionPurchaseFlow(this, ITEM_SKU_ANO2, 10001,
                    mPurchaseFinishedListener, "mypurchasetoken");
        }
    }

    public void clickButtonSubUltra(View arg0) {
        mHelper.launchSubscriptionPurchaseFlow(this, ITEM_SKU_ULTRA, 10003,
                mPurchaseFinishedListener, "mypurchasetoken");
    }

    /**
     * Results the helper does not claim go to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clears a local table through SearchInsertaBusqueda, logging any failure without stopping,
     * then shows the emp layout.
     */
    private void ExitCompra(){
        deshabilitaratras = true;
        try{
            SearchInsertaBusqueda bd = new SearchInsertaBusqueda(this);
            bd.ReiniciaTablaBorra(true);
            bd.closeDB();
        } catch(Exception e) { e.printStackTrace();}
        emp.setVisibility(View.VISIBLE);
    }

    /**
     * Consumes ITEM_SKU in two asynchronous steps: an inventory query, then consumeAsync on the
     * purchase it returns.
     */
    public void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            if (result.isFailure()) {
            } else {
                // The purchase for ITEM_SKU is passed to consumeAsync as the inventory returns it.
                mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU),
                        mConsumeFinishedListener);
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase,
                                              IabResult result) {
                    if (result.isSuccess()) {
                    } else {
                    }
                }
            };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Called once setup succeeds, with every purchase the account owns.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Stops here if the activity was destroyed and the helper was released before the
            // callback arrived.
            if (mHelper == null) return;
            if (result.isFailure()) {
                // When the query fails, the screen falls back to the plan type cached in tipoSub.
                if (functions.LeerValorGlobalS("tipoSub", "", billing.this).equals("premium")) {
                    premium(false);
                } else if (functions.LeerValorGlobalS("tipoSub", "", billing.this).equals("ultra")) {
                    premium(true);
                }

                desactivarBotones();
                pDialog.dismiss();
                functions.no_internet(billing.this);
                return;
            }

            boolean server = false, server_mes = false, server_ano2 = false,
                    server_mes2 = false, serverUltra = false;
            // A SKU counts as owned only when its purchase exists and its purchaseState is 0, the
            // purchased state.
            Purchase i = inventory.getPurchase(ITEM_SKU);
            if ((i != null) && (i.getPurchaseState() == 0)) server = true;
            if(server){
                premium(false);
                setVariablesPremium(true, false);
            }
            Purchase i_mes = inventory.getPurchase(ITEM_SKU_MES);
            if((i_mes != null) && (i_mes.getPurchaseState() == 0)) server_mes = true;
            if(server_mes){
                premium(false);
                setVariablesPremium(true, false);
            }
            //licencia anual
            Purchase i_ano2 = inventory.getPurchase(ITEM_SKU_ANO2);
            if((i_ano2 != null) && (i_ano2.getPurchaseState() == 0)) server_ano2 = true;
            if(server_ano2){
                premium(false);
                setVariablesPremium(true, false);
            }

            //licencia mensual
            Purchase i_mes2 = inventory.getPurchase(ITEM_SKU_MES2);
            if((i_mes2 != null) && (i_mes2.getPurchaseState() == 0)) server_mes2 = true;
            if(server_mes2){
                premium(false);
                setVariablesPremium(true, false);
            }

            //licencia ultra
            Purchase i_ultra = inventory.getPurchase(ITEM_SKU_ULTRA);
            if((i_ultra != null) && (i_ultra.getPurchaseState() == 0)) serverUltra = true;
            // Ultra is checked last, so when several SKUs are owned its heading and the stored
            // "ultra" type override the earlier premium settings.
            if(serverUltra){
                premium(true);
                setVariablesPremium(true, true);
            }

            // When no SKU is owned, tipoSub is cleared so a later failed query does not show a
            // plan that has lapsed.
            if (!server && !server_mes && !server_ano2 && !server_mes2 && !serverUltra) {
                functions.SetVarGlobalStr("tipoSub", "", billing.this);
            }

            // Prices are loaded even when a plan is owned; this keeps the loading dialog up until
            // that query ends.
            cargarPrecios();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing service connection; mHelper is nulled so late callbacks exit early.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    @Override
    public void onBackPressed() {
        // After ExitCompra, back is ignored, so the user leaves through the emp layout.
        if(!deshabilitaratras){
            super.onBackPressed();
        }
    }

    /**
     * Writes the premium and ultra flags plus tipoSub ("ultra" or "premium"), which
     * mGotInventoryListener reads back when a later query fails.
     */
    private void setVariablesPremium(boolean isPremium, boolean isUltra){
        functions.SetPremiumGlobal(isPremium, this);
        functions.SetUltraGlobal(isUltra, this);
        if (isUltra) {
            functions.SetVarGlobalStr("tipoSub", "ultra", this);
        } else {
            functions.SetVarGlobalStr("tipoSub", "premium", this);
        }
    }

    /**
     * Requests details only for the three SKUs whose prices are shown; the true argument asks the
     * helper for SKU details as well as purchases.
     */
    private void cargarPrecios() {
        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(ITEM_SKU_ANO2);
            skuList.add(ITEM_SKU_MES2);
            skuList.add(ITEM_SKU_ULTRA);
            mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);
        } catch (Exception e) {
            // A synchronous failure ends the same way as a failed query: buttons disabled, dialog
            // closed and a no-internet notice.
            desactivarBotones();
            pDialog.dismiss();
            functions.no_internet(billing.this);
        }
    }
}
