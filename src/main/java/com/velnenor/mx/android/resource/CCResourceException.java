package com.velnenor.mx.android.resource;

/**
 * Exception thrown if MX Receiver resource failed to meet desired functionality, like registering
 * at MX.
 */
public class CCResourceException extends Exception {

    /**
     * Constructor
     * @param detailMessage
     * @param throwable
     */
    public CCResourceException(String detailMessage, Throwable throwable) {
        // Keeps the cause, so the underlying failure stays in the stack trace.
        super(detailMessage, throwable);
    }
    
    /**
     * Constructor
     * @param detailMessage
     */
    public CCResourceException(String detailMessage) {
        super(detailMessage);
    }
    /**
     * A fixed value keeps the serialized form compatible across builds.
     */
    private static final long serialVersionUID = 1L;

}
