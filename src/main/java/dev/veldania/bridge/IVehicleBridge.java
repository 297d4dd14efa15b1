/*
 * Defines a Binder contract for asking a vehicle-side service for snapshots and AVM captures, with
 * results sent back through a callback object rather than a reply parcel. On the service side,
 * Stub checks the interface token and routes each incoming transaction code to the matching
 * abstract method. On the client side, asInterface returns either the local implementation or a
 * Proxy, which packs the arguments into a Parcel and sends them. Proxy must write the arguments in
 * exactly the order onTransact reads them, and both sides must use the same transaction codes.
 */
package dev.veldania.bridge;

/**
 * Binder interface for snapshot and AVM capture requests.
 * All calls are one-way; results are delivered through {@link ISnapshotCallback}.
 */
public interface IVehicleBridge extends android.os.IInterface {

    String DESCRIPTOR = "dev.veldania.bridge.IVehicleBridge";

    void requestSnapshot(android.os.IBinder carInfo, ISnapshotCallback cb) throws android.os.RemoteException;

    void requestAvm(android.os.IBinder rvc,
                    android.os.IBinder carInfo,
                    int mode,
                    ISnapshotCallback cb) throws android.os.RemoteException;

    void destroy() throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements IVehicleBridge {

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object, so callers
            // in the same process get it directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IVehicleBridge asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            // A non-null local match means the binder lives in this process, so the methods run as
            // plain calls with no Parcel marshalling; otherwise the remote binder is wrapped in a
            // Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IVehicleBridge) {
                return (IVehicleBridge) iin;
            }
            return new IVehicleBridge.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() { return this; }

        /**
         * Both ends must agree on these codes. destroy uses LAST_CALL_TRANSACTION minus 100, which
         * still falls inside the user call range, so its interface token is checked like the
         * others.
         */
        static final int TRANSACTION_requestSnapshot = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_requestAvm      = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_destroy         = android.os.IBinder.LAST_CALL_TRANSACTION - 100;

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // Only codes in the user call range carry an interface token; system codes such as
            // INTERFACE_TRANSACTION are sent without one, so checking them would fail.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_requestSnapshot: {
                    // Read order mirrors Proxy.requestSnapshot: carInfo binder first, then the
                    // callback binder, which is turned back into an ISnapshotCallback.
                    android.os.IBinder     carInfo = data.readStrongBinder();
                    ISnapshotCallback      cb      = ISnapshotCallback.Stub.asInterface(
                            data.readStrongBinder());
                    requestSnapshot(carInfo, cb);
                    // Returns true without writing to reply, because the caller sends FLAG_ONEWAY
                    // with a null reply parcel.
                    return true;
                }
                case TRANSACTION_requestAvm: {
                    // Read order mirrors Proxy.requestAvm: rvc, carInfo, mode, then callback;
                    // swapping any two would misread the parcel.
                    android.os.IBinder     rvc     = data.readStrongBinder();
                    android.os.IBinder     carInfo = data.readStrongBinder();
                    int                    mode    = data.readInt();
                    ISnapshotCallback      cb      = ISnapshotCallback.Stub.asInterface(
                            data.readStrongBinder());
                    requestAvm(rvc, carInfo, mode, cb);
                    return true;
                }
                case TRANSACTION_destroy:
                    destroy();
                    return true;
            }
            // Unmatched codes fall through to Binder's own handling of system transactions.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVehicleBridge {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void requestSnapshot(android.os.IBinder carInfo, ISnapshotCallback cb)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(carInfo);
                    _data.writeStrongInterface(cb);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting for the
                    // service method to run, so exceptions thrown by the implementation never
                    // reach this caller.
                    mRemote.transact(TRANSACTION_requestSnapshot, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override
            public void requestAvm(android.os.IBinder rvc, android.os.IBinder carInfo,
                                   int mode, ISnapshotCallback cb)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(rvc);
                    _data.writeStrongBinder(carInfo);
                    _data.writeInt(mode);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(TRANSACTION_requestAvm, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override
            public void destroy() throws android.os.RemoteException {
                // destroy sends only the interface token; the service side needs it to pass
                // enforceInterface.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_destroy, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
        }
    }

    /**
     * No-op implementation whose asBinder returns null, so it is not backed by any Binder object.
     */
    public static class Default implements IVehicleBridge {
        @Override public void requestSnapshot(android.os.IBinder carInfo, ISnapshotCallback cb) throws android.os.RemoteException {}
        @Override public void requestAvm(android.os.IBinder rvc, android.os.IBinder carInfo, int mode, ISnapshotCallback cb) throws android.os.RemoteException {}
        @Override public void destroy() throws android.os.RemoteException {}
        @Override public android.os.IBinder asBinder() { return null; }
    }
}
