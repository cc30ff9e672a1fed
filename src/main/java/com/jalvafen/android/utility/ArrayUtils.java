package com.jalvafen.android.utility;

import java.lang.reflect.Array;

public class ArrayUtils {

    /**
     * A new array holding a's elements followed by b's. It has a's component type, so an Offer[]
     * stays an Offer[].
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] concat(T[] a, T[] b) {
        T[] result = (T[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
