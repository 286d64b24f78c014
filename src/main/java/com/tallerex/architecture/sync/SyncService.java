/*
 * Gives the system's sync manager the binder of one process-wide SyncAdapter, built in onCreate
 * under a class lock so later service creations reuse the same instance.
 */
package com.tallerex.architecture.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Servicio que entrega el SyncAdapter de las obras al sistema. */
public class SyncService extends Service {

    private static SyncAdapter adapter;

    @Override
    public void onCreate() {
        synchronized (SyncService.class) {
            if (adapter == null)
                adapter = new SyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }
}
