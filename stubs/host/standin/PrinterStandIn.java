// Stand-in for the Bluetooth colour printer, a device that can't be had here. It shows up in a
// discovery (DiscoveryShadow), answers the wire protocol on the RFCOMM socket that the app opens to
// it (RfcommShadow, SocketShadow), written from the protocol's description and not with the app's
// encoder, keeps plain state, checks the image streams and firmware it receives, and can be
// switched off or have its mode switch moved.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

public final class PrinterStandIn {
    public static final String NAME = "Colour Printer";
    public static final String ADDRESS = "00:11:22:AA:BB:CC";

    /** The printer in range of the phone, or null. */
    public static volatile PrinterStandIn inRange;

    public volatile boolean on = true;
    public volatile int battery = 87;
    public final int[] cartridges = {80, 45, 10};
    public volatile String serial = "SN-2026-0042";
    public volatile String firmware = "2.1.7";
    /** 0 skin, 1 object */
    public volatile int mode = 0;
    /** 1 on, 0 off */
    public volatile int buzzer = 1;

    private final PrintStream log;
    private volatile Link link;

    public PrinterStandIn(PrintStream log) {
        this.log = log;
    }

    /** The socket that the app opened to this printer, or null. */
    public BluetoothSocket socket() {
        Link current = link;
        return current == null ? null : current.socket;
    }

    /** Reports this printer to a discovery that the phone runs. */
    void announce(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        found.putExtra(BluetoothDevice.EXTRA_NAME, NAME);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
    }

    /** Takes the printer's end of a socket that the app opened to it. */
    void attach(BluetoothSocket socket) throws IOException {
        SocketShadow shadow = Shadow.extract(socket);
        shadow.answered = true;
        // A pipe large enough that the app's chunks don't wait on the pipe's one-second poll.
        PipedInputStream fromApp = new PipedInputStream(1 << 20);
        shadow.setOutputStream(new PipedOutputStream(fromApp));
        link = new Link(socket, fromApp, shadow.getInputStreamFeeder());
        Thread thread = new Thread(link::serve, "printer stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The link drops: the phone gets ACTION_ACL_DISCONNECTED. */
    public void switchOff() {
        on = false;
        link = null;
        Intent disconnected = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        disconnected.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        RuntimeEnvironment.getApplication().sendBroadcast(disconnected);
    }

    /** The mode switch moves: event 0x24 with the new mode. */
    public void moveModeSwitch(int newMode) throws IOException {
        mode = newMode;
        Link current = link;
        if (current != null) {
            current.send(0x24, new byte[] {(byte) newMode});
        }
    }

    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16
                | (bytes[offset + 3] & 0xFF) << 24;
    }

    /** One RFCOMM link to the app. */
    private final class Link {
        final BluetoothSocket socket;
        final InputStream in;
        final OutputStream out;

        Link(BluetoothSocket socket, InputStream in, OutputStream out) {
            this.socket = socket;
            this.in = in;
            this.out = out;
        }

        void serve() {
            try {
                while (true) {
                    if (take(1)[0] != 0x1B || take(1)[0] != 'P') {
                        continue;
                    }
                    answer(take(1)[0] & 0xFF);
                }
            } catch (IOException e) {
                // the link is gone
            }
        }

        /** Waits for count bytes; available() first, since a pipe whose writer ended fails a blocking read. */
        byte[] take(int count) throws IOException {
            byte[] bytes = new byte[count];
            int got = 0;
            while (got < count) {
                if (!on || link != this) {
                    throw new EOFException();
                }
                int ready = Math.min(in.available(), count - got);
                if (ready > 0) {
                    got += in.read(bytes, got, ready);
                } else {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        throw new EOFException();
                    }
                }
            }
            return bytes;
        }

        void answer(int id) throws IOException {
            switch (id) {
                case 0x01: // status request
                case 0x03: // feed line
                    send(id, new byte[] {0});
                    break;
                case 0x02: // reset: battery
                    send(id, new byte[] {(byte) battery});
                    break;
                case 0x04: // status: firmware version
                    send(id, firmware.getBytes(StandardCharsets.US_ASCII));
                    break;
                case 0x05: // paper info: serial number
                    send(id, serial.getBytes(StandardCharsets.US_ASCII));
                    break;
                case 0x0a: // feature: buzzer
                    take(1);
                    buzzer = readInt(take(4), 0) == 1 ? 1 : 0;
                    send(id, new byte[] {0});
                    break;
                case 0x0b: // feed: head cleaning
                    take(1);
                    take(4);
                    send(id, new byte[] {0});
                    break;
                case 0x0c:
                    printImage();
                    break;
                case 0x0d: // version: cartridge levels
                    byte[] levels = new byte[12];
                    for (int i = 0; i < 3; i++) {
                        levels[i * 4] = (byte) cartridges[i];
                    }
                    send(id, levels);
                    break;
                case 0x0e: // stop print: print mode
                    send(id, new byte[] {(byte) mode});
                    break;
                case 0x0f:
                    writeFirmware();
                    break;
                case 0x12: // cut paper: buzzer state
                    send(id, new byte[] {(byte) buzzer});
                    break;
                default:
                    break;
            }
        }

        void printImage() throws IOException {
            byte[] header = take(16);
            int lines = (header[0] & 0xFF) | (header[1] & 0xFF) << 8;
            int checksum = (header[2] & 0xFF) | (header[3] & 0xFF) << 8;
            int size = readInt(header, 4);
            if (size != readInt(header, 8) || size != lines * 288) {
                log.println("printer: image stream refused, size " + size + " for " + lines + " lines");
                send(0x0c, new byte[] {1});
                return;
            }
            byte[] body = take(size);
            int sum = 0;
            int dots = 0;
            for (int i = 0; i < size; i += 2) {
                sum = (sum + ((body[i] & 0xFF) | (body[i + 1] & 0xFF) << 8)) & 0xFFFF;
                dots += Integer.bitCount(body[i] & 0xFF) + Integer.bitCount(body[i + 1] & 0xFF);
            }
            if (sum != checksum) {
                log.println("printer: image stream refused, checksum " + checksum + " for " + sum);
                send(0x0c, new byte[] {1});
                return;
            }
            log.println("printer: printed " + header[14] + " page(s), " + lines + " lines of 288 bytes, " + dots
                    + " dots, " + (header[13] == 1 ? "no cut" : "cut"));
            send(0x0c, new byte[] {0});
            send(0x25, new byte[] {0});
        }

        void writeFirmware() throws IOException {
            int size = readInt(take(4), 0);
            int checksum = readInt(take(4), 0);
            byte[] data = take(size);
            int sum = 0;
            for (int i = 0; i + 3 < size; i += 4) {
                sum += readInt(data, i);
            }
            log.println("printer: firmware of " + size + " bytes " + (sum == checksum ? "written" : "refused, bad checksum"));
            send(0x0f, new byte[] {(byte) (sum == checksum ? 0 : 4)});
        }

        /** A frame: ESC, 'P', id, length, data. */
        synchronized void send(int id, byte[] data) throws IOException {
            byte[] frame = new byte[4 + data.length];
            frame[0] = 0x1B;
            frame[1] = 'P';
            frame[2] = (byte) id;
            frame[3] = (byte) data.length;
            System.arraycopy(data, 0, frame, 4, data.length);
            out.write(frame);
            out.flush();
        }
    }
}
