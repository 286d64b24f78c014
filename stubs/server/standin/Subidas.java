/*
 * Stand-in for the app server's upload script (subir.php), which can't be had.
 * POST subir.php?nombre=<file name> with the file's bytes as the body: the file is kept under
 * Servidor.datos/subidas/<id>/<name> and the answer is {"status":0,"url":"<where to fetch it>"}.
 * GET on that URL (archivos/<id>/<name>) gives the bytes back; an unknown one answers 404.
 * A missing or unsafe name, or another method, gets {"status":1}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class Subidas {

    public static void registrar(Servidor servidor) {
        File carpeta = new File(servidor.datos, "subidas");

        servidor.script("subir.php", ex -> {
            String nombre = parametro(ex, "nombre");
            if (!"POST".equals(ex.getRequestMethod()) || !nombreSeguro(nombre)) {
                responder(ex, "{\"status\":1}");
                return;
            }
            String id = UUID.randomUUID().toString();
            File destino = new File(new File(carpeta, id), nombre);
            destino.getParentFile().mkdirs();
            Files.write(destino.toPath(), Servidor.leer(ex.getRequestBody()));

            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + Servidor.RUTA + "archivos/" + id + "/"
                    + URLEncoder.encode(nombre, "UTF-8").replace("+", "%20");
            responder(ex, "{\"status\":0,\"url\":" + JSONObject.quote(url) + "}");
        });

        servidor.script("archivos/", ex -> {
            String resto = ex.getRequestURI().getPath().substring((Servidor.RUTA + "archivos/").length());
            String[] partes = resto.split("/");
            File archivo = partes.length == 2 && nombreSeguro(partes[0]) && nombreSeguro(partes[1])
                    ? new File(new File(carpeta, partes[0]), partes[1]) : null;
            if (!"GET".equals(ex.getRequestMethod()) || archivo == null || !archivo.isFile()) {
                Servidor.responder(ex, 404, "text/plain", "no existe".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Servidor.responder(ex, 200, "application/octet-stream", Files.readAllBytes(archivo.toPath()));
        });
    }

    private static boolean nombreSeguro(String nombre) {
        return nombre != null && !nombre.isEmpty() && !nombre.contains("/") && !nombre.contains("\\")
                && !nombre.equals(".") && !nombre.equals("..");
    }

    private static String parametro(HttpExchange ex, String clave) throws IOException {
        String consulta = ex.getRequestURI().getRawQuery();
        if (consulta == null) {
            return null;
        }
        for (String par : consulta.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0 && par.substring(0, igual).equals(clave)) {
                return URLDecoder.decode(par.substring(igual + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void responder(HttpExchange ex, String json) throws IOException {
        Servidor.responder(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
