/*
 * Callback receiving the CardGetter of a card that was clicked.
 */
package com.jalvafen.android.listeners;

import com.jalvafen.android.interfaces.CardGetter;

public interface OnCardClickListener {
    void onCardClick(CardGetter cardGetter);
}
