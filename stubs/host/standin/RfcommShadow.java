// Part of the printer stand-in: Robolectric shadows createRfcommSocketToServiceRecord but not the
// insecure variant that BluetoothManager calls. This one gives the app a fresh socket to the device,
// as a phone's socket knows its remote device, and hands the other ends of its streams to the
// printer in range at that address.
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothDevice.class)
public class RfcommShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", device);
        PrinterStandIn printer = PrinterStandIn.inRange;
        if (printer != null && printer.on && PrinterStandIn.ADDRESS.equals(device.getAddress())) {
            printer.attach(socket);
        }
        return socket;
    }
}
