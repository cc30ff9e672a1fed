/*
 * Parses a two-card JSON array, checks the split by card type and the retailer fields of the card
 * that carries a nested retailer object, then round-trips all cards through a Bundle written to
 * and read back from a Parcel. The round trip checks that card type and card id survive saved
 * state.
 */
package com.jalvafen.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import com.google.zxing.BarcodeFormat;
import com.jalvafen.android.enums.CardType;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The app's own Application is not needed by these classes.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardTest {

    /**
     * The first card is of type jalvafen and has no retailer object; the second is of type own
     * with a nested retailer. The four Java backslashes become an escaped backslash in the JSON,
     * so the parsed name holds a literal backslash and n; the assertions expect the short name to
     * stop before it and the long name to turn it into a real line break.
     */
    private static final String CARDS = "["
            + "{\"id\":3,\"consumerId\":7,\"cardId\":\"-\",\"note\":\"\",\"card_type\":\"jalvafen\","
            + "\"retailerId\":12,\"favorite\":\"1\",\"points\":41.9,\"dateAdded\":\"2015-03-01 10:00:00\"},"
            + "{\"id\":5,\"consumerId\":7,\"cardId\":\"4006381333931\",\"note\":\"mine\",\"card_type\":\"own\","
            + "\"retailerId\":20,\"dateAdded\":\"2015-03-02 11:30:00\","
            + "\"retailer\":{\"id\":20,\"name\":\"Shop\\\\nCity\",\"color\":\"#FFFFFF\",\"card_type\":\"own\","
            + "\"barcode\":\"EAN_13\",\"phone\":\"0123\",\"logo_main_id\":8}}]";

    @Test
    public void cardsListSplitsByCardTypeAndKeepsItAcrossAParceledBundle() throws Exception {
        Card[] cards = Card.getCardsFromJSON(new JSONArray(CARDS));

        Card[] jalvafen = Card.getJalvafenCard(cards);
        Card[] other = Card.getNonJalvafenCard(cards);
        assertEquals(1, jalvafen.length);
        assertEquals(3, jalvafen[0].getId());
        // A card without a nested retailer object gets no retailer.
        assertNull(jalvafen[0].getRetailer());
        assertEquals(1, other.length);
        Card own = other[0];
        assertEquals(CardType.Own, own.getCardType());
        assertEquals("Shop", own.getRetailerName());
        assertEquals("Shop\nCity", own.getRetailer().getLongName());
        assertEquals(BarcodeFormat.EAN_13, own.getRetailer().getBarcodeFormat());
        // The six-digit color #FFFFFF is expected as 0xFFFFFFFF, that is, with full alpha added.
        assertEquals(0xFFFFFFFF, own.getRetailerColor());
        assertEquals(8, own.getMainLogo());

        // Saved state goes through a Parcel: the card type must come back as the same constant.
        Parcel parcel = Parcel.obtain();
        Card.addCardsToBundle(cards, new Bundle()).writeToParcel(parcel, 0);
        // Rewinds to the start so reading begins at the written bundle.
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // Without Card's class loader the restored bundle cannot recreate the Card parcelables it
        // holds.
        restored.setClassLoader(Card.class.getClassLoader());
        parcel.recycle();
        Card[] back = Card.getCardsFromBundle(restored);
        // The cards come back in their JSON order: index 0 is the jalvafen card, index 1 the own
        // card.
        assertEquals(CardType.Jalvafen, back[0].getCardType());
        assertEquals(CardType.Own, back[1].getCardType());
        assertEquals("4006381333931", back[1].getCardId());
    }
}
