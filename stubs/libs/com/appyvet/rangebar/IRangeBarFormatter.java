package com.appyvet.rangebar;

/**
 * Stands in for com.appyvet.rangebar.IRangeBarFormatter of the Material Range Bar (not served
 * here): turns a pin's value into the text drawn on the pin.
 */
public interface IRangeBarFormatter {

    String format(String value);
}
