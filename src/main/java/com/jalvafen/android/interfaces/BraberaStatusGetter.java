package com.jalvafen.android.interfaces;

import com.jalvafen.android.enums.BraberaStatus;

/**
 * Exposes the current BraberaStatus to whoever hosts the beaming UI.
 */
public interface BraberaStatusGetter {
    BraberaStatus getBraberaStatus();
}
