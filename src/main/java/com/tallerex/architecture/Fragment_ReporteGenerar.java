/*
 * Builds five spreadsheet reports for the current obra. For each one it turns the budget data held
 * by a getFile instance into a JSON payload, POSTs it to a server script and saves the reply as an
 * .xlsx file under the public Documents folder. Tapping a row either opens the billing screen or
 * shows an options dialog, which stores its choices in the "settup" preferences and in fields such
 * as IVAT, INDIRECTOS, ListInsumos, OrdenarPor, Color1, Color2 and typeMatriz. The downloadfile
 * task reads those fields on its background thread, picks a JSON builder by report index, streams
 * the reply to disk while driving a progress dialog, then posts a notification for the file. After
 * a success, PremiumRev may start a billing inventory query, at most once per 24 hours, and the
 * listener of that query rewrites the stored subscription flags and closes the dialog.
 */
package com.tallerex.architecture;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerex.architecture.sync.NotificationUtils;
import com.tallerex.architecture.sync.functionSync;
import com.tallerex.architecture.sync.functions;
import com.tallerex.architecture.util.IabHelper;
import com.tallerex.architecture.util.IabResult;
import com.tallerex.architecture.util.Inventory;
import com.tallerex.architecture.util.Purchase;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_ReporteGenerar extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Row titles for the adapter, in report-index order 0 to 4. The click handler in initDatos
     * relies on this order to map a tapped position to a report.
     */
    private List<String> callsList;
    private reporte_adapter callsAdapter;
    /**
     * Base server URL taken from the host activity in onViewCreated. Each dialog appends a script
     * name to it, and isOnline probes it with "ok.json" appended.
     */
    private static String urlPresupuesto;
    /**
     * Read once in onViewCreated. It decides both the " (Premium)" suffix on the row titles and
     * whether a tap opens billing or a report dialog, so a change in the stored value only shows
     * up after the view is recreated.
     */
    private boolean PremiumGlobal;
    /**
     * Billing helper created by PremiumRev. The inventory listener disposes of it and nulls it
     * after one query, and treats a null helper as a signal to do nothing.
     */
    private IabHelper mHelper;
    /**
     * Progress dialog that showDialog builds fresh for each download. onPostExecute, PremiumRev
     * and the inventory listener all dismiss this same instance, so a second download replaces the
     * reference the earlier code would close.
     */
    Dialog dialog;
    ProgressBar pb;
    TextView progressPorc, tamañodown, dialogTitle, txtMsg;
    /**
     * downloadedSize and totalSize are written on the background thread and read in
     * onProgressUpdate on the UI thread. typeMatriz selects the básicos builder: 1 gives one entry
     * per concept, and any other value gives the nested breakdown.
     */
    int downloadedSize = 0, totalSize = 0, typeMatriz;
    /**
     * Source of every obra value used by the report builders: name, dates, budget by partida, the
     * per-code catalogue, and the overhead factor.
     */
    getFile GetFile;
    /**
     * Tax rate as a percentage, for example 16 for 16 percent. Zero means no tax is applied to the
     * budget totals.
     */
    float IVAT;
    boolean IVA, FASAR, INDIRECTOS, CostoCero, DetMO, DetBasic;
    /**
     * Sort key for the supplies list. 1 sorts by concepto, 2 by cantidad, 3 by unidad and 4 by pu;
     * OrdenarJsonInsA reads it.
     */
    int OrdenarPor;
    /**
     * Which supply families the supplies report includes. Index 0 is materials, 1 is labour, 2 is
     * tools (tipo 3 with "%" equal to 1) and 3 is other tipo 3 equipment.
     */
    boolean[] ListInsumos = new boolean[4];
    /**
     * Red, green and blue of the two critical-path colours, as read from the seek bars.
     * generarJsonRutaC formats each triple as six hex digits.
     */
    int[] Color1 = new int[3], Color2 = new int[3];
    /**
     * Request code passed to requestPermissions; generarReportes receives the answer.
     */
    static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, although verificaPermisos only tests the
     * write permission to decide whether to ask.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Receives the result of the inventory query started by PremiumRev. It checks five product ids
     * read from the global preferences. A purchase counts only when it exists and its state is 0.
     * The checks run in a fixed order, so the ultra product, tested last, overrides the flags set
     * by the other four.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Returns without touching the dialog once the helper has been released.
            if (mHelper == null) return;
            // On a failed query, the premium and ultra flags are cleared and tipoSub is emptied
            // before the error toast. The helper is left in place here, because the dispose step
            // below is never reached.
            if (result.isFailure()) {
                dialog.dismiss();
                setVariablesPremium(false, false);
                functions.SetVarGlobalStr("tipoSub", "", getContext());
                Toast.makeText(getContext(), getString(R.string.errorpremium), Toast.LENGTH_LONG).show();
                return;
            }
            String ITEM_SKU = functions.LeerValorGlobalS("ITEM_SKU", "", getContext());
            String ITEM_SKU_MES = functions.LeerValorGlobalS("ITEM_SKU_MES", "", getContext());
            String ITEM_SKU_ANO2 = functions.LeerValorGlobalS("ITEM_SKU_ANO2", "", getContext());
            String ITEM_SKU_MES2 = functions.LeerValorGlobalS("ITEM_SKU_MES2", "", getContext());
            String ITEM_SKU_ULTRA = functions.LeerValorGlobalS("ITEM_SKU_ULTRA", "", getContext());
            Purchase premiumPurchase = inventory.getPurchase(ITEM_SKU);
            // getPurchase yields null when this product id has no purchase, and the null test
            // keeps that case from throwing.
            boolean premiumB = (premiumPurchase != null && premiumPurchase.getPurchaseState() == 0);
            if (premiumB) {
                setVariablesPremium(true, false);
            }
            Purchase premiumPurchaseMes = inventory.getPurchase(ITEM_SKU_MES);
            boolean premiumBMes = (premiumPurchaseMes != null && premiumPurchaseMes.getPurchaseState() == 0);
            if (premiumBMes) {
                setVariablesPremium(true, false);
            }
            Purchase premiumPurchaseAno2 = inventory.getPurchase(ITEM_SKU_ANO2);
            boolean premiumBAno2 = (premiumPurchaseAno2 != null && premiumPurchaseAno2.getPurchaseState( ) == 0);
            if (premiumBAno2) {
                setVariablesPremium(true, false);
            }
            Purchase premiumPurchaseMes2 = inventory.getPurchase(ITEM_SKU_MES2);
            boolean premiumBMes2 = (premiumPurchaseMes2 != null && premiumPurchaseMes2.getPurchaseState( ) == 0);
            if (premiumBMes2) {
                setVariablesPremium(true, false);
            }
            Purchase premiumPurchaseUltra = inventory.getPurchase(ITEM_SKU_ULTRA);
            boolean premiumBUltra = (premiumPurchaseUltra != null && premiumPurchaseUltra.getPurchaseState( ) == 0);

            // Runs after the four premium checks, so an active ultra purchase always ends with
            // both flags true, whatever the earlier calls set.
            if (premiumBUltra) {
                setVariablesPremium(true, true);
            }

            // When none of the five products is active, only tipoSub is emptied.
            // setVariablesPremium is not called on this path, so the stored premium flags keep
            // their previous values.
            if (!premiumB && !premiumBMes && !premiumBAno2 && !premiumBMes2 && !premiumBUltra) {
                functions.SetVarGlobalStr("tipoSub", "", getContext());
            }

            // The ultra write below comes after this one, so holding both kinds of purchase leaves
            // tipoSub as "ultra".
            if (premiumB || premiumBMes || premiumBAno2 || premiumBMes2){
                functions.SetVarGlobalStr("tipoSub", "premium", getContext());
            }

            if (premiumBUltra) {
                functions.SetVarGlobalStr("tipoSub", "ultra", getContext());
            }

            // The helper is used for one query only. PremiumRev builds a new one the next time it
            // is due, and a dispose failure is logged so the dialog still closes.
            try {
                if (mHelper != null) mHelper.dispose();
                mHelper = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Closes the progress dialog that onPostExecute left open because PremiumRev returned
            // true.
            dialog.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout without attaching it; the fragment manager adds the returned view to
        // the container.
        return inflater.inflate(R.layout.fragmentreportgen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.RecyclerReportes);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        // Nested scrolling is turned off so the list scrolls together with the layout that
        // contains it rather than on its own.
        recyclerView.setNestedScrollingEnabled(false);
        PremiumGlobal = functions.GetPremiumGlobal(getContext());
        initDatos();
        GetFile = new getFile(getActivity(), false);
        txtMsg = view.findViewById(R.id.nointernettext);
        // Only asks for permission; nothing here waits for the answer, so a report can be
        // requested before storage access is granted.
        verificaPermisos();
        generarReportes fra = (generarReportes) getActivity();
        urlPresupuesto = fra.getURLBase();
    }

    /**
     * SCREEN_ORIENTATION_LOCKED keeps the current orientation while this screen is open. onDestroy
     * sets SCREEN_ORIENTATION_USER.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the lock set in onResume once the fragment itself is destroyed.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private void initDatos() {
        callsList = new ArrayList<>();
        // Non-premium users are sent to the billing activity on any row. Otherwise the position
        // picks the dialog: rows 0 and 1 share opciones with their index as the report type, and
        // rows 2 to 4 each have their own dialog.
        callsAdapter = new reporte_adapter(getContext(), new listener_reporte() {
            @Override
            public void onClicRec(int position) {
                if (!PremiumGlobal) {
                    Intent intent = new Intent().setClass(getActivity(), billing.class);
                    startActivity(intent);
                } else {
                    switch (position) {
                        case 0:
                            opciones(0); //Presupuesto
                            break;
                        case 1:
                            opciones(1); //Presupuesto de mano de obra
                            break;
                        case 2:
                            opciones2(); //Listado de insumos
                            break;
                        case 3:
                            // The critical-path report needs both dates. generarJsonRutaC uses the
                            // start date as the default for concepts without a calendar, so a null
                            // start would fail there.
                            if (GetFile.getInicioObra() == null || GetFile.getTerminoObra() == null) {
                                Toast.makeText(getContext(), getString(R.string.f5), Toast.LENGTH_SHORT).show();
                            } else {
                                opciones3(); //Ruta Critica
                            }
                            break;
                        case 4:
                            opciones4(); //Basicos
                            break;
                    }
                }
            }
        });
        recyclerView.setAdapter(callsAdapter);
        // Every title gets the same suffix, so non-premium users see " (Premium)" on all five
        // rows.
        String add = "";
        if (!PremiumGlobal) add = " (Premium)";
        callsList.add(getString(R.string.excName) + add);
        callsList.add(getString(R.string.excName2) + add);
        callsList.add(getString(R.string.excName3) + add);
        callsList.add(getString(R.string.excName4) + add);
        callsList.add(getString(R.string.excName5) + add);
        callsAdapter.setCallsFeed(callsList);
        callsAdapter.notifyDataSetChanged();
    }

    private void showDialog() {
        // A new Dialog is built per download and the progress fields are rebound to its views. It
        // cannot be cancelled, so it stays up until onPostExecute or the inventory listener
        // dismisses it.
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progressdialog);
        progressPorc = dialog.findViewById(R.id.progressporcentaje);
        progressPorc.setText("");
        tamañodown = dialog.findViewById(R.id.progresskb);
        tamañodown.setText("");
        dialogTitle = dialog.findViewById(R.id.tituloprogress);
        dialogTitle.setText(getString(R.string.dialogP1));
        dialog.setCancelable(false);
        dialog.show();
        // pb is looked up after show(). onProgressUpdate later uses it to set the maximum and
        // progress, and PremiumRev switches it back to indeterminate.
        pb = dialog.findViewById(R.id.progress_bar);
    }

    /**
     * One request per execution. URL is the full script address and typePres is the report index
     * (0 budget, 1 labour budget, 2 supplies, 3 critical path, 4 básicos). Any other index falls
     * back to the full budget.
     */
    private class downloadfile extends AsyncTask<String, String, String> {
        String URL;
        int typePres;

        public downloadfile(String URL, int typePres) {
            this.URL = URL;
            this.typePres = typePres;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. It opens the progress dialog and resets
            // the shared counters so a previous download's sizes never show in this one.
            super.onPreExecute();
            showDialog();
            downloadedSize = 0;
            totalSize = 0;

        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                // isOnline blocks this background thread until its probe finishes. That takes at
                // most 10 seconds on the plain attempt, or up to 30 more when it falls back to TLS
                // 1.2.
                if (isOnline(getContext(), (urlPresupuesto + "ok.json"))) {
                    JSONObject json;
                    String name_file;
                    switch (typePres) {
                        case 0:
                            json = generarJsonPresupuesto();
                            name_file = getString(R.string.excName);
                            break;
                        case 1:
                            json = generarJsonPresupuestoMO();
                            name_file = getString(R.string.excName2);
                            break;
                        case 2:
                            json = generarJsonInsumos();
                            name_file = getString(R.string.excName3);
                            break;
                        case 3:
                            json = generarJsonRutaC();
                            name_file = getString(R.string.excName4);
                            break;
                        case 4:
                            // Only the value 1 picks the per-concept builder; 2, or anything else,
                            // gets the nested breakdown from generarJsonMatriz2.
                            if (typeMatriz == 1) json = generarJsonMatriz();
                            else json = generarJsonMatriz2();
                            name_file = getString(R.string.excName5);
                            break;
                        default:
                            json = generarJsonPresupuesto();
                            name_file = getString(R.string.excName);
                            break;
                    }
                    // A builder returns null when the budget has no partida list or a JSON key is
                    // missing. json.toString() then throws, and the outer catch turns that into
                    // "err".
                    URL url = new URL(this.URL);
                    HttpsURLConnection urlConnection2 = null;
                    HttpURLConnection urlConnection = null;
                    Boolean error_ssl = false;
                    try {
                        // setFollowRedirects is static and changes the default for every
                        // HttpURLConnection in the process, not just this one. The 90 second limit
                        // covers only connecting; no read timeout is set.
                        HttpURLConnection.setFollowRedirects(true);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setConnectTimeout(90000);
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        urlConnection.setUseCaches(false);
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        DataOutputStream outputStream2 = new DataOutputStream(urlConnection.getOutputStream());
                        // URLEncoder makes the JSON string pure ASCII, so writeBytes, which keeps
                        // the low byte of each char, loses nothing. For example "{" is sent as
                        // "%7B" and a space as "+".
                        outputStream2.writeBytes(URLEncoder.encode(json.toString(), "UTF-8"));
                        outputStream2.flush();
                        outputStream2.close();
                        urlConnection.connect();
                    } catch (SSLException e) {
                        error_ssl = true;
                        HttpsURLConnection.setFollowRedirects(true);
                        urlConnection2 = (HttpsURLConnection) url.openConnection();
                        SSLContext sc = SSLContext.getInstance("TLSv1.2");
                        sc.init(null, null, null);
                        urlConnection2.setSSLSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));
                        urlConnection2.setRequestMethod("POST");
                        urlConnection2.setConnectTimeout(90000);
                        urlConnection2.setDoInput(true);
                        urlConnection2.setDoOutput(true);
                        urlConnection2.setUseCaches(false);
                        urlConnection2.setRequestProperty("Content-Type", "application/json");
                        DataOutputStream outputStream2 = new DataOutputStream(urlConnection2.getOutputStream());
                        outputStream2.writeBytes(URLEncoder.encode(json.toString(), "UTF-8"));
                        outputStream2.flush();
                        outputStream2.close();
                        urlConnection2.connect();
                    }
                    // The folder is named after the obra with path-unsafe characters removed. The
                    // file is named after the report title, and FileOutputStream truncates an
                    // existing file of the same name, so each run replaces the previous report.
                    File folder = getFolder(GetFile.getNameObra());
                    String nameFile = name_file + ".xlsx", fullpath = "";
                    File file = new File(folder, nameFile);
                    try {
// this will be used to write the downloaded data into the file we created
                        FileOutputStream fileOutput = new FileOutputStream(file);

// this will be used in reading the data from the internet
                        InputStream inputStream = null;

// this is the total size of the file
                        if (!error_ssl) {
                            // getInputStream throws for an HTTP error status, which ends up as
                            // "err". getContentLength returns -1 when the server sends no length
                            // header.
                            inputStream = urlConnection.getInputStream();
                            totalSize = urlConnection.getContentLength();
                        } else {
                            inputStream = urlConnection2.getInputStream();
                            totalSize = urlConnection2.getContentLength();
                        }

                        // "0" sets the bar maximum, "2" is sent after every chunk and "1" once at
                        // the end. onProgressUpdate handles all three on the UI thread.
                        publishProgress("0");
// create a buffer...
                        byte[] buffer = new byte[1024];
                        int bufferLength = 0; // used to store a temporary size of the buffer
                        // read returns -1 at end of stream, and a 1024-byte buffer means at most 1
                        // KB is copied per progress update.
                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                            fileOutput.write(buffer, 0, bufferLength);
                            downloadedSize += bufferLength;
                            // update the progressbar //
                            publishProgress("2");
                        }
                        // close the output stream when complete //
                        fileOutput.close();
                        publishProgress("1");
                        fullpath = file.getAbsolutePath();
                        return fullpath;
                    } catch (final MalformedURLException e) {
                        e.printStackTrace();
                        return "err";
                    } catch (final IOException e) {
                        e.printStackTrace();
                        return "err";
                    } catch (final Exception e) {
                        e.printStackTrace();
                        return "err";
                    }
                } else {
                    // The probe failed, so no payload is built and nothing is sent.
                    return "no_internet";
                }
            } catch (final MalformedURLException e) {
                e.printStackTrace();
                return "err";
            } catch (final IOException e) {
                e.printStackTrace();
                return "err";
            } catch (final Exception e) {
                e.printStackTrace();
                return "err";
            }
        }

        @Override
        protected void onPostExecute(String url) {
            // Each failure path dismisses the dialog itself. The success path dismisses it only
            // when PremiumRev returns false, leaving it up for the inventory listener otherwise.
            if (url.equals("err")) {
                dialog.dismiss();
                Toast.makeText(getContext(), getString(R.string.reporGen3), Toast.LENGTH_SHORT).show();
            } else if (url.equals("no_internet")) {
                dialog.dismiss();
                no_internet();
            } else {
                // Hides the banner that a previous no-internet answer may have revealed.
                if (txtMsg.isShown()) txtMsg.setVisibility(View.GONE);
                Toast.makeText(getContext(), getString(R.string.reporGen), Toast.LENGTH_SHORT).show();
                notificacion(url);
                // PremiumRev returns false when a check ran within the last 24 hours or could not
                // start. In that case the dialog closes here and the host activity's appContarVal
                // is called.
                if (!PremiumRev()) {
                    dialog.dismiss();
                    generarReportes fra = (generarReportes) getActivity();
                    fra.appContarVal();
                }
                // A non-null "vig" entry in the "VarGlobal" preferences also starts
                // functions.verificaPremium, independently of PremiumRev.
                if (getVarStr("vig") != null) {
                    new functions.verificaPremium(getContext()).execute();
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            switch (progress[0]) {
                case "0":
                    pb.setMax(totalSize);
                    pb.setIndeterminate(false);
                    break;
                case "1":
                case "2":
                    pb.setProgress(downloadedSize);
                    float per = ((float) downloadedSize / totalSize) * 100;
                    tamañodown.setText(downloadedSize / 1024 + " KB / " + totalSize / 1024 + " KB");
                    progressPorc.setText((int) per + "%");
                    break;
            }
        }

        /**
         * Appends to matrizG every non-MO tipo 2 and every tipo 4 component of cod, then recurses
         * into each new one. Quantities scale by cantidadC: "*" multiplies and any other flag
         * divides, so 0.5 "*" under 10 gives 5 and 4 "/" under 10 gives 2.5. A code already
         * present is skipped with its subtree, so its first quantity is kept, each code is
         * expanded at most once, and a cycle between such codes cannot recurse forever.
         */
        private void masBasicos(JSONArray matrizG, String cod, double cantidadC) {
            try {
                JSONObject dato = GetFile.getCodigo(cod);
                JSONArray matriz = dato.getJSONArray("matriz");
                for (int j = 0; j < matriz.length(); j++) {
                    JSONObject zz = matriz.getJSONObject(j);
                    String codigoM = zz.getString("codigo");
                    double cantidad = zz.getDouble("cantidad");
                    String unitario = zz.getString("/");
                    JSONObject dato2 = GetFile.getCodigo(codigoM);
                    int tipo = dato2.getInt("tipo");
                    // Codes must have at least two characters. A shorter one throws
                    // StringIndexOutOfBoundsException, which the JSONException catch here does not
                    // handle, so it reaches doInBackground and becomes "err".
                    String codgSt = codigoM.substring(0, 2);
                    if ((tipo == 2 && !codgSt.equals("MO")) || tipo == 4) {
                        double result = 0;
                        if (unitario.equals("*")) {
                            result = cantidad * cantidadC;
                        } else {
                            result = cantidadC / cantidad;
                        }
                        boolean existe = false;
                        for (int i = 0; i < matrizG.length(); i++) {
                            JSONObject obj = matrizG.getJSONObject(i);
                            String idObj = obj.getString("codigo");
                            if (idObj.equals(codigoM)) {
                                existe = true;
                                break;
                            }
                        }
                        if (!existe) {
                            String descripcion = dato2.getString("descripcion");
                            String unidad = dato2.getString("unidad");
                            double costo = dato2.getDouble("costo");
                            JSONObject obMatrizB = new JSONObject();
                            obMatrizB.put("codigo", codigoM);
                            obMatrizB.put("concepto", descripcion);
                            obMatrizB.put("unidad", unidad);
                            obMatrizB.put("cantidad", result);
                            obMatrizB.put("pu", costo);
                            JSONArray matriz2 = dato2.getJSONArray("matriz");
                            // Only entries with their own composition get the materials, labour,
                            // equipment and básicos breakdown attached.
                            if (matriz2.length() != 0) { // es concepto
                                getmatrizXConcep(matriz2, obMatrizB);
                            }
                            matrizG.put(obMatrizB);
                            // The recursion uses this entry's scaled quantity, so nested
                            // components are sized for the total, not per unit.
                            masBasicos(matrizG, codigoM, result);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Báscos report in nested form. For every concept in every partida, it lists the concept's
         * direct non-MO labour and tipo 4 components, with the quantity scaled by the concept's
         * quantity. masBasicos then adds their nested components. Entries are deduplicated by code
         * across the whole obra, keeping the first quantity met, and concepts themselves are not
         * listed.
         */
        private JSONObject generarJsonMatriz2() {
            try {
                JSONObject obTO = GetFile.getDatosObra();
                JSONArray presupuestoG = GetFile.getPresupuestoGantt();
                JSONArray matrizG = new JSONArray();
                if (presupuestoG != null) {
                    for (int j = 0; j < presupuestoG.length(); j++) {
                        JSONObject zz = presupuestoG.getJSONObject(j);
                        JSONArray conceptos = zz.getJSONArray("conceptos");
                        if (conceptos.length() != 0) {
                            for (int i = 0; i < conceptos.length(); i++) {
                                JSONObject percond = conceptos.getJSONObject(i);
                                String cod = percond.getString("codigo");
                                double cantidadC = percond.getDouble("cantidad");
                                JSONObject dato = GetFile.getCodigo(cod);
                                JSONArray matriz = dato.getJSONArray("matriz");
                                for (int j2 = 0; j2 < matriz.length(); j2++) {
                                    JSONObject zz2 = matriz.getJSONObject(j2);
                                    String codigoM = zz2.getString("codigo");
                                    // Same scaling rule as in masBasicos: "*" gives per-unit times
                                    // concept quantity, and any other flag gives concept quantity
                                    // divided by the stored value.
                                    double cantidad = zz2.getString("/").equals("*") ? zz2.getDouble("cantidad") * cantidadC : cantidadC / zz2.getDouble("cantidad");
                                    JSONObject dato2 = GetFile.getCodigo(codigoM);
                                    int tipo = dato2.getInt("tipo");
                                    String codgSt = codigoM.substring(0, 2);
                                    if ((tipo == 2 && !codgSt.equals("MO")) || tipo == 4) {
                                        double result = cantidad;
                                        boolean existe = false;
                                        for (int x = 0; x < matrizG.length(); x++) {
                                            JSONObject obj = matrizG.getJSONObject(x);
                                            String idObj = obj.getString("codigo");
                                            if (idObj.equals(codigoM)) {
                                                existe = true;
                                                break;
                                            }
                                        }
                                        if (!existe) {
                                            String descripcion = dato2.getString("descripcion");
                                            String unidad = dato2.getString("unidad");
                                            double costo = dato2.getDouble("costo");
                                            JSONObject obMatrizB = new JSONObject();
                                            obMatrizB.put("codigo", codigoM);
                                            obMatrizB.put("concepto", descripcion);
                                            obMatrizB.put("unidad", unidad);
                                            obMatrizB.put("cantidad", result);
                                            obMatrizB.put("pu", costo);
                                            JSONArray matriz2 = dato2.getJSONArray("matriz");
                                            if (matriz2.length() != 0) { // es concepto
                                                getmatrizXConcep(matriz2, obMatrizB);
                                            }
                                            matrizG.put(obMatrizB);
                                            masBasicos(matrizG, codigoM, result);
                                        }
                                    }
                                }
                            }
                        }
                        // Re-puts the same array on each partida, so the object ends up holding
                        // the fully built list. With an empty budget the key is never set.
                        obTO.put("matriz", matrizG);
                    }
                    return obTO;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            // Reached only when getPresupuestoGantt returns null.
            return null;
        }

        /**
         * Splits one composition into four arrays by the component's tipo: 1 materials, 2 labour,
         * 3 equipment and 4 básicos. Any other tipo is dropped. Quantities are the raw per-unit
         * values with their "*" or "/" flag, unscaled. The four keys are written only after the
         * loop, so a JSON error partway leaves obConcep without any of them.
         */
        private void getmatrizXConcep(JSONArray matriz, JSONObject obConcep) {
            try {
                JSONArray materiales = new JSONArray();
                JSONArray manoObra = new JSONArray();
                JSONArray equipoH = new JSONArray();
                JSONArray basicos = new JSONArray();
                for (int j = 0; j < matriz.length(); j++) {
                    JSONObject zz = matriz.getJSONObject(j);
                    String cod = zz.getString("codigo");
                    double cantidad = zz.getDouble("cantidad");
                    String unitario = zz.getString("/");
                    JSONObject dato = GetFile.getCodigo(cod);
                    String descripcion = dato.getString("descripcion");
                    String unidad = dato.getString("unidad");
                    double costo = dato.getDouble("costo");
                    int tipo = dato.getInt("tipo");
                    int porc = dato.getInt("%");
                    JSONArray matriz2 = dato.getJSONArray("matriz");
                    JSONObject pp1 = new JSONObject();
                    pp1.put("codigo", cod);
                    pp1.put("concepto", descripcion);
                    pp1.put("unidad", unidad);
                    pp1.put("cantidad", cantidad);
                    pp1.put("pu", costo);
                    pp1.put("/", unitario);
                    pp1.put("%", porc);
                    switch (tipo) {
                        case 1:
                            materiales.put(pp1);
                            break;
                        case 2:
                            // DetMO and DetBasic, set in opciones4, add the component's own
                            // composition one level deep; deeper levels are not expanded.
                            if (DetMO) pp1.put("matriz", getDetallesMaBasic(matriz2));
                            manoObra.put(pp1);
                            break;
                        case 3:
                            equipoH.put(pp1);
                            break;
                        case 4:
                            if (DetBasic) pp1.put("matriz", getDetallesMaBasic(matriz2));
                            basicos.put(pp1);
                            break;
                    }
                }
                obConcep.put("materiales", materiales);
                obConcep.put("manoobra", manoObra);
                obConcep.put("equipoH", equipoH);
                obConcep.put("basicos", basicos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Flat copy of one composition, with catalogue description, unit, cost, tipo flag and
         * percentage. It has no recursion. On a JSON error it returns null, and org.json's put
         * removes the key for a null value, so the caller's entry simply lacks "matriz".
         */
        private JSONArray getDetallesMaBasic(JSONArray matriz) {
            try {
                JSONArray allmatriz = new JSONArray();
                for (int j = 0; j < matriz.length(); j++) {
                    JSONObject zz = matriz.getJSONObject(j);
                    String cod = zz.getString("codigo");
                    double cantidad = zz.getDouble("cantidad");
                    String unitario = zz.getString("/");
                    JSONObject dato = GetFile.getCodigo(cod);
                    String descripcion = dato.getString("descripcion");
                    String unidad = dato.getString("unidad");
                    double costo = dato.getDouble("costo");
                    int tipo = dato.getInt("tipo");
                    int porc = dato.getInt("%");
                    JSONObject pp1 = new JSONObject();
                    pp1.put("codigo", cod);
                    pp1.put("concepto", descripcion);
                    pp1.put("unidad", unidad);
                    pp1.put("cantidad", cantidad);
                    pp1.put("pu", costo);
                    pp1.put("/", unitario);
                    pp1.put("%", porc);
                    allmatriz.put(pp1);
                }
                return allmatriz;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Báscos report in flat form. It has one entry per concept with its quantity, catalogue
         * cost and breakdown. A concept that appears in several partidas is listed once per
         * occurrence, not merged.
         */
        private JSONObject generarJsonMatriz() {
            try {
                JSONObject obTO = GetFile.getDatosObra();
                JSONArray presupuestoG = GetFile.getPresupuestoGantt();
                JSONArray matrizG = new JSONArray();
                if (presupuestoG != null) {
                    for (int j = 0; j < presupuestoG.length(); j++) {
                        JSONObject zz = presupuestoG.getJSONObject(j);
                        JSONArray conceptos = zz.getJSONArray("conceptos");
                        if (conceptos.length() != 0) {
                            for (int i = 0; i < conceptos.length(); i++) {
                                JSONObject percond = conceptos.getJSONObject(i);
                                String cod = percond.getString("codigo");
                                double cantidad = percond.getDouble("cantidad");
                                JSONObject dato = GetFile.getCodigo(cod);
                                String descripcion = dato.getString("descripcion");
                                String unidad = dato.getString("unidad");
                                double costo = dato.getDouble("costo");
                                JSONObject obMatrizB = new JSONObject();
                                obMatrizB.put("codigo", cod);
                                obMatrizB.put("concepto", descripcion);
                                obMatrizB.put("unidad", unidad);
                                obMatrizB.put("cantidad", cantidad);
                                obMatrizB.put("pu", costo);
                                JSONArray matriz2 = dato.getJSONArray("matriz");
                                if (matriz2.length() != 0) { // es concepto
                                    getmatrizXConcep(matriz2, obMatrizB);
                                }
                                matrizG.put(obMatrizB);
                            }
                        }
                        obTO.put("matriz", matrizG);
                    }
                    // The overhead breakdown is sent only when the factor is not 1 and GetFile
                    // supplies its JSON.
                    if (GetFile.getFactorSobrecosto() != 1 && GetFile.getFactorSobreCostoJson() != null) {
                        obTO.put("sobrecosto", GetFile.getFactorSobreCostoJson());
                    }
                    return obTO;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        /**
         * Critical-path payload. Concepts are grouped under their partida name, each with its
         * start and end in epoch milliseconds. A concept without a "calendario" gets zero duration
         * at the obra start date. Partidas with no concepts are left out. A repeated partida name
         * replaces the earlier group, because JSONObject.put overwrites.
         */
        private JSONObject generarJsonRutaC() {
            try {
                JSONObject obTO = GetFile.getDatosObra();
                JSONArray presupuestoG = GetFile.getPresupuestoGantt();
                JSONObject presupuesto = new JSONObject();
                // The click handler for row 3 checks that this date is non-null before the dialog
                // opens.
                long fechaActualI = GetFile.getInicioObra().getTimeInMillis();
                if (presupuestoG != null) {
                    for (int j = 0; j < presupuestoG.length(); j++) {
                        JSONObject zz = presupuestoG.getJSONObject(j);
                        JSONArray conceptos = zz.getJSONArray("conceptos");
                        String partida = zz.getString("partida");
                        if (conceptos.length() != 0) {
                            JSONArray obCondicionados = new JSONArray();
                            for (int i = 0; i < conceptos.length(); i++) {
                                JSONObject percond = conceptos.getJSONObject(i);
                                String claveConcepto = percond.getString("codigo");
                                double cantidadConcepto = percond.getDouble("cantidad");
                                long fechaInicio = fechaActualI;
                                long fechaFinal = fechaInicio;
                                if (percond.has("calendario")) {
                                    JSONObject calenC = percond.getJSONObject("calendario");
                                    fechaInicio = calenC.getLong("fechaInicio");
                                    fechaFinal = calenC.getLong("fechaFinal");
                                }
                                JSONObject dato = GetFile.getCodigo(claveConcepto);
                                String descripcion = dato.getString("descripcion");
                                String unidad = dato.getString("unidad");
                                JSONObject obMatrizB = new JSONObject();
                                obMatrizB.put("concepto", descripcion);
                                obMatrizB.put("unidad", unidad);
                                obMatrizB.put("cantidad", cantidadConcepto);
                                obMatrizB.put("inicio", fechaInicio);
                                obMatrizB.put("fin", fechaFinal);
                                obCondicionados.put(obMatrizB);
                            }
                            presupuesto.put(partida, obCondicionados);
                        }
                        obTO.put("presupuesto", presupuesto);
                    }
                    obTO.put("diasFestivos", GetFile.getDiaFestivo());
                    obTO.put("semana", GetFile.getSemanaJson());
                    // Each channel becomes two lowercase hex digits. For example, the default 140,
                    // 195, 74 becomes "8cc34a". Values above 255 would give more digits.
                    String hex1 = String.format("%02x%02x%02x", Color1[0], Color1[1], Color1[2]); //RGB to HEX
                    String hex2 = String.format("%02x%02x%02x", Color2[0], Color2[1], Color2[2]); //RGB to HEX
                    obTO.put("color1", hex1);
                    obTO.put("color2", hex2);
                    return obTO;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        /**
         * Converts the code-keyed map into an array sorted by OrdenarPor. Text keys compare
         * case-insensitively, and numbers compare ascending with Double.compare. For any other
         * OrdenarPor the key is empty, every lookup throws and is caught, and each comparison
         * returns 0. Collections.sort is stable, so the map's key order is kept.
         */
        private JSONArray OrdenarJsonInsA(JSONObject obtotal) {
            try {
                JSONArray listInsumos = new JSONArray();
                String SortTipo = "String", SortStrD = "";
                switch (OrdenarPor) {
                    case 1:
                        SortStrD = "concepto";
                        break;
                    case 2:
                        SortStrD = "cantidad";
                        SortTipo = "Double";
                        break;
                    case 3:
                        SortStrD = "unidad";
                        break;
                    case 4:
                        SortStrD = "pu";
                        SortTipo = "Double";
                        break;
                }
                final String SortStr = SortStrD;
                ArrayList<JSONObject> jsonValues = new ArrayList<JSONObject>();
                for (String key : iterate(obtotal.keys())) {
                    JSONObject obj = obtotal.getJSONObject(key);
                    jsonValues.add(obj);
                }
                if (SortTipo.equals("Double")) {
                    Collections.sort(jsonValues, new Comparator<JSONObject>() {
                        public int compare(JSONObject a, JSONObject b) {
                            int result = 0;
                            try {
                                double valA = a.getDouble(SortStr);
                                double valB = b.getDouble(SortStr);
                                result = Double.compare(valA, valB);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return result;
                        }
                    });
                } else {
                    Collections.sort(jsonValues, new Comparator<JSONObject>() {
                        public int compare(JSONObject a, JSONObject b) {
                            String valA;
                            String valB;
                            int result = 0;
                            try {
                                valA = a.getString(SortStr).toLowerCase();
                                valB = b.getString(SortStr).toLowerCase();
                                result = valA.compareTo(valB);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return result;
                        }
                    });
                }
                // Copies the five fields into fresh objects, so the array does not share instances
                // with the map.
                for (int j = 1; j <= jsonValues.size(); j++) {
                    JSONObject obInsuJ = jsonValues.get(j - 1);
                    JSONObject objIns = new JSONObject();
                    objIns.put("cantidad", obInsuJ.getDouble("cantidad"));
                    objIns.put("unidad", obInsuJ.getString("unidad"));
                    objIns.put("concepto", obInsuJ.getString("concepto"));
                    objIns.put("pu", obInsuJ.getDouble("pu"));
                    objIns.put("codigo", obInsuJ.getString("codigo"));
                    listInsumos.put(objIns);
                }
                return listInsumos;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Supplies payload. masInsumos merges every concept's components into one map keyed by
         * code, summing quantities across concepts and partidas. The result is then sorted, and
         * the costoCero choice is passed through for the server.
         */
        private JSONObject generarJsonInsumos() {
            try {
                JSONObject obTO = GetFile.getDatosObra();
                JSONArray presupuestoG = GetFile.getPresupuestoGantt();
                JSONObject InsumosT = new JSONObject();
                if (presupuestoG != null) {
                    for (int j = 0; j < presupuestoG.length(); j++) {
                        JSONObject zz = presupuestoG.getJSONObject(j);
                        JSONArray conceptos = zz.getJSONArray("conceptos");
                        if (conceptos.length() != 0) {
                            for (int i = 0; i < conceptos.length(); i++) {
                                JSONObject percond = conceptos.getJSONObject(i);
                                String cod = percond.getString("codigo");
                                double cantidad = percond.getDouble("cantidad");
                                masInsumos(InsumosT, cod, cantidad);
                            }
                        }
                    }
                    // Sorting happens once after all partidas are merged, so the order covers the
                    // whole obra.
                    obTO.put("insumos", OrdenarJsonInsA(InsumosT));
                    obTO.put("costoCero", CostoCero);
                    return obTO;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        /**
         * Adds cod's supplies, scaled by cantidadC, into obtotal keyed by code. Tipo 1 is summed
         * when ListInsumos[0] is set. Tipo 2 needs ListInsumos[1]: "MO" codes are summed and other
         * codes are expanded recursively. Tipo 3 needs ListInsumos[2] when its "%" is 1 (tools) and
         * ListInsumos[3] otherwise (machinery). Tipo 4 is always expanded whatever the flags.
         */
        private void masInsumos(JSONObject obtotal, String cod, double cantidadC) {
            try {
                JSONObject dato = GetFile.getCodigo(cod);
                JSONArray matriz = dato.getJSONArray("matriz");
                for (int j = 0; j < matriz.length(); j++) {
                    JSONObject zz = matriz.getJSONObject(j);
                    String codigoM = zz.getString("codigo");
                    double cantidad = zz.getDouble("cantidad");
                    String unitario = zz.getString("/");
                    JSONObject dato2 = GetFile.getCodigo(codigoM);
                    String unidad = dato2.getString("unidad");
                    String descripcion = dato2.getString("descripcion");
                    int tipo = dato2.getInt("tipo");
                    double costo = dato2.getDouble("costo");
                    if (tipo == 1) { // es material
                        if (ListInsumos[0]) {
                            if (obtotal.has(codigoM)) {
                                JSONObject obInsuJ = obtotal.getJSONObject(codigoM);
                                double result = 0;
                                // Sums into the existing entry. For example, a material at 0.5 "*"
                                // in concepts of quantity 10 and 4 ends with 5 + 2 = 7.
                                if (unitario.equals("*")) {
                                    result = cantidad * cantidadC;
                                } else {
                                    result = cantidadC / cantidad;
                                }
                                obInsuJ.put("cantidad", obInsuJ.getDouble("cantidad") + result);
                            } else {
                                double result = cantidad;
                                if (unitario.equals("*")) {
                                    result = cantidad * cantidadC;
                                } else {
                                    result = cantidadC / cantidad;
                                }
                                JSONObject objIns = new JSONObject();
                                objIns.put("cantidad", result);
                                objIns.put("unidad", unidad);
                                objIns.put("concepto", descripcion);
                                objIns.put("pu", costo);
                                objIns.put("codigo", codigoM);
                                obtotal.put(codigoM, objIns);
                            }
                        }
                    } else if (tipo == 2) { // es mano de obra
                        if (ListInsumos[1]) {
                            // Only codes starting with "MO" are listed as labour. Any other tipo 2
                            // code is treated as a crew or composite and expanded into its own
                            // components with the scaled quantity.
                            String codgSt = codigoM.substring(0, 2);
                            if (codgSt.equals("MO")) {
                                if (obtotal.has(codigoM)) {
                                    JSONObject obInsuJ = obtotal.getJSONObject(codigoM);
                                    double result = 0;
                                    if (unitario.equals("*")) {
                                        result = cantidad * cantidadC;
                                    } else {
                                        result = cantidadC / cantidad;
                                    }
                                    obInsuJ.put("cantidad", obInsuJ.getDouble("cantidad") + result);
                                } else {
                                    double result = cantidad;
                                    if (unitario.equals("*")) {
                                        result = cantidad * cantidadC;
                                    } else {
                                        result = cantidadC / cantidad;
                                    }
                                    JSONObject objIns = new JSONObject();
                                    objIns.put("cantidad", result);
                                    objIns.put("unidad", unidad);
                                    objIns.put("concepto", descripcion);
                                    objIns.put("pu", costo);
                                    objIns.put("codigo", codigoM);
                                    obtotal.put(codigoM, objIns);
                                }
                            } else {
                                double result = cantidad;
                                if (unitario.equals("*")) {
                                    result = cantidad * cantidadC;
                                } else {
                                    result = cantidadC / cantidad;
                                }
                                masInsumos(obtotal, codigoM, result);
                            }
                        }
                    } else if (tipo == 3) { // es equipo
                        int porc = dato2.getInt("%");
                        // "%" equal to 1 routes to the tools flag, and any other value to the
                        // equipment flag.
                        if (ListInsumos[porc == 1 ? 2 : 3]) {
                            if (obtotal.has(codigoM)) {
                                JSONObject obInsuJ = obtotal.getJSONObject(codigoM);
                                double result = 0;
                                if (unitario.equals("*")) {
                                    result = cantidad * cantidadC;
                                } else {
                                    result = cantidadC / cantidad;
                                }
                                // A tool keeps the quantity 1 set when it was first added, however
                                // many concepts use it. Only other equipment accumulates; for
                                // example, 0.2 "*" under 10 and then under 15 gives 2 + 3 = 5.
                                double resT = obInsuJ.getDouble("cantidad") + result;
                                if (porc != 1) {
                                    obInsuJ.put("cantidad", resT);
                                }
                            } else {
                                double result = cantidad;
                                if (unitario.equals("*")) {
                                    result = cantidad * cantidadC;
                                } else {
                                    result = cantidadC / cantidad;
                                }
                                // Tools are listed as one unit, so the scaled quantity computed
                                // above is discarded for them.
                                if (porc == 1) result = 1;
                                JSONObject objIns = new JSONObject();
                                objIns.put("cantidad", result);
                                objIns.put("unidad", unidad);
                                objIns.put("concepto", descripcion);
                                objIns.put("pu", costo);
                                objIns.put("codigo", codigoM);
                                obtotal.put(codigoM, objIns);
                            }
                        }
                    } else if (tipo == 4) { // es basicos
                        // Tipo 4 entries are never listed themselves; only the supplies reached
                        // through them are counted, scaled by this quantity.
                        double result = 0;
                        if (unitario.equals("*")) {
                            result = cantidad * cantidadC;
                        } else {
                            result = cantidadC / cantidad;
                        }
                        masInsumos(obtotal, codigoM, result);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Labour-only budget. Each concept's unit price is the labour cost from CostoManoObra for
         * one unit, multiplied by the overhead factor when INDIRECTOS is set. For example, a price
         * of 120 with factor 1.2 gives 144, and 3 units add 432 to the total. The total is then
         * raised by the tax rate.
         */
        private JSONObject generarJsonPresupuestoMO() {
            try {
                JSONObject obTO = GetFile.getDatosObra();
                JSONArray presupuestoG = GetFile.getPresupuestoGantt();
                JSONObject presupuesto = new JSONObject();
                double factSC = GetFile.getFactorSobrecosto();
                if (presupuestoG != null) {
                    double total = 0;
                    for (int j = 0; j < presupuestoG.length(); j++) {
                        JSONObject zz = presupuestoG.getJSONObject(j);
                        JSONArray conceptos = zz.getJSONArray("conceptos");
                        String partida = zz.getString("partida");
                        if (conceptos.length() != 0) {
                            JSONArray obCondicionados = new JSONArray();
                            for (int i = 0; i < conceptos.length(); i++) {
                                JSONObject percond = conceptos.getJSONObject(i);
                                String cod = percond.getString("codigo");
                                double cantidad = percond.getDouble("cantidad");
                                JSONObject dato = GetFile.getCodigo(cod);
                                String descripcion = dato.getString("descripcion");
                                String unidad = dato.getString("unidad");
                                // Computed for one unit so the price matches the per-unit "pu" of
                                // the full budget; the concept quantity is applied below.
                                double costo = CostoManoObra(cod, 1);
                                if (INDIRECTOS) costo = costo * factSC;
                                JSONObject obMatrizB = new JSONObject();
                                obMatrizB.put("concepto", descripcion);
                                obMatrizB.put("unidad", unidad);
                                obMatrizB.put("cantidad", cantidad);
                                obMatrizB.put("pu", costo);
                                costo = costo * cantidad;
                                total = total + costo;
                                obCondicionados.put(obMatrizB);
                            }
                            presupuesto.put(partida, obCondicionados);
                        }
                        obTO.put("presupuesto", presupuesto);
                    }

                    if (IVAT != 0) {
                        // The rate is a percentage. 16 gives a multiplier of about 1.16, so a
                        // total of 432 becomes about 501.12. The factor is a float, so the product
                        // carries float rounding.
                        float IVAX = (IVAT / 100) + 1;
                        total = total * IVAX;
                    }

                    obTO.put("total", total);
                    // The stored value is the rate, not the tax amount.
                    obTO.put("iva", IVAT);
                    return obTO;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        /**
         * Labour cost of cantidadC units of cod. Only tipo 2 codes starting with "MO" add cost.
         * Other tipo 2 codes and tipo 4 codes recurse with the scaled quantity, and other tipos
         * are ignored. For example, MO01 at 0.25 "*" costing 400 adds 100; a básico at "/" 5
         * holding MO02 at 2 "*" costing 300 adds 0.2 × 2 × 300 = 120, for 220 per unit.
         */
        private double CostoManoObra(String cod, double cantidadC) {
            try {
                JSONObject dato = GetFile.getCodigo(cod);
                JSONArray matriz = dato.getJSONArray("matriz");
                double total = 0;
                for (int i = 0; i < matriz.length(); i++) {
                    JSONObject datom = matriz.getJSONObject(i);
                    String codigo = datom.getString("codigo");
                    double cantidad = datom.getDouble("cantidad");
                    String unidad = datom.getString("/");
                    JSONObject dato2 = GetFile.getCodigo(codigo);
                    int tipo = dato2.getInt("tipo");
                    double costo = dato2.getDouble("costo");
                    if (tipo == 2) {
                        String codgSt = codigo.substring(0, 2);
                        if (codgSt.equals("MO")) {
                            double result = 0;
                            if (unidad.equals("*")) {
                                result = cantidad * cantidadC;
                            } else {
                                result = cantidadC / cantidad;
                            }
                            costo = costo * result;
                            total = total + costo;
                        } else {
                            double result = 0;
                            if (unidad.equals("*")) {
                                result = cantidad * cantidadC;
                            } else {
                                result = cantidadC / cantidad;
                            }
                            total = total + CostoManoObra(codigo, result);
                        }
                    } else if (tipo == 4) {
                        double result = 0;
                        if (unidad.equals("*")) {
                            result = cantidad * cantidadC;
                        } else {
                            result = cantidadC / cantidad;
                        }
                        total = total + CostoManoObra(codigo, result);
                    }
                }
                return total;
            } catch (JSONException e) {
                // Any JSON error makes this whole level count as 0, so its caller adds nothing for
                // that subtree even if part of it was summed.
                return 0;
            }
        }

        /**
         * Full budget. Each concept's price is its catalogue cost, multiplied by the overhead
         * factor when INDIRECTOS is set. The total sums price × quantity over all partidas, then
         * the tax rate is applied in the same way as in the labour budget.
         */
        private JSONObject generarJsonPresupuesto() {
            try {
                JSONObject obTO = GetFile.getDatosObra();
                JSONArray presupuestoG = GetFile.getPresupuestoGantt();
                JSONObject presupuesto = new JSONObject();
                double factSC = GetFile.getFactorSobrecosto();
                if (presupuestoG != null) {
                    double total = 0;
                    for (int j = 0; j < presupuestoG.length(); j++) {
                        JSONObject zz = presupuestoG.getJSONObject(j);
                        JSONArray conceptos = zz.getJSONArray("conceptos");
                        String partida = zz.getString("partida");
                        if (conceptos.length() != 0) {
                            JSONArray obCondicionados = new JSONArray();
                            for (int i = 0; i < conceptos.length(); i++) {
                                JSONObject percond = conceptos.getJSONObject(i);
                                String cod = percond.getString("codigo");
                                double cantidad = percond.getDouble("cantidad");
                                JSONObject dato = GetFile.getCodigo(cod);
                                String descripcion = dato.getString("descripcion");
                                String unidad = dato.getString("unidad");
                                double costo = dato.getDouble("costo");
                                // The factor is applied to the unit price before the line total,
                                // so both the listed "pu" and the total include it.
                                if (INDIRECTOS) costo = costo * factSC;
                                JSONObject obMatrizB = new JSONObject();
                                obMatrizB.put("concepto", descripcion);
                                obMatrizB.put("unidad", unidad);
                                obMatrizB.put("cantidad", cantidad);
                                obMatrizB.put("pu", costo);
                                costo = costo * cantidad;
                                total = total + costo;
                                obCondicionados.put(obMatrizB);
                            }
                            presupuesto.put(partida, obCondicionados);
                        }
                        obTO.put("presupuesto", presupuesto);
                    }

                    if (IVAT != 0) {
                        float IVAX = (IVAT / 100) + 1;
                        total = total * IVAX;
                    }

                    obTO.put("total", total);
                    obTO.put("iva", IVAT);
                    return obTO;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }
    }

    /**
     * Checks reachability by requesting urlServer and accepting only HTTP 200. The request runs on
     * a new thread, but get() blocks the caller until it finishes, so this must not be called on
     * the UI thread. Without a connected network it returns false without contacting the server.
     * Interruptions and other exceptions, such as an unavailable TLS version, also give false.
     */
    private static boolean isOnline(final Context context, String urlServer) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        RunnableFuture<Boolean> futureRun = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
                    try {
                        URL url = new URL(urlServer);
                        HttpURLConnection urlc = null;
                        HttpsURLConnection urlc2 = null;
                        try {
                            HttpURLConnection.setFollowRedirects(true);
                            urlc = (HttpURLConnection) url.openConnection();
                            urlc.setRequestProperty("User-Agent", "Test");
                            urlc.setRequestProperty("Connection", "close");
                            // The plain attempt allows 5 seconds to connect and 5 seconds to read.
                            // The TLS 1.2 fallback below allows 15 seconds for each.
                            urlc.setConnectTimeout(1000 * 5);
                            urlc.setReadTimeout(1000 * 5);
                            urlc.connect();
                            int response = urlc.getResponseCode();
                            if (response == 200) {
                                return true;
                            } else {
                                return false;
                            }
                        } catch (SSLException e) {
                            HttpsURLConnection.setFollowRedirects(true);
                            urlc2 = (HttpsURLConnection) url.openConnection();
                            SSLContext sc = SSLContext.getInstance("TLSv1.2");
                            sc.init(null, null, null);
                            urlc2.setSSLSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));
                            urlc2.setRequestProperty("User-Agent", "Test");
                            urlc2.setRequestProperty("Connection", "close");
                            urlc2.setConnectTimeout(1000 * 15);
                            urlc2.setReadTimeout(1000 * 15);
                            urlc2.connect();
                            int response = urlc2.getResponseCode();
                            return (response == 200);
                        }
                    } catch (IOException e) {
                        Log.e("Network", "Error checking internet connection", e);
                    }
                } else {
                    Log.d("Network", "No network available!");
                }
                return false;
            }
        });
        new Thread(futureRun).start();
        try {
            return futureRun.get(); // this method will block until the result is available (= the check has completed)
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adapts an iterator for a for-each loop. Every call returns the same iterator, so the result
     * can be traversed only once.
     */
    private <T> Iterable<T> iterate(final Iterator<T> i) {
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return i;
            }
        };
    }

    private File getFolder(String folder) {
        File rec = null;
        // Removes characters that are not allowed in file names; for example "Casa: A/B" becomes
        // "Casa AB". Spaces and other characters are kept as they are.
        String string = folder.replace("/", "")
                .replace("\\", "")
                .replace(":", "")
                .replace("*", "")
                .replace("?", "")
                .replace("\"", "")
                .replace("<", "")
                .replace(">", "")
                .replace("|", "");
        String extStorageDirectory = "";
        // From KitKat on, the public Documents directory is used. Older versions build the same
        // folder name under the storage root.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            extStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
        } else {
            extStorageDirectory = Environment.getExternalStorageDirectory() + "/" + "Documents";
        }
        File mFolder = new File(extStorageDirectory);
        if (!mFolder.exists()) {
            mFolder.mkdirs();
        }
        // The final path is Documents, then the app's report folder, then the obra folder. Each
        // level is created when missing; mkdirs results are not checked.
        mFolder = new File(extStorageDirectory, getString(R.string.folderExcel));
        if (!mFolder.exists()) {
            mFolder.mkdirs();
        }
        rec = new File(mFolder, string);
        if (!rec.exists()) {
            rec.mkdirs();
        }
        return rec;
    }

    private void verificaPermisos() {
        // Runtime permissions exist only from Android M; older versions grant them at install
        // time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Options for both budget reports. typeOpciones 0 sends to presupuesto.php and 1 to
     * presupuesto_manoobra.php. Listeners are attached before the saved values are applied, so
     * applying a value that changes a control's state also copies it into the field and writes it
     * back to "settup".
     */
    private void opciones(int typeOpciones) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.opciones_excel, null);
        CheckBox checkIva = mView.findViewById(R.id.checkiva);
        CheckBox checkFasar = mView.findViewById(R.id.checkFasar);
        RadioButton cprecios = mView.findViewById(R.id.radioButton);
        RadioButton sprecios = mView.findViewById(R.id.radioButton2);
        EditText ivaText = mView.findViewById(R.id.ivaText);
        TextView ivaText2 = mView.findViewById(R.id.ivaText2);
        checkIva.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                IVA = isChecked;
                setVar("iva", isChecked);
            }
        });
        checkFasar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FASAR = isChecked;
                setVar("fasar", isChecked);
            }
        });
        cprecios.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Only the newly checked radio writes, so one toggle between the two radios
                    // records a single value.
                    INDIRECTOS = isChecked;
                    setVar("indirectos", isChecked);
                }
            }
        });
        sprecios.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    INDIRECTOS = false;
                    setVar("indirectos", INDIRECTOS);
                }
            }
        });
        // The rate starts as read-only text and turns into an editable field on tap, with the
        // keyboard forced open.
        ivaText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivaText2.setVisibility(View.GONE);
                ivaText.setVisibility(View.VISIBLE);
                ivaText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        ivaText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit is parsed and saved at once. Text that does not parse, such as an
                // empty field, sets the rate to 0 but leaves the stored value untouched.
                try {
                    IVAT = Float.parseFloat(ivaText.getText().toString());
                    setVar("ivaT", IVAT);
                } catch (Exception e) {
                    e.printStackTrace();
                    IVAT = 0;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        checkIva.setChecked(getVar("iva"));
        checkFasar.setChecked(getVar("fasar"));
        if (getVar("indirectos")) cprecios.setChecked(true);
        else sprecios.setChecked(true);
        // The saved rate is loaded directly, because the text watcher only fires on edits.
        IVAT = getVarF("ivaT");
        if (IVAT != 0) {
            String Add = "" + IVAT;
            // Removes a float's trailing zeros and any trailing point: 16.0 shows as "16" and 16.5
            // stays "16.5".
            if (Add.indexOf(".") >= 0) {
                Add = Add.replaceAll("0*$", "");
                Add = Add.replaceAll("\\.$", "");
            }
            ivaText2.setText(Add + " %");
            ivaText.setHint(Add + " %");
        } else {
            ivaText.setVisibility(View.VISIBLE);
            ivaText2.setVisibility(View.GONE);
        }

        mBuilder.setView(mView);
        mBuilder.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Tax checked with a zero rate shows a warning and starts nothing. The dialog
                // still closes, because AlertDialog buttons dismiss it.
                if (checkIva.isChecked() && IVAT == 0) {
                    Toast.makeText(getContext(), getString(R.string.noiva), Toast.LENGTH_SHORT).show();
                } else {
                    // Unchecking tax zeroes the rate only for this run; the stored rate stays for
                    // the next time the dialog opens.
                    if (!checkIva.isChecked()) IVAT = 0;
                    String URLL = urlPresupuesto;
                    switch (typeOpciones) {
                        case 0:
                            URLL += "presupuesto.php";
                            break;
                        case 1:
                            URLL += "presupuesto_manoobra.php";
                            break;
                    }
                    new downloadfile(URLL, typeOpciones).execute();
                }
            }
        });
        mBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        mBuilder.show();
    }

    /**
     * Options for the supplies report: which families to include, whether to send the costoCero
     * flag, and the sort key. Every change is saved immediately to "settup" and copied into
     * ListInsumos, CostoCero or OrdenarPor.
     */
    private void opciones2() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.opciones_excel_insumos, null);
        CheckBox checkMat = mView.findViewById(R.id.checkMat);
        CheckBox checkManoObra = mView.findViewById(R.id.checkManoO);
        CheckBox checkHerram = mView.findViewById(R.id.checkHerram);
        CheckBox checkMaquinaria = mView.findViewById(R.id.checkMaquinaria);
        CheckBox checkCostoCero = mView.findViewById(R.id.checkCostoCero);
        RadioButton rcnombre = mView.findViewById(R.id.radioButton);
        RadioButton rccantidad = mView.findViewById(R.id.radioButton2);
        RadioButton rcunidad = mView.findViewById(R.id.radioButton3);
        RadioButton rCosto = mView.findViewById(R.id.radioButton4);

        checkMat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ListInsumos[0] = isChecked;
                setVar("listInsumo1", ListInsumos[0]);
            }
        });
        checkManoObra.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ListInsumos[1] = isChecked;
                setVar("listInsumo2", ListInsumos[1]);
            }
        });
        checkHerram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ListInsumos[2] = isChecked;
                setVar("listInsumo3", ListInsumos[2]);
            }
        });
        checkMaquinaria.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ListInsumos[3] = isChecked;
                setVar("listInsumo4", ListInsumos[3]);
            }
        });
        checkCostoCero.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CostoCero = isChecked;
                setVar("costoCero", CostoCero);
            }
        });

        rcnombre.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    OrdenarPor = 1;
                    setVarInt("InsOrdenarPor", OrdenarPor);
                }
            }
        });
        rccantidad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    OrdenarPor = 2;
                    setVarInt("InsOrdenarPor", OrdenarPor);
                }

            }
        });
        rcunidad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    OrdenarPor = 3;
                    setVarInt("InsOrdenarPor", OrdenarPor);
                }

            }
        });
        rCosto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    OrdenarPor = 4;
                    setVarInt("InsOrdenarPor", OrdenarPor);
                }

            }
        });
        // Defaults on first use: only materials included, cost-zero off, sorted by name.
        checkMat.setChecked(getVarBoolean("listInsumo1", true));
        checkManoObra.setChecked(getVarBoolean("listInsumo2", false));
        checkHerram.setChecked(getVarBoolean("listInsumo3", false));
        checkMaquinaria.setChecked(getVarBoolean("listInsumo4", false));
        checkCostoCero.setChecked(getVarBoolean("costoCero", false));
        // Values outside 1 to 4 check no radio, leaving the layout's own state.
        switch (getVarInt("InsOrdenarPor")) {
            case 1:
                rcnombre.setChecked(true);
                break;
            case 2:
                rccantidad.setChecked(true);
                break;
            case 3:
                rcunidad.setChecked(true);
                break;
            case 4:
                rCosto.setChecked(true);
                break;
        }

        mBuilder.setView(mView);
        mBuilder.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Starts the supplies download, report index 2, with whatever the fields hold at
                // this moment.
                String URLL = urlPresupuesto + "insumos.php";
                new downloadfile(URLL, 2).execute();
            }
        });
        mBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        mBuilder.show();
    }

    /**
     * Options for the critical-path report: two colours edited as red, green and blue seek bars
     * with live previews. Moving any of the first three bars refreshes Color1 from all three, and
     * the last three do the same for Color2. Each bar saves only its own channel when the user
     * lets go.
     */
    private void opciones3() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.opciones_excel_rutacritica, null);

        SeekBar barra1R = mView.findViewById(R.id.color1R);
        SeekBar barra1G = mView.findViewById(R.id.color1G);
        SeekBar barra1B = mView.findViewById(R.id.color1B);
        SeekBar barra2R = mView.findViewById(R.id.color2R);
        SeekBar barra2G = mView.findViewById(R.id.color2G);
        SeekBar barra2B = mView.findViewById(R.id.color2B);
        View barra1 = mView.findViewById(R.id.barracolor1);
        View barra2 = mView.findViewById(R.id.barracolor2);
        Button btn_default = mView.findViewById(R.id.buttonColorD);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Color.rgb expects each channel in 0 to 255, so the bar maximums must stay
                    // within that range.
                    int r = barra1R.getProgress(), g = barra1G.getProgress(), b = barra1B.getProgress();
                    barra1.setBackgroundColor(Color.rgb(r, g, b));
                    Color1[0] = r;
                    Color1[1] = g;
                    Color1[2] = b;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setVarInt("R1", barra1R.getProgress());
            }
        };
        barra1R.setOnSeekBarChangeListener(listener);
        SeekBar.OnSeekBarChangeListener listener2 = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    int r = barra1R.getProgress(), g = barra1G.getProgress(), b = barra1B.getProgress();
                    barra1.setBackgroundColor(Color.rgb(r, g, b));
                    Color1[0] = r;
                    Color1[1] = g;
                    Color1[2] = b;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setVarInt("G1", barra1G.getProgress());
            }
        };
        barra1G.setOnSeekBarChangeListener(listener2);
        SeekBar.OnSeekBarChangeListener listener3 = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    int r = barra1R.getProgress(), g = barra1G.getProgress(), b = barra1B.getProgress();
                    barra1.setBackgroundColor(Color.rgb(r, g, b));
                    Color1[0] = r;
                    Color1[1] = g;
                    Color1[2] = b;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setVarInt("B1", barra1B.getProgress());
            }
        };
        barra1B.setOnSeekBarChangeListener(listener3);
        SeekBar.OnSeekBarChangeListener listener4 = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    int r = barra2R.getProgress(), g = barra2G.getProgress(), b = barra2B.getProgress();
                    barra2.setBackgroundColor(Color.rgb(r, g, b));
                    Color2[0] = r;
                    Color2[1] = g;
                    Color2[2] = b;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setVarInt("R2", barra2R.getProgress());
            }
        };
        barra2R.setOnSeekBarChangeListener(listener4);
        SeekBar.OnSeekBarChangeListener listener5 = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    int r = barra2R.getProgress(), g = barra2G.getProgress(), b = barra2B.getProgress();
                    barra2.setBackgroundColor(Color.rgb(r, g, b));
                    Color2[0] = r;
                    Color2[1] = g;
                    Color2[2] = b;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setVarInt("G2", barra2G.getProgress());
            }
        };
        barra2G.setOnSeekBarChangeListener(listener5);
        SeekBar.OnSeekBarChangeListener listener6 = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    int r = barra2R.getProgress(), g = barra2G.getProgress(), b = barra2B.getProgress();
                    barra2.setBackgroundColor(Color.rgb(r, g, b));
                    Color2[0] = r;
                    Color2[1] = g;
                    Color2[2] = b;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setVarInt("B2", barra2B.getProgress());
            }
        };
        barra2B.setOnSeekBarChangeListener(listener6);

        // setProgress fires each bar's change listener, so the previews and colour arrays update
        // before the six values are saved.
        btn_default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                barra1R.setProgress(140);
                barra1G.setProgress(195);
                barra1B.setProgress(74);
                barra2R.setProgress(181);
                barra2G.setProgress(215);
                barra2B.setProgress(156);
                setVarInt("R1", barra1R.getProgress());
                setVarInt("G1", barra1G.getProgress());
                setVarInt("B1", barra1B.getProgress());
                setVarInt("R2", barra2R.getProgress());
                setVarInt("G2", barra2G.getProgress());
                setVarInt("B2", barra2B.getProgress());
            }
        });

        // Applied after the listeners are attached, so restoring a saved value that differs from
        // the bar's current position also paints the preview.
        barra1R.setProgress(getVarInt("R1", 140));
        barra1G.setProgress(getVarInt("G1", 195));
        barra1B.setProgress(getVarInt("B1", 74));
        barra2R.setProgress(getVarInt("R2", 181));
        barra2G.setProgress(getVarInt("G2", 215));
        barra2B.setProgress(getVarInt("B2", 156));


        mBuilder.setView(mView);
        mBuilder.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Re-reads all six bars so the colours sent match the bars even where no change
                // event fired.
                Color1[0] = barra1R.getProgress();
                Color1[1] = barra1G.getProgress();
                Color1[2] = barra1B.getProgress();
                Color2[0] = barra2R.getProgress();
                Color2[1] = barra2G.getProgress();
                Color2[2] = barra2B.getProgress();
                String URLL = urlPresupuesto + "ruta_critica.php";
                new downloadfile(URLL, 3).execute();
            }
        });
        mBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        mBuilder.show();
    }

    /**
     * Options for the básicos report. The first radio sets typeMatriz to 1, the flat list per
     * concept; the second sets 2, the nested breakdown. Two checkboxes decide whether labour and
     * básicos entries carry their own composition.
     */
    private void opciones4() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.opciones_excel_basicos, null);
        RadioButton cprecios = mView.findViewById(R.id.radioButton);
        RadioButton conceptosP = mView.findViewById(R.id.radioButton2);
        CheckBox checkManoO = mView.findViewById(R.id.checkManoO);
        CheckBox checkBasicos = mView.findViewById(R.id.checkBasicos);
        checkManoO.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DetMO = isChecked;
                setVar("matrizMO", DetMO);
            }
        });
        checkBasicos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DetBasic = isChecked;
                setVar("matrizBasic", DetBasic);
            }
        });
        cprecios.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    typeMatriz = 1;
                    setVarInt("matrizType", typeMatriz);
                }
            }
        });
        conceptosP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    typeMatriz = 2;
                    setVarInt("matrizType", typeMatriz);
                }
            }
        });
        checkManoO.setChecked(getVarBoolean("matrizMO", false));
        checkBasicos.setChecked(getVarBoolean("matrizBasic", false));
        // A missing stored type reads as 1, so first use selects the flat list.
        switch (getVarInt("matrizType")) {
            case 1:
                cprecios.setChecked(true);
                break;
            case 2:
                conceptosP.setChecked(true);
                break;
        }

        mBuilder.setView(mView);
        mBuilder.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Starts the básicos download, report index 4; doInBackground picks the builder
                // from typeMatriz.
                String URLL = urlPresupuesto + "matriz.php";
                new downloadfile(URLL, 4).execute();
            }
        });
        mBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        mBuilder.show();
    }

    /**
     * Missing keys read as true, so tax, FASAR and indirect costs all start enabled on first use.
     */
    private boolean getVar(String var) {
        SharedPreferences settings = getActivity().getSharedPreferences("settup", Context.MODE_PRIVATE);
        return settings.getBoolean(var, true);
    }

    private boolean getVarBoolean(String var, boolean defB) {
        SharedPreferences settings = getActivity().getSharedPreferences("settup", Context.MODE_PRIVATE);
        return settings.getBoolean(var, defB);
    }

    private void setVar(String var, boolean v) {
        SharedPreferences settings = getActivity().getSharedPreferences("settup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(var, v);
        // commit writes synchronously on the calling thread and returns whether it succeeded; the
        // result is ignored here.
        editor.commit();
    }

    private float getVarF(String var) {
        SharedPreferences settings = getActivity().getSharedPreferences("settup", Context.MODE_PRIVATE);
        // Missing rate reads as 0, which the budget builders treat as no tax.
        return settings.getFloat(var, 0);
    }

    private int getVarInt(String var) {
        SharedPreferences settings = getActivity().getSharedPreferences("settup", Context.MODE_PRIVATE);
        // Missing key reads as 1, the first choice in both the sort and the matrix-type radios.
        return settings.getInt(var, 1);
    }

    private int getVarInt(String var, int valor) {
        SharedPreferences settings = getActivity().getSharedPreferences("settup", Context.MODE_PRIVATE);
        return settings.getInt(var, valor);
    }

    private void setVar(String var, float v) {
        SharedPreferences settings = getActivity().getSharedPreferences("settup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(var, v);
        editor.commit();
    }

    private void setVarInt(String var, int v) {
        SharedPreferences settings = getActivity().getSharedPreferences("settup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(var, v);
        editor.commit();
    }

    /**
     * Hands the saved file to NotificationUtils. A failure is only logged; the file stays on disk.
     */
    private void notificacion(String url) {
        try {
            File file = new File(url);
            NotificationUtils res = new NotificationUtils(getContext());
            res.setNotification(getContext().getString(R.string.reporGen),
                    getContext().getString(R.string.reporGen2),
                    file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notificacion2(String url) {
        try {
            // Builds a notification on the "Reportes_Excel" channel that opens the file when
            // tapped and cancels itself afterwards.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext(), "Reportes_Excel")
                    .setSmallIcon(R.drawable.notification)
                    .setColor(Color.parseColor("#977900"))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.launcher))
                    .setContentTitle(getContext().getString(R.string.reporGen))
                    .setContentText(getContext().getString(R.string.reporGen2))
                    .setTicker(getContext().getString(R.string.reporGen))
                    .setAutoCancel(true);
            File file = new File(url);
            Intent intent1 = new Intent();
            intent1.setAction(Intent.ACTION_VIEW);
            // The authority must match a FileProvider declared by the app, and the file must lie
            // under one of its configured paths, or getUriForFile throws and the catch logs it.
            intent1.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".providerr", file), functionSync.getDataType(file));
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
            // Random id between 1001 and 10000, so successive reports usually get separate
            // notifications instead of replacing each other.
            double max = 10000, min = 1001;
            double aFinal = Math.random() * (min - max) + max;
            int notificationId = (int) Math.floor(aFinal);
            // Gets an instance of the NotificationManager service//
            NotificationManager mNotifyMgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotifyMgr.notify(notificationId, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown when the probe in isOnline fails. Pressing accept reveals the persistent no-internet
     * banner, which the next successful download hides again.
     */
    private void no_internet() {
        AlertDialog.Builder myBuild = new AlertDialog.Builder(getContext());
        myBuild.setTitle(getString(R.string.nointernet));
        myBuild.setMessage(getString(R.string.nointernet2));
        myBuild.setIcon(R.drawable.nosignal);
        myBuild.setCancelable(false);
        myBuild.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!txtMsg.isShown()) txtMsg.setVisibility(View.VISIBLE);
            }
        });
        myBuild.show();
    }

    private String getVarStr(String var) {
        // Reads the "VarGlobal" file, not "settup"; a missing key gives null.
        SharedPreferences settings = getContext().getSharedPreferences("VarGlobal", Context.MODE_PRIVATE);
        return settings.getString(var, null);
    }

    private void SetVarGlobal(String var, String val) {
        SharedPreferences settings = getContext().getSharedPreferences("VarGlobal", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(var, val);
        editor.commit();
    }

    /**
     * Starts a billing re-check at most once per 24 hours, that is 86,400,000 ms. For example, a
     * check stored at 1,000,000,000 allows the next one from 1,086,400,001. The new time is stored
     * before setup starts, so a failed setup still waits a full day. A true return means the
     * dialog is left open for the inventory listener.
     */
    private boolean PremiumRev() {
        if ((functions.getVarGlobalLong("tiempoVerific", 0, getContext()) + (1000 * 60 * 60 * 24)) > System.currentTimeMillis()) {
            return false;
        } else {
            functions.setVarGlobalLong("tiempoVerific", System.currentTimeMillis(), getContext());
        }
        try {
            // Puts the bar back into indeterminate mode while the billing query runs.
            pb.setIndeterminate(true);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                mHelper = null;
                dialog.dismiss();
                e2.printStackTrace();
                return false;
            }
        }
        try {
            // The key passed to the helper is read from the global preferences, with an empty
            // default.
            mHelper = new IabHelper(getContext(), functions.LeerValorGlobalS("base64EncodedPublicKey", "", getContext()));
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // The inventory query, and so the listener that dismisses the dialog, runs
                    // only when setup succeeds.
                    if (result.isSuccess()) {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                }
            });
        } catch (Exception e3) {
            mHelper = null;
            dialog.dismiss();
            e3.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Writes both global flags together, so each call sets premium and ultra at once.
     */
    private void setVariablesPremium(boolean turnPremium, boolean isultra){
        functions.SetPremiumGlobal(turnPremium, getContext());
        functions.SetUltraGlobal(isultra, getContext());
    }
}
