/*
 * Account sign-up screen. validateForm checks the email, password and confirmation first; a modal
 * spinner then appears while a worker thread checks connectivity through isOnline. Back on the UI
 * thread, an online result calls Firebase to create the user, and an offline one closes the
 * spinner and shows a no-internet alert. On success the new account goes to functionSync and a
 * verification email is sent; its confirmation dialog finishes the activity with RESULT_OK. On
 * failure functionSync.removeAcount is called instead.
 */
package com.tallerex.architecture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.tallerex.architecture.sync.functionSync;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

public class Fragment_newuser extends Fragment {

    private EditText correo, contraseña, confcontraseña;
    private Button crearCuenta;

    /**
     * Set by showDialog and dismissed by hideDialog, so hideDialog depends on showDialog having
     * run first.
     */
    Dialog dialog;

    private FirebaseAuth mAuth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_newuser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        correo = (EditText) view.findViewById(R.id.text_user);
        contraseña = (EditText) view.findViewById(R.id.text_password);
        confcontraseña = (EditText) view.findViewById(R.id.text_confpassword);
        crearCuenta = (Button) view.findViewById(R.id.button_login);

        mAuth = FirebaseAuth.getInstance();

        crearCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crearCuenta();
            }
        });

        if (getResources().getBoolean(R.bool.isTablet))
        {
            // The params object belongs to the view, so changing its width before the first layout
            // pass is enough for tablets to get the capped width.
            LinearLayout iniciar = (LinearLayout) view.findViewById(R.id.cajamaxTblet);
            ViewGroup.LayoutParams params = iniciar.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.maxLinearTablet);
        }
    }

    /**
     * isOnline blocks until its network probe finishes, so it runs on a worker thread; the result
     * goes back to the UI thread because both outcomes touch views and dialogs.
     */
    private void crearCuenta()
    {
        if (!validateForm())
            return;

        // The spinner is shown before the check; the offline branch dismisses it here, and the
        // online one dismisses it when Firebase answers while the fragment is still attached.
        showDialog();

        new Thread(new Runnable() {
            public void run() {
                // A fragment detached meanwhile (the screen left) ends the attempt; it is only logged.
                try {
                final boolean connected = Fragment_newuser.isOnline(getContext());

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Email and password are read here, after the check, so text typed during
                        // the probe is what gets sent.
                        if (connected)
                            createAccount(correo.getText().toString(), contraseña.getText().toString());
                        else
                        {
                            hideDialog();
                            no_internet();
                        }
                    }
                });

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Every check runs instead of stopping at the first failure, so each field shows its error at
     * the same time.
     */
    private boolean validateForm() {
        boolean valid = true;

        String Ucorreo = correo.getText().toString();
        if (TextUtils.isEmpty(Ucorreo)) {
            correo.setError(getString(R.string.ingcorreo));
            valid = false;
        } else {
            correo.setError(null);
        }

        String Upassword = contraseña.getText().toString();
        if (TextUtils.isEmpty(Upassword)) {
            contraseña.setError(getString(R.string.ingpass));
            valid = false;
        } else {
            contraseña.setError(null);
        }

        String UpasswordCont = confcontraseña.getText().toString();
        // The confirmation is compared with the password as typed; two empty fields pass this
        // check but fail the emptiness and length checks.
        if (!Upassword.equals(UpasswordCont)) {
            confcontraseña.setError(getString(R.string.noigualpass));
            valid = false;
        } else {
            confcontraseña.setError(null);
        }

        // This check runs last and replaces any earlier password error: an empty password ends up
        // with the 6-character message, and a matching "abc"/"abc" pair fails only here.
        if (Upassword.length() < 6)
        {
            contraseña.setError(getString(R.string.ingpass2));
            valid = false;
        }
        else
        {
            contraseña.setError(null);
        }

        return valid;
    }

    private void showDialog()
    {
        // A title-less modal dialog reuses a shared progress layout; its percentage and size
        // labels are blanked, and the bar is made indeterminate after show because no progress is
        // reported.
        dialog=new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progressdialog);

        TextView progress_porcentaje=(TextView) dialog.findViewById(R.id.progressporcentaje);
        progress_porcentaje.setText("");
        TextView progress_kb=(TextView) dialog.findViewById(R.id.progresskb);
        progress_kb.setText("");
        TextView title=(TextView) dialog.findViewById(R.id.tituloprogress);
        title.setText(getString(R.string.dialogP3));

        dialog.setCancelable(false);
        dialog.show();

        ProgressBar progressBar=(ProgressBar)dialog.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);
    }

    private void createAccount(String email, String password) {

        // The listener is not bound to the activity, so it still runs when the app went to the
        // background meanwhile; a fragment no longer attached has nothing to update.
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!isAdded()) return;
                        if (task.isSuccessful()) {
                            // A successful create leaves the new user signed in, which
                            // getCurrentUser here and sendEmailVerification both rely on.
                            FirebaseUser user = mAuth.getCurrentUser();
                            Toast.makeText(getContext(), getString(R.string.cuentanueva),
                                    Toast.LENGTH_SHORT).show();
                            sendEmailVerification();
                            // The password passed on is the one typed into the form, since the
                            // Firebase user does not expose it.
                            updateUI(user,password);
                        } else {
                            Toast.makeText(getContext(), "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();

                            // A failed create passes null, which takes the removeAcount branch of
                            // updateUI.
                            updateUI(null,null);
                        }

                        // The spinner closes on both outcomes; the verification dialog from
                        // sendEmailVerification appears later, after it is gone.
                        hideDialog();
                    }
                });
    }

    private void hideDialog()
    {
        dialog.dismiss();
    }

    private void updateUI(FirebaseUser user,String pass) {
        if (user != null)
            functionSync.createCuenta(getContext(), user.getEmail(), pass, user.getUid());
        else
            functionSync.removeAcount(getContext());
    }

    private void no_internet()
    {
        // The OK listener is empty, but the button still closes the dialog, and the filled form
        // stays for another try.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getString(R.string.nointernet));
        builder.setMessage(getString(R.string.nointernet2));
        builder.setIcon(R.drawable.nosignal);

        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    //-----------------------------------------------------------------------------//
    private static boolean isOnline(Context context) {

        // The active network is read on the caller's thread, then the server probe runs as a
        // FutureTask on its own thread while get() blocks the caller until the probe is done.
        final NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        // Get result from inner thread
        FutureTask<Boolean> validNetworkConnection = new FutureTask<Boolean>(new Callable<Boolean>() {
            public Boolean call() throws Exception {

                // The result is online only when the device has a connected network and the server
                // answers this URL with HTTP 200; any other status or error gives false.
                if (networkInfo.isAvailable() && networkInfo.isConnected()) {
                    try {
                        // The base address comes from the tallerex.servidor system property when
                        // it is set, and otherwise from the built-in default.
                        URL url = new URL(System.getProperty("tallerex.servidor", "https://www.connectivity-check.example") + "/excel/excel/php/ok.json");

                        try{
                            //Configuramos todo en modo normal (puede envair error si el servidor esta en TLSv1.2)
                            HttpURLConnection.setFollowRedirects(true);

                            // setFollowRedirects is a static switch that affects every
                            // HttpURLConnection in the process. Connect and read timeouts are 5000
                            // ms each, and only the status code is read, never the body.
                            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                            urlConnection.setRequestProperty("User-Agent", "Test");
                            urlConnection.setRequestProperty("Connection", "close");
                            urlConnection.setConnectTimeout(5000);
                            urlConnection.setReadTimeout(5000);
                            urlConnection.connect();
                            return (urlConnection.getResponseCode() == 200);

                        } catch (SSLException e) {

                            //Configuramos todo en modo TLSv1.2 (en caso de que el servidor solo permita conexiones de este tipo seguro)
                            HttpsURLConnection.setFollowRedirects(true);

                            // After a TLS failure the same URL is reopened with a socket factory
                            // built from a TLSv1.2 context using default key managers, trust
                            // managers and randomness, wrapped by Tls12SocketFactory; the cast
                            // requires an https address.
                            HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();

                            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
                            sslcontext.init(null,null,null);

                            SSLSocketFactory tls12Factory = new Tls12SocketFactory(sslcontext.getSocketFactory());

                            urlConnection.setSSLSocketFactory(tls12Factory);

                            urlConnection.setRequestProperty("User-Agent", "Test");
                            urlConnection.setRequestProperty("Connection", "close");
                            urlConnection.setConnectTimeout(5000);
                            urlConnection.setReadTimeout(5000);
                            urlConnection.connect();
                            return (urlConnection.getResponseCode() == 200);

                        }
                    } catch (IOException e) {
                        // Any I/O failure on either attempt, including timeouts, is logged and
                        // ends in false.
                        Log.e("Network", "Error checking internet connection", e);
                    }
                } else {
                    Log.d("Network", "No network available!");
                }
                return false;
            }

        });

        new Thread(validNetworkConnection).start();

        try {
            // Errors thrown inside call(), such as a TLSv1.2 context that cannot be created,
            // arrive as ExecutionException and also give false.
            return validNetworkConnection.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return false;
    }
    //-----------------------------------------------------------------------------//

    private void sendEmailVerification() {

        // This uses the user that createAccount has just signed in; the result only chooses
        // between the closing dialog and an error toast.
        mAuth.getCurrentUser().sendEmailVerification()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!isAdded()) return;

                        if (task.isSuccessful()) {
                            envioCorreo();
                        } else {
                            Toast.makeText(getContext(), "Failed to send verification email.",
                                    Toast.LENGTH_SHORT).show();

                        }
                    }
                });
    }

    private void envioCorreo()
    {
        // The dialog cannot be dismissed without tapping OK, so the screen closes only then and
        // returns RESULT_OK to the caller.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getString(R.string.cuentanueva));
        builder.setMessage(getString(R.string.enviocorre));

        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.acpetar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        builder.show();
    }
}
