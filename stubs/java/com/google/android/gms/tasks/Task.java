// Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks API): a task that is
// already finished when it is handed out; a listener added for an activity runs on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final boolean exito;
    private final TResult resultado;

    Task(boolean exito, TResult resultado) {
        this.exito = exito;
        this.resultado = resultado;
    }

    public static <T> Task<T> terminada(boolean exito, T resultado) {
        return new Task<T>(exito, resultado);
    }

    public boolean isSuccessful() {
        return exito;
    }

    public Task<TResult> addOnCompleteListener(final Activity activity, final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // As in the real API, a listener bound to an activity is dropped once it is gone.
                if (!activity.isFinishing())
                    listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
