package dalrania.slidealama;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.LocalDevice;

import org.junit.rules.ExternalResource;

import com.intel.bluetooth.BlueCoveImpl;

/** A class rule: BlueCove's emulated Bluetooth world on a free port, where each side gets its own device (test helper). */
final class BluetoothWorld extends ExternalResource {
    private static Process server;
    private static final List<Object> devices = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dbluecove.emulator.properties=stubs/bluetooth.properties", "-cp", System.getProperty("java.class.path"),
                "com.intel.bluetooth.emu.EmuServer", "--port", "" + port).inheritIO().start();
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
        final int p = port;
        Phone.waitFor("Bluetooth world", () -> {
            try (Socket s = new Socket("127.0.0.1", p)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 20000);
        BlueCoveImpl.useThreadLocalBluetoothStack();
    }

    @Override
    protected void after() {
        // the devices leave the world before it stops, or their stacks keep calling it
        for (Object device : devices) {
            BlueCoveImpl.setThreadBluetoothStackID(device);
            BlueCoveImpl.shutdownThreadBluetoothStack();
        }
        if (server != null) {
            server.destroy();
        }
    }

    /** A new device on its own stack; run code on it with BlueCoveImpl.setThreadBluetoothStackID. */
    static Object newDevice() throws Exception {
        Object[] id = new Object[1];
        Thread t = new Thread(() -> {
            try {
                BlueCoveImpl.useThreadLocalBluetoothStack();
                LocalDevice.getLocalDevice();
                id[0] = BlueCoveImpl.getThreadBluetoothStackID();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        t.start();
        t.join();
        devices.add(id[0]);
        return id[0];
    }
}
