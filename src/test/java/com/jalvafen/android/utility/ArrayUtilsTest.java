/*
 * Checks that ArrayUtils.concat appends the second array after the first. The result must be a
 * String[], the first argument's runtime type, even though the second argument is a
 * CharSequence[].
 */
package com.jalvafen.android.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArrayUtilsTest {

    @Test
    public void concatAppendsAndKeepsTheFirstArraysType() {
        CharSequence[] page1 = new String[] {"a", "b"};
        CharSequence[] page2 = new CharSequence[] {"c"};

        CharSequence[] all = ArrayUtils.concat(page1, page2);

        assertEquals(String[].class, all.getClass());
        assertArrayEquals(new String[] {"a", "b", "c"}, all);
    }
}
