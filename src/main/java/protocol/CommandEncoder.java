package protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import util.ByteUtils;

/**
 * Writes the printer's commands and reads the frames it answers with, as CommandIds describes.
 */
public class CommandEncoder {
	public final int statusRequestCommand = CommandIds.STATUS_REQUEST;
	public final int resetCommand = CommandIds.RESET;
	public final int feedLineCommand = CommandIds.FEED_LINE;
	public final int statusCommand = CommandIds.STATUS;
	public final int paperInfoCommand = CommandIds.PAPER_INFO;
	public final int featureCommand = CommandIds.FEATURE;
	public final int feedCommand = CommandIds.FEED;
	public final int printImageCommand = CommandIds.PRINT_IMAGE;
	public final int versionCommand = CommandIds.VERSION;
	public final int stopPrintCommand = CommandIds.STOP_PRINT;
	public final int firmwareCommand = CommandIds.FIRMWARE;
	public final int cutPaperCommand = CommandIds.CUT_PAPER;

	/** the firmware file's header block of 257 * 256 bytes */
	public static final int FIRMWARE_HEADER_LENGTH = 257 * 256;

	/* a buffer that holds the command's header */
	public ByteArrayOutputStream newCommand(int command) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(CommandIds.ESC);
		buffer.write(CommandIds.PREFIX);
		buffer.write(command);
		return buffer;
	}

	/* the length byte of a command body */
	public void writeLength(ByteArrayOutputStream buffer, int length) {
		buffer.write(length);
	}

	/* a little-endian int */
	public void writeInt(ByteArrayOutputStream buffer, int value) {
		buffer.write(ByteUtils.toBytes(value), 0, 4);
	}

	/* the three header bytes as one value, which CommandIds.toId turns into the id */
	public int decodeCommand(byte[] header) {
		return (header[0] & 0xFF) << 16 | (header[1] & 0xFF) << 8 | (header[2] & 0xFF);
	}

	/* the one result byte after the length byte */
	public int parseResult(byte[] frame) {
		return frame[4] & 0xFF;
	}

	/* the frame's data as text */
	public String parseString(byte[] frame) {
		return new String(frame, 4, frame.length - 4, StandardCharsets.US_ASCII);
	}

	/* the length of a frame whose id, length byte and data take length bytes */
	public int packetLength(int length) {
		return 2 + length;
	}

	/* a firmware file holds data after its header block */
	public boolean isValidFirmware(byte[] image) {
		return image != null && image.length > FIRMWARE_HEADER_LENGTH;
	}
}
