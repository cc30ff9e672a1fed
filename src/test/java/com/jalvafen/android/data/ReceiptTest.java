/*
 * Parses a receipt from JSON and checks both number styles: the receipt amount arrives as a string
 * with a comma decimal ("12,50" reads as 12.5), while item prices arrive as JSON numbers.
 */
package com.jalvafen.android.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The app's own Application is not needed by these classes.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReceiptTest {

    @Test
    public void receiptAmountIsACommaDecimalAndItemPricesAreDotDecimals() throws Exception {
        Receipt receipt = new Receipt(new JSONObject("{\"success\":true,\"id\":9,"
                + "\"date\":\"2015-04-01 12:00:00\",\"amount\":\"12,50\",\"pos\":4,\"retailer\":20,"
                + "\"internalSaleId\":\"S-77\",\"items\":["
                + "{\"id\":1,\"name\":\"Socks\",\"amount\":2,\"price\":4.75,\"posId\":4},"
                + "{\"id\":2,\"name\":\"Bag\",\"amount\":1,\"price\":3}]}"));

        // The tolerance absorbs double rounding when comparing parsed decimals.
        assertEquals(12.5, receipt.getAmount(), 0.0001);
        assertEquals("S-77", receipt.getInternalSaleId());
        assertEquals(2, receipt.getItems().length);
        assertEquals(4.75, receipt.getItems()[0].getPrice(), 0.0001);
        assertEquals(2, receipt.getItems()[0].getAmount());
    }
}
