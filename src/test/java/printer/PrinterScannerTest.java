package printer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrinterScannerTest {
    private final List<String> reported = new ArrayList<>();
    private PrinterScanner scanner;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        scanner = new PrinterScanner(RuntimeEnvironment.getApplication(), new PrinterEventListener() {
            @Override
            public void onDeviceFound(PrinterInfo device) {
                reported.add(device.getName() + "|" + device.getAddress());
            }

            @Override
            public void onDeviceSearchFinished() {
                reported.add("finished");
            }
        });
    }

    private void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void withoutTheBluetoothPermissionsScanAnswersMinus300() {
        assertEquals(-300, scanner.scan());
    }

    @Test
    public void withBluetoothOffScanAnswersMinus303() {
        grantPermissions();
        // Permissions are granted here, so only the adapter being off is left to produce -303.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(-303, scanner.scan());
    }

    @Test
    public void aDiscoveryFindsThePrinterAndEnds() {
        grantPermissions();
        // DiscoveryShadow announces only a non-null, switched-on printer; without this line, only
        // "finished" would be reported.
        PrinterStandIn.inRange = new PrinterStandIn(System.out);
        assertEquals(0, scanner.scan());
        assertEquals(Arrays.asList(PrinterStandIn.NAME + "|" + PrinterStandIn.ADDRESS, "finished"), reported);
    }
}
