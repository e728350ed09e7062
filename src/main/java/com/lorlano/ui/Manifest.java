/*
 * Holds the C2D_MESSAGE permission name as a constant for code to reference.
 */
package com.lorlano.ui;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "example.client.app.permission.C2D_MESSAGE";
    }
}
