package com.brabera.util.barcode;

/**
 * <code>BarCodeException</code> is thrown when a barcode cannot be made: its type is unknown, or
 * its symbology cannot hold the data.
 */
public class BarCodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public BarCodeException(String message) {
        super(message);
    }

    public BarCodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
