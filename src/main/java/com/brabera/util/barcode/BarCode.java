package com.brabera.util.barcode;

import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.OneDimensionalCodeWriter;

/**
 * <code>BarCode</code> is a one-dimensional barcode: a type and the data it carries. The data is
 * encoded when the barcode is made, so a barcode that exists always has its module pattern.
 */
public class BarCode {
    /**
     * One entry per module, from the start pattern to the stop pattern: <code>true</code> is a
     * bar, <code>false</code> a space. No quiet zones.
     */
    private final boolean[] modules;

    /**
     * Makes a barcode.
     *
     * @param type one of "UPC-A", "EAN-13", "EAN-8", "Code-128", "Code-39", "Codabar" and "I2of5"
     * @param data the data; for UPC-A, EAN-13 and EAN-8 all digits including the check digit
     *
     * @throws BarCodeException if the type is unknown or its symbology cannot hold the data
     */
    public BarCode(String type, String data) throws BarCodeException {
        if (data == null || data.isEmpty()) {
            throw new BarCodeException("No data for " + type);
        }

        OneDimensionalCodeWriter writer;
        String contents = data;
        if ("UPC-A".equals(type)) {
            // A UPC-A code is the EAN-13 code with a leading 0: the same bars.
            writer = new EAN13Writer();
            contents = "0" + data;
        } else if ("EAN-13".equals(type)) {
            writer = new EAN13Writer();
        } else if ("EAN-8".equals(type)) {
            writer = new EAN8Writer();
        } else if ("Code-128".equals(type)) {
            writer = new Code128Writer();
        } else if ("Code-39".equals(type)) {
            writer = new Code39Writer();
        } else if ("Codabar".equals(type)) {
            writer = new CodaBarWriter();
        } else if ("I2of5".equals(type)) {
            writer = new ITFWriter();
        } else {
            throw new BarCodeException("Unknown barcode type: " + type);
        }

        try {
            this.modules = writer.encode(contents);
        } catch (RuntimeException e) {
            // The writers refuse data with an IllegalArgumentException; the I2of5 writer signals
            // a non-digit with an index exception.
            throw new BarCodeException(type + " cannot hold \"" + data + "\"", e);
        }
    }

    /**
     * @return the module pattern, <code>true</code> for a bar
     */
    public boolean[] getModules() {
        return modules.clone();
    }
}
