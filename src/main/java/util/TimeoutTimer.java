package util;

/**
 * Sets expired once its time has passed, unless cancelled was set first.
 */
public class TimeoutTimer {
	public volatile boolean expired = false;
	public volatile boolean cancelled = false;

	public void start(final int timeout) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
					return;
				}
				if (!cancelled) {
					expired = true;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
