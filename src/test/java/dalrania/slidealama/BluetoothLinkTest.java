/*
 * Checks that two BluetoothLink objects on separate emulated devices find and talk to each other.
 * The host waits in acceptConnection on its own thread, which selects the host device's stack
 * again, while the test thread switches to the client device, discovers the host by name, connects
 * by its index and trades values both ways.
 */
package dalrania.slidealama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.ClassRule;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

public class BluetoothLinkTest {
    @ClassRule
    public static final BluetoothWorld WORLD = new BluetoothWorld();

    private static final String UUID = "08309707607710238765006057028C19";

    @Test
    public void hostAndClientMeetAndTalk() throws Exception {
        Object hostDevice = BluetoothWorld.newDevice();
        Object clientDevice = BluetoothWorld.newDevice();
        BlueCoveImpl.setThreadBluetoothStackID(hostDevice);
        BluetoothLink host = new BluetoothLink(UUID, "");
        boolean[] accepted = new boolean[1];
        Thread hostThread = new Thread(() -> {
            BlueCoveImpl.setThreadBluetoothStackID(hostDevice);
            accepted[0] = host.acceptConnection();
        });
        hostThread.start();
        // The pause gives the host thread time to reach acceptConnection before the client starts
        // searching.
        Thread.sleep(1000);

        BlueCoveImpl.setThreadBluetoothStackID(clientDevice);
        BluetoothLink client = new BluetoothLink(UUID, "guest");
        Vector found = client.discoverServices();
        int index = found.indexOf(host.name);
        assertTrue("host " + host.name + " in " + found, index >= 0);
        assertTrue(client.connect(index));
        hostThread.join(10000);
        assertTrue(accepted[0]);
        assertEquals(1, host.status);
        assertEquals("guest", host.services.elementAt(0));

        client.sendShort(2748);
        // 65000 does not fit a signed short, so this checks that readShort returns it unsigned;
        // the byte -3 below checks that readByte keeps its sign.
        assertEquals(2748, host.readShort());
        host.sendShort(65000);
        assertEquals(65000, client.readShort());
        host.sendByte((byte) -3);
        assertEquals(-3, client.readByte());
        client.sendBoolean(true);
        assertTrue(host.readBoolean());
        client.close();
        host.close();
    }
}
