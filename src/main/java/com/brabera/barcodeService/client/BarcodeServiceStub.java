package com.brabera.barcodeService.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brabera.barcodeService.service.BarcodeListener;
import com.brabera.barcodeService.service.BarcodeService;
import com.brabera.barcodeService.service.MetaData;
import com.brabera.barcodeService.service.BraberaErrorCode;

/**
 * <code>BarcodeServiceStub</code> provides a complete interface to the BarcodeService, including
 * binding to the BarcodeService on activity startup, and unbinding during the activity shutdown.
 */
public class BarcodeServiceStub {
    private boolean bound;
    private final boolean trackLocation;
    private final BarcodeServiceListener stubListener;
    private static final String TAG = BarcodeServiceStub.class.getSimpleName();
    private final Context ctx;
    private BarcodeService service;
    private final String userID;
    private static final String BARBEAM_SERVICE = "barbeam";

    private static final int MIN_BSA_VERSIONCODE = 7;
    private static final String MIN_BSA_VERSIONNAME = "1.06";
    private static final String COMPATIBILITY_ERROR =
            "This application requires Brabera Service Application with a minimum version of "
            + MIN_BSA_VERSIONNAME;

    private static final boolean DEBUG = true;

    private String id;

    /**
     * Receives callbacks from the service process and forwards them to stubListener. When called
     * from another process, these methods may run on a binder thread rather than the main thread.
     */
    private BarcodeListener serviceListener = new BarcodeListener.Stub() {
        public void onBeamingStopped(String id, long endTime) throws RemoteException {
            if (DEBUG) {
                Log.d(TAG, "BarcodeListener.onBeamingStopped");
            }
            stubListener.onBeamingStopped(id, endTime);
        }

        public void onBeamingStarted(String id, long time) throws RemoteException {
            if (DEBUG) {
                Log.d(TAG, "BarcodeListener.onBeamingStarted");
            }
            // A start time of 0 is treated as unset, so the listener always gets a real wall-clock
            // timestamp.
            if (time == 0){
                // If the start time was not set, use the current time.
                time = System.currentTimeMillis();
            }
            stubListener.onBeamingStarted(id, time);
        }

        public void onBeamingError(String message, BraberaErrorCode code) throws RemoteException {
            if (DEBUG) {
                Log.d(TAG, "BarcodeListener.onBeamingError: message=" + message + ", code=" + code);
            }
            stubListener.onBeamingError(new BarcodeServiceException(message, code));
        }

        public void onBarcodeServiceConnect(String id) throws RemoteException {
            if (DEBUG) {
                Log.d(TAG, "BarcodeListener.onBarcodeServiceConnect: id = " + id);
            }

            // The callback can arrive after unbind() has cleared service and bound. Dropping it
            // keeps the listener from being told it is connected after onStop().
            if (service == null || !bound) {
                // client has already disconnected
                if (DEBUG) {
                    Log.d(TAG, "BarcodeListener.onBarcodeServiceConnect: client has already "
                               + "disconnected");
                }
                return;
            }

            // Every later service call passes this id. It stays null from onServiceConnected until
            // this callback arrives.
            BarcodeServiceStub.this.id = id;
            stubListener.onServiceConnected();
        }

        @Override
        public void onBarcodeServiceConnectionError(String message, BraberaErrorCode code)
                throws RemoteException {
            if (DEBUG) {
                Log.d(TAG, "BarcodeListener.onBarcodeServiceConnectionError: message="
                           + message
                           + ", code="
                           + code);
            }

            if (service == null || !bound) {
                // client has already disconnected
                if (DEBUG) {
                    Log.d(TAG, "BarcodeListener.onBarcodeServiceConnectionError: client has "
                               + "already disconnected");
                }
                return;
            }

            stubListener.onServiceConnectionException(new BarcodeServiceException(message, code));
            // The listener is told first, then the binding and session are released, so a failed
            // connect leaves nothing bound.
            unbind();
        }
    };

    /**
     * Service commands report failure through the last error code rather than by throwing. So
     * every command is followed by this poll, and failures reach the listener as onBeamingError.
     */
    private void checkError() throws RemoteException {
        BraberaErrorCode code = service.getLastErrorCode(this.id);
        if (code != BraberaErrorCode.NO_ERROR) {
            stubListener.onBeamingError(new BarcodeServiceException(service.getLastErrorMessage
                    (this.id), code));
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (DEBUG) {
                Log.d(TAG, "ServiceConnection.onServiceConnected: name=" + name + ", binder="
                           + binder);
            }
            try {
                // service is set before connect() so that isEnabled() turns true here, even though
                // id stays null until onBarcodeServiceConnect.
                service = BarcodeService.Stub.asInterface(binder);
                if (DEBUG) {
                    Log.d(TAG, "ServiceConnection.onServiceConnected: service=" + service);
                }
                // The session id is not returned here. It is delivered through
                // serviceListener.onBarcodeServiceConnect.
                service.connect(userID, trackLocation, serviceListener);
            } catch (Exception e) {
                Log.w(TAG, "ServiceConnection.onServiceConnected: exception=" + e, e);
                stubListener.onServiceConnectionException(e);
                unbind();
            }
        }

        // Android calls this when the service process goes away without an unbind. bound stays
        // true, so the platform can reconnect and onServiceConnected runs again with a new
        // session.
        public void onServiceDisconnected(ComponentName name) {
            if (DEBUG) {
                Log.d(TAG, "ServiceConnection.onServiceDisconnected: name=" + name);
            }
            service = null;
            id = null;
            stubListener.onServiceDisconnected();
        }
    };

    /**
     * Creates the BarcodeService client.
     *
     * @param ctx           The Activity or Context that manages the client. This is usually the
     *                      <code>this</code> reference in an Activity.
     * @param userID        The User's Identifier that is used to identify client.
     * @param trackLocation Set to <code>true</code> if Location should be tracked by the Service.
     * @param listener      The listener that will handle the BarcodeService events.
     *
     * @throws NullPointerException Thrown if <code>ctx</code>, <code>userID</code> or
     *                              <code>listener</code> is <code>null</code>
     */
    public BarcodeServiceStub(Context ctx,
                              String userID,
                              boolean trackLocation,
                              BarcodeServiceListener listener)
            throws NullPointerException {
        // All three are dereferenced later without checks, so they are rejected here.
        if ((listener == null) || (userID == null) || (ctx == null)) {
            throw new NullPointerException();
        }

        this.ctx = ctx;
        this.userID = userID;
        this.trackLocation = trackLocation;
        this.stubListener = listener;
    }

    /**
     * A convenience method to bind the <code>BarcodeServiceStub</code> while executing the
     * <code>onStart()</code> method.
     *
     * @throws SecurityException If the stub is not able to bind.
     */
    public void onStart() throws SecurityException {
        bind();
    }

    /**
     * A convenience method to stop beaming when the activity pauses.
     *
     * @throws RemoteException
     */
    public void onPause() throws RemoteException {
        // Stops only a beam that is in progress on a connected service. When nothing is beaming
        // this is a no-op.
        if (isEnabled() && isBeaming()) {
            stopBeaming();
        }
    }

    /**
     * A convenience method to unbind the <code>BarcodeServiceStub</code> while executing the
     * <code>onStop()</code> method. Will only close a service if it has been established.
     */
    public void onStop() {
        unbind();
    }

    /**
     * Check if the service is connected.
     *
     * @return <code>true</code> if the service is connected.
     */
    public boolean isEnabled() {
        // True once the binder arrives. It does not mean the session id has been received yet.
        return service != null;
    }

    /**
     * Starts beaming a barcode.
     *
     * @param barcode  The barcode to be placed on the beam.
     * @param meta     The metaData for the beam. See {@link MetaData} for more details.
     * @param duration The duration of the beam.
     *
     * @throws RemoteException An exception can be thrown when the stub tries to make an RPC
     *                         request to the BarcodeService, indicating that an error occurred
     *                         between the client (application process) and the service (separate
     *                         process).
     */
    public void startBeaming(byte[] barcode, MetaData meta, long duration)
            throws RemoteException {
        if (DEBUG) {
            Log.d(TAG, "startBeaming()");
        }
        // Without a service, no exception is thrown. The error goes to the listener as
        // SERVICE_NOT_INITIALIZED.
        if (service != null) {
            service.startBeaming(this.id, barcode, meta, duration);
            checkError();
        } else {
            stubListener.onServiceConnectionException(new BarcodeServiceException
                    (BraberaErrorCode.SERVICE_NOT_INITIALIZED));
        }
    }

    /**
     * Stops the beam currently in progress.
     *
     * @throws RemoteException An exception can be thrown when the stub tries to make an RPC
     *                         request to the BarcodeService, indicating that an error occurred
     *                         between the client (application process) and the service (separate
     *                         process).
     */
    public void stopBeaming() throws RemoteException {
        if (DEBUG) {
            Log.d(TAG, "stopBeaming()");
        }
        if (service != null) {
            service.stopBeaming(this.id);
            checkError();
        } else {
            stubListener.onServiceConnectionException(new BarcodeServiceException
                    (BraberaErrorCode.SERVICE_NOT_INITIALIZED));
        }
    }

    /**
     * Check to see if a beam is currently in progress.
     *
     * @return <code>true</code> if a beam is in progress.
     *
     * @throws RemoteException
     */
    public boolean isBeaming() throws RemoteException {
        if (DEBUG) {
            Log.d(TAG, "isBeaming()");
        }
        // Reports false rather than failing when not connected. The query carries no session id.
        return service != null && service.isBeaming();
    }

    private void bind() throws SecurityException {
        if (DEBUG) {
            Log.d(TAG, "bind()");
        }
        // Nothing happens while a service is already held, so repeated onStart() calls do not
        // rebind.
        if (service == null) {
            try {
                PackageInfo pkgInfo = ctx.getPackageManager()
                                         .getPackageInfo("com.brabera.barcodeService",
                                                         PackageManager.GET_META_DATA);
                if (DEBUG) {
                    Log.d(TAG,
                          "bind: versionCode = "
                          + pkgInfo.versionCode
                          + ", versionName = "
                          + pkgInfo.versionName);
                }

                /**
                 * Check the Version Code to verify compatibility. If the installed version is
                 * not compatible, report an exception to the listener.
                 */
                if (pkgInfo.versionCode < MIN_BSA_VERSIONCODE) {
                    stubListener.onServiceConnectionException(new BarcodeServiceException
                            (COMPATIBILITY_ERROR,
                             BraberaErrorCode.SERVICE_NOT_COMPATIBLE));
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                if (DEBUG) {
                    Log.d(TAG, "" + e);
                }
            }

            /**
             * Verify if the current Android device supports beaming by looking up the barbeam
             * system service. If it is missing, report an exception to the listener.
             */
            try {
                // A null lookup means the device has no beaming hardware support. An exception
                // from the lookup is only printed, and binding is still attempted.
                if (ctx.getSystemService(BARBEAM_SERVICE) == null) {
                    stubListener.onServiceConnectionException(new BarcodeServiceException(null,
                                                                                          BraberaErrorCode.DEVICE_NOT_CAPABLE));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("com.brabera.service.BarcodeService");
            // Setting the package makes the intent explicit; Android rejects implicit intents for
            // bindService.
            intent.setPackage("com.brabera.barcodeService");

            // bind to our service
            bound = ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (DEBUG) {
                Log.d(TAG, "bind(): " + bound);
            }

            /**
             * If the service could not be bound, release the connection and report that the
             * service is not installed on the current device.
             */
            if (!bound) {
                ctx.unbindService(serviceConnection);
                // SERVICE_NOT_INSTALLED carries the download redirect URL for the listener.
                stubListener.onServiceConnectionException(new BarcodeServiceException
                        (BraberaErrorCode.SERVICE_NOT_INSTALLED));
            }
        }
    }

    /**
     * Can be called repeatedly. The session is closed while service is still held, and clearing
     * service and bound makes late callbacks be ignored. The listener gets no
     * onServiceDisconnected, since Android does not call it for an explicit unbind.
     */
    private void unbind() {
        if (service != null) {
            try {
                service.close(this.id);
            } catch (RemoteException e) {
                // A failed close is only logged so the binding is still released.
                e.printStackTrace();
            }

            service = null;
            this.id = null;
        }

        if (bound) {
            bound = false;
            ctx.unbindService(serviceConnection);
        }
    }
}
