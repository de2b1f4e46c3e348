/*
 * Stand-in for the remote-controlled car: a plain device on BlueCove's emulated Bluetooth air.
 * It offers one SPP service, prints a line when ready (address and friendly name), then one line
 * per byte received (the number, and the character when printable) until the link closes.
 */
package car;

import java.io.InputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public class Car {

    public static void main(String[] args) throws Exception {
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier server = (StreamConnectionNotifier)
                MicroeditionConnector.open("btspp://localhost:1101;name=Car");
        System.out.println("ready " + local.getBluetoothAddress() + " " + local.getFriendlyName());
        StreamConnection link = server.acceptAndOpen();
        InputStream in = link.openInputStream();
        for (int b; (b = in.read()) != -1; ) {
            System.out.println(b >= 32 ? b + " " + (char) b : String.valueOf(b));
        }
        link.close();
        server.close();
        System.exit(0);
    }
}
