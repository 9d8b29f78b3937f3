/*
 * Checked exception raised when an RFCOMM socket cannot be created.
 */
package app.exception;

/**
 * ソケット生成失敗
 */
public class SocketCreateException extends Exception {
    public SocketCreateException() {
        super("RFCOMM socket could not be created");
    }
}
