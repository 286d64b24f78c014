/*
 * Startup screen: it reads an optional code from the launch extras or link, loads the product ids
 * from stored settings and clears the paid flags, then on each resume checks in-app purchases to
 * set the premium, ultra and basic flags and the stored "tipoSub" before opening one of three
 * screens chosen by "TipoModo". When billing fails, verificacionAlt falls back to the last stored
 * "tipoSub". A background thread also reads the encrypted "vig" value and can turn flags on. That
 * thread runs alongside the billing query, so its flag writes may land before or after the next
 * screen is chosen.
 */
package com.tallerex.architecture;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.tallerex.architecture.modoBasico.intro;
import com.tallerex.architecture.modoBasico.modoBasico;
import com.tallerex.architecture.sync.functions;
import com.tallerex.architecture.util.IabHelper;
import com.tallerex.architecture.util.IabResult;
import com.tallerex.architecture.util.Inventory;
import com.tallerex.architecture.util.Purchase;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class inicio extends AppCompatActivity {

    /**
     * Milliseconds to wait before opening the next screen, used only the first time the splash is
     * shown.
     */
    private static final long SPLASH_SCREEN_DELAY = 1000;
    /**
     * Built by IniciaPantalla from "TipoModo" and passed on as "codigoAct" when codigo is set.
     */
    private Intent pagina_principal;
    /**
     * Filled from the "codigo" extra, then replaced by the link's query parameter whenever the
     * launch intent carries data.
     */
    String codigo;

    /**
     * Product ids read from stored globals in onCreate; mGotInventoryListener checks each one
     * against the inventory.
     */
    String ITEM_SKU;
    String ITEM_SKU_MES;
    String ITEM_SKU_ANO2;
    String ITEM_SKU_MES2;
    String ITEM_SKU_ULTRA;
    String ITEM_SKU_ANO_BASIC;
    String ITEM_SKU_MES_BASIC;
    /**
     * Created anew by PremiumRev on every resume and disposed in onDestroy; the inventory listener
     * stops early once it is null.
     */
    IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, so this order is required.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.inicio);

        Bundle datos = getIntent().getExtras();
        if (datos != null) {
            try {
                // The store page is opened through the market scheme first, and through the web
                // address when no app handles that scheme; finish() does not stop the rest of
                // onCreate.
                if (datos.containsKey("update")) {
                    String appPackageName = this.getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    finish();
                }
                if (datos.containsKey("codigo")) {
                    codigo = datos.getString("codigo");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Link data wins over the extra; a link without a "codigo" parameter sets codigo to
            // null.
            if (getIntent().getData() != null) {
                codigo = getIntent().getData().getQueryParameter("codigo");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // VariablesGlobalS is built only when the "AppPrimeraVez" preference is false or absent.
        if (!LeerVerificaApp()) {
            new VariablesGlobalS(this);
        }

        ITEM_SKU = functions.LeerValorGlobalS("ITEM_SKU", "", this);
        ITEM_SKU_MES = functions.LeerValorGlobalS("ITEM_SKU_MES", "", this);
        ITEM_SKU_ANO2 = functions.LeerValorGlobalS("ITEM_SKU_ANO2", "", this);
        ITEM_SKU_MES2 = functions.LeerValorGlobalS("ITEM_SKU_MES2", "", this);
        ITEM_SKU_ULTRA = functions.LeerValorGlobalS("ITEM_SKU_ULTRA", "", this);
        ITEM_SKU_ANO_BASIC = functions.LeerValorGlobalS("ITEM_SKU_ANO_BASIC", "", this);
        ITEM_SKU_MES_BASIC = functions.LeerValorGlobalS("ITEM_SKU_MES_BASIC", "", this);
        // Only the basic pair is checked: when the yearly basic id is empty, the globals are
        // forced and both basic ids are read again.
        if (ITEM_SKU_ANO_BASIC.equals("")) {
            new VariablesGlobalS(this).forzarSetVar();
            ITEM_SKU_ANO_BASIC = functions.LeerValorGlobalS("ITEM_SKU_ANO_BASIC", "", this);
            ITEM_SKU_MES_BASIC = functions.LeerValorGlobalS("ITEM_SKU_MES_BASIC", "", this);
        }

        // Both flags are cleared on each create, so only a purchase found in this run, or a
        // fallback, can set them back to true.
        setVariablesPremium(false, false);
        setVariablesPremium_Basic(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Billing setup is asynchronous; the screen change happens later, inside its callbacks.
        PremiumRev();

        // verificaPremiumAlt reads stored data and decrypts it off the main thread; its only UI
        // work goes through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    verificaPremiumAlt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The splash flag is read from the application object and then set to true, so later calls in
     * the same process open the screen at once; if the cast fails, the splash counts as not shown.
     */
    private void IniciaPantalla() {

        boolean splashScreen;
        try {
            VariablesGlobal variablesGlobal = (VariablesGlobal) getApplicationContext();
            splashScreen = variablesGlobal.getSplashScreen();
            variablesGlobal.setSplashScreen(true);
        } catch (Exception e) {
            splashScreen = false;
        }

        // Mode 0 opens intro, 1 opens modoBasico, 2 opens Principal_files; the default when the
        // value is unset is 0.
        switch (functions.getVarInt("TipoModo", 0, this)) {
            case 0:
                pagina_principal = new Intent().setClass(inicio.this, intro.class);
                break;
            case 1:
                pagina_principal = new Intent().setClass(inicio.this, modoBasico.class);
                break;
            case 2:
                pagina_principal = new Intent().setClass(inicio.this, Principal_files.class);
                break;
        }

        if (codigo != null) {
            pagina_principal.putExtra("codigoAct", codigo);
        }

        // Only on the first pass are the messaging topics updated and the launch delayed; the
        // Timer thread starts the next screen after 1000 ms.
        if (!splashScreen) {
            suscripcionTemas();
            TimerTask tarea = new TimerTask() {
                public void run() {
                    inicio.this.startActivity(pagina_principal);
                    finish();
                }
            };
            Timer timer = new Timer();
            timer.schedule(tarea, SPLASH_SCREEN_DELAY);
        } else {
            startActivity(pagina_principal);
            finish();
        }

    }

    /**
     * The helper is keyed with the stored public key. A setup failure shows a toast and goes
     * straight on to the next screen; a thrown exception nulls the helper and does the same.
     */
    private void PremiumRev() {
        try {
            mHelper = new IabHelper(this, functions.LeerValorGlobalS("base64EncodedPublicKey", "", this));

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {

                    if (!result.isSuccess()) {
                        errorAlIniciar();
                        IniciaPantalla();
                    } else {
                        try {
                            // Consulta para las compras existentes
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        } catch (Exception e) {
                            // If the inventory query throws, the last stored subscription type is
                            // used instead.
                            verificacionAlt();
                        }
                    }
                }
            });

        } catch (Exception e) {
            mHelper = null;
            IniciaPantalla();
        }
    }

    /**
     * A product counts as owned only when its purchase exists with state 0. The four premium ids
     * are checked before ultra, so setVariablesPremium(true, true) for ultra is not overwritten by
     * a later (true, false).
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // After onDestroy the helper is null, and a late result is dropped without opening any
            // screen.
            if (mHelper == null) return;

            if (result.isFailure()) {
                verificacionAlt();
            } else {

                Purchase premiumPurchase = inventory.getPurchase(ITEM_SKU);
                boolean spremium = (premiumPurchase != null && premiumPurchase.getPurchaseState() == 0);
                if (spremium) {
                    setVariablesPremium(true, false);
                }

                premiumPurchase = inventory.getPurchase(ITEM_SKU_MES);
                boolean spremiummes = (premiumPurchase != null && premiumPurchase.getPurchaseState() == 0);
                if (spremiummes) {
                    setVariablesPremium(true, false);
                }

                premiumPurchase = inventory.getPurchase(ITEM_SKU_ANO2);
                boolean spremiumano = (premiumPurchase != null && premiumPurchase.getPurchaseState() == 0);
                if (spremiumano) {
                    setVariablesPremium(true, false);
                }

                premiumPurchase = inventory.getPurchase(ITEM_SKU_MES2);
                boolean spremiumano_mes = (premiumPurchase != null && premiumPurchase.getPurchaseState() == 0);
                if (spremiumano_mes) {
                    setVariablesPremium(true, false);
                }

                // ULTRA
                premiumPurchase = inventory.getPurchase(ITEM_SKU_ULTRA);
                boolean sultra = (premiumPurchase != null && premiumPurchase.getPurchaseState() == 0);
                if (sultra) {
                    setVariablesPremium(true, true);
                }

                // BASICOS
                premiumPurchase = inventory.getPurchase(ITEM_SKU_ANO_BASIC);
                boolean sbasicoano = (premiumPurchase != null && premiumPurchase.getPurchaseState() == 0);
                if (sbasicoano) {
                    setVariablesPremium_Basic(true);
                }

                premiumPurchase = inventory.getPurchase(ITEM_SKU_MES_BASIC);
                boolean sbasicomes = (premiumPurchase != null && premiumPurchase.getPurchaseState() == 0);
                if (sbasicomes) {
                    setVariablesPremium_Basic(true);
                }

                // The writes run in order and the last match wins: basico beats ultra, ultra beats
                // premium, and empty is stored only when nothing is owned. For example, owning the
                // monthly premium and the yearly basic stores "basico".
                if (!(spremium || spremiummes || spremiumano || spremiumano_mes || sultra || sbasicoano || sbasicomes)) {
                    functions.SetVarGlobalStr("tipoSub", "", inicio.this);
                }

                if (spremium || spremiummes || spremiumano || spremiumano_mes) {
                    functions.SetVarGlobalStr("tipoSub", "premium", inicio.this);
                }

                if (sultra) {
                    functions.SetVarGlobalStr("tipoSub", "ultra", inicio.this);
                }

                if (sbasicoano || sbasicomes) {
                    functions.SetVarGlobalStr("tipoSub", "basico", inicio.this);
                }

                IniciaPantalla();
            }
        }
    };

    /**
     * "vig" is decrypted into JSON holding "id", "vigencia" in seconds and "plan". It applies only
     * when the id matches this device's idUnique and the expiry is still in the future; otherwise
     * the value is cleared. For example, vigencia 100 becomes 100000 ms before the comparison.
     */
    private void verificaPremiumAlt() {
        String vig = functions.LeerValorGlobalS("vig", null, this);
        if (vig != null) {
            try {
                crypto sud = new crypto(this);
                JSONObject json = new JSONObject(sud.decrypt(vig));
                if (sud.idUnique().equals(json.getString("id"))) {

                    Calendar fecha = Calendar.getInstance();
                    Calendar hoy = Calendar.getInstance();
                    fecha.setTimeInMillis(json.getLong("vigencia") * 1000);

                    if (fecha.getTimeInMillis() > hoy.getTimeInMillis()) {
                        // Plan 1 sets premium, 2 sets premium plus ultra, 3 sets basic; any other
                        // plan changes nothing.
                        switch (json.getInt("plan")) {
                            case 1:
                                setVariablesPremium(true, false);
                                break;
                            case 2:
                                setVariablesPremium(true, true);
                                break;
                            case 3:
                                setVariablesPremium_Basic(true);
                                break;
                        }
                    } else {
                        // Once expired, the stored value is cleared so it is not read again, and
                        // the user is shown the coderror2 message.
                        functions.SetVarGlobalStr("vig", null, this);
                        // Se ejecuta en un hilo secundario; el Toast debe mostrarse en el hilo principal
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(inicio.this, getString(R.string.coderror2), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                } else {
                    functions.SetVarGlobalStr("vig", null, this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void errorAlIniciar() {
        Toast.makeText(this, getString(R.string.nobilling), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Nulling the field after dispose makes any pending inventory callback return at its
            // null check.
            if (mHelper != null) mHelper.dispose();
            mHelper = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "AppPrimeraVez" from the "VarGlobal" preferences, defaulting to false.
     */
    private boolean LeerVerificaApp() {
        SharedPreferences Preferences = getSharedPreferences("VarGlobal", MODE_PRIVATE);
        return Preferences.getBoolean("AppPrimeraVez", false);
    }

    /**
     * **************************** VERIFICACION DE LICENCIA (Alternativo)********************************
     */

    private void verificacionAlt() {

        // Only turns flags on; an empty or unknown stored type leaves them false from onCreate. It
        // always ends by opening the next screen.
        if (functions.LeerValorGlobalS("tipoSub", "", this).equals("premium")) {
            setVariablesPremium(true, false);
        }else
        if (functions.LeerValorGlobalS("tipoSub", "", this).equals("ultra")) {
            setVariablesPremium(true, true);
        }else
        if (functions.LeerValorGlobalS("tipoSub", "", this).equals("basico")) {
            setVariablesPremium_Basic(true);
        }

        IniciaPantalla();
    }

    /**
     * Writes both flags each time, so a call with (true, false) also clears ultra.
     */
    private void setVariablesPremium(boolean b, boolean ultra) {
        functions.SetPremiumGlobal(b, this);
        functions.SetUltraGlobal(ultra, this);
    }

    private void setVariablesPremium_Basic(boolean b) {
        functions.SetPremiumBasicGlobal(b, this);
    }

    /**
     * Any paid tier joins "suscripcion" and leaves "no_suscripcion", and each tier topic follows
     * its own flag. An ultra user also has premium set, so they join "suscripcion_avanzado". This
     * runs only on the delayed first pass of IniciaPantalla.
     */
    private void suscripcionTemas(){

        boolean premium = functions.GetPremiumGlobal(this);
        boolean basico = functions.GetPremiumBasicGlobal(this);

        if (premium || basico) {
            FirebaseMessaging.getInstance().subscribeToTopic("suscripcion");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("no_suscripcion");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("suscripcion");
            FirebaseMessaging.getInstance().subscribeToTopic("no_suscripcion");
        }

        if(premium){
            FirebaseMessaging.getInstance().subscribeToTopic("suscripcion_avanzado");
        }else{
            FirebaseMessaging.getInstance().unsubscribeFromTopic("suscripcion_avanzado");
        }

        if(basico){
            FirebaseMessaging.getInstance().subscribeToTopic("suscripcion_basico");
        }else{
            FirebaseMessaging.getInstance().unsubscribeFromTopic("suscripcion_basico");
        }

    }

}
