package com.tallerex.architecture;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerex.architecture.sync.functionSync;
import com.tallerex.architecture.sync.functions;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sube un archivo al servidor (script subir.php, cuerpo = bytes del archivo, nombre en la
 * consulta) y muestra al usuario la URL donde se puede descargar, con la opcion de copiarla.
 * Regresa "no_internet" sin conexion, "err" en un error o la URL.
 */
public class UploadFileAsync extends AsyncTask<String, String, String> {

    private static final String urlServidor = System.getProperty("tallerex.servidor", "https://www.app-host.example") + "/excel/excel/php/";

    private Context context;
    private File file;
    private DrawerLayout mDrawer;
    private Dialog dialog;

    public UploadFileAsync(Context context, File file, DrawerLayout mDrawer) {
        this.context = context;
        this.file = file;
        this.mDrawer = mDrawer;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDrawer.closeDrawer(GravityCompat.END);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progressdialog);
        ((TextView) dialog.findViewById(R.id.progressporcentaje)).setText("");
        ((TextView) dialog.findViewById(R.id.progresskb)).setText("");
        ((TextView) dialog.findViewById(R.id.tituloprogress)).setText(context.getString(R.string.subiendo));
        ((ProgressBar) dialog.findViewById(R.id.progress_bar)).setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            if (!functionSync.isOnline(context, urlServidor + "ok.json")) {
                return "no_internet";
            }

            URL url = new URL(urlServidor + "subir.php?nombre=" + URLEncoder.encode(file.getName(), "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", functionSync.getDataType(file));
            conn.setFixedLengthStreamingMode(file.length());
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);

            InputStream in = new FileInputStream(file);
            OutputStream out = conn.getOutputStream();
            byte[] buffer = new byte[8192];
            int leido;
            while ((leido = in.read(buffer)) > 0) {
                out.write(buffer, 0, leido);
            }
            in.close();
            out.close();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return "err";
            }

            InputStream respuesta = conn.getInputStream();
            StringBuilder lectura = new StringBuilder();
            while ((leido = respuesta.read(buffer)) > 0) {
                lectura.append(new String(buffer, 0, leido, "UTF-8"));
            }
            respuesta.close();
            conn.disconnect();

            JSONObject json = new JSONObject(lectura.toString());
            if (json.getInt("status") != 0) {
                return "err";
            }
            return json.getString("url");

        } catch (Exception ex) {
            ex.printStackTrace();
            return "err";
        }
    }

    @Override
    protected void onPostExecute(final String resultado) {
        dialog.dismiss();

        if (resultado.equals("no_internet")) {
            functions.no_internet(context);
        } else if (resultado.equals("err")) {
            Toast.makeText(context, context.getString(R.string.errorSubir), Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.urlArchivo));
            builder.setMessage(resultado);
            builder.setPositiveButton(context.getString(R.string.copiarURL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int id) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(file.getName(), resultado));
                    Toast.makeText(context, context.getString(R.string.urlCopiada), Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancelar), null);
            builder.show();
        }
    }
}
