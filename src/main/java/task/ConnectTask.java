package task;

import printer.PrinterController;

/**
 * Started by connectTo after every connect: once the link is up, the printer gets its first
 * status request.
 */
public class ConnectTask implements Runnable {
	private final PrinterController controller;
	private final int result;

	public ConnectTask(PrinterController controller, int result) {
		this.controller = controller;
		this.result = result;
	}

	@Override
	public void run() {
		if (result == 0) {
			controller.sendStatusRequest();
		}
	}
}
