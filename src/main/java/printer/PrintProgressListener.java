package printer;

/**
 * Receives PrinterController's progress and the printer's unasked events.
 */
public interface PrintProgressListener {
  void onDisconnected();

  /** the printer's mode switch: 0 skin, 1 object */
  void onSkinModeChanged(int skinMode);

  void onSendImageProgress(int progress);

  void onFirmwareUpdateProgress(int progress);

  void onBatteryLowTemperature();

  void onBatteryOverheating();

  void onBatteryStartCharging();

  void onBatteryChargeComplete();

  void onBatteryLow();

  void onBatteryChargingInputError();

  void onInkLowWarning();

  void onInitErrorStatus(int errorBit);

  void onReadyPrint(int printerCommand);

  void onPrintComplete(int printerCommand);
}
