/*
 * Connects to a remote Bluetooth device by address over an RFCOMM socket, then polls its input on
 * a background thread, cuts ESC-led commands out of the byte stream and hands each one to the
 * listener. connect does the setup under lock: it checks the environment, creates the socket in
 * ConnectThread, takes its streams in ReceiveThread, runs the connect thread to completion, starts
 * the receive thread and waits three seconds before setting S_CONNECTED, unless reading has
 * failed. A broadcast receiver, registered only after the socket connects, reports loss of that
 * device's link and triggers disconnect. write sends through the receive thread's output stream.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.exception.SocketCreateException;
import app.exception.StreamOpenException;
import app.parser.EscapeSequenceParser;
import protocol.CommandIds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * スレーブ側とのBluetooth接続に関するクラス
 */
public final class BluetoothManager {
    /** スレーブ側Bluetoothアダプタのuuid */
    public final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** スレーブ側との接続状態 */
    public static final int S_WAIT = 1;        // 接続していない
    public static final int S_CONNECTING = 2;  // 接続中・接続直後
    public static final int S_CONNECTED = 3;   // 接続済み
    public static final int S_RELEASING = 4;   // 切断中

    /**
     * Used only to register and unregister disconnectReceiver.
     */
    public Context context;
    public BluetoothListener listener;
    /** この端末のBluetoothアダプタ */
    public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** 現在のステータス */
    public int state = S_WAIT;
    /** スレーブ側接続スレッド */
    public ConnectThread connectThread = null;
    /** スレーブ側データ受信スレッド */
    public ReceiveThread receiveThread = null;
    /** スレッドロック用 */
    public Object lock = new Object();
    /** 接続環境 */
    public BluetoothEnvironmentInspection environment;
    /** 切断レシーバーの登録状態（true:登録済み/false:未登録） */
    public boolean receiverRegistered = false;
    /** エスケープシーケンス解析クラス */
    public EscapeSequenceParser parser = new EscapeSequenceParser();
    /** 切断レシーバー */
    public final DisconnectReceiver disconnectReceiver = new DisconnectReceiver();

    public BluetoothManager(Context context, BluetoothListener listener) {
        this.context = context;
        this.listener = listener;
        this.environment = new BluetoothEnvironmentInspection();
    }

    /**
     * 接続処理
     * @param address スレーブ側アドレス
     * @return 0:正常終了/-1:接続準備中に状態が変化/-101:接続処理を開始できない状態/-600:接続失敗/-303:Bluetooth無効/-305:Bluetoothアダプタなし/-3:その他エラー
     */
    public int connect(String address) {
        // Only S_WAIT or S_RELEASING may start a connection; while connecting or connected this
        // returns -101 before taking the lock or changing state.
        if (state != S_WAIT && state != S_RELEASING) {
            return -101;
        }
        synchronized (lock) {
            // State becomes S_CONNECTING before any check, and the environment and socket failures
            // below put it back to S_WAIT.
            state = S_CONNECTING;
            if (environment.isConnectable() == false) {
                state = S_WAIT;
                // Codes are chosen in order: a missing adapter gives -305 before the enabled
                // check, which dereferences the adapter; an adapter that is present but switched
                // off gives -303.
                if (environment.hasAdapter() == false) {
                    return -305;
                }
                if (environment.isEnabled() == false) {
                    return -303;
                }
                return -3;
            }
            BluetoothDevice slaveDevice = adapter.getRemoteDevice(address);
            try {
                connectThread = new ConnectThread(slaveDevice);
                if (connectThread.socket == null) {
                    state = S_WAIT;
                    return -600;
                }
                // The streams are taken from the socket before it connects; ReceiveThread reads
                // them only after start.
                receiveThread = new ReceiveThread(connectThread.socket);
            } catch (SocketCreateException e) {
                Log.e("BluetoothManager", "connect socket error occurred.");
                Log.e("BluetoothManager",e.getMessage());
                state = S_WAIT;
                return -600;
            } catch (StreamOpenException e) {
                Log.e("BluetoothManager", "connect socket error occurred.");
                Log.e("BluetoothManager",e.getMessage());
                // The socket already exists at this point, so it is closed here; a
                // SocketCreateException leaves nothing to close.
                connectThread.close();
                state = S_WAIT;
                return -600;
            }
            if (state == S_CONNECTING) {
                try {
                    connectThread.start();
                    // join blocks connect until socket.connect returns or fails; a failed connect
                    // only closes the socket inside ConnectThread and is not reported here
                    // directly.
                    connectThread.join();
                    receiveThread.start();
                    // The receive thread runs during this joined three-second wait, so a socket
                    // error it hits in that time sets failed before the check below.
                    Thread thread = new Thread(new ConnectDelayTask());
                    thread.start();
                    thread.join ();
                    if (receiveThread.failed) {
                        Log.e("BluetoothManager", "Exception occurred about socket");
                        // Throwing InterruptedException sends a read failure through the same
                        // cleanup as an interrupted join.
                        throw new InterruptedException();
                    } else {
                        state = S_CONNECTED;
                        Log.i("BluetoothManager", "connect connected.");
                    }
                } catch (InterruptedException e) {
                    // stop joins the receive thread only if it is still running, so after a read
                    // failure it returns at once.
                    receiveThread.stop(receiveThread);
                    connectThread.close();
                    state = S_WAIT;
                    Log.e("BluetoothManager", "connect error occurred.");
                    if(e.getMessage() != null) {
                        Log.e("BluetoothManager",e.getMessage());
                    }
                    return -600;
                }
            } else {
                return -1;
            }
        }
        return 0;
    }

    /**
     * 切断処理
     */
    public void disconnect() {
        synchronized (lock) {
            state = S_RELEASING;
            // The receive loop is stopped and joined before the socket is closed, so it is not
            // reading while the socket goes away. Either thread is null before any connect, and
            // cancel() leaves only the receive thread.
            if (receiveThread != null) {
                receiveThread.stop(receiveThread);
                receiveThread = null;
            }
            if (connectThread != null) {
                connectThread.close();
                connectThread = null;
            }
            state = S_WAIT;
            Log.i("BluetoothManager", "disconnect disconnected.");
        }
    }

    /**
     * 送信処理（未接続時は送信せずtrueを返す）
     * @param sendData 送信データ
     * @return true:送信成功/false:送信失敗
     */
    public boolean write(byte[] sendData) {
        // Reading the field once means a concurrent disconnect that nulls it cannot cause a null
        // dereference between the check and the write.
        ReceiveThread thread = receiveThread;
        boolean result = true;
        if (thread != null) {
            try {
                thread.outputStream.write(sendData);
            } catch (IOException ex) {
                // An IOException only turns the result false; state and threads are left as they
                // are.
                result = false;
            }
        }
        return result;
    }

    /**
     * 接続待機用スレッド
     */
    public final class ConnectThread extends Thread {
        /** 接続ソケット */
        public BluetoothSocket socket = null;

        /**
         * コンストラクタ
         * @param bluetoothDevice Bluetoothデバイス
         * @throws SocketCreateException ソケット生成に失敗
         */
        public ConnectThread(BluetoothDevice bluetoothDevice) throws SocketCreateException {
            try {
                // Creates the socket for uuid without requiring an authenticated link key; nothing
                // is connected yet, and an IOException or a null result becomes
                // SocketCreateException.
                BluetoothSocket tmpSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                if (tmpSocket == null){
                    throw(new SocketCreateException());
                }
                socket = tmpSocket;
            } catch (IOException e) {
                e.printStackTrace();
                throw(new SocketCreateException());
            }
        }

        /**
         * 解放処理
         */
        public void close() {
            try {
                // The flag keeps unregisterReceiver from being called for a receiver that is not
                // registered, which would throw IllegalArgumentException.
                if (receiverRegistered) {
                    context.unregisterReceiver(disconnectReceiver);
                    receiverRegistered = false;
                }
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            try {
                // Blocks until the link is up or fails; connect waits for this through join.
                socket.connect();
                // The disconnect receiver is registered only after a successful connect, and the
                // flag keeps repeated runs from registering it twice.
                if (receiverRegistered == false) {
                    receiverRegistered = true;
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                    context.registerReceiver(disconnectReceiver, intentFilter);
                }
            } catch (IOException e) {
                try {
                    // Failure closes the socket and records nothing, so connect learns of it only
                    // if the receive thread later fails.
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * データの受信待ち受けクラス
     */
    public final class ReceiveThread extends Thread {
        /** スレーブ側接続時入力ストリーム */
        public final InputStream inputStream;
        /** スレーブ側接続時出力ストリーム */
        public final OutputStream outputStream;
        /** データ受信処理継続フラグ */
        public volatile boolean running = false;
        /** 受信データを一時保存するバッファ */
        public byte[] buffer = new byte[1024];
        /** 受信データバッファのデータサイズ */
        public int bufferLength = 0;
        /** 異常終了 */
        public volatile boolean failed = false;

        /**
         * コンストラクタ
         * @param socket スレーブ側接続済みソケット
         * @throws StreamOpenException ストリーム取得に失敗
         */
        public ReceiveThread(BluetoothSocket socket) throws StreamOpenException {
            // Both streams are fetched in the constructor, so a stream failure reaches connect as
            // StreamOpenException before any thread starts.
            try {
                inputStream = socket.getInputStream();
            } catch (IOException e) {
                throw(new StreamOpenException());
            }
            try {
                outputStream = socket.getOutputStream();
            } catch (IOException e){
                throw(new StreamOpenException());
            }
        }


        /**
         * 解放処理
         * @param thread 停止する受信スレッド
         */
        public void stop(ReceiveThread thread) {
            // Clearing running ends the loop at its next check, after the current processData or
            // within one 500 ms sleep, and join waits for that; if running is already false, as
            // before run or after a read failure, nothing is joined.
            if (thread.running == true) {
                thread.running = false;
                // 現在の処理が完了するまで待つ
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 受信データをバッファに追加し、完成したコマンドを順にリスナーへ通知する
         * @param receiveData 受信データ
         * @param receiveLength 受信データ長
         */
        public void processData(byte[] receiveData, int receiveLength) {
            Log.i("BluetoothManager", String.format("receiveData length=%d", receiveLength));
            byte[] readData;
            int readLength;
            int offset = 0;
            // A chunk longer than the buffer keeps only its last buffer.length bytes: receiving
            // 1500 gives offset 476 and copies 1024.
            if (receiveLength > buffer.length) {
                offset = receiveLength - buffer.length;
                receiveLength = buffer.length;
            }
            // If the new bytes do not fit, the oldest stored bytes are dropped: with 900 stored
            // and 200 received, overflow is 76, the last 824 stored bytes move to the front and
            // the 200 follow, filling all 1024.
            int overflow = bufferLength + receiveLength - buffer.length;
            if (overflow > 0) {
                // バッファに収まらない分は古い受信データから読み捨てる
                bufferLength -= overflow;
                System.arraycopy(buffer, overflow, buffer, 0, bufferLength);
            }
            System.arraycopy(receiveData, offset, buffer, bufferLength, receiveLength);
            bufferLength += receiveLength;
            // Each pass scans from the start for the first ESC, cuts out at most one command,
            // removes the consumed bytes, and the loop stops once a pass neither finds a command
            // nor drops anything.
            do {
                // ESC(0x1B)で始まるコマンドを探す
                byte[] command = null;
                int index = 0;
                while (true) {
                    // Non-ESC bytes therefore stay stored; they are dropped only once an ESC
                    // follows them, or by overflow.
                    if (index >= bufferLength) {
                        // ESCがなければ何も読み捨てない
                        index = 0;
                        break;
                    }
                    if (buffer[index] != CommandIds.ESC) {
                        index++;
                        continue;
                    }
                    // Requires four bytes from the ESC although the header is three; with fewer,
                    // index stays at the ESC, so only the bytes before it are dropped, and the
                    // next pass, finding the ESC at 0, ends the loop.
                    if (index + 3 < bufferLength) {
                        byte[] header = new byte[3];
                        System.arraycopy(buffer, index, header, 0, 3);
                        int commandType = parser.identifyCommand(header);
                        // An unknown header drops just this ESC byte, and no command is produced this
                        // round.
                        if (commandType == EscapeSequenceParser.UNKNOWN) {
                            index++;
                        } else {
                            // A positive value is the full length counted from the ESC; -1 marks a
                            // variable-length command.
                            int commandLength = parser.getCommandLength(commandType);
                            // 可変長コマンドは4バイト目にデータ長を持つ
                            if (commandLength == -1 && index + 4 < bufferLength) {
                                byte[] lengthHeader = new byte[4];
                                System.arraycopy(buffer, index, lengthHeader, 0, 4);
                                // The length byte at offset 3 is read unsigned and 4 is added:
                                // 0x10 gives 20 bytes and 0xFF gives 259. With fewer than five
                                // bytes present, commandLength stays -1.
                                commandLength = 4 + (lengthHeader[3] & 0xFF);
                            }
                            // A length still at -1 and a command not yet fully received both leave
                            // index at the ESC, so the command waits for more data.
                            if (commandLength > 0) {
                                int end = index + commandLength;
                                if (end <= bufferLength) {
                                    command = new byte[commandLength];
                                    System.arraycopy(buffer, index, command, 0, commandLength);
                                    index = end;
                                }
                            }
                        }
                    }
                    break;
                }
                readData = command;
                readLength = index;
                if (readLength > 0) {
                    bufferLength -= readLength;
                    // Shifts the unconsumed tail to the front; slots past bufferLength keep stale
                    // bytes that later appends overwrite.
                    System.arraycopy(buffer, readLength, buffer, 0, bufferLength);
                }
                // The loop repeats while a command was found or bytes were dropped, such as an
                // unknown header's ESC. Otherwise the rest waits for the next receive.
                if (readData != null && listener != null) {
                    // Runs on the receive thread, before the remaining buffer is scanned again.
                    listener.onDataReceived(readData);
                }
            } while(readData != null || readLength > 0);
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            failed = false;
            // running is set here rather than before start, so a stop that comes before the thread
            // runs finds it false and does not join.
            running = true;
            bufferLength = 0;
            byte[] receiveData = new byte[1024];
            int bytes = 0;
            try {
                while (running) {
                    // available() is polled instead of a blocking read, so a cleared running flag
                    // is noticed within about 500 ms; read then takes up to 1024 bytes.
                    if (inputStream.available() > 0) {
                        bytes = inputStream.read(receiveData);
                        processData(receiveData, bytes);
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException d) {
                        }
                    }
                }
            } catch (IOException e) {
                // connect checks failed after its delay; running is cleared so that a later stop
                // does not join.
                failed = true;
                Log.e("BluetoothManager", "startReceive error occurred");
                Log.e("BluetoothManager", e.getMessage());
                e.printStackTrace();
                running = false;
            }
        }
    }

    public final class DisconnectReceiver extends BroadcastReceiver {
        /** スレーブ側Bluetoothとの切断通知を受信 */
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // Only the slave's link counts. Its socket and threads are released, so the
                    // next connect starts clean.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // connectThread is read once, so a disconnect that nulls it meanwhile cannot
                    // break the comparison.
                    ConnectThread thread = connectThread;
                    if (thread == null || device == null || !device.equals(thread.socket.getRemoteDevice())) {
                        break;
                    }
                    // The listener is notified before teardown; disconnect then stops reading,
                    // closes the socket and, through close, unregisters this receiver.
                    listener.onDisconnected();
                    disconnect();
                    state = S_WAIT;
                    break;
            }
        }
    }
}
