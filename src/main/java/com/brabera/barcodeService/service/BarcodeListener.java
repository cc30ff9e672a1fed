package com.brabera.barcodeService.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * <code>BarcodeListener</code> is the stub for the listener that developers implement and listen to
 * BarcodeService activity. Event callbacks are defined here for when beaming starts, completes, and
 * errors. This class is used with {@link BarcodeService#connect(String, boolean, BarcodeListener)}
 */
public interface BarcodeListener extends IInterface {

    /**
     * Called when a beam has completed.
     *
     * @param beamItemId the ID of the beam which has completed
     * @param beamEndTime the timestamp end time of the beam. see also {@link
     *                        System#currentTimeMillis()}
     *
     * @throws RemoteException
     */
    public void onBeamingStopped(String beamItemId, long beamEndTime) throws RemoteException;

    /**
     * Called when a beam starts.
     *
     * @param beamItemId the ID of the beam which has started
     * @param beamStartTime the timestamp start time of the beam. see also
     *                          {@link System#currentTimeMillis()}
     *
     * @throws RemoteException
     */
    public void onBeamingStarted(String beamItemId, long beamStartTime) throws RemoteException;

    /**
     * Called if there is a beaming error.
     *
     * @param message       The error message.
     * @param exceptionCode The {@link BraberaErrorCode} that accompanies this error.
     *
     * @throws RemoteException
     */
    public void onBeamingError(String message, BraberaErrorCode exceptionCode)
            throws RemoteException;

    /**
     * The callback for when the BarcodeService has connected to the client.
     *
     * @param id The ID string used as an identifier with the BarcodeService.
     *
     * @throws RemoteException
     */
    public void onBarcodeServiceConnect(String id) throws RemoteException;

    /**
     * The callback for when the connection to the BarcodeService fails.
     *
     * @param message       Descriptive message of the connection error.
     * @param exceptionCode A {@link BraberaErrorCode} giving a hint at the cause of the connection
     *                      error.
     */
    public void onBarcodeServiceConnectionError(String message, BraberaErrorCode exceptionCode)
            throws RemoteException;

    /**
     * Base class for the callback object handed to the service. It unpacks incoming transactions
     * and calls the local methods.
     */
    public abstract static class Stub extends Binder implements BarcodeListener {
        /**
         * Must match, character for character, the token Proxy writes with writeInterfaceToken, or
         * enforceInterface rejects every call.
         */
        private static final String DESCRIPTOR =
                "com.brabera.barcodeService.service.BarcodeListener";
        /**
         * These codes are the wire protocol shared with the other process, so they must not be
         * renumbered. Code 1 equals IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onBeamingStopped = 1;
        static final int TRANSACTION_onBeamingStarted = 2;
        static final int TRANSACTION_onBeamingError = 3;
        static final int TRANSACTION_onBarcodeServiceConnect = 4;
        static final int TRANSACTION_onBarcodeServiceConnectionError = 5;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object inside the
            // same process, so calls there skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an
         * com.brabera.barcodeService.service.BarcodeListener interface, generating a proxy if needed.
         */
        public static BarcodeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process binder yields the object itself; any other binder is wrapped in a
            // Proxy.
            return iin != null && iin instanceof BarcodeListener
                   ? (BarcodeListener) iin
                   : new BarcodeListener.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case must read fields in exactly the order and types the matching Proxy method
         * writes them.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String id;
            BraberaErrorCode e;
            switch (code) {
                case TRANSACTION_onBeamingStopped:
                    // Throws SecurityException when the caller's interface token does not match
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    id = data.readString();
                    long endTime = data.readLong();
                    this.onBeamingStopped(id, endTime);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onBeamingStarted:
                    data.enforceInterface(DESCRIPTOR);
                    id = data.readString();
                    long time = data.readLong();
                    this.onBeamingStarted(id, time);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onBeamingError:
                    data.enforceInterface(DESCRIPTOR);
                    // For the two error transactions, id holds the error message, not a beam id.
                    id = data.readString();
                    e = null;
                    // An int flag precedes the error code: 0 means null, and nonzero means a
                    // parceled BraberaErrorCode follows.
                    if (data.readInt() != 0) {
                        e = BraberaErrorCode.CREATOR.createFromParcel(data);
                    }

                    this.onBeamingError(id, e);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onBarcodeServiceConnect:
                    data.enforceInterface(DESCRIPTOR);
                    id = data.readString();
                    this.onBarcodeServiceConnect(id);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onBarcodeServiceConnectionError:
                    data.enforceInterface(DESCRIPTOR);
                    id = data.readString();
                    e = null;
                    if (data.readInt() != 0) {
                        e = BraberaErrorCode.CREATOR.createFromParcel(data);
                    }

                    this.onBarcodeServiceConnectionError(id, e);
                    reply.writeNoException();
                    return true;
                // Answers the standard descriptor query without running any callback.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Sends callback calls across processes by marshalling them into Parcels.
         */
        private static class Proxy implements BarcodeListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.brabera.barcodeService.service.BarcodeListener";
            }

            public void onBeamingStopped(String id, long endTime) throws RemoteException {
                Parcel data = Parcel.obtain();
                // Both parcels come from the pool and are recycled in finally, even when transact
                // throws.
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.brabera.barcodeService.service.BarcodeListener");
                    data.writeString(id);
                    data.writeLong(endTime);
                    // Flags 0 makes this a two-way call that blocks until the remote onTransact
                    // returns. readException then rethrows any exception the remote side wrote.
                    this.mRemote.transact(TRANSACTION_onBeamingStopped, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onBeamingStarted(String id, long time) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.brabera.barcodeService.service.BarcodeListener");
                    data.writeString(id);
                    data.writeLong(time);
                    this.mRemote.transact(TRANSACTION_onBeamingStarted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onBeamingError(String message, BraberaErrorCode e) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.brabera.barcodeService.service.BarcodeListener");
                    data.writeString(message);
                    // Writes the null flag that onTransact checks before reading the code. Both
                    // sides must stay in step.
                    if (e != null) {
                        data.writeInt(1);
                        e.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.mRemote.transact(TRANSACTION_onBeamingError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onBarcodeServiceConnect(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.brabera.barcodeService.service.BarcodeListener");
                    data.writeString(id);
                    this.mRemote.transact(TRANSACTION_onBarcodeServiceConnect, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onBarcodeServiceConnectionError(String message, BraberaErrorCode e)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.brabera.barcodeService.service.BarcodeListener");
                    data.writeString(message);
                    if (e != null) {
                        data.writeInt(1);
                        e.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.mRemote.transact(TRANSACTION_onBarcodeServiceConnectionError,
                                          data,
                                          reply,
                                          0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
