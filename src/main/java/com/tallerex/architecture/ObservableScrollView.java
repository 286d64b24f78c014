package com.tallerex.architecture;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Scroll horizontal que avisa cada cambio de desplazamiento a un IScrollListener. Pasa primero
 * el desplazamiento nuevo y luego el anterior (l, t, oldl, oldt), como lo lee Gantt.
 */
public class ObservableScrollView extends HorizontalScrollView {

    private IScrollListener scrollViewListener = null;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(IScrollListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
