/*
 * Stand-in for the phone's btl2cap:// connection opener, which MicroEmulator looks up by this name
 * on the JVM's classpath: it hands every URL to BlueCove's emulated stack. BlueCove gives an
 * accepted connection a transmit limit of -1 when the host's notifier URL names no TransmitMTU,
 * and its first send then fails, so such a URL gets the default MTU of 672.
 */
package org.microemu.cldc.btl2cap;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (name.startsWith("btl2cap://localhost:") && name.indexOf("TransmitMTU=") == -1) {
            name = name + ";TransmitMTU=" + L2CAPConnection.DEFAULT_MTU;
        }
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
