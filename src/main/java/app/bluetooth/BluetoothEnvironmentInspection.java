/*
 * Reports whether this device has a Bluetooth adapter and whether it is switched on, logging the
 * result of each check. The adapter is looked up once at construction, and the combined checks
 * test that it exists before asking whether it is enabled.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

/**
 * Bluetooth環境確認クラス
 */
public final class BluetoothEnvironmentInspection {
    /** Bluetoothアダプタ */
    public final BluetoothAdapter adapter;

    /**
     * コンストラクタ
     */
    public BluetoothEnvironmentInspection() {
        // May be null on a device without Bluetooth; hasAdapter reports that case.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Bluetoothアダプタ有無確認
     * @return true:あり/false:なし
     */
    public boolean hasAdapter() {
        boolean result = adapter != null;
        return result;
    }

    /**
     * Bluetooth有効確認
     * @return true:有効/false:無効
     */
    public boolean isEnabled() {
        boolean result = adapter.isEnabled();
        Log.i("BluetoothPreEnvironmentInspection", String.format("isBluetoothEnable = %s", String.valueOf(result)));
        return result;
    }

    /**
     * Bluetooth接続可能確認(Bluetooth有効＆アダプタ有効と同意)
     * @return true:接続可能/false:接続不可
     */
    public boolean isConnectable() {
        // The && short-circuits, so isEnabled, which calls the adapter directly, runs only after
        // hasAdapter has found a non-null adapter.
        boolean result = hasAdapter() && isEnabled();
        Log.i("BluetoothPreEnvironmentInspection", String.format("isConnectable = %s", String.valueOf(result)));
        return result;
    }

    /**
     * Bluetoothスキャン可能確認(Bluetooth有効＆アダプタ有効と同意)
     * @return true:スキャン可能/false:スキャン不可
     */
    public boolean isScannable() {
        // Same condition as isConnectable; only the logged label differs.
        boolean result = hasAdapter() && isEnabled();
        Log.i("BluetoothPreEnvironmentInspection", String.format("isScanable = %s", String.valueOf(result)));
        return result;
    }
}
