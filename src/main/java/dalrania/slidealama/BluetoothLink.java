/*
 * Runs a two-player game link over Bluetooth L2CAP. A client calls discoverServices, which runs a
 * device inquiry and then a service search on each device found, collecting the matching records
 * and their names. It then calls connect, which opens the chosen record and sends the local name.
 * A host instead calls acceptConnection, which publishes the service, blocks for one client and
 * reads that client's name into services. After that, both sides share the connection field to
 * exchange bytes, two-byte shorts, booleans and length-prefixed strings, while run polls for
 * incoming data and listener gets numbered progress events.
 */
package dalrania.slidealama;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothLink implements Runnable
{
	private LocalDevice localDevice;
	private DiscoveryAgent discoveryAgent = null;
	public String name;
	private ServiceListener serviceListener;
	private DeviceListener inquiryListener;
	private L2CAPConnectionNotifier notifier = null;
    private L2CAPConnection connection;
    /**
     * Every receive replaces this with a new array of the requested size, so the starting array is
     * never read.
     */
    private byte[] buffer = new byte[48];
	private Object lock;
	private DataInputStream input;
    private DataOutputStream output;

	public LinkListener listener = null;

	/**
	 * The same UUID string is searched for as a client and published as a host, so both sides must
	 * be built with the same value.
	 */
	private String uuid;
	private int serviceCount;

	/**
	 * On the client, the names of the services found, in the same order as the records connect
	 * opens. On the host, a single entry: the connected client's name.
	 */
	public Vector services;
	public int selectedIndex = -1;
	/**
	 * -1 before any call or after a failure, 0 while acting as client, 1 while acting as host; it
	 * is passed with every listener event.
	 */
	public int status = -1;

	/**
	 * The limited inquiry access code, used both for the client's inquiry and for the host's
	 * discoverable mode, so the two sides match.
	 */
	private int accessCode = DiscoveryAgent.LIAC;

	public BluetoothLink(String serviceUUID, String name) throws BluetoothStateException
	{
		uuid = serviceUUID;
		localDevice = LocalDevice.getLocalDevice();
		// An empty name falls back to the device's Bluetooth friendly name.
		if ("".equals(name)) { this.name = localDevice.getFriendlyName(); }
		else { this.name = name; }
	}
	public final Vector discoverServices() //client vyhleda hry
	{
        try
        {
			status = 0;
			// The agent is fetched once and reused by later searches.
			if (discoveryAgent == null) { discoveryAgent = localDevice.getDiscoveryAgent(); }
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            if (listener != null) { listener.onLinkEvent(5, status); }
            inquiryListener = new DeviceListener(this);
             // A notify on the listener can only run once wait releases its monitor, so starting
             // the inquiry inside the block keeps the finish signal from being lost before the
             // wait.
             synchronized (inquiryListener)
			 {
				discoveryAgent.startInquiry(accessCode, inquiryListener);
                inquiryListener.wait();
			 }
            // One 128-bit UUID is searched for, and attribute 0x0100, the SDP service-name
            // attribute, is requested so each record carries the game name.
            UUID[] uuids = new UUID[1]; uuids[0] = new UUID(uuid, false);
            int[] attributes = new int[] { 0x0100 };
            Enumeration devices = inquiryListener.devices.elements();
			serviceListener = new ServiceListener(this);
			// Devices are searched one at a time, each search waiting for its notify, and all
			// records collect in the one serviceListener.
			while (devices.hasMoreElements()) //hledani sluzeb
			{
				synchronized (serviceListener) //iterace hledani sluzeb
                {
					discoveryAgent.searchServices(attributes, uuids,
						(RemoteDevice)devices.nextElement(), serviceListener);
                    serviceListener.wait();
                }
			}
            serviceCount = ServiceListener.servicesOf(serviceListener).size();
			services = new Vector(); //seznamovane jmeno hry
            for (int i = 0; i < serviceCount; i++) {
                // Names are added in record order, so position i in services selects record i in
                // connect.
                services.addElement((String)((ServiceRecord)ServiceListener.servicesOf(serviceListener)
									.elementAt(i)).getAttributeValue(0x0100).getValue());
			}
			if (listener != null) { listener.onLinkEvent(6, status); }
			if (listener != null) { listener.onLinkEvent(7, status); }
			if (listener != null) { listener.onLinkEvent(9, status); }
		}
		catch (BluetoothStateException e)
		{
			e.printStackTrace();
			status = -1;
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			status = -1;
		}
		catch (IllegalMonitorStateException e)
		{
			e.printStackTrace();
			status = -1;
		}
		// On failure this returns the earlier services value, which is null if no search ever
		// finished.
		return services;
	}

	/**
	 * Needs discoverServices to have filled serviceListener first. A bad index or a missing search
	 * lands in the catch, returning false with status -1.
	 */
	public final boolean connect(int serviceNum)
	{
        try
		{
            status = 0;
            selectedIndex = serviceNum;
            if (listener != null) { listener.onLinkEvent(1, status); }
            // Opens with no authentication or encryption required and without insisting on the
            // master role.
            connection = (L2CAPConnection)Connector.open(((ServiceRecord)ServiceListener.servicesOf(serviceListener)
								.elementAt(serviceNum)).getConnectionURL(0, false));
            if (listener != null) { listener.onLinkEvent(2, status); }
            // The name is the first message, and the host's acceptConnection waits for it.
            sendString(name);
            return true;
        }
		catch(Exception e)
		{
            status = -1;
			return false;
		}
	}
	public final boolean acceptConnection() //host ceka na klienta
	{
        try
		{
            status = 1;
            // The host becomes discoverable so that client inquiries can find it.
            localDevice.setDiscoverable(accessCode);
            // A notifier left open by a failed earlier call is closed, so its service goes away.
            try { notifier.close(); } catch (Exception e) {}
            // The URL carries the shared UUID and asks for authentication and authorization; the
            // host name becomes the service name that clients list.
            notifier = (L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:"
								+ uuid + ";authenticate=true;authorize=true;encrypt=false;"
								+ "name=" + name);
            if (listener != null) { listener.onLinkEvent(3, status); }
            connection = notifier.acceptAndOpen();
            if (listener != null) { listener.onLinkEvent(1, status); }
            System.out.println("Waiting for data...");//ladici hlaska
            while (connection.ready() == false);
            System.out.println("Data has found!");
            // On the host, services holds one entry: the client's name.
            services = new Vector();
            System.out.println("Vector has created! Reading data...");
            String data = readString();
            services.addElement(data);
            System.out.println("Data received: " + data);
            if (listener != null) { listener.onLinkEvent(2, status); }
            return true;
        }
		catch (IOException e)
		{
			System.out.println("IO chyba");
            status = -1;
			return false;
		}
		catch (Exception e)
		{
			System.out.println("Chyba pripojeni");
            status = -1;
			return false;
		}
	}
	/**
	 * Tests for the JSR-82 API by loading its LocalDevice class, without touching the radio.
	 */
	public static boolean isBluetoothAvailable()
	{
		boolean available = true;
		try
		{ //jestli se najde tridy LocalDevice
            Class.forName("javax.bluetooth.LocalDevice");
		}
		catch (ClassNotFoundException localCNFE)
		{
            available = false;
        }
		return available;
	}

	public final boolean isDataReady()
	{
        try
		{
            // Any failure, including having no connection yet, reads as no data.
            return connection.ready();
        }
		catch(Exception e)
		{
            return false;
        }
    }

	public final void run()
	{
		// Loops forever without sleeping, so it needs a thread of its own. Event 16 fires on every
		// pass while data waits, and I/O errors are ignored.
		while (true) //kontrola dat poslanych dalsim hracem
		{
			lock = new Object();
            try
			{
                synchronized (lock)
				{
                    if(connection.ready())
					{
						if (listener != null) { listener.onLinkEvent(16, status); }
					}
                }
            }
            catch (IOException e) { }
        }
	}
	/**
	 * Spins until data is ready, then takes one L2CAP packet into a fresh array. A longer packet
	 * is cut to the array's size and its extra bytes are lost, so reads must match the sender's
	 * packet sizes. Returns null on any failure.
	 */
	private byte[] receiveBytes(int size)
	{
        try
		{
			while (isDataReady() == false) { }
            buffer = new byte[size];
            connection.receive(buffer);
            return buffer;
        }
		catch (Exception e)
		{
            return null;
        }
    }

	public final int readByte()
	{
        byte[] data = receiveBytes(1);
        // The byte is sign-extended, so the result is in -128..127. A failed receive reads as 0.
        if (data == null) { return 0; }
        return data[0];
    }

	public final int readShort()
	{
        byte[] data = receiveBytes(2);
        // The low byte comes first. Bytes {0x34, 0x12} give 0x1234, and the result is always
        // 0..65535. A failed receive reads as 0.
        if (data == null) { return 0; }
        int value = (data[1] << 8) & 0xFF00;
        value |= data[0] & 0xFF;
        return value;
    }

	/**
	 * Only exactly 1 is true; a failed read gives 0 and so false.
	 */
	public final boolean readBoolean() { return readByte() == 1; }

	private String readString()
	{
		// The length byte is masked to 0..255, so a sign-extended -56 means 200 characters. Each
		// character byte is then read as its own packet.
		int charCount = readByte();
        byte[] buffer = new byte[charCount & 0xFF];
        for(int i = 0; i < buffer.length; i++)
		{
			int ch = readByte();
			buffer[i] = (byte)ch;
        }
        return new String(buffer);
    }

	public final void sendByte(byte value)
	{
        try
		{
			// Each byte goes out as its own packet, and send errors are dropped silently.
			connection.send(new byte[]{value});
		}
		catch (IOException e) { }
	}

	public final void sendShort(int value)
	{
		try
		{
			// The low byte comes first, in one two-byte packet: 0x1234 goes out as {0x34, 0x12}.
			// Bits above 16 are dropped.
			connection.send(new byte[]{(byte)(value&255), (byte)((value&65280)>>8)});
		}
		catch (IOException e) { }
	}

	public final void sendBoolean(boolean value)
	{
		byte data = 0;
		if (value) { data = 1; }
		sendByte(data);
	}

	private void sendString(String value)
	{
        byte[] buffer = value.getBytes();
        // The length must fit one byte: a 300-byte string announces 44, though all 300 bytes are
        // still sent.
        sendByte((byte)buffer.length);
		for (int i = 0; i < buffer.length; i++)
		{
			int ch = buffer[i];
			sendByte((byte)ch);
		}
	}

	/**
	 * Each resource is closed in its own try, so a null or failing one does not stop the others.
	 */
	public final void close()
	{
        try { notifier.close(); } catch (Exception e) {}
        try { input.close(); } catch (Exception e) {}
        try { output.close(); } catch (Exception e) {}
        try { connection.close(); } catch (Exception e) {}
    }
}
