package result;

/**
 * A result code with the text that the printer answered.
 */
public class StringResult {
	private int code;
	private final String value;

	public StringResult(int code, String value) {
		this.code = code;
		this.value = value;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}
}
