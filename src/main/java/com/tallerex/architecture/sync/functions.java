/*
 * Static helpers for the app's screens: they open and share files through a FileProvider URI, read
 * and write values in the "settup" and "VarGlobal" preference files, and show the about,
 * no-connection, promo-code and premium-prompt dialogs. Premium state lives in "VarGlobal": the
 * stored promo record "vig", the entered "codigo", the "Premium", "ultra" and "Premium_Basic"
 * flags and a per-install id. codigoPromocional either collects a code or shows the stored plan.
 * Its apply button starts downloadfile, which posts the encrypted code, stores the validated
 * server reply, sets the plan flags and reopens codigoPromocional. verificaPremium posts the saved
 * code and clears "vig" when the server reports a non-zero status.
 */
package com.tallerex.architecture.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerex.architecture.R;
import com.tallerex.architecture.SearchInsertaBusqueda;
import com.tallerex.architecture.Tls12SocketFactory;
import com.tallerex.architecture.billing;
import com.tallerex.architecture.contact;
import com.tallerex.architecture.crypto;
import com.tallerex.architecture.modoBasico.billingBasic;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Context.MODE_PRIVATE;

/**
 * Every member is static and no field belongs to the outer class, so all state shared between
 * calls goes through the two preference files.
 */
public class functions {

    //***************************************************************************
    //                   ABRIR EXCEL
    //***************************************************************************

    public static void openFile(File file, Context context) {
        // Opens the file in another app with a view intent, using the same FileProvider authority
        // and MIME lookup as CompartirFile.
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The receiving app cannot read a content URI from this app's provider unless the
            // intent grants it URI permissions.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // NEW_TASK lets the call work when the context is not an Activity, such as an
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority must match a provider declared in the manifest; otherwise
            // getUriForFile throws. It also throws when the file lies outside that provider's
            // configured paths, and the catch below handles both cases.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".providerr", file);
            intent.setDataAndType(uri, functionSync.getDataType(file));
            context.startActivity(intent);
        }
        catch (Exception ex){
            // Also reached when no installed app handles the MIME type. startActivity then throws,
            // and the user only sees the noFileopen toast.
            ex.printStackTrace();
            Toast.makeText(context, context.getString(R.string.noFileopen), Toast.LENGTH_LONG).show();
        }
    }

    //***************************************************************************
    //                   COMPARTIR ARCHIVO
    //***************************************************************************

    public static void CompartirFile(File file, Context context) {
        // Sends the file through a share chooser as an EXTRA_STREAM content URI, typed by
        // functionSync.getDataType.
        try{
            // A missing file does nothing and shows no message, so callers cannot tell a skipped
            // share from a finished one.
            if(file.exists()) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".providerr", file);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType(functionSync.getDataType(file));
                context.startActivity(Intent.createChooser(share, context.getString(R.string.compartirExcel)));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    //***************************************************************************
    //                   GUARDAR DATOS EN PREFERENCIAS
    //***************************************************************************

    public static void setVarInt(String varNombre,int valor, Context context){
        // Integer and boolean settings go to the "settup" file, while the Global helpers below use
        // "VarGlobal". A key written through one family is not visible through the other.
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("settup", MODE_PRIVATE).edit();
            editor.putInt(varNombre,valor);
            // commit writes to disk synchronously on the calling thread and its boolean result is
            // ignored, so a failed write is silent.
            editor.commit();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns valor when the key is absent. It also returns valor when reading throws, for example
     * with the ClassCastException SharedPreferences raises when the key holds a non-int value.
     */
    public static int getVarInt(String varNombre,int valor, Context context){
        try{
            SharedPreferences sp = context.getSharedPreferences("settup", MODE_PRIVATE);
            return sp.getInt(varNombre, valor);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return valor;
    }
    //VARIABLE BOOLEANAS
    public static void setVarBoolean(String varNombre,boolean valor, Context context){
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("settup", MODE_PRIVATE).edit();
            editor.putBoolean(varNombre,valor);
            editor.commit();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same fallback rule as getVarInt: valor is returned for a missing key or a value of another
     * type.
     */
    public static boolean getVarBoolean(String varNombre,boolean valor, Context context){
        try{
            SharedPreferences sp = context.getSharedPreferences("settup", MODE_PRIVATE);
            return sp.getBoolean(varNombre, valor);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return valor;
    }



    /**
     * Passing null for valor removes the key in SharedPreferences, which is how the code clears
     * "vig". Unlike the "settup" helpers, these are not wrapped in try, so exceptions reach the
     * caller.
     */
    public static void SetVarGlobalStr(String varNombre, String valor, Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("VarGlobal", MODE_PRIVATE).edit();
        editor.putString(varNombre,valor);
        editor.commit();
    }


    /**
     * Returns valor when the key is missing, so a cleared "vig" reads back as the null default
     * that codigoPromocional tests.
     */
    public static String LeerValorGlobalS(String varNombre, String valor, Context context){
        SharedPreferences sp = context.getSharedPreferences("VarGlobal", MODE_PRIVATE);
        String interR = sp.getString(varNombre, valor);
        return interR;
    }



    /**
     * The "ultra" flag is set true only for plan 2 and set false for plan 1 by downloadfile.
     */
    public static void SetUltraGlobal(boolean valor, Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("VarGlobal", MODE_PRIVATE).edit();
        editor.putBoolean("ultra",valor);
        editor.commit();
    }

    public static boolean GetUltraGlobal(Context context){
        SharedPreferences sp = context.getSharedPreferences("VarGlobal", MODE_PRIVATE);
        boolean interR = sp.getBoolean("ultra", false);
        return interR;
    }



    /**
     * Defaults to false until downloadfile stores true for plan 1 or 2. No code here sets it back
     * to false.
     */
    public static boolean GetPremiumGlobal(Context context){
        SharedPreferences sp = context.getSharedPreferences("VarGlobal", MODE_PRIVATE);
        boolean interR = sp.getBoolean("Premium", false);
        return interR;
    }

    public static void SetPremiumGlobal(boolean valor, Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("VarGlobal", MODE_PRIVATE).edit();
        editor.putBoolean("Premium",valor);
        editor.commit();
    }





    /**
     * "Premium_Basic" is separate from "Premium": plan 3 sets only this flag and leaves the other
     * two untouched.
     */
    public static boolean GetPremiumBasicGlobal(Context context){
        SharedPreferences sp = context.getSharedPreferences("VarGlobal", MODE_PRIVATE);
        boolean interR = sp.getBoolean("Premium_Basic", false);
        return interR;
    }


    public static void SetPremiumBasicGlobal(boolean valor, Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("VarGlobal", MODE_PRIVATE).edit();
        editor.putBoolean("Premium_Basic",valor);
        editor.commit();
    }






    /**
     * Long values also go to "VarGlobal", alongside the premium flags and the stored promo record.
     */
    public static void setVarGlobalLong(String varNombre,long valor, Context context){
            SharedPreferences.Editor editor = context.getSharedPreferences("VarGlobal", MODE_PRIVATE).edit();
            editor.putLong(varNombre,valor);
            editor.commit();

    }

    public static long getVarGlobalLong(String varNombre,long valor, Context context){
            SharedPreferences sp = context.getSharedPreferences("VarGlobal", MODE_PRIVATE);
            long interR = sp.getLong(varNombre, valor);
            return interR;

    }



    //***************************************************************************
    //               VERSION DEL PROGRAMA
    //***************************************************************************

    public static void aboutOpen(final Context context){
        // Builds the about dialog from alert_about. It fills in the version line and wires the
        // phone and email labels to their contact intents.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Non-cancelable, so the continue button wired below is the only way to close it.
        builder.setCancelable(false);
        View alerta = LayoutInflater.from(context).inflate(R.layout.alert_about, null);
        final Button continuar = (Button) alerta.findViewById(R.id.aboutcontinuar);
        TextView version = (TextView) alerta.findViewById(R.id.nombreProg);
        final TextView telefono = (TextView) alerta.findViewById(R.id.telefonoM);
        TextView correo = (TextView) alerta.findViewById(R.id.correoM);

        try{
            // Shows the app name followed by the installed versionName, for example "name 2.1"
            // when versionName is "2.1".
            final String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
            version.setText(context.getString(R.string.app_name) + " " +versionName);
        }catch(PackageManager.NameNotFoundException nnfe){
            version.setText("");
        }
        catch (Exception ex){
            // Any failure leaves the version line blank instead of aborting the dialog.
            version.setText("");
        }


        //contactar por WhatsApp
        telefono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the phone label tries the messaging app first and falls back to the
                // contact screen, as handled in AbrirWhatsApp.
                AbrirWhatsApp(context);
            }
        });


        correo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenEmail(context);
            }
        });


        builder.setView(alerta);
        // The dialog is created and shown before the continue listener is attached, because that
        // listener needs the dialog reference to dismiss it.
        final AlertDialog closedialog = builder.create();
        closedialog.show();

        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Dismissal errors, such as a window that is already detached, are only
                    // logged.
                    closedialog.dismiss();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });




    }

    //ENVIAR EMAIL
    private static void OpenEmail(Context context) {
        // Opens a chooser for any app that handles ACTION_SEND, prefilled with the fixed support
        // recipient and an empty subject and body.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("plain/text");
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{"soporte@empresa.example"});
        send.putExtra(Intent.EXTRA_SUBJECT, "");
        send.putExtra(Intent.EXTRA_TEXT, "");
        context.startActivity(Intent.createChooser(send, context.getString(R.string.sendEmail)));
    }


    //***************************************************************************
    //               LLAMAR POR WHATSAPP
    //***************************************************************************

    public static void AbrirWhatsApp(Context context) {
        // Starts a conversation in an external messaging app by naming its package and activity
        // explicitly.
        try {
            Intent sendIntent = new Intent(Intent.ACTION_MAIN);
            // An explicit component skips app resolution, so startActivity throws when that
            // package is not installed, and the catch below handles that.
            sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            // The "jid" extra combines the separator-stripped number with a fixed address suffix.
            sendIntent.putExtra("jid", PhoneNumberUtils.stripSeparators("5215550000000") + "@s.whatsapp.net");//phone number without "+" prefix

            context.startActivity(sendIntent);
        }
        catch (Exception ex){
            // On any failure to launch, the user sees the nowthas toast and is sent to the in-app
            // contact activity instead.
            Toast.makeText(context, context.getString(R.string.nowthas), Toast.LENGTH_LONG).show();
            try {
                // A failure here is only logged, so the tap can end with just the toast.
                context.startActivity(new Intent().setClass(context, contact.class));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }


    //***************************************************************************
    //               MENSAJE CUANDO NO HAY INTERNET
    //***************************************************************************

    public static void no_internet(Context context){
        // Shows a non-cancelable notice with a single accept button; nothing else happens when the
        // user taps it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.nointernet));
        builder.setMessage(context.getString(R.string.nointernet2));
        builder.setIcon(R.drawable.nosignal);
        builder.setCancelable(false);

        // The empty listener is enough, because AlertDialog buttons dismiss the dialog by
        // themselves.
        builder.setPositiveButton(context.getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.show();

    }





    //***************************************************************************
    //               FUNCION PARA CODIGO PROMOCIONAL
    //***************************************************************************

     public static void codigoPromocional(String codigoX, final boolean restart, final Context context){


        // A stored "vig" record means a code was accepted earlier. Its absence means the user
        // still has to enter one.
        String vigencia = LeerValorGlobalS("vig", null,context);
        // pasa is 1 when there is no stored record and 0 when one exists, and it picks both the
        // visible layout and the buttons below.
        int pasa = 0;
        if(vigencia != null){
            pasa = 0;
        }else{
            pasa = 1;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View alerta = LayoutInflater.from(context).inflate(R.layout.alertcodigo, null);

        final LinearLayout introducir_con = (LinearLayout)alerta.findViewById(R.id.codigointroducir);
        final LinearLayout ver_plan = (LinearLayout)alerta.findViewById(R.id.codigointroducir2);
        final EditText codigo = (EditText) alerta.findViewById(R.id.campo_codigo);


        // Entry mode: only the code field is shown, prefilled with codigoX when the caller passes
        // one.
        if(pasa != 0){

            if(codigoX != null)
            codigo.setText(codigoX);

            ver_plan.setVisibility(View.GONE);

        }else{
            // Plan mode: the stored record is decrypted and checked before its plan and expiry are
            // shown.
            introducir_con.setVisibility(View.GONE);
            crypto cry = new crypto(context);


            final TextView tipo = (TextView) alerta.findViewById(R.id.tipoplan);
            final TextView vigenciaT = (TextView) alerta.findViewById(R.id.vigencia);

            try {
                // "vig" holds the encrypted server data string. After decryption it must be JSON
                // with "id", "vigencia" and "plan", or the JSONException branch runs.
                JSONObject obj = new JSONObject(cry.decrypt(vigencia));

                // A record issued for another install id is rejected and erased, so records copied
                // from another install do not show as active here.
                if (functions.idUnique(context).equals(obj.getString("id"))) {

                    Calendar vigencia1 = Calendar.getInstance();
                    Calendar hoy = Calendar.getInstance();
                    // "vigencia" is in seconds and is multiplied to milliseconds; for example 90
                    // becomes 90000 ms after the epoch.
                    vigencia1.setTimeInMillis(obj.getLong("vigencia")*1000);


                    // Pattern for the expiry line: day, abbreviated month, year, 12-hour time and
                    // an AM/PM marker.
                    SimpleDateFormat simpl = new SimpleDateFormat("dd/MMM/yyyy hh:mm aaa");

                    // Valid only while the expiry is strictly later than now. An expiry equal to
                    // the current millisecond counts as expired.
                    if (vigencia1.getTimeInMillis() > hoy.getTimeInMillis()) {



                        // Plans 1, 2 and 3 each have their own label; any other plan value leaves
                        // the label at its layout text.
                        switch(obj.getInt("plan")){
                            case 1:
                                tipo.setText(context.getString(R.string.planactivo));
                                break;
                            case 2:
                                tipo.setText(context.getString(R.string.planactivo2));
                                break;
                            case 3:
                                tipo.setText(context.getString(R.string.planactivo_basic));
                                break;
                        }

                        vigenciaT.setText(context.getString(R.string.vigencia)+": " +simpl.format(vigencia1.getTime()));




                    } else {
                        // An expired record is removed. The dialog still opens in plan mode,
                        // because pasa was fixed before this check.
                        SetVarGlobalStr("vig", null, context);
                        Toast.makeText(context, context.getString(R.string.coderror2), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // The id mismatch case is handled the same way as expiry: the record is
                    // removed, an error is shown and the plan view still opens.
                    SetVarGlobalStr("vig", null, context);
                    Toast.makeText(context, context.getString(R.string.coderror), Toast.LENGTH_LONG).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
               // The suffixes 512 and 513 tell a malformed decrypted payload apart from any other
               // failure, such as in decrypt.
               Toast.makeText(context, context.getString(R.string.erroguardar)+" (Error:512)", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(context, context.getString(R.string.erroguardar)+" (Error:513)", Toast.LENGTH_LONG).show();
            }



        }


        builder.setView(alerta);

        // Entry mode gets apply and cancel buttons; plan mode gets a single accept button.
        if(pasa != 0){
            builder.setPositiveButton(context.getString(R.string.aplicar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    String txtcodigo = codigo.getText().toString();
                    // Codes of zero or one character are rejected locally. For example "A" has
                    // length 1 and only shows the coderror toast.
                    if(txtcodigo.length() > 1){

                        // The code is saved before the request is made, so verificaPremium can
                        // send it again later even if this download fails.
                        SetVarGlobalStr("codigo", txtcodigo, context);
                        // The request runs on an AsyncTask, and its result decides whether the
                        // dialog reopens in plan mode.
                        new downloadfile(txtcodigo,context).execute();
                    }else{
                        Toast.makeText(context, context.getString(R.string.coderror), Toast.LENGTH_LONG).show();
                    }

                }
            });

            builder.setNegativeButton(context.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }else{


             // restart is true when downloadfile reopens this dialog after a successful code.
             // Accept then recreates the Activity so screens pick up the new flags, which requires
             // context to be an Activity.
             if (restart) {
                 builder.setPositiveButton(context.getString(R.string.acpetar), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         ((Activity) context).recreate();
                     }
                 });


             } else {

                 // Without restart, accept only closes the dialog.
                 builder.setPositiveButton(context.getString(R.string.acpetar), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                     }
                 });

             }

        }

        builder.show();

    }


    /**
     * Returns a random UUID that is created on first call and persisted as "PREF_UNIQUE_ID", so
     * later calls return the same value until app data is cleared.
     */
    public synchronized static String idUnique(Context context) {
        SharedPreferences sharedRef = context.getSharedPreferences("VarGlobal", MODE_PRIVATE);
        String uniqueID = sharedRef.getString("PREF_UNIQUE_ID", null);
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedRef.edit();
            editor.putString("PREF_UNIQUE_ID", uniqueID);
            // The write is synchronous and the method is synchronized on the class. Two threads
            // calling it at once therefore cannot both see null and store different ids.
            editor.commit();
        }
        return uniqueID;
    }





    //***************************************************************************
    //               ESTATUS DE PREMIUM
    //***************************************************************************


    public static class verificaPremium extends AsyncTask<String, String, String> {

        /**
         * Context used for preferences and crypto from the background thread. The task holds it
         * for as long as it runs.
         */
        private Context ContextPrin;
        /**
         * The base path comes from the "tallerex.servidor" system property when it is set, and
         * otherwise from a fixed default host. Endpoint names are appended to it.
         */
        String urlPresupuesto = System.getProperty("tallerex.servidor", "https://www.empresa.example") + "/excel/excel/php/";



        public verificaPremium(Context context){
            this.ContextPrin = context;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {


            try{

                // The request is a JSON object whose single "file" field holds the encrypted JSON
                // of time, id and code.
                JSONObject postdata = new JSONObject();
                JSONObject objectt = new JSONObject();

                //create calendar variable
                Calendar c = Calendar.getInstance();
                crypto cry = new crypto(ContextPrin);

                // Time is sent in whole seconds; for example 1500 ms becomes 1.
                objectt.put("time", (c.getTimeInMillis()/1000));
                // The id here comes from the crypto instance, while downloadfile sends
                // functions.idUnique.
                objectt.put("id", cry.idUnique());
                // Sends the code saved by the apply button, or an empty string when none was ever
                // entered.
                objectt.put("codigo", LeerValorGlobalS("codigo","",ContextPrin));
                postdata.put("file", cry.encrypt(objectt.toString()));

                URL url = new URL(urlPresupuesto + "status.php");
                HttpURLConnection conn = null;
                HttpsURLConnection conns = null;
                Boolean https = false;


                // First attempt with the default connection settings. An SSLException while
                // opening or writing switches to the TLS 1.2 path below.
                try{
                    HttpURLConnection.setFollowRedirects(true);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(30000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty( "Content-Type", "application/json");

                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    // The JSON text is URL-encoded before it is written, so the body the server
                    // receives is percent-encoded even though the header says application/json.
                    wr.writeBytes(URLEncoder.encode(postdata.toString(), "UTF-8"));
                    wr.flush();
                    wr.close();

                    // When connect is called after the output stream has been used, it has no
                    // further effect, because getOutputStream has already connected.
                    conn.connect();




                } catch (SSLException e) {
                    // reintento forzando TLS 1.2
                    https = true;


                        // Retries the same URL with a socket factory wrapped by
                        // Tls12SocketFactory. The cast assumes an https URL; an http URL would
                        // throw here and reach the generic catch.
                        HttpsURLConnection.setFollowRedirects(true);
                        conns = (HttpsURLConnection) url.openConnection();
                        SSLContext sc;
                        // init with nulls uses the platform default key managers, trust managers
                        // and random source.
                        sc = SSLContext.getInstance("TLSv1.2");
                        sc.init(null, null, null);
                        conns.setSSLSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                        conns.setRequestMethod("POST");
                        conns.setConnectTimeout(30000);
                        conns.setDoInput(true);
                        conns.setDoOutput(true);
                        conns.setUseCaches(false);

                        conns.setRequestProperty("Content-Type", "application/json");

                        DataOutputStream wr = new DataOutputStream(conns.getOutputStream());
                        wr.writeBytes(URLEncoder.encode(postdata.toString(), "UTF-8"));
                        wr.flush();
                        wr.close();

                        conns.connect();


                }



                // Reads from whichever connection succeeded, as selected by the https flag.
                StringBuilder lectura = null;
                if (!https) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    lectura = new StringBuilder();
                    String line;
                    String endl = "\n";
                    while ((line = reader.readLine()) != null) {
                        lectura.append(line + endl);
                    }
                    reader.close();
                    conn.disconnect();
                } else {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conns.getInputStream()));

                    lectura = new StringBuilder();
                    String line;
                    String endl = "\n";
                    while ((line = reader.readLine()) != null) {
                        lectura.append(line + endl);
                    }
                    reader.close();
                    conns.disconnect();
                }

                // Each line of the response is followed by "\n", including the last one, so the
                // text is never empty-terminated. JSONObject parsing ignores the trailing newline.
                return lectura.toString();





            } catch (MalformedURLException minx) {
                minx.printStackTrace();
                // All failures collapse into the "err" marker, which onPostExecute treats as "do
                // nothing".
                return "err";
            } catch (IOException iox) {
                iox.printStackTrace();
                return "err";
            }
            catch (Exception ex){
                ex.printStackTrace();
                return "err";
            }

        }

        protected void onProgressUpdate(String... progress) {


        }

        @Override
        protected void onPostExecute(String s) {
            // On "err", the stored record is left as it is, so network failures never revoke
            // access.
            if (!s.equals("err")) {
                try {

                    JSONObject jsonObject = new JSONObject(s);
                    int status = jsonObject.getInt("status");

                    // Any non-zero status removes "vig", so the next codigoPromocional call opens
                    // in entry mode. The premium flags are not changed here.
                    if(status != 0) {
                        SetVarGlobalStr("vig", null, ContextPrin);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }



    }






    //***************************************************************************
    //               DESCARGAR CODIGO PROMOCIONAL
    //***************************************************************************

    private static class downloadfile extends AsyncTask<String, String, String> {

        /**
         * Progress dialog created once by showDialog and dismissed in onPostExecute.
         */
        Dialog dialog;
        /**
         * Same base path rule as verificaPremium, used for both the reachability check and the
         * code request.
         */
        String urlPresupuesto = System.getProperty("tallerex.servidor", "https://www.empresa.example") + "/excel/excel/php/";
        String codigo;
        Context contextPrinc;

        /**
         * The context must be able to host dialogs, because onPreExecute shows one and the success
         * path may recreate it as an Activity.
         */
        public downloadfile(String codigo, Context context) {
            this.codigo = codigo;
            this.contextPrinc = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the blocking dialog is visible for
            // the whole request.
            showDialog();


        }


        @Override
        protected String doInBackground(String... f_url) {

            try {

                // Reachability is checked against ok.json first. When it fails, the code request
                // is never sent and "no_internet" is returned instead.
                if(functionSync.isOnline(contextPrinc,urlPresupuesto + "ok.json")) {

                    JSONObject postdata = new JSONObject();
                    JSONObject objectt = new JSONObject();

                    //create calendar variable
                    Calendar c = Calendar.getInstance();
                    crypto cry = new crypto(contextPrinc);

                    objectt.put("time", (c.getTimeInMillis()/1000));
                    // The id sent is the same per-install value that onPostExecute later compares
                    // with the decrypted reply.
                    objectt.put("id", idUnique(contextPrinc));
                    objectt.put("codigo", codigo);
                    postdata.put("file", cry.encrypt(objectt.toString()));

                    // Same payload shape and TLS fallback as verificaPremium, posted to
                    // vigencia.php with the entered code.
                    URL url = new URL(urlPresupuesto + "vigencia.php");
                    HttpURLConnection conn = null;
                    HttpsURLConnection conns = null;
                    Boolean https = false;


                    try{
                        HttpURLConnection.setFollowRedirects(true);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(30000);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        conn.setRequestProperty( "Content-Type", "application/json");

                        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                        wr.writeBytes(URLEncoder.encode(postdata.toString(), "UTF-8"));
                        wr.flush();
                        wr.close();

                        conn.connect();




                    } catch (SSLException e) {
                        // reintento forzando TLS 1.2
                        https = true;


                        HttpsURLConnection.setFollowRedirects(true);
                        conns = (HttpsURLConnection) url.openConnection();
                        SSLContext sc;
                        sc = SSLContext.getInstance("TLSv1.2");
                        sc.init(null, null, null);
                        conns.setSSLSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                        conns.setRequestMethod("POST");
                        conns.setConnectTimeout(30000);
                        conns.setDoInput(true);
                        conns.setDoOutput(true);
                        conns.setUseCaches(false);

                        conns.setRequestProperty("Content-Type", "application/json");

                        DataOutputStream wr = new DataOutputStream(conns.getOutputStream());
                        wr.writeBytes(URLEncoder.encode(postdata.toString(), "UTF-8"));
                        wr.flush();
                        wr.close();

                        conns.connect();


                    }



                    // As in verificaPremium, the response is read from the connection chosen by
                    // the https flag, with a newline after every line.
                    StringBuilder lectura = null;
                    if (!https) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        lectura = new StringBuilder();
                        String line;
                        String endl = "\n";
                        while ((line = reader.readLine()) != null) {
                            lectura.append(line + endl);
                        }
                        reader.close();
                        conn.disconnect();
                    } else {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conns.getInputStream()));

                        lectura = new StringBuilder();
                        String line;
                        String endl = "\n";
                        while ((line = reader.readLine()) != null) {
                            lectura.append(line + endl);
                        }
                        reader.close();
                        conns.disconnect();
                    }

                    return lectura.toString();

                }else{
                    // This marker leads to the no_internet dialog and no toast.
                    return "no_internet";
                }


            } catch (MalformedURLException minx) {
                minx.printStackTrace();
                return "err";
            } catch (IOException iox) {
                iox.printStackTrace();
                return "err";
            }
            catch (Exception ex){
                ex.printStackTrace();
                return "err";
            }
        }



        /*Pasar progreso*/
        protected void onProgressUpdate(String... progress) {
        }

        //despues de descargar el archivo del internet
        @Override
        protected void onPostExecute(String file_url) {

            // Dismissed before anything else, so the dialog closes on every outcome, including
            // exceptions below.
            dialog.dismiss();

            // Three outcomes: "err" gives a short reporGen3 toast, "no_internet" opens the
            // no-connection dialog, and anything else is parsed as the server reply.
            if (!file_url.equals("err")) {
                if (!file_url.equals("no_internet")) {
                    try {

                        JSONObject jsonObject = new JSONObject(file_url);
                        int status = jsonObject.getInt("status");

                        // Only status 0 carries a "data" field. Any other status shows coderror
                        // and leaves the stored record unchanged.
                        if (status == 0) {

                            crypto cry = new crypto(contextPrinc);
                            JSONObject obj = new JSONObject(cry.decrypt(jsonObject.getString("data")));
                            // The reply is trusted only when its decrypted id equals this
                            // install's id and its expiry lies in the future; otherwise "vig" is
                            // removed.
                            if (functions.idUnique(contextPrinc).equals(obj.getString("id"))) {

                                Calendar vigencia1 = Calendar.getInstance();
                                Calendar hoy = Calendar.getInstance();
                                // Seconds to milliseconds, as in codigoPromocional.
                                vigencia1.setTimeInMillis(obj.getLong("vigencia")*1000);

                                if (vigencia1.getTimeInMillis() > hoy.getTimeInMillis()) {
                                    // The still-encrypted "data" string is what gets stored, so
                                    // codigoPromocional decrypts and validates it again on every
                                    // display.
                                    functions.SetVarGlobalStr("vig", jsonObject.getString("data"), contextPrinc);

                                    // Plan 1 turns Premium on and ultra off, plan 2 turns both on,
                                    // and plan 3 turns on only the basic flag. Any other value
                                    // stores the record and sets no flag.
                                    switch(obj.getInt("plan")){
                                        case 1:
                                            functions.SetPremiumGlobal(true, contextPrinc);
                                            functions.SetUltraGlobal(false, contextPrinc);


                                            break;

                                        case 2:
                                            functions.SetPremiumGlobal(true, contextPrinc);
                                            functions.SetUltraGlobal(true,contextPrinc);


                                            break;
                                        case 3:
                                            functions.SetPremiumBasicGlobal(true, contextPrinc);
                                            break;
                                    }

                                    // The table reset runs before the dialog reopens, and its
                                    // errors are swallowed so a failure cannot block the
                                    // confirmation.
                                    ExitCompra();
                                    // With "vig" now stored, this opens in plan mode, and its
                                    // accept button recreates the Activity.
                                    functions.codigoPromocional(null,true,contextPrinc);




                                } else {
                                    // An expired reply is not saved; any previous record is
                                    // removed as well.
                                    functions.SetVarGlobalStr("vig", null, contextPrinc);


                                    Toast.makeText(contextPrinc, contextPrinc.getString(R.string.coderror), Toast.LENGTH_LONG).show();
                                }

                            } else {
                                functions.SetVarGlobalStr("vig", null, contextPrinc);
                                Toast.makeText(contextPrinc, contextPrinc.getString(R.string.coderror), Toast.LENGTH_LONG).show();
                            }



                        } else {


                            // A rejected code keeps any earlier valid record.
                            Toast.makeText(contextPrinc, contextPrinc.getString(R.string.coderror), Toast.LENGTH_LONG).show();


                        }



                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The suffixes "5" and "6" tell a JSON error apart from any other failure.
                        // Both remove the stored record.
                        Toast.makeText(contextPrinc, contextPrinc.getString(R.string.nobilling3) + "5", Toast.LENGTH_LONG).show();
                        functions.SetVarGlobalStr("vig", null,contextPrinc);
                    } catch (Exception ex){
                        ex.printStackTrace();
                        Toast.makeText(contextPrinc, contextPrinc.getString(R.string.nobilling3) + "6", Toast.LENGTH_LONG).show();
                        functions.SetVarGlobalStr("vig", null, contextPrinc);

                    }


                }else{
                    functions.no_internet(contextPrinc);
                }
            } else {
                // Covers connection, I/O and encryption failures reported as "err" by
                // doInBackground.
                Toast.makeText(contextPrinc, contextPrinc.getString(R.string.reporGen3), Toast.LENGTH_SHORT).show();
            }


        }








        // show progress in the form of dialog
        private void showDialog() {
            // The dialog is built only once per task. Percent and size texts are blanked, and the
            // bar is made indeterminate because no progress is published.
            if (dialog == null) {

                dialog = new Dialog(contextPrinc);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.progressdialog);
                TextView porcentaje = (TextView) dialog.findViewById(R.id.progressporcentaje);
                TextView size = (TextView) dialog.findViewById(R.id.progresskb);
                porcentaje.setText("");
                size.setText("");
                TextView titulo = (TextView) dialog.findViewById(R.id.tituloprogress);
                titulo.setText(contextPrinc.getString(R.string.dialogP3));
                dialog.setCancelable(false);

                dialog.show();

                ProgressBar mProgressBar = (ProgressBar) dialog
                        .findViewById(R.id.progress_bar);
                mProgressBar.setIndeterminate(true);
            } else {
                dialog.show();
            }
        }


        /**
         * Calls ReiniciaTablaBorra(true) on SearchInsertaBusqueda after a successful code and
         * closes its database. Exceptions are only logged.
         */
        private void ExitCompra(){
            try {
                SearchInsertaBusqueda insertaBusqueda = new SearchInsertaBusqueda(contextPrinc);

                insertaBusqueda.ReiniciaTablaBorra(true);
                insertaBusqueda.closeDB();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }




    }



    //*****************************************************************************************
    //                       VENTANA PARA INDICAR QUE SE NECESITA SER PREMIUM
    //*****************************************************************************************


    public static void mensajePremium(final Context context, final boolean isBasic){

        // Prompts for a premium upgrade. The accept button opens billingBasic when isBasic is true
        // and billing otherwise.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setIcon(R.drawable.ic_premium3);
            builder.setTitle(context.getString(R.string.funcionpremiummsg));
            builder.setMessage(context.getString(R.string.funcionpremiummsg2));


            // Non-cancelable, so the user has to choose one of the two buttons.
            builder.setCancelable(false);

            builder.setPositiveButton(context.getString(R.string.funcionpremiummsg3), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if(isBasic) {
                        startBiliingBasic(context);
                    }else{
                        startBiliing(context);
                    }


                }
            });

            // The decline button only closes the dialog, because AlertDialog dismisses on any
            // button.
            builder.setNegativeButton(context.getString(R.string.funcionpremiummsg4), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });




            builder.show();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Explicit intent to the basic billing activity. No NEW_TASK flag is added, so this relies on
     * the context being able to start activities without one.
     */
    public static void startBiliingBasic( final Context context){

        context.startActivity(new Intent().setClass(context, billingBasic.class));
    }


    /**
     * Explicit intent to the main billing activity, used by both premium prompts. It carries the
     * same context requirement as startBiliingBasic.
     */
    public static void startBiliing( final Context context){

        context.startActivity(new Intent().setClass(context, billing.class));
    }



    /**
     * Variant prompt with the funcionpremiummsgU title. Its accept button always opens billing,
     * with no basic option.
     */
    public static void mensajePremiumU(final Context context){

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setIcon(R.drawable.ic_premium3);
            builder.setTitle(context.getString(R.string.funcionpremiummsgU));
            builder.setMessage(context.getString(R.string.funcionpremiummsg2));
            builder.setCancelable(false);

            builder.setPositiveButton(context.getString(R.string.funcionpremiummsg3), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startBiliing(context);
                }
            });

            builder.setNegativeButton(context.getString(R.string.funcionpremiummsg4), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });




            builder.show();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }












}
