package com.tallerex.architecture;

/**
 * Receives the previous and current scroll offsets on each change.
 */
public interface IScrollListener {
    void onScrollChanged(int oldX, int oldY, int currentX, int currentY);
}
