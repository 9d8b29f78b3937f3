// Part of the printer stand-in: Robolectric's socket connects to anything and its input stream
// never fails. This one behaves as a phone's does: connect() fails where no printer took the other
// end, and once the socket is closed, its input stream's available() and read fail.
package standin;

import android.bluetooth.BluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class SocketShadow extends ShadowBluetoothSocket {
    /** Set when a printer that is on takes the other end. */
    volatile boolean answered;
    private volatile boolean closed;

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (!answered) {
            throw new IOException("no printer answers at this address");
        }
        super.connect();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        closed = true;
        super.close();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return new FilterInputStream(super.getInputStream()) {
            @Override
            public int available() throws IOException {
                throwIfClosed();
                return super.available();
            }

            @Override
            public int read() throws IOException {
                throwIfClosed();
                return super.read();
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                throwIfClosed();
                return super.read(bytes, offset, length);
            }
        };
    }

    private void throwIfClosed() throws IOException {
        if (closed) {
            throw new IOException("socket closed");
        }
    }
}
