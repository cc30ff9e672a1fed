package com.brabera.barcodeService.service;

/**
 * What a beamed barcode stands for. It travels inside {@link MetaData} by name.
 */
public enum ProductType {
    MEMBER_CARD
}
