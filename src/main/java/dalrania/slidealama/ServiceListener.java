/*
 * Collects service records from a Bluetooth service search and wakes a thread waiting on this
 * listener when the search ends; servicesOf hands out the collected vector itself.
 */
package dalrania.slidealama;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class ServiceListener implements DiscoveryListener {
   private Vector services = new Vector();

   public ServiceListener(BluetoothLink link) {
   }

   public final void servicesDiscovered(int transactionId, ServiceRecord[] records) {
      // Only the first record of each callback is kept; any others in the same batch are dropped.
      this.services.addElement(records[0]);
   }

   public final void serviceSearchCompleted(int transactionId, int responseCode) {
      synchronized(this) {
         // A thread must already be waiting on this object, holding its monitor, or this notify
         // has no effect.
         this.notify();
      }
   }

   public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
   }

   public final void inquiryCompleted(int discoveryType) {
   }

   public static Vector servicesOf(ServiceListener listener) {
      return listener.services;
   }
}
