/*
 * Binder interface through which the app sends requests to the split backend. The app wraps the
 * backend binder with asInterface and calls execute with a request Bundle and its own
 * ISplitCallback. The Proxy parcels both and sends them one-way. The backend's Stub subclass
 * unpacks them in onTransact and runs execute. destroy carries only the token and travels on its
 * own fixed transaction code.
 */
package dev.veldania.split.bridge;

/**
 * Binder interface of the split backend (Shizuku user service or the ADB process).
 * All calls are one-way; results are delivered through {@link ISplitCallback}.
 */
public interface ISplitBridge extends android.os.IInterface {

    String DESCRIPTOR = "dev.veldania.split.bridge.ISplitBridge";

    void execute(android.os.Bundle request, ISplitCallback cb) throws android.os.RemoteException;

    void destroy() throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements ISplitBridge {

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder in this process is returned as itself, and any other binder is wrapped in a
         * Proxy. Null stays null.
         */
        public static ISplitBridge asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISplitBridge) {
                return (ISplitBridge) iin;
            }
            return new ISplitBridge.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() { return this; }

        /**
         * execute uses FIRST_CALL_TRANSACTION + 1. Sender and receiver must agree on both codes,
         * so changing one on a single side breaks calls between them.
         */
        static final int TRANSACTION_execute = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        // Shizuku's reserved destroy transaction
        static final int TRANSACTION_destroy = android.os.IBinder.LAST_CALL_TRANSACTION - 100;

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // Codes in the user range, destroy's included, must begin with this interface's token,
            // or enforceInterface throws.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_execute: {
                    android.os.Bundle request = data.readBundle(getClass().getClassLoader());
                    // The callback arrives as a raw binder and is wrapped again, so a null binder
                    // yields a null cb.
                    ISplitCallback    cb      = ISplitCallback.Stub.asInterface(data.readStrongBinder());
                    execute(request, cb);
                    return true;
                }
                case TRANSACTION_destroy:
                    destroy();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISplitBridge {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void execute(android.os.Bundle request, ISplitCallback cb) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeBundle(request);
                    // writeStrongInterface writes the callback's binder, or null when cb is null.
                    _data.writeStrongInterface(cb);
                    mRemote.transact(TRANSACTION_execute, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }

            @Override
            public void destroy() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent, and the call returns without waiting for the
                    // backend.
                    mRemote.transact(TRANSACTION_destroy, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally { _data.recycle(); }
            }
        }
    }
}
