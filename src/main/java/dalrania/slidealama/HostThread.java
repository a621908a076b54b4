package dalrania.slidealama;

public final class HostThread extends Thread {

	private final MenuScreen owner;

	public HostThread(MenuScreen owner) {
		this.owner = owner;
	}

	/**
	 * acceptConnection blocks this thread. A false result switches owner back to the Bluetooth
	 * setup and any exception is reported.
	 */
	public final void run() {
		try {
			if (!App.link.acceptConnection()) {
				MenuScreen.switchStateOf(owner, MenuScreen.STATE_BTSETUP);
			}
		} catch (Exception ex) {
			MenuScreen.reportBtError(owner);
		}
	}
}
