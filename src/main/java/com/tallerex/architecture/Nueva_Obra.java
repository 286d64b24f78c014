/*
 * Form screen for a record's name, description, address, phone and start and end dates, saved as
 * JSON. On a plain launch the floating button runs SaveFile, which cleans the typed name into a
 * file name under the app's archivos folder and asks before replacing an existing file. SaveFile2
 * then writes CreateJson's output on a worker thread, stores the path in preferences and opens
 * MainActivity. When the launching intent carries Edit=true, loadDatos fills the form from a
 * getFile instance and the button runs ActualizaFile instead, which copies the fields back into it
 * and saves. The t1 and t2 calendars are shared by the date pickers and both save paths, which
 * read them only when the matching date field shows text.
 */
package com.tallerex.architecture;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Nueva_Obra extends AppCompatActivity {

    /**
     * False unless the launching intent's extras carry Edit=true; the floating button's click
     * reads it to choose between writing a new file and updating the loaded one.
     */
    boolean editarObra = false;
    /**
     * Created only in edit mode, and loadDatos and ActualizaFile, its only users here, run only
     * when editarObra is true.
     */
    getFile GetFile;
    /**
     * Chosen in onCreate: on tablets the pattern writes the full month name between spaced
     * slashes, elsewhere day/month-number/four-digit-year. The same formatter fills the date
     * fields from the pickers and from loaded data.
     */
    SimpleDateFormat dt1;
    /**
     * t1 and t2 hold the start and end dates; they begin at the current instant and become
     * midnight values once a date is picked or loaded, and the save paths store their epoch
     * milliseconds.
     */
    private Calendar t1;
    private Calendar t2;
    private EditText Campo_inicio;
    private EditText Campo_terminacion;
    /**
     * Set true each time a date field is clicked and reset once the first onDateSet call has
     * handled the pick, so any further callback from the same picker is ignored.
     */
    boolean verificaFecha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva__obra);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Verificamos si iniciamos la activty Nueva Obra para guardar el archivo o para actualizar datos
                if (!editarObra)
                    SaveFile();
                else
                    ActualizaFile();
            }
        });

        t1 = GregorianCalendar.getInstance();
        t2 = GregorianCalendar.getInstance();

        // On tablets the cajamaxTblet container's existing layout params get the maxLinearTablet
        // width.
        if (getResources().getBoolean(R.bool.isTablet)) {
            dt1 = new SimpleDateFormat("dd / MMMM / yyyy");
            LinearLayout cajamax = (LinearLayout)findViewById(R.id.cajamaxTblet);
            ViewGroup.LayoutParams parms = cajamax.getLayoutParams();
            parms.width=getResources().getDimensionPixelSize(R.dimen.maxLinearTablet);
        } else {
            dt1 = new SimpleDateFormat("dd/MM/yyyy");
        }

        // Funcion para autocompletar municipios y estados
        AutoCompleteTextView Campo_cd = (AutoCompleteTextView)findViewById(R.id.campo_ciudad);
        // Lee el arreglo de recursos y lo almacena en un arreglo de strings
        String[] municipios = getResources().getStringArray(R.array.municipios_autocomplete);
        // Muestra los elementos en el autocompletado
        ArrayAdapter<String> adaptercd = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1 ,municipios);
        Campo_cd.setAdapter(adaptercd);

        AutoCompleteTextView Campo_edo = (AutoCompleteTextView)findViewById(R.id.campo_estado);
        // Lee el arreglo de recursos y lo almacena en un arreglo de strings
        String[] estados = getResources().getStringArray(R.array.estados_autocomplete);
        // Muestra los elementos en el autocompletado
        ArrayAdapter<String> adapteredo = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1 ,estados);
        Campo_edo.setAdapter(adapteredo);

        Campo_inicio = (EditText) findViewById(R.id.campo_fechainicio);
        Campo_terminacion = (EditText) findViewById(R.id.campo_fechaterminacion);

        // Opening the start-date picker: hide the keyboard first so it doesn't stay over the
        // dialog, arm verificaFecha, then show the picker with the listener below.
        Campo_inicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ocultarTeclado();
                verificaFecha=true;
                DialogFragment newFragment = DatePickerFragment.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int yearK, int monthOfYear, int dayOfMonth) {
                                if (verificaFecha) {
                                    // Copy t1's millis before mutating it, so a rejected pick can
                                    // restore the previous start value exactly.
                                    Calendar t1_s = GregorianCalendar.getInstance();
                                    t1_s.setTimeInMillis(t1.getTimeInMillis());
                                    t1.set(yearK, monthOfYear, dayOfMonth);
                                    // Zeroing the time of day makes the comparison below work per
                                    // day, because two picks of the same day give equal millis.
                                    t1.set(Calendar.HOUR_OF_DAY, 0);
                                    t1.set(Calendar.MINUTE, 0);
                                    t1.set(Calendar.SECOND, 0);
                                    t1.set(Calendar.MILLISECOND, 0);
                                    // Accept the start when no end date is shown, or when the end
                                    // is strictly later. Example: with the end set to some day D
                                    // at midnight, picking D as the start gives equal millis, so
                                    // the pick is rejected, t1 is rolled back and the f8 message
                                    // appears.
                                    if (Campo_terminacion.getText().toString().equals("")) {
                                        Campo_inicio.setText(dt1.format(t1.getTime()));
                                    } else if (t2.getTimeInMillis()>t1.getTimeInMillis()){
                                        Campo_inicio.setText(dt1.format(t1.getTime()));
                                    } else {
                                        t1.setTimeInMillis(t1_s.getTimeInMillis());
                                        Toast.makeText(Nueva_Obra.this,getString(R.string.f8),Toast.LENGTH_SHORT).show();
                                    }
                                    verificaFecha=false;
                                }
                            }
                        });
                DatePickerFragment date =(DatePickerFragment) newFragment;
                // Passes the t1 object itself, not a copy, to the fragment.
                date.setDateT(t1);
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });

        Campo_terminacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ocultarTeclado();
                verificaFecha=true;
                DialogFragment newFragment = DatePickerFragment.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int yearK, int monthOfYear, int dayOfMonth) {
                                // Mirror of the start listener: the end is accepted when the start
                                // field is empty or the end is strictly later than t1; otherwise
                                // t2 is rolled back from t2_s and the f7 message appears.
                                if (verificaFecha) {
                                    Calendar t2_s = GregorianCalendar.getInstance();
                                    t2_s.setTimeInMillis(t2.getTimeInMillis());
                                    t2.set(yearK, monthOfYear, dayOfMonth);
                                    t2.set(Calendar.HOUR_OF_DAY, 0);
                                    t2.set(Calendar.MINUTE, 0);
                                    t2.set(Calendar.SECOND, 0);
                                    t2.set(Calendar.MILLISECOND, 0);
                                    if (Campo_inicio.getText().toString().equals("")) {
                                        Campo_terminacion.setText(dt1.format(t2.getTime()));
                                    }else if (t2.getTimeInMillis()>t1.getTimeInMillis()){
                                        Campo_terminacion.setText(dt1.format(t2.getTime()));
                                    } else {
                                        t2.setTimeInMillis(t2_s.getTimeInMillis());
                                        Toast.makeText(Nueva_Obra.this,getString(R.string.f7),Toast.LENGTH_SHORT).show();
                                    }
                                    verificaFecha=false;
                                }
                            }
                        });
                DatePickerFragment date =(DatePickerFragment) newFragment;
                date.setDateT(t2);
                newFragment.show(getFragmentManager(), "datePickerr");
            }
        });

        // Revisamos si la activity se abrio para edicion
        Bundle extras = getIntent().getExtras();
        // With no extras, or no Edit flag, editarObra stays false and the screen creates a new
        // file.
        if (extras != null) {
            editarObra = extras.getBoolean("Edit");
            if (editarObra) {
                // Cambiamos el titulo de la activty
                setTitle("Informaci\u00f3n de la Obra");
                // getFile must exist before loadDatos runs, since every field is read from it.
                GetFile = new getFile(Nueva_Obra.this,false);
                // Habilita el retorno hacia atras
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                loadDatos();
            }
        }

    }

    // Metodo para escuchar que boton se oprimio
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes the screen without saving; the item is still passed on to
                // the superclass.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Metodo para cargar los datos almacenados en el json
    private void loadDatos() {
        EditText nombre = (EditText) findViewById(R.id.campo_nombre);
        EditText descripcion = (EditText) findViewById(R.id.campo_descripcion);
        EditText direccion = (EditText) findViewById(R.id.campo_direccion);
        EditText colonia = (EditText) findViewById(R.id.campo_colonia);
        EditText cp = (EditText) findViewById(R.id.campo_CP);
        AutoCompleteTextView ciudad = (AutoCompleteTextView) findViewById(R.id.campo_ciudad);
        AutoCompleteTextView estado = (AutoCompleteTextView) findViewById(R.id.campo_estado);
        EditText telefono = (EditText) findViewById(R.id.campo_telefono);
        EditText fechainicio = (EditText) findViewById(R.id.campo_fechainicio);
        EditText fechaterminacion = (EditText) findViewById(R.id.campo_fechaterminacion);

        nombre.setText(GetFile.getNameObra());
        descripcion.setText(GetFile.getDescripcionObra());
        // A missing address key throws at that key, so fields set before it keep their text and
        // those after it stay empty; the exception is only printed.
        try {
            JSONObject direccion_o= GetFile.getDireccionObra();
            direccion.setText(direccion_o.getString("calle"));
            colonia.setText(direccion_o.getString("colonia"));
            cp.setText(direccion_o.getString("cp"));
            ciudad.setText(direccion_o.getString("ciudad"));
            estado.setText(direccion_o.getString("estado"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        telefono.setText(GetFile.getTelefonoObra());
        try {
            // Each stored date fills its own field; a date that is missing leaves its field empty,
            // and a later save writes only the dates whose fields are filled.
            JSONObject duracion_o= GetFile.getDuracionObra();
            if (duracion_o.has("inicio")) {
                // Restoring the stored millis into t1 and t2 means a save without re-picking
                // writes the same values back.
                t1.setTimeInMillis(duracion_o.getLong("inicio"));
                fechainicio.setText(dt1.format(t1.getTime()));
            }
            if (duracion_o.has("terminacion")) {
                t2.setTimeInMillis(duracion_o.getLong("terminacion"));
                fechaterminacion.setText(dt1.format(t2.getTime()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Keeps the keyboard hidden when the filled form appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    // Metodo para generar el file desde la activity; pregunta antes de reemplazar uno existente
    private void SaveFile() {
        // The archivos folder is created here; SaveFile2 rebuilds the same path and expects it to
        // exist.
        File carpeta = new File(getFilesDir(),"archivos");
        if (!carpeta.exists()) {
            carpeta.mkdirs();
        }

        EditText nombre = (EditText) findViewById(R.id.campo_nombre);
        String fileName = nombre.getText().toString();
        // Reemplazamos caracteres ilegales
        final String nameFile=fileName.replace("/","").replace("\\","").replace(":","").replace("*","").replace("?","").replace("\"","").replace("<","").replace(">","").replace("|","");
        // An empty name, or one that the cleaning leaves empty, saves nothing.
        if (nameFile.equals("")) {
            return;
        }
        final File file = new File(carpeta,nameFile);
        // An existing file opens a non-cancelable dialog: Yes deletes it and saves, No only closes
        // the dialog and leaves the form open with nothing written.
        if (file.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(nameFile + " ya existe.");
            builder.setMessage("Quieres reemplazarlo?");
            builder.setCancelable(false);
            builder.setPositiveButton("S\u00ed", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    file.delete();
                    SaveFile2(nameFile);
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.show();
        } else {
            SaveFile2(nameFile);
        }
    }

    // Funcion para generar el json con los datos capturados en los campos de la activity
    private String CreateJson() {
        // Builds {"obra": {nombre, descripcion, direccion: {calle, colonia, cp, ciudad, estado},
        // telefono, duracion_obra}, "codigos": {}} from the field texts; codigos always starts
        // empty for a new file.
        try {
            EditText nombre = (EditText) findViewById(R.id.campo_nombre);
            EditText descripcion = (EditText) findViewById(R.id.campo_descripcion);
            EditText direccion = (EditText) findViewById(R.id.campo_direccion);
            EditText colonia = (EditText) findViewById(R.id.campo_colonia);
            EditText cp = (EditText) findViewById(R.id.campo_CP);
            AutoCompleteTextView ciudad = (AutoCompleteTextView) findViewById(R.id.campo_ciudad);
            AutoCompleteTextView estado = (AutoCompleteTextView) findViewById(R.id.campo_estado);
            EditText telefono = (EditText) findViewById(R.id.campo_telefono);

            JSONObject json=new JSONObject();
            JSONObject obra=new JSONObject();

            obra.put("nombre",nombre.getText().toString());
            obra.put("descripcion",descripcion.getText().toString());
            JSONObject direccion_o=new JSONObject();
            direccion_o.put("calle",direccion.getText().toString());
            direccion_o.put("colonia",colonia.getText().toString());
            direccion_o.put("cp",cp.getText().toString());
            direccion_o.put("ciudad",ciudad.getText().toString());
            direccion_o.put("estado",estado.getText().toString());
            obra.put("direccion",direccion_o);
            obra.put("telefono",telefono.getText().toString());
            JSONObject duracion_o=new JSONObject();
            // Dates are written as epoch millis only when their text field shows a value, since t1
            // and t2 hold the current instant until a date is picked.
            if (!Campo_inicio.getText().toString().equals("")) {
                duracion_o.put("inicio", t1.getTimeInMillis());
            }
            if (!Campo_terminacion.getText().toString().equals("")) {
                duracion_o.put("terminacion", t2.getTimeInMillis());
            }
            obra.put("duracion_obra",duracion_o);

            json.put("obra",obra);
            json.put("codigos",new JSONObject());
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // On JSONException the empty string is returned, and SaveFile2 writes it as the file's
            // content.
            return "";
        }
    }

    // Funcion para actualizar los datos del JSON base
    private void ActualizaFile() {
        // Runs on a worker thread: copies the fields into GetFile and calls saveJson, then returns
        // to the UI thread to set RESULT_OK and finish, so the caller gets the result only after
        // saveJson returns.
        Thread tr = new Thread(new Runnable() {
            @Override
            public void run() {
                EditText nombre = (EditText) findViewById(R.id.campo_nombre);
                EditText descripcion = (EditText) findViewById(R.id.campo_descripcion);
                EditText direccion = (EditText) findViewById(R.id.campo_direccion);
                EditText colonia = (EditText) findViewById(R.id.campo_colonia);
                EditText cp = (EditText) findViewById(R.id.campo_CP);
                AutoCompleteTextView ciudad = (AutoCompleteTextView) findViewById(R.id.campo_ciudad);
                AutoCompleteTextView estado = (AutoCompleteTextView) findViewById(R.id.campo_estado);
                EditText telefono = (EditText) findViewById(R.id.campo_telefono);

                GetFile.setNameObra(nombre.getText().toString());
                GetFile.setDescripcionObra(descripcion.getText().toString());
                // A JSONException here skips the remaining setters in this block, but saveJson
                // below still runs.
                try {
                    JSONObject direccion_o=new JSONObject();
                    direccion_o.put("calle",direccion.getText().toString());
                    direccion_o.put("colonia",colonia.getText().toString());
                    direccion_o.put("cp",cp.getText().toString());
                    direccion_o.put("ciudad",ciudad.getText().toString());
                    direccion_o.put("estado",estado.getText().toString());
                    GetFile.setDireccionObra(direccion_o);
                    GetFile.setTelefonoObra(telefono.getText().toString());
                    JSONObject duracion_o=new JSONObject();
                    // The duracion object is rebuilt from scratch, so a date whose field is empty
                    // is left out of it.
                    if (!Campo_inicio.getText().toString().equals("")) {
                        duracion_o.put("inicio", t1.getTimeInMillis());
                    }
                    if (!Campo_terminacion.getText().toString().equals("")) {
                        duracion_o.put("terminacion", t2.getTimeInMillis());
                    }
                    GetFile.setDuracionObra(duracion_o);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                GetFile.saveJson();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });

            }
        });
        tr.start();
    }

    // Funcion para generar el file desde el click de la activity
    private void SaveFile2(final String nombre) {
        // The worker thread writes the file and stores its path, then on the UI thread opens
        // MainActivity and finishes this screen; the IOException branch returns before that.
        Thread tr = new Thread(new Runnable() {
            @Override
            public void run() {
                File carpeta = new File(getFilesDir(),"archivos");
                try {
                    File archivo = new File(carpeta, nombre);
                    // FileWriter creates the file or truncates an existing one, so the new JSON
                    // replaces any old content.
                    BufferedWriter bw = new BufferedWriter(new FileWriter(archivo));
                    bw.write(CreateJson());
                    bw.close();
                    // Reached only after the write and close succeed. On IOException the previous
                    // path stays stored, an error shows and the form stays open.
                    SetNameFileGlobal(archivo.getAbsolutePath());

                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Nueva_Obra.this, getString(R.string.erroguardar), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent().setClass(Nueva_Obra.this, MainActivity.class);
                        // Animacion en la transicion de pantalla
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            ActivityOptions options =
                                    ActivityOptions.makeCustomAnimation(Nueva_Obra.this.getApplicationContext(), R.anim.animation, R.anim.animation2);
                            startActivity(intent, options.toBundle());
                        } else {
                            startActivity(intent);
                        }

                        // Finishing after startActivity means this form is not left behind
                        // MainActivity.
                        finish();
                    }
                });

            }

        });
        tr.start();
    }

    // Funcion para guardar la ruta del archivo actual en las preferencias
    private void SetNameFileGlobal(String Namefile) {
        // Stores the path under FileActual in the private VarGlobal preferences; commit writes
        // synchronously, which here happens on SaveFile2's worker thread.
        SharedPreferences preferences = getSharedPreferences("VarGlobal", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("FileActual",Namefile);
        editor.commit();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view there is nothing
     * to hide.
     */
    private void ocultarTeclado() {
        View viewT = this.getCurrentFocus();
        if(viewT != null) {
            InputMethodManager imm = (InputMethodManager)Nueva_Obra.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewT.getWindowToken(), 0);
        }
    }

}
