/*
 * Stand-in for the report scripts of the app's report server (presupuesto.php,
 * presupuesto_manoobra.php, insumos.php, ruta_critica.php, matriz.php), which can't be had.
 * Each takes the posted body (the form-encoded text of the JSON that Fragment_ReporteGenerar
 * builds from the open project), builds a real .xlsx with Apache POI from it, rows and amounts
 * computed from the request, and answers the file's bytes (200, with a Content-Length).
 * A body that is not such JSON is answered 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Reportes {

    static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /** Fills the sheet from the posted data. */
    interface Hoja {
        void llenar(JSONObject datos, Libro libro) throws JSONException;
    }

    public static void registrar(Servidor servidor) {
        servidor.script("presupuesto.php", ex -> atender(ex, "Presupuesto", (d, l) -> presupuesto(d, l)));
        servidor.script("presupuesto_manoobra.php", ex -> atender(ex, "Presupuesto de mano de obra", (d, l) -> presupuesto(d, l)));
        servidor.script("insumos.php", ex -> atender(ex, "Listado de insumos", Reportes::insumos));
        servidor.script("ruta_critica.php", ex -> atender(ex, "Ruta crítica", Reportes::rutaCritica));
        servidor.script("matriz.php", ex -> atender(ex, "Matriz de precios unitarios", Reportes::matriz));
    }

    static void atender(HttpExchange ex, String titulo, Hoja hoja) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            Servidor.responder(ex, 405, "text/plain", "POST".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String cuerpo = new String(Servidor.leer(ex.getRequestBody()), StandardCharsets.UTF_8);
        byte[] xlsx;
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            JSONObject datos = new JSONObject(URLDecoder.decode(cuerpo, "UTF-8"));
            Libro libro = new Libro(wb, titulo);
            libro.encabezado(datos);
            hoja.llenar(datos, libro);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            xlsx = out.toByteArray();
        } catch (JSONException | IllegalArgumentException e) {
            Servidor.responder(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Servidor.responder(ex, 200, XLSX, xlsx);
    }

    /** presupuesto.php and presupuesto_manoobra.php: partidas with their concepts, importe = cantidad × pu. */
    static void presupuesto(JSONObject datos, Libro l) throws JSONException {
        l.cabecera("Concepto", "Unidad", "Cantidad", "P. unitario", "Importe");
        JSONObject presupuesto = datos.getJSONObject("presupuesto");
        double subtotal = 0;
        for (Iterator<String> it = presupuesto.keys(); it.hasNext(); ) {
            String partida = it.next();
            l.titulo(partida);
            JSONArray conceptos = presupuesto.getJSONArray(partida);
            double suma = 0;
            for (int i = 0; i < conceptos.length(); i++) {
                JSONObject c = conceptos.getJSONObject(i);
                double importe = c.getDouble("cantidad") * c.getDouble("pu");
                l.fila(c.getString("concepto"), c.getString("unidad"), c.getDouble("cantidad"), c.getDouble("pu"), importe);
                suma += importe;
            }
            l.total("Total " + partida, 4, suma);
            subtotal += suma;
        }
        l.fila();
        double iva = datos.optDouble("iva", 0);
        if (iva != 0) {
            double impuesto = subtotal * iva / 100;
            l.total("Subtotal", 4, subtotal);
            l.total("IVA " + numero(iva) + " %", 4, impuesto);
            l.total("Total", 4, subtotal + impuesto);
        } else {
            l.total("Total", 4, subtotal);
        }
    }

    /** insumos.php: the supplies in the order sent; with "costoCero" false the ones without cost are left out. */
    static void insumos(JSONObject datos, Libro l) throws JSONException {
        l.cabecera("Código", "Concepto", "Unidad", "Cantidad", "P. unitario", "Importe");
        JSONArray insumos = datos.getJSONArray("insumos");
        boolean costoCero = datos.optBoolean("costoCero", false);
        double total = 0;
        for (int i = 0; i < insumos.length(); i++) {
            JSONObject s = insumos.getJSONObject(i);
            double pu = s.getDouble("pu");
            if (pu == 0 && !costoCero) continue;
            double importe = s.getDouble("cantidad") * pu;
            l.fila(s.getString("codigo"), s.getString("concepto"), s.getString("unidad"), s.getDouble("cantidad"), pu, importe);
            total += importe;
        }
        l.fila();
        l.total("Total", 5, total);
    }

    /**
     * ruta_critica.php: per partida and concept its dates and working days, then one column per
     * day; a concept's working days are filled with color1, its partida's with color2. Working days
     * follow "semana" (Monday to Saturday when absent) less "diasFestivos" ("repetir": every year).
     */
    static void rutaCritica(JSONObject datos, Libro l) throws JSONException {
        JSONObject presupuesto = datos.getJSONObject("presupuesto");
        Calendario cal = new Calendario(datos.optJSONObject("semana"), datos.optJSONObject("diasFestivos"));
        CellStyle color1 = l.relleno(datos.getString("color1"));
        CellStyle color2 = l.relleno(datos.getString("color2"));

        LocalDate primero = null, ultimo = null;
        for (Iterator<String> it = presupuesto.keys(); it.hasNext(); ) {
            JSONArray conceptos = presupuesto.getJSONArray(it.next());
            for (int i = 0; i < conceptos.length(); i++) {
                LocalDate a = dia(conceptos.getJSONObject(i).getLong("inicio"));
                LocalDate b = dia(conceptos.getJSONObject(i).getLong("fin"));
                if (primero == null || a.isBefore(primero)) primero = a;
                if (ultimo == null || b.isAfter(ultimo)) ultimo = b;
            }
        }
        if (primero == null) throw new JSONException("sin conceptos");
        int dias = (int) ChronoUnit.DAYS.between(primero, ultimo) + 1;
        final int col0 = 6;

        Row cab = l.cabecera("Concepto", "Unidad", "Cantidad", "Inicio", "Fin", "Días laborables");
        DateTimeFormatter ddMM = DateTimeFormatter.ofPattern("dd/MM");
        for (int d = 0; d < dias; d++) {
            Cell c = cab.createCell(col0 + d);
            c.setCellValue(primero.plusDays(d).format(ddMM));
            c.setCellStyle(l.negrita);
        }

        for (Iterator<String> it = presupuesto.keys(); it.hasNext(); ) {
            String partida = it.next();
            JSONArray conceptos = presupuesto.getJSONArray(partida);
            LocalDate pa = null, pb = null;
            for (int i = 0; i < conceptos.length(); i++) {
                LocalDate a = dia(conceptos.getJSONObject(i).getLong("inicio"));
                LocalDate b = dia(conceptos.getJSONObject(i).getLong("fin"));
                if (pa == null || a.isBefore(pa)) pa = a;
                if (pb == null || b.isAfter(pb)) pb = b;
            }
            Row rp = l.fila(partida, "", "", fecha(pa), fecha(pb), cal.laborables(pa, pb));
            rp.getCell(0).setCellStyle(l.negrita);
            barra(rp, cal, primero, pa, pb, col0, color2);
            for (int i = 0; i < conceptos.length(); i++) {
                JSONObject c = conceptos.getJSONObject(i);
                LocalDate a = dia(c.getLong("inicio")), b = dia(c.getLong("fin"));
                Row r = l.fila(c.getString("concepto"), c.getString("unidad"), c.getDouble("cantidad"), fecha(a), fecha(b), cal.laborables(a, b));
                barra(r, cal, primero, a, b, col0, color1);
            }
        }
    }

    private static void barra(Row r, Calendario cal, LocalDate primero, LocalDate a, LocalDate b, int col0, CellStyle estilo) {
        for (LocalDate d = a; !d.isAfter(b); d = d.plusDays(1)) {
            if (cal.laborable(d)) {
                r.createCell(col0 + (int) ChronoUnit.DAYS.between(primero, d)).setCellStyle(estilo);
            }
        }
    }

    static LocalDate dia(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    static String fecha(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /** Working days of the project: week days marked true, less the holidays. */
    static class Calendario {
        final boolean[] semana = {true, true, true, true, true, true, false};
        final Map<String, Boolean> festivos = new HashMap<>();

        Calendario(JSONObject sem, JSONObject fest) throws JSONException {
            if (sem != null) {
                String[] nombres = {"lunes", "martes", "miercoles", "jueves", "viernes", "sabado", "domingo"};
                for (int i = 0; i < 7; i++) semana[i] = sem.getBoolean(nombres[i]);
            }
            if (fest != null) {
                for (Iterator<String> it = fest.keys(); it.hasNext(); ) {
                    String k = it.next();
                    festivos.put(k, fest.getJSONObject(k).optBoolean("repetir", false));
                }
            }
        }

        boolean laborable(LocalDate d) {
            if (!semana[d.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue()]) return false;
            if (festivos.containsKey(fecha(d))) return false;
            for (Map.Entry<String, Boolean> f : festivos.entrySet()) {
                if (f.getValue() && f.getKey().startsWith(d.format(DateTimeFormatter.ofPattern("dd/MM/")))) return false;
            }
            return true;
        }

        int laborables(LocalDate a, LocalDate b) {
            int n = 0;
            for (LocalDate d = a; !d.isAfter(b); d = d.plusDays(1)) if (laborable(d)) n++;
            return n;
        }
    }

    static final String[][] GRUPOS = {{"materiales", "Materiales"}, {"manoobra", "Mano de obra"},
            {"equipoH", "Equipo y herramienta"}, {"basicos", "Básicos"}};

    /**
     * matriz.php: per entry its breakdown by group. A row's importe is factor × pu, the factor
     * being cantidad ("/" = "*") or 1 / cantidad; a percentage row ("%" = 1) is cantidad × the
     * labour importes of the same entry. The direct cost is their sum; with "sobrecosto" the unit
     * price is the direct cost × its factor.
     */
    static void matriz(JSONObject datos, Libro l) throws JSONException {
        l.cabecera("Código", "Concepto", "Unidad", "Cantidad", "P. unitario", "Importe");
        JSONArray matriz = datos.getJSONArray("matriz");
        JSONObject sobrecosto = datos.optJSONObject("sobrecosto");
        for (int i = 0; i < matriz.length(); i++) {
            JSONObject e = matriz.getJSONObject(i);
            Row r = l.fila(e.getString("codigo"), e.getString("concepto"), e.getString("unidad"),
                    e.getDouble("cantidad"), e.getDouble("pu"), e.getDouble("cantidad") * e.getDouble("pu"));
            r.getCell(1).setCellStyle(l.negrita);
            if (!e.has("materiales")) {
                l.fila();
                continue;
            }
            double manoObra = 0;
            JSONArray mo = e.getJSONArray("manoobra");
            for (int j = 0; j < mo.length(); j++) {
                if (mo.getJSONObject(j).getInt("%") != 1) manoObra += importe(mo.getJSONObject(j), 0);
            }
            double directo = 0;
            for (String[] g : GRUPOS) {
                JSONArray filas = e.getJSONArray(g[0]);
                if (filas.length() == 0) continue;
                l.titulo(g[1]);
                for (int j = 0; j < filas.length(); j++) {
                    JSONObject f = filas.getJSONObject(j);
                    double imp = importe(f, manoObra);
                    l.fila(f.getString("codigo"), f.getString("concepto"), f.getString("unidad"), factor(f), f.getDouble("pu"), imp);
                    directo += imp;
                    JSONArray det = f.optJSONArray("matriz");
                    if (det != null) {
                        for (int k = 0; k < det.length(); k++) {
                            JSONObject d = det.getJSONObject(k);
                            l.fila("", "    " + d.getString("concepto"), d.getString("unidad"), factor(d), d.getDouble("pu"), importe(d, 0));
                        }
                    }
                }
            }
            l.total("Costo directo", 5, directo);
            if (sobrecosto != null) {
                double fs = sobrecosto.getDouble("factorsobrecosto");
                l.total("Factor de sobrecosto", 5, fs);
                l.total("Precio unitario", 5, directo * fs);
            }
            l.fila();
        }
        if (sobrecosto != null) {
            l.titulo("Sobrecosto");
            String[][] claves = {{"OfCentral", "Indirectos de oficina central"}, {"OfCampo", "Indirectos de oficina de campo"},
                    {"financiamiento", "Financiamiento"}, {"utilidad", "Utilidad"},
                    {"cargosadicionales", "Cargos adicionales"}, {"factorsobrecosto", "Factor de sobrecosto"}};
            for (String[] c : claves) l.fila(c[1], sobrecosto.optDouble(c[0], 0));
        }
    }

    static double factor(JSONObject f) throws JSONException {
        double c = f.getDouble("cantidad");
        return f.getInt("%") == 1 || "*".equals(f.getString("/")) ? c : 1 / c;
    }

    static double importe(JSONObject f, double manoObra) throws JSONException {
        return f.getInt("%") == 1 ? f.getDouble("cantidad") * manoObra : factor(f) * f.getDouble("pu");
    }

    static String numero(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 100) / 100.0);
    }

    /** The sheet being written, row after row. */
    static class Libro {
        final XSSFWorkbook wb;
        final Sheet hoja;
        final CellStyle negrita, moneda, numero;
        final Map<String, CellStyle> rellenos = new HashMap<>();
        int fila = 0;

        Libro(XSSFWorkbook wb, String titulo) {
            this.wb = wb;
            hoja = wb.createSheet(titulo);
            Font f = wb.createFont();
            f.setBold(true);
            negrita = wb.createCellStyle();
            negrita.setFont(f);
            moneda = wb.createCellStyle();
            moneda.setDataFormat(wb.createDataFormat().getFormat("$#,##0.00"));
            numero = wb.createCellStyle();
            numero.setDataFormat(wb.createDataFormat().getFormat("#,##0.00##"));
            titulo(titulo);
        }

        /** Title and the project's data (obTO). */
        void encabezado(JSONObject d) throws JSONException {
            JSONObject dir = d.getJSONObject("direccion");
            StringBuilder direccion = new StringBuilder();
            for (String k : new String[]{"calle", "colonia", "cp", "ciudad", "estado"}) {
                String v = dir.optString(k, "");
                if (v.isEmpty()) continue;
                if (direccion.length() > 0) direccion.append(", ");
                direccion.append(k.equals("cp") ? "C.P. " + v : v);
            }
            JSONObject dur = d.getJSONObject("duracion_obra");
            fila("Obra", d.getString("nombre"));
            fila("Dirección", direccion.toString());
            fila("Descripción", d.getString("descripcion"));
            fila("Teléfono", d.getString("telefono"));
            fila("Fecha", dur.getString("actual"));
            fila("Inicio", dur.optString("inicio", ""));
            fila("Terminación", dur.optString("terminacion", ""));
            fila("Duración", dur.optString("duracion", ""));
            fila();
        }

        Row fila(Object... celdas) {
            Row r = hoja.createRow(fila++);
            for (int i = 0; i < celdas.length; i++) {
                Cell c = r.createCell(i);
                Object v = celdas[i];
                if (v instanceof Number) {
                    c.setCellValue(((Number) v).doubleValue());
                    if (!(v instanceof Integer)) c.setCellStyle(i >= celdas.length - 2 && celdas.length > 3 ? moneda : numero);
                } else {
                    c.setCellValue(String.valueOf(v));
                }
            }
            return r;
        }

        Row cabecera(String... titulos) {
            Row r = fila((Object[]) titulos);
            for (Cell c : r) c.setCellStyle(negrita);
            return r;
        }

        void titulo(String texto) {
            fila(texto).getCell(0).setCellStyle(negrita);
        }

        /** A bold label in column 0 and a bold amount in column col. */
        void total(String etiqueta, int col, double valor) {
            Row r = hoja.createRow(fila++);
            Cell a = r.createCell(0);
            a.setCellValue(etiqueta);
            a.setCellStyle(negrita);
            Cell b = r.createCell(col);
            b.setCellValue(valor);
            b.setCellStyle(moneda);
        }

        /** A solid fill of "rrggbb". */
        CellStyle relleno(String hex) {
            if (!hex.matches("[0-9a-fA-F]{6}")) throw new IllegalArgumentException("color " + hex);
            return rellenos.computeIfAbsent(hex.toLowerCase(), h -> {
                XSSFCellStyle s = wb.createCellStyle();
                byte[] rgb = {(byte) Integer.parseInt(h.substring(0, 2), 16),
                        (byte) Integer.parseInt(h.substring(2, 4), 16), (byte) Integer.parseInt(h.substring(4, 6), 16)};
                s.setFillForegroundColor(new XSSFColor(rgb, null));
                s.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                return s;
            });
        }
    }
}
