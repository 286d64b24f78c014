/*
 * Runs one two-way exchange of work files with a server for each sync request. onPerformSync first
 * checks the Ultra plan and, for runs not flagged manual, the account's network and battery
 * options in permitida. It then builds one JSON request holding the account's uid, the decoded
 * names queued in "deletenube" and the name and text of every regular file in filesDir/archivos.
 * enviar posts that request and returns the reply body. Files listed in the reply that are missing
 * here are written through escribir, so existing local files are never overwritten. The account's
 * user data is the shared state: "deletenube" is read at the start and cleared only after a good
 * reply, and "err" and "fecha" record the outcome.
 */
package com.tallerex.architecture.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sincroniza las obras de filesDir/archivos con el servidor: primero borra alla las de
 * "deletenube", luego sube todas las locales y trae las que faltan aqui. Guarda "fecha" (epoch ms)
 * al terminar o "err" si falla. La sincronizacion automatica respeta "opred" (1 = solo Wi-Fi) y
 * "syncBat" (1 = no con bateria baja); la manual siempre corre. Sin el plan Ultra no hace nada.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {

        if (!functions.GetUltraGlobal(getContext()))
            return;

        AccountManager am = AccountManager.get(getContext());

        // A request carrying the manual extra skips the Wi-Fi and battery checks. A run without it
        // goes through permitida, and if that refuses, the run returns without touching "err" or
        // "fecha".
        if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false) && !permitida(am, account))
            return;

        try {
            File carpeta = new File(getContext().getFilesDir(), "archivos");
            carpeta.mkdirs();

            // Los nombres se guardaron en Base64 (Principal_files.deleteSync / renameSync).
            JSONArray borrar = new JSONArray();
            // The value is a JSON array of objects whose "name" is Base64 text, and any other
            // fields are ignored. A null or empty value means nothing is queued for deletion.
            String deletenube = am.getUserData(account, "deletenube");
            if (!TextUtils.isEmpty(deletenube)) {
                JSONArray lista = new JSONArray(deletenube);
                for (int i = 0; i < lista.length(); i++)
                    borrar.put(new String(Base64.decode(lista.getJSONObject(i).getString("name"), Base64.DEFAULT)));
            }

            JSONArray archivos = new JSONArray();
            // Every regular file is sent in full on each run, whether or not the server already
            // has it, and subdirectories are skipped.
            for (File file : carpeta.listFiles()) {
                if (file.isFile())
                    archivos.put(new JSONObject().put("nombre", file.getName()).put("datos", leer(file)));
            }

            JSONObject pedido = new JSONObject();
            pedido.put("uid", am.getUserData(account, "uid"));
            pedido.put("borrar", borrar);
            pedido.put("archivos", archivos);

            JSONObject respuesta = new JSONObject(enviar(pedido.toString()));
            // A nonzero status becomes an IOException, so it is counted and stored in "err" like a
            // network failure. The "deletenube" queue is kept for the next run.
            if (respuesta.getInt("status") != 0)
                throw new IOException("status " + respuesta.getInt("status"));

            JSONArray nube = respuesta.getJSONArray("archivos");
            for (int i = 0; i < nube.length(); i++) {
                File file = new File(carpeta, nube.getJSONObject(i).getString("nombre"));
                // Only names missing here are written, so a local copy always wins over the
                // server's. For example, with Casa on the device and Casa plus Oficina in the
                // reply, only Oficina is created.
                if (!file.exists())
                    escribir(file, nube.getJSONObject(i).getString("datos"));
            }

            // These three writes are reached only after the reply was accepted and every download
            // was written. Any exception earlier skips them and keeps the queue for a retry.
            am.setUserData(account, "deletenube", "");
            am.setUserData(account, "err", "");
            am.setUserData(account, "fecha", String.valueOf(System.currentTimeMillis()));

        } catch (IOException ex) {
            syncResult.stats.numIoExceptions++;
            am.setUserData(account, "err", ex.toString());
        } catch (JSONException ex) {
            syncResult.stats.numParseExceptions++;
            am.setUserData(account, "err", ex.toString());
        }
    }

    private boolean permitida(AccountManager am, Account account) {

        if ("1".equals(am.getUserData(account, "opred"))) {
            NetworkInfo red = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (red == null || red.getType() != ConnectivityManager.TYPE_WIFI)
                return false;
        }

        if ("1".equals(am.getUserData(account, "syncBat"))) {
            Intent bateria = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // A run is refused only when the device is unplugged and the battery is below 15
            // percent. Level 14 of scale 100 gives 14 and stops the run, while level 15 gives 15
            // and proceeds. A plugged device always proceeds, and a missing broadcast counts as
            // allowed.
            if (bateria != null && bateria.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0
                    && bateria.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100 / bateria.getIntExtra(BatteryManager.EXTRA_SCALE, 100) < 15)
                return false;
        }

        return true;
    }

    private static String enviar(String cuerpo) throws IOException {

        URL url = new URL(System.getProperty("tallerex.servidor", "https://www.app-host.example") + "/excel/excel/php/sincroniza.php");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        con.setConnectTimeout(15000);
        con.setReadTimeout(15000);

        try (OutputStream out = con.getOutputStream()) {
            out.write(cuerpo.getBytes("UTF-8"));
        }

        if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + con.getResponseCode());

        try (InputStream in = con.getInputStream()) {
            return leer(in);
        }
    }

    private static String leer(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return leer(in);
        }
    }

    /**
     * Bytes are gathered in 2048-byte chunks and decoded once at the end as UTF-8, so a multibyte
     * character split across two chunks is still decoded correctly.
     */
    private static String leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[2048];
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        return out.toString("UTF-8");
    }

    private static void escribir(File file, String datos) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(datos.getBytes("UTF-8"));
        }
    }
}
