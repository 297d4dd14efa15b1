/*
 * Binder plumbing for one one-way call that hands a Bundle from one process to another. A receiver
 * subclasses Stub and implements onSnapshot. A sender turns the receiver's IBinder into an
 * ISnapshotCallback with asInterface and calls onSnapshot on it. The Proxy writes the Bundle into
 * a Parcel, and the receiving Stub reads it back in onTransact. Because the transaction is
 * one-way, the sender gets no reply and does not wait for the receiver to finish.
 */
package dev.veldania.bridge;

/**
 * Binder callback that carries snapshot, partial push and AVM result bundles back to the app.
 * The call is one-way.
 */
public interface ISnapshotCallback extends android.os.IInterface {

    String DESCRIPTOR = "dev.veldania.bridge.ISnapshotCallback";

    void onSnapshot(android.os.Bundle snapshot) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements ISnapshotCallback {

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the Stub itself when the binder lives in this process, so the call is a direct
         * method call. Otherwise it wraps the binder in a Proxy that parcels each call. A null
         * binder gives null.
         */
        public static ISnapshotCallback asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISnapshotCallback) {
                return (ISnapshotCallback) iin;
            }
            return new ISnapshotCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() { return this; }

        static final int TRANSACTION_onSnapshot = android.os.IBinder.FIRST_CALL_TRANSACTION;

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // The token is checked only for codes in the user range, which the Proxy always
            // prefixes with DESCRIPTOR. A mismatched token makes enforceInterface throw before
            // onSnapshot runs.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onSnapshot:
                    // Passing this class's loader lets parcelable values inside the Bundle be
                    // rebuilt from this app's classes.
                    onSnapshot(data.readBundle(getClass().getClassLoader()));
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISnapshotCallback {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void onSnapshot(android.os.Bundle snapshot) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeBundle(snapshot);
                    // No reply Parcel is passed, because with FLAG_ONEWAY the call returns once
                    // the data is handed to the binder driver.
                    mRemote.transact(TRANSACTION_onSnapshot, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
        }
    }

    /**
     * No-op implementation whose asBinder returns null.
     */
    public static class Default implements ISnapshotCallback {
        @Override public void onSnapshot(android.os.Bundle snapshot) throws android.os.RemoteException {}
        @Override public android.os.IBinder asBinder() { return null; }
    }
}
