package com.brabera.util.barcode;

import static org.junit.Assert.fail;

import org.junit.Test;

public class BarCodeTest {

    @Test
    public void refusesDataItsSymbologyCannotHold() throws Exception {
        String[][] refused = {
                {"EAN-13", "4006381333932"},  // wrong check digit
                {"EAN-8", "9638507"},         // one digit short
                {"UPC-A", "03600029145A"},    // not a digit
                {"Code-39", "abc"},           // lower case is not in Code 39
                {"Codabar", "12X4"},
                {"I2of5", "123"},             // digits go in pairs
                {"I2of5", "12a4"},
                {"Code-128", "caf\u00e9"},    // outside ASCII
                {"Code-128", ""},
                {"QR", "1234"},               // not a type Brabera beams
        };
        for (String[] c : refused) {
            try {
                new BarCode(c[0], c[1]);
                fail(c[0] + " took \"" + c[1] + "\"");
            } catch (BarCodeException expected) {
            }
        }

        new BarCode("UPC-A", "036000291452");
        new BarCode("Code-128", "QLVR14000101");
        new BarCode("I2of5", "1234");
    }
}
