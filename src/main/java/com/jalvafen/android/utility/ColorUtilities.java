package com.jalvafen.android.utility;

import android.graphics.Color;

public class ColorUtilities {

    /**
     * A readable text colour on the given background: black on light colours, white on dark ones.
     * Alpha is ignored, so a missing colour (0) counts as black and gets white text.
     */
    public static int foregroundForBackground(int argbBackground) {
        // Perceived brightness (ITU-R BT.601 weights), from 0 to 255.
        int brightness = (299 * Color.red(argbBackground)
                + 587 * Color.green(argbBackground)
                + 114 * Color.blue(argbBackground)) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }
}
