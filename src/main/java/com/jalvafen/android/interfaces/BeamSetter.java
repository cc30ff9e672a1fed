/*
 * Contract to start a timed byte-data beam with MetaData, stop it, and query it.
 */
package com.jalvafen.android.interfaces;

import com.brabera.barcodeService.service.MetaData;

public interface BeamSetter {
    boolean isBeaming();

    boolean isBeaming(byte[] data);

    void startBeaming(byte[] data, long beamTimeMilli, MetaData md);

    void stopBeaming();

    void stopBeaming(byte[] data);
}
