/*
 * Drives PrinterController with hand-built protocol frames under Robolectric. A dynamic proxy
 * stands in for PrintProgressListener and records each callback as its method name plus argument
 * list, so a test can compare a whole sequence of calls at once. The reply tests reset
 * controller.reply, feed one frame and read the result. The transmit test marks the transport
 * connected, then sends the printer's answer from a second thread after a delay, so that the
 * answer arrives while transmitForInts is still running.
 */
package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.bluetooth.BluetoothManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** onDataReceived's mappings of the printer's codes, and transmitForInts on a rejected frame. */
@RunWith(RobolectricTestRunner.class)
public class PrinterControllerTest {
    private final List<String> callbacks = new ArrayList<>();
    private PrinterController controller;

    @Before
    public void setUp() {
        PrintProgressListener listener = (PrintProgressListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PrintProgressListener.class}, (proxy, method, arguments) -> {
                    // Arrays.toString gives "null" for a method called without arguments, so such
                    // a call would be recorded as, for example, "name" followed by "null".
                    callbacks.add(method.getName() + Arrays.toString(arguments));
                    // Returning null suits void listener methods only; a method with a primitive
                    // return type would throw here.
                    return null;
                });
        controller = new PrinterController(RuntimeEnvironment.getApplication(), listener);
    }

    /**
     * The ints are cut to their low byte, and so is the length. For example, frame(0x0e, 5) gives
     * 1B 50 0E 01 05.
     */
    private static byte[] frame(int id, int... data) {
        byte[] frame = new byte[4 + data.length];
        frame[0] = 0x1B;
        frame[1] = 'P';
        frame[2] = (byte) id;
        frame[3] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            frame[4 + i] = (byte) data[i];
        }
        return frame;
    }

    private int resultOf(int id, int code) {
        // Resetting first keeps a result from an earlier frame from passing as this frame's
        // result.
        controller.reply.reset();
        controller.onDataReceived(frame(id, code));
        return controller.reply.getResult();
    }

    @Test
    public void repliesWhoseDeviceCodeIsMapped() {
        // Each id maps the device code its own way: for 0x12, code 1 gives 0 and code 0 gives 1,
        // the reverse of 0x0e.
        assertEquals(0, resultOf(0x0e, 0));
        assertEquals(1, resultOf(0x0e, 5));
        assertEquals(0, resultOf(0x12, 1));
        assertEquals(1, resultOf(0x12, 0));
        assertEquals(0, resultOf(0x18, 0));
        assertEquals(-2, resultOf(0x18, 3));
    }

    @Test
    public void errorAndStatusEventsReachTheListenerMapped() {
        controller.onDataReceived(frame(0x22, 1));
        controller.onDataReceived(frame(0x22, 9));
        controller.onDataReceived(frame(0x23, 2));
        controller.onDataReceived(frame(0x23, 9));
        // Known codes are translated. An unknown error code (9) becomes -3, while an unknown
        // status code (9) passes through unchanged.
        assertEquals(Arrays.asList("onInitErrorStatus[111004]", "onInitErrorStatus[-3]", "onReadyPrint[112002]",
                "onReadyPrint[9]"), callbacks);
    }

    @Test
    public void transmitForIntsAnswersMinus3WhenTheFrameLengthWasRejected() {
        controller.transport.state = BluetoothManager.S_CONNECTED;
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            // Id 0x0d with three data bytes is the payload length the controller rejects, which
            // this test expects to surface as {-3}.
            controller.onDataReceived(frame(0x0d, 80, 45, 10));
        }).start();
        assertArrayEquals(new int[] {-3}, controller.transmitForInts(frame(0x0d)));
    }
}
