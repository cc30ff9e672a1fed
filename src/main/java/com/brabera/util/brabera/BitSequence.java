package com.brabera.util.brabera;

import com.brabera.util.dataStructures.ByteBuffer;

/**
 * <code>BitSequence</code> is what the BarcodeService beams: a barcode's modules packed into
 * bytes, see {@link BraberaGenerator#generate(com.brabera.util.barcode.BarCode)}.
 */
public class BitSequence {
    private final ByteBuffer bytes;

    BitSequence(ByteBuffer bytes) {
        this.bytes = bytes;
    }

    /**
     * @return a copy of the packed modules
     */
    public byte[] toByteArray() {
        return bytes.getArrayCopy();
    }
}
