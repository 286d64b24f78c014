/*
 * Drives the sign-up screen, the sync options dialog and SyncAdapter end to end under Robolectric,
 * with the sync server held by the Entorno rule and the store purchase set through TiendaDePrueba.
 * The SistemaSync shadow keeps registered sync status observers in a static list, and tests fire
 * them by hand after a sync so the screens refresh. No requested sync runs by itself: the
 * sincronizar helper calls onPerformSync directly, as the system's sync manager would. Afterwards
 * each test compares the files in filesDir/archivos with the server's per-uid folder and the
 * account's user data.
 */
package com.tallerex.architecture;

import static com.tallerex.architecture.Pruebas.boton;
import static com.tallerex.architecture.Pruebas.dialogo;
import static com.tallerex.architecture.Pruebas.editText;
import static com.tallerex.architecture.Pruebas.esperar;
import static com.tallerex.architecture.Pruebas.idle;
import static com.tallerex.architecture.Pruebas.titulo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.tallerex.architecture.sync.SyncAdapter;
import com.tallerex.architecture.sync.functionSync;
import com.tallerex.architecture.util.TiendaDePrueba;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.Sincroniza;

/** Sign-up, sync options, sync now, rename/delete in the cloud, sign-out (ultra only). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountTest.SistemaSync.class)
public class AccountTest {

    /** The system's sync status service, which Robolectric lacks: keeps the status observers. */
    @Implements(ContentResolver.class)
    public static class SistemaSync extends ShadowContentResolver {
        /**
         * The list is shared across tests through a static field, so iniciar clears it before each
         * test; otherwise observers left by an earlier test's screens would be notified as well.
         */
        static final List<SyncStatusObserver> observadores = new ArrayList<>();

        /**
         * Returning the callback itself as the handle lets removeStatusChangeListener find and
         * drop that same object from the list.
         */
        @Implementation
        protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
            observadores.add(callback);
            return callback;
        }

        @Implementation
        protected static void removeStatusChangeListener(Object handle) {
            observadores.remove(handle);
        }

        /**
         * This always returns false, so any check for a pending sync finds none.
         */
        @Implementation
        protected static boolean isSyncPending(Account account, String authority) {
            return false;
        }
    }

    private static final String TIPO = "com.tallerex.architecture";
    private static final String AUT = "com.tallerex.architecture.provider";

    @Rule
    public final Pruebas.Entorno entorno = new Pruebas.Entorno();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AccountManager am = AccountManager.get(app);
    /**
     * SyncAdapter uploads from and downloads into this folder. It is created in iniciar because
     * obra writes here before any screen opens.
     */
    private final File archivos = new File(app.getFilesDir(), "archivos");

    @Before
    public void iniciar() {
        archivos.mkdirs();
        SistemaSync.observadores.clear();
    }

    @Test
    public void registroConErroresYLuegoCorrecto() throws Exception {
        Principal_files p = abrirProyectos(true);
        shadowOf(p).clickMenuItem(R.id.action_sync);
        aceptar();                                       // "sync" notice
        assertEquals(p.getString(R.string.inicioses), titulo(dialogo()));
        // Accepting the sign-in prompt starts login_new_user for a result. That intent is used
        // below to build the screen, and again at the end to deliver the result.
        aceptar();
        Intent login = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(login_new_user.class.getName(), login.getComponent().getClassName());

        Activity l = Robolectric.buildActivity(login_new_user.class, login).setup().get();
        // With every field empty, both the e-mail error and the password error appear.
        registrar(l, "", "", "");
        assertEquals(l.getString(R.string.ingcorreo), error(l, R.id.text_user));
        assertEquals(l.getString(R.string.ingpass2), error(l, R.id.text_password));
        // A valid address clears its error, while the three-character password still fails its
        // check and the mismatched confirmation gets an error of its own.
        registrar(l, "ana@correo.example", "abc", "abd");
        assertNull(error(l, R.id.text_user));
        assertEquals(l.getString(R.string.ingpass2), error(l, R.id.text_password));
        assertEquals(l.getString(R.string.noigualpass), error(l, R.id.text_confpassword));

        // a malformed e-mail passes the form; the sign-in service refuses it
        registrar(l, "ana-correo", "secreto1", "secreto1");
        esperar(() -> "Authentication failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, am.getAccountsByType(TIPO).length);

        registrar(l, "ana@correo.example", "secreto1", "secreto1");
        esperar(() -> l.getString(R.string.cuentanueva).equals(titulo(dialogo())));   // verification "sent"
        // The successful sign-up leaves one account holding the signed-in user's uid and both
        // options set to "1", with automatic sync on.
        Account cuenta = am.getAccountsByType(TIPO)[0];
        assertEquals("ana@correo.example", cuenta.name);
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), am.getUserData(cuenta, "uid"));
        assertEquals("1", am.getUserData(cuenta, "syncBat"));
        assertEquals("1", am.getUserData(cuenta, "opred"));
        assertTrue(ContentResolver.getSyncAutomatically(cuenta, AUT));
        aceptar();
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        assertTrue(l.isFinishing());

        // Returning RESULT_OK to the projects screen produces the two signed-in toasts.
        shadowOf(p).receiveResult(login, Activity.RESULT_OK, null);
        assertTrue(ShadowToast.showedToast(p.getString(R.string.sesionin)));
        assertTrue(ShadowToast.showedToast(p.getString(R.string.sesionin2)));
    }

    @Test
    public void registroTerminaAunqueLaAppPaseASegundoPlano() throws Exception {
        org.robolectric.android.controller.ActivityController<login_new_user> c =
                Robolectric.buildActivity(login_new_user.class).setup();
        Activity l = c.get();
        ((EditText) l.findViewById(R.id.text_user)).setText("luis@correo.example");
        ((EditText) l.findViewById(R.id.text_password)).setText("secreto1");
        ((EditText) l.findViewById(R.id.text_confpassword)).setText("secreto1");
        l.findViewById(R.id.button_login).performClick();
        // The activity stops right after the click. The account must still be created in the
        // background, and the confirmation dialog must appear once the activity resumes.
        c.pause().stop();                                // home pressed while the account is created
        esperar(() -> am.getAccountsByType(TIPO).length == 1);
        c.start().resume();
        esperar(() -> l.getString(R.string.cuentanueva).equals(titulo(dialogo())));
        assertEquals("luis@correo.example", am.getAccountsByType(TIPO)[0].name);
    }

    @Test
    public void sinUltraMuestraElAvisoPremium() throws Exception {
        Principal_files p = abrirProyectos(false);
        // Marking the first-use notice as seen makes the premium notice the first dialog to open.
        sinAviso();
        shadowOf(p).clickMenuItem(R.id.action_sync);
        assertEquals(p.getString(R.string.funcionpremiummsgU), titulo(dialogo()));
    }

    @Test
    public void opcionesDeSincronizacion() throws Exception {
        Account cuenta = cuenta("opciones@correo.example");
        am.setUserData(cuenta, "fecha", "1700000000000");
        am.setUserData(cuenta, "err", "sin servidor");
        // no mobile network on this device
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);

        // createCuenta starts the account with automatic sync, battery saving and Wi-Fi only
        // turned on, which the two boxes and the first radio button reflect.
        Dialog d = opciones(abrirProyectos(true));
        CheckBox auto = d.findViewById(R.id.checkauto), bat = d.findViewById(R.id.checkBat);
        assertTrue(auto.isChecked() && bat.isChecked() && ((CompoundButton) d.findViewById(R.id.radioButton)).isChecked());
        // The expected text uses the same pattern and the default time zone, so the comparison
        // holds wherever it runs.
        String fecha = new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new Date(1700000000000L));
        assertEquals(app.getString(R.string.ultimasyn) + " " + fecha + "\nError: sin servidor",
                ((TextView) d.findViewById(R.id.ultimasync)).getText().toString());
        assertEquals("opciones@correo.example", ((TextView) d.findViewById(R.id.cerrarsesion)).getText().toString());
        // With no mobile network reported, the dialog disables radioButton2, but only after its
        // own asynchronous check; hence the wait.
        esperar(() -> !d.findViewById(R.id.radioButton2).isEnabled());

        // Toggling the battery box writes "0" straight into the account data.
        bat.performClick();
        assertEquals("0", am.getUserData(cuenta, "syncBat"));
        // Turning automatic sync off also disables the battery option, which SyncAdapter only
        // consults for runs not flagged manual.
        auto.performClick();
        assertFalse(ContentResolver.getSyncAutomatically(cuenta, AUT));
        assertFalse(bat.isEnabled());
    }

    @Test
    public void sincronizarAhoraSubeYTraeLasObras() throws Exception {
        Account cuenta = cuenta("sync@correo.example");
        obra("Casa", "{\"a\":1}");
        obra("Bodega", "{\"b\":2}");
        // The server keeps each user's files in a folder derived from the uid. Oficina exists only
        // there, while Casa and Bodega exist only on the device.
        File nube = Sincroniza.carpeta(entorno.servidor, am.getUserData(cuenta, "uid"));
        nube.mkdirs();
        Files.write(new File(nube, "Oficina").toPath(), "{\"c\":3}".getBytes(StandardCharsets.UTF_8));

        Principal_files p = abrirProyectos(true);
        Dialog d = opciones(p);
        // The button only requests a sync. The test waits for that request, runs it with the
        // extras the button sent, resets the pending count and notifies the observers, as the sync
        // manager would on completion.
        d.findViewById(R.id.buttonSyncnow).performClick();
        ShadowContentResolver.Status estado = ShadowContentResolver.getStatus(cuenta, AUT);
        esperar(() -> estado.syncRequests == 1);
        sincronizar(cuenta, estado.syncExtras);
        estado.syncRequests = 0;                 // the system is done with the request
        // A copy of the list is iterated, so the loop is unaffected if an observer unregisters
        // during its callback.
        for (SyncStatusObserver o : new ArrayList<>(SistemaSync.observadores))
            o.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        idle();

        assertEquals("{\"a\":1}", leer(new File(nube, "Casa")));
        assertEquals("{\"b\":2}", leer(new File(nube, "Bodega")));
        assertEquals("{\"c\":3}", leer(new File(archivos, "Oficina")));
        long fecha = Long.parseLong(am.getUserData(cuenta, "fecha"));
        assertTrue(System.currentTimeMillis() - fecha < 60000);
        assertEquals("", am.getUserData(cuenta, "err"));
        assertTrue(texto(d, R.id.ultimasync).startsWith(app.getString(R.string.ultimasyn)));
        // The three entries are Casa, Bodega and the downloaded Oficina.
        assertEquals(3, ((GridView) p.findViewById(R.id.gridviewFiles)).getAdapter().getCount());
        d.dismiss();

        // server unreachable: the no-internet dialog, no sync requested
        entorno.servidor.parar();
        opciones(p).findViewById(R.id.buttonSyncnow).performClick();
        esperar(() -> app.getString(R.string.nointernet).equals(titulo(dialogo())));
        // The count stays 0 because the reachability check fails before requestSync is called.
        assertEquals(0, estado.syncRequests);
    }

    @Test
    public void borrarYRenombrarEnLaNube() throws Exception {
        Account cuenta = cuenta("borra@correo.example");
        obra("Alfa", "{\"a\":1}");
        obra("Beta", "{\"b\":2}");
        obra("Gama", "{\"g\":3}");
        Principal_files p = abrirProyectos(true);
        sincronizar(cuenta, manual());
        File nube = Sincroniza.carpeta(entorno.servidor, am.getUserData(cuenta, "uid"));
        // The first manual sync uploads all three works.
        assertEquals(3, nube.list().length);

        GridView grid = p.findViewById(R.id.gridviewFiles);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);   // Beta (by name)
        menuArchivo(p, R.id.nav_file_suprimir);
        ((SwitchCompat) dialogo().findViewById(R.id.borrarnube)).setChecked(true);
        // With the cloud switch on, deleting removes the local file and queues its name in
        // "deletenube".
        aceptar();
        assertFalse(new File(archivos, "Beta").exists());

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);   // Alfa
        menuArchivo(p, R.id.nav_file_renombra);
        editText(dialogo().getWindow().getDecorView()).setText("Delta");
        aceptar();
        // Two entries are queued: Beta from the delete and Alfa from the rename, because a renamed
        // work must disappear under its old name on the server.
        assertEquals(2, new JSONArray(am.getUserData(cuenta, "deletenube")).length());

        // The next sync removes the queued names on the server, uploads Delta and Gama, and clears
        // the queue. Beta and Alfa do not come back down because the server no longer holds them.
        sincronizar(cuenta, manual());
        assertFalse(new File(nube, "Beta").exists() || new File(nube, "Alfa").exists());
        assertTrue(new File(nube, "Delta").exists() && new File(nube, "Gama").exists());
        assertFalse(new File(archivos, "Beta").exists() || new File(archivos, "Alfa").exists());
        assertEquals("", am.getUserData(cuenta, "deletenube"));

        // the server fails: "err" is recorded, the deletions stay queued
        am.setUserData(cuenta, "deletenube", "[{\"md5\":\"x\",\"name\":\"R2FtYQ==\"}]");
        entorno.servidor.parar();
        SyncResult fallo = sincronizar(cuenta, manual());
        assertTrue(fallo.hasError());
        // The connection failure arrives as an IOException, and its toString text, which names the
        // exception class, is what "err" stores.
        assertTrue(am.getUserData(cuenta, "err").contains("ConnectException"));
        assertEquals(1, new JSONArray(am.getUserData(cuenta, "deletenube")).length());
    }

    @Test
    public void sincronizacionAutomaticaSoloPorWifi() throws Exception {
        Account cuenta = cuenta("auto@correo.example");
        obra("Casa", "{}");
        abrirProyectos(true);
        // the active network here is mobile data; "opred"=1 means Wi-Fi only
        sincronizar(cuenta, new Bundle());
        // Because permitida refuses the run, no "fecha" is written and no server folder is
        // created.
        assertNull(am.getUserData(cuenta, "fecha"));
        assertFalse(Sincroniza.carpeta(entorno.servidor, am.getUserData(cuenta, "uid")).exists());

        // Any value other than "1" turns off the Wi-Fi check, so the same automatic run now
        // uploads.
        am.setUserData(cuenta, "opred", "2");
        sincronizar(cuenta, new Bundle());
        assertTrue(new File(Sincroniza.carpeta(entorno.servidor, am.getUserData(cuenta, "uid")), "Casa").exists());
    }

    @Test
    public void sinUltraLaSincronizacionNoSubeNada() throws Exception {
        Account cuenta = cuenta("vencido@correo.example");
        obra("Casa", "{}");
        abrirProyectos(true);
        TiendaDePrueba.vaciar();          // the plan lapses: the next start finds no purchase
        // The second start runs with no purchase, after which even a manual sync uploads nothing.
        abrirProyectos(false);
        sincronizar(cuenta, manual());
        assertFalse(Sincroniza.carpeta(entorno.servidor, am.getUserData(cuenta, "uid")).exists());
    }

    @Test
    public void cerrarSesionQuitaUsuarioYCuenta() throws Exception {
        // A signed-in user has to exist so that sign-out has one to remove; createCuenta adds only
        // the device account.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("sale@correo.example", "secreto1");
        cuenta("sale@correo.example");
        Principal_files p = abrirProyectos(true);
        opciones(p).findViewById(R.id.cerrarsesion).performClick();
        assertEquals(p.getString(R.string.closeses), titulo(dialogo()));
        aceptar();
        // Sign-out finishes asynchronously. Once it is done there is no current user and no
        // account of this type.
        esperar(() -> ShadowToast.showedToast(p.getString(R.string.sesionsalid)));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(0, am.getAccountsByType(TIPO).length);
    }

    // ---------------------------------------------------------------------------------------

    private Principal_files abrirProyectos(boolean ultra) {
        // Recording the annual Ultra purchase before opening lets the screen find the plan at
        // start-up. Passing false opens it with whatever the store already holds.
        if (ultra)
            TiendaDePrueba.pagar("ultra_anual");
        return Pruebas.abrirProyectos();
    }

    private Account cuenta(String correo) {
        // addAccountExplicitly adds nothing when the account already exists. Deriving the uid from
        // the address gives each e-mail its own server folder.
        functionSync.createCuenta(app, correo, "secreto1", "uid-" + correo);
        return am.getAccountsByType(TIPO)[0];
    }

    private void sinAviso() {
        // This marks the first-use sync notice as already shown, so the sync menu item opens its
        // dialog directly.
        app.getSharedPreferences("settup", 0).edit().putBoolean("syncronizar_files", true).commit();
    }

    private Dialog opciones(Principal_files p) {
        sinAviso();
        shadowOf(p).clickMenuItem(R.id.action_sync);
        // idle lets the dialog finish loading before it is returned.
        idle();
        return dialogo();
    }

    private void menuArchivo(Principal_files p, int item) {
        android.support.design.widget.NavigationView nav = p.findViewById(R.id.nav_view2);
        nav.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** What the system's sync manager does with a requested sync. */
    private SyncResult sincronizar(Account cuenta, Bundle extras) {
        SyncResult r = new SyncResult();
        // onPerformSync runs on the calling thread with a fresh adapter and a null provider
        // client, which SyncAdapter never reads. The returned SyncResult lets callers check
        // hasError.
        new SyncAdapter(app, true).onPerformSync(cuenta, extras, AUT, null, r);
        return r;
    }

    private static Bundle manual() {
        Bundle b = new Bundle();
        // The manual flag makes SyncAdapter skip the Wi-Fi and battery checks.
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        return b;
    }

    private void obra(String nombre, String json) throws Exception {
        // A work is a plain file named after the work, here holding JSON text.
        Files.write(new File(archivos, nombre).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static String leer(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void registrar(Activity l, String correo, String pass, String conf) {
        ((EditText) l.findViewById(R.id.text_user)).setText(correo);
        ((EditText) l.findViewById(R.id.text_password)).setText(pass);
        ((EditText) l.findViewById(R.id.text_confpassword)).setText(conf);
        l.findViewById(R.id.button_login).performClick();
        idle();
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    private static String texto(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void aceptar() {
        boton(dialogo(), DialogInterface.BUTTON_POSITIVE);
    }
}
