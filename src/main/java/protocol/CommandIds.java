package protocol;

/**
 * The printer's command and event ids, and the protocol that carries them.
 *
 * <p>Every frame starts with the three header bytes ESC (0x1B), 'P' (0x50), id. A frame from the
 * printer is the header, one length byte n (1..127) and n data bytes, so it is 4 + n bytes long;
 * an event with nothing to say carries one 0 byte. Numbers are little-endian: a 4-byte value is an
 * int, a result is the one data byte (0..255) at offset 4, and a text is the n data bytes as
 * US-ASCII.
 *
 * <p>Commands and the printer's replies (a command without a body is just its header):
 * <pre>
 * id    command            body after the header                      reply data
 * 0x01  status request     none                                       result 0 (ready)
 * 0x02  reset              none                                       battery percent 0..100
 * 0x03  feed line          none                                       result 0
 * 0x04  status             none                                       firmware version text
 * 0x05  paper info         none                                       serial number text
 * 0x0a  feature            length 4, int 1 (buzzer on) or 0 (off)     result 0
 * 0x0b  feed               length 4, int 1000                         result 0 (head cleaned)
 * 0x0c  print image        the image stream                           result 0 once printed, then event 0x25
 * 0x0d  version            none                                       three ints, cartridge levels in percent
 * 0x0e  stop print         none                                       print mode, 0 skin, 1 object
 * 0x0f  firmware           int size, int checksum, size bytes of data result 0, or 1..4 (transmit, erase,
 *                                                                     program, verify error)
 * 0x12  cut paper          none                                       buzzer state, 1 on, 0 off
 * </pre>
 *
 * <p>Events, unasked: 0x1b..0x21 carry a 0 byte; 0x22 an error code, 0x23 a status code, 0x24 the
 * print mode (0 skin, 1 object, sent when the printer's mode switch moves), 0x25 print complete.
 *
 * <p>The image stream is a 16-byte header, line count (2), checksum (2, the 16-bit sum of the
 * body's little-endian words), body size (4), body size again (4), 66, cut flag, pages, 0, and
 * then the body, line count x 288 bytes. The firmware data is padded with 0xFF to a multiple of
 * 256, and its checksum is the wrapping sum of its little-endian ints.
 */
public final class CommandIds {
    public static final int ESC = 0x1B;
    public static final int PREFIX = 0x50;

    public static final int STATUS_REQUEST = 0x01;
    public static final int RESET = 0x02;
    public static final int FEED_LINE = 0x03;
    public static final int STATUS = 0x04;
    public static final int PAPER_INFO = 0x05;
    public static final int FEATURE = 0x0a;
    public static final int FEED = 0x0b;
    public static final int PRINT_IMAGE = 0x0c;
    public static final int VERSION = 0x0d;
    public static final int STOP_PRINT = 0x0e;
    public static final int FIRMWARE = 0x0f;
    public static final int CUT_PAPER = 0x12;
    /** The first and the last id that the printer may send. */
    public static final int FIRST = 0x01;
    public static final int LAST = 0x25;

    /** The value of a header that carries no known id. */
    public static final int UNKNOWN = -1;

    private CommandIds() {
    }

    /**
     * Turns a header decoded by CommandEncoder.decodeCommand into its id.
     * @param command ESC, 'P' and the id as one 24-bit value
     * @return the id, or UNKNOWN for another prefix or an id outside FIRST..LAST
     */
    public static int toId(int command) {
        int id = command & 0xFF;
        if (command >> 8 != (ESC << 8 | PREFIX) || id < FIRST || id > LAST) {
            return UNKNOWN;
        }
        return id;
    }
}
