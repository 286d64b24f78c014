package com.tallerex.architecture.util;

/** Test code only: puts a purchase into the billing stand-in's store, so that a test can be paid. */
public class TiendaDePrueba {

    public static void pagar(String sku) {
        IabHelper.compras.add(new Purchase(sku, 0));
    }

    public static void vaciar() {
        IabHelper.compras.clear();
    }
}
