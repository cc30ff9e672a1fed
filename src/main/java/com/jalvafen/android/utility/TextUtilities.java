package com.jalvafen.android.utility;

public class TextUtilities {

    /**
     * Extract a float from a given String, where the given currency is irrelevant
     * @param value the String containing a float value
     * @return the float value
     */
    public static float extractFloatFromString(String value) {
        float result = 0;
        try {
            if (value == null || value.trim().isEmpty()) {
                return 0;
            }
            // Only digits are kept, and both ',' and '.' become '.'. Example: "€ 12,50" gives
            // 12.5, but "1.234,56" becomes "1.234.56", which fails to parse and returns 0.
            StringBuilder priceBuilder = new StringBuilder();
            for (char item: value.toCharArray()) {
                if (item >= '0' && item <= '9') {
                    priceBuilder.append(item);
                } else if (item == ',' || item == '.') {
                    priceBuilder.append('.');
                }
            }
            result = Float.parseFloat(priceBuilder.toString());
        } catch (Exception e) {
        }

        return result;
    }
}
