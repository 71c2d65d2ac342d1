/*
 * Holds one permission name string, scoped to this app's package, as a constant.
 */
package com.pelvoria.cafesoli;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelvoria.cafesoli.permission.C2D_MESSAGE";
    }
}
