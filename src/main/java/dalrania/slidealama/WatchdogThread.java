package dalrania.slidealama;

public final class WatchdogThread extends Thread {

	private final MenuScreen owner;

	public WatchdogThread(MenuScreen owner) {
		this.owner = owner;
	}

	/**
	 * acceptConnection blocks this thread. A false result switches owner to state 10 and any
	 * exception is reported.
	 */
	public final void run() {
		try {
			if (!App.link.acceptConnection()) {
				MenuScreen.switchStateOf(owner, 10);
			}
		} catch (Exception ex) {
			MenuScreen.reportBtError(owner);
		}
	}
}
