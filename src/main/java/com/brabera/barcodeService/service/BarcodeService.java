package com.brabera.barcodeService.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * <code>BarcodeService</code> is the interface of the Brabera Service Application that beams
 * barcodes. A client binds to it, calls {@link #connect(String, boolean, BarcodeListener)} and
 * receives its session id through {@link BarcodeListener#onBarcodeServiceConnect(String)}; every
 * later call passes that id. Commands do not throw on failure: the client reads the outcome with
 * {@link #getLastErrorCode(String)} and {@link #getLastErrorMessage(String)}.
 */
public interface BarcodeService extends IInterface {

    /**
     * Opens a session for a client. The answer arrives on the listener.
     *
     * @param userId        the identifier of the user of the client application
     * @param trackLocation <code>true</code> if the service may track the location
     * @param listener      receives the session id and the beaming events
     *
     * @throws RemoteException
     */
    public void connect(String userId, boolean trackLocation, BarcodeListener listener)
            throws RemoteException;

    /**
     * Closes a session.
     *
     * @param id the session id
     *
     * @throws RemoteException
     */
    public void close(String id) throws RemoteException;

    /**
     * Starts beaming a barcode.
     *
     * @param id       the session id
     * @param barcode  the barcode's module sequence
     * @param meta     the description of the beam
     * @param duration how long to beam, in milliseconds
     *
     * @throws RemoteException
     */
    public void startBeaming(String id, byte[] barcode, MetaData meta, long duration)
            throws RemoteException;

    /**
     * Stops the beam of a session.
     *
     * @param id the session id
     *
     * @throws RemoteException
     */
    public void stopBeaming(String id) throws RemoteException;

    /**
     * @return <code>true</code> while a beam is in progress
     *
     * @throws RemoteException
     */
    public boolean isBeaming() throws RemoteException;

    /**
     * @param id the session id
     *
     * @return the outcome of the session's last command
     *
     * @throws RemoteException
     */
    public BraberaErrorCode getLastErrorCode(String id) throws RemoteException;

    /**
     * @param id the session id
     *
     * @return the message that goes with the session's last error code
     *
     * @throws RemoteException
     */
    public String getLastErrorMessage(String id) throws RemoteException;

    /**
     * Base class for the service's implementation. It unpacks incoming transactions and calls the
     * local methods.
     */
    public abstract static class Stub extends Binder implements BarcodeService {
        /**
         * Must match, character for character, the token Proxy writes with writeInterfaceToken.
         */
        private static final String DESCRIPTOR =
                "com.brabera.barcodeService.service.BarcodeService";
        /**
         * The wire protocol shared with the other process; code 1 equals
         * IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_connect = 1;
        static final int TRANSACTION_close = 2;
        static final int TRANSACTION_startBeaming = 3;
        static final int TRANSACTION_stopBeaming = 4;
        static final int TRANSACTION_isBeaming = 5;
        static final int TRANSACTION_getLastErrorCode = 6;
        static final int TRANSACTION_getLastErrorMessage = 7;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.brabera.barcodeService.service.BarcodeService
         * interface, generating a proxy if needed.
         */
        public static BarcodeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin != null && iin instanceof BarcodeService
                   ? (BarcodeService) iin
                   : new BarcodeService.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads the fields in exactly the order and types the matching Proxy method
         * writes them.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String id;
            switch (code) {
                case TRANSACTION_connect:
                    data.enforceInterface(DESCRIPTOR);
                    String userId = data.readString();
                    boolean trackLocation = data.readInt() != 0;
                    BarcodeListener listener = BarcodeListener.Stub.asInterface(data.readStrongBinder());
                    this.connect(userId, trackLocation, listener);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_close:
                    data.enforceInterface(DESCRIPTOR);
                    id = data.readString();
                    this.close(id);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startBeaming:
                    data.enforceInterface(DESCRIPTOR);
                    id = data.readString();
                    byte[] barcode = data.createByteArray();
                    MetaData meta = null;
                    // An int flag precedes the metadata: 0 means null.
                    if (data.readInt() != 0) {
                        meta = MetaData.CREATOR.createFromParcel(data);
                    }
                    long duration = data.readLong();
                    this.startBeaming(id, barcode, meta, duration);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopBeaming:
                    data.enforceInterface(DESCRIPTOR);
                    id = data.readString();
                    this.stopBeaming(id);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isBeaming:
                    data.enforceInterface(DESCRIPTOR);
                    boolean beaming = this.isBeaming();
                    reply.writeNoException();
                    reply.writeInt(beaming ? 1 : 0);
                    return true;
                case TRANSACTION_getLastErrorCode:
                    data.enforceInterface(DESCRIPTOR);
                    id = data.readString();
                    BraberaErrorCode e = this.getLastErrorCode(id);
                    reply.writeNoException();
                    if (e != null) {
                        reply.writeInt(1);
                        e.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_getLastErrorMessage:
                    data.enforceInterface(DESCRIPTOR);
                    id = data.readString();
                    String message = this.getLastErrorMessage(id);
                    reply.writeNoException();
                    reply.writeString(message);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Sends the calls to the service's process by marshalling them into Parcels.
         */
        private static class Proxy implements BarcodeService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.brabera.barcodeService.service.BarcodeService";
            }

            public void connect(String userId, boolean trackLocation, BarcodeListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.brabera.barcodeService.service.BarcodeService");
                    data.writeString(userId);
                    data.writeInt(trackLocation ? 1 : 0);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_connect, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void close(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.brabera.barcodeService.service.BarcodeService");
                    data.writeString(id);
                    this.mRemote.transact(TRANSACTION_close, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void startBeaming(String id, byte[] barcode, MetaData meta, long duration)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.brabera.barcodeService.service.BarcodeService");
                    data.writeString(id);
                    data.writeByteArray(barcode);
                    if (meta != null) {
                        data.writeInt(1);
                        meta.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeLong(duration);
                    this.mRemote.transact(TRANSACTION_startBeaming, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public void stopBeaming(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.brabera.barcodeService.service.BarcodeService");
                    data.writeString(id);
                    this.mRemote.transact(TRANSACTION_stopBeaming, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            public boolean isBeaming() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken("com.brabera.barcodeService.service.BarcodeService");
                    this.mRemote.transact(TRANSACTION_isBeaming, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public BraberaErrorCode getLastErrorCode(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                BraberaErrorCode result;

                try {
                    data.writeInterfaceToken("com.brabera.barcodeService.service.BarcodeService");
                    data.writeString(id);
                    this.mRemote.transact(TRANSACTION_getLastErrorCode, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = BraberaErrorCode.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public String getLastErrorMessage(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;

                try {
                    data.writeInterfaceToken("com.brabera.barcodeService.service.BarcodeService");
                    data.writeString(id);
                    this.mRemote.transact(TRANSACTION_getLastErrorMessage, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
