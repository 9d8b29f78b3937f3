/*
 * Checks ReceiveThread.processData, which cuts a stream of received bytes into the printer's
 * frames. Each frame is passed to onDataReceived as one array, and an unfinished frame stays
 * buffered for the next read. setUp builds a BluetoothManager whose listener collects the frames
 * in a list, plus a ReceiveThread over a Robolectric shadow socket. Each test feeds bytes in
 * through receive and compares the collected frames and the leftover bufferLength.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothSocket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** processData cuts the received bytes into the printer's frames. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    private final List<byte[]> frames = new ArrayList<>();
    private BluetoothManager.ReceiveThread receiver;

    @Before
    public void setUp() throws Exception {
        BluetoothManager manager = new BluetoothManager(RuntimeEnvironment.getApplication(), new BluetoothListener() {
            @Override
            public void onDataReceived(byte[] receiveData) {
                frames.add(receiveData);
            }

            @Override
            public void onDisconnected() {
            }
        });
        // The thread is never started; the tests call processData on it directly.
        receiver = manager.new ReceiveThread(Shadow.newInstanceOf(BluetoothSocket.class));
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private void receive(int... values) {
        // The whole array counts as valid bytes, as though one read filled it.
        receiver.processData(bytes(values), values.length);
    }

    @Test
    public void aFrameSplitAcrossTwoReadsComesWhole() {
        // The length byte announces one data byte, so the frame is incomplete until the fifth byte
        // arrives.
        receive(0x1B, 'P', 0x02, 1);
        assertEquals(0, frames.size());
        receive(87);
        assertArrayEquals(bytes(0x1B, 'P', 0x02, 1, 87), frames.get(0));
    }

    @Test
    public void twoFramesInOneReadComeInTurn() {
        receive(0x1B, 'P', 0x04, 2, '1', '2', 0x1B, 'P', 0x25, 1, 0);
        assertEquals(2, frames.size());
        assertArrayEquals(bytes(0x1B, 'P', 0x04, 2, '1', '2'), frames.get(0));
        assertArrayEquals(bytes(0x1B, 'P', 0x25, 1, 0), frames.get(1));
        assertEquals(0, receiver.bufferLength);
    }

    @Test
    public void bytesBeforeTheEscAreDropped() {
        // The two bytes before the ESC are skipped as noise.
        receive(0x00, 0x41, 0x1B, 'P', 0x01, 1, 0);
        assertArrayEquals(bytes(0x1B, 'P', 0x01, 1, 0), frames.get(0));
        assertEquals(0, receiver.bufferLength);
    }

    @Test
    public void anUnknownHeaderLosesItsEscAndTheNextFrameComesInTheSameRead() {
        // Id 0x7F lies past the last id 0x25, so the header is unknown and only its ESC is
        // dropped. The scan then finds the next ESC, which starts the second frame.
        receive(0x1B, 'P', 0x7F, 1, 0, 0x1B, 'P', 0x01, 1, 0);
        assertEquals(1, frames.size());
        assertArrayEquals(bytes(0x1B, 'P', 0x01, 1, 0), frames.get(0));
    }

    @Test
    public void aLengthByteOf128CountsAsUnsigned() {
        int[] values = new int[4 + 128 + 5];
        values[0] = 0x1B;
        values[1] = 'P';
        values[2] = 0x05;
        // As a signed byte 128 is -128. Read unsigned, the first frame is 4 + 128 = 132 bytes
        // long, and the second frame begins at offset 132.
        values[3] = 128;
        System.arraycopy(new int[] {0x1B, 'P', 0x01, 1, 0}, 0, values, 132, 5);
        receive(values);
        assertEquals(2, frames.size());
        assertEquals(132, frames.get(0).length);
        assertEquals(0, receiver.bufferLength);
    }
}
