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
    Context contextt;
    ImageButton butt;
    boolean abajo;

    public button_up(Context context) {
        super(context);
        contextt = context;
        inicializar();
    }

    public button_up(Context context, AttributeSet atts) {
        super(context, atts);
        inicializar();
    }

    private void inicializar() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.button_up_down, this, true);

        abajo = true;
        butt = findViewById(R.id.button_down);
        butt.animate().setDuration(300);
        butt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (abajo) {
                    try {
                        butt.animate().rotation(180).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                    } catch (Exception e) {}
                    abajo = false;
                } else {
                    try {
                        butt.animate().rotation(0).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                    } catch (Exception e) {}
                    abajo = true;
                }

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
