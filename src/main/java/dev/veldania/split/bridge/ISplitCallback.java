/*
 * Binder callback through which the split backend hands result Bundles back to the app. The app
 * subclasses Stub and passes it along with each execute. The backend receives it as a Proxy that
 * parcels the Bundle and sends it one-way, so the backend does not wait for the app to handle a
 * result.
 */
package dev.veldania.split.bridge;

/**
 * Binder callback of the split backend: progress and final result bundles. The call is one-way.
 */
public interface ISplitCallback extends android.os.IInterface {

    String DESCRIPTOR = "dev.veldania.split.bridge.ISplitCallback";

    void onResult(android.os.Bundle result) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements ISplitCallback {

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub when it lives in this process, otherwise a Proxy; null gives
         * null.
         */
        public static ISplitCallback asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISplitCallback) {
                return (ISplitCallback) iin;
            }
            return new ISplitCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() { return this; }

        static final int TRANSACTION_onResult = android.os.IBinder.FIRST_CALL_TRANSACTION;

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // Only user-range codes are token-checked, and onResult uses the first of them.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onResult:
                    // readBundle with this class loader lets parcelables inside the result be
                    // rebuilt from the app's classes.
                    onResult(data.readBundle(getClass().getClassLoader()));
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISplitCallback {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void onResult(android.os.Bundle result) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeBundle(result);
                    // With FLAG_ONEWAY no reply Parcel is used, and the call returns once the data
                    // is sent.
                    mRemote.transact(TRANSACTION_onResult, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
        }
    }
}
