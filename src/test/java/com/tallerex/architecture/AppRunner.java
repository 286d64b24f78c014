package com.tallerex.architecture;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Servidor;

/**
 * The start: runs the launcher activity `inicio` under Robolectric, with the stand-in server up, follows it to
 * the screen it opens and prints that screen (its activity and the texts on it, and a dialog it shows). Not part of the test run:
 *   mvn -q test -Dtest=AppRunner            (first start: the intro screen)
 *   mvn -q test -Dtest=AppRunner -DTipoModo=2   (the mode stored as on a later start: 2 = projects list)
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        Servidor servidor = new Servidor(0);
        System.setProperty("tallerex.servidor", servidor.base());
        String modo = System.getProperty("TipoModo");
        if (modo != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("settup", Context.MODE_PRIVATE).edit()
                    .putInt("TipoModo", Integer.parseInt(modo)).commit();
        }
        Robolectric.buildActivity(inicio.class).setup();
        System.out.println("=== inicio (splash) shown ===");
        Intent siguiente = null;
        for (int i = 0; i < 300 && siguiente == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
            siguiente = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Activity pantalla = Robolectric.buildActivity(
                Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class), siguiente)
                .setup().get();
        shadowOf(getMainLooper()).idle();
        System.out.println("=== " + pantalla.getClass().getName() + " ===");
        imprimir(pantalla.getWindow().getDecorView(), 0);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("=== dialog ===");
            imprimir(dialogo.getWindow().getDecorView(), 0);
        }
        servidor.parar();
    }

    private static void imprimir(View v, int nivel) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  ".repeat(nivel) + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                imprimir(((ViewGroup) v).getChildAt(i), nivel + 1);
            }
        }
    }
}
