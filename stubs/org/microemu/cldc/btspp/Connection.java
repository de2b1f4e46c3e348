/*
 * Stand-in, not part of the MIDlet: the btspp:// connector that MicroEmulator as served lacks.
 * MicroEmulator's Connector routes a btspp:// URL to this class; it hands the URL on to BlueCove.
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
