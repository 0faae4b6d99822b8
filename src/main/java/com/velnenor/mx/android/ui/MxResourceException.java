/*
 * Checked exception that MxResource throws for failed requests, carrying a message and optionally
 * a cause.
 */
package com.velnenor.mx.android.ui;

public class MxResourceException extends Exception {
    private static final long serialVersionUID = 1L;

    public MxResourceException(String msg) {
        super(msg);
    }

    public MxResourceException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
