/*
 * Connects a Flutter UI to a Bluetooth printer through two platform channels. Calls on the method
 * channel are routed by onMethodCall to handlers, which call PrinterScanner or PrinterController
 * and reply with text strings: values on success, and "*ERROR=..."-style tags mapped from negative
 * or numeric result codes. Events that the scanner and controller report through the listener
 * callbacks are turned into "*..." strings and pushed to Dart through the sink from
 * PrinterEventStream. Scanning, connecting, printing images and firmware updates run on new
 * threads. The other queries block the thread that delivered the call. Found devices are collected
 * under deviceLock.
 */
package com.seltatro.imprintu

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import channel.PrinterEventStream
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import printer.PrintProgressListener
import printer.PrinterController
import printer.PrinterEventListener
import printer.PrinterInfo
import printer.PrinterScanner

/**
 * Implements both listener interfaces, so onCreate can pass this activity as the callback target
 * to both the scanner and the controller.
 */
class MainActivity : FlutterActivity(), PrinterEventListener, PrintProgressListener {
    /**
     * Stays null until onCreate runs. Each query handler checks only this null, replying
     * "*ERROR=notConnected"; a live but unconnected printer shows up as a -100 code from the
     * controller instead.
     */
    private var printerController: PrinterController? = null
    private var printerScanner: PrinterScanner? = null
    /**
     * Written by connectDevice just before the connect thread starts, and read by that thread in
     * connectInBackground.
     */
    private var printerInfo: PrinterInfo? = null

    /**
     * Holds the most recent scan thread; each startScan replaces it.
     */
    private var scanThread: Thread? = null

    /**
     * Gets one entry per reported device, and its size is the count sent with *SEARCH_FINISHED.
     * The maps themselves are added empty.
     */
    private val foundDevices = ArrayList<HashMap<String?, String?>>()
    /**
     * Holds the reported PrinterInfo objects in the same order as foundDevices; both lists are
     * added to and cleared together.
     */
    private val foundPrinters = ArrayList<PrinterInfo>()
    /**
     * Guards both device lists against scanner callbacks and resetPrinters running at the same
     * time.
     */
    private val deviceLock = Any()

    /**
     * The Dart side must use exactly these channel names for events and calls to reach this
     * activity.
     */
    private val eventChannelName = "printly/findDeviceEvent"
    private val methodChannelName = "printly/device"

    // ------------------------------
    // onCreate
    // ------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both objects get this activity as context and listener, so their callbacks land in the
        // override methods below.
        printerScanner = PrinterScanner(this, this)
        printerController = PrinterController(this, this)
    }

    // ------------------------------
    // reset
    // ------------------------------
    private fun resetPrinters() {
        Log.v("flutter", "🟡 _resetPrinters()")

        // Clearing both lists under one lock keeps them the same length, even if a late
        // onDeviceFound arrives meanwhile.
        synchronized(deviceLock) {
            foundDevices.clear()
            foundPrinters.clear()
        }
    }

    // ------------------------------
    // scan
    // ------------------------------
    private fun runScan() {
        // scan() blocks and returns a status code. Only the five codes listed below produce a
        // toast; for example, -303 shows the Bluetooth-disabled message.
        val scanResult = printerScanner!!.scan()
        Log.v("flutter", "🟡 scanResult = $scanResult")

        // Any other code, success included, takes the else branch, which returns before showToast
        // is reached.
        val toast = when (scanResult) {
            -500 -> "Callback 객체를 등록해주세요."
            -300 -> "필요한 관련 권한을 허용해주세요."
            -305 -> "Bluetooth를 지원하지 않는 기기입니다."
            -303 -> "프린터 검색을 위해 Bluetooth를 활성화해주세요."
            -3 -> "알 수 없는 에러 발생"
            else -> return
        }

        // This runs on scanThread, so showToast posts to the UI thread instead of touching the
        // Toast directly.
        showToast(toast)
    }

    fun startScan(): List<String> {
        Log.v("flutter", "🟡 _startScan()")

        Log.v("flutter", "🟡 rebuild scan controller(). printerScanController = $printerScanner, deviceScanThread = $scanThread")

        // Stopping first means a scan still running from an earlier call is ended before the new
        // thread calls scan().
        printerScanner!!.stop()

        scanThread = Thread { runScan() }

        Log.v("flutter", "🟡 _startScan().start")
        scanThread!!.start()

        Log.v("flutter", "🟡 _startScan().join")
        // join() blocks the calling thread, findDevice's own thread, until scan() returns, so the
        // findDevice reply waits for the whole scan.
        scanThread!!.join()

        Log.v("flutter", "🟡 _startScan().finished")

        val list = mutableListOf<String>()
        list.add("aaa")
        list.add("bbb")
        return list
    }

    /**
     * The safe call makes this a no-op if the scanner has not been created yet.
     */
    fun stopScan() {
        Log.v("flutter", "🟡 _stopScan()")
        printerScanner?.stop()
    }

    // ------------------------------
    // connect
    // ------------------------------
    private fun connectDevice(
        title: String?,
        macAddress: String?,
        result: MethodChannel.Result
    ) {
        // Scanning is stopped before connecting. The outcome reaches Dart as an event-stream
        // string from onConnectResult, once connectTo returns on the background thread.
        Log.v("flutter", "🟡 connetDevice() macAddress = $macAddress")
        stopScan()

        // Set before th.start(), so the new thread is guaranteed to see this value when
        // connectInBackground reads it.
        printerInfo = PrinterInfo(title, macAddress)

        val th = Thread {
            connectInBackground()
        }

        th.start()
    }

    private fun connectInBackground() {
        // connectTo blocks until the attempt ends, which is why it runs off the UI thread.
        val connectCode = printerController!!.connectTo(printerInfo!!)

        // The code is handed back to the UI thread, so the event sink is used from there.
        runOnUiThread {
            onConnectResult(connectCode)
        }
    }

    /**
     * Maps the connect code to one event string; for example, -101 sends
     * "*CONNECT_FAIL=ALREADY_CONNECTED". Both -305 and -600 send SOCKET_ERROR, and a code not
     * listed here sends no event at all.
     */
    private fun onConnectResult(connectCode: Int) {

        if (connectCode == 0) {
            logResult("Connected")
            // The safe call skips sending whenever currentSink() returns null.
            PrinterEventStream.currentSink()?.success("*CONNECT_SUCCESS")
        }

        if (connectCode == -400) {
            logResult("*** Not valid parameter")
            PrinterEventStream.currentSink()?.success("*CONNECT_FAIL=NOT_VALID_PARAMETER")
        }

        if (connectCode == -305) {
            logResult("*** No bluetooth device.")
            PrinterEventStream.currentSink()?.success("*CONNECT_FAIL=SOCKET_ERROR")
        }

        if (connectCode == -303) {
            logResult("*** Bluetooth is disabled.")
            PrinterEventStream.currentSink()?.success("*CONNECT_FAIL=BLUETOOTH_DISABLED")
        }

        if (connectCode == -101) {
            logResult("*** Already connected or try to connect")
            PrinterEventStream.currentSink()?.success("*CONNECT_FAIL=ALREADY_CONNECTED")
        }

        if (connectCode == -600) {
            logResult("*** Try to reconnect.")
            PrinterEventStream.currentSink()?.success("*CONNECT_FAIL=SOCKET_ERROR")
        }

        if (connectCode == -3) {
            logResult("*** Unknown")
            PrinterEventStream.currentSink()?.success("*CONNECT_FAIL=UNKNOWN")
        }
    }

    // ------------------------------
    // disconnect
    // ------------------------------
    private fun disconnectDevice(result: MethodChannel.Result) {
        Log.v("flutter", "🟡 disconnectDevice() printerController = $printerController")

        // The reply goes out as soon as disconnect() returns. Any "*DISCONNECTED" event comes
        // separately through onDisconnected.
        printerController?.disconnect()

        result.success("disconnectDevice finished")
    }

    // ------------------------------
    // find
    // ------------------------------
    private fun findDevice(result: MethodChannel.Result) {
        Log.v("flutter", "🟡 findDevice() begins")

        // The reply carries the text of this PrinterInfo built from two empty strings, not of any
        // found device. Devices are delivered one by one as *SEARCH_FOUND events.
        val emptyPrinter = PrinterInfo("", "")
        Log.v("flutter", "🟡 result = $emptyPrinter")

        // Stop, then clear, then scan, so devices reported by an earlier scan never mix into the
        // new list and the SEARCH_FINISHED count covers only this scan. The scan blocks, so it runs
        // off the UI thread, and the reply goes back on the UI thread once it is over.
        Thread {
            stopScan()
            resetPrinters()
            startScan()

            runOnUiThread {
                result.success("SUCCESS $emptyPrinter")
            }
        }.start()
    }

    // ------------------------------
    // getBatteryLevel
    // ------------------------------
    private fun getBatteryLevel(result: MethodChannel.Result) {
        // Like the other query handlers, this calls the controller synchronously on the thread
        // that delivered the method call.
        if (printerController == null) {
            result.success("*ERROR=notConnected")
            return
        }

        val batteryLevel = printerController!!.getBatteryLevel()

        // Any non-negative value is sent as plain decimal, so 85 becomes "85". The four listed
        // negative codes become *ERROR text, and any other negative, such as -5, is also sent as
        // "-5".
        val valueString = when {
            batteryLevel >= 0 -> String.format("%d", batteryLevel)
            batteryLevel == -700 -> "*ERROR=Send failed"
            batteryLevel == -100 -> "*ERROR=No connected printer"
            batteryLevel == -64 -> "*ERROR=Timeout"
            batteryLevel == -3 -> "*ERROR=Unknown"
            else -> String.format("%d", batteryLevel)
        }

        result.success(valueString)
    }

    // ------------------------------
    // getCartridgeLevel
    // ------------------------------
    private fun getCartridgeLevel(result: MethodChannel.Result) {
        if (printerController == null) {
            result.success("*ERROR=notConnected")
            return
        }

        val str: String
        // One array holds either three levels or a single element carrying an error code or value.
        val inkLevel = printerController!!.inkLevel

        if (inkLevel.size == 3) {
            // "%%" prints a literal percent sign, so [80, 45, 10] becomes "80% 45% 10%".
            str = String.format("%d%% %d%% %d%%", inkLevel[0], inkLevel[1], inkLevel[2])

        } else if (inkLevel.size == 1) {
            if (inkLevel[0] == -700) {
                str = "*ERROR=sendFailed"

            } else if (inkLevel[0] == -100) {
                str = "*ERROR=notConnected"

            } else if (inkLevel[0] == -64) {
                str = "*ERROR=timeout"

            } else if (inkLevel[0] == -3) {
                str = "*ERROR=unknown"

            } else {
                // A single element that is not one of the four codes is sent as decimal, so [50]
                // gives "50".
                str = String.format("%d", inkLevel[0])
            }

        } else {
            // Any other length, including an empty array, takes this branch.
            str = "*ERROR=unknown."
        }

        result.success(str)
    }

    // ------------------------------
    // getFirmwareVersion
    // ------------------------------
    private fun getFirmwareVersion(result: MethodChannel.Result) {
        if (printerController == null) {
            result.success("*ERROR=notConnected")
            return
        }

        // The returned object has a text value and a code. A non-empty value counts as success,
        // and the code is then never read.
        val ret = printerController!!.firmwareVersion

        val statusString = ret.value

        if (statusString.isNotEmpty()) {
            result.success(statusString)

        } else {
            val errCode = ret.code
            val errString: String

            if (errCode == -700) {
                errString = "*ERROR=sendFailed"

            } else if (errCode == -100) {
                errString = "*ERROR=notConnected"

            } else if (errCode == -64) {
                errString = "*ERROR=timeout"

            } else if (errCode == -3) {
                errString = "*ERROR=unknown"

            } else if (errCode == 12002) {
                errString = "*ERROR=getSerialNumberFailed." + String.format("Failed %d", errCode)

            } else {
                errString = "*ERROR=notConnected"
            }

            result.success(errString)
        }
    }

    // ------------------------------
    // getPrintMode
    // ------------------------------
    private fun getPrintMode(result: MethodChannel.Result) {
        if (printerController == null) {
            result.success("*ERROR=notConnected")
            return
        }

        // Uses the same numbering as notifySkinMode: 0 is skin mode and 1 is object mode. An
        // unlisted code such as 7 replies "*ERROR=7".
        val skinMode = printerController!!.getPrintMode()

        when (skinMode) {
            0 -> result.success("Skin")
            1 -> result.success("Object")

            -700 -> result.success("*ERROR=SEND_FAILED")

            -100 -> result.success("*ERROR=NOT_CONNECTED")

            -64 -> result.success("*ERROR=TIMEOUT")

            -3 -> result.success("*ERROR=UNKNOWN")

            else -> result.success(String.format("*ERROR=%d", skinMode))
        }
    }

    // ------------------------------
    // getSerialNumber
    // ------------------------------
    private fun getSerialNumber(result: MethodChannel.Result) {
        if (printerController == null) {
            result.success("*ERROR=notConnected")
            return
        }

        // Follows the same value-or-code pattern as getFirmwareVersion, with the same error
        // mapping.
        val ret = printerController!!.serialNumber

        val infoString = ret.value

        if (infoString.isNotEmpty()) {
            result.success(infoString)

        } else {
            val errCode: Int = ret.code
            val errString: String

            if (errCode == -700) {
                errString = "*ERROR=sendFailed"

            } else if (errCode == -100) {
                errString = "*ERROR=notConnected"

            } else if (errCode == -64) {
                errString = "*ERROR=timeout"

            } else if (errCode == -3) {
                errString = "*ERROR=unknown"

            } else if (errCode == 12002) {
                errString = "*ERROR=getSerialNumberFailed." + String.format("Failed %d", errCode)

            } else {
                errString = "*ERROR=notConnected"
            }

            result.success(errString)
        }
    }

    // ------------------------------
    // showToast
    // ------------------------------
    private fun showToast(toast: String) {
        // Safe to call from any thread, because the Toast itself is only created inside the posted
        // block.
        Log.v("flutter", "🟡 toast = $toast")
        runOnUiThread {
            showToastOnUi(toast)
        }
    }

    /**
     * Toast.makeText needs a thread with a Looper, so this is only called through showToast's
     * runOnUiThread.
     */
    private fun showToastOnUi(message: String) {
        val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        toast.show()
    }

    // ------------------------------
    // notifyDisconnected
    // ------------------------------
    private fun notifyDisconnected() {
        // Called only from onDisconnected, inside runOnUiThread.
        PrinterEventStream.currentSink()?.success("*DISCONNECTED")
    }

    // ------------------------------
    // SkinMode
    // ------------------------------
    private fun notifySkinMode(skinMode: Int) {
        // Any value other than 0 or 1 sends no event.
        if (skinMode == 0) {

            PrinterEventStream.currentSink()?.success("*PRINTER_MODE=SKIN_MODE")
        }
        if (skinMode == 1) {
            PrinterEventStream.currentSink()?.success("*PRINTER_MODE=OBJECT_MODE")

        }
    }

    // ------------------------------
    // notifyFirmwareProgress
    // ------------------------------
    private fun notifyFirmwareProgress(progress: Int) {
        // The progress integer follows "=", so 42 becomes "*UPDATE_FIRMWARE_PROGRESS=42".
        PrinterEventStream.currentSink()?.success("*UPDATE_FIRMWARE_PROGRESS=$progress")
    }

    // ------------------------------
    // sendImage
    // ------------------------------
    private fun sendImage(imageArray: ByteArray?, repeat: String?, result: MethodChannel.Result) {
        // repeatCount must be a decimal integer string. A null value makes !! throw, and
        // non-digits make toInt throw NumberFormatException, both before the connection check and
        // with no reply sent.
        var repeatNum = repeat!!.toInt()

        if (printerController == null) {
            result.success("*ERROR=notConnected")
            return
        }

        var selectedImage: Bitmap? = null

        Log.v("flutter", "🟡 imageArray = $imageArray")
        Log.v("flutter", "🟡 repeatNum = $repeatNum")

        // Any running job is cancelled before decoding, so the cancel also happens when the image
        // then fails to decode.
        printerController!!.cancel()

        try {
            selectedImage = BitmapFactory.decodeByteArray(imageArray!!, 0, imageArray.size)

            Log.v("flutter", "🟡 selectedImage = $selectedImage")

            // BitmapFactory.decodeByteArray returns null rather than throwing when the bytes are
            // not a decodable image.
            if (selectedImage == null) {
                result.success("*ERROR=imageCannotFind")
                return
            }
        } catch (e: Exception) {
            // No image argument, or bytes that decoding throws on, are reported the same way.
            e.printStackTrace()
            result.success("*ERROR=imageCannotFind")
            return
        }

        // Both null paths above have already returned, so selectedImage is non-null by the time
        // the thread uses it.
        val th = Thread {
            sendImageInBackground(selectedImage, repeatNum, result)
        }

        th.start()
    }

    private fun sendImageInBackground(selectedImage: Bitmap?, repeatNum: Int, result: MethodChannel.Result) {
        val errCode = printerController!!.printBitmap(selectedImage!!, repeatNum, true)

        // An unlisted code is sent as a number; for example, 17 becomes "*SENDIMAGE_ERROR=17". -65
        // is reported as cancelled.
        val ret = when (errCode) {
            -700 -> "*SENDIMAGE_ERROR=sendFailed"
            -400 -> "*SENDIMAGE_ERROR=notValidParameter"
            -100 -> "*SENDIMAGE_ERROR=notConnected"
            0 -> "*SENDIMAGE_SUCCESS"
            5002 -> "*SENDIMAGE_ERROR=sendImageFailed"
            -65 -> "*SENDIMAGE_ERROR=cancelled"
            -64 -> "*SENDIMAGE_ERROR=timeout"
            -3 -> "*SENDIMAGE_ERROR=unknown"
            else -> String.format("*SENDIMAGE_ERROR=%d", errCode)
        }

        result.success(ret)
    }

    // ------------------------------
    // setBuzzerEnable
    // ------------------------------
    private fun setBuzzerEnable(enable: Int?, result: MethodChannel.Result) {
        if (printerController == null) {
            result.success("*ERROR=notConnected")
            return
        }

        // Only exactly 1 enables the buzzer. A null argument, 0 or any other number, such as 2,
        // passes false.
        val setCode = printerController!!.setBuzzerEnable(enable == 1)

        val ret = when (setCode) {
            -700 -> "*ERROR=SEND_FAILED"

            -100 -> "*ERROR=NOT_CONNECTED"

            -64 -> "*ERROR=TIMEOUT"

            -3 -> "*ERROR=UNKNOWN"

            // This success reply has no leading asterisk, unlike "*SUCCESS" from head cleaning, so
            // Dart must match each handler's exact string.
            0 -> "Success"

            else -> String.format("*ERROR=%d", setCode)
        }

        result.success(ret)
    }

    // ------------------------------
    // setPrinterHeadCleaning
    // ------------------------------
    private fun setPrinterHeadCleaning(result: MethodChannel.Result) {
        if (printerController == null) {
            result.success("*ERROR=notConnected")
            return
        }

        val cleaningCode = printerController!!.setPrinterHeadCleaning()

        val ret = when (cleaningCode) {
            -700 ->
                "*ERROR=SEND_FAILED"

            -100 ->
                "*ERROR=NOT_CONNECTED"

            -64 ->
                "*ERROR=TIMEOUT"

            -3 ->
                "*ERROR=UNKNOWN"

            0 -> "*SUCCESS"

            // 30002 is the only controller-specific code this handler names; any other unlisted
            // code is sent as "*ERROR=<code>".
            30002 ->
                "*ERROR=SET_PRINTER_HEAD_CLEANING_FAILED"

            else ->
                String.format("*ERROR=%d", cleaningCode)
        }

        result.success(ret)
    }

    // ------------------------------
    // logResult
    // ------------------------------
    private fun logResult(msg: String) {
        Log.v("flutter", "🟡 setResult = $msg")
    }

    // ------------------------------
    // testPagePrint
    // ------------------------------
    private fun testPagePrint(type: Int?, result: MethodChannel.Result) {
        if (printerController == null) {
            result.success("*ERROR=notConnected")
            return
        }

        // test page type from Flutter -> printer pattern index
        val patternFlag = when (type) {
            // Type 0 selects pattern 3, types 1 to 3 select patterns 0 to 2, and null or any other
            // value falls back to pattern 0, the same as type 1.
            0 -> 3
            1 -> 0
            2 -> 1
            3 -> 2
            else -> 0
        }

        // Unlike sendImage, this print call runs synchronously on the calling thread. Its replies
        // reuse the SENDIMAGE prefixes, with upper-case suffixes.
        var errCode = printerController!!.printTestPattern(patternFlag)
        val ret = when (errCode) {
            -700 -> "*SENDIMAGE_ERROR=SEND_FAILED"

            -100 -> "*SENDIMAGE_ERROR=NOT_CONNECTED"

            -64 -> "*SENDIMAGE_ERROR=TIMEOUT"

            -3 -> "*SENDIMAGE_ERROR=UNKNOWN"

            0 -> "*SENDIMAGE_SUCCESS"

            else -> String.format("*SENDIMAGE_ERROR=%d", errCode)
        }

        result.success(ret)
    }

    // ------------------------------
    // updateFirmware
    // ------------------------------
    private fun updateFirmware(buffer: ByteArray?, result: MethodChannel.Result) {
        if (printerController == null) {
            result.success("*ERROR=notConnected")
            return
        }

        // A missing buffer is rejected before cancel(), so any job already running is left alone
        // in that case.
        if (buffer == null) {
            result.success("*ERROR=buffer is null")
            return
        }

        Log.v("flutter", "🟡 buffer.size = " + buffer.size)

        // Any running job is cancelled before the update thread starts, as sendImage does before
        // printing.
        printerController!!.cancel()

        val th = Thread {
            updateFirmwareInBackground(buffer, result)
        }

        th.start()
    }

    private fun updateFirmwareInBackground(buffer: ByteArray, result: MethodChannel.Result) {
        val errCode = printerController!!.updateFirmware(buffer)
        // Besides the shared codes, 6001 to 6004 name individual update failures; for example,
        // 6004 gives "*UPDATEFIRMWARE_ERROR=VERIFY_ERROR".
        val ret = when (errCode) {
            -700 -> "*UPDATEFIRMWARE_ERROR=sendFailed"
            -400 -> "*UPDATEFIRMWARE_ERROR=notValidParameter"
            -100 -> "*UPDATEFIRMWARE_ERROR=notConnected"
            0 -> "*UPDATEFIRMWARE_SUCCESS"
            -65 -> "*UPDATEFIRMWARE_ERROR=cancelled"
            -64 -> "*UPDATEFIRMWARE_ERROR=timeout"
            -3 -> "*UPDATEFIRMWARE_ERROR=unknown"
            6001 -> "*UPDATEFIRMWARE_ERROR=DATA_TRANSMIT_ERROR"
            6002 -> "*UPDATEFIRMWARE_ERROR=SFLASH_ERASE_ERROR"
            6003 -> "*UPDATEFIRMWARE_ERROR=SFLASH_PROGRAM_ERROR"
            6004 -> "*UPDATEFIRMWARE_ERROR=VERIFY_ERROR"
            else -> String.format("*UPDATEFIRMWARE_ERROR=%d", errCode)
        }

        result.success(ret)
    }

    // ------------------------------
    // configureFlutterEngine
    // ------------------------------
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // PrinterEventStream is passed as a value, so it is a single Kotlin object. Every
        // currentSink() call in this class reads through that same handler.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, eventChannelName).setStreamHandler(PrinterEventStream)

        // Every method call from Dart funnels into onMethodCall, with its result object passed
        // along.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelName).setMethodCallHandler { call, result ->
            onMethodCall(call, result)
        }
    }

    /**
     * Method names and argument keys must match the Dart side character for character. Any other
     * name gets notImplemented().
     */
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "findDevice" -> findDevice(result)
            "disconnectDevice" -> disconnectDevice(result)
            "connectDevice" -> connectDevice(call.argument<String>("title"), call.argument<String>("macAddress"), result)
            "getBatteryLevel" -> getBatteryLevel(result)
            "getCatridgeLevel" -> getCartridgeLevel(result)
            "getSerialNumber" -> getSerialNumber(result)
            "getPrintMode" -> getPrintMode(result)
            "getBuzzerEnable" -> getBuzzerEnable(result)
            "setBuzzerEnable" -> setBuzzerEnable(call.argument<Int>("enabled"), result)
            "setPrinterHeadCleaningStatus" -> setPrinterHeadCleaning(result)
            "testPagePrint" -> testPagePrint(call.argument<Int>("type"), result)
            "getFirmwareVersion" -> getFirmwareVersion(result)
            "sendImage" -> sendImage(call.argument<ByteArray>("imageArray"), call.argument<String>("repeatCount"), result)
            "updateFirmware" -> updateFirmware(call.argument<ByteArray>("buffer"), result)
            else -> result.notImplemented()
        }
    }

    // ------------------------------
    // getBuzzerEnable
    // ------------------------------
    private fun getBuzzerEnable(result: MethodChannel.Result) {
        // The code is inverted in the reply: 0 is sent as "1" and 1 as "0". Any other unlisted
        // code becomes "*ERROR=<code>".
        if (printerController == null) {
            result.success("*ERROR=notConnected")
            return

        } else {
            val buzzerCode = printerController!!.getBuzzerEnable()

            val ret = when (buzzerCode) {
                -700 -> "*ERROR=SEND_FAILED"

                -100 -> "*ERROR=NOT_CONNECTED"

                -64 -> "*ERROR=TIMEOUT"

                -3 -> "*ERROR=UNKNOWN"

                0 -> "1"

                1 -> "0"

                else -> String.format("*ERROR=%d", buzzerCode)
            }
            result.success(ret)
        }
    }

    // ------------------------------
    // onDeviceFound
    // ------------------------------
    override fun onDeviceFound(device: PrinterInfo?) {
        Log.v("flutter", "🟡 deviceFounded() printer = $device")

        // A null device is ignored: it is neither counted nor sent.
        if (device != null) {
            synchronized(deviceLock) {

                val deviceInfo = HashMap<String?, String?>()

                // Sent as "*SEARCH_FOUND=" followed by the name, "|" and the address, all in one
                // string.
                PrinterEventStream.currentSink()?.success(
                    "*SEARCH_FOUND=" +
                            device.name +
                            "|" +
                            device.address)

                Log.v("flutter", "🟡 deviceFounded. name = " + device.name)
                Log.v("flutter", "🟡 deviceFounded. macAddress = " + device.address)

                // Both lists grow together inside the lock, so each entry in foundDevices pairs
                // with the printer at the same index.
                foundDevices.add(deviceInfo)
                foundPrinters.add(device)
            }
        }
    }

    // ------------------------------
    // onDeviceSearchFinished
    // ------------------------------
    override fun onDeviceSearchFinished() {
        Log.v("flutter", "🟡 event:deviceFoundFinished")

        // Because findDevice clears the lists before scanning, this count covers only devices
        // reported since the last reset.
        PrinterEventStream.currentSink()?.success("*SEARCH_FINISHED=" + foundDevices.size)
    }

    // ------------------------------
    // onDisconnected
    // ------------------------------
    override fun onDisconnected() {
        Log.v("flutter", "🟡 disconnected()")
        // The event is posted to the UI thread, so the sink is used from there whichever thread
        // raised the callback.
        runOnUiThread { notifyDisconnected() }
    }

    override fun onSkinModeChanged(skinMode: Int) {
        Log.v("flutter", "🟡 changedSkinMode() - $skinMode")
        // Posted to the UI thread like onDisconnected; notifySkinMode drops any mode other than 0
        // or 1.
        runOnUiThread { notifySkinMode(skinMode) }
    }

    override fun onSendImageProgress(progress: Int) {
        // Image progress is only logged; unlike firmware progress, no event reaches Dart.
        Log.v("flutter", "🟡 progressSendImage() $progress")
    }

    override fun onFirmwareUpdateProgress(progress: Int) {
        Log.v("flutter", "🟡 progressUpdateFirmware() $progress")
        // Each progress value becomes one event on the UI thread.
        runOnUiThread {
            notifyFirmwareProgress(progress)
        }
    }

    /**
     * This and the battery, ink, init-error and print-status callbacks that follow only log; none
     * of them sends anything to Dart.
     */
    override fun onBatteryLowTemperature() {
        Log.v("flutter", "🟡 batteryLowTemperature()")
    }

    override fun onBatteryOverheating() {
        Log.v("flutter", "🟡 batteryOverheating()")
    }

    override fun onBatteryStartCharging() {
        Log.v("flutter", "🟡 batteryStartCharging()")
    }

    override fun onBatteryChargeComplete() {
        Log.v("flutter", "🟡 batteryChargeComplete()")
    }

    override fun onBatteryLow() {
        Log.v("flutter", "🟡 batteryLow()")
    }

    override fun onBatteryChargingInputError() {
        Log.v("flutter", "🟡 batteryChargingInputError()")
    }

    override fun onInkLowWarning() {
        Log.v("flutter", "🟡 inkLowWarning()")
    }

    override fun onInitErrorStatus(errorBit: Int) {
        Log.v("flutter", "🟡 initErrorStatus()$errorBit")
    }

    override fun onReadyPrint(printerCommand: Int) {
        Log.v("flutter", "🟡 readyPrint()$printerCommand")
    }

    override fun onPrintComplete(printerCommand: Int) {
        Log.v("flutter", "🟡 completePrint()$printerCommand")
    }
}
