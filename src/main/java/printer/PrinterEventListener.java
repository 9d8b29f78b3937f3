package printer;

/**
 * Receives what a PrinterScanner finds.
 */
public interface PrinterEventListener {
  void onDeviceFound(PrinterInfo device);

  void onDeviceSearchFinished();
}
