package result;

/**
 * Result codes of the printer calls: 0 is success.
 */
public final class ResultCodes {
	private ResultCodes() {
	}

	public static boolean isError(int code) {
		return code != 0;
	}
}
