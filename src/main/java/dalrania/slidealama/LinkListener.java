package dalrania.slidealama;

/**
 * Callback receiving an event of BluetoothLink and the link's status.
 */
public interface LinkListener {
	void onLinkEvent(int event, int status);
}
