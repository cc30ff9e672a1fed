package com.jalvafen.android.interfaces;

/**
 * Interface used for showing and hiding loading indicators.
 */
public interface ListShownProvider {
    void setListShown(boolean shown);

    /**
     * Signals that a download finished; this is separate from toggling the list display.
     */
    void onDownloadCompleted();
}
