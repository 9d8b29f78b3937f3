// Part of the printer stand-in: a discovery that the app starts finds the printer in range, if it
// is on, and then ends, as Android reports them: ACTION_FOUND, then ACTION_DISCOVERY_FINISHED.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class DiscoveryShadow extends ShadowBluetoothAdapter {
    @RealObject
    private BluetoothAdapter adapter;

    @Implementation
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        final PrinterStandIn printer = PrinterStandIn.inRange;
        Thread discovery = new Thread(() -> {
            if (printer != null && printer.on) {
                printer.announce(adapter);
            }
            adapter.cancelDiscovery();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }, "discovery");
        discovery.start();
        return started;
    }
}
