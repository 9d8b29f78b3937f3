/*
 * Sends each method-channel call through MainActivity, as the Dart side would, and checks the
 * reply and the strings recorded in dart.events. Events are recorded as "event: ..." and toasts as
 * "toast: ...". The printer object in dart.printer holds the printer's state (battery, mode,
 * buzzer, serial, firmware), which tests set beforehand or read afterwards. Most jobs first call
 * connect, which requires CONNECT_SUCCESS as the last event. Unasked printer events and a dropped
 * link arrive asynchronously, so those tests wait with awaitEvent for an index past the events
 * already seen.
 */
package com.seltatro.imprintu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.DartSide;
import standin.PrinterStandIn;

/** One test a job, each a method call from the Dart side through the app to the printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityJobsTest {
    private DartSide dart;

    @Before
    public void start() {
        // A fresh DartSide for each test starts with an empty event list, which the tests that
        // compare the whole list rely on.
        dart = DartSide.start(System.out, Paths.get("examples"));
    }

    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as key, value pairs, so the keys sit at even indices.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return arguments;
    }

    private Object call(String method) {
        return dart.call(method, args());
    }

    private void connect() {
        dart.call("connectDevice", args("title", "Colour", "macAddress", PrinterStandIn.ADDRESS));
        // The connect counts as done only when the newest event is CONNECT_SUCCESS.
        assertEquals("event: *CONNECT_SUCCESS", dart.events.get(dart.events.size() - 1));
    }

    @Test
    public void findDeviceReportsThePrinterThenTheCount() {
        assertTrue(((String) call("findDevice")).startsWith("SUCCESS"));
        // The scan finds exactly one printer, so one found event is followed by a finished event
        // with the count 1.
        assertArrayEquals(new Object[] {"event: *SEARCH_FOUND=" + PrinterStandIn.NAME + "|" + PrinterStandIn.ADDRESS,
                "event: *SEARCH_FINISHED=1"}, dart.events.toArray());
    }

    @Test
    public void findDeviceLeavesTheMainThreadFreeWhileItScans() {
        AtomicReference<Object> reply = new AtomicReference<>();
        // This invokes the channel directly and does not wait for the reply, so the test can see
        // whether a reply has been set yet.
        dart.activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeMethod(DartSide.METHOD_CHANNEL,
                new MethodCall("findDevice", args()), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply.set(result);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.set(errorCode);
                    }

                    @Override
                    public void notImplemented() {
                        reply.set(DartSide.NOT_IMPLEMENTED);
                    }
                });
        // The call came back before the scan ended, so the reply is still to come on the main thread.
        assertNull(reply.get());
        // Waits until event index 1 exists, which is the one after the found event.
        dart.awaitEvent(1);
        assertEquals("event: *SEARCH_FINISHED=1", dart.events.get(1));
    }

    @Test
    public void findDeviceWithBluetoothOffShowsAToastAndFindsNothing() {
        // With Bluetooth disabled, the call still answers SUCCESS but only shows a toast, with no
        // search events.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(((String) call("findDevice")).startsWith("SUCCESS"));
        assertArrayEquals(new Object[] {"toast: 프린터 검색을 위해 Bluetooth를 활성화해주세요."}, dart.events.toArray());
    }

    @Test
    public void connectDeviceOpensTheLink() {
        connect();
        assertTrue(dart.printer.socket().isConnected());
    }

    @Test
    public void connectDeviceWithAnEmptyAddressIsNotValid() {
        // An empty MAC address is refused as a parameter error before any socket is tried.
        dart.call("connectDevice", args("title", "Colour", "macAddress", ""));
        assertArrayEquals(new Object[] {"event: *CONNECT_FAIL=NOT_VALID_PARAMETER"}, dart.events.toArray());
    }

    @Test
    public void connectDeviceWhereNoPrinterIsOnFails() {
        // No printer answers at this address, so the connect fails at the socket.
        dart.call("connectDevice", args("title", "P", "macAddress", "00:00:00:00:00:01"));
        assertArrayEquals(new Object[] {"event: *CONNECT_FAIL=SOCKET_ERROR"}, dart.events.toArray());
    }

    @Test
    public void disconnectDeviceClosesTheLink() {
        connect();
        assertEquals("disconnectDevice finished", call("disconnectDevice"));
        assertFalse(dart.printer.socket().isConnected());
    }

    @Test
    public void disconnectDeviceBeforeConnectingFinishes() {
        // Disconnecting without a link still gives the normal finished reply.
        assertEquals("disconnectDevice finished", call("disconnectDevice"));
    }

    @Test
    public void callsBeforeConnectingAnswerNotConnected() {
        // The two calls word the missing connection differently, and each wording is checked as it
        // stands.
        assertEquals("*ERROR=No connected printer", call("getBatteryLevel"));
        assertEquals("*ERROR=NOT_CONNECTED", call("getPrintMode"));
    }

    @Test
    public void getBatteryLevelAnswersThePercent() {
        // The battery is set before connecting, and the reply must carry this exact percent.
        dart.printer.battery = 64;
        connect();
        assertEquals("64", call("getBatteryLevel"));
    }

    @Test
    public void getCatridgeLevelAnswersThreePercents() {
        connect();
        // The three cartridge levels come back as percents separated by spaces.
        assertEquals("80% 45% 10%", call("getCatridgeLevel"));
    }

    @Test
    public void getSerialNumberAnswersTheSerial() {
        connect();
        assertEquals(dart.printer.serial, call("getSerialNumber"));
    }

    @Test
    public void getFirmwareVersionAnswersTheVersion() {
        connect();
        assertEquals(dart.printer.firmware, call("getFirmwareVersion"));
    }

    @Test
    public void getPrintModeAnswersObjectForMode1() {
        dart.printer.mode = 1;
        connect();
        assertEquals("Object", call("getPrintMode"));
    }

    @Test
    public void getBuzzerEnableAnswers1ForOn() {
        connect();
        assertEquals("1", call("getBuzzerEnable"));
    }

    @Test
    public void setBuzzerEnableTurnsTheBuzzerOff() {
        connect();
        // enabled 0 turns the buzzer off, and both the printer's buzzer field and a new
        // getBuzzerEnable confirm it.
        assertEquals("Success", dart.call("setBuzzerEnable", args("enabled", 0)));
        assertEquals(0, dart.printer.buzzer);
        assertEquals("0", call("getBuzzerEnable"));
    }

    @Test
    public void setPrinterHeadCleaningStatusSucceeds() {
        connect();
        assertEquals("*SUCCESS", call("setPrinterHeadCleaningStatus"));
    }

    @Test
    public void testPagePrintSendsThePattern() {
        connect();
        // On success testPagePrint answers with the same reply as sendImage.
        assertEquals("*SENDIMAGE_SUCCESS", dart.call("testPagePrint", args("type", 2)));
    }

    @Test
    public void sendImagePrintsThePicture() throws Exception {
        connect();
        byte[] picture = Files.readAllBytes(Paths.get("examples/picture.png"));
        // repeatCount is passed as a string, not a number.
        assertEquals("*SENDIMAGE_SUCCESS", dart.call("sendImage", args("imageArray", picture, "repeatCount", "2")));
    }

    @Test
    public void sendImageOfBytesThatAreNoImageCannotFindIt() {
        byte[] text = "no picture".getBytes();
        // Bytes that are no image and a missing imageArray both answer imageCannotFind, and no
        // connection is needed for it.
        assertEquals("*ERROR=imageCannotFind", dart.call("sendImage", args("imageArray", text, "repeatCount", "1")));
        assertEquals("*ERROR=imageCannotFind", dart.call("sendImage", args("repeatCount", "1")));
    }

    @Test
    public void updateFirmwareReportsProgressUpTo100() throws Exception {
        connect();
        byte[] firmware = Files.readAllBytes(Paths.get("examples/firmware.bin"));
        // Progress events come during the update, and the last one must reach 100.
        assertEquals("*UPDATEFIRMWARE_SUCCESS", dart.call("updateFirmware", args("buffer", firmware)));
        assertEquals("event: *UPDATE_FIRMWARE_PROGRESS=100", dart.events.get(dart.events.size() - 1));
    }

    @Test
    public void updateFirmwareOfAFileTooShortForItsHeaderIsNotValid() {
        connect();
        // 100 bytes is shorter than the firmware header of 257 * 256 bytes, so the file is
        // rejected as a parameter error.
        assertEquals("*UPDATEFIRMWARE_ERROR=notValidParameter", dart.call("updateFirmware", args("buffer", new byte[100])));
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // printPhoto is not one of the handled methods, so the channel answers not implemented.
        assertEquals(DartSide.NOT_IMPLEMENTED, call("printPhoto"));
    }

    @Test
    public void theModeSwitchReachesTheEvents() throws Exception {
        connect();
        int seen = dart.events.size();
        // Mode 1 is the object mode. The event comes unasked, so the test waits for it after the
        // events already recorded.
        dart.printer.moveModeSwitch(1);
        dart.awaitEvent(seen);
        assertEquals("event: *PRINTER_MODE=OBJECT_MODE", dart.events.get(seen));
    }

    @Test
    public void aDroppedLinkReachesTheEventsAndClosesTheSocket() {
        connect();
        BluetoothSocket socket = dart.printer.socket();
        int seen = dart.events.size();
        // The link ends from the printer's side, and the app must both report DISCONNECTED and
        // close its own socket.
        dart.printer.switchOff();
        dart.awaitEvent(seen);
        assertEquals("event: *DISCONNECTED", dart.events.get(seen));
        assertFalse(socket.isConnected());
    }

    @Test
    public void anotherDevicesDroppedLinkLeavesThePrinterConnected() {
        connect();
        Intent disconnected = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // A disconnect broadcast for another device's address must not count as the printer's.
        disconnected.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:02"));
        dart.activity.sendBroadcast(disconnected);
        // 87 is the battery level the printer reports when the test has not set one, so getting it
        // back shows the link is still up.
        assertEquals("87", call("getBatteryLevel"));
        assertFalse(dart.events.contains("event: *DISCONNECTED"));
    }
}
