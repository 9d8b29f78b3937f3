/*
 * Sleeps three seconds; connect joins it to pause before checking the receive thread.
 */
package app.bluetooth;

/**
 * 接続直後の待機用タスク
 */
public final class ConnectDelayTask implements Runnable {
    @Override
    public void run() {
        try {
            Thread.sleep(3000);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
