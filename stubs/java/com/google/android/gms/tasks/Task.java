// Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks API): a task that is
// already finished when it is handed out; its listeners run on the main thread.
package com.google.android.gms.tasks;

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

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
