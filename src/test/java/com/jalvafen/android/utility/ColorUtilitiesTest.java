/*
 * Checks that ColorUtilities.foregroundForBackground picks black text for light backgrounds
 * (white, gold) and white text for dark ones (deep blue). 0 (a retailer with no colour) must also
 * give white.
 */
package com.jalvafen.android.utility;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The app's own Application is not needed by these classes.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorUtilitiesTest {

    /**
     * The gold and blue cases sit on either side of the split between light and dark, so they pin
     * down where the function changes its answer.
     */
    @Test
    public void darkTextOnLightColoursAndLightTextOnDarkOnes() {
        assertEquals(Color.BLACK, ColorUtilities.foregroundForBackground(Color.WHITE));
        assertEquals(Color.BLACK, ColorUtilities.foregroundForBackground(Color.parseColor("#FFD700")));
        assertEquals(Color.WHITE, ColorUtilities.foregroundForBackground(Color.parseColor("#003399")));
        // A retailer without a colour reads as 0.
        assertEquals(Color.WHITE, ColorUtilities.foregroundForBackground(0));
    }
}
