/*
 * Contract for a card's name, color, main logo and underlying object.
 */
package com.jalvafen.android.interfaces;

public interface CardGetter {
    String getName();

    int getColor();

    int getMainLogo();

    Object getInstance();
}
