/*
 * Stand-in for the app's project sync script (sincroniza.php), part of the stand-in server.
 * Each user (the account's "uid") has a folder under datos/sync. A POST of
 * {"uid", "borrar":[names], "archivos":[{"nombre","datos"}]} first deletes the projects named in
 * "borrar", then stores every project sent, and answers {"status":0,"archivos":[...]} with all the
 * projects the user now keeps here. A request without a uid gets {"status":1}.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Sincroniza {

    public static void registrar(Servidor servidor) {
        servidor.script("sincroniza.php", ex -> {
            String respuesta;
            try {
                JSONObject pedido = new JSONObject(new String(Servidor.leer(ex.getRequestBody()), StandardCharsets.UTF_8));
                String uid = pedido.optString("uid", "");
                if (uid.isEmpty()) {
                    respuesta = "{\"status\":1}";
                } else {
                    File carpeta = carpeta(servidor, uid);
                    carpeta.mkdirs();

                    JSONArray borrar = pedido.getJSONArray("borrar");
                    for (int i = 0; i < borrar.length(); i++) {
                        new File(carpeta, codifica(borrar.getString(i))).delete();
                    }

                    JSONArray archivos = pedido.getJSONArray("archivos");
                    for (int i = 0; i < archivos.length(); i++) {
                        JSONObject a = archivos.getJSONObject(i);
                        Files.write(new File(carpeta, codifica(a.getString("nombre"))).toPath(),
                                a.getString("datos").getBytes(StandardCharsets.UTF_8));
                    }

                    JSONArray guardados = new JSONArray();
                    for (File f : carpeta.listFiles()) {
                        guardados.put(new JSONObject()
                                .put("nombre", URLDecoder.decode(f.getName(), "UTF-8"))
                                .put("datos", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                    }
                    respuesta = new JSONObject().put("status", 0).put("archivos", guardados).toString();
                }
            } catch (JSONException e) {
                respuesta = "{\"status\":2}";
            }
            Servidor.responder(ex, 200, "application/json", respuesta.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The folder holding a user's projects. */
    public static File carpeta(Servidor servidor, String uid) throws IOException {
        return new File(new File(servidor.datos, "sync"), codifica(uid));
    }

    private static String codifica(String nombre) throws IOException {
        return URLEncoder.encode(nombre, "UTF-8");
    }
}
