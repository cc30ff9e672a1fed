package com.brabera.barcodeService.client;

/**
 * <code>BarcodeServiceListener</code> receives the events of a {@link BarcodeServiceStub}: the
 * state of the connection to the BarcodeService and the progress of the beams it sends.
 */
public interface BarcodeServiceListener {

    /**
     * The BarcodeService has accepted the client and handed out its session id.
     */
    public void onServiceConnected();

    /**
     * The BarcodeService went away without being unbound (its process died).
     */
    public void onServiceDisconnected();

    /**
     * Connecting to the BarcodeService failed, or a command was sent without a connection. A
     * {@link BarcodeServiceException} carries the {@link
     * com.brabera.barcodeService.service.BraberaErrorCode}.
     *
     * @param e the cause
     */
    public void onServiceConnectionException(Exception e);

    /**
     * A beam has started.
     *
     * @param beamItemId the ID of the beam
     * @param startTime  the start time, see {@link System#currentTimeMillis()}
     */
    public void onBeamingStarted(String beamItemId, long startTime);

    /**
     * A beam has completed.
     *
     * @param beamItemId the ID of the beam
     * @param endTime    the end time, see {@link System#currentTimeMillis()}
     */
    public void onBeamingStopped(String beamItemId, long endTime);

    /**
     * Beaming failed.
     *
     * @param e the cause, usually a {@link BarcodeServiceException}
     */
    public void onBeamingError(Exception e);
}
