/*
 * Holds the app-specific C2D_MESSAGE permission name as a string constant.
 */
package com.evsavo.root.ublock;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.evsavo.root.ublock.permission.C2D_MESSAGE";
    }
}
