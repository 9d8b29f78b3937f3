/*
 * Checked exception with a fixed message for a socket stream that cannot open.
 */
package app.exception;

/**
 * ストリーム取得失敗
 */
public class StreamOpenException extends Exception {
    public StreamOpenException() {
        super("socket stream could not be opened");
    }
}
