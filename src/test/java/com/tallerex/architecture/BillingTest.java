/*
 * Tests the subscription screens billing and billingBasic, both with no purchase and with one made
 * through TiendaDePrueba. It also covers the premium notices in functions and the promotional
 * codes. Each outcome is read back from the VarGlobal preferences (Premium, Premium_Basic, ultra,
 * tipoSub, vig, codigo), from toasts or from the next started activity. Codes are encrypted with
 * crypto and sent to the rule's server, and stopping that server leads to the no-internet path.
 * Each test builds its activities fresh and idles the main looper before it asserts.
 */
package com.tallerex.architecture;

import static com.tallerex.architecture.Pruebas.arrancar;
import static com.tallerex.architecture.Pruebas.boton;
import static com.tallerex.architecture.Pruebas.dialogo;
import static com.tallerex.architecture.Pruebas.esperar;
import static com.tallerex.architecture.Pruebas.idle;
import static com.tallerex.architecture.Pruebas.mensaje;
import static com.tallerex.architecture.Pruebas.siguiente;
import static com.tallerex.architecture.Pruebas.titulo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tallerex.architecture.modoBasico.billingBasic;
import com.tallerex.architecture.modoBasico.modoBasico;
import com.tallerex.architecture.sync.functions;
import com.tallerex.architecture.util.TiendaDePrueba;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Subscription screens, premium prompts and promo codes, behind their checks. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Its servidor is stopped in codigoPromocionalRechazado to reach the no-internet dialog.
     */
    @Rule
    public final Pruebas.Entorno entorno = new Pruebas.Entorno();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences where the billing screens and the code checks store the subscription flags.
     */
    private final SharedPreferences global = app.getSharedPreferences("VarGlobal", 0);

    @Test
    public void suscripcionAvanzadaSinPago() {
        new VariablesGlobalS(app);
        billing a = Robolectric.buildActivity(billing.class).setup().get();
        idle();

        // The dialog shown while loading has been dismissed by the time the prices are on screen.
        assertFalse(dialogo().isShowing());
        // The annual price is split over currency, whole and decimal views; joined, they read MXN
        // 999.00.
        assertEquals("MXN 999.00", texto(a, R.id.Submoneda) + " " + texto(a, R.id.Subprecio) + "." + texto(a, R.id.SubPrecio2));
        // 1548 = 12 × 129, the monthly price shown below; 1 − 999 / 1548 ≈ 0.355, shown as 35%.
        assertEquals("MXN 1548.00 (ahorre 35%)", texto(a, R.id.SubahorreMXN) + " " + texto(a, R.id.SubahorrePorc));
        assertEquals("1999.00", texto(a, R.id.Subprecio_2) + "." + texto(a, R.id.SubPrecio2_2));
        // monthly, monthly again (stays monthly), then annual
        clic(a, R.id.premiumMensual);
        // The second tap on monthly checks that the choice stays monthly rather than flipping
        // back.
        clic(a, R.id.premiumMensual);
        assertEquals("129 " + a.getString(R.string.mes), texto(a, R.id.Subprecio) + " " + texto(a, R.id.SubPeriodo));
        // The monthly plan hides the saving line.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.Subahorre).getVisibility());
        clic(a, R.id.premiumAnual);
        assertEquals("999", texto(a, R.id.Subprecio));

        // With nothing purchasable, each subscribe button only shows the nopreceso toast. The
        // toasts are reset in between so that each button's own toast is the one checked.
        for (int boton : new int[]{R.id.clickButtonSub, R.id.clickButtonSubUltra}) {
            ShadowToast.reset();
            clic(a, boton);
            assertEquals(a.getString(R.string.nopreceso), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(global.getBoolean("Premium", false));
        // tipoSub is written as an empty string, not left unset.
        assertEquals("", global.getString("tipoSub", null));

        // contact: WhatsApp can't start here, so the contact screen opens
        shadowOf(app).checkActivities(true);
        clic(a, R.id.contactanosW);
        assertEquals(a.getString(R.string.nowthas), ShadowToast.getTextOfLatestToast());
        assertEquals(contact.class.getName(), siguiente().getComponent().getClassName());
        Robolectric.buildActivity(contact.class).setup();

        // Called with a null view; going on without paying leads to Principal_files.
        a.empecemos(null);
        assertEquals(Principal_files.class.getName(), siguiente().getComponent().getClassName());
        billing b = Robolectric.buildActivity(billing.class).setup().get();
        // On a second billing screen, the free button just finishes it.
        clic(b, R.id.buttonGratis);
        assertTrue(b.isFinishing());
    }

    @Test
    public void suscripcionBasicaSinPago() {
        billingBasic a = Robolectric.buildActivity(billingBasic.class).setup().get();
        idle();

        // Opening billingBasic stores the annual basic SKU in VarGlobal.
        assertEquals("basico_anual", global.getString("ITEM_SKU_ANO_BASIC", ""));
        assertEquals("MXN 299.00", texto(a, R.id.Submoneda) + " " + texto(a, R.id.Subprecio) + "." + texto(a, R.id.SubPrecio2));
        // 468 = 12 × 39, the monthly price checked next; 1 − 299 / 468 ≈ 0.361, shown as 36%.
        assertEquals("MXN 468.00 (ahorre 36%)", texto(a, R.id.SubahorreMXN) + " " + texto(a, R.id.SubahorrePorc));
        clic(a, R.id.premiumMensual);
        assertEquals("39", texto(a, R.id.Subprecio));
        clic(a, R.id.clickButtonSub);
        assertEquals(a.getString(R.string.nopreceso), ShadowToast.getTextOfLatestToast());
        assertFalse(global.getBoolean("Premium_Basic", false));

        // Going on from the basic screen leads to modoBasico.
        a.empecemos(null);
        assertEquals(modoBasico.class.getName(), siguiente().getComponent().getClassName());
    }

    @Test
    public void pagadoPorLaPruebaMuestraElPlanActivo() {
        new VariablesGlobalS(app);
        // With a paid ultra_anual, billing shows the active-plan header and badge, hides the free
        // button, and sets Premium, ultra and tipoSub ultra.
        TiendaDePrueba.pagar("ultra_anual");
        billing a = Robolectric.buildActivity(billing.class).setup().get();
        idle();
        assertEquals(a.getString(R.string.planactivo2), texto(a, R.id.subh1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imagepremium).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.buttonGratis).getVisibility());
        assertTrue(global.getBoolean("Premium", false) && global.getBoolean("ultra", false));
        assertEquals("ultra", global.getString("tipoSub", ""));

        // Emptied first, so that billingBasic sees only the basico_mensual purchase.
        TiendaDePrueba.vaciar();
        TiendaDePrueba.pagar("basico_mensual");
        billingBasic b = Robolectric.buildActivity(billingBasic.class).setup().get();
        idle();
        assertEquals(b.getString(R.string.planactivo_basic), texto(b, R.id.subh1));
        assertEquals(View.VISIBLE, b.findViewById(R.id.imagepremium).getVisibility());
        assertTrue(global.getBoolean("Premium_Basic", false));
        assertEquals("basico", global.getString("tipoSub", ""));
    }

    @Test
    public void avisosPremiumAbrenSuPantallaDeSuscripcion() {
        Activity host = Robolectric.buildActivity(contact.class).setup().get();
        // The boolean picks the screen: false leads to billing, true to billingBasic;
        // mensajePremiumU leads to billing.
        functions.mensajePremium(host, false);
        assertEquals(billing.class.getName(), aceptarAviso().getComponent().getClassName());
        functions.mensajePremium(host, true);
        assertEquals(billingBasic.class.getName(), aceptarAviso().getComponent().getClassName());
        functions.mensajePremiumU(host);
        assertEquals(billing.class.getName(), aceptarAviso().getComponent().getClassName());
    }

    @Test
    public void codigoPromocionalRechazado() throws Exception {
        // TipoModo 2 makes inicio go on to Principal_files, the screen that receives the link's
        // code.
        app.getSharedPreferences("settup", 0).edit().putInt("TipoModo", 2).commit();
        ((VariablesGlobal) app).setSplashScreen(true);

        // a link's code: inicio -> Principal_files ("codigoAct") -> the code dialog, filled in;
        // sent encrypted to the licence stand-in, which refuses
        Intent abrir = arrancar(new Intent().putExtra("codigo", "PROMO2026"));
        // inicio passes the link's code on as the codigoAct extra.
        assertEquals("PROMO2026", abrir.getStringExtra("codigoAct"));
        Principal_files p = Robolectric.buildActivity(Principal_files.class, abrir).setup().get();
        idle();
        EditText campo = dialogo().findViewById(R.id.campo_codigo);
        assertEquals("PROMO2026", campo.getText().toString());
        ShadowToast.reset();
        // null keeps the code the link filled in; the refusal toast appears only after the server
        // answers, hence the wait.
        aplicarCodigo(null);
        esperar(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(p.getString(R.string.coderror), ShadowToast.getTextOfLatestToast());
        // A refused code stores no validity record and sets no premium flag.
        assertNull(global.getString("vig", null));
        assertFalse(global.getBoolean("Premium", false));

        // from the drawer, one character: refused without a request
        global.edit().remove("codigo").commit();
        ShadowToast.reset();
        ((NavigationView) p.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_codigo, 0);
        // A one-character code is refused at once, and no codigo is stored.
        aplicarCodigo("a");
        assertEquals(p.getString(R.string.coderror), ShadowToast.getTextOfLatestToast());
        assertNull(global.getString("codigo", null));

        // no server: the no-internet dialog
        entorno.servidor.parar();
        // Opens the code dialog directly; with the server stopped, applying a code shows the
        // nointernet dialog instead of a toast.
        functions.codigoPromocional(null, false, p);
        aplicarCodigo("PROMO2026");
        esperar(() -> p.getString(R.string.nointernet).equals(titulo(dialogo())));
        assertNull(global.getString("vig", null));
    }

    @Test
    public void codigoGuardadoVencidoOAjenoSeBorra() throws Exception {
        crypto c = new crypto(app);
        // vigencia is in seconds, so the current time in milliseconds is divided by 1000.
        long ahora = System.currentTimeMillis() / 1000;
        // vencido carries this installation's id but expired 60 seconds ago; ajeno is valid for
        // another hour but names a different id.
        String vencido = c.encrypt(new JSONObject().put("id", c.idUnique()).put("vigencia", ahora - 60).put("plan", 1).toString());
        String ajeno = c.encrypt(new JSONObject().put("id", "otra-instalacion").put("vigencia", ahora + 3600).put("plan", 2).toString());
        Activity host = Robolectric.buildActivity(contact.class).setup().get();

        // when the code dialog opens
        global.edit().putString("vig", vencido).commit();
        functions.codigoPromocional(null, false, host);
        // The expired record toasts coderror2 and the foreign one toasts coderror; both are
        // removed from vig.
        assertEquals(host.getString(R.string.coderror2), ShadowToast.getTextOfLatestToast());
        assertNull(global.getString("vig", null));
        global.edit().putString("vig", ajeno).commit();
        functions.codigoPromocional(null, false, host);
        assertEquals(host.getString(R.string.coderror), ShadowToast.getTextOfLatestToast());
        assertNull(global.getString("vig", null));

        // at start (inicio)
        ((VariablesGlobal) app).setSplashScreen(true);
        // The same two records are checked again when inicio starts: the expired one toasts
        // coderror2 and is removed.
        ShadowToast.reset();
        global.edit().putString("vig", vencido).commit();
        Robolectric.buildActivity(inicio.class).setup();
        esperar(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(host.getString(R.string.coderror2), ShadowToast.getTextOfLatestToast());
        assertNull(global.getString("vig", null));
        global.edit().putString("vig", ajeno).commit();
        Robolectric.buildActivity(inicio.class).setup();
        // The foreign record is removed without setting Premium or ultra.
        esperar(() -> global.getString("vig", null) == null);
        assertFalse(global.getBoolean("Premium", false) || global.getBoolean("ultra", false));
    }

    /** Types the code (null: keeps the one filled in) into the open code dialog and applies it. */
    private void aplicarCodigo(String codigo) {
        // null leaves the field as it is, for a code that arrived by link.
        if (codigo != null) {
            ((EditText) dialogo().findViewById(R.id.campo_codigo)).setText(codigo);
        }
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
    }

    private Intent aceptarAviso() {
        // All three notices checked here use funcionpremiummsg2; accepting one starts the screen
        // returned to the caller.
        assertEquals(app.getString(R.string.funcionpremiummsg2), mensaje(dialogo()));
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
        return siguiente();
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void clic(Activity a, int id) {
        // Clicks, then idles so the work the listener posted has run.
        a.findViewById(id).performClick();
        idle();
    }
}
