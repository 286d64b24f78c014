/*
 * Feeds a RecyclerView from one mixed list in which gant_call_Part objects become read-only rows
 * and gant_call objects become rows whose five fields are clickable. getItemViewType picks the row
 * kind from each element's runtime class, onCreateViewHolder inflates the matching layout and
 * holder, and onBindViewHolder casts the element back and lets the holder fill its views. Clicks
 * on a gant_call row go to the onClickRecyclerListener given to the constructor, together with the
 * row position and all of that row's values. The list is set through setFilas and shared by all
 * three callbacks.
 */
package com.tallerex.architecture;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class gant_call_adapter_Part extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives every click from gant_call rows; the same instance is handed to each SMSViewHolder
     * bind.
     */
    private final onClickRecyclerListener listener;
    /**
     * Rows in display order; elements may be gant_call_Part or gant_call and are told apart by
     * instanceof. The list starts empty, so the adapter reports zero items until setFilas is
     * called.
     */
    private List<Object> filas = new ArrayList<>();

    /**
     * View type codes returned by getItemViewType and matched in both onCreateViewHolder and
     * onBindViewHolder; the three switches must agree on them.
     */
    static final int TYPE_PARTIDA = 1;
    private static final int TYPE_ACTIVIDAD = 2;
    private Context context;

    public gant_call_adapter_Part(Context context, onClickRecyclerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps the caller's list object itself, so later changes to it show through. It does not
     * notify the RecyclerView, so a redraw needs a separate notify call by the caller.
     */
    public void setFilas(List<Object> filas) {
        this.filas = filas;
    }

    @Override
    public int getItemViewType(int position) {
        // gant_call_Part is tested first, so it decides the type when its test matches. An element
        // of neither class yields -1, which matches no case in onCreateViewHolder or
        // onBindViewHolder.
        if ( filas.get( position ) instanceof gant_call_Part)
            return TYPE_PARTIDA;
        else if ( filas.get( position ) instanceof gant_call)
            return TYPE_ACTIVIDAD;
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Switches on the holder's type rather than re-testing the element; the casts below hold
        // because onCreateViewHolder built this holder for the type getItemViewType reported at
        // this position.
        switch ( holder.getItemViewType() ) {
            case TYPE_PARTIDA:
                gant_call_Part callInfo = (gant_call_Part)filas.get(position);
                CallViewHolder callViewHolder = (CallViewHolder)holder;
                callViewHolder.showCallDetails(callInfo);
                break;

            case TYPE_ACTIVIDAD:
                final gant_call actividad = (gant_call)filas.get(position);
                SMSViewHolder smsViewHolder = (SMSViewHolder)holder;
                // position is the bind-time index, and it is what the click callbacks later
                // report.
                smsViewHolder.showSmsDetails(actividad, position, listener);
                break;
        }

    }

    @Override
    public int getItemCount() {
        // Counts both row kinds together.
        return filas.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        // Both holders look up the same five view ids, so each layout needs adDescripcion,
        // adFechaInicio, adFechaTermino, adDuracion and adRendimiento.
        switch ( viewType ) {
            case TYPE_PARTIDA:
                // attachToRoot is false because the RecyclerView adds the row view itself.
                view = LayoutInflater.from( parent.getContext() ).inflate(R.layout.gant_calls_feed_layout_part, parent, false );
                viewHolder = new CallViewHolder( view );
                break;

            case TYPE_ACTIVIDAD:
                view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.gant_calls_feed_layout, parent, false );
                viewHolder = new SMSViewHolder( view );
                break;

        }
        return viewHolder;
    }

    /**
     * ViewHolder para una actividad (gant_call) con campos que responden a clics
     */
    public class SMSViewHolder extends RecyclerView.ViewHolder {


        private TextView callerDescripcionTextView;
        private TextView callerFechaInicioTextView;
        private TextView callerFechaFinalTextView;
        private TextView callerDuracionTextView;
        private TextView callerRendimientoTextView;
        /**
         * Always shows exactly two decimals, e.g. 11.25 or 3.00; each holder has its own formatter
         * instance.
         */
        private NumberFormat numberFormat2 = new DecimalFormat("0.00");


        public SMSViewHolder(View view) {
            super(view);
            // Views are looked up once here and reused on every later bind of this holder.
            callerDescripcionTextView = (TextView)view.findViewById(R.id.adDescripcion);
            callerFechaInicioTextView = (TextView)view.findViewById(R.id.adFechaInicio);
            callerFechaFinalTextView = (TextView)view.findViewById(R.id.adFechaTermino);
            callerDuracionTextView = (TextView)view.findViewById(R.id.adDuracion);
            callerRendimientoTextView = (TextView)view.findViewById(R.id.adRendimiento);
        }

        /**
         * Fills the five views and then registers click and touch listeners on each. The set calls
         * replace the listeners left from the holder's previous bind, so a recycled holder reports
         * only its current row.
         */
        public void showSmsDetails(gant_call smsInfo, final int position, final onClickRecyclerListener c) {

            // The values are copied into finals so each listener captures them as they were at
            // bind time; a click sends these copies, not a fresh read from smsInfo.
            final String desc = smsInfo.getDescripcion();
            final String fech = smsInfo.getFechaInicio();
            final String fech2 = smsInfo.getFechaFinal();
            final int dur = smsInfo.getDuracion();
            final double ren = smsInfo.getRendimiento();
            final String unidad = smsInfo.getUnidad();
            final String partida = smsInfo.getPartida();
            final String codigo = smsInfo.getCodigo();

            // Shows rendimiento per unit of duration followed by the unit. For example, ren 45 and
            // dur 4 display as "11.25" plus a space and the unidad. ren is a double, so the
            // division is floating point and a duration of 0 gives Infinity or NaN.
            String renn = numberFormat2.format(ren/dur) + " " + unidad;

            callerDescripcionTextView.setText(desc);
            callerFechaInicioTextView.setText(fech);
            callerFechaFinalTextView.setText(fech2);
            // Duration is shown as the plain whole number, while the rendimiento view shows the
            // per-duration rate computed above.
            callerDuracionTextView.setText("" + dur);
            callerRendimientoTextView.setText(renn);

            // Each of the five fields calls its own listener method, all with the same argument
            // list, so the receiver knows which field was tapped from the method alone.
            callerDescripcionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    c.onClickDescripcion(position,desc,fech,fech2,dur,ren,unidad,partida,codigo);
                }
            });

            callerFechaInicioTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    c.onClickFInicio(position,desc,fech,fech2,dur,ren,unidad,partida,codigo);
                }
            });

            callerFechaFinalTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    c.onClickFTermino(position,desc,fech,fech2,dur,ren,unidad,partida,codigo);
                }
            });

            callerDuracionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    c.onClickFDuracion(position,desc,fech,fech2,dur,ren,unidad,partida,codigo);
                }
            });

            callerRendimientoTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    c.onClickFRendimiento(position,desc,fech,fech2,dur,ren,unidad,partida,codigo);
                }
            });

            // Press highlight: grey on DOWN, and back to transparent on UP, CANCEL or
            // OUTSIDE. MOVE keeps the highlight while the finger stays down.
            callerDescripcionTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch ( e.getActionMasked() ) {
                        case MotionEvent.ACTION_DOWN:
                            // The same grey value is used as the pressed colour on all five
                            // fields.
                            callerDescripcionTextView.setBackgroundColor(Color.parseColor("#d9d9d9"));
                            break;
                        case MotionEvent.ACTION_UP:
                            callerDescripcionTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            callerDescripcionTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_OUTSIDE:
                            callerDescripcionTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;

                    }
                    // Returning false leaves the event unconsumed, so the view's own touch
                    // handling still runs and the click listener set above still fires on release.
                    return false;
                }
            });

            callerFechaInicioTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch ( e.getActionMasked() ) {
                        case MotionEvent.ACTION_DOWN:
                            callerFechaInicioTextView.setBackgroundColor(Color.parseColor("#d9d9d9"));
                            break;
                        case MotionEvent.ACTION_UP:
                            callerFechaInicioTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            callerFechaInicioTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_OUTSIDE:
                            callerFechaInicioTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;

                    }
                    // As with the description, returning false keeps the click on the start-date
                    // field working.
                    return false;
                }
            });

            callerFechaFinalTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch ( e.getActionMasked() ) {
                        case MotionEvent.ACTION_DOWN:
                            callerFechaFinalTextView.setBackgroundColor(Color.parseColor("#d9d9d9"));
                            break;
                        case MotionEvent.ACTION_UP:
                            callerFechaFinalTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            callerFechaFinalTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_OUTSIDE:
                            callerFechaFinalTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;

                    }
                    return false;
                }
            });

            callerDuracionTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch ( e.getActionMasked() ) {
                        case MotionEvent.ACTION_DOWN:
                            callerDuracionTextView.setBackgroundColor(Color.parseColor("#d9d9d9"));
                            break;
                        case MotionEvent.ACTION_UP:
                            callerDuracionTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            callerDuracionTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_OUTSIDE:
                            callerDuracionTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;

                    }
                    return false;
                }
            });

            callerRendimientoTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch ( e.getActionMasked() ) {
                        case MotionEvent.ACTION_DOWN:
                            callerRendimientoTextView.setBackgroundColor(Color.parseColor("#d9d9d9"));
                            break;
                        case MotionEvent.ACTION_UP:
                            callerRendimientoTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            callerRendimientoTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_OUTSIDE:
                            callerRendimientoTextView.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;

                    }
                    // The rendimiento field follows the same pattern; none of the five touch
                    // handlers consumes the event.
                    return false;
                }
            });
        }
    }








    /**
     * ViewHolder de solo lectura para una partida (gant_call_Part)
     */
    public class CallViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up by the same ids as in SMSViewHolder; this holder registers no listeners on
         * them.
         */
        private TextView callerDescripcionTextView, callerFechaInicioTextView, callerFechaFinalTextView, callerDuracionTextView, callerRendimientoTextView;

        public CallViewHolder(View view) {


            super(view);
            callerDescripcionTextView = (TextView)view.findViewById(R.id.adDescripcion);
            callerFechaInicioTextView = (TextView)view.findViewById(R.id.adFechaInicio);
            callerFechaFinalTextView = (TextView)view.findViewById(R.id.adFechaTermino);
            callerDuracionTextView = (TextView)view.findViewById(R.id.adDuracion);
            callerRendimientoTextView = (TextView)view.findViewById(R.id.adRendimiento);
        }

        /**
         * Only displays values. Duration and rendimiento are turned into text by string
         * concatenation, unlike showSmsDetails: there is no division by duration, no two-decimal
         * formatting and no unit.
         */
        public void showCallDetails(gant_call_Part callInfo){

            String desc = callInfo.getDescripcion();
            String fech = callInfo.getFechaInicio();
            String fech2 = callInfo.getFechaFinal();
            String dur = callInfo.getDuracion() + "";
            String ren = callInfo.getRendimiento() + "";

            callerDescripcionTextView.setText(desc);
            callerFechaInicioTextView.setText(fech);
            callerFechaFinalTextView.setText(fech2);
            callerDuracionTextView.setText(dur);
            callerRendimientoTextView.setText(ren);
        }


    }

}
