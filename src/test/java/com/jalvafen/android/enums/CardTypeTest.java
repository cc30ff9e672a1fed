package com.jalvafen.android.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardTypeTest {

    @Test
    public void parseReadsTheNameInAnyCaseAndFallsBackToNone() {
        assertEquals(CardType.Jalvafen, CardType.parse("jalvafen"));
        assertEquals(CardType.Own, CardType.parse("OWN"));
        assertEquals(CardType.None, CardType.parse("none"));
        // A missing card_type reads as "", an unknown one as itself: neither may give null.
        assertEquals(CardType.None, CardType.parse(""));
        assertEquals(CardType.None, CardType.parse("gold"));
    }
}
