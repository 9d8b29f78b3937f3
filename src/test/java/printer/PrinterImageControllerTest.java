/*
 * Checks how PrinterImageController loads its raw resources and the byte stream it builds from a
 * bitmap. Each stream test fills a 10-wide bitmap with one colour, then checks the 16-byte header
 * against figures recomputed from the body after it. Header fields are little-endian: 16-bit
 * words, and 32-bit values made of two words. One test wraps the context so that only
 * breakPoint0's raw resource is replaced, to see what the controller falls back to when that file
 * holds only its mode line.
 */
package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterImageControllerTest {
    private PrinterImageController images;

    @Before
    public void setUp() {
        images = new PrinterImageController(RuntimeEnvironment.getApplication());
    }

    private byte[] stream(int color, int pages, boolean noCut) {
        Bitmap bitmap = Bitmap.createBitmap(10, 342, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return images.getPrinterImageStream(bitmap, pages, noCut);
    }

    private static int word(byte[] bytes, int offset) {
        // Little-endian unsigned 16-bit read. The & 0xFF masks stop sign extension, so bytes 0x4E
        // 0x00 give 78 and 0xFF 0xFF gives 65535.
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8;
    }

    @Test
    public void loadDataTakesTheShippedFiles() {
        // The expected values come from the shipped raw files, so editing those files breaks this
        // test.
        assertArrayEquals(new int[] {9, 9, 9}, images.mapsize);
        assertArrayEquals(new int[] {32, 32, 32}, images.slice);
        assertArrayEquals(new int[] {255, 255, 255}, images.colorMaps[0][0]);
        assertArrayEquals(new int[] {0, 0, 0}, images.colorMaps[2][728]);
        assertArrayEquals(new int[] {0, 40, 180, 255}, images.breakPointValue[1]);
        assertEquals(4, images.breakPointLevel[2]);
    }

    @Test
    public void aBreakPointFileWithOnlyItsModeLineGetsTheDefaults() {
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                Resources real = super.getResources();
                // Only openRawResource is overridden, so everything else still comes from the real
                // assets, display metrics and configuration.
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        // "0\n" is the mode line alone, with no break-point values after it.
                        return id == RawResourceIds.breakPoint0 ? new ByteArrayInputStream("0\n".getBytes()) : real.openRawResource(id);
                    }
                };
            }
        };
        images = new PrinterImageController(context);
        // The fallback equals the shipped breakPointValue[1] checked in
        // loadDataTakesTheShippedFiles.
        assertArrayEquals(new int[] {0, 40, 180, 255}, images.breakPointValue[0]);
        // With the defaults in place, a stream must still be built, and it must be longer than its
        // 16-byte header.
        assertTrue(stream(Color.BLACK, 1, false).length > 16);
    }

    @Test
    public void theStreamHeaderDescribesItsBody() {
        byte[] stream = stream(Color.BLACK, 2, true);
        // 10 columns, 67 more for the largest nozzle offset, and one blank
        int lines = 78;
        // 78 lines of 288 bytes give a 22464-byte body, plus the header, for 22480 bytes.
        assertEquals(16 + lines * 288, stream.length);
        assertEquals(lines, word(stream, 0));
        int checksum = 0;
        for (int i = 16; i < stream.length; i += 2) {
            // The body is summed as 16-bit words, wrapping modulo 65536, which is the value header
            // bytes 2–3 must hold.
            checksum = (checksum + word(stream, i)) & 0xFFFF;
        }
        assertEquals(checksum, word(stream, 2));
        // Bytes 4–7 and 8–11 each hold the body size, 22464, as a 32-bit value.
        assertEquals(lines * 288, word(stream, 4) | word(stream, 6) << 16);
        assertEquals(lines * 288, word(stream, 8) | word(stream, 10) << 16);
        // Byte 13 carries noCut (1 here; 0 in the cut stream of the next assertion) and byte 14
        // the page count, 2.
        assertArrayEquals(new byte[] {66, 1, 2, 0}, Arrays.copyOfRange(stream, 12, 16));
        assertEquals(0, stream(Color.BLACK, 1, false)[13]);
    }

    @Test
    public void whiteGivesNoDotsAndDarkGivesDots() {
        byte[] white = stream(Color.WHITE, 1, false);
        byte[] dark = stream(Color.BLACK, 1, false);
        // A new byte array is all zeros, so the white stream's body must be zero in every byte.
        assertArrayEquals(new byte[white.length - 16], Arrays.copyOfRange(white, 16, white.length));
        int dots = 0;
        for (int i = 16; i < dark.length; i++) {
            // Each set bit counts as one dot, so a black fill must set at least one bit.
            dots += Integer.bitCount(dark[i] & 0xFF);
        }
        assertTrue(dots > 0);
    }
}
