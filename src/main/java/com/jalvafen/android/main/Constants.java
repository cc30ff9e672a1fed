package com.jalvafen.android.main;

import java.util.ArrayList;

public class Constants {

    // Should contain all OfferByEmail Retailers
    public static final ArrayList<Integer> OFFER_BY_EMAIL_RETAILERS = new ArrayList<Integer>() {{
        add(6);
        add(750);
    }};

    /**
     * DecimalFormat pattern: 1234.5 formats as "1,234.50", using locale separators.
     */
    public static final String PRICE_FORMAT = "##,##0.00";


}
