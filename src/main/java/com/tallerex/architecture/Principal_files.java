/*
 * Lists the user's works from a private folder in a grid, and can switch to a browser over shared
 * storage. It also runs the file actions, list ordering and account sync settings for both views.
 * onCreate wires two drawers: the start drawer holds app-wide options, and the end drawer, opened
 * only by a long press, shows details and actions for the pressed item. The works grid is rebuilt
 * by ActualizaGrid, while the browser lists one folder at a time into FileExplorer through
 * direccionActual followed by openCarpeta. Both views sort by the order_list flag, which is loaded
 * from preferences before either grid is first built.
 */
package com.tallerex.architecture;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.tallerex.architecture.modoBasico.modoBasico;
import com.tallerex.architecture.sync.functionSync;
import com.tallerex.architecture.sync.functions;
import com.tallerex.architecture.util.Base64;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two browsing states in one screen, selected by isExplorer: the works grid over private
 * storage and the explorer grid over shared storage, each with its own empty placeholder.
 * Long-press targets are kept in FileLongtmp for works and in fileDetallesEx for explorer items.
 * The end drawer's actions read whichever of the two belongs to its visible menu group.
 */
public class Principal_files extends AppCompatActivity {


    //------------------    Navegador    ----------------------------------------------------------
    private List<File> FileExplorer = new ArrayList<File>();    //variable donde se guardaran los archivos correspondiente;
    //los archivos se vuelven a consultar en cada cambio de carpeta

    private AdapterFilesExplorer adapterExplorer;
    /**
     * Container for the breadcrumb labels, which direccionActual clears and rebuilds on every
     * folder change.
     */
    private LinearLayout addLiFolder;
    /**
     * Placeholder shown in place of the works grid when the private folder has no files;
     * Grid_Folder keeps exactly one of the two visible.
     */
    private LinearLayout emptyFolder;
    /**
     * Placeholder for the explorer grid, shown for an empty folder or after storage permission is
     * refused.
     */
    private LinearLayout emptyFolderEx;

    //fileExplorerActual contiene el archivo/carpeta que se esta en ese momento
    private File fileExplorerActual;

    //Se encarga del cambio de layout entre lista de files y Explorer.
    private boolean isExplorer;

    //fab y opcion de sincronizar del menu
    private FloatingActionButton fab;
    /**
     * Toolbar sync action, assigned in onCreateOptionsMenu; changeFolder hides it while the
     * explorer is showing and shows it again for the works grid.
     */
    private MenuItem menuSync;

    //Permisos para versoines > 23
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, but verificaPermisos decides on the write
     * permission alone.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Time of the last back press made at the explorer root; a second press within 2,000 ms of it
     * leaves the activity.
     */
    private long tiempoPrimerClick;

    DrawerLayout mDrawer;
    NavigationView navigationView;

    /**
     * Works-grid item last long-pressed; it is set before the end drawer opens and is read by the
     * rename, duplicate and delete actions.
     */
    private File FileLongtmp;

    /**
     * true sorts by name ignoring case, false by newest modification first. It is loaded in
     * onCreate and changed through setListOrder; both grids and the click handlers read it, so
     * they always agree on positions.
     */
    boolean order_list;

    private GridView grid;
    private GridView gridEx;

    /**
     * Both flags are read once in onCreate and not refreshed in onResume; ejecutafuncion checks
     * PremiumUltraGlobal before opening the sync settings.
     */
    private boolean PremiumUltraGlobal;
    private boolean PremiumGlobal;

    /**
     * Progress dialog created lazily by showDialog and then reused; it stays null until first
     * shown, which hideDialogSync checks.
     */
    private Dialog dialog;

    /**
     * Promotional code from the launching intent, kept until onResume consumes it once.
     */
    private String codigoAct;

    /**
     * Builds the screen in a fixed order: toolbar, FAB, both drawers, then the saved list order,
     * the premium flags and any promotional code, and only then the works grid. IniciarVariables
     * must run before primeraVezGrid because that method's sort reads order_list. The end drawer
     * is locked closed so no swipe opens it; only a long press opens it, through openDrawer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal_files);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The FAB opens Nueva_Obra; from API 16 on, the launch uses the custom enter and exit
        // animations, and older versions start it plainly.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent info = new Intent();
                info.setClass(Principal_files.this, Nueva_Obra.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(),
                            R.anim.animation, R.anim.animation2);
                    startActivity(info, options.toBundle());
                } else {
                    startActivity(info);
                }

            }
        });

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layoutt);
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);

        navigationView = (NavigationView) findViewById(R.id.nav_view2);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(final MenuItem menuItem) {

                        final int id = menuItem.getItemId();

                        if (id == R.id.nav_file_renombra) {
                            ReName();
                        } else if (id == R.id.nav_file_duplicar) {
                            DuplicarFile();
                        } else if (id == R.id.nav_file_suprimir) {

                            // Deleting a work uses the sync-aware dialog when a device account of
                            // the app's type exists, so the deletion can be recorded in that
                            // account. With no account, the plain confirmation is used.
                            final AccountManager mAccountManager = AccountManager.get(Principal_files.this);
                            Account[] accounts = mAccountManager.getAccountsByType("com.tallerex.architecture");
                            if (accounts.length > 0) {

                                final Account account = accounts[0];
                                BorrarFileSyn(mAccountManager, account);

                            } else {
                                BorrarFile();
                            }

                        } else if (id == R.id.nav_open) {
                            // These explorer actions act on fileDetallesEx, which
                            // detalles_explorer_navigation sets on a long press; the work actions
                            // above act on FileLongtmp instead.
                            functions.openFile(fileDetallesEx, Principal_files.this);
                            CerrarNavigationView();
                        } else if (id == R.id.nav_compartir) {
                            functions.CompartirFile(fileDetallesEx, Principal_files.this);
                            CerrarNavigationView();
                        } else if (id == R.id.nav_getURL) {
                            subirArchivo(fileDetallesEx);
                        } else if(id == R.id.nav_file_renombraEx){
                            ReNameEx(fileDetallesEx);
                        } else if(id == R.id.nav_file_suprimirEx){
                            BorrarFileEx(fileDetallesEx);
                        }

                        // Returning false keeps the tapped item from being shown as selected. This
                        // listener does not close the end drawer itself; only the actions that
                        // call CerrarNavigationView do.
                        return false;
                    }
                });


        NavigationView navigationViewMain = (NavigationView) findViewById(R.id.nav_view);
        navigationViewMain.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(final MenuItem menuItem) {

                        final int id = menuItem.getItemId();

                        if (id == R.id.nav_codigo) {
                            functions.codigoPromocional(null, false, Principal_files.this);
                        } else if (id == R.id.nav_share) {
                            // Shares the app's promotional text as plain text through the system
                            // chooser.
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.compartirMSG));
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.compartircon)));

                        } else if (id == R.id.nav_subs) {
                            functions.startBiliing(Principal_files.this);

                        } else if (id == R.id.nav_whatsapp) {
                            functions.AbrirWhatsApp(Principal_files.this);
                        } else if (id == R.id.nav_conf) {

                            Intent info = new Intent();
                            info.setClass(Principal_files.this, configuracion.class);
                            startActivity(info);

                        } else if (id == R.id.nav_sync) {

                            // Sync and explorer entries go through mensajePersonalNoShow, which
                            // may show a notice first. The keys used here differ from those used
                            // by the toolbar menu, so the checkbox choice made from one place is
                            // remembered separately from the other.
                            mensajePersonalNoShow(getString(R.string.sync), getString(R.string.syncmsg),
                                     2, "syncronizar_files2");

                        } else if (id == R.id.nav_action_Explorer) {

                            // The notice appears only when opening the explorer; closing it calls
                            // ejecutafuncion(1) directly, which switches back to the works grid.
                            if (isExplorer == false) {
                                mensajePersonalNoShow(getString(R.string.exploradorArchivos), getString(R.string.explorerayuda),
                                        1, "explorer_folder");
                            } else {
                                ejecutafuncion(1);
                            }

                        }else if (id == R.id.nav_about) {
                            functions.aboutOpen(Principal_files.this);
                        } else if (id == R.id.nav_politica) {

                            // Opens the privacy notice page in a browser through an ACTION_VIEW
                            // intent.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.app-host.example/aviso-de-privacidad/"));
                            startActivity(browserIntent);

                        }else if(id == R.id.nav_changemode){

                            mensajeChangeMode();

                        }


                        // Every start-drawer tap, matched or not, ends by closing the start drawer
                        // and reporting the item as handled.
                        mDrawer.closeDrawer(GravityCompat.START);
                        return true;
                    }
                });

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.setDrawerListener(toggle);
        toggle.syncState();

        // Loads order_list from preferences; the grids built below sort by it.
        IniciarVariables();     //Obtiene el orden guardado de la lista.

       PremiumGlobal =  functions.GetPremiumGlobal(Principal_files.this);
       PremiumUltraGlobal= functions.GetUltraGlobal(Principal_files.this);

        // A codigoAct extra is only stored here; onResume hands it to functions.codigoPromocional
        // once and then clears it, so later resumes do not repeat it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                if (extras.containsKey("codigoAct")) {
                    codigoAct = extras.getString("codigoAct");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        grid = (GridView) findViewById(R.id.gridviewFiles);
        gridEx = (GridView) findViewById(R.id.gridviewFilesExcel);

        emptyFolder = (LinearLayout) findViewById(R.id.folderEmpty);
        emptyFolderEx = (LinearLayout) findViewById(R.id.folderEmpty2);
        addLiFolder = (LinearLayout) findViewById(R.id.direccion_folder);

        // primeraVezGrid builds the works grid and its handlers, and may open the create-work
        // prompt; UpdaterGet may then show an update prompt on top of it.
        primeraVezGrid();
        UpdaterGet();
    }

    /**
     * Refreshes whichever view is showing each time the activity returns to the front, because
     * files may have changed on another screen. In explorer mode the folder is reopened only once
     * the explorer adapter exists. That holds only after storage permission is granted and
     * primeraVezGridExplorer has run.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(isExplorer) {

            if(adapterExplorer!=null) {

                direccionActual(fileExplorerActual);
                openCarpeta(fileExplorerActual);
            }

        } else {
            ActualizaGrid();
        }

        if (codigoAct != null) {
            functions.codigoPromocional(codigoAct, false, this);
            codigoAct = null; //para evitar que se vuelva a recargar.
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_files, menu);

        // Kept so changeFolder can hide or show the sync action when switching views.
        menuSync = menu.findItem(R.id.action_sync);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_Ordenar) {

            // The sort choice is anchored to the toolbar view for this item. showMenu falls back
            // to a radio dialog if building the popup raises IllegalStateException.
            showMenu(findViewById(item.getItemId()));

        } else if (id == R.id.action_sync) {
            mensajePersonalNoShow(getString(R.string.sync), getString(R.string.syncmsg),
                     2, "syncronizar_files");
        } else if (id == R.id.action_Explorer) {

            if (isExplorer == false) {
                mensajePersonalNoShow(getString(R.string.exploradorArchivos), getString(R.string.explorerayuda),
                        1, "explorer_folder2");
            } else {
                ejecutafuncion(1);
            }

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Toggles between the works grid and the explorer, deciding by whether the explorer container
     * is currently shown. It keeps isExplorer, the FAB and the sync action in step with the
     * visible view. The first time the explorer opens, its grid is built; later openings re-list
     * the last visited folder so its contents are current.
     */
    private void changeFolder(){

        LinearLayout Explorer2 = (LinearLayout) findViewById(R.id.ExplorerDir);
        LinearLayout Explorer1 = (LinearLayout) findViewById(R.id.ExplorerArchivos);

        if (Explorer2.isShown()) {
            //Muestra Archivos
            Explorer1.setVisibility(View.VISIBLE);
            Explorer2.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
            menuSync.setVisible(true);
            isExplorer=false;
        } else {
            //Muestra el Explorer
            Explorer1.setVisibility(View.GONE);
            Explorer2.setVisibility(View.VISIBLE);
            fab.setVisibility(View.GONE);
            menuSync.setVisible(false);
            isExplorer=true;

            // adapterExplorer stays null until storage permission is granted, so this branch also
            // retries the first build after an earlier refusal.
            if(adapterExplorer==null){
                primeraVezGridExplorer();
            } else {

                direccionActual(fileExplorerActual);
                openCarpeta(fileExplorerActual);
            }

        }

    }

    /**
     * Swaps the works grid for its empty placeholder; after each call exactly one of the two is
     * visible.
     */
    private void Grid_Folder(boolean hayArchivos) {

        if (hayArchivos) {
            grid.setVisibility(View.VISIBLE);
            emptyFolder.setVisibility(View.GONE);
        } else {
            grid.setVisibility(View.GONE);
            emptyFolder.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Same swap as Grid_Folder, for the explorer grid and its placeholder.
     */
    private void Grid_FolderEx(boolean hayArchivos) {

        if (hayArchivos) {

            gridEx.setVisibility(View.VISIBLE);
            emptyFolderEx.setVisibility(View.GONE);
        } else {
            gridEx.setVisibility(View.GONE);
            emptyFolderEx.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns true only when writing to external storage is already allowed. Below API 23
     * permissions are granted at install, so it returns true at once. Otherwise it requests both
     * storage permissions and returns false. The answer arrives later in
     * onRequestPermissionsResult, which calls primeraVezGridExplorer again when permission is
     * granted.
     */
    private boolean verificaPermisos() {

        /*Verificar los permisos en vesiones < 23 es automatico. */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );

            return false;

        } else {
            return true;
        }

    }


    /**
     * Builds the explorer the first time, starting at the folder from getFolderExcel. Non-hidden
     * folders and non-hidden files are listed separately, each list is sorted the same way, and
     * folders go into FileExplorer before files. The item, long-press, up and home handlers are
     * installed here. Later folder changes reuse this adapter through openCarpeta.
     */
    private void primeraVezGridExplorer() {

        if (!verificaPermisos()) {
            return;
        }

        // ff keeps only non-hidden plain files and ff2 only non-hidden directories, so the two
        // listings never overlap and each entry appears once.
        FileFilter ff = new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return false;
                }
                return !file.isHidden();
            }
        };

        FileFilter ff2 = new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return !file.isHidden();
                }
                return false;
            }
        };

        File[] Filetemporals = getFolderExcel().listFiles(ff);
        File[] Folders = getFolderExcel().listFiles(ff2);

        if(order_list) {

            // Name order compares lower-cased names, so "apple", "Banana", "cherry" stay in that
            // order, whereas a plain compareTo would put "Banana" first.
            Arrays.sort(Filetemporals, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                }
            });

            Arrays.sort(Folders, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                }

            });

            for (int i = 0; i < Folders.length; i++) {
                FileExplorer.add(Folders[i]);
            }

            for (int i = 0; i < Filetemporals.length; i++) {
                FileExplorer.add(Filetemporals[i]);

            }

        } else {

            // Newest first: the comparator compares f2's time with f1's, so the file modified
            // later sorts ahead.
            Arrays.sort(Filetemporals, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });

            Arrays.sort(Folders, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }

            });

            for (int i = 0; i < Folders.length; i++) {
                FileExplorer.add(Folders[i]);
            }

            for (int i = 0; i < Filetemporals.length; i++) {
                FileExplorer.add(Filetemporals[i]);

            }

        }

        if (FileExplorer.size() == 0) {
            Grid_FolderEx(false);
        } else {
            Grid_FolderEx(true);
        }

        // The adapter receives FileExplorer itself; openCarpeta refills this same list and
        // notifies the adapter instead of building a new adapter.
        adapterExplorer = new AdapterFilesExplorer(this, FileExplorer);
        gridEx.setAdapter(adapterExplorer);

        direccionActual(getFolderExcel());

        gridEx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // Tapping a folder navigates into it, updating the breadcrumb first; any other
                // item is handed to functions.openFile.
                if(adapterExplorer.isFolder(position)) {
                    direccionActual(adapterExplorer.getItem(position));
                    openCarpeta(adapterExplorer.getItem(position));
                } else {

                    functions.openFile(adapterExplorer.getItem(position),Principal_files.this);
                }

            }
        });

        gridEx.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // A long press fills and opens the end drawer for the item and consumes the event,
                // so no tap follows.
                detalles_explorer_navigation(adapterExplorer.getItem(position));

                return true;
            }
        });

        ImageView upDir = (ImageView) findViewById(R.id.upDireccion);
        upDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // At the storage root the up button stays where it is; elsewhere it moves to the
                // parent. This lets the user climb from the starting documents folder up to the
                // storage root, but no higher.
                try {
                    if (fileExplorerActual.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                       fileExplorerActual = Environment.getExternalStorageDirectory().getAbsoluteFile();
                    } else {
                        fileExplorerActual = fileExplorerActual.getParentFile();
                    }
                    direccionActual(fileExplorerActual);
                    openCarpeta(fileExplorerActual);
                } catch(Exception ex){
                    ex.printStackTrace();
                }

            }
        });

        ImageView home = (ImageView) findViewById(R.id.homedirectrorio);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Home jumps to the storage root, not to the folder the explorer first opened.
                fileExplorerActual = Environment.getExternalStorageDirectory().getAbsoluteFile();
                direccionActual(fileExplorerActual);
                openCarpeta(fileExplorerActual);

            }
        });

    }


    /**
     * Used by onBackPressed. It moves the explorer one folder up and returns true. It returns
     * false at the storage root or on any error, which the caller treats as a possible exit.
     */
    private boolean upNivel(){

        try {
            if (fileExplorerActual.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                return false;
            } else {
                fileExplorerActual = fileExplorerActual.getParentFile();
            }

            direccionActual(fileExplorerActual);
            openCarpeta(fileExplorerActual);
            return true;

        } catch(Exception ex){
            ex.printStackTrace();
            return false;
        }


    }


    /**
     * Builds the breadcrumb for file and, as a side effect, makes it fileExplorerActual. The
     * storage-root prefix is removed from the absolute path and the rest is split on "/". Every
     * part but the last becomes a grey clickable label that opens the folder formed by the root
     * plus the parts up to it. The last part is shown in black and is not clickable, and each
     * label is preceded by a " / " separator.
     */
    private void direccionActual(final File file){

        try {

            fileExplorerActual = file.getAbsoluteFile();

            if(addLiFolder.getChildCount()>0){
                addLiFolder.removeAllViews();
            }

            String rootnav = Environment.getExternalStorageDirectory().getAbsolutePath();
            String folder = file.getAbsolutePath();
            String direccionStrr = folder.replace(rootnav, "");
            // For root /storage/emulated/0 and folder /storage/emulated/0/Documents/X, the
            // remainder /Documents/X splits into "", "Documents", "X". Index 0 is the empty piece
            // before the leading slash, so the loop starts at 1: "Documents" becomes a link and
            // "X" the current part. At the root itself the remainder splits into one empty part,
            // so only " / " is shown.
            String[] partes = direccionStrr.split("\\/");

            for(int i = 1 ; i < partes.length-1 ; i++) {

                TextView tv = new TextView(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                tv.setLayoutParams(layoutParams);
                tv.setText(partes[i]);
                tv.setTextColor(Color.parseColor("#8b8b8b"));
                tv.setFocusable(true);
                tv.setClickable(true);

                String tmp = rootnav;

                // Rebuilds the path for part i from the root plus parts 1 through i; in the
                // example above, i = 1 yields root + "/Documents".
                for(int k = 1; k < i+1 ; k++){
                    tmp+= File.separator+partes[k];
                }

                final File tmp2 = new File(tmp);
                tv.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        direccionActual(tmp2);
                        openCarpeta(tmp2);
                    }
                });

                TextView tv2 = new TextView(this);
                tv2.setLayoutParams(layoutParams);
                tv2.setText(" / ");
                tv2.setTextColor(Color.parseColor("#8b8b8b"));
                addLiFolder.addView(tv2,addLiFolder.getChildCount());

                addLiFolder.addView(tv,addLiFolder.getChildCount());

            }

            if(partes.length>0){
                TextView tv = new TextView(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                tv.setLayoutParams(layoutParams);
                tv.setText(partes[partes.length-1]);
                tv.setTextColor(Color.parseColor("#000000"));

                TextView tv2 = new TextView(this);
                tv2.setLayoutParams(layoutParams);
                tv2.setText(" / ");
                tv2.setTextColor(Color.parseColor("#8b8b8b"));
                addLiFolder.addView(tv2);

                addLiFolder.addView(tv);
            }

            // The scroll is posted so the new labels are laid out first; it then shows the right
            // end, the current folder, when the path is wider than the bar.
            addLiFolder.post(new Runnable() {
                @Override
                public void run() {
                    HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.scrollDireccion);
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }


    /**
     * Re-lists file into FileExplorer with the same filters and ordering as the first build:
     * non-hidden folders first, then non-hidden files, by name or newest first. It does not touch
     * the breadcrumb, so every caller runs direccionActual with the same folder first. Exceptions
     * are only logged.
     */
    private void openCarpeta(File file){

        try {

            FileFilter ff = new FileFilter() {
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return false;
                    }
                    return !file.isHidden();
                }
            };

            FileFilter ff2 = new FileFilter() {
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return !file.isHidden();
                    }
                    return false;
                }
            };

            File[] Filetemporals = file.listFiles(ff);
            File[] Folders = file.listFiles(ff2);

            // The list is cleared and refilled in place because the adapter was built over this
            // same list instance.
            FileExplorer.clear();

            if(order_list) {

                Arrays.sort(Filetemporals, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                    }
                });

                Arrays.sort(Folders, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                    }

                });

                for (int i = 0; i < Folders.length; i++) {
                    FileExplorer.add(Folders[i]);
                }

                for (int i = 0; i < Filetemporals.length; i++) {
                    FileExplorer.add(Filetemporals[i]);

                }

            } else {

                Arrays.sort(Filetemporals, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    }
                });

                Arrays.sort(Folders, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    }

                });

                for (int i = 0; i < Folders.length; i++) {
                    FileExplorer.add(Folders[i]);
                }

                for (int i = 0; i < Filetemporals.length; i++) {
                    FileExplorer.add(Filetemporals[i]);

                }
            }

            if (FileExplorer.size() == 0) {
                Grid_FolderEx(false);
            } else {
                Grid_FolderEx(true);
            }

            adapterExplorer.notifyDataSetChanged();
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }


    /**
     * Returns the explorer's starting folder: a subfolder named by the folderExcel string inside
     * the public Documents directory, or inside "Documents" under external storage before API 19.
     * Both levels are created when missing, so callers can list the folder at once.
     */
    private File getFolderExcel() {

        String folderMain;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            folderMain = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
        } else {
            folderMain = Environment.getExternalStorageDirectory() + "/Documents";
        }

        File rootfolder = new File(folderMain);

        if (!rootfolder.exists()) {
            rootfolder.mkdirs();
        }

        final File folder = new File(folderMain, getString(R.string.folderExcel));

        if (!folder.exists()) {
            folder.mkdirs();
        }

        return folder;
    }


    /**
     * Builds the works grid from the private "archivos" folder under getFilesDir, creating the
     * folder if missing. Files are sorted per order_list, and each cell gets the name and a label
     * from getDaysDifference. With no files the placeholder shows and DialogNuevaObra offers to
     * create one. The tap and long-press handlers are attached either way, so a grid filled later
     * by ActualizaGrid still responds.
     */
    private void primeraVezGrid(){

        isExplorer=false;

        File folder = new File(getFilesDir(), "archivos");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File[] Filetemporals = folder.listFiles();

        if(order_list) {

            Arrays.sort(Filetemporals, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                }
            });

        } else {

            Arrays.sort(Filetemporals, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });

        }

        // An empty folder sets no adapter here; the grid is first filled by a later ActualizaGrid,
        // for example in onResume.
        if (Filetemporals.length == 0) {
            Grid_Folder(false);
            DialogNuevaObra();
        } else {
            Grid_Folder(true);

            String[] FileNames = new String[Filetemporals.length];
            String[] FileDate = new String[Filetemporals.length];

            for (int i = 0; i < Filetemporals.length; i++) {

                FileNames[i] = Filetemporals[i].getName();
                FileDate[i] = getDaysDifference(new Date(Filetemporals[i].lastModified()));

            }

            AdapterFiles adapter = new AdapterFiles(this, FileNames, FileDate);
            grid.setAdapter(adapter);

        }

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // The handler re-lists and re-sorts the folder with the same rule as ActualizaGrid
                // instead of reading the adapter. Position therefore lines up only because both
                // sort by the same order_list.
                File folder = new File(getFilesDir(), "archivos");

                File[] Filetemporals = folder.listFiles();

                if(order_list) {

                    Arrays.sort(Filetemporals, new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                        }
                    });

                } else {

                    Arrays.sort(Filetemporals, new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                        }
                    });

                }

                // The chosen path goes into the shared "FileActual" preference before MainActivity
                // starts; the intent carries no extras, so this preference is the only hand-off
                // shown.
                SetNameFileGlobal(Filetemporals[position].getAbsolutePath());

                Intent info = new Intent();
                info.setClass(Principal_files.this, MainActivity.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation, R.anim.animation2);
                    startActivity(info, options.toBundle());
                } else {
                    startActivity(info);
                }

            }
        });

        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                File folder = new File(getFilesDir(), "archivos");

                File[] Filetemporals = folder.listFiles();

                if(order_list) {

                    Arrays.sort(Filetemporals, new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                        }
                    });

                } else {

                    Arrays.sort(Filetemporals, new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                        }
                    });

                }


                // FileLongtmp becomes the target for the end drawer's work actions: rename,
                // duplicate and delete all read it.
                FileLongtmp = Filetemporals[position];

                detalles_files_navigation();

                return true;
            }
        });

    }


/**
 * Opens the end drawer for the work in FileLongtmp. It shows the work group of actions and hides
 * both explorer groups. It then fills the header with the name and the detail rows with the size
 * from convertToStringBytes and the modification label from getDaysDifference.
 */
private void detalles_files_navigation(){

    try{

        mDrawer.openDrawer(GravityCompat.END);
        View header = navigationView.getHeaderView(0);
        TextView itemTitle =  (TextView) header.findViewById(R.id.titulo_file);
        itemTitle.setText(FileLongtmp.getName());

        ImageView imageView = (ImageView) header.findViewById(R.id.imageViewF);
        imageView.setImageResource(R.drawable.ic_file_color);

        Menu menu = navigationView.getMenu();
        menu.setGroupVisible(R.id.menuFile,true);
        menu.setGroupVisible(R.id.menuEx,false);
        menu.setGroupVisible(R.id.menuEx2,false);

        TextView valito = (TextView) menu.findItem(R.id.nav_item_file).getActionView().findViewById(R.id.text_file2);
        valito.setText("am");

        MenuItem iTamano = menu.findItem(R.id.nav_item_file2);
        TextView valitoDatos = (TextView) iTamano.getActionView().findViewById(R.id.text_file);
        valitoDatos.setText(getString(R.string.tamano));
        valitoDatos = (TextView) iTamano.getActionView().findViewById(R.id.text_file2);
        valitoDatos.setText(convertToStringBytes(FileLongtmp.length()));

        MenuItem iMOd = menu.findItem(R.id.nav_item_file3);
        valitoDatos = (TextView) iMOd.getActionView().findViewById(R.id.text_file);
        valitoDatos.setText(getString(R.string.modificado));
        Date lastModDate = new Date(FileLongtmp.lastModified());
        valitoDatos = (TextView) iMOd.getActionView().findViewById(R.id.text_file2);
        valitoDatos.setText(getDaysDifference(lastModDate));

    }catch (Exception ex){
        ex.printStackTrace();
    }

}

    /**
     * Explorer item last shown in the end drawer; the open, share, link, rename and delete actions
     * there operate on it.
     */
    private File fileDetallesEx;

    /**
     * Fills the end drawer for an explorer item. Folders hide the menuEx group and files show it,
     * with the get-link action only for .xlsx files under the folder from getFolderExcel. The
     * first detail row shows getExtension, which for a folder is the folder label. fileDetallesEx
     * is assigned last, so the drawer's actions keep the previous target if filling the drawer
     * throws.
     */
    private void detalles_explorer_navigation(File file){

        try {
            mDrawer.openDrawer(GravityCompat.END);

            View header = navigationView.getHeaderView(0);
            TextView itemTitle = (TextView) header.findViewById(R.id.titulo_file);
            itemTitle.setText(file.getName());

            ImageView imageView = (ImageView) header.findViewById(R.id.imageViewF);
            imageView.setImageResource(functionSync.getIconofExt(file));

            Menu menu = navigationView.getMenu();
            menu.setGroupVisible(R.id.menuFile, false);
            menu.setGroupVisible(R.id.menuEx2, true);

            MenuItem getURL = menu.findItem(R.id.nav_getURL);

            String ext = getExtension(file);

            if (file.isDirectory()) {
                menu.setGroupVisible(R.id.menuEx, false);
            } else {
                menu.setGroupVisible(R.id.menuEx, true);

                // contains() on the path also accepts files in subfolders of that folder. The
                // extension test matches "A.XLSX" too, because getExtension lower-cases the
                // extension.
                if (file.getAbsolutePath().contains(getFolderExcel().getAbsolutePath()) && ext.equals("xlsx")) {
                    getURL.setVisible(true);
                } else {
                    getURL.setVisible(false);
                }

            }

            TextView valito = (TextView) menu.findItem(R.id.nav_item_file).getActionView().findViewById(R.id.text_file2);
            valito.setText(ext);

            MenuItem iTamano = menu.findItem(R.id.nav_item_file2);
            TextView valitoDatos = (TextView) iTamano.getActionView().findViewById(R.id.text_file);
            valitoDatos.setText(getString(R.string.tamano));
            valitoDatos = (TextView) iTamano.getActionView().findViewById(R.id.text_file2);

            if (file.isDirectory()) {

                // A folder shows its child count instead of a size. Zero uses the plural label,
                // like any count other than 1; a folder that cannot be read has none.
                File[] subFiles = file.listFiles();
                if (subFiles == null) subFiles = new File[0];
                if (subFiles.length == 1) {
                    valitoDatos.setText(1 + " " + getString(R.string.elemento));
                } else {
                    valitoDatos.setText(subFiles.length + " " + getString(R.string.elementos));
                }

            } else {
                valitoDatos.setText(convertToStringBytes(file.length()));
            }


            MenuItem iMOd = menu.findItem(R.id.nav_item_file3);
            valitoDatos = (TextView) iMOd.getActionView().findViewById(R.id.text_file);
            valitoDatos.setText(getString(R.string.modificado));
            Date lastModDate = new Date(file.lastModified());
            valitoDatos = (TextView) iMOd.getActionView().findViewById(R.id.text_file2);
            valitoDatos.setText(getDaysDifference(lastModDate));

            fileDetallesEx = file;

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }


    /**
     * Returns the lower-cased text after the last dot, or "" when there is no dot or the dot is
     * the first or last character. For a directory it returns the folder label string instead,
     * which the drawer displays.
     */
    private String getExtension(File FileLong) {

        try{

            if (FileLong.isDirectory()) {
                return getString(R.string.carpeta);

            } else {
                String ext = "";
                String s = FileLong.getName();

                int i = s.lastIndexOf('.');

                // Examples: "Plan.XLSX" gives "xlsx", ".hidden" gives "" because the dot is at
                // index 0, and "name." gives "" because nothing follows the dot.
                if (i > 0 && i < s.length() - 1) {
                    ext = s.substring(i + 1).toLowerCase();
                }
                return ext;
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return "";

    }


    /**
     * Turns a modification time into a short label by comparing the calendar year and day of year
     * with today and with yesterday. The same day gives "Hoy" plus a 12-hour time, such as "Hoy
     * 3:05 PM", and the previous day gives "Ayer" plus the time. Another day this year gives the
     * weekday and date with only the first letter upper-cased, and an earlier year gives the date
     * alone.
     */
    private String getDaysDifference(Date fileDate) {


        Calendar fileTime = Calendar.getInstance();
        fileTime.setTimeInMillis(fileDate.getTime());

        Calendar now = Calendar.getInstance();

        Calendar yesterday = Calendar.getInstance();
        // yesterday is computed with Calendar.add, so on the first day of a year it falls in the
        // previous year and the year-and-day test still matches. Comparing the year as well keeps
        // the same day number from an older year from reading as today or yesterday.
        yesterday.add(Calendar.DATE, -1);

        if (now.get(Calendar.YEAR) == fileTime.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == fileTime.get(Calendar.DAY_OF_YEAR)) {
            return "Hoy " + DateFormat.format("h:mm aa", fileTime);
        } else if (yesterday.get(Calendar.YEAR) == fileTime.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == fileTime.get(Calendar.DAY_OF_YEAR)) {
            return "Ayer " + DateFormat.format("h:mm aa", fileTime);
        } else if (now.get(Calendar.YEAR) == fileTime.get(Calendar.YEAR)) {
            String date = DateFormat.format("E, dd/MMM/yyyy", fileTime).toString();
            return date.substring(0, 1).toUpperCase() + date.substring(1).toLowerCase();

        } else {
            return DateFormat.format("dd/MMM/yyyy", fileTime).toString();

        }

    }


    /**
     * commit() writes synchronously, so the path is stored before the next activity starts and
     * reads it.
     */
    private void SetNameFileGlobal(String name) {

        SharedPreferences preferences = getSharedPreferences("VarGlobal", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("FileActual", name);

        editor.commit();
    }


    /**
     * Writes into the shared "VarGlobal" store, the same store SetNameFileGlobal and getVarStr
     * use.
     */
    private void SetVarGlobal(String key, String name) {

        SharedPreferences preferences = getSharedPreferences("VarGlobal", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, name);

        editor.commit();
    }


    private void SetVarGlobalInt(String key, int valor) {

        SharedPreferences preferences = getSharedPreferences("VarGlobal", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, valor);

        editor.commit();
    }


    /**
     * Picks the largest unit whose divisor does not exceed size, scanning from TB down to B, and
     * formats the value through format. For example, 1,536 bytes fails the TB, GB and MB tests,
     * matches KB, and becomes 1.5, shown as "1.50 KB". A size of 0 matches no divisor, since even
     * the last divisor is 1, so the method returns null.
     */
    private static String convertToStringBytes(long size) {

        String[] textos = new String[5];
        textos[0] = "TB";
        textos[1] = "GB";
        textos[2] = "MB";
        textos[3] = "KB";
        textos[4] = "B";


        long[] divisores = new long[5];

        // The long literal makes each product long-valued; in int arithmetic 1024 to the fourth
        // power would overflow.
        divisores[0] = 1024l * 1024 * 1024 * 1024;
        divisores[1] = 1024l * 1024 * 1024;
        divisores[2] = 1024l * 1024;
        divisores[3] = 1024;
        divisores[4] = 1;

        for (int i = 0; i < divisores.length; i++) {

            if (size >= divisores[i]) {

                return format(size, divisores[i], textos[i]);

            }

        }

        return null;
    }



    /**
     * Divides as doubles and formats with digit grouping and exactly two decimals, using the
     * default locale's separators. A divisor of 1 leaves the value undivided, so 512 bytes shows
     * as "512.00 B".
     */
    private static String format(long value, long divisor, String unidad) {

        DecimalFormat formato;
        double result;

        if (divisor > 1) {
            result = (double) value / (double) divisor;
        } else {
            result = value;
        }
        formato = new DecimalFormat("#,##0.00");
        return formato.format(result) + " " + unidad;

    }


    /**
     * Asks to delete FileLongtmp, with a switch that also records the deletion in the account. The
     * hint text is visible only while the switch is off. Either way the works grid is rebuilt and
     * the end drawer closed after the local delete.
     */
    private void BorrarFileSyn(final AccountManager mAccountManager, final Account account) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String titulo = getString(R.string.deletefile);
        builder.setTitle(titulo);

        String texto = getString(R.string.deletefilemsg);
        builder.setMessage(texto);
        builder.setCancelable(false);

        View viewInflated = LayoutInflater.from(this).inflate(R.layout.borrar_file, null);

        final TextView msg = (TextView) viewInflated.findViewById(R.id.borarrmsg);
        final SwitchCompat borrarNube = (SwitchCompat) viewInflated.findViewById(R.id.borrarnube);

        borrarNube.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    msg.setVisibility(View.GONE);
                } else {
                    msg.setVisibility(View.VISIBLE);
                }

            }
        });


        builder.setView(viewInflated);


        builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // With the switch on, deleteSync must run before the local delete, because it
                // hashes the file's contents, which must still exist.
                if(borrarNube.isChecked()){

                    try {

                        deleteSync(mAccountManager,account);

                        FileLongtmp.delete();
                        ActualizaGrid();
                        CerrarNavigationView();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {

                    try {
                        FileLongtmp.delete();

                        ActualizaGrid();
                        CerrarNavigationView();
                    } catch (Exception ex) {

                    }

                }

            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()

        {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Plain confirmation used when no account exists. On yes it deletes FileLongtmp without
     * recording anything in an account, then rebuilds the grid and closes the end drawer.
     */
    private void BorrarFile() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        String titulo = getString(R.string.deletefile);
        builder.setTitle(titulo);

        String texto = getString(R.string.deletefilemsg);
        builder.setMessage(texto);
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                FileLongtmp.delete();

                ActualizaGrid();
                CerrarNavigationView();

            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()

        {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        android.app.AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Closes the end drawer only if it is open, so it can be called after any action.
     */
    private void CerrarNavigationView() {

        if (mDrawer.isDrawerOpen(GravityCompat.END)) {
            mDrawer.closeDrawer(GravityCompat.END);
        }

    }


    /**
     * Renames FileLongtmp inside the "archivos" folder to the typed name, which is limited to 50
     * characters. When the new name is free and renameTo succeeds, the grid is rebuilt and the
     * drawer closed. If an account exists, renameSync then records the change in it.
     */
    private void ReName() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.rename));

        final EditText input = new EditText(this);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        input.setText(FileLongtmp.getName());
        input.setSelection(input.getText().length());
        input.setSelectAllOnFocus(true);


        builder.setView(input);

        builder.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // An empty entry does nothing. The name is used as typed, with no extension added,
                // since works in this folder are listed by their plain file names.
                if (!input.getText().toString().equals("")) {

                    File folder = new File(getFilesDir(), "archivos");
                    File file = new File(folder, input.getText().toString());

                    if (!file.exists()) {

                        String nameOld = FileLongtmp.getName();

                        if (FileLongtmp.renameTo(file)) {

                            ActualizaGrid();
                            CerrarNavigationView();

                            try {
                                final AccountManager mAccountManager = AccountManager.get(Principal_files.this);
                                final Account[] accounts = mAccountManager.getAccountsByType("com.tallerex.architecture");

                                if (accounts.length > 0) {

                                    final Account account = accounts[0];
                                    // renameSync hashes the file at its new path, where the
                                    // contents now are; the old name is the one stored with the
                                    // hash.
                                    renameSync(mAccountManager, account,nameOld,file);

                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }

                    } else {

                        // A name held by another file shows ReName2; re-entering the unchanged
                        // name is ignored without a message.
                        if (!FileLongtmp.getName().equals(file.getName())) {
                            ReName2();
                        }

                    }
                }

            }
        });
        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        input.requestFocus();
    }


    /**
     * Appends one entry to the JSON array kept as the account's "deletenube" user data. The
     * entry's md5 comes from getMD5 of newFile, and its name is the old name's bytes in the
     * default charset, passed through Base64.encode. A missing or empty value starts a new array,
     * and the whole array is written back as one string. Errors are only logged, and setUserData
     * runs last, so a failure leaves the stored list unchanged.
     */
    private void renameSync(AccountManager mAccountManager, Account account, String old, File newFile) {

        try {

            String deletenube = mAccountManager.getUserData(account, "deletenube");
            JSONArray historyr;

            if (deletenube != null && !deletenube.equals("")) {
                historyr = new JSONArray(deletenube);
            } else {
                historyr = new JSONArray();
            }

            JSONObject objeto = new JSONObject();

            byte[] filedata = old.getBytes();

            objeto.put("md5", getMD5(newFile));
            objeto.put("name", Base64.encode(filedata));
            historyr.put(objeto);

            mAccountManager.setUserData(account, "deletenube", historyr.toString());

        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }


    /**
     * Same append as renameSync, but for FileLongtmp under its current name. The caller must run
     * it before deleting the file, because getMD5 reads the contents.
     */
    private void deleteSync(AccountManager mAccountManager, Account account) {

        try {
            String deletenube = mAccountManager.getUserData(account, "deletenube");
            JSONArray historyr;

            if (deletenube != null && !deletenube.equals("")) {
                historyr = new JSONArray(deletenube);
            } else {
                historyr = new JSONArray();
            }

            JSONObject objeto = new JSONObject();

            byte[] filedata = FileLongtmp.getName().getBytes();

            objeto.put("md5", getMD5(FileLongtmp));
            objeto.put("name", Base64.encode(filedata));

            historyr.put(objeto);

            mAccountManager.setUserData(account, "deletenube", historyr.toString());

        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Shown when the works folder is empty; it cannot be cancelled, and yes opens Nueva_Obra with
     * the same animations as the FAB.
     */
    private void DialogNuevaObra() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        String titulo = getString(R.string.noobra);
        builder.setTitle(titulo);

        String texto = getString(R.string.crearobra);
        builder.setMessage(texto);
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

               //Nueva obra
                Intent info = new Intent();
                info.setClass(Principal_files.this, Nueva_Obra.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation, R.anim.animation2);
                    startActivity(info, options.toBundle());
                } else {
                    startActivity(info);
                }

            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()

        {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });
        android.app.AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Tells the user that the chosen name already exists; its single button only closes it.
     */
    private void ReName2() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        String titulo = getString(R.string.rename);
        builder.setTitle(titulo);

        String texto = getString(R.string.yaexiste);
        builder.setMessage(texto);
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        android.app.AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Rebuilds the works grid from scratch. It re-lists "archivos", toggles the placeholder, sorts
     * per order_list and sets a new AdapterFiles with names and date labels. It is the common
     * refresh after rename, duplicate, delete, a change of order, resume and the end of a sync. It
     * must keep the same sort as the click handlers in primeraVezGrid so that positions match.
     */
    private void ActualizaGrid() {

        File folder = new File(getFilesDir(), "archivos");
        File[] Filetemporals = folder.listFiles();

        if (Filetemporals.length == 0) {
            Grid_Folder(false);
        } else {
            Grid_Folder(true);
        }

        if(order_list) {

            Arrays.sort(Filetemporals, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                }
            });

        } else {


            Arrays.sort(Filetemporals, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });

        }

        String[] FileNames = new String[Filetemporals.length];
        String[] FileDate = new String[Filetemporals.length];

        for (int i = 0; i < Filetemporals.length; i++) {

            FileNames[i] = Filetemporals[i].getName();
            FileDate[i] = getDaysDifference(new Date(Filetemporals[i].lastModified()));

        }

        AdapterFiles adapter = new AdapterFiles(this, FileNames, FileDate);
        grid.setAdapter(adapter);

    }


    /**
     * Copies FileLongtmp into "archivos" under a proposed name, the original plus " - copia". If
     * that name exists, the suffixes " (2)" through " (100)" are tried in turn. For example, with
     * "A - copia" and "A - copia (2)" present, the copy becomes "A - copia (3)". The grid is
     * rebuilt and the drawer closed whether or not the copy succeeds.
     */
    private void DuplicarFile() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        String titulo = getString(R.string.copy);
        builder.setTitle(titulo);

        final EditText input = new EditText(this);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        String nameEx = FileLongtmp.getName();
        input.setText(nameEx+" - copia");
        input.setSelection(input.getText().length());

        builder.setView(input);

        builder.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (!input.getText().toString().equals("")) {

                    File folder = new File(getFilesDir(), "archivos");
                    File file = new File(folder, input.getText().toString());

                    int totalVerificacion = 2;

                    // The loop stops at the first free name or after the " (100)" candidate,
                    // whichever comes first; the name it ends on is the one used.
                    while(file.exists() && totalVerificacion<101) {
                        file = new File(folder, input.getText().toString() + " (" + totalVerificacion + ")");
                        totalVerificacion++;
                    }

                    try{

                        copy(FileLongtmp,file);

                    } catch(IOException ex){
                        ex.printStackTrace();
                        // A partly written copy is removed, and the user is told.
                        file.delete();
                        Toast.makeText(Principal_files.this, getString(R.string.erroguardar), Toast.LENGTH_SHORT).show();
                    }

                    ActualizaGrid();
                    CerrarNavigationView();

                }

            }
        });
        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        android.app.AlertDialog dialog = builder.create();
        dialog.show();

    }


    /**
     * Streams src into dst, creating or truncating dst. The nested finally blocks close the output
     * and then the input even when a read or write throws, and the IOException still reaches the
     * caller.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, so the loop ends there, writing only the bytes
                // actually read in each pass.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }



    /**
     * Offers a choice between name and recent order, with the current order checked. Picking the
     * other order saves it through setListOrder and refreshes whichever view is showing; picking
     * the current order changes nothing.
     */
    private void showMenu(final View v){

        try {

            PopupMenu popup = new PopupMenu(this, v);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_nombre:

                            if (order_list == false) {
                                order_list = true;
                                setListOrder(true);
                                if(isExplorer){
                                    direccionActual(fileExplorerActual);
                                    openCarpeta(fileExplorerActual);
                                }else {
                                    ActualizaGrid();
                                }
                            }

                            return true;
                        case R.id.action_reciente:

                            if (order_list == true) {
                                order_list = false;
                                setListOrder(false);
                                if(isExplorer){
                                    direccionActual(fileExplorerActual);
                                    openCarpeta(fileExplorerActual);
                                }else {
                                    ActualizaGrid();
                                }
                            }

                            return true;
                        default:

                            return false;
                    }
                }
            });
            popup.getMenuInflater().inflate(R.menu.list_orden, popup.getMenu());
            Menu menu = popup.getMenu();

            if (order_list) {
                menu.findItem(R.id.action_nombre).setChecked(true);
            } else {
                menu.findItem(R.id.action_reciente).setChecked(true);
            }

            popup.show();

        } catch(IllegalStateException ex){
            ex.printStackTrace();

            // Fallback when the popup cannot be built: the same choice as a radio dialog, with the
            // same effect on order_list and the views.
            AlertDialog.Builder builde = new AlertDialog.Builder(this);

            View viewInflated = LayoutInflater.from(this).inflate(R.layout.alert_list_orden, null);
            final RadioButton r1 = (RadioButton) viewInflated.findViewById(R.id.radioButton);
            final RadioButton r2 = (RadioButton) viewInflated.findViewById(R.id.radioButton2);

            if (order_list) {
                r1.setChecked(true);
            } else {
                r2.setChecked(true);
            }

            builde.setView(viewInflated);

            builde.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    if (r1.isChecked()) {
                        if (order_list == false) {
                            order_list = true;
                            setListOrder(true);
                            if(isExplorer){
                                direccionActual(fileExplorerActual);
                                openCarpeta(fileExplorerActual);
                            }else {
                                ActualizaGrid();
                            }
                        }
                    } else if (r2.isChecked()) {
                        if (order_list == true) {
                            order_list = false;
                            setListOrder(false);
                            if(isExplorer){
                                direccionActual(fileExplorerActual);
                                openCarpeta(fileExplorerActual);
                            }else {
                                ActualizaGrid();
                            }
                        }
                    }
                }
            });

            builde.show();

        } catch(Exception ex){
            ex.printStackTrace();
        }

    }


    /**
     * Back first closes an open drawer, the start drawer before the end drawer. In the explorer
     * each press climbs one folder. At the storage root the first press only shows a hint, and a
     * second press within 2,000 ms leaves. From the works grid back leaves at once.
     */
    @Override
    public void onBackPressed() {

        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
            //barra lateral izquierda
        } else if( mDrawer.isDrawerOpen(GravityCompat.END)){
            mDrawer.closeDrawer(GravityCompat.END);
         //barra lateral derecha
        } else if(isExplorer){

            // tiempoPrimerClick is updated only at the root, so presses spent climbing never count
            // toward the double press.
            if(upNivel()==false){
                if (tiempoPrimerClick + 2000 > System.currentTimeMillis()) {
                    super.onBackPressed();
                    return;
                } else {
                    Toast.makeText(this, getString(R.string.backmew), Toast.LENGTH_SHORT).show();
                }
                tiempoPrimerClick = System.currentTimeMillis();
            }

        } else {

            super.onBackPressed();
        }

    }


    /**
     * Offers an update when the "update" preference holds a value other than the default -1 and
     * other than 10. The update button opens this package's page in the store app through an
     * ACTION_VIEW intent, and the other button only closes the dialog.
     */
    private void UpdaterGet() {

        SharedPreferences preferences = getSharedPreferences("update", Context.MODE_PRIVATE);
        int update = preferences.getInt("update", -1);

        if (update != -1 && update != 10) {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

            String titulo = getString(R.string.newversion);
            builder.setTitle(titulo);

            String texto = getString(R.string.updatenow);
            builder.setMessage(texto);
            builder.setIcon(R.drawable.update);

            builder.setPositiveButton(getString(R.string.actualizar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    String url = "market://details?id=" + getPackageName();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Set the data for the intent as the URL
                    i.setData(Uri.parse(url));
                    startActivity(i);

                }
            });

            builder.setNegativeButton(getString(R.string.valorarappdespues2), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    return;
                }
            });
            android.app.AlertDialog alert = builder.create();
            alert.show();

        }


    }


    //************************ OPCIONES DEL MENU ALERT INICIO *********************************************************************

    private void IniciarVariables() {

        // Default order is true, that is, by name, when nothing is stored yet.
        order_list = getListOrder();
    }


    /**
     * Reads the saved order from the "settup" store; true means by name.
     */
    private boolean getListOrder() {
        SharedPreferences preferences = getSharedPreferences("settup", Context.MODE_PRIVATE);
        return preferences.getBoolean("setting_list", true);
    }

    /**
     * Persists the order with commit() and updates the field too, so the stored and in-memory
     * order always agree.
     */
    private void setListOrder(boolean ListOrder) {

        SharedPreferences preferences = getSharedPreferences("settup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("setting_list", ListOrder);

        editor.commit();
        order_list = ListOrder;
    }


    /**
     * Checks reachability by requesting UrlTemp, returning true only for HTTP 200. The request
     * runs on a new thread, but the caller blocks on futureRun.get(), so the calling thread waits
     * for the answer. Each attempt is bounded by 15 s connect and 15 s read timeouts. With no
     * available, connected active network, false is returned without a request. I/O errors,
     * interruption and task failures all yield false.
     */
    public static boolean isOnline(final Context context, final String UrlTemp) {

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // setFollowRedirects is a static setting, so it applies to every later HttpURLConnection
        // in the process, not only this one.
        FutureTask<Boolean> futureRun = new FutureTask<Boolean>(new Callable<Boolean>() {
            public Boolean call() throws Exception {

                if (networkInfo.isAvailable() && networkInfo.isConnected()) {

                    try {
                        URL url = new URL(UrlTemp);

                        try {
                            HttpURLConnection.setFollowRedirects(true);
                            HttpURLConnection con = (HttpURLConnection) url.openConnection();
                            con.setRequestProperty("User-Agent", "Test");
                            con.setRequestProperty("Connection", "close");
                            con.setConnectTimeout(15000);
                            con.setReadTimeout(15000);
                            con.connect();

                            return (con.getResponseCode() == HttpURLConnection.HTTP_OK);

                        } catch (SSLException ex) {
                            //Reintenta forzando TLSv1.2

                            HttpsURLConnection.setFollowRedirects(true);
                            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

                            // Retry after an SSLException: the connection is opened again with a
                            // socket factory built from a TLSv1.2 context and wrapped in
                            // Tls12SocketFactory. An SSLException here is also an IOException, so
                            // a second failure ends as false.
                            SSLContext sc = SSLContext.getInstance("TLSv1.2");
                            sc.init(null, null, null);
                            con.setSSLSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                            con.setRequestProperty("User-Agent", "Test");
                            con.setRequestProperty("Connection", "close");
                            con.setConnectTimeout(15000);
                            con.setReadTimeout(15000);
                            con.connect();

                            return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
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

        Thread t = new Thread(futureRun);
        t.start();
        try {
            return futureRun.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return false;

    }


    /**
     * Shows a non-cancellable, indeterminate progress dialog titled with dialogP3. It is built
     * once and kept in dialog, and later calls re-show the same instance; hideDialogSync dismisses
     * it.
     */
    private void showDialog() {
        /**Funcion que muestra el dialog progress */

        if (dialog == null) {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.progressdialog);

            TextView Porcentaje = (TextView) dialog.findViewById(R.id.progressporcentaje);
            Porcentaje.setText("");

            TextView Porcentakb = (TextView) dialog.findViewById(R.id.progresskb);
            Porcentakb.setText("");

            TextView tituloid = (TextView) dialog.findViewById(R.id.tituloprogress);
            tituloid.setText(getString(R.string.dialogP3));


            dialog.setCancelable(false);
            dialog.show();
            ProgressBar mProgress = (ProgressBar) dialog.findViewById(R.id.progress_bar);
            mProgress.setIndeterminate(true);

        } else {
            dialog.show();
        }

    }


    /**
     * Reads from the "VarGlobal" store and returns null when the key is absent.
     */
    private String getVarStr(String key) {

        SharedPreferences preferences = getSharedPreferences("VarGlobal", Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }


    /**
     * Boolean counterpart of SetVarGlobal in the same "VarGlobal" store, with a synchronous
     * commit.
     */
    private void SetVarGlobal(String key, boolean ValorBool) {

        SharedPreferences preferences = getSharedPreferences("VarGlobal", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, ValorBool);

        editor.commit();
    }


    /**
     * Reached after the premium check in ejecutafuncion. With an account of the app's type, the
     * first one goes to opcionesSync; with none, the user is asked to sign in.
     */
    private void alarm() {

        final AccountManager mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager.getAccountsByType("com.tallerex.architecture");

        if (accounts.length > 0) {

            final Account account = accounts[0];
            opcionesSync(account, mAccountManager);

        } else {

            inicarSesion();
        }

    }


    /**
     * Shows the sync settings for account and writes each change at once. The auto-sync box
     * toggles automatic sync for the app's provider authority. The battery box stores "syncBat" as
     * "1" or "0", and the two radios store "opred" as "1" or "2". The dependent controls are
     * enabled only while auto-sync is on.
     */
    private void opcionesSync(final Account account, final AccountManager mAccountManager) {

        // A one-element array, so the callback below can set it from inside an anonymous class. It
        // holds whether a mobile network is available, and the auto-sync box re-enables the second
        // radio only when it is true.
        final boolean tipoRed[] = new boolean[1];

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        View viewInflated = LayoutInflater.from(this).inflate(R.layout.alert_sync, null);

        final AlertDialog closedialog;

        final CheckBox checkauto = (CheckBox) viewInflated.findViewById(R.id.checkauto);
        final CheckBox checkBat = (CheckBox) viewInflated.findViewById(R.id.checkBat);

        final RadioButton radioOpcion1 = (RadioButton) viewInflated.findViewById(R.id.radioButton);
        final RadioButton radioOpcion2 = (RadioButton) viewInflated.findViewById(R.id.radioButton2);

        final Button buttonSyncNow = (Button) viewInflated.findViewById(R.id.buttonSyncnow);
        final TextView cuenta = (TextView) viewInflated.findViewById(R.id.cerrarsesion);

        final TextView ultimasync = (TextView) viewInflated.findViewById(R.id.ultimasync);

        // The box starts from the system's current auto-sync setting, read before its listener is
        // attached, so this first setChecked writes nothing back.
        boolean sincro = ContentResolver.getSyncAutomatically(account, "com.tallerex.architecture.provider");
        checkauto.setChecked(sincro);


        checkauto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                ContentResolver.setSyncAutomatically(account, "com.tallerex.architecture.provider", b);

                checkBat.setEnabled(b);
                radioOpcion1.setEnabled(b);
                if (tipoRed[0]) {
                    radioOpcion2.setEnabled(b);
                }

            }
        });

        checkBat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (b) {
                    mAccountManager.setUserData(account, "syncBat", "1");
                } else {
                    mAccountManager.setUserData(account, "syncBat", "0");
                }

            }
        });

        radioOpcion1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    mAccountManager.setUserData(account, "opred", "1");
                }
            }
        });

        radioOpcion2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    mAccountManager.setUserData(account, "opred", "2");
                }
            }
        });

        checkBat.setEnabled(sincro);
        radioOpcion1.setEnabled(sincro);
        radioOpcion2.setEnabled(sincro);

        // These setChecked calls come after the listeners are attached, so they fire them and
        // write the stored values back to the account. Any stored "opred" other than "1" is
        // written back as "2".
        if (mAccountManager.getUserData(account, "syncBat").equals("1")) {
            checkBat.setChecked(true);
        } else {
            checkBat.setChecked(false);
        }

        if (mAccountManager.getUserData(account, "opred").equals("1")) {
            radioOpcion1.setChecked(true);
        } else {
            radioOpcion2.setChecked(true);
        }

        ultimasync.setText(getServerSyncMarker());

        try {
            // Obtener cuenta (account)
            String nombre = account.name;
            cuenta.setText(nombre);
        } catch (Exception ex) {
            ex.printStackTrace();
            cuenta.setText("");
        }


        // chkStatusRed runs on a worker thread and its result is applied on the UI thread. Until
        // then tipoRed[0] stays false, and a missing mobile network disables the second radio.
        new Thread(new Runnable() {
            public void run() {

                try {

                    final boolean type = chkStatusRed();

                    runOnUiThread(new Runnable() {
                        public void run() {

                            if (type == false) {
                                radioOpcion2.setEnabled(false);
                            }
                            tipoRed[0] = type;

                        }
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }).start();


        builder.setView(viewInflated);


        // Watches active and pending sync changes so the status line and progress dialog follow a
        // running sync. The callback may arrive off the UI thread, so the refresh is posted with
        // runOnUiThread. The observer is removed when the dialog is dismissed or when the user
        // taps the account name.
        final Object syncObserverHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE |
                        ContentResolver.SYNC_OBSERVER_TYPE_PENDING, new SyncStatusObserver() {

                    public void onStatusChanged(final int which) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                refreshSyncStatus(account, ultimasync);
                            }
                        });
                    }
                });


        builder.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // nada

            }
        });

        closedialog = builder.create();
        closedialog.show();

        // The dismiss listener removes the observer, so a closed settings dialog stops receiving
        // sync updates.
        closedialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if (syncObserverHandle != null) {
                    ContentResolver.removeStatusChangeListener(syncObserverHandle);
                }

                Log.d("cerrado", "ventana");

            }
        });

        buttonSyncNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The progress dialog shows first. It is closed by hideDialogSync, either here
                // when the server check fails or from refreshSyncStatus once the sync is neither
                // active nor pending.
                showDialog();

                new Thread(new Runnable() {
                    public void run() {

                        // The check address comes from a system property when set, otherwise from
                        // a built-in host, with a fixed path appended; isOnline blocks this worker
                        // thread, not the UI.
                        if (isOnline(Principal_files.this, System.getProperty("tallerex.servidor", "https://www.app-host.example") + "/excel/excel/php/ok.json")) {

                            runOnUiThread(new Runnable() {
                                public void run() {

                                    functionSync.sincronizarNow(account);

                                }
                            });

                        } else {

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    hideDialogSync();
                                    functions.no_internet(Principal_files.this);
                                }
                            });

                        }

                    }
                }).start();

            }
        });


        // Tapping the account name unregisters the observer before the sign-out prompt; outSesion
        // dismisses this dialog only after the sign-out succeeds.
        cuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (syncObserverHandle != null)
                    ContentResolver.removeStatusChangeListener(syncObserverHandle);

                outSesion(closedialog);

            }
        });


    }


    /**
     * Maps the sync state of account for the app's provider to the status text and the progress
     * dialog. Active and pending states show their messages and the dialog. Otherwise the
     * last-sync line from getServerSyncMarker is shown, and hideDialogSync rebuilds the works grid
     * and dismisses the dialog.
     */
    private void refreshSyncStatus(Account account, TextView ultimasync) {

        if (ContentResolver.isSyncActive(account, "com.tallerex.architecture.provider")) {
            showDialog();
            ultimasync.setText(getString(R.string.estadosync));

        } else if (ContentResolver.isSyncPending(account, "com.tallerex.architecture.provider")) {
            ultimasync.setText(getString(R.string.estadosync2));
            showDialog();

        } else {
            ultimasync.setText(getServerSyncMarker());
            hideDialogSync();

        }

    }


    /**
     * A prompt that cannot be cancelled; its only button starts login_new_user for a result with
     * request code 101, which onActivityResult matches.
     */
    private void inicarSesion() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String titulo = getString(R.string.inicioses);
        builder.setTitle(titulo);

        String texto = getString(R.string.msg1);
        builder.setMessage(texto);
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                Intent info = new Intent();
                info.setClass(Principal_files.this, login_new_user.class);
                startActivityForResult(info, 101);

            }

        });

        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Writes into the "settup" store, the same one that holds the list order and the notice
     * checkbox choices.
     */
    private void setVar(String key, boolean point) {

        SharedPreferences preferences = getSharedPreferences("settup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, point);

        editor.commit();
    }


    private void setVar(String key, int point) {

        SharedPreferences preferences = getSharedPreferences("settup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, point);

        editor.commit();
    }


    /**
     * Reads a boolean from the "settup" store, returning var when the key is absent.
     */
    private boolean getVar(String key, boolean var) {
        SharedPreferences preferences = getSharedPreferences("settup", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, var);
    }


    private int getVar(String key, int var) {
        SharedPreferences preferences = getSharedPreferences("settup", Context.MODE_PRIVATE);
        return preferences.getInt(key, var);
    }


    /**
     * Reads a long from the "VarGlobal" store, returning valor when the key is absent.
     */
    private long getVarLongGlobal(String key, long valor) {

        SharedPreferences preferences = getSharedPreferences("VarGlobal", Context.MODE_PRIVATE);
        return preferences.getLong(key, valor);

    }


    /**
     * Asks the user to sign out. On yes, a worker thread signs out the current Firebase user if
     * there is one and calls functionSync.removeAcount. The UI thread then shows a toast and
     * dismisses the sync dialog passed in. If any step throws, the error is only logged and the
     * sync dialog stays open.
     */
    private void outSesion(final AlertDialog alertDialog) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String titulo = getString(R.string.closeses);
        builder.setTitle(titulo);

        String texto = getString(R.string.closeses2);
        builder.setMessage(texto);

        builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                new Thread(new Runnable() {
                    public void run() {

                        try {

                            FirebaseAuth mAuth = FirebaseAuth.getInstance();
                            FirebaseUser mFirebaseUser = mAuth.getCurrentUser();
                            if (mFirebaseUser != null) {
                                mAuth.signOut();
                            }

                            functionSync.removeAcount(Principal_files.this);

                            runOnUiThread(new Runnable() {
                                public void run() {

                                    String txt2 = getString(R.string.sesionsalid);
                                    Toast.makeText(Principal_files.this, txt2, Toast.LENGTH_SHORT).show();
                                    alertDialog.dismiss();

                                }
                            });

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                }).start();

            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Reports whether the mobile network is available, from getNetworkInfo(TYPE_MOBILE). Any
     * exception, such as when the device reports no mobile network info, yields false.
     */
    private boolean chkStatusRed() {

        try {

            ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conectivtyManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (activeNetwork.isAvailable()) {
                return true;
            } else {
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }


    /**
     * Returns the lowercase hex MD5 of the file's contents, read in 2,048-byte chunks, with the
     * stream closed by try-with-resources. An I/O error returns null instead of throwing.
     */
    private static String getMD5(File file) throws NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance("MD5");
        try {
            try (InputStream is = new FileInputStream(file)) {
                return getDigest(is, digest, 2048);
            }
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return null;
    }


    /**
     * reset() clears any earlier state of md, so a reused digest starts clean. Each update uses
     * only the numBytes actually read, which matters for the final short chunk. The 16-byte MD5
     * result becomes 32 hex characters.
     */
    private static String getDigest(InputStream is, MessageDigest md, int byteArraySize)
            throws NoSuchAlgorithmException, IOException {

        md.reset();
        byte[] bytes = new byte[byteArraySize];
        int numBytes;
        while ((numBytes = is.read(bytes)) != -1) {
            md.update(bytes, 0, numBytes);
        }
        byte[] digest = md.digest();
        return new String(Hex.encodeHex(digest));
    }


    /**
     * Rebuilds the works grid so files changed by a sync appear, then dismisses the progress
     * dialog if it was ever created; errors are logged.
     */
    public void hideDialogSync() {
        /**Funcion que cierra el dialogProgress */

        try {

            ActualizaGrid();
            if (dialog != null)
                dialog.dismiss();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }



    /**
     * Builds the last-sync line from the first account's "fecha" user data, read as epoch
     * milliseconds and formatted as dd/MM/yyyy hh:mm a.
     */
    private String getServerSyncMarker() {

        String data;
        AccountManager mAccountManager = AccountManager.get(this);
        Account account = mAccountManager.getAccountsByType("com.tallerex.architecture")[0];

        data = mAccountManager.getUserData(account, "fecha");

        String err = mAccountManager.getUserData(account, "err");

        String mensajetmp = "";
        // A non-empty "err" value is appended on its own line. With no "fecha" the method returns
        // an empty string, even when an error is stored.
        if(err!=null && !err.equals("")){
            mensajetmp = "\nError: "+err;
        }

        if (!TextUtils.isEmpty(data)) {
            Format formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
            data = formatter.format(new Date(Long.parseLong(data)));
            return getString(R.string.ultimasyn) + " " + data + mensajetmp;

        }

        return "";
    }




    /**
     * Only request 101 from inicarSesion is handled; on RESULT_OK two long toasts confirm the
     * sign-in, and a cancelled login shows nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {

                String txt = getString(R.string.sesionin);
                Toast.makeText(this, txt, Toast.LENGTH_LONG).show();

                String txt2 = getString(R.string.sesionin2);
                Toast.makeText(this, txt2, Toast.LENGTH_LONG).show();

            }
        }
    }



    /**
     * On a grant the explorer is built now, completing the request started in verificaPermisos. On
     * a refusal or an empty result a toast appears and the explorer shows its empty placeholder.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    primeraVezGridExplorer();
                } else {
                    Toast.makeText(this, "No se concedió los premisos necesarios...", Toast.LENGTH_SHORT).show();
                    Grid_FolderEx(false);
                }
                break;
        }
    }


    /**
     * Hands the file and the drawer to UploadFileAsync and executes it with a single empty
     * argument; errors while starting it are logged.
     */
    private void subirArchivo(File file){

        try{

            new UploadFileAsync(Principal_files.this, file,mDrawer).execute("");

        } catch(Exception ex){
            ex.printStackTrace();
        }

    }


    /**
     * Renames an explorer item inside its own folder, editing the name without its extension. A
     * free name triggers renameTo and a refresh of the current folder. A name held by another item
     * shows ReName2, and the unchanged name does nothing.
     */
    private void ReNameEx(final File file ){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.rename));

        final EditText input = new EditText(this);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});

        final String ext = getExtension(file);
        // The extension is stripped case-insensitively, so "Plan.XLSX" shows "Plan", and
        // Pattern.quote keeps the dot literal. Without quote, "." would match any character.
        String nameEx = file.getName().replaceAll("(?i)" + Pattern.quote("." + ext), "");

        input.setText(nameEx);
        input.setSelection(input.getText().length());
        input.setSelectAllOnFocus(true);

        builder.setView(input);

        builder.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (!input.getText().toString().equals("")) {

                    String nameChk = "";

                    // Folders take the typed text as is. Files get the lower-case extension added
                    // back, so "Plan2" is saved as "Plan2.xlsx".
                    if(file.isDirectory()){
                       nameChk = input.getText().toString();
                    }else {
                        nameChk = input.getText().toString() + "." + ext;
                    }

                    File file2 = new File(file.getParentFile(), nameChk);

                    if (!file2.exists()) {

                        if (file.renameTo(file2)) {
                            direccionActual(fileExplorerActual);
                            openCarpeta(fileExplorerActual);
                            CerrarNavigationView();
                        }

                    } else {

                        if (!file.getName().equals(file2.getName())) {
                            ReName2();
                        }

                    }
                }

            }
        });
        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        input.requestFocus();
    }



    /**
     * Confirms deleting an explorer item, with one message for a file, one for an empty folder and
     * one for a non-empty folder. A file or an empty folder is deleted on the UI thread and the
     * folder view refreshed at once.
     */
    private void BorrarFileEx(final File file) {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String titulo = getString(R.string.deletefile);
            builder.setTitle(titulo);

            if(file.isDirectory()){

                String texto = "";

                if(file.listFiles().length==0){
                     texto = getString(R.string.deletefilemsg2);
                }  else {
                    texto = getString(R.string.deletefilemsg3);
                }

                builder.setMessage(texto);

            } else {

                String texto = getString(R.string.deletefilemsg);
                builder.setMessage(texto);

            }

            builder.setCancelable(false);

            builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    boolean refresh = true;

                    try {

                        if(file.isDirectory()){

                            File[] total = file.listFiles();

                            if(total.length==0){
                                file.delete();
                            }  else {

                                // A non-empty folder is deleted recursively on a worker thread.
                                // refresh is set false so the view refreshes only after that
                                // thread finishes, from runOnUiThread, and not while files still
                                // exist.
                                refresh = false;

                                new Thread(new Runnable() {
                                    public void run() {

                                        deleteFolder(file);

                                        runOnUiThread(new Runnable() {
                                            public void run() {

                                                direccionActual(fileExplorerActual);
                                                openCarpeta(fileExplorerActual);

                                            }
                                        });

                                    }
                                }).start();

                            }

                        }  else {
                            file.delete();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();

                        String txt2 = getString(R.string.nodelete);
                        Toast.makeText(Principal_files.this, txt2, Toast.LENGTH_LONG).show();
                    }

                    if(refresh){

                        direccionActual(fileExplorerActual);
                        openCarpeta(fileExplorerActual);

                    }

                    CerrarNavigationView();

                }
            });

            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()

            {
                public void onClick(DialogInterface dialog, int id) {
                    return;
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        }catch (Exception ex){
            ex.printStackTrace();
        }

    }


    /**
     * Deletes depth-first, removing the children and recursing into subfolders before the folder
     * itself, because File.delete does not remove a directory that still has entries. Individual
     * failures are not reported; when listFiles returns null, only the folder itself is attempted.
     */
    static private void deleteFolder(File file) {

        try {
            File[] childFiles = file.listFiles();

            if (childFiles != null) {

                for (File childFile : childFiles) {
                    if(childFile.isDirectory()){

                        deleteFolder(childFile);

                    } else {
                        childFile.delete();
                    }
                }

            }

            file.delete();

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }



//******************mensajes importantes con chek para no mostrar******************************************************************************

private void mensajePersonalNoShow(String titulo, String msg, final int functionS,final String ID_MSG) {

    // Runs action functionS, first showing the title and message unless the checkbox was ticked
    // earlier for ID_MSG. The dialog cannot be cancelled, and its only button stores the checkbox
    // state under ID_MSG in "settup" and then runs the action.
    try {

        boolean noShow = getVarSettup(ID_MSG);

        if (noShow) {
            ejecutafuncion(functionS);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titulo);
        builder.setMessage(msg);
        builder.setCancelable(false);

        View view = LayoutInflater.from(this).inflate(R.layout.noshow_message, null);
        final CheckBox no_show = (CheckBox) view.findViewById(R.id.noshow_checkBox);
        builder.setView(view);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                setVarSettup(ID_MSG, no_show.isChecked());
                ejecutafuncion(functionS);
                return;

            }
        });
        builder.show();

    } catch (Exception ex) {
        ex.printStackTrace();
    }

}

    /**
     * An absent key reads as false, so each notice shows until its checkbox is ticked once.
     */
    private boolean getVarSettup(String key) {

        SharedPreferences preferences = getSharedPreferences("settup", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    /**
     * Stores the checkbox state with a synchronous commit, so the choice holds even if the action
     * that follows leaves the screen.
     */
    private void setVarSettup(String key, boolean var) {

        SharedPreferences preferences = getSharedPreferences("settup", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, var);

        editor.commit();

    }



    /**
     * Dispatches the action codes used by mensajePersonalNoShow. Code 1 toggles between the works
     * grid and the explorer through changeFolder. Code 2 opens the sync settings through alarm
     * only when PremiumUltraGlobal is set, and otherwise calls functions.mensajePremiumU. Other
     * codes do nothing, and exceptions are logged.
     */
    private void ejecutafuncion(int funtion){

        try {
            switch (funtion) {
                case 1://Cargar / Cerrar el explorador de archivos...
                    changeFolder();
                    break;
                case 2:
                    if (PremiumUltraGlobal) {
                        alarm();
                    } else {
                        functions.mensajePremiumU(this);
                    }
                    break;
                default:
                    break;
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }

    }


    /**
     * On yes, stores TipoModo = 1 through functions.setVarInt, opens modoBasico and finishes this
     * activity, so back from there does not return here; no leaves everything unchanged.
     */
    private void mensajeChangeMode() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.modeBasico2));
        builder.setMessage(getString(R.string.modeBasico));

        builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                functions.setVarInt("TipoModo",1,Principal_files.this);

                Intent info = new Intent();
                info.setClass(Principal_files.this, modoBasico.class);
                startActivity(info);

                //cerramos esta actividad
                finish();

            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()

        {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        builder.show();

    }




}
