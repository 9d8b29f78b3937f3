package protocol;

/**
 * The printer's reply to the command in flight. onDataReceived fills it on the receive thread
 * while the sending thread polls received.
 */
public class CommandReply {
	public volatile boolean received = false;
	public volatile int[] values = null;
	public volatile String text = "";
	private volatile int result = 0;

	public void setResult(int result) {
		this.result = result;
		this.received = true;
	}

	public void setText(String text) {
		this.text = text;
		this.received = true;
	}

	public int getResult() {
		return result;
	}

	/* cleared before each command is written */
	public void reset() {
		received = false;
		values = null;
		text = "";
		result = 0;
	}
}
