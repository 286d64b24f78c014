package com.tallerex.architecture;

import android.app.Application;

/**
 * La aplicacion: guarda, mientras vive el proceso, si la pantalla de inicio ya se mostro, para
 * mostrarla una sola vez por proceso.
 */
public class VariablesGlobal extends Application {

    private boolean splashScreen = false;

    public boolean getSplashScreen() {
        return splashScreen;
    }

    public void setSplashScreen(boolean splashScreen) {
        this.splashScreen = splashScreen;
    }
}
