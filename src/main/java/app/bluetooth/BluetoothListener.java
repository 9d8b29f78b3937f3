package app.bluetooth;

/** Bluetoothリスナー */
public interface BluetoothListener {
    /**
     * 受信完了
     * @param receiveData 受信データ
     */
    void onDataReceived(byte[] receiveData);

    /**
     * 切断
     */
    void onDisconnected();
}
