/*
 * Checked failure type for the updater; its message carries the Reason and can optionally wrap the
 * underlying cause.
 */
package com.velnenor.mx.android.install;

public class InstallException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * This one instance is shared, so its stack trace comes from class loading.
     */
    public static final InstallException REASON_DOWNLOAD = new InstallException(Reason.DOWNLOAD);

    public enum Reason {
        CURRENT_VERSION,
        LATEST_VERSION,
        DOWNLOAD,
        INSTALL
    }

    public InstallException(Reason reason) {
        super("install failed, reason: " + reason);
    }

    public InstallException(Reason reason, Throwable cause) {
        super("install failed, reason: " + reason, cause);
    }
}
