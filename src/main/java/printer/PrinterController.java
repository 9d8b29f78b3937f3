/*
 * Drives a Bluetooth printer by request and reply. Each request method builds a frame with
 * CommandEncoder, and transmit, transmitForInts or transmitForString writes it through
 * BluetoothManager. The sender then polls the shared reply object in startTimer until
 * onDataReceived fills it or the timeout passes. onDataReceived decodes the 3-byte command id of
 * every incoming frame, then either stores a result, text or int array in reply or forwards status
 * events to the PrintProgressListener. printBitmap, printTestPattern and updateFirmware stream
 * their frame in 1024-byte chunks under the same lock and report progress. cancel sets the
 * cancelled flag, and each checkReady clears it.
 */
package printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import app.bluetooth.BluetoothListener;
import app.bluetooth.BluetoothManager;
import protocol.CommandEncoder;
import protocol.CommandIds;
import protocol.CommandReply;
import result.ResultCodes;
import result.StringResult;
import task.ConnectTask;
import util.ByteUtils;
import util.TimeoutTimer;

/**
 * Sends framed commands over BluetoothManager and waits for replies delivered to onDataReceived. Each
 * request clears the shared reply under lock, writes, then polls up to a timeout, so only one
 * exchange may be in flight at a time.
 */
public class PrinterController implements BluetoothListener {
	/**
	 * Single reply slot shared by every request. onDataReceived writes it without taking lock, and
	 * each sender resets it before writing.
	 */
	public CommandReply reply;
	public CommandEncoder encoder;
	public BluetoothManager transport;
	public PrintProgressListener callback;
	public PrinterImageController imageProcessor;

	/**
	 * Set by cancel and read between chunks of bulk sends. checkReady clears it at the start of
	 * each operation.
	 */
	public boolean cancelled = false;
	public boolean notified = false;

	/**
	 * Held from the reset of reply through the wait. Other requests and disconnect therefore block
	 * until the current exchange ends, which can take up to 30 s for a long print.
	 */
	public final Object lock = new Object();

	public PrinterController(Context context, PrintProgressListener callback) {
		this.reply = new CommandReply();
		this.callback = callback;

		// The controller registers itself as the transport's listener, so incoming frames and
		// disconnects arrive in onDataReceived and onDisconnected. callback may be null, and every
		// use checks it.
		this.transport = new BluetoothManager(context, this);
		this.encoder = new CommandEncoder();
		
		this.imageProcessor = new PrinterImageController(context);
	}

	/**
	 * Needs at least 3 bytes, because the first three are decoded into the command id that picks
	 * the branch; a shorter array makes the copy throw. Ids 0x1b to 0x25 never touch reply, so
	 * they cannot end a waiting request. Unknown ids are dropped.
	 */
	@Override
	public void onDataReceived(byte[] receiveData) {
		byte[] commandBuff;
		int commandType;
		String versionInfo = null;
		int resultCode = 0;
		int versionCode = -1;
		int[] inkLevels = null;
		int[] paperInfo = null;

		commandBuff = new byte[3];
		System.arraycopy(receiveData, 0, commandBuff, 0, 3);

		commandType = CommandIds.toId(encoder.decodeCommand(commandBuff));
		switch (commandType) {
		case 0x01:
		case 0x02:
		case 0x03:
		case 0x0a:
		case 0x0b:
		case 0x0c:
		case 0x0f:
		case 0x10:
		case 0x11:
		case 0x13:
		case 0x14:
		case 0x16:
		case 0x17:
		case 0x19:
			// Plain-result ids store the encoder's parsed code unchanged, and transmit returns it
			// as is.
			resultCode = encoder.parseResult(receiveData);
			reply.setResult(resultCode);
			break;

		case 0x04:
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
		case 0x09:
			versionInfo = encoder.parseString(receiveData);
			reply.setText(versionInfo);
			break;

		case 0x0d:
			// three little-endian ints starting at offset 4
			if (receiveData.length == encoder.packetLength(14)) {
				inkLevels = new int[3];
				for (int i = 0; i < 3; i++) {
					int offset = i * 4 + 4;
					// Example: bytes 4..7 = 10 00 00 00 give inkLevels[0] = 16.
					inkLevels[i] = (receiveData[offset + 3] & 0xFF) << 24 | (receiveData[offset + 2] & 0xFF) << 16
							| (receiveData[offset + 1] & 0xFF) << 8 | (receiveData[offset] & 0xFF);
				}
			}
			// A frame of any other length still marks the reply received, but with values null;
			// transmitForInts turns that into -3.
			reply.values = inkLevels;
			reply.received = true;
			break;
		case 0x0e:
			resultCode = encoder.parseResult(receiveData);
			// A 0 from the printer becomes result 0, and any other value becomes 1.
			if (resultCode == 0x00) {
				reply.setResult(0);
			} else {
				reply.setResult(1);
			}
			break;
		case 0x12:
			resultCode = encoder.parseResult(receiveData);
			// This id is inverted: the printer's 1 becomes 0, and anything else becomes 1.
			if (resultCode == 0x01) {
				reply.setResult(0);
			} else {
				reply.setResult(1);
			}
			break;
		case 0x15:
			resultCode = encoder.parseResult(receiveData);
			if (resultCode == 0x00) {
				reply.setResult(0);
			} else {
				reply.setResult(1);
			}
			break;
		case 0x18:
			versionCode = encoder.parseResult(receiveData);
			// 0 stays 0, and any other value is stored as -2.
			if (versionCode == 0x00) {
				versionCode = 0;
			} else {
				versionCode = -2;
			}
			reply.setResult(versionCode);
			break;
		case 0x1a:
			// two little-endian ints starting at offset 4
			if (receiveData.length == 12) {
				paperInfo = new int[2];
				for (int i = 0; i < 2; i++) {
					int offset = i * 4 + 4;
					paperInfo[i] = (receiveData[offset + 3] & 0xFF) << 24 | (receiveData[offset + 2] & 0xFF) << 16
							| (receiveData[offset + 1] & 0xFF) << 8 | (receiveData[offset] & 0xFF);
				}
			}
			reply.values = paperInfo;
			reply.received = true;
			break;

		case 0x1b:
			// Battery and ink events only notify the listener; with no listener registered they
			// are ignored.
			if (this.callback != null) {
				this.callback.onBatteryLowTemperature();
			}
			break;
		case 0x1c:
			if (this.callback != null) {
				this.callback.onBatteryOverheating();
			}
			break;
		case 0x1d:
			if (this.callback != null) {
				this.callback.onBatteryStartCharging();
			}
			break;
		case 0x1e:
			if (this.callback != null) {
				this.callback.onBatteryChargeComplete();
			}
			break;
		case 0x1f:
			if (this.callback != null) {
				this.callback.onBatteryLow();
			}
			break;
		case 0x20:
			if (this.callback != null) {
				this.callback.onBatteryChargingInputError();
			}
			break;
		case 0x21:
			if (this.callback != null) {
				this.callback.onInkLowWarning();
			}
			break;
		case 0x22:
			if (this.callback != null) {
				resultCode = encoder.parseResult(receiveData);

				// Printer codes 1..7 map into the 1110xx range, but not in order: 1 gives 111004
				// and 2 gives 111001. 0 passes through as 0, and anything else becomes -3.
				switch (resultCode) {
				case 0:
					break;
				case 1:
					resultCode = 111004;
					break;
				case 2:
					resultCode = 111001;
					break;
				case 3:
					resultCode = 111002;
					break;
				case 4:
					resultCode = 111003;
					break;
				case 5:
					resultCode = 111005;
					break;
				case 6:
					resultCode = 111006;
					break;
				case 7:
					resultCode = 111007;
					break;
				default:
					resultCode = -3;
					break;
				}
				this.callback.onInitErrorStatus(resultCode);
			}
			break;
		case 0x23:
			if (this.callback != null) {
				resultCode = encoder.parseResult(receiveData);

				// Codes 1..5 map to 112001..112005. Any other value, including 0, is passed on
				// unchanged.
				switch (resultCode) {
				case 1:
					resultCode = 112001;
					break;
				case 2:
					resultCode = 112002;
					break;
				case 3:
					resultCode = 112003;
					break;
				case 4:
					resultCode = 112004;
					break;
				case 5:
					resultCode = 112005;
					break;
				default:
					break;
				}
				this.callback.onReadyPrint(resultCode);
			}
			break;
		case 0x24:
			if (this.callback != null) {
				resultCode = encoder.parseResult(receiveData);
				this.callback.onSkinModeChanged(resultCode);
			}
			break;
		case 0x25:
			if (this.callback != null) {
				versionCode = encoder.parseResult(receiveData);
				this.callback.onPrintComplete(versionCode);
			}
			// notified is set even when no listener is registered.
			this.notified = true;
			break;

		default:
			break;
		}
	}

	@Override
	public void onDisconnected() {
		// reply is left untouched, so a request that is waiting ends only by its timeout.
		if (this.callback != null) {
			this.callback.onDisconnected();
		}
	}

	/* internal functions */

	/* send status request command */
	public final int sendStatusRequest() {
		byte[] send;
		int result;

		// Goes through transmit, so it also clears cancelled and fails with -100 when not
		// connected. printBitmap and printTestPattern use it as a gate before sending image data.
		send = encoder.newCommand(encoder.statusRequestCommand).toByteArray();
		result = transmit(send);

		return result;
	}

	/* transmit data with checking status */
	public final int transmit(byte[] data) {
		TimeoutTimer timer;

		int result = 0;

		// checkReady runs before the null check, so a disconnected controller returns -100 even
		// for null data. Every call also resets cancelled.
		result = checkReady();
		if (result != 0) {
			return result;
		}

		if (data == null) {
			return -400;
		}

		synchronized (lock) {
			byte[] commandBuff = new byte[3];
			// data must hold at least 3 bytes for this copy.
			System.arraycopy(data, 0, commandBuff, 0, 3);
			encoder.decodeCommand(commandBuff);

			// The reset comes before the write, so a reply that arrives right after the write is
			// not wiped.
			reply.reset();
			if (this.transport.write(data) != true) {
				return -700;
			}
			// Blocks for up to 5 s, polling every 100 ms.
			timer = startTimer(5000);
			if (reply.received) { // received reply
				// Callers must tell a printer result from the local codes -100, -400, -700, -64
				// and -3 by its value alone.
				result = reply.getResult();
			} else {
				if (timer.expired) {
					result = -64;
				} else {
					result = -3;
				}
			}
		}
		return result;
	}

	/* start timer */
	public final TimeoutTimer startTimer(int timeout) {
		// Waits in 100 ms sleeps until reply.received is set or the timer expires, so the wait can
		// exceed the timeout by up to one sleep. An interrupt is printed and the loop carries on.
		TimeoutTimer timer = new TimeoutTimer();
		timer.start(timeout);
		while (!reply.received && !timer.expired) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Callers read timer.expired to tell a timeout (-64) from the other no-reply case.
		timer.cancelled = true;
		Log.i("TimerEvent","cancel");
		return timer;
	}

	/* check the state of printer */
	public final int checkReady() {
		int result = 0;
		// Only S_CONNECTED passes; every other state gives -100.
		if (transport.state != BluetoothManager.S_CONNECTED) {
			result = -100;
		}
		// This runs on every path, so a cancel made before an operation's checkReady is forgotten.
		// Only a cancel that comes after it can stop a chunked send.
		cancelled = false;
		return result;
	}

	/* transmit data for integers */
	public final int[] transmitForInts(byte[] data) {
		TimeoutTimer timer;

		int result = 0;
		int[] intResult = null;

		// Errors come back as a one-element array holding the code, so callers tell failure from
		// data by the array's length.
		result = checkReady();
		if (result != 0) {
			intResult = new int[1];
			intResult[0] = result;
			return intResult;
		}

		if (data == null) {
			intResult = new int[1];
			intResult[0] = -400;
			return intResult;
		}

		synchronized (lock) {
			byte[] commandBuff = new byte[3];
			System.arraycopy(data, 0, commandBuff, 0, 3);
			encoder.decodeCommand(commandBuff);

			reply.reset();
			if (transport.write(data) != true) {
				return new int[] { -700 };
			}

			timer = startTimer(5000);
			if (reply.received) { // received reply
				// values is null when onDataReceived rejected the frame length, which is reported
				// as -3.
				intResult = reply.values;
				if (intResult == null) {
					result = -3;
				}
				// Clearing values and received leaves the slot empty for the next request.
				reply.values = null;
				reply.received = false;
			} else {
				if (timer.expired) {
					result = -64;
				} else {
					result = -3;
				}
			}
		}

		// A failure is returned as its code alone.
		if (result != 0) {
			intResult = new int[1];
			intResult[0] = result;
		}
		return intResult;
	}

	/* transmit data for a string reply */
	public final StringResult transmitForString(byte[] data) {
		TimeoutTimer timer;

		int result = 0;
		String stringResult = "";
		StringResult returnResult;

		// Every failure carries an empty text. Only a non-empty reply returns code 0 together with
		// its text.
		result = checkReady();
		if (result != 0) {
			returnResult = new StringResult(result, stringResult);
			return returnResult;
		}

		if (data == null) {
			returnResult = new StringResult(-400, stringResult);
			return returnResult;
		}

		synchronized (lock) {
			byte[] commandBuff = new byte[3];
			System.arraycopy(data, 0, commandBuff, 0, 3);
			encoder.decodeCommand(commandBuff);

			reply.reset();
			if (transport.write(data) != true) {
				return new StringResult(-700, stringResult);
			}

			timer = startTimer(5000);
			if (reply.received) { // received reply
				stringResult = reply.text;
				reply.text = "";
				reply.received = false;

				// An empty reply is reported as -2, which getFirmwareVersion and getSerialNumber
				// remap.
				if (stringResult.isEmpty()) {
					result = -2;
				} else {
					return new StringResult(result, stringResult);
				}
			} else {
				if (timer.expired) {
					result = -64;
				} else {
					result = -3;
				}
			}
		}

		returnResult = new StringResult(result, stringResult);
		return returnResult;
	}

	/* API methods */
	public StringResult getFirmwareVersion() {
		byte[] send;
		StringResult versionResult;

		// Sends the statusCommand frame. Every code other than -2, such as -100 or -64, is kept
		// exactly as transmitForString gave it.
		send = encoder.newCommand(encoder.statusCommand).toByteArray();
		versionResult = transmitForString(send);
		// An empty version text is reported as 9002.
		if (versionResult.getCode() == -2) {
			versionResult.setCode(9002);
		}

		return versionResult;
	}

	public int[] getInkLevel() {
		byte[] send;
		int[] inkLevelResult = new int[] { 0, 0, 0 };

		// A feed command must succeed first. If it fails, the placeholder {0,0,0} is returned and
		// no ink level request is sent.
		if (ResultCodes.isError(feedLine())) {
			return inkLevelResult;
		}

		send = encoder.newCommand(encoder.versionCommand).toByteArray();
		inkLevelResult = transmitForInts(send);

		// transmitForInts gives 3 values on success or 1 code on failure. Any other length, such
		// as the 2 values of a 0x1a reply, is reported as -3.
		if (inkLevelResult.length != 3 && inkLevelResult.length != 1) {
			inkLevelResult = new int[1];
			inkLevelResult[0] = -3;
		}
		return inkLevelResult;

	}

	public StringResult getSerialNumber() {
		byte[] send;
		StringResult serialResult;
		// Sends paperInfoCommand and expects a text reply.
		send = encoder.newCommand(encoder.paperInfoCommand).toByteArray();
		serialResult = transmitForString(send);
		// An empty serial number text is reported as 12002.
		if (serialResult.getCode() == -2) {
			serialResult.setCode(12002);
		}

		return serialResult;
	}

	public int getPrintMode() {
		byte[] send;
		int result;

		// Sends stopPrintCommand and returns transmit's code unchanged.
		send = encoder.newCommand(encoder.stopPrintCommand).toByteArray();
		result = transmit(send);

		return result;
	}

	public int getBatteryLevel() {
		byte[] send;
		int result;

		// Sends resetCommand and returns transmit's code unchanged.
		send = encoder.newCommand(encoder.resetCommand).toByteArray();
		result = transmit(send);

		return result;
	}

	public int getBuzzerEnable() {
		byte[] send;
		int result;

		// Sends cutPaperCommand and returns transmit's code unchanged.
		send = encoder.newCommand(encoder.cutPaperCommand).toByteArray();
		result = transmit(send);

		return result;
	}

	public int feedLine() {
		byte[] send;
		int result;

		// getInkLevel also uses this as a gate before its own request.
		send = encoder.newCommand(encoder.feedLineCommand).toByteArray();
		result = transmit(send);

		return result;
	}

	/**
	 * Checks run in this order: null bitmap, ratio range, page count, connection, status request.
	 * Then the bitmap is converted, placed behind the printImageCommand header, gated by a second
	 * status request and sent in 1024-byte chunks under the lock. Finally the printer's reply is
	 * awaited with a timeout that grows with the ratio.
	 */
	public int printBitmap(Bitmap bitmap, int pages, boolean noCutCommand) {
		int result, totalLength;

		if (bitmap == null) {
			return -400;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// The checked value is width * 342 / height. For 1000 x 2850 it is 120, the smallest value
		// accepted; for 342 x 342 it is 342.
		height = width * 342 / height;
		if (height < 120 || height > 120000) {
			return -701;
		}

		// The page count is 1 to 255, one byte of the stream's header.
		if (pages < 1 || pages > 255) {
			return -702;
		}

		result = checkReady();

		if (result != 0) {
			return result;
		}

		result = sendStatusRequest();
		if (result != 0) {
			return result;
		}

		// The conversion runs outside the lock.
		byte[] sendData = this.imageProcessor.getPrinterImageStream(bitmap, pages, noCutCommand);

		// A cancel during the conversion is seen here, since the status request below clears the
		// flag.
		if (cancelled) {
			return -65;
		}

		int dataLength, sendLength;
		int index = 0;

		ByteArrayOutputStream newCommandBuff = encoder.newCommand(encoder.printImageCommand);
		newCommandBuff.write(sendData, 0, sendData.length);
		sendData = newCommandBuff.toByteArray();

		sendLength = sendData.length;

		result = sendStatusRequest();

		if (result != 0) {
			return result;
		}

		// The second status request cleared the flag again, so only a cancel made after that
		// request's checkReady is seen here.
		if (cancelled) {
			return -65;
		}

		synchronized (lock) {
			// Resetting before the first chunk keeps the print reply that follows the last chunk.
			reply.reset();
			totalLength = sendLength;
			int maxByteSize = 1024;
			while (sendLength > 0) {
				if (cancelled) {
					break;
				}
				// Chunks are 1024 bytes except the last; 2500 bytes go out as 1024, 1024 and 452.
				dataLength = (sendLength < maxByteSize) ? sendLength : maxByteSize;

				byte[] sendBuff = new byte[dataLength];
				System.arraycopy(sendData, index, sendBuff, 0, dataLength);
				index += dataLength;
				if (!transport.write(sendBuff)) {
					result = -700;
					break;
				}

				sendLength -= dataLength;

				if (this.callback != null) {
					int progress = 100;
					if (sendLength > 0) {
						// In the same example, progress reads 40 after the first chunk and 81
						// after the second. The last chunk skips the formula and reports exactly
						// 100.
						progress = (totalLength - sendLength) * 100 / totalLength;
					}
					this.callback.onSendImageProgress(progress);
				}

				if (sendLength > 0) {
					try {
						// The 1 ms pause comes between chunks, not after the last one.
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}
			}

			if (cancelled) {
				try {
					// After a cancel, the method waits 4 s with the lock still held and returns
					// -65, even if a write had failed first.
					Thread.sleep(4000);
				} catch (Exception e) {
				}
				result = -65;
			}

			TimeoutTimer timer;
			if (result != 0) {
				return result;
			}

			/* wait for the printer's reply, the timeout depends on the image length */
			int timeout = 12000;
			// Example: 4000 x 342 gives 4000, which falls in the up-to-4724 band and waits 12 s. A
			// ratio of 0 waits 12 s, and one above 11811 waits 30 s.
			height = bitmap.getWidth() * 342 / bitmap.getHeight();
			if (height == 0) {
				timeout = 12000;
			} else if (height <= 2362) {
				timeout = 7500;
			} else if (height <= 4724) {
				timeout = 12000;
			} else if (height <= 7086) {
				timeout = 15500;
			} else if (height <= 9449) {
				timeout = 20000;
			} else if (height <= 11811) {
				timeout = 25000;
			} else {
				timeout = 30000;
			}
			timer = startTimer(timeout);
			if (reply.received) {
				result = reply.getResult();
				if (result != 0) {
					// Any nonzero printer result is collapsed to 5002.
					result = 5002;
				}
			} else {
				if (timer.expired) {
					result = -64;
				} else {
					result = -3;
				}
			}
		}
		return result;
	}

	/* API methods */
	public void disconnect() {
		// Waits for the lock, so a disconnect issued during a print takes effect only after the
		// current exchange ends.
		synchronized (lock) {
			transport.disconnect();
			Log.i("FMPrinterController","disconnected");
		}
	}

	public int connectTo(PrinterInfo info) {
		int result = 0;
		if (info == null) {
			return -400;
		}

		String address = info.getAddress();
		// notified is cleared before the address check, so even a rejected address resets it.
		notified = false;

		if (address == null || address.isEmpty()) {
			return -400;
		}

		synchronized (lock) {
			// connect's result goes to ConnectTask on a new thread and is also returned at once;
			// this method does not wait for that thread.
			result = this.transport.connect(address);

			Thread connectionThread = new Thread(new ConnectTask(this, result));
			connectionThread.start();
		}

		return result;
	}

	/**
	 * While connecting, close the connect thread's socket, which ends its connect, then drop back to
	 * waiting. The flag stops chunked sends at the next chunk.
	 */
	public void cancel() {
		// Runs without the lock, so it can act while a send holds it.
		if (transport.state == BluetoothManager.S_CONNECTING) {
			if (transport.connectThread != null) {
				transport.connectThread.close();
				transport.connectThread = null;
			}
			transport.state = BluetoothManager.S_WAIT;
		}
		cancelled = true;
		Log.i("FMPrinterController","cancel");
	}

	/**
	 * Builds an image in memory instead of converting a bitmap. One column of height RGB triples
	 * is drawn as colored bands and repeated across 342 rows, then converted by imageProcessor. It
	 * is sent like printBitmap, but with a fixed 12 s wait and no -65 result.
	 */
	public int printTestPattern(int patternType) {
		int result = 0;
		byte[] sendData = null;
		int[] pFullBMP = null;
		int sendLength;
		int index = 0;
		byte[] sendBuff;
		int[] RGBBuff;

		// Channel values are 0xFF for background, 0x7F for a dark band and 0xBF for a light band.
		// Each band changes only one channel, and the other two stay 0xFF.
		int bgColor = 0xFF;
		int fgColor = 0x7F;
		int lightColor = 0xBF;
		int align = 1;
		// Pattern 3 needs six 342-row bands and five 20-row gaps: 6*342 + 5*20 = 2152. Patterns
		// 0..2 need two bands and one gap: 342 + 20 + 342 = 704.
		int height = 2152;
		if (patternType == 0 || patternType == 1 || patternType == 2) {
			height = 704;
		}
		int blankHeight = 20;
		int imageHeight = 342;

		result = checkReady();
		if (result != 0) {
			return result;
		}

		// isValidMode runs after checkReady, so a disconnected printer reports -100 before the
		// pattern is checked.
		if (!imageProcessor.isValidMode(patternType)) {
			return -400;
		}

		result = sendStatusRequest();
		if (result != 0) {
			return result;
		}

		// RGBBuff holds one column of height triples, and pFullBMP holds 342 copies of it; for
		// height 704 that is 722,304 ints.
		RGBBuff = new int[height * 3];
		pFullBMP = new int[(height * imageHeight * 3)];

		Arrays.fill(RGBBuff, bgColor);

		switch (patternType) {
		case 0x00: // red
		case 0x01: // green
		case 0x02: // blue
			for (int i = 0; i < height; i++) {
				if (i < imageHeight) {
					// patternType 0, 1 or 2 is used directly as the channel index. Rows 0..341 are
					// dark, rows 342..361 stay white, and rows 362..703 are light.
					RGBBuff[i * 3 + patternType] = fgColor;
				} else {
					if (i >= (imageHeight + blankHeight)) {
						RGBBuff[i * 3 + patternType] = lightColor;
					}
				}
			}
			break;
		case 0x03: // multi color
			// Band limits: red dark 0..341, red light 362..703, green dark 724..1065, green light
			// 1086..1427, blue dark 1448..1789, blue light 1810..2151.
			for (int i = 0; i < height; i++) {
				if (i < imageHeight) {
					RGBBuff[i * 3 + 0] = fgColor; // red
				} else {
					if (i >= (imageHeight + blankHeight)) {
						if (i < (2 * imageHeight + blankHeight)) {
							RGBBuff[i * 3 + 0] = lightColor; // red
						} else {
							if (i >= (2 * (imageHeight + blankHeight))) {
								if (i < (3 * imageHeight + 2 * blankHeight)) {
									RGBBuff[i * 3 + 1] = fgColor; // green
								} else {
									if (i >= (3 * (imageHeight + blankHeight))) {
										if (i < (4 * imageHeight + 3 * blankHeight)) {
											RGBBuff[i * 3 + 1] = lightColor; // green
										} else {
											if (i >= (4 * (imageHeight + blankHeight))) {
												if (i < (5 * imageHeight + 4 * blankHeight)) {
													RGBBuff[i * 3 + 2] = fgColor; // blue
												} else {
													if (i >= (5 * (imageHeight + blankHeight))) {
														RGBBuff[i * 3 + 2] = lightColor; // blue
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			break;
		}

		// 전체영상을 반복하여 채운다.
		for (int i = 0; i < imageHeight; i++) {
			// Row i starts at i * height * 3 and receives the whole column, so all 342 rows are
			// identical.
			System.arraycopy(RGBBuff, 0, pFullBMP, i * height * 3, height * 3);
		}

		sendData = imageProcessor.convertPixels(pFullBMP, height, imageHeight, align, false);

		if (sendData != null) {
			ByteArrayOutputStream newCommandBuff = encoder.newCommand(encoder.printImageCommand);
			newCommandBuff.write(sendData, 0, sendData.length);
			sendData = newCommandBuff.toByteArray();
		}

		result = sendStatusRequest();
		if (result != 0) {
			return result;
		} else {
			TimeoutTimer timer;
			synchronized (lock) {
				// This checkReady clears cancelled again, so only a cancel after this point can
				// stop the chunk loop.
				result = checkReady();
				if (result != 0) {
					return result;
				}
				reply.reset();
				sendLength = sendData.length;
				int totalLength = sendLength;
				int maxByteSize = 1024;
				// Same chunking, pacing and progress arithmetic as printBitmap.
				while (sendLength > 0) {
					if (cancelled) {
						break;
					}
					int dataLength = (sendLength < maxByteSize) ? sendLength : maxByteSize;

					sendBuff = new byte[dataLength];
					System.arraycopy(sendData, index, sendBuff, 0, dataLength);
					index += dataLength;
					if (!transport.write(sendBuff)) {
						result = -700;
						break;
					}

					sendLength -= dataLength;

					if (this.callback != null) {
						int progress = 100;
						if (sendLength > 0) {
							progress = (totalLength - sendLength) * 100 / totalLength;
						}
						this.callback.onSendImageProgress(progress);
					}

					if (sendLength > 0) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
						}
					}
				}

				// A cancel only breaks the loop; result stays 0, so the 12 s reply wait still
				// runs.
				if (result == 0) {
					timer = startTimer(12000);
					if (reply.received) {
						result = reply.getResult();
						if (result != 0) {
							// Any nonzero printer result becomes 27002. A wait that ends with
							// neither a reply nor expiry gives -1 here, not -3.
							result = 27002;
						}
					} else {
						if (timer.expired) {
							result = -64;
						} else {
							result = -1;
						}
					}
				}
			}
		}
		return result;
	}

	public int setBuzzerEnable(boolean value) {
		ByteArrayOutputStream commandBuff;
		byte[] sendData;
		int result;

		// The frame is featureCommand, a length of 4, then one int: 1 to enable or 0 to disable.
		commandBuff = encoder.newCommand(encoder.featureCommand);
		encoder.writeLength(commandBuff, 4);
		if (value) {
			encoder.writeInt(commandBuff, 1);
		} else {
			encoder.writeInt(commandBuff, 0);
		}

		sendData = commandBuff.toByteArray();

		result = transmit(sendData);
		// Negative local codes pass through unchanged, and any positive printer result becomes
		// 21002.
		if (result < 0) {
			return result;
		} else if (result != 0) {
			return 21002;
		} else {
			return 0;
		}
	}

	public int setPrinterHeadCleaning() {
		ByteArrayOutputStream commandBuff;
		byte[] sendData;
		int result;

		// Same layout as setBuzzerEnable, using feedCommand and the value 1000.
		commandBuff = encoder.newCommand(encoder.feedCommand);
		encoder.writeLength(commandBuff, 4);
		encoder.writeInt(commandBuff, 1000);

		sendData = commandBuff.toByteArray();

		result = transmit(sendData);
		// Negative codes pass through unchanged, and a positive printer result becomes 30002.
		if (result >= 0) {
			if (result != 0) {
				result = 30002;
			} else {
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Extracts the payload that follows a fixed header region of fwImage, pads it, and prefixes
	 * its length and a checksum. It then streams the frame in 1024-byte chunks; the printer's
	 * single reply after the last chunk decides the result.
	 */
	public int updateFirmware(byte[] fwImage) {
		byte[] sendData;
		ByteArrayOutputStream commandBuff;
		int result;

		int header = 256;
		int index = 0;
		int checkSumValue = 0;
		result = checkReady();
		if (result != 0) {
			return result;
		}

		if (!encoder.isValidFirmware(fwImage)) {
			return -400;
		}

		sendData = null;
		if (fwImage != null) {
			commandBuff = encoder.newCommand(encoder.firmwareCommand);

			// the firmware data follows a header block of 257 * 256 bytes
			if (fwImage.length > (header * 256 + header)) {
				int fwSize = 0;

				if (fwImage.length > (header * 256 + 8)) {
					byte[] sizeBuff = new byte[4];
					// The size field is a little-endian int at offsets 65,540..65,543; for
					// example, bytes E8 03 00 00 give 1000.
					System.arraycopy(fwImage, (header * 256 + 4), sizeBuff, 0, 4);
					fwSize = (sizeBuff[0] & 0xFF) | ((sizeBuff[1] & 0xFF) << 8) | ((sizeBuff[2] & 0xFF) << 16)
							| ((sizeBuff[3] & 0xFF) << 24);
				}

				// Negative sizes and sizes running past the end of the image are rejected. A size
				// of 0 leaves sendData null, which also returns -400.
				if (fwSize < 0 || fwSize > fwImage.length - (header * 256 + header)) {
					return -400;
				}

				if (fwSize > 0) {
					// The payload is padded with 0xFF up to a multiple of 256. fwSize 1000 gives a
					// 1024-byte buffer whose last 24 bytes are 0xFF.
					sendData = new byte[((fwSize + 255) / 256) * 256];
					Arrays.fill(sendData, (byte) 0xFF);
					System.arraycopy(fwImage, (header * 256 + header), sendData, 0, fwSize);
				}
			}

			if (sendData == null) {
				return -400;
			}

			// The frame is firmwareCommand, the 4-byte padded length, the 4-byte checksum, then
			// the padded data.
			commandBuff.write(ByteUtils.toBytes(sendData.length), 0, 4);

			index = 0;
			for (int i = 0; i < (sendData.length / 4); i++) {
				// The checksum is the int sum of the padded data read as little-endian 32-bit
				// words, wrapping on overflow. The 256-byte padding leaves no bytes left over at
				// the end.
				checkSumValue += (sendData[index + 3] & 0xFF) << 24 | (sendData[index + 2] & 0xFF) << 16
						| (sendData[index + 1] & 0xFF) << 8 | (sendData[index + 0] & 0xFF);
				index += 4;
			}

			commandBuff.write(ByteUtils.toBytes(checkSumValue), 0, 4);
			commandBuff.write(sendData, 0, sendData.length);
			sendData = commandBuff.toByteArray();
		}

		int sendBuffSize;
		int maxByteSize = 1024;
		byte[] sendBuff;
		int errorCode = 0;
		TimeoutTimer timer;

		index = 0;
		synchronized (lock) {
			// Resetting before the first chunk keeps the reply that follows the last chunk.
			reply.reset();
			int totalLength = sendData.length;
			sendBuffSize = totalLength;

			while (sendBuffSize > 0) {
				if (cancelled) {
					break;
				}
				int dataLength = (sendBuffSize < maxByteSize) ? sendBuffSize : maxByteSize;

				sendBuff = new byte[dataLength];
				System.arraycopy(sendData, index, sendBuff, 0, dataLength);
				index += dataLength;
				if (!transport.write(sendBuff)) {
					result = -700;
					break;
				}

				sendBuffSize -= dataLength;

				if (this.callback != null) {
					int progress = 100;
					if (sendBuffSize > 0) {
						progress = (totalLength - sendBuffSize) * 100 / totalLength;
					}
					// Progress uses the same arithmetic as printBitmap but goes to
					// onFirmwareUpdateProgress.
					this.callback.onFirmwareUpdateProgress(progress);
				}

				if (sendBuffSize > 0) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}
			}

			// A cancel breaks the loop with result 0, so the 5 s wait still runs. A write failure
			// skips the wait and returns -700.
			if (result == 0) {
				timer = startTimer(5000);
				if (reply.received) {
					errorCode = reply.getResult();
					if (errorCode != 0) {
						// Printer codes 1..4 map to 6001..6004, and any other nonzero code maps to
						// -3. Placing the default label first does not change matching.
						switch (errorCode) {
						default:
							result = -3;
							Log.e("FMPrinterController", "updateFirmware unknown");
							break;
						case 1:
							result = 6001;
							Log.e("FMPrinterController", "updateFirmware dataTransmitError");
							break;
						case 2:
							result = 6002;
							Log.e("FMPrinterController", "updateFirmware sflashEraseError");
							break;
						case 3:
							result = 6003;
							Log.e("FMPrinterController", "updateFirmware sflashProgramError");
							break;
						case 4:
							result = 6004;
							Log.e("FMPrinterController", "updateFirmware verifyError");
							break;
						}
					}
				} else {
					if (timer.expired) {
						result = -64;
					} else {
						result = -3;
					}
				}
			}
		}

		return result;
	}
	
}
