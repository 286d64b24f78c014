/*
 * Loads one construction project, kept as a JSON file, and offers readers and writers for its
 * parts. The file path comes from the "FileActual" entry of the private "VarGlobal" preferences,
 * and the parsed object is cached in the getFileInstance singleton so every instance works on the
 * same tree. The "obra" section holds budget groups ("presupuesto") with their concepts, schedule
 * data and overhead settings. The "codigos" catalogue holds cost codes whose "matriz" entries
 * point to other codes. Most writers change the tree in memory and then rewrite the whole file
 * through SaveJson. Report methods expand each concept's matrix recursively by "tipo", add up
 * quantities per input code and fill Tabla widgets.
 */
package com.tallerex.architecture;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerex.architecture.modoBasico.Fragment_favoritos;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances built with newFile false share one JSONObject through getFileInstance, so a change
 * made through any instance is seen by all the others before it is saved.
 */
public class getFile {
    /**
     * Used for preferences, resources, toasts and dialogs. Several paths cast it to Activity
     * (runOnUiThread, Tabla) or to MainActivity (AgregarTabla), so it must be an Activity for
     * those calls.
     */
    Context context;
    /**
     * Root of the parsed file, with top-level keys "obra", "codigos" and optionally "actualizaBD".
     * It is null when the constructor could not read or parse the file.
     */
    private JSONObject jsonObj;
    /**
     * Path of the file that is read and rewritten. It is taken from preferences whenever the cache
     * is refreshed, and it is also kept in the singleton.
     */
    private String NameFileActual;

    /**
     * Reuses the cached path and tree when a tree is cached and newFile is false. Otherwise it
     * reads the path from preferences again, parses that file and replaces both cached values.
     * Pass newFile as true after the stored path changes, or the previous project stays in use.
     */
    public getFile(Context context, boolean newFile) {
        this.context = context;
        getFileInstance aFile = getFileInstance.getInstance();
        // A cached tree that is null, for example after a failed parse, forces a reread even when
        // newFile is false.
        if(aFile.getData() != null && !newFile){
            NameFileActual = aFile.getNameFile();
            jsonObj = aFile.getData();
            Log.d("Ya existe","Get File");
        }
        else{
            NameFileActual = GetNameGlobal();
            // The path is stored in the singleton before the data, so later instances pick up the
            // path and tree of the same load.
            aFile.setNameFile(NameFileActual);
            jsonObj = LeeFileJson(NameFileActual);
            aFile.setData(jsonObj);
            Log.d("Actualiza","Get File");
        }
    }

    /**
     * Reads the whole file as UTF-8 text and parses it. A missing or unreadable file, or malformed
     * text, gives null rather than an exception.
     */
    private JSONObject LeeFileJson(String nameFile){
        String json = "";
        JSONObject rValue = null;
        try {
            // Load saved json file
            File f = new File(nameFile);
            FileInputStream is = new FileInputStream(f);
            // The buffer is sized from available() and filled with a single read call before the
            // text is decoded.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // An empty string makes the parse below fail, which leaves the return value null.
            json = "";
        }

        try {
            // The JSONObject constructor throws JSONException on "" or malformed text, and that
            // exception is only logged here.
            rValue = new JSONObject(json);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return rValue;
    }

    /**
     * Returns "" when no path has been stored. new File("") cannot then be opened, so LeeFileJson
     * returns null.
     */
    private String GetNameGlobal(){
        SharedPreferences settings = context.getSharedPreferences("VarGlobal",Context.MODE_PRIVATE);
        return  settings.getString("FileActual","");
    }

    /**
     * commit() writes the preference synchronously and returns only after the write has finished.
     */
    private void SetNameGlobal(String NameFile){
        SharedPreferences settings = context.getSharedPreferences("VarGlobal",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("FileActual",NameFile);
        editor.commit();
    }

    /**
     * Returns obra.nombre, or "" when "obra" or "nombre" is absent.
     */
    public String getNameObra(){
        String NameObra = "";

        try {
            JSONObject aux = jsonObj.getJSONObject("obra");
            NameObra = aux.getString("nombre");
            return NameObra;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return NameObra;
    }

    /**
     * Keeps only the last path segment. For example, "datos/casa.json" gives "casa.json".
     */
    public String getNameObraFile(){
        File f = new File(NameFileActual);
        return f.getName();
    }

    /**
     * Replaces obra.presupuesto with a new array that holds the same group objects sorted by
     * ascending "pos". It returns true when there is nothing to sort and false on any exception.
     * It is synchronized on this instance because setCantidad runs it on a worker thread.
     */
    private synchronized boolean reOrdenarPartidas(){
        JSONObject obra;
        try {
            obra = jsonObj.getJSONObject("obra");
            if (obra.has("presupuesto")) {
                JSONArray presupuesto = obra.getJSONArray("presupuesto");

                // Obtenemos datos de "presupuesto" y los almacenamos en una lista
                List<JSONObject> presupuestos = new ArrayList<>();
                for (int i = 0; i < presupuesto.length(); ++i) {
                    JSONObject presupuestoObj = null;
                    presupuestoObj = presupuesto.getJSONObject(i);
                    presupuestos.add(presupuestoObj);
                }

                // Ordenamos la lista
                Collections.sort(presupuestos, new Comparator<JSONObject>() {
                    // A group without a readable "pos" compares as equal to any other.
                    // Collections.sort is stable, so such ties keep their current relative order.
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        try {
                            // Both branches compare in the same way. Integer.compare exists only
                            // from API 19 on, so older devices compare boxed Integer values
                            // instead.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                return Integer.compare(a.getInt("pos"), b.getInt("pos"));
                            else
                                return Integer.valueOf(a.getInt("pos")).compareTo(Integer.valueOf(b.getInt("pos")));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });

                //Creamos JSON nuevo con la información ordenada.
                JSONArray presupuestosJson = new JSONArray();
                for(int i = 0; i < presupuestos.size(); ++i){
                    presupuestosJson.put(presupuestos.get(i));
                }
                // Any caller that still holds the old presupuesto array no longer sees the file's
                // order after this put.
                obra.put("presupuesto", presupuestosJson);
            }
            // Reached both after sorting and when "obra" has no "presupuesto" at all.
            return true;
        }catch (JSONException e) {
                e.printStackTrace();
        }catch (Exception e){
                e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks up the group position on a worker thread through GetData.getPositionPartida, then runs
     * the synchronous overload on the UI thread. A position of -1 means the group is unknown, and
     * nothing is stored in that case.
     */
    public void setCantidad(final getData GetData, final String Partida, final String IDCodigo, final Double IDCantidad){
        try {
            Thread thread = new Thread(new Runnable(){
                @Override
                public void run() {
                    final int post = GetData.getPositionPartida(Partida);
                    if(post != -1) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setCantidad(GetData, post, Partida, IDCodigo, IDCantidad);
                            }
                        });
                    }
                }
            });
            thread.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * On a worker thread, copies the code and everything its matrix refers to into "codigos", then
     * rewrites the file.
     */
    private void addCodigoFiles(final getData GetData, final String IDcodigo){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                addCodigostoFile(GetData, IDcodigo);
                saveJson();
            }
        });
        thread.start();
    }

    /**
     * Deep-copies a catalogue entry from GetData into "codigos", parsing its toString() so that
     * later edits do not reach GetData's object, and then recurses into its matrix. A code that is
     * already present is skipped together with its subtree. Because each entry is stored before
     * its children are visited, a matrix that refers back to an ancestor stops at the has() check.
     * The lock is reentrant, so the recursive calls do not block.
     */
    private synchronized void addCodigostoFile(getData GetData, String codigo){
        try {
            JSONObject codigos = jsonObj.getJSONObject("codigos");
            if(!codigos.has(codigo)) {
                // When GetData has no such code, toString() on null is caught by the generic
                // handler, and neither the code nor its children are added.
                JSONObject codigoNew = new JSONObject(GetData.getCodigo(codigo).toString());
                codigos.put(codigo, codigoNew);

                // A copied entry without "matriz" stays in the catalogue, but its children are not
                // visited.
                JSONArray matriz = codigoNew.getJSONArray("matriz");
                for (int i = 0, l = matriz.length(); i < l; ++i) {
                    JSONObject codigoHijo = matriz.getJSONObject(i);
                    String codigonHIJO = codigoHijo.getString("codigo");
                    addCodigostoFile(GetData, codigonHIJO);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds or changes one concept quantity in a named group, creating the group or the whole
     * presupuesto array when needed. Only the first group with that name is used. An existing
     * concept is replaced only after the user confirms in a dialog, so that change happens after
     * this method returns. On each path that does not throw, the catalogue copy of the code is
     * started at the end.
     */
    public void setCantidad(getData GetData, int pos, String Partida, String IDCodigo, Double IDCantidad){
        JSONObject obra;
        boolean existe = false;
        try {
            obra = jsonObj.getJSONObject("obra");
            if(obra.has("presupuesto")){
                JSONArray presupuesto = obra.getJSONArray("presupuesto");

                boolean existePartida = false;
                // Read only when existePartida is true.
                Integer pocicionPartida = 0;
                String NamePartida;
                for(int i = 0, l = presupuesto.length(); i < l; ++i){
                    JSONObject partida = presupuesto.getJSONObject(i);
                    NamePartida = partida.getString("partida");
                    if(NamePartida.equals(Partida)){
                        pocicionPartida = i;
                        existePartida = true;
                        break;
                    }
                }

                if(existePartida) {
                    JSONObject partidaNew = presupuesto.getJSONObject(pocicionPartida);
                    // getInt throws when the group has no "pos", which skips everything below,
                    // including the catalogue copy.
                    if(partidaNew.getInt("pos") != pos){
                        partidaNew.put("pos", pos);
                    }
                    // Concepts are matched on "codigo" only, and the first match wins.
                    JSONArray conceptos = partidaNew.getJSONArray("conceptos");
                    Integer idcodigoPocicion = 0;
                    String IDcodigoNew;
                    for(int i = 0, l = conceptos.length(); i < l; ++i){
                        JSONObject concepto = conceptos.getJSONObject(i);
                        IDcodigoNew = concepto.getString("codigo");
                        if(IDcodigoNew.equals(IDCodigo)){
                            idcodigoPocicion = i;
                            existe = true;
                            break;
                        }
                    }

                    if(existe){

                        // The dialog listener uses these two values, so they are copied into final
                        // locals for the anonymous class.
                        final JSONArray finalConceptos = conceptos;
                        final int positionRemp = idcodigoPocicion;
                        AlertDialog.Builder alerta = new AlertDialog.Builder(context);
                        alerta.setTitle("Ya existe en \""+Partida+"\"");
                        alerta.setMessage("Quieres reemplazar éste cálculo al proyecto actual?");
                        // With cancelable set to false, back presses and outside touches do not
                        // close the dialog, so one of the two buttons must be chosen.
                        alerta.setCancelable(false);
                        alerta.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs later on the UI thread. It changes only "cantidad" at the
                                // index found above and then saves.
                                ReemplazaArray(finalConceptos, IDCantidad, positionRemp);
                            }
                        });
                        alerta.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining changes no quantity. The "pos" update made above stays
                                // in memory, and the catalogue copy started below rewrites the
                                // file anyway.
                                Toast.makeText(context,"No se guardo ningun cambio...",Toast.LENGTH_SHORT).show();
                            }
                        });
                        alerta.show();
                    }
                    else {
                        // A concept entry stores only the quantity and the code. Description, unit
                        // and cost are looked up in "codigos" when tables are built.
                        JSONObject NewData = new JSONObject();
                        NewData.put("cantidad", IDCantidad);
                        NewData.put("codigo", IDCodigo);
                        conceptos.put(NewData);
                        SaveFileToast();
                    }


                }
                else{
                    // A new group takes the caller's position, and the sort below moves it into
                    // place by "pos".
                    JSONObject partidaNew = new JSONObject();
                    partidaNew.put("partida",Partida);
                    partidaNew.put("pos",pos);
                    JSONArray conceptos = new JSONArray();

                    JSONObject NewData = new JSONObject();
                    NewData.put("cantidad", IDCantidad);
                    NewData.put("codigo", IDCodigo);
                    conceptos.put(NewData);
                    partidaNew.put("conceptos",conceptos);

                    presupuesto.put(partidaNew);

                    // Sorting runs off the UI thread. The toast and save run back on the UI thread
                    // only when the sort succeeds.
                    Thread thread = new Thread(new Runnable(){
                        @Override
                        public void run() {
                            if(reOrdenarPartidas()){
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SaveFileToast();
                                    }
                                });
                            }

                        }
                    });

                    thread.start();

                }
            }
            else {
                // First group of a project that has no presupuesto yet. No sort is needed with a
                // single group.
                JSONObject partidaNew = new JSONObject();
                partidaNew.put("partida",Partida);
                partidaNew.put("pos",pos);
                JSONArray conceptos = new JSONArray();

                JSONObject NewData = new JSONObject();
                NewData.put("cantidad", IDCantidad);
                NewData.put("codigo", IDCodigo);
                conceptos.put(NewData);
                partidaNew.put("conceptos",conceptos);

                JSONArray presupuesto = new JSONArray();
                presupuesto.put(partidaNew);
                obra.put("presupuesto", presupuesto);
                SaveFileToast();
            }
            // Runs even while a replace dialog is still open. It starts its own thread, which
            // saves again after copying the codes.
            addCodigoFiles(GetData,IDCodigo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes every concept whose "codigo" matches from the first group with that name, then
     * saves. The catalogue entries stay; LimpiaFile removes codes that are no longer referenced. A
     * missing presupuesto is logged, and nothing changes.
     */
    public void EliminaMatrizPresupuesto(String Partida, String codigo){
        try {
            JSONObject obra = jsonObj.getJSONObject("obra");
            JSONArray presupuesto = obra.getJSONArray("presupuesto");
            for(int i = 0, r = presupuesto.length(); i < r; ++i ){
                JSONObject partidaNew = presupuesto.getJSONObject(i);
                JSONArray conceptos = partidaNew.getJSONArray("conceptos");
                String auxPartida = partidaNew.getString("partida");
                if(auxPartida.equals(Partida)){
                    // The entries that are kept are copied into a fresh array that replaces
                    // "conceptos". Duplicates of the removed code are dropped as well.
                    JSONArray Nueva = new JSONArray();
                    for(int f = 0, g = conceptos.length(); f < g; f++){
                        JSONObject concepto = conceptos.getJSONObject(f);
                        String codigoAux = concepto.getString("codigo");
                        if(!codigoAux.equals(codigo)){
                            Nueva.put(conceptos.getJSONObject(f));
                        }
                    }
                    partidaNew.put("conceptos",Nueva);
                    // Saves only when the group is found. The break stops at the first group with
                    // that name.
                    SaveJson();
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the quantity of every concept with the given code in the first group with that name,
     * then saves. Nothing happens when the group is absent.
     */
    public void setCantidadTabla(String Partida, String codigo, Double Cantidad){
        try {
            JSONObject obra = jsonObj.getJSONObject("obra");
            JSONArray presupuesto = obra.getJSONArray("presupuesto");
            for(int i = 0, r = presupuesto.length(); i < r; ++i ){
                JSONObject partidaNew = presupuesto.getJSONObject(i);
                JSONArray conceptos = partidaNew.getJSONArray("conceptos");
                String auxPartida = partidaNew.getString("partida");
                if(auxPartida.equals(Partida)){
                    JSONArray Nueva = new JSONArray();
                    for(int f = 0, g = conceptos.length(); f < g; f++){
                        JSONObject concepto = conceptos.getJSONObject(f);
                        String codigoAux = concepto.getString("codigo");
                        if(codigoAux.equals(codigo)){
                            // The replacement object carries only "cantidad" and "codigo". Other
                            // keys of the old entry are not copied over.
                            JSONObject newJson = new JSONObject();
                            newJson.put("cantidad",Cantidad);
                            newJson.put("codigo",codigo);
                            Nueva.put(newJson);
                        }
                        else{
                            Nueva.put(conceptos.getJSONObject(f));
                        }
                    }
                    partidaNew.put("conceptos",Nueva);
                    SaveJson();
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the concept object in place, so the group that holds it sees the new quantity, and
     * then saves and shows a toast. pocicionMatrix comes from the search in setCantidad.
     */
    private void ReemplazaArray(JSONArray Conceptos, double Cantidad, int pocicionMatrix){
        try {
            JSONObject aux = Conceptos.getJSONObject(pocicionMatrix);
            aux.put("cantidad",Cantidad);
            SaveFileToast();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toast needs a thread with a Looper, so this is called only from the UI thread or from dialog
     * callbacks.
     */
    private void SaveFileToast(){
        SaveJson();
        Toast.makeText(context,"Guardado...",Toast.LENGTH_SHORT).show();
    }

    /**
     * Overwrites the file with the whole object each time; an IOException is only logged.
     * Synchronized with the reordering and the code copy, which change the object on their own threads,
     * and with the saves of the other instances, which share the cached object.
     */
    private synchronized void SaveJson(){
        // The class lock on the singleton is shared by all instances, while the method's own lock
        // covers only this instance.
        synchronized (getFileInstance.getInstance()) {
            try {
                // Write json file
                File file = new File(NameFileActual);
                Writer output = null;
                // FileWriter truncates the file first. It uses the platform default charset, which
                // is UTF-8 on Android and matches the decoding in LeeFileJson.
                output = new BufferedWriter(new FileWriter(file));
                // Writes compact JSON without indentation.
                output.write(jsonObj.toString());
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Public entry point to the synchronized write, used by the worker threads and by external
     * callers.
     */
    public void saveJson(){
        SaveJson();
    }

    /**
     * True as soon as one group has a non-empty "conceptos" array. False when there are no groups,
     * when all groups are empty, or on any exception.
     */
    public boolean getExistPresupuesto(){
        JSONObject obra;
        try {
            obra = jsonObj.getJSONObject("obra");
            if(obra.has("presupuesto")) {
                JSONArray presupuesto = obra.getJSONArray("presupuesto");
                for (int i = 0, r = presupuesto.length(); i < r; ++i) {
                    JSONObject aux = presupuesto.getJSONObject(i);
                    JSONArray aux2 = aux.getJSONArray("conceptos");
                    if (aux2.length() != 0)
                        return true;
                }
            }
        }catch (JSONException e) {
                e.printStackTrace();
        }catch (Exception e){
                e.printStackTrace();
        }
        return false;
    }

    ///-----------------------------
    // Crea tabla SSS
    ///-----------------------------
    private Tabla GetTablaSss(String Title, JSONArray Data, Activity ac,LinearLayout activity, Fragment_Proyecto fragment, double Porcentaje){
        // Builds one group's table. Each row's cost is the catalogue cost times Porcentaje; for
        // example, cost 250 with factor 1.15 is shown as 287.5. A concept whose code is missing
        // from "codigos" ends the loop, keeps the rows added so far and skips AgregarTotal.
        Tabla t = new Tabla(ac,activity);
        try {
            t.agregarSecondCabecera(Title);
            // Gives the table the full project fragment, while the Basic variant below sets the
            // favourites fragment.
            t.setFragment_Proyecto(fragment);

            t.setPartida(Title);

            JSONObject codigos = jsonObj.getJSONObject("codigos");
            for(int i = 0, l = Data.length(); i < l; ++i){
                JSONObject aux = Data.getJSONObject(i);
                String codigo = aux.getString("codigo");
                Double cantidad = aux.getDouble("cantidad");
                JSONObject DsData = codigos.getJSONObject(codigo);
                String nombre = DsData.getString("descripcion");
                String unidad = DsData.getString("unidad");
                Double costo = Porcentaje *DsData.getDouble("costo");
                // The last argument (true) is the same in both table builders and differs from the
                // report tables, which pass false.
                t.agregarFilaTabla(cantidad,unidad,nombre,costo,codigo,true);
            }
            t.AgregarTotal();
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return t;
    }

    ///-----------------------------
    // Crea tabla SSS
    ///-----------------------------
    private Tabla GetTablaSssBasic(String Title, JSONArray Data, Activity ac, LinearLayout activity, Fragment_favoritos fragment, double Porcentaje, getData GDT){
        // Same row building as GetTablaSss, but for the favourites fragment, and GDT is passed to
        // each row.
        Tabla t = new Tabla(ac,activity);
        try {
            t.agregarSecondCabecera(Title);
            t.setFragment_ProyectoBasic(fragment);

            t.setPartida(Title);

            JSONObject codigos = jsonObj.getJSONObject("codigos");
            for(int i = 0, l = Data.length(); i < l; ++i){
                JSONObject aux = Data.getJSONObject(i);
                String codigo = aux.getString("codigo");
                Double cantidad = aux.getDouble("cantidad");
                JSONObject DsData = codigos.getJSONObject(codigo);
                String nombre = DsData.getString("descripcion");
                String unidad = DsData.getString("unidad");
                Double costo = Porcentaje *DsData.getDouble("costo");
                t.agregarFilaTabla(cantidad,unidad,nombre,costo,codigo,true,GDT);

            }
            t.AgregarTotal();
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Adds one table per group that has concepts, in array order, with each cost scaled by the
     * overhead factor. Groups without concepts add nothing, and a missing presupuesto leaves
     * TablaList unchanged.
     */
    public void getPresupuesto(List<Tabla> TablaList, LinearLayout activity, Fragment_Proyecto fragment){
        JSONObject obra;
        try {
            obra = jsonObj.getJSONObject("obra");
            if(obra.has("presupuesto")) {
                JSONArray presupuesto = obra.getJSONArray("presupuesto");
                for (int i = 0, l = presupuesto.length(); i < l; ++i) {
                    JSONObject aux = presupuesto.getJSONObject(i);
                    JSONArray Data = aux.getJSONArray("conceptos");
                    String Partida = aux.getString("partida");
                    if (Data.length() != 0){
                        // getFactorSobrecosto is read once per group and gives 1 when no overhead
                        // settings are stored.
                        TablaList.add(GetTablaSss(Partida,Data,(Activity)context,activity, fragment, getFactorSobrecosto()));
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of getPresupuesto for the favourites fragment, with GDT passed through to every row.
     */
    public void getPresupuestoBasic(List<Tabla> TablaList, LinearLayout activity, Fragment_favoritos fragment, getData GDT){
        JSONObject obra;
        try {
            obra = jsonObj.getJSONObject("obra");
            if(obra.has("presupuesto")) {
                JSONArray presupuesto = obra.getJSONArray("presupuesto");
                for (int i = 0, l = presupuesto.length(); i < l; ++i) {
                    JSONObject aux = presupuesto.getJSONObject(i);
                    JSONArray Data = aux.getJSONArray("conceptos");
                    String Partida = aux.getString("partida");
                    if (Data.length() != 0){
                        TablaList.add(GetTablaSssBasic(Partida,Data,(Activity)context,activity, fragment, getFactorSobrecosto(), GDT));
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Totals the tipo 1 inputs needed by all concepts. A matrix entry's quantity is the concept
     * quantity times the entry's "cantidad" when "/" is "*", and the concept quantity divided by
     * it otherwise. Tipo 4 entries are expanded through masInsumosBasicos, and other tipos are
     * ignored. It returns the number of distinct inputs listed, or 0 on errors or when there is no
     * presupuesto.
     */
    public int getMateriales(LinearLayout activity){
        Tabla tabla = new Tabla((Activity)context,activity);
        int contador = 0;
        try {
            //-----------------------------
            //Agregar cabecera
            //-----------------------------
            tabla.agregarSecondCabecera(context.getResources().getString(R.string.expInsu));
            //-----------------------------
            //Crear JSONObject con insumos unicamente...
            //-----------------------------
            JSONObject aux0,aux1;
            JSONArray presupuesto,conceptos;
            JSONObject obra = jsonObj.getJSONObject("obra");
            if(obra.has("presupuesto")) {
                presupuesto = obra.getJSONArray("presupuesto");
                // Maps each input code to an entry with cantidad, unidad, descripcion, costo and
                // codigo. The same code reached from several concepts or depths is added into one
                // entry.
                JSONObject insumos = new JSONObject();
                for(int a = 0; a < presupuesto.length(); ++a)// Partidas
                {
                    aux0 = presupuesto.getJSONObject(a);
                    conceptos = aux0.getJSONArray("conceptos");
                    for(int b = 0; b < conceptos.length(); ++b)//Campos
                    {
                        aux1 = conceptos.getJSONObject(b);
                        String IDCodigo = aux1.getString("codigo");
                        double CantidadCodigo = aux1.getDouble("cantidad");
                        JSONArray matriz = getCodigo(IDCodigo).getJSONArray("matriz");
                        for(int c = 0; c < matriz.length(); ++c){
                            JSONObject aux2 = matriz.getJSONObject(c);
                            String IDINSU = aux2.getString("codigo");
                            double val1 = aux2.getDouble("cantidad");
                            // The "/" key holds the operator. Any value other than "*" means
                            // division.
                            String mod = aux2.getString("/");
                            JSONObject aux3 = getCodigo(IDINSU);
                            String UnidadINSU = aux3.getString("unidad");
                            String DescINSU = aux3.getString("descripcion");
                            int tipoINSU = aux3.getInt("tipo");

                            //Tipo-------------------------------------------------------------------------------------------
                            double total;
                            // A JSONException at this level, such as a missing "costo", ends the
                            // method with 0. The header is already added, but no rows are.
                            try {
                                double costoINSU = aux3.getDouble("costo");
                                if (tipoINSU == 1) {
                                    if (!insumos.has(IDINSU)) {
                                        // For example, concept quantity 10 with an entry of 0.2
                                        // and "*" gives 2. Another concept of 5 with an entry of 4
                                        // and "/" gives 1.25, so the input totals 3.25.
                                        if (mod.equals("*"))
                                            total = val1 * CantidadCodigo;
                                        else
                                            total = CantidadCodigo / val1;

                                        JSONObject json = new JSONObject();
                                        json.put("cantidad", total);
                                        json.put("unidad", UnidadINSU);
                                        json.put("descripcion", DescINSU);
                                        json.put("costo", costoINSU);
                                        json.put("codigo", IDINSU);

                                        insumos.put(IDINSU, json);
                                    } else {
                                        // The object comes straight from insumos, so putting
                                        // "cantidad" updates the running total in place.
                                        JSONObject clone = insumos.getJSONObject(IDINSU);
                                        double cantidadclone = clone.getDouble("cantidad");

                                        if (mod.equals("*"))
                                            total = val1 * CantidadCodigo;
                                        else
                                            total = CantidadCodigo / val1;

                                        cantidadclone = cantidadclone + total;
                                        clone.put("cantidad", cantidadclone);

                                    }
                                } else if (tipoINSU == 4) {
                                    if (mod.equals("*"))
                                        total = val1 * CantidadCodigo;
                                    else
                                        total = CantidadCodigo / val1;

                                    // The derived quantity becomes the multiplier for the
                                    // composite's own matrix.
                                    masInsumosBasicos(insumos, IDINSU, total);
                                }

                            }catch (JSONException e){
                                e.printStackTrace();
                                return 0;
                            }
                        }
                    }
                }
                // Only reached when presupuesto exists. Otherwise the table keeps just its header,
                // and the count stays 0.
                contador = AgregarTabla(tabla,insumos);
            }
        }catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
        return contador;
    }

    /**
     * Expands a tipo 4 composite that needs valorSplit units into its matrix, adding tipo 1 inputs
     * to insumos and recursing into nested tipo 4 entries. Quantities multiply along the path: 3
     * composites with an entry of 0.5 and "*" give 1.5, and a nested entry of 2 with "*" then
     * gives 3. A JSON error is logged and skips the rest of this matrix only.
     */
    private void masInsumosBasicos(JSONObject insumos, String codigo, double valorSplit)
    {
        try {
            JSONArray matriz = getCodigo(codigo).getJSONArray("matriz");
            for(int c = 0; c < matriz.length(); ++c){
                JSONObject aux2 = matriz.getJSONObject(c);
                String IDINSU = aux2.getString("codigo");
                double val1 = aux2.getDouble("cantidad");
                String mod = aux2.getString("/");
                JSONObject aux3 = getCodigo(IDINSU);
                String UnidadINSU = aux3.getString("unidad");
                String DescINSU = aux3.getString("descripcion");
                int tipoINSU = aux3.getInt("tipo");
                double total;

                // Every code reached here must have "costo", even for tipos that are not listed,
                // or the rest of this matrix is skipped.
                double costoINSU = aux3.getDouble("costo");
                if (tipoINSU == 1) {
                    if (!insumos.has(IDINSU)) {
                        if (mod.equals("*"))
                            total = val1 * valorSplit;
                        else
                            total = valorSplit / val1;

                        JSONObject json = new JSONObject();
                        json.put("cantidad", total);
                        json.put("unidad", UnidadINSU);
                        json.put("descripcion", DescINSU);
                        json.put("costo", costoINSU);
                        json.put("codigo", IDINSU);

                        insumos.put(IDINSU, json);
                    } else {
                        JSONObject clone = insumos.getJSONObject(IDINSU);
                        double cantidadclone = clone.getDouble("cantidad");

                        if (mod.equals("*"))
                            total = val1 * valorSplit;
                        else
                            total = valorSplit / val1;

                        cantidadclone = cantidadclone + total;
                        clone.put("cantidad", cantidadclone);

                    }
                } else if (tipoINSU == 4) {
                    if (mod.equals("*"))
                        total = val1 * valorSplit;
                    else
                        total = valorSplit / val1;

                    masInsumosBasicos(insumos, IDINSU, total);
                }

            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Totals the tipo 2 inputs. Since ! applies before ==, tipoMO true keeps the codes that do not
     * start with "MO", and false keeps the codes that start with "MO". A tipo 2 code of the other
     * kind is expanded through masManoObraMO like a composite instead of being listed. The header
     * text is chosen by tipoMO.
     */
    public int getManoObra(LinearLayout activity, Boolean tipoMO){
        Tabla tabla = new Tabla((Activity)context,activity);
        int contador = 0;
        try {
            // Both header strings come from resources, and only tipoMO decides which one is used.
            tabla.agregarSecondCabecera(tipoMO? context.getResources().getString(R.string.manoobraC):context.getResources().getString(R.string.manoobra));
            JSONObject aux0,aux1;
            JSONArray presupuesto,conceptos;
            JSONObject obra = jsonObj.getJSONObject("obra");
            if(obra.has("presupuesto")) {
                presupuesto = obra.getJSONArray("presupuesto");
                JSONObject insumos = new JSONObject();
                for(int a = 0; a < presupuesto.length(); ++a)// Partidas
                {
                    aux0 = presupuesto.getJSONObject(a);
                    conceptos = aux0.getJSONArray("conceptos");
                    for(int b = 0; b < conceptos.length(); ++b)//Campos
                    {
                        aux1 = conceptos.getJSONObject(b);
                        String IDCodigo = aux1.getString("codigo");
                        double CantidadCodigo = aux1.getDouble("cantidad");
                        JSONArray matriz = getCodigo(IDCodigo).getJSONArray("matriz");
                        for(int c = 0; c < matriz.length(); ++c){
                            JSONObject aux2 = matriz.getJSONObject(c);
                            String IDINSU = aux2.getString("codigo");
                            double val1 = aux2.getDouble("cantidad");
                            String mod = aux2.getString("/");
                            JSONObject aux3 = getCodigo(IDINSU);
                            String UnidadINSU = aux3.getString("unidad");
                            String DescINSU = aux3.getString("descripcion");
                            int tipoINSU = aux3.getInt("tipo");

                            //Tipo-------------------------------------------------------------------------------------------
                            double total;
                            // There is no inner try here, so a missing "costo" on any matrix code
                            // goes to the outer handler and returns 0.
                            double costoINSU = aux3.getDouble("costo");
                            if (tipoINSU == 2) {
                                // Example: with tipoMO true, "MOA1" gives !true == true, which is
                                // false, so it is expanded, while "HE01" is listed. With tipoMO
                                // false the two cases swap.
                                if (!IDINSU.substring(0, 2).equals("MO") == tipoMO) {
                                    if (!insumos.has(IDINSU)) {
                                        if (mod.equals("*"))
                                            total = val1 * CantidadCodigo;
                                        else
                                            total = CantidadCodigo / val1;

                                        JSONObject json = new JSONObject();
                                        json.put("cantidad", total);
                                        json.put("unidad", UnidadINSU);
                                        json.put("descripcion", DescINSU);
                                        json.put("costo", costoINSU);
                                        json.put("codigo", IDINSU);

                                        insumos.put(IDINSU, json);
                                    } else {
                                        JSONObject clone = insumos.getJSONObject(IDINSU);
                                        double cantidadclone = clone.getDouble("cantidad");

                                        if (mod.equals("*"))
                                            total = val1 * CantidadCodigo;
                                        else
                                            total = CantidadCodigo / val1;

                                        cantidadclone = cantidadclone + total;
                                        clone.put("cantidad", cantidadclone);

                                    }
                                } else {
                                    // The derived quantity of a tipo 2 code of the other kind is
                                    // passed into its own matrix, so only its matching contents
                                    // reach the table.
                                    double valCantidad;
                                    if (mod.equals("*"))
                                        valCantidad = val1 * CantidadCodigo;
                                    else
                                        valCantidad = CantidadCodigo / val1;
                                    masManoObraMO(insumos, IDINSU, valCantidad, tipoMO);
                                }

                            } else if (tipoINSU == 4) {
                                double valCantidad;
                                if (mod.equals("*"))
                                    valCantidad = val1 * CantidadCodigo;
                                else
                                    valCantidad = CantidadCodigo / val1;

                                masManoObraMO(insumos, IDINSU, valCantidad, tipoMO);
                            }

                        }
                    }
                }
                // The count returned is the number of distinct codes that passed the filter.
                contador = AgregarTabla(tabla,insumos);
            }
        }catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }

        return contador;
    }

    /**
     * Adds one row per aggregated input and then a total, in the order selected by
     * MainActivity.getOrdenar(). When context is not a MainActivity, the cast failure shows "Error
     * 7001" and the default order 1 is used. It returns the number of entries, or 0 when a row
     * cannot be read.
     */
    private int AgregarTabla(Tabla tabla, JSONObject insumos){
        int contador = 0;
        try{
            int modo = 1;
            try {
                // Mode 1 lists rows in the order keys() yields them, and modes 2 to 9 sort by the
                // field and direction given in the list below.
                modo = ((MainActivity)context).getOrdenar();
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(context,"Error 7001",Toast.LENGTH_SHORT).show();
            }
            if(modo == 1){
                // Recorro JSON
                for(String key : iterate(insumos.keys())){
                    // Counted before the row is read, so a failing row is counted but the method
                    // returns 0 anyway.
                    ++contador;
                    JSONObject aux = insumos.getJSONObject(key);
                    double cantidad = aux.getDouble("cantidad");
                    String unidad = aux.getString("unidad");
                    String descripcion = aux.getString("descripcion");
                    double costo = aux.getDouble("costo");
                    // In this mode the row's code is the map key, which equals the stored "codigo"
                    // of each entry.
                    tabla.agregarFilaTabla(cantidad,unidad,descripcion,costo,key,false);
                }
            }
            else
            {
                // With a mode outside 1 to 9, filtro stays "" and tipotexto stays false. The
                // numeric comparator then fails on getDouble("") and returns 0 for every pair, so
                // the stable sort keeps the key order.
                boolean Ascendente = false, tipotexto = false;
                String filtro = "";
                //1  = total
                //2  = cantidad asc
                //3  = cantidad desc
                //4  = unidad asc
                //5  = unidad desc
                //6  = descripcion asc
                //7  = descripcion desc
                //8  = costo asc
                //9  = costo desc

                switch (modo){
                    case 2://2  = cantidad asc
                        Ascendente = true;
                        filtro = "cantidad";
                        break;
                    case 3:
                        //3  = cantidad desc
                        Ascendente = false;
                        filtro = "cantidad";
                        break;
                    case 4:
                        tipotexto = true;
                        Ascendente = true;
                        filtro = "unidad";
                        break;
                    case 5:
                        tipotexto = true;
                        Ascendente = false;
                        filtro = "unidad";
                        break;
                    case 6:
                        tipotexto = true;
                        Ascendente = true;
                        filtro = "descripcion";
                        break;
                    case 7:
                        tipotexto = true;
                        Ascendente = false;
                        filtro = "descripcion";
                        break;
                    case 8:
                        Ascendente = true;
                        filtro = "costo";
                        break;
                    case 9:
                        Ascendente = false;
                        filtro = "costo";
                        break;
                }

                List<JSONObject> insumo = new ArrayList<>();
                for(String key : iterate(insumos.keys())){
                    ++contador;

                    JSONObject aux = insumos.getJSONObject(key);
                    insumo.add(aux);
                }

                final boolean finalTipotexto = tipotexto;
                final boolean finalAscendente = Ascendente;
                final String finalFiltro = filtro;
                // Text modes compare by unit or description, and numeric modes compare by quantity
                // or cost.
                if(finalTipotexto) {
                    Collections.sort(insumo, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject a, JSONObject b) {
                            try {
                                if (finalAscendente) {
                                    // Both sides are lower-cased, so "Kg" and "kg" tie, and ties
                                    // keep their earlier order because Collections.sort is stable.
                                    return a.getString(finalFiltro).toLowerCase().compareTo(b.getString(finalFiltro).toLowerCase());
                                } else {
                                    // Descending order swaps the operands rather than negating the
                                    // result.
                                    return b.getString(finalFiltro).toLowerCase().compareTo(a.getString(finalFiltro).toLowerCase());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    });
                }
                else
                {
                    Collections.sort(insumo, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject a, JSONObject b) {
                            try {
                                if (finalAscendente) {
                                    // Double.compare orders by numeric value and also gives a
                                    // defined order for NaN.
                                    return Double.compare(a.getDouble(finalFiltro), b.getDouble(finalFiltro));
                                }
                                else {
                                    return Double.compare(b.getDouble(finalFiltro), a.getDouble(finalFiltro));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    });
                }
                JSONObject aux;
                String codigo, unidad, descripcion;
                double cantidad;
                double costo;
                // The 1-based counter is shifted back with i-1 to index the list.
                for(int i = 1; i <= insumo.size(); ++i) {

                    aux = insumo.get(i-1);
                    cantidad = aux.getDouble("cantidad");
                    unidad = aux.getString("unidad");
                    descripcion = aux.getString("descripcion");
                    costo = aux.getDouble("costo");
                    codigo = aux.getString("codigo");
                    tabla.agregarFilaTabla(cantidad, unidad, descripcion, costo, codigo, false);
                }
            }
            // The total row is appended after all rows, and it is skipped when a row fails.
            tabla.AgregarTotal();

        }catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
        return contador;
    }

    /**
     * Expands a code that needs valorSplit units for the labour report. It uses the same "MO"
     * prefix filter as getManoObra: matching tipo 2 inputs are added to insumos, and other tipo 2
     * codes and tipo 4 composites are recursed into with their derived quantity. A JSON error
     * skips the rest of this matrix only.
     */
    private void masManoObraMO(JSONObject insumos, String codigo, double valorSplit, Boolean tipoMO){
        try {
            JSONArray matriz = getCodigo(codigo).getJSONArray("matriz");
            for(int c = 0; c < matriz.length(); ++c){
                JSONObject aux2 = matriz.getJSONObject(c);
                String IDINSU = aux2.getString("codigo");
                double val1 = aux2.getDouble("cantidad");
                String mod = aux2.getString("/");
                JSONObject aux3 = getCodigo(IDINSU);
                String UnidadINSU = aux3.getString("unidad");
                String DescINSU = aux3.getString("descripcion");
                int tipoINSU = aux3.getInt("tipo");
                double total;

                double costoINSU = aux3.getDouble("costo");
                if (tipoINSU == 2) {
                    // Same test as in getManoObra, so nested levels keep the filter chosen by the
                    // caller.
                    if (!IDINSU.substring(0, 2).equals("MO") == tipoMO) {
                        if (!insumos.has(IDINSU)) {
                            if (mod.equals("*"))
                                total = val1 * valorSplit;
                            else
                                total = valorSplit / val1;

                            JSONObject json = new JSONObject();
                            json.put("cantidad", total);
                            json.put("unidad", UnidadINSU);
                            json.put("descripcion", DescINSU);
                            json.put("costo", costoINSU);
                            json.put("codigo", IDINSU);

                            insumos.put(IDINSU, json);
                        } else {
                            JSONObject clone = insumos.getJSONObject(IDINSU);
                            double cantidadclone = clone.getDouble("cantidad");

                            if (mod.equals("*"))
                                total = val1 * valorSplit;
                            else
                                total = valorSplit / val1;

                            cantidadclone = cantidadclone + total;
                            clone.put("cantidad", cantidadclone);

                        }
                    } else {
                        double valCantidad;
                        if (mod.equals("*"))
                            valCantidad = val1 * valorSplit;
                        else
                            valCantidad = valorSplit / val1;
                        masManoObraMO(insumos, IDINSU, valCantidad, tipoMO);
                    }

                } else if (tipoINSU == 4) {
                    double valCantidad;
                    if (mod.equals("*"))
                        valCantidad = val1 * valorSplit;
                    else
                        valCantidad = valorSplit / val1;

                    masManoObraMO(insumos, IDINSU, valCantidad, tipoMO);
                }

            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Totals the tipo 3 inputs across all concepts, expanding tipo 4 composites through
     * masMaquinaria. When an input's "%" flag is 1, its quantity is pinned to 1 however often it
     * occurs. It returns the number of distinct inputs, or 0 on errors or when there is no
     * presupuesto.
     */
    public int getMaquinaria(LinearLayout activity) {
        Tabla tabla = new Tabla((Activity)context,activity);
        int contador = 0;
        try {
            //-----------------------------
            //Agregar cabecera
            //-----------------------------
            tabla.agregarSecondCabecera(context.getResources().getString(R.string.maquinaria));
            //-----------------------------
            //Crear JSONObject con insumos unicamente...
            //-----------------------------
            JSONObject aux0,aux1;
            JSONArray presupuesto,conceptos;
            JSONObject obra = jsonObj.getJSONObject("obra");
            if(obra.has("presupuesto")) {
                presupuesto = obra.getJSONArray("presupuesto");
                JSONObject insumos = new JSONObject();
                for(int a = 0; a < presupuesto.length(); ++a)// Partidas
                {
                    aux0 = presupuesto.getJSONObject(a);
                    conceptos = aux0.getJSONArray("conceptos");
                    for(int b = 0; b < conceptos.length(); ++b)//Campos
                    {
                        aux1 = conceptos.getJSONObject(b);
                        String IDCodigo = aux1.getString("codigo");
                        double CantidadCodigo = aux1.getDouble("cantidad");
                        JSONArray matriz = getCodigo(IDCodigo).getJSONArray("matriz");
                        for(int c = 0; c < matriz.length(); ++c){
                            JSONObject aux2 = matriz.getJSONObject(c);
                            String IDINSU = aux2.getString("codigo");
                            double val1 = aux2.getDouble("cantidad");
                            String mod = aux2.getString("/");
                            JSONObject aux3 = getCodigo(IDINSU);
                            String UnidadINSU = aux3.getString("unidad");
                            String DescINSU = aux3.getString("descripcion");
                            int tipoINSU = aux3.getInt("tipo");

                            //Tipo-------------------------------------------------------------------------------------------
                            double total;
                            try {
                                double costoINSU = aux3.getDouble("costo");
                                // "%" is read for every matrix code, not just tipo 3, so a code
                                // without it ends the method with 0.
                                int porcentaje = aux3.getInt("%");
                                if (tipoINSU == 3) {
                                    if (!insumos.has(IDINSU)) {
                                        // For example, two concepts of 100 and 200 each using an
                                        // equipment entry of 0.05 with "*" give 5 and then 10, for
                                        // a total of 15.
                                        if (mod.equals("*"))
                                            total = val1 * CantidadCodigo;
                                        else
                                            total = CantidadCodigo / val1;

                                        // When the flag is 1, the computed product is discarded
                                        // and the quantity becomes 1.
                                        if (porcentaje == 1)
                                            total = 1;

                                        JSONObject json = new JSONObject();
                                        json.put("cantidad", total);
                                        json.put("unidad", UnidadINSU);
                                        json.put("descripcion", DescINSU);
                                        json.put("costo", costoINSU);
                                        json.put("codigo", IDINSU);

                                        insumos.put(IDINSU, json);
                                    } else {
                                        JSONObject clone = insumos.getJSONObject(IDINSU);
                                        double cantidadclone = clone.getDouble("cantidad");

                                        if (mod.equals("*"))
                                            total = val1 * CantidadCodigo;
                                        else
                                            total = CantidadCodigo / val1;

                                        // The sum is computed first, and a percentage input is
                                        // then reset to 1.
                                        cantidadclone = cantidadclone + total;

                                        // Los porcentajes siempre quedan en 1
                                        if (porcentaje == 1)
                                            cantidadclone = 1;

                                        clone.put("cantidad", cantidadclone);

                                    }
                                } else if (tipoINSU == 4) {

                                    double cantidadMaterial;
                                    if (mod.equals("*"))
                                        cantidadMaterial = val1 * CantidadCodigo;
                                    else
                                        cantidadMaterial = CantidadCodigo / val1;

                                    // The derived quantity is carried into the composite's matrix,
                                    // just as in the materials report.
                                    masMaquinaria(insumos, IDINSU, cantidadMaterial);
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
                                return 0;
                            }

                        }
                    }
                }
                contador = AgregarTabla(tabla,insumos);
            }
        }catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
        return contador;
    }

    /**
     * Recursive part of getMaquinaria for a composite needing valorSplit units. It applies the
     * same tipo 3 and "%" rules at every depth and skips the rest of a matrix on a JSON error.
     */
    private void masMaquinaria(JSONObject insumos, String codigo, double valorSplit){
        try {
            JSONArray matriz = getCodigo(codigo).getJSONArray("matriz");
            for(int c = 0; c < matriz.length(); ++c){
                JSONObject aux2 = matriz.getJSONObject(c);
                String IDINSU = aux2.getString("codigo");
                double val1 = aux2.getDouble("cantidad");
                String mod = aux2.getString("/");
                JSONObject aux3 = getCodigo(IDINSU);
                String UnidadINSU = aux3.getString("unidad");
                String DescINSU = aux3.getString("descripcion");
                int tipoINSU = aux3.getInt("tipo");
                double total;

                double costoINSU = aux3.getDouble("costo");
                // Here too "%" is required on every matrix code, or the rest of this matrix is
                // skipped.
                int porcentaje = aux3.getInt("%");
                if (tipoINSU == 3) {
                    if (!insumos.has(IDINSU)) {
                        if (mod.equals("*"))
                            total = val1 * valorSplit;
                        else
                            total = valorSplit / val1;

                        if(porcentaje == 1)
                            total = 1;

                        JSONObject json = new JSONObject();
                        json.put("cantidad", total);
                        json.put("unidad", UnidadINSU);
                        json.put("descripcion", DescINSU);
                        json.put("costo", costoINSU);
                        json.put("codigo", IDINSU);

                        insumos.put(IDINSU, json);
                    } else {
                        JSONObject clone = insumos.getJSONObject(IDINSU);
                        double cantidadclone = clone.getDouble("cantidad");

                        if (mod.equals("*"))
                            total = val1 * valorSplit;
                        else
                            total = valorSplit / val1;

                        cantidadclone = cantidadclone + total;

                        // Los porcentajes siempre quedan en 1
                        if(porcentaje == 1)
                            cantidadclone = 1;

                        clone.put("cantidad", cantidadclone);

                    }
                } else if (tipoINSU == 4) {
                    double cantidadMaterial;
                    if (mod.equals("*"))
                        cantidadMaterial = val1 * valorSplit;
                    else
                        cantidadMaterial = valorSplit / val1;

                    masMaquinaria(insumos, IDINSU, cantidadMaterial);
                }

            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    ///////////////////////////
    // Setters y getters para los costos adicionales
    ///////////////////////////
    // setSobreCosto
    public void setSobreCosto(double OfCentral, double OfCampo, double financiamiento, double utilidad, double cargosadicionales, double factorsobrecosto){
        // Replaces the whole "Sobrecosto" object with these six values and saves. Only
        // factorsobrecosto is used elsewhere in this class, as the cost multiplier in
        // getPresupuesto. The other five are stored as given.
        try {
            JSONObject obra = jsonObj.getJSONObject("obra");
            JSONObject sobrecosto = new JSONObject();
            sobrecosto.put("OfCentral",OfCentral);
            sobrecosto.put("OfCampo",OfCampo);
            sobrecosto.put("financiamiento",financiamiento);
            sobrecosto.put("utilidad",utilidad);
            sobrecosto.put("cargosadicionales",cargosadicionales);
            sobrecosto.put("factorsobrecosto",factorsobrecosto);
            obra.put("Sobrecosto",sobrecosto);
            // Logging only, with no effect on the stored data.
            Log.d("guardar","guardar");
            SaveJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /// getOfCentral
    public String getOfCentral(){
        // Returns the stored number as text, for example 12.0 as "12.0". It returns "" when
        // "obra", "Sobrecosto" or the key is missing.
        JSONObject obra;
        JSONObject sobre;
        String valor = "";
        try {
            obra = jsonObj.getJSONObject("obra");
            sobre = obra.getJSONObject("Sobrecosto");
            valor = String.valueOf(sobre.getDouble("OfCentral"));
            return valor;
        }catch (Exception e){
            e.printStackTrace();
        }
        return valor;
    }

    /// getOfCampo
    public String getOfCampo(){
        // Same pattern as getOfCentral for "OfCampo", with "" when absent.
        JSONObject obra;
        JSONObject sobre;
        String valor = "";
        try {
            obra = jsonObj.getJSONObject("obra");
            sobre = obra.getJSONObject("Sobrecosto");
            valor = String.valueOf(sobre.getDouble("OfCampo"));
            return valor;
        }catch (Exception e){
            e.printStackTrace();
        }
        return valor;
    }

    /// Financiamiento
    public String getFinanciamiento(){
        // Same pattern for "financiamiento", with "" when absent.
        JSONObject obra;
        JSONObject sobre;
        String valor = "";
        try {
            obra = jsonObj.getJSONObject("obra");
            sobre = obra.getJSONObject("Sobrecosto");
            valor = String.valueOf(sobre.getDouble("financiamiento"));
            return valor;
        }catch (Exception e){
            e.printStackTrace();
        }
        return valor;
    }

    /// Utilidad
    public String getUtilidad(){
        // Same pattern for "utilidad", with "" when absent.
        JSONObject obra;
        JSONObject sobre;
        String valor = "";
        try {
            obra = jsonObj.getJSONObject("obra");
            sobre = obra.getJSONObject("Sobrecosto");
            valor = String.valueOf(sobre.getDouble("utilidad"));
            return valor;
        }catch (Exception e){
            e.printStackTrace();
        }
        return valor;
    }

    /// Cargos adcionales
    public String getCargosAd(){
        // Same pattern for "cargosadicionales", with "" when absent.
        JSONObject obra;
        JSONObject sobre;
        String valor = "";
        try {
            obra = jsonObj.getJSONObject("obra");
            sobre = obra.getJSONObject("Sobrecosto");
            valor = String.valueOf(sobre.getDouble("cargosadicionales"));
            return valor;
        }catch (Exception e){
            e.printStackTrace();
        }
        return valor;
    }

    ///Factor de sobrecosto
    public double getFactorSobrecosto(){
        // Returns 1 when no overhead is stored, so table costs stay as in the catalogue.
        try {
            JSONObject obra = jsonObj.getJSONObject("obra");
            JSONObject sobre = obra.getJSONObject("Sobrecosto");
            return sobre.getDouble("factorsobrecosto");
        }catch (Exception ex){
            return 1;
        }
    }

    ///Devolver JSON factor de sobre costo
    public JSONObject getFactorSobreCostoJson(){
        // Returns the live "Sobrecosto" object, so changing it changes the document, or null when
        // it is missing.
        JSONObject obra,rValue = null;
        try {
            obra = jsonObj.getJSONObject("obra");
            rValue= obra.getJSONObject("Sobrecosto");
        }catch (Exception ex){
            ex.printStackTrace();
            return rValue;
        }
        return rValue;
    }

    ///-------------------------------------
    // Obtener la fecha de inicio y fin de la obra...
    ///-------------------------------------
    public Calendar getInicioObra() {
        // "inicio" holds epoch milliseconds and is converted into a Calendar in the default time
        // zone. It returns null when the value is missing or not a number.
        Calendar DateInicio;
        try {
            JSONObject aux = jsonObj.getJSONObject("obra");
            aux = aux.getJSONObject("duracion_obra");
            long timeInMillis = aux.getLong("inicio");
            DateInicio = GregorianCalendar.getInstance();
            DateInicio.setTimeInMillis(timeInMillis);
            return DateInicio;
        }catch (JSONException e){
            return null;
        }
        catch (Exception e){
        return null;
    }
    }

    /**
     * Same as getInicioObra for "terminacion".
     */
    public Calendar getTerminoObra() {
        Calendar DateFinal;
        try {
            JSONObject aux = jsonObj.getJSONObject("obra");
            aux = aux.getJSONObject("duracion_obra");
            long timeInMillis = aux.getLong("terminacion");
            DateFinal = GregorianCalendar.getInstance();
            DateFinal.setTimeInMillis(timeInMillis);
            return DateFinal;
        }catch (JSONException ex){
            return null;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Returns the live presupuesto array, including any empty groups, when at least one group has
     * concepts. It returns null when there are no groups, all groups are empty, or an error
     * occurs.
     */
    public JSONArray getPresupuestoGantt(){
        JSONArray presupuesto = null;
        JSONObject obra = null;
        JSONObject auxJson;
        JSONArray Conceptos;
        Boolean prueba = false;
        int validador;
        try {
            obra = jsonObj.getJSONObject("obra");
            if(obra.has("presupuesto")){
                presupuesto = obra.getJSONArray("presupuesto");
                for(int i = 0, t = presupuesto.length(); i < t; ++i){
                    auxJson = presupuesto.getJSONObject(i);
                    Conceptos = auxJson.getJSONArray("conceptos");
                    validador = Conceptos.length();
                    if(validador != 0) {
                        prueba = true;
                        break;
                    }
                }

                if(prueba == true) {
                    return presupuesto;
                }
                else {
                    return null;
                }
            } // Sino tiene presupuestos
            else{
                return null;
            }
        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps an iterator so it can be used in for-each. iterator() returns the same object each
     * time, so the result can be walked only once.
     */
    private <T> Iterable<T> iterate(final Iterator<T> i)     {
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return i;
            }
        };
    }

    /////////////////////////////////////////////////////////
    //  otros getters y setters
    ////////////////////////////////////////////////////////

    public String getDescripcionObra(){
        // Returns obra.descripcion, or "" when it is absent.
        String Descripcion = "";

        try {
            JSONObject aux = jsonObj.getJSONObject("obra");
            Descripcion = aux.getString("descripcion");
            return Descripcion;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  Descripcion;
    }

    /**
     * Returns the live "direccion" object, or null when it is missing.
     */
    public JSONObject getDireccionObra(){
        JSONObject aux = null;

        try {
            aux = jsonObj.getJSONObject("obra");
            aux= aux.getJSONObject("direccion");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return  aux;
    }

    /**
     * Returns obra.telefono, or "" when it is absent.
     */
    public String getTelefonoObra(){
        String Telefono = "";

        try {
            JSONObject aux = jsonObj.getJSONObject("obra");
            Telefono = aux.getString("telefono");
            return Telefono;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  Telefono;
    }

    /**
     * Returns the live "duracion_obra" object with its "inicio" and "terminacion" milliseconds, or
     * null when it is absent.
     */
    public JSONObject getDuracionObra(){
        JSONObject json = null;
        try {
            JSONObject aux = jsonObj.getJSONObject("obra");
            json = aux.getJSONObject("duracion_obra");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Changes only memory. Call SaveFile or saveJson to write it to the file.
     */
    public void setNameObra(String Name){
        try {
            JSONObject aux = jsonObj.getJSONObject("obra");
            aux.put("nombre",Name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only memory, like setNameObra.
     */
    public void setDescripcionObra(String Text){
        try {
            JSONObject aux = jsonObj.getJSONObject("obra");
            aux.put("descripcion",Text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only memory. With org.json, putting null removes the key.
     */
    public void setDireccionObra(JSONObject Text){
        try {
            JSONObject aux = jsonObj.getJSONObject("obra");
            aux.put("direccion", Text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only memory, like the other plain setters.
     */
    public void setTelefonoObra(String Text){
        try {
            JSONObject aux = jsonObj.getJSONObject("obra");
            aux.put("telefono",Text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only memory. getDatosObra and the date getters read its "inicio" and "terminacion"
     * values.
     */
    public void setDuracionObra(JSONObject Text){
        try {
            JSONObject aux = jsonObj.getJSONObject("obra");
            aux.put("duracion_obra", Text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    ///-----------------------------------------
    // Setter de fechas...
    ///-----------------------------------------

    public void setFechaRutaCritica(String NamePartida, String IDcodigo, long fechaInicio, long fechaFinal, String responsable, String notas){
        // Replaces the concept's "calendario" with the new dates. An empty responsable or notas
        // keeps the stored value, so "" cannot clear them. Only the first group with the name is
        // searched. It saves whenever that group exists, even if the code is not found, and saves
        // nothing when the group is absent.
        try {
            JSONObject auxJson;
            JSONObject aux = jsonObj.getJSONObject("obra");
            JSONArray presupuesto = aux.getJSONArray("presupuesto");
            for(int i = 0, u = presupuesto.length(); i < u; ++i){
                // aux is reused, first for the group and then for the concept, so after the inner
                // loop it no longer points to "obra".
                aux = presupuesto.getJSONObject(i);
                JSONArray conceptos = aux.getJSONArray("conceptos");
                String Partida = aux.getString("partida");

                if(Partida.equals(NamePartida)){
                    for(int b = 0, l = conceptos.length(); b < l; ++b){
                        aux = conceptos.getJSONObject(b);
                        String Codigo = aux.getString("codigo");
                        if(Codigo.equals(IDcodigo)){
                            if(aux.has("calendario")) {
                                auxJson = aux.getJSONObject("calendario");
                                if(responsable.equals("")){
                                    if(auxJson.has("responsable"))
                                        responsable = auxJson.getString("responsable");
                                }
                                if(notas.equals("")){
                                    if(auxJson.has("notas"))
                                        notas = auxJson.getString("notas");
                                }
                            }
                            JSONObject calendario = new JSONObject();
                            calendario.put("fechaInicio", fechaInicio);
                            calendario.put("fechaFinal", fechaFinal);
                            calendario.put("responsable", responsable);
                            calendario.put("notas", notas);
                            aux.put("calendario", calendario);
                            // Leaves only the concept loop. The outer break below ends the group
                            // search.
                            break;
                        }
                    }
                    SaveJson();
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the concept's live "calendario" object. It returns null when the first group with
     * that name lacks the code, the concept has no calendar, no such group exists, or an error
     * occurs.
     */
    public JSONObject getFechaRutaCritica(String NamePartida, String IDcodigo){
        JSONObject aux = null;
        try {

            aux = jsonObj.getJSONObject("obra");
            JSONArray presupuesto = aux.getJSONArray("presupuesto");
            for(int i = 0, u = presupuesto.length(); i < u; ++i){
                aux = presupuesto.getJSONObject(i);
                JSONArray conceptos = aux.getJSONArray("conceptos");
                String Partida = aux.getString("partida");

                if(Partida.equals(NamePartida)){
                    for(int b = 0, l = conceptos.length(); b < l; ++b){
                        aux = conceptos.getJSONObject(b);
                        String Codigo = aux.getString("codigo");
                        if(Codigo.equals(IDcodigo)){
                            if(aux.has("calendario")) {
                                aux = aux.getJSONObject("calendario");
                            }
                            else{
                                aux = null;
                            }
                            return aux;
                        }
                    }
                    //--------------------------
                    // Indica que no hay valores la que buscamos
                    //--------------------------
                    return null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the concept's quantity, or 0 when the group or code is missing. A stored 0 cannot be
     * told apart from a missing entry.
     */
    public double getCantidadPartidaCodigo(String NamePartida, String IDcodigo){
        JSONObject aux = null;
        try {

            aux = jsonObj.getJSONObject("obra");
            JSONArray presupuesto = aux.getJSONArray("presupuesto");
            for(int i = 0, u = presupuesto.length(); i < u; ++i){
                aux = presupuesto.getJSONObject(i);
                JSONArray conceptos = aux.getJSONArray("conceptos");
                String Partida = aux.getString("partida");

                if(Partida.equals(NamePartida)){
                    for(int b = 0, l = conceptos.length(); b < l; ++b){
                        aux = conceptos.getJSONObject(b);
                        String Codigo = aux.getString("codigo");
                        if(Codigo.equals(IDcodigo)){
                            return aux.getDouble("cantidad");
                        }
                    }
                    //--------------------------
                    // Indica que no hay valores la que buscamos
                    //--------------------------
                    return 0;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    ///---------------------
    // Setters y getters de días tachados
    ///----------------------

    // Setter de semana
    public void setSemana(boolean lunes, boolean martes, boolean miercoles, boolean jueves, boolean viernes, boolean sabado, boolean domingo){
        // Stores the seven flags, Monday to Sunday, under diasnolaborables.semana. The container
        // is created when absent, and other keys in it, such as "diasfestivos", are kept. It then
        // saves.
        try {
            JSONObject obra = jsonObj.getJSONObject("obra");
            JSONObject diaslaborables = new JSONObject();
            JSONObject auxSemana = new JSONObject();
            auxSemana.put("lunes",lunes);
            auxSemana.put("martes",martes);
            auxSemana.put("miercoles",miercoles);
            auxSemana.put("jueves",jueves);
            auxSemana.put("viernes",viernes);
            auxSemana.put("sabado",sabado);
            auxSemana.put("domingo",domingo);
            if(!obra.has("diasnolaborables")){
                diaslaborables.put("semana",auxSemana);
                obra.put("diasnolaborables",diaslaborables);
            }
            else{
                JSONObject aux;
                aux = obra.getJSONObject("diasnolaborables");
                aux.put("semana",auxSemana);
            }
            SaveJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Obtener JSON parcial de días laborales
    public JSONObject getSemanaJson(){
        // Returns the live "semana" object, or null when any level is missing.
        JSONObject aux,rValue;
        try {
            rValue = jsonObj.getJSONObject("obra");
            aux = rValue.getJSONObject("diasnolaborables");
            rValue = aux.getJSONObject("semana");
            return rValue;
        }
        catch (JSONException ex){
            return null;
        }
    }

    // Getter de semana
    public boolean[] getSemana(){
        // Index 0 is Monday and index 6 is Sunday. When no week is stored, the default is true for
        // Monday to Saturday and false for Sunday.
        try {
            JSONObject obra = jsonObj.getJSONObject("obra");
            obra = obra.getJSONObject("diasnolaborables");
            obra = obra.getJSONObject("semana");
            boolean auxValue[] = new boolean[7];
            auxValue[0] = obra.getBoolean("lunes");
            auxValue[1] = obra.getBoolean("martes");
            auxValue[2] = obra.getBoolean("miercoles");
            auxValue[3] = obra.getBoolean("jueves");
            auxValue[4] = obra.getBoolean("viernes");
            auxValue[5] = obra.getBoolean("sabado");
            auxValue[6] = obra.getBoolean("domingo");
            return auxValue;
        } catch (JSONException e) {
            return new boolean[]{true,true,true,true,true,true,false};
        }
    }

    // Limpiar días festivos.
    public void setDiaFestivoClear(){
        // Needs "diasnolaborables" to exist. Otherwise the error is logged and nothing is saved.
        try {
            JSONObject obra = jsonObj.getJSONObject("obra");
            obra = obra.getJSONObject("diasnolaborables");
            if(obra.has("diasfestivos"))
                obra.remove("diasfestivos");
            SaveJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // Setter de días festivos
    public void setDiaFestivo(String IDDate, boolean repetir, String textoEvento){
        // Holidays are keyed by IDDate, so a second call with the same date replaces the first
        // entry. It needs "diasnolaborables" to exist, or nothing is stored.
        try {
            JSONObject obra, diasfestivos, NewData;
            obra = jsonObj.getJSONObject("obra");
            obra = obra.getJSONObject("diasnolaborables");
            if(obra.has("diasfestivos")){
                diasfestivos = obra.getJSONObject("diasfestivos");
                NewData = new JSONObject();
                NewData.put("fecha", IDDate);
                NewData.put("repetir", repetir);
                NewData.put("descripcion", textoEvento);
                diasfestivos.put(IDDate,NewData);
            }
            else
            {
                NewData = new JSONObject();
                NewData.put("fecha", IDDate);
                NewData.put("repetir", repetir);
                NewData.put("descripcion", textoEvento);
                diasfestivos = new JSONObject();
                diasfestivos.put(IDDate,NewData);
                obra.put("diasfestivos",diasfestivos);
            }
            SaveJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Devolver dias festivos
    public JSONObject getDiaFestivo(){
        // Returns the live holiday map, or null when it or its container is missing.
        JSONObject diasfestivos,rValue = null;
        try {
            rValue = jsonObj.getJSONObject("obra");
            rValue = rValue.getJSONObject("diasnolaborables");
            if(rValue.has("diasfestivos"))
                diasfestivos = rValue.getJSONObject("diasfestivos");
            else
                diasfestivos = null;
            return diasfestivos;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Agregar
    public void setDiaFestivoPrimeraVez(){
        // Replaces the whole "diasnolaborables" object with {calendario: true}, dropping any
        // stored week and holidays. It must therefore run before setSemana and setDiaFestivo, or
        // their data is lost.
        try {
            JSONObject obra = jsonObj.getJSONObject("obra");
            JSONObject diasfestivos = new JSONObject();
            diasfestivos.put("calendario",true);
            obra.put("diasnolaborables",diasfestivos);
            SaveJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Getter
    public boolean getDiaFestivoPrimeraVez(){
        // False when the container or the flag is missing.
        try {
            JSONObject obra = jsonObj.getJSONObject("obra");
            obra = obra.getJSONObject("diasnolaborables");
            if(obra.has("calendario")) {
                return obra.getBoolean("calendario");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    ///------------------------------
    /// Datos generales de la obra
    ///------------------------------
    public JSONObject getDatosObra(){
        // Builds a new object for display: nombre, direccion, descripcion and telefono are copied,
        // and duracion_obra is replaced by formatted strings. It returns null when any of those
        // five keys is missing. When the dates cannot be read, inicio, terminacion and duracion
        // become "".
        JSONObject json = null,aux,aux2,Direccion;
        String Actual,Nombre,Descripcion,Inicio,Terminacion,Telefono;
        try {
            json = jsonObj.getJSONObject("obra");
            Nombre = json.getString("nombre");
            Direccion = json.getJSONObject("direccion");
            Descripcion = json.getString("descripcion");
            Telefono = json.getString("telefono");
            aux = json.getJSONObject("duracion_obra");
            Calendar DateInicio = GregorianCalendar.getInstance();
            Calendar DateFinal = GregorianCalendar.getInstance();
            Calendar DateActual = GregorianCalendar.getInstance();
            boolean OKINICIO = true;
            // Formats in the default locale and time zone, for example 5 March 2024 becomes
            // "05/03/2024".
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            Inicio = "";
            Terminacion = "";
            Actual = formatter.format(DateActual.getTime());
            try {
                DateInicio.setTimeInMillis(aux.getLong("inicio"));
                DateFinal.setTimeInMillis(aux.getLong("terminacion"));

                // Both dates are truncated to local midnight, so the time of day does not change
                // the day count.
                DateInicio.set(Calendar.HOUR_OF_DAY,0);
                DateInicio.set(Calendar.MINUTE,0);
                DateInicio.set(Calendar.SECOND,0);
                DateInicio.set(Calendar.MILLISECOND,0);

                DateFinal.set(Calendar.HOUR_OF_DAY,0);
                DateFinal.set(Calendar.MINUTE,0);
                DateFinal.set(Calendar.SECOND,0);
                DateFinal.set(Calendar.MILLISECOND,0);

                Inicio = formatter.format(DateInicio.getTime());
                Terminacion = formatter.format(DateFinal.getTime());
            }
            catch (Exception e){
                e.printStackTrace();
                OKINICIO = false;
            }

            // Creando json de "duracion_obra"
            aux2 = new JSONObject();
            aux2.put("actual",Actual);
            aux2.put("inicio",Inicio);
            aux2.put("terminacion",Terminacion);

            if(OKINICIO){
                // The count includes both ends. Start 1 March and end 10 March are 9 days apart,
                // which is shown as "10 días naturales", and equal dates give 1.
                long l = 1 + daysBetween(DateInicio,DateFinal);
                aux2.put("duracion",l + " días naturales");
            }
            else
                aux2.put("duracion","");
            // Creando el json final
            json = new JSONObject();
            json.put("nombre",Nombre);
            json.put("direccion",Direccion);
            json.put("descripcion",Descripcion);
            json.put("telefono",Telefono);
            json.put("duracion_obra",aux2);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    // Metodo para cálcular dias de un periodo...
    private static long daysBetween(Calendar startDate, Calendar endDate) {
        // The DST offset of each date is added so that a span crossing a change in clocks does not
        // lose an hour before toDays floors the result. For example, 9 days minus one hour would
        // floor to 8, and with the offset it gives 9.
        long end = endDate.getTimeInMillis() + endDate.get(Calendar.DST_OFFSET);
        long start = startDate.getTimeInMillis() + startDate.get(Calendar.DST_OFFSET);
        return TimeUnit.MILLISECONDS.toDays(end - start);
    }

    /**
     * Draws the matrix of one code into R.id.TablaConceptos, scaled by factor with the same "*"
     * and "/" rule. A percentage entry ("%" equal to 1) shows its raw matrix value instead. It
     * returns a label such as "12.50 m2:" for factor 12.5. The decimal separator follows the
     * default locale, so some locales show "12,50". On a JSON error it returns a fixed message
     * string instead of the label.
     */
    public  String GetTabla(double factor, String codigo, Activity ac){
        try {
            Tabla tabla = new Tabla(ac,(LinearLayout)ac.findViewById(R.id.TablaConceptos));
            JSONObject jsonObject = jsonObj.getJSONObject("codigos");
            JSONObject codigoM = jsonObject.getJSONObject(codigo);
            String desc = codigoM.getString("descripcion");
            String uni = codigoM.getString("unidad");
            JSONArray matriz = codigoM.getJSONArray("matriz");
            String strValor = new DecimalFormat("0.00").format(factor);
            strValor = strValor + " " + uni + ":";
            tabla.agregarCabecera(desc);
            double cantidad;
            double costo;
            String uniJson;
            for(int i = 0, l = matriz.length(); i < l; ++i){
                JSONObject DATA = matriz.getJSONObject(i);
                Double val1 = DATA.getDouble("cantidad");
                String codigoJson = DATA.getString("codigo");
                String mod = DATA.getString("/");

                if(mod.equals("*"))
                    cantidad = val1 * factor;
                else
                    cantidad = factor / val1;
                JSONObject codigoFinal = jsonObject.getJSONObject(codigoJson);
                String Descripcion = codigoFinal.getString("descripcion");
                uniJson = codigoFinal.getString("unidad");
                costo = codigoFinal.getDouble("costo");

                int porcentaje = codigoFinal.getInt("%");
                double EditeContador = cantidad;
                if(porcentaje == 1){
                    // Percentage entries show their matrix value directly instead of the scaled
                    // quantity.
                    EditeContador = val1;
                }
                tabla.agregarFilaTabla(EditeContador,uniJson,Descripcion,costo,codigoJson,false);
            }

            tabla.AgregarTotal();
            return strValor;
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        return "Reporta este error: soporte@correo.example";
    }

    /**
     * Returns the live catalogue entry, so changes made through it change the document. It returns
     * null when the code or "codigos" is missing.
     */
    public  JSONObject getCodigo(String codigo){
        try {
            JSONObject jsonObject = jsonObj.getJSONObject("codigos");
            return jsonObject.getJSONObject(codigo);
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        return null;
    }

    ///Actualiza precios básicos
    public void ActualizaPreciosBasicos(){
        // Recomputes the cost of each non-percentage code that has a matrix, changing costs in
        // place and passing over the catalogue until costs settle. Each entry's factor is its
        // "cantidad", or its reciprocal when "/" is not "*". Non-percentage children add cost
        // times factor. Percentage children add factor times valorMO, the labour (tipo 2) part of
        // the same matrix. Because costs change during a pass, later codes see updated children,
        // and nesting settles over several passes. At the end it saves and clears "actualizaBD".
        double ContadorVueltas = 0;
        boolean PreciosIguales = false;
        boolean RepetidoUnaVez = false;
        boolean Emergencia = false;
        // Starting at -1 keeps the first pass from matching unless the cost sum is exactly -1.
        double ValorAnterior = -1;
        try {
            JSONObject codigos;
            while( !(PreciosIguales||Emergencia) ){//Indica que ya no hay cambios
                codigos = jsonObj.getJSONObject("codigos");
                double valor = 0;
                for(String key : iterate(codigos.keys())) {
                    JSONObject aux = codigos.getJSONObject(key);
                    // Adds the cost as it stands before this code is recomputed. The exact double
                    // sum is what is compared between passes.
                    valor = valor + aux.getDouble("costo");
                    // Percentage codes keep their stored cost and are never recomputed.
                    if(aux.getInt("%") != 1) {
                        JSONArray matriz = aux.getJSONArray("matriz");
                        if (matriz.length() > 0) {
                            double valorMatriz = 0;
                            double costo = 0;
                            JSONObject codigoFinal;
                            Double val1;
                            String mod,IDCODIGO;

                            double valorMO=0;
                            int tipoMO = 0;

                            for(int i = 0; i < matriz.length(); ++i){
                                JSONObject auxData = matriz.getJSONObject(i);
                                val1 = auxData.getDouble("cantidad");
                                IDCODIGO = auxData.getString("codigo");
                                mod = auxData.getString("/");

                                double valCantidad = val1;

                                if(!mod.equals("*")) // Si no es la incognita
                                    valCantidad = 1 / valCantidad;

                                codigoFinal = codigos.getJSONObject(IDCODIGO);
                                costo = codigoFinal.getDouble("costo");
                                int porcentaje = codigoFinal.getInt("%");
                                tipoMO =  codigoFinal.getInt("tipo");
                                // For example, a labour child costing 100 with factor 0.5 adds 50
                                // to valorMatriz and to valorMO.
                                if (porcentaje != 1)
                                    valorMatriz = valorMatriz + (costo * valCantidad);
                                if(tipoMO == 2)
                                    valorMO = valorMO + (valCantidad * costo);

                            }
                            double valorMO2 = 0;
                            for(int i = 0; i < matriz.length(); ++i){
                                JSONObject auxData = matriz.getJSONObject(i);
                                val1 = auxData.getDouble("cantidad");
                                IDCODIGO = auxData.getString("codigo");
                                mod = auxData.getString("/");

                                double valCantidad = val1;

                                if(!mod.equals("*")) // Si no es la incognita
                                    valCantidad = 1 / valCantidad;

                                codigoFinal = codigos.getJSONObject(IDCODIGO);
                                int porcentaje = codigoFinal.getInt("%");
                                // Continuing the example, a percentage child with factor 0.03 adds
                                // 0.03 × 50 = 1.5, so the code's new cost is 51.5.
                                if (porcentaje == 1)
                                    valorMO2 = valorMO2 + (valCantidad * valorMO);
                            }
                            aux.put("costo", valorMatriz + valorMO2);

                        }
                    }
                }
                // Se detiene tras dos vueltas seguidas sin cambios en la suma de costos
                if(ValorAnterior == valor) {
                    if(RepetidoUnaVez)
                        PreciosIguales = true;
                    else
                        RepetidoUnaVez = true;
                }
                else{
                    RepetidoUnaVez = false;
                }
                ContadorVueltas++;
                // Caps the loop at 100000 passes when sums keep changing. The save below runs in
                // both stop cases.
                if(ContadorVueltas > 100000){
                    Emergencia = true;
                }
                ValorAnterior = valor;
            }
            SaveJson();
            // Clears the flag that getActualizaPreciosUpdate reports, after the prices have been
            // saved.
            setActualizaPreciosUpdate(false);
        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows the code's description, image and unit hint in the given views. It returns the first
     * "descpcorto" words of the description, each followed by a space; for example, "Muro de block
     * hueco" with 2 gives "Muro de ". On a JSON error it returns a fixed message string instead.
     */
    public String ObtenerDatosInput(String IDCodigo, TextView textView, EditText editText, ImageView imageView) {
        try {
            JSONObject jsonObject = jsonObj.getJSONObject("codigos");
            JSONObject codigoM = jsonObject.getJSONObject(IDCodigo);
            String desc = codigoM.getString("descripcion");
            String uni = codigoM.getString("unidad");
            int pos = codigoM.getInt("descpcorto");
            String uri = "@drawable/" + codigoM.getString("image");
            // Looks up the drawable by its resource name in this package. getIdentifier returns 0
            // when no drawable has that name.
            int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
            String[] dato = desc.split(" ");
            String strDataEdit = ""; // Indica la descripción corta

            for(int i = 0; i < pos; ++i)
                strDataEdit = strDataEdit + dato[i] + " ";

            textView.setText(desc);
            imageView.setImageResource(imageResource);
            // The unit goes into the hint, so the field stays empty for the user's total.
            editText.setHint("Total de: " + uni);
            return strDataEdit;
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }
        return "Reporta este error: soporte@correo.example";
    }

    //Premiun...
    public boolean getPremium(String IDCodigo, boolean IsPremium){
        // True only when the code is marked premium (1) and the user is not premium. It returns
        // false for missing codes or errors.
        try{
            int premium;
            JSONObject jsonObject = jsonObj.getJSONObject("codigos");
            JSONObject codigoM = jsonObject.getJSONObject(IDCodigo);
            premium = codigoM.getInt("premium");
            if(premium == 1){
                if(IsPremium)
                    return false;
                else
                    return true;
            }
            else {
                return false;
            }
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }
        return false;
    }

    //Lectura de Tabla singular
    public Tabla GetTablaS(String NamePartida, JSONArray array, Activity ac){
        // Builds a table for the given concept array using plain catalogue costs, with no overhead
        // factor unlike GetTablaSss. A missing code stops the rows and skips the total.
        Tabla tabla = new Tabla(ac,(LinearLayout)ac.findViewById(R.id.TablaConceptos));
        try {
            //-----------------------------
            //Agregar cabecera
            //-----------------------------
            tabla.agregarSecondCabecera(NamePartida);
            JSONObject json;
            JSONObject jsonObject = jsonObj.getJSONObject("codigos");
            for(int i = 0, l = array.length(); i < l; ++i){
                json = array.getJSONObject(i);
                String codigo = json.getString("codigo");
                double cantidad = json.getDouble("cantidad");
                JSONObject codigoM = jsonObject.getJSONObject(codigo);
                String desc = codigoM.getString("descripcion");
                tabla.agregarFilaTabla(cantidad,codigoM.getString("unidad"),desc,codigoM.getDouble("costo"),codigo,false);
            }
            tabla.AgregarTotal();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabla;
    }

    // Lectura de Tabla Singular Partidas - Tipo MaterialClik
    public int GetTipo(String IDcodigo){
        // Returns the code's "tipo", or 0 when the code or the key is missing.
        int Tipo = 0;
        try {
            JSONObject jsonObject = jsonObj.getJSONObject("codigos");
            JSONObject codigoM = jsonObject.getJSONObject(IDcodigo);
            Tipo = codigoM.getInt("tipo");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Tipo;
    }

    /**
     * Another public alias for the synchronized write.
     */
    public void SaveFile(){
        SaveJson();
    }

    // Se hace set del costo.
    public void SetPrecio(String IDCodigo, Double Costo){
        // Changes only memory, and unknown codes are ignored. Composite costs are not updated
        // until ActualizaPreciosBasicos runs, and the file is not rewritten until a save.
        try {
            JSONObject jsonObject = jsonObj.getJSONObject("codigos");
            if(jsonObject.has(IDCodigo)) {
                JSONObject codigo = jsonObject.getJSONObject(IDCodigo);
                codigo.put("costo",Costo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Precio del código
    public String GetPrecioProducto(String codigo){
        // Formats to two decimals and then turns a comma separator into a dot, so the result looks
        // like "12.50" in any locale. It returns "0.00" when the code is missing.
        try {
            JSONObject jsonObject = jsonObj.getJSONObject("codigos");
            JSONObject codigoM = jsonObject.getJSONObject(codigo);
            double Costo = codigoM.getDouble("costo");
            String costotext = new DecimalFormat("0.00").format(Costo);
            costotext = costotext.replace(",", ".");
            return costotext;
        } catch (JSONException ex) {
            ex.printStackTrace();
            return "0.00";
        }
    }

    // mirar si es tipo porcentaje
    public boolean GetTipoPorcentaje(String codigo){
        // True when the code's "%" flag is 1, and false otherwise, including when it is missing.
        int tipo;

        try {
            JSONObject jsonObject = jsonObj.getJSONObject("codigos");
            JSONObject codigoM = jsonObject.getJSONObject(codigo);
            tipo = codigoM.getInt("%");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        if(tipo == 1)
            return true;
        else
            return false;
    }

    //Actualizar precios cálculos
    public void SetInsumoAlert(String IDInsumo, String Descripcion, String Unidad, String Costo){
        // Sets the description and unit of an input, then its cost rounded to two decimals, and
        // saves. An empty cost is stored as 0.00. Text that is not a number shows the 1501 toast
        // and saves nothing, but the description and unit are already changed in memory. A missing
        // code shows the 1500 toast.
        try {
            double CostoD;
            JSONObject jsonObject = jsonObj.getJSONObject("codigos");
            JSONObject codigoM = jsonObject.getJSONObject(IDInsumo);
            codigoM.put("descripcion",Descripcion);
            codigoM.put("unidad",Unidad);

            if(Costo.equals(""))
                Costo = "0.00";

            // Rounds through DecimalFormat, turns a locale comma into a dot so parseDouble accepts
            // it, then parses; for example "12.3456" gives 12.35.
            CostoD = Double.parseDouble(new DecimalFormat("0.00").format(Double.parseDouble(Costo)).replace(",", "."));

            codigoM.put("costo",CostoD);

            SaveJson();
        }catch (NumberFormatException nferr){
            Toast.makeText(context,"Ha ocurrido un error, intentalo de nuevo... (code: 1501)",Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context,"Ha ocurrido un error, intentalo de nuevo... (code: 1500)",Toast.LENGTH_LONG).show();
        }
    }

    //Obtener datos de cálculos
    public void GetInsumoAlert(String IDInsumo, EditText txt1, EditText txt2, EditText txt3){
        // Fills two fields with the description and unit. The current cost goes into the third
        // field's hint, formatted as currency in the default locale, so the field itself stays
        // empty for input.
        try {
            JSONObject jsonObject = jsonObj.getJSONObject("codigos");
            // Se obtiene el contenido del insumo...
            JSONObject codigoM = jsonObject.getJSONObject(IDInsumo);
            String Descripcion = codigoM.getString("descripcion");
            String Unidad = codigoM.getString("unidad");
            double Costo = codigoM.getDouble("costo");
            String costoMoneda = NumberFormat.getCurrencyInstance().format(Costo);

            txt1.setText(Descripcion);
            txt2.setText(Unidad);
            txt3.setHint(costoMoneda);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Utilidad actualiza PreciosBD
    public void setActualizaPreciosUpdate(boolean b){
        // The flag sits at the top level of the document next to "obra" and "codigos" and is saved
        // at once.
        try {
            jsonObj.put("actualizaBD", b);
            SaveJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //Utilidad actualiza PreciosBD
    public boolean getActualizaPreciosUpdate(){
        // False when the flag has never been stored or cannot be read as a boolean.
        boolean resultado = false;
        try {
            if(jsonObj.has("actualizaBD"))
                resultado = jsonObj.getBoolean("actualizaBD");
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return resultado;
    }

    /**
     * Deletes catalogue codes that no concept reaches, directly or through matrices, and saves.
     * For example, with codes A, B, C and D, where one concept uses A and A's matrix lists B,
     * codes C and D are removed. It returns false and changes nothing when there is no
     * presupuesto.
     */
    public boolean LimpiaFile(){
        JSONObject JsonCodigos;
        try{
            //Obtiene todos los códigos...
            JsonCodigos = jsonObj.getJSONObject("codigos");
            JSONObject copy = new JSONObject();
            // copy serves as a set of codes still marked for deletion. Its true values are never
            // read.
            for(String key : iterate(JsonCodigos.keys()))
                copy.put(key, true);
            //--------------------------------------------------
            //Recorre los codigos de "presupuesto"
            //--------------------------------------------------
            String IDCodigo;
            JSONObject JsonObra = jsonObj.getJSONObject("obra");
            // Valida que tenga presupuesto
            if(JsonObra.has("presupuesto")) {
                JSONArray presupuesto = JsonObra.getJSONArray("presupuesto");
                for(int i = 0, t = presupuesto.length(); i < t; ++i){

                    JSONObject aux = presupuesto.getJSONObject(i);
                    JSONArray conceptos = aux.getJSONArray("conceptos");

                    for(int y = 0, tam = conceptos.length(); y < tam; ++y) {
                        JSONObject codigoB = conceptos.getJSONObject(y);
                        IDCodigo = codigoB.getString("codigo");
                        if(copy.has(IDCodigo)){
                            copy.remove(IDCodigo);
                        }
                        // Descends even when the code was already unmarked, so shared sub-matrices
                        // are walked again.
                        eliminaCodigos(copy,IDCodigo);
                    }
                }
                // Se limpian los códigos del copy en el original...
                for(String key : iterate(copy.keys())){
                    if(JsonCodigos.has(key))
                        JsonCodigos.remove(key);
                }
                SaveJson();
                return true;
            } // Sino tiene presupuestos
            else
                return false;

        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unmarks every code reachable from IDCodigo through matrices. A code missing from the
     * catalogue gives null from getCodigo, and the generic handler ends that branch.
     */
    private void eliminaCodigos(JSONObject copy, String IDCodigo){
        try {
            JSONObject findData = getCodigo(IDCodigo);
            JSONArray matriz = findData.getJSONArray("matriz");
            for(int i = 0, t = matriz.length(); i < t; ++i){
                JSONObject codigo = matriz.getJSONObject(i);
                String CodigoNew = codigo.getString("codigo");
                if(copy.has(CodigoNew))
                    copy.remove(CodigoNew);
                eliminaCodigos(copy,CodigoNew);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces the catalogue entry of every code used in the budget, and of each code its matrix
     * reaches, with a fresh copy from GetData, then saves. Unlike addCodigostoFile, existing
     * entries are overwritten. It returns true when there is no presupuesto, without saving.
     */
    public boolean actualizaCodigosBasePrincipal(getData GetData){
        try {
            JSONObject JsonObra = jsonObj.getJSONObject("obra");
            // Valida que tenga presupuesto
            if(JsonObra.has("presupuesto")) {
                JSONArray presupuesto = JsonObra.getJSONArray("presupuesto");
                for(int i = 0, t = presupuesto.length(); i < t; ++i){

                    JSONObject aux = presupuesto.getJSONObject(i);
                    JSONArray conceptos = aux.getJSONArray("conceptos");
                    String IDCodigo;
                    for(int y = 0, tam = conceptos.length(); y < tam; ++y){
                        JSONObject codigo = conceptos.getJSONObject(y);
                        IDCodigo = codigo.getString("codigo");
                        addCodigostoFile2(GetData,IDCodigo);
                    }
                }
                saveJson();
            }
            return true;
        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Copies the code from GetData by parsing its toString(), then recurses into its matrix. A
     * code GetData does not have keeps its current entry. There is no presence check, so a child
     * shared by several parents is copied each time it is reached.
     */
    private void addCodigostoFile2(getData GetData, String codigo){
        try {
            JSONObject codigos = jsonObj.getJSONObject("codigos");
            JSONObject codigoNew2 = GetData.getCodigo(codigo);
            if(codigoNew2 == null)
                return;
            JSONObject codigoNew = new JSONObject(codigoNew2.toString());
            codigos.put(codigo, codigoNew);

            JSONArray matriz = codigoNew.getJSONArray("matriz");
            for (int i = 0, l = matriz.length(); i < l; ++i) {
                JSONObject codigoHijo = matriz.getJSONObject(i);
                String codigonHIJO = codigoHijo.getString("codigo");
                addCodigostoFile2(GetData, codigonHIJO);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
