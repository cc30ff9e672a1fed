/*
 * Stands in for the Brabera service app (package com.brabera.barcodeService, bound with the action
 * com.brabera.service.BarcodeService), which is another app on a device with the "barbeam"
 * system service. It implements the BarcodeService binder for real: it hands out sessions, keeps
 * the beam it is given (bytes, metadata, duration) and answers the listener's callbacks.
 */
package com.brabera.barcodeService.standin;

import android.os.RemoteException;

import com.brabera.barcodeService.service.BarcodeListener;
import com.brabera.barcodeService.service.BarcodeService;
import com.brabera.barcodeService.service.BraberaErrorCode;
import com.brabera.barcodeService.service.MetaData;

public class StandInBarcodeService extends BarcodeService.Stub {
    private int sessions;
    private int beams;
    private String sessionId;
    private BarcodeListener listener;
    private String beamId;
    private byte[] beamBytes;
    private MetaData beamMetaData;
    private long beamDuration;
    private BraberaErrorCode lastErrorCode = BraberaErrorCode.NO_ERROR;
    private String lastErrorMessage;

    @Override
    public synchronized void connect(String userId, boolean trackLocation, BarcodeListener listener)
            throws RemoteException {
        this.listener = listener;
        this.sessionId = "session-" + (++sessions);
        succeed();
        listener.onBarcodeServiceConnect(sessionId);
    }

    @Override
    public synchronized void close(String id) throws RemoteException {
        if (!isSession(id)) return;
        stopBeam();
        sessionId = null;
        listener = null;
    }

    @Override
    public synchronized void startBeaming(String id, byte[] barcode, MetaData meta, long duration)
            throws RemoteException {
        if (!isSession(id)) return;
        stopBeam();
        beamId = "beam-" + (++beams);
        beamBytes = barcode;
        beamMetaData = meta;
        beamDuration = duration;
        listener.onBeamingStarted(beamId, System.currentTimeMillis());
    }

    @Override
    public synchronized void stopBeaming(String id) throws RemoteException {
        if (!isSession(id)) return;
        stopBeam();
    }

    @Override
    public synchronized boolean isBeaming() {
        return beamId != null;
    }

    @Override
    public synchronized BraberaErrorCode getLastErrorCode(String id) {
        return lastErrorCode;
    }

    @Override
    public synchronized String getLastErrorMessage(String id) {
        return lastErrorMessage;
    }

    /** The bytes of the beam now running, or of the last one. */
    public synchronized byte[] getBeamBytes() {
        return beamBytes;
    }

    public synchronized MetaData getBeamMetaData() {
        return beamMetaData;
    }

    public synchronized long getBeamDuration() {
        return beamDuration;
    }

    private boolean isSession(String id) {
        if (sessionId != null && sessionId.equals(id)) {
            succeed();
            return true;
        }
        lastErrorCode = BraberaErrorCode.SERVICE_NOT_INITIALIZED;
        lastErrorMessage = "No session " + id;
        return false;
    }

    private void succeed() {
        lastErrorCode = BraberaErrorCode.NO_ERROR;
        lastErrorMessage = null;
    }

    private void stopBeam() throws RemoteException {
        if (beamId == null) return;
        String stopped = beamId;
        beamId = null;
        listener.onBeamingStopped(stopped, System.currentTimeMillis());
    }
}
