/*
 * Thread that drops any current App.link connection and then starts service discovery; close
 * errors are ignored so that discovery still runs.
 */
package dalrania.slidealama;

public final class ServerSearchThread extends Thread {
    public ServerSearchThread(MenuScreen menuScreen) {
    }

    public final void run() {
        System.out.println("Searching for server");
        try {
            App.link.close();
        } catch (Exception unused) {
        }
        App.link.discoverServices();
    }
}
