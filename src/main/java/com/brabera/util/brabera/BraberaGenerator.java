package com.brabera.util.brabera;

import com.brabera.util.barcode.BarCode;
import com.brabera.util.dataStructures.ByteBuffer;

/**
 * <code>BraberaGenerator</code> turns a {@link BarCode} into the bit sequence that the
 * BarcodeService beams.
 */
public class BraberaGenerator {

    /**
     * Packs the barcode's modules, from the start pattern to the stop pattern, eight to a byte:
     * the first module is the most significant bit of the first byte, a bar is 1 and a space is 0,
     * and the last byte is padded with 0 bits. The same barcode always gives the same bytes.
     *
     * @param barCode the barcode
     *
     * @return the packed modules
     */
    public BitSequence generate(BarCode barCode) {
        boolean[] modules = barCode.getModules();
        ByteBuffer bytes = new ByteBuffer((modules.length + 7) / 8);
        int current = 0;
        for (int i = 0; i < modules.length; i++) {
            current = (current << 1) | (modules[i] ? 1 : 0);
            if (i % 8 == 7) {
                bytes.addByte(current);
                current = 0;
            }
        }
        int rest = modules.length % 8;
        if (rest != 0) {
            bytes.addByte(current << (8 - rest));
        }
        return new BitSequence(bytes);
    }
}
