/*
 * Holds the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.syvitia.android.clashofgangs_en;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.syvitia.android.clashofgangs_en.permission.C2D_MESSAGE";
    }
}
