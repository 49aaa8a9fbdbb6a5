/*
 * Binder plumbing for the one-way callback that reports a detected beacon. A client implements
 * Stub and hands it to the service, and the service side gets it back through asInterface, usually
 * as a Proxy. Each onBeaconDetected call on the Proxy is written into a Parcel as transaction 1.
 * The client's Stub.onTransact reads that Parcel back and dispatches the call to its own
 * implementation.
 */
package jp.gartador.briocaffe.beacon.service;

/**
* iBeaconのスキャン結果のコールバック通知
*/
public interface iBeaconServiceCallback extends android.os.IInterface {
    /**
     * iBeaconを検知したことを通知
     * @param uuid iBeaconのuuid
     * @param major Major値
     * @param minor Minor値
     * @param rssi iBeaconの受信強度
     * @param txpower iBeaconの送信強度
     */
    public void onBeaconDetected(String uuid, String major, String minor, int rssi, int txpower) throws android.os.RemoteException;


    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements iBeaconServiceCallback {
        /**
         * Must be identical on both ends: it is the interface token written by the Proxy and
         * checked by onTransact, and the key used by queryLocalInterface.
         */
        private static final java.lang.String DESCRIPTOR = "jp.gartador.briocaffe.beacon.service.iBeaconServiceCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an iBeaconServiceCallback interface,
         * generating a proxy if needed.
         */
        public static iBeaconServiceCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process, the binder is the Stub itself and is returned directly, so
            // calls skip parceling; across processes, a Proxy wraps it.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof iBeaconServiceCallback))) {
                return ((iBeaconServiceCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Only user-defined transaction codes carry an interface token, and system codes such
            // as INTERFACE_TRANSACTION do not, so the check is limited to that range.
            if ((code >= FIRST_CALL_TRANSACTION) && (code <= LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Fields are read in the order the Proxy writes them: uuid, major, minor, rssi,
                // txpower. Changing one side without the other mixes up the values.
                case 1: {
                    String uuid;
                    uuid = data.readString();
                    String major;
                    major = data.readString();
                    String minor = data.readString();
                    int rssi = data.readInt();
                    int txpower = data.readInt();
                    this.onBeaconDetected(uuid, major, minor, rssi, txpower);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements iBeaconServiceCallback {
            private android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            public void onBeaconDetected(String uuid, String major, String minor, int rssi, int txpower) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uuid);
                    data.writeString(major);
                    data.writeString(minor);
                    data.writeInt(rssi);
                    data.writeInt(txpower);
                    // FLAG_ONEWAY returns without waiting for the client to run the callback, so
                    // reply is null and a slow client does not hold up the scanner; a dead client
                    // can still surface as RemoteException.
                    remote.transact(1, data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // recycle returns the Parcel to the pool whether or not transact threw.
                    data.recycle();
                }
            }
        }
    }

}
