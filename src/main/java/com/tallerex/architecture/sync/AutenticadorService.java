package com.tallerex.architecture.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Servicio que entrega el Autenticador de las cuentas al sistema. */
public class AutenticadorService extends Service {

    private Autenticador autenticador;

    @Override
    public void onCreate() {
        autenticador = new Autenticador(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return autenticador.getIBinder();
    }
}
