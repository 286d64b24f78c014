/*
 * Stand-in for the app's servers (hosts www.*.example, path /excel/excel/php/), which can't be had.
 * It listens on 127.0.0.1 only; the app is pointed at it with -Dtallerex.servidor=<base()>.
 * ok.json answers 200; the licence scripts (vigencia.php, status.php) always refuse;
 * the other scripts are registered by the classes beside this one.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Servidor {

    public static final String RUTA = "/excel/excel/php/";

    private final HttpServer http;
    /** Where the scripts keep what they are sent (uploads, synced projects). */
    public final File datos;

    public Servidor(int puerto) throws IOException {
        datos = Files.createTempDirectory("servidor").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        script("ok.json", ex -> responder(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8)));
        HttpHandler rechaza = ex -> responder(ex, 200, "application/json",
                "{\"status\":1}".getBytes(StandardCharsets.UTF_8));
        script("vigencia.php", rechaza);
        script("status.php", rechaza);
        Sincroniza.registrar(this);
        Precios.registrar(this);
        Reportes.registrar(this);
        Subidas.registrar(this);
        http.start();
    }

    public void script(String nombre, HttpHandler h) {
        http.createContext(RUTA + nombre, ex -> {
            try {
                h.handle(ex);
            } catch (RuntimeException e) {
                responder(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** The value for -Dtallerex.servidor. */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void parar() {
        http.stop(0);
    }

    public static byte[] leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    public static void responder(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }
}
