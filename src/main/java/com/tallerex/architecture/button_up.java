/*
 * A compound view whose arrow button rotates to 180 degrees and back to 0 on each tap. After each
 * toggle it reports the new state to a registered onClickButListener, passing true when the arrow
 * is back in its down position.
 */
package com.tallerex.architecture;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class button_up extends LinearLayout {
    Context context;
    ImageButton boton;
    boolean abajo;

    public button_up(Context context) {
        super(context);
        this.context = context;
        inicializar();
    }

    public button_up(Context context, AttributeSet attrs) {
        super(context, attrs);
        inicializar();
    }

    private void inicializar() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.button_up_down, this, true);

        // Starts in the down position, so the first tap rotates the arrow up and reports false.
        abajo = true;
        boton = findViewById(R.id.button_down);
        boton.animate().setDuration(300);
        boton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (abajo) {
                    try {
                        boton.animate().rotation(180).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                    } catch (Exception e) {}
                    abajo = false;
                } else {
                    try {
                        boton.animate().rotation(0).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                    } catch (Exception e) {}
                    abajo = true;
                }

                // With no listener set, the tap still rotates the arrow and flips the state.
                if (listener != null) {
                    listener.onClickOpen(abajo);
                }
            }
        });
    }

    private onClickButListener listener;

    public void setonClickListener(onClickButListener listener) {
        this.listener = listener;
    }
}
