/*
 * Scans for Bluetooth LE advertisements on a background thread and passes each parsed reading to
 * every client that registered a callback through the bound iBeaconServiceInterface. The service
 * runs a BeaconScanner thread that repeats a 2-second scan and a 5-second pause while Bluetooth is
 * on and scan permission is granted. Each scan result is parsed into a BeaconReading and fanned
 * out by broadcastBeacon through the RemoteCallbackList. onDestroy stops the loop by clearing the
 * scanner's running flag and interrupting its thread.
 */
package jp.gartador.briocaffe.beacon.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;

import beaconparser.BeaconParserBuilder;
import beaconmodel.BeaconReading;

public class iBeaconService extends Service {
    private String tag = "iBeaconService";

    /**
     * Kept so that the scanner thread can fetch the adapter again when it was null at start.
     */
    BluetoothManager bluetoothManager;

    private Thread scannerThread;
    /**
     * Kept so that onDestroy can clear the running flag of the scanner.
     */
    private BeaconScanner activeScanner;

    /**
     * With both waits, one cycle takes about 7 seconds: 2000 ms of scanning, then 5000 ms idle.
     */
    final long scanDuration = 2000;// ミリ秒
    final long scanPause = 5000;// ミリ秒

    /** コールバックリスト */
    private final android.os.RemoteCallbackList<iBeaconServiceCallback> callbacks = new android.os.RemoteCallbackList<iBeaconServiceCallback>();

    /**  Stubインターフェイスの実装 */
    private iBeaconServiceInterface.Stub binder = new iBeaconServiceInterface.Stub() {
        /** オブジェクトの登録 */
        public void registerCallback(iBeaconServiceCallback callback) {
            callbacks.register(callback);
        }

        /** オブジェクトの登録を解除 */
        public void unregisterCallback(iBeaconServiceCallback callback) {
            callbacks.unregister(callback);
        }
    };

    /** Stubが返すオブジェクトを返却 */
    @Override
    public IBinder onBind(Intent intent) {
        String ACTION = iBeaconServiceInterface.class.getName();
        // Binding succeeds only with an intent whose action is the full class name of the
        // interface; any other action gets null, so no binder.
        if (ACTION.equals(intent.getAction())) {
            return binder;
        } else {
            return null;
        }
    }

    // 権限チェック（Android 12 以降: BLUETOOTH_SCAN、それ以前: BLUETOOTH）
    private boolean hasBluetoothPermission(Context context) {
        boolean checked = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checked = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        } else {
            checked = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
        }
        return checked;
    }

    // 全てのクライアントにスキャン結果を通知
    private void broadcastBeacon(String uuid, String major, String minor, int rssi, int txpower) {
        // beginBroadcast takes a snapshot of the registered callbacks and must be matched by
        // finishBroadcast. A client whose process died raises RemoteException, which is ignored so
        // that the remaining clients still get the reading.
        final int N = callbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                callbacks.getBroadcastItem(i).onBeaconDetected(uuid, major, minor, rssi, txpower);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        callbacks.finishBroadcast();
    }

    // 以下：スキャン処理の実装
    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bm = bluetoothManager = (BluetoothManager) getApplicationContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // onCreate already starts a scanner, so the first onStartCommand finds that thread alive
        // and starts no other.
        BluetoothAdapter mAdapter = bm.getAdapter();
        BeaconScanner scanner = new BeaconScanner(mAdapter);
        activeScanner = scanner;
        scannerThread = new Thread(scanner);
        scannerThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        BluetoothManager bm = (BluetoothManager) this.getSystemService("bluetooth");
        BluetoothAdapter mAdapter = bm.getAdapter();

        // A scanner thread is started only when none is running yet.
        if (scannerThread == null || !scannerThread.isAlive()) {
            BeaconScanner scanner = new BeaconScanner(mAdapter);
            activeScanner = scanner;
            scannerThread = new Thread(scanner);
            scannerThread.start();
        }

        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        // running is cleared first, so when the interrupt wakes the thread from sleep, the loop
        // condition ends the loop instead of scanning again.
        if (activeScanner != null) {
            activeScanner.running = false;
        }
        if (scannerThread != null) {
            scannerThread.interrupt();
        }
        super.onDestroy();
    }

    public class BeaconScanner implements Runnable {
        private BluetoothAdapter adapter = null;
        /**
         * volatile, so the write from onDestroy on the main thread is seen by the scanner thread.
         */
        private volatile boolean running = true;
        private ArrayList<BeaconReading> beacons;

        private BeaconScanner(BluetoothAdapter adapter) {
            this.adapter = adapter;
            this.beacons = new ArrayList<BeaconReading>();
        }

        public void run() {
            // The loop runs until the service is destroyed. An InterruptedException is printed and
            // the loop condition is checked again.
            while (running){
                if (!running) continue;
                try {
                    // While the adapter is null, it is fetched again on each pass, for example
                    // when no adapter was available at creation.
                    if(adapter == null) adapter = bluetoothManager.getAdapter();

                    // Bluetooth being off or the permission missing each causes only a 5-second
                    // wait and a fresh check, so scanning resumes by itself once the condition
                    // changes.
                    if( adapter == null || !adapter.isEnabled() ) {
                        Thread.sleep(scanPause);
                        continue;
                    }

                    if(!hasBluetoothPermission( getApplicationContext() )) {
                        Thread.sleep(scanPause);
                        continue;
                    }

                    // 2秒間スキャン
                    if(!adapter.startLeScan(scanCallback)) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(iBeaconService.this, "failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                        Thread.sleep(scanPause);
                        continue;
                    }
                    Thread.sleep(scanDuration);
                    adapter.stopLeScan(scanCallback);

                    Thread.sleep(scanPause);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Stops a scan still running when the loop ended during the 2-second sleep, where the
            // stopLeScan inside the loop was skipped.
            if (adapter != null && hasBluetoothPermission(getApplicationContext())) {
                adapter.stopLeScan(scanCallback);
            }
        }

        private BluetoothAdapter.LeScanCallback scanCallback =
                new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(
                            final BluetoothDevice device,
                            final int rssi,
                            final byte[] scanRecord) {
                        // Called for each advertisement that the unfiltered scan sees; each one is
                        // parsed and sent to all clients with the RSSI reported by the adapter.
                        final BeaconReading beacon_reading = new BeaconParserBuilder().parse(scanRecord);
                        broadcastBeacon(beacon_reading.getUuid(), beacon_reading.getMajor(), beacon_reading.getMinor(), rssi, beacon_reading.getTxPower());
                    }
                };
    }

}
