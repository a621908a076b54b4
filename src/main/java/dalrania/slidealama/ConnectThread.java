/*
 * Thread that connects App.link to the menu's selected entry; a false result puts the menu back in
 * STATE_BTSETUP, and any exception is reported through MenuScreen.reportBtError.
 */
package dalrania.slidealama;

public final class ConnectThread extends Thread {
    private final MenuScreen game;

    public ConnectThread(MenuScreen menuScreen) {
        this.game = menuScreen;
    }

    public final void run() {
        try {
            if (!App.link.connect(MenuScreen.getSelected(this.game))) {
                MenuScreen.switchStateOf(this.game, MenuScreen.STATE_BTSETUP);
            }
        } catch (Exception unused) {
            MenuScreen.reportBtError(this.game);
        }
    }
}
