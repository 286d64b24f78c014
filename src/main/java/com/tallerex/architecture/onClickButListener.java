/*
 * Callback that reports a click along with one boolean flag.
 */
package com.tallerex.architecture;

public interface onClickButListener {
    void onClickOpen (boolean bandera);
}
