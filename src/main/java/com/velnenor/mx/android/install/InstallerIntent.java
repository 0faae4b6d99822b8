/*
 * Package-private names for an installer success action and its package extra.
 */
package com.velnenor.mx.android.install;

interface InstallerIntent {
    static final String INTENT_SUCCESS = "com.velnenor.mx.android.installer.intent.SUCCESS";
    static final String EXTRA_PACKAGE = "PACKAGE";
}
