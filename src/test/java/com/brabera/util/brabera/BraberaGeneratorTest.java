package com.brabera.util.brabera;

import static org.junit.Assert.assertArrayEquals;

import com.brabera.util.barcode.BarCode;

import org.junit.Test;

public class BraberaGeneratorTest {

    // EAN-13 symbol character tables (ISO/IEC 15420): L (odd parity), G (even parity) and R.
    private static final String[] L = {"0001101", "0011001", "0010011", "0111101", "0100011",
            "0110001", "0101111", "0111011", "0110111", "0001011"};
    private static final String[] G = {"0100111", "0110011", "0011011", "0100001", "0011101",
            "0111001", "0000101", "0010001", "0001001", "0010111"};
    private static final String[] R = {"1110010", "1100110", "1101100", "1000010", "1011100",
            "1001110", "1010000", "1000100", "1001000", "1110100"};
    // The first digit is not drawn: it picks L or G for each digit of the left half.
    private static final String[] PARITY = {"LLLLLL", "LLGLGG", "LLGGLG", "LLGGGL", "LGLLGG",
            "LGGLLG", "LGGGLL", "LGLGLG", "LGLGGL", "LGGLGL"};

    @Test
    public void ean13IsPackedModuleByModuleMostSignificantBitFirst() throws Exception {
        String code = "4006381333931";
        StringBuilder modules = new StringBuilder("101");
        String parity = PARITY[code.charAt(0) - '0'];
        for (int i = 1; i <= 6; i++) {
            int digit = code.charAt(i) - '0';
            modules.append(parity.charAt(i - 1) == 'L' ? L[digit] : G[digit]);
        }
        modules.append("01010");
        for (int i = 7; i <= 12; i++) {
            modules.append(R[code.charAt(i) - '0']);
        }
        modules.append("101");
        // 95 modules: 12 bytes, the last one padded with a 0 bit.
        byte[] expected = new byte[12];
        for (int i = 0; i < modules.length(); i++) {
            if (modules.charAt(i) == '1') {
                expected[i / 8] |= 0x80 >> (i % 8);
            }
        }

        byte[] bytes = new BraberaGenerator().generate(new BarCode("EAN-13", code)).toByteArray();

        assertArrayEquals(expected, bytes);
        assertArrayEquals(bytes, new BraberaGenerator().generate(new BarCode("EAN-13", code)).toByteArray());
    }
}
