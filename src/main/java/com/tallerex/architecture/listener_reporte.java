/*
 * Callback that passes the position of a clicked item.
 */
package com.tallerex.architecture;

public interface listener_reporte {
    void onClicRec (int pos);
}
