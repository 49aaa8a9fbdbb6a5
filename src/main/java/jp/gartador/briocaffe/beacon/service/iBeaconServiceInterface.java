/*
 * Binder plumbing through which a bound client registers and unregisters its
 * iBeaconServiceCallback with iBeaconService. Transaction 1 carries registerCallback and
 * transaction 2 carries unregisterCallback, each with the binder of the callback. Stub.onTransact
 * turns that binder back into a callback through iBeaconServiceCallback.Stub.asInterface and hands
 * it to the service's implementation.
 */
package jp.gartador.briocaffe.beacon.service;

/**
 * iBeaconのスキャン結果をクライアントに非同期通知するためのインターフェース
 */
public interface iBeaconServiceInterface extends android.os.IInterface {
    /** オブジェクトの登録 */
    public void registerCallback(iBeaconServiceCallback callback) throws android.os.RemoteException;

    /** オブジェクトの登録解除 */
    public void unregisterCallback(iBeaconServiceCallback callback);


    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements iBeaconServiceInterface {
        /**
         * The token that the Proxy writes first and onTransact checks; it is also the key
         * asInterface looks up for an object in the same process.
         */
        private static final java.lang.String DESCRIPTOR = "jp.gartador.briocaffe.beacon.service.iBeaconServiceInterface";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an iBeaconServiceInterface interface,
         * generating a proxy if needed.
         */
        public static iBeaconServiceInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A client in the service's own process gets the Stub itself, so its calls run
            // directly without Binder transactions.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof iBeaconServiceInterface))) {
                return ((iBeaconServiceInterface) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1: {
                    // The callback arrives as a binder and is wrapped so that the service can call
                    // it back. RemoteCallbackList in the service keys on that binder, so
                    // registering the same client twice keeps one entry.
                    this.registerCallback(iBeaconServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
                case 2: {
                    this.unregisterCallback(iBeaconServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements iBeaconServiceInterface {
            private android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            public void registerCallback(iBeaconServiceCallback callback) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    // The literal flag 1 is IBinder.FLAG_ONEWAY, so the call returns before the
                    // service has stored the callback, and no reply is read.
                    remote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(iBeaconServiceCallback callback) {
            }
        }
    }

}
