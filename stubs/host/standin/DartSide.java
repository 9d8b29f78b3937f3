// Stand-in for the Flutter app's Dart side, which can't run here. It starts MainActivity under
// Robolectric as the system does, with Bluetooth on, the Bluetooth permissions granted and the
// printer stand-in in range, listens on the event channel, sends method calls as the Dart side
// sends them and prints each call, reply, event and toast.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.seltatro.imprintu.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public final class DartSide {
    public static final String METHOD_CHANNEL = "printly/device";
    public static final String EVENT_CHANNEL = "printly/findDeviceEvent";
    public static final String NOT_IMPLEMENTED = "notImplemented";
    /** The longest wait for an answer, in milliseconds. */
    private static final long WAIT = 60_000;

    public final PrinterStandIn printer;
    public final MainActivity activity;
    /** Every event and toast, as it came. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final BinaryMessenger messenger;
    private final PrintStream out;
    private final Path folder;
    private int toasts = 0;

    private DartSide(PrintStream out, Path folder) {
        this.out = out;
        this.folder = folder;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        printer = new PrinterStandIn(out);
        PrinterStandIn.inRange = printer;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.listen(EVENT_CHANNEL, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                show("event: " + event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                show("event error: " + errorCode + " " + errorMessage);
            }

            @Override
            public void endOfStream() {
                show("event: end of stream");
            }
        });
    }

    /**
     * Starts the app as a person has it on the phone.
     * @param folder where the @path values of calls files are looked up
     */
    public static DartSide start(PrintStream out, Path folder) {
        return new DartSide(out, folder);
    }

    /**
     * Sends one method call and waits for its answer: the reply, or for connectDevice, which the
     * app answers on the event channel, its connect event.
     * @return the reply, NOT_IMPLEMENTED, "error CODE MESSAGE", or null when none came in time
     */
    public Object call(String method, Map<String, Object> arguments) {
        AtomicReference<Object> reply = new AtomicReference<>();
        int seen = events.size();
        messenger.invokeMethod(METHOD_CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                answer(NOT_IMPLEMENTED);
            }

            private void answer(Object result) {
                out.println("reply: " + result);
                reply.set(result);
            }
        });
        if (method.equals("connectDevice")) {
            awaitEvent(seen);
        } else {
            await(() -> reply.get() != null);
        }
        return reply.get();
    }

    /** Waits for the next event after the first seen ones, such as one that the printer caused. */
    public void awaitEvent(int seen) {
        await(() -> events.size() > seen);
    }

    /**
     * Runs one line of a calls file: "method key=value ...", where a value @path is that file's
     * bytes, enabled and type are integers and everything else is text; "printer off" and
     * "printer mode=N" act on the printer stand-in.
     */
    public void run(String line) throws IOException {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        String[] words = line.split("\\s+");
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 1; i < words.length; i++) {
            String key = words[i].contains("=") ? words[i].substring(0, words[i].indexOf('=')) : words[i];
            String value = words[i].substring(key.length() + (words[i].contains("=") ? 1 : 0));
            if (value.startsWith("@")) {
                arguments.put(key, Files.readAllBytes(folder.resolve(value.substring(1))));
            } else if (key.equals("enabled") || key.equals("type")) {
                arguments.put(key, Integer.valueOf(value));
            } else {
                arguments.put(key, value);
            }
        }
        if (!words[0].equals("printer")) {
            call(words[0], arguments);
            return;
        }
        int seen = events.size();
        if (arguments.containsKey("off")) {
            printer.switchOff();
        } else {
            printer.moveModeSwitch(Integer.parseInt((String) arguments.get("mode")));
        }
        awaitEvent(seen);
    }

    /** Runs the main looper until done, or the wait is over, and a moment more for what follows. */
    private void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + WAIT;
        long settled = Long.MAX_VALUE;
        while (System.currentTimeMillis() < Math.min(end, settled)) {
            shadowOf(Looper.getMainLooper()).idle();
            while (toasts < ShadowToast.shownToastCount()) {
                toasts++;
                show("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (settled == Long.MAX_VALUE && done.getAsBoolean()) {
                settled = System.currentTimeMillis() + 300;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (settled == Long.MAX_VALUE) {
            out.println("no answer within " + WAIT / 1000 + " s");
        }
    }

    private void show(String line) {
        out.println(line);
        events.add(line);
    }
}
