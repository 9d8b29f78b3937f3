/*
 * Runs one Bluetooth discovery and passes each device it finds to the listener as a PrinterInfo.
 * scan() checks the listener, the permissions, the adapter and whether Bluetooth is on, in that
 * order. It then registers a receiver on a HandlerThread of its own, publishes the latch and the
 * adapter in fields, starts discovery and waits on the latch. Either the receiver seeing the
 * discovery end or stop() releases the latch, and stop() uses the published adapter to cancel. The
 * latch is one-shot, so each scan() makes a fresh one.
 */
package printer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import app.bluetooth.BluetoothEnvironmentInspection;

/**
 * Runs a Bluetooth discovery and reports each device found to the listener. scan() blocks until
 * the discovery has finished or stop() was called.
 */
public class PrinterScanner {
    public final Context context;
    public final PrinterEventListener listener;
    /** Counted down when the running discovery ends, null before the first scan. */
    public volatile CountDownLatch finished = null;
    /**
     * Set by scan() just before finished, so stop() finds it set whenever it sees a latch.
     */
    public volatile BluetoothAdapter adapter = null;

    public PrinterScanner(Context context, PrinterEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * @return 0:正常終了/-500:リスナーなし/-300:権限なし/-305:Bluetoothアダプタなし/-303:Bluetooth無効/-3:その他エラー
     */
    public int scan() {
        if (listener == null) {
            return -500;
        }
        if (!hasPermissions()) {
            return -300;
        }
        BluetoothEnvironmentInspection environment = new BluetoothEnvironmentInspection();
        if (!environment.hasAdapter()) {
            return -305;
        }
        if (!environment.isScannable()) {
            return -303;
        }

        // The receiver runs on a thread of its own, since the caller may be blocking the main
        // thread until the scan ends.
        HandlerThread receiverThread = new HandlerThread("PrinterScanner");
        receiverThread.start();
        final CountDownLatch latch = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    listener.onDeviceFound(new PrinterInfo(device.getName(), device.getAddress()));
                } else if (latch.getCount() > 0) {
                    // Only ACTION_DISCOVERY_FINISHED reaches this branch. The count check means
                    // onDeviceSearchFinished is not called once stop() has already released the
                    // latch.
                    listener.onDeviceSearchFinished();
                    latch.countDown();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        int result = 0;
        try {
            // The receiver is registered before startDiscovery, so no ACTION_FOUND broadcast of
            // this discovery comes before it is listening.
            context.registerReceiver(receiver, filter, null, new Handler(receiverThread.getLooper()));
            adapter = environment.adapter;
            // This is published only after registration and after adapter is set, so a stop() that
            // sees this latch can cancel through adapter.
            finished = latch;
            if (adapter.startDiscovery()) {
                // Blocks until the receiver sees the discovery end or stop() counts down. An
                // interrupt ends up in the catch as -3.
                latch.await();
            } else {
                // Discovery did not start, so nothing would release the latch, and the wait is
                // skipped.
                result = -3;
            }
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.e("PrinterScanner", "scan error occurred.");
            result = -3;
        }
        // quitSafely lets broadcasts already queued on the receiver thread run before its looper
        // stops.
        receiverThread.quitSafely();
        return result;
    }

    /**
     * Cancels a running discovery and lets the waiting scan() return.
     */
    public void stop() {
        // Reads the volatile field once, so the check and the countDown act on the same latch.
        CountDownLatch latch = finished;
        if (latch != null && latch.getCount() > 0) {
            adapter.cancelDiscovery();
            latch.countDown();
        }
    }

    private boolean hasPermissions() {
        // From API 31 discovery needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Earlier versions need
        // fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return isGranted(Manifest.permission.BLUETOOTH_SCAN) && isGranted(Manifest.permission.BLUETOOTH_CONNECT);
        }
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean isGranted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
