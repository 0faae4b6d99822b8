package com.velnenor.mx.android;

/**
 * Permission name constants laid out like the platform's Manifest.permission.
 */
public final class Manifest {
    /**
     * The common permissions used in the MX app.
     */
    public static final class permission {
        /**
         * com.velnenor.mx.android.permission.C2D_MESSAGE
         *
         */
        public static final String C2D_MESSAGE = "com.velnenor.mx.android.permission.C2D_MESSAGE";
    }
}
