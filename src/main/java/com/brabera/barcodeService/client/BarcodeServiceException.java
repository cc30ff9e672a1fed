/*
 * Pairs an error message with a BraberaErrorCode so callers can branch on the kind of failure. The
 * two shorter constructors fill in defaults: OTHER_ERROR when only a message is given, and a
 * generic message when only a code is given.
 */
package com.brabera.barcodeService.client;

import com.brabera.barcodeService.service.BraberaErrorCode;

/**
 * <code>BarcodeServiceException</code> indicates an error in the BarcodeService client or in the
 * underlying beaming platform.
 */
public class BarcodeServiceException extends Exception {
    private static final long serialVersionUID = 1L;
    public static final String BRABERA_URL =
            "https://platform.brabera.net/downloads/latest/";
    private static final String GENERIC_MESSAGE = "BarcodeServiceException";

    private final BraberaErrorCode code;
    /**
     * Set only for SERVICE_NOT_COMPATIBLE and SERVICE_NOT_INSTALLED, where it holds BRABERA_URL;
     * it stays null for every other code.
     */
    private String redirectUrl;

    public BarcodeServiceException(String message) {
        this(message, BraberaErrorCode.OTHER_ERROR);
    }

    public BarcodeServiceException(BraberaErrorCode code) {
        this(GENERIC_MESSAGE, code);
    }

    public BarcodeServiceException(String message, BraberaErrorCode code) {
        super(message);
        this.code = code;

        if (code == BraberaErrorCode.SERVICE_NOT_COMPATIBLE || code == BraberaErrorCode.SERVICE_NOT_INSTALLED) {
            this.redirectUrl = BRABERA_URL;
        }
    }

    public String getRedirectUrl() {
        return this.redirectUrl;
    }

    public BraberaErrorCode getCode() {
        return this.code;
    }
}
