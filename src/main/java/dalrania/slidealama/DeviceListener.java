/*
 * Gathers Bluetooth devices found during an inquiry, keeping one device class only, and wakes a
 * thread waiting on this listener when the inquiry ends.
 */
package dalrania.slidealama;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class DeviceListener implements DiscoveryListener {
   public Vector devices = new Vector();

   public DeviceListener(BluetoothLink link) {
   }

   public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
      // Keeps a device only if its major class equals 512 and it is not already listed, so
      // repeated reports add it once.
      if (deviceClass.getMajorDeviceClass() == 512 && !this.devices.contains(device)) {
         this.devices.addElement(device);
      }

   }

   public final void inquiryCompleted(int discoveryType) {
      synchronized(this) {
         this.notify();
      }
   }

   public final void servicesDiscovered(int transactionId, ServiceRecord[] records) {
   }

   public final void serviceSearchCompleted(int transactionId, int responseCode) {
   }
}
