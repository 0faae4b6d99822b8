package com.velnenor.mx.android.ui;

/**
 * Raised by MxHttpClient for network, protocol, encoding and JSON failures. MxHttpClient passes
 * only the cause's message, so the original cause and its stack trace are lost.
 */
public class MxHttpClientException extends Exception {

    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs a new {@code MxHttpClientException} exception with the current stack trace and
     * the specified detail message.
     * 
     * @param detailMessage
     *            the detail message for this exception.
     */
    public MxHttpClientException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code MxHttpClientException} exception with the current stack trace, the
     * specified detail message and the specified cause.
     * 
     * @param detailMessage
     *            the detail message for this exception.
     * @param throwable
     *            the cause of this exception.
     */
    public MxHttpClientException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
