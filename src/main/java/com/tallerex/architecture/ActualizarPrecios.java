package com.tallerex.architecture;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tallerex.architecture.sync.functions;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * Descarga la lista de precios del servidor y escribe los nuevos costos de los insumos
 * (materiales, mano de obra, maquinaria) en data.json. Deja marcada la actualizacion de los
 * basicos y guarda la fecha de la lista en VarGlobal/dateUpdate.
 */
public class ActualizarPrecios {
    private Context context;
    private getData GetData;
    private String urlPrecios = System.getProperty("tallerex.servidor", "https://www.empresa.example") + "/excel/excel/php/precios.php";

    public ActualizarPrecios(Context context) {
        this.context = context;
        this.GetData = new getData(context);
    }

    /** Desde el catalogo: al terminar recarga la pantalla para mostrar los precios nuevos. */
    public void DescargarPrecios(boolean isData) {
        DescargarPrecios(isData, true);
    }

    /**
     * isData true actualiza solo data.json; false tambien pasa los precios al proyecto actual.
     * recargar vuelve a crear la actividad que llama al terminar.
     */
    public void DescargarPrecios(boolean isData, boolean recargar) {
        new descargaPrecios(isData, recargar).execute();
    }

    private class descargaPrecios extends AsyncTask<String, String, String> {
        private boolean isData, recargar;
        private ProgressDialog pDialog;

        descargaPrecios(boolean isData, boolean recargar) {
            this.isData = isData;
            this.recargar = recargar;
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(context.getString(R.string.dialogP3));
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Se envian los insumos (sin matriz y sin porcentaje) con su costo actual.
                JSONObject insumos = new JSONObject();
                JSONObject codigos = GetData.JsonCodigos();
                Iterator<String> i = codigos.keys();
                while (i.hasNext()) {
                    JSONObject codigo = codigos.getJSONObject(i.next());
                    if (codigo.getJSONArray("matriz").length() == 0 && codigo.getInt("%") != 1) {
                        insumos.put(codigo.getString("codigo"), new JSONObject().put("tipo", codigo.getInt("tipo")).put("costo", codigo.getDouble("costo")));
                    }
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(urlPrecios).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(30000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream out = conn.getOutputStream();
                out.write(new JSONObject().put("codigos", insumos).toString().getBytes("UTF-8"));
                out.close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder lectura = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    lectura.append(line);
                }
                reader.close();
                conn.disconnect();

                JSONObject respuesta = new JSONObject(lectura.toString());
                if (respuesta.getInt("status") != 0) {
                    return null;
                }
                JSONObject precios = respuesta.getJSONObject("precios");
                Iterator<String> p = precios.keys();
                while (p.hasNext()) {
                    String codigo = p.next();
                    GetData.SetPrecio(codigo, precios.getDouble(codigo));
                }
                GetData.SaveFile();
                return respuesta.getString("fecha");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String fecha) {
            try {
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fecha == null) {
                Toast.makeText(context, context.getString(R.string.errorPrecios), Toast.LENGTH_LONG).show();
                return;
            }
            // El flag borra la fecha, por eso la fecha se guarda despues.
            GetData.setActualizaPreciosUpdate(true);
            functions.SetVarGlobalStr("dateUpdate", fecha, context);
            if (!isData) {
                getFile GetFile = new getFile(context, false);
                GetFile.actualizaCodigosBasePrincipal(GetData);
                GetFile.setActualizaPreciosUpdate(true);
            }
            Toast.makeText(context, context.getString(R.string.preciosActualizados) + " " + fecha, Toast.LENGTH_LONG).show();
            if (recargar) {
                ((Activity) context).recreate();
            }
        }
    }
}
