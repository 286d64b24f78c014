/*
 * Adapts a list of strings to a RecyclerView: each row inflates itemrporte, shows its string in
 * the titulo view, and reports taps on its listenerLinear container to listener_reporte.onClicRec
 * with the row's position. The list comes from setCallsFeed, and a touch listener greys the row
 * while it is pressed.
 */
package com.tallerex.architecture;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class reporte_adapter extends RecyclerView.Adapter<reporte_adapter.ViewHolder> {

    /**
     * Starts empty, so the view shows no rows until setCallsFeed supplies a list.
     */
    private List<String> callsFeed = new ArrayList<>();
    private Context context;
    public listener_reporte mListener;

    public reporte_adapter(Context context, listener_reporte mListener) {
        this.context = context;
        this.mListener=mListener;
    }

    /**
     * Keeps the caller's list itself and triggers no redraw, so the caller calls
     * notifyDataSetChanged after setting it; a null list makes getItemCount throw.
     */
    public void setCallsFeed(List<String> callsFeed) {
        this.callsFeed = callsFeed;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView callerNameTextView;
        private LinearLayout list;

        public ViewHolder(View itemView) {
            super(itemView);
            callerNameTextView = itemView.findViewById(R.id.titulo);
            list=(LinearLayout) itemView.findViewById(R.id.listenerLinear);
        }

        /**
         * Called on every bind, so both listeners are replaced each time; the click reports the
         * position this row was bound with.
         */
        public void showCallDetails(String name, final int position) {
            callerNameTextView.setText(name);

            list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onClicRec(position);
                }
            });

            // This listener only paints the press highlight. Up, cancel and outside all reset the
            // background to transparent so a row never stays highlighted.
            list.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            list.setBackgroundColor(Color.parseColor("#d9d9d9"));
                            break;
                        case MotionEvent.ACTION_UP:
                            list.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            list.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_OUTSIDE:
                            list.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the view's own click
                    // handling still runs and the onClick listener above fires.
                    return false;
                }
            });
        }

    }

    @Override
    public reporte_adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itemrporte, parent, false);
        return new reporte_adapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(reporte_adapter.ViewHolder holder, final int position) {

        // The holder gets the string and its index in callsFeed; that index is what onClicRec
        // receives.
        holder.showCallDetails(callsFeed.get(position),position);

    }

    @Override
    public int getItemCount() {
        return callsFeed.size();
    }
}
