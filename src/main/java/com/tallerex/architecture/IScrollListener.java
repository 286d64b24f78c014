package com.tallerex.architecture;

/**
 * Receives the current and previous scroll offsets on each change.
 */
public interface IScrollListener {
    void onScrollChanged(int x, int y, int oldX, int oldY);
}
