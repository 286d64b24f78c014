/*
 * Stand-in for the app server's price-list script (precios.php), which can't be had.
 * The app posts {"codigos":{CODE:{"tipo":t,"costo":c}}}, the materials, labour and machinery it
 * holds with their current cost; the script answers {"status":0,"fecha":"dd/MM/yyyy",
 * "precios":{CODE:new cost}}, each new cost being the posted cost times the price index it holds
 * for that tipo, rounded to cents. A body it can't read gets {"status":1}.
 */
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Precios {

    public static void registrar(Servidor servidor) {
        // Price index of the current list per tipo (1 materiales, 2 mano de obra, 3 maquinaria).
        Map<Integer, Double> indice = new HashMap<>();
        indice.put(1, 1.04);
        indice.put(2, 1.05);
        indice.put(3, 1.03);
        // Date of the current list.
        String fecha = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        servidor.script("precios.php", ex -> {
            String cuerpo;
            try {
                JSONObject codigos = new JSONObject(new String(Servidor.leer(ex.getRequestBody()), StandardCharsets.UTF_8))
                        .getJSONObject("codigos");
                JSONObject nuevos = new JSONObject();
                for (Iterator<String> i = codigos.keys(); i.hasNext(); ) {
                    String codigo = i.next();
                    JSONObject insumo = codigos.getJSONObject(codigo);
                    Double factor = indice.get(insumo.getInt("tipo"));
                    if (factor != null) {
                        nuevos.put(codigo, Math.round(insumo.getDouble("costo") * factor * 100) / 100.0);
                    }
                }
                cuerpo = new JSONObject().put("status", 0).put("fecha", fecha).put("precios", nuevos).toString();
            } catch (Exception e) {
                cuerpo = "{\"status\":1}";
            }
            Servidor.responder(ex, 200, "application/json", cuerpo.getBytes(StandardCharsets.UTF_8));
        });
    }
}
