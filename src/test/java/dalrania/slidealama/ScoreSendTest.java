/*
 * Runs a local HTTP server that answers /skore.php with queued texts and makes it the JVM's HTTP
 * proxy, so the game's score request reaches it whatever host the URL names. Through the menu the
 * test sends the best score after a duplicate-key answer, a refusal and a stopped server, checking
 * the recorded requests and the menu's sendResult each time.
 */
package dalrania.slidealama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ScoreSendTest {
    /**
     * Request URIs in arrival order; through a proxy they are absolute, host included, which the
     * match below expects.
     */
    private final List<String> requests = new ArrayList<>();
    private final LinkedList<String> answers = new LinkedList<>();

    @Test
    public void sendsTheBestScoreAndShowsWhetherItWasSent() throws Exception {
        // Port 0 lets the system pick a free port, read back for the proxy setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/skore.php", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // removeFirst throws if the queue is empty, so every expected request needs an answer
            // added before it.
            byte[] body = answers.removeFirst().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());

        MenuScreen menu = Phone.startToMenu();
        Phone.menuKey(Phone.DOWN);
        Phone.menuKey(Phone.FIRE);
        Phone.waitForMenu(MenuScreen.STATE_SCORES);
        // with no score recorded there is nothing to send
        sendBest(MenuScreen.STATE_ERASE);
        Phone.menuKey(Phone.SOFT_LEFT);

        // a record as the game saves it after a won match
        App.addScore(480, "ann");

        // The errorexist answer is followed by a second request with a fresh key, which gets ok
        // and a sendResult of 1.
        answers.add("errorexist");
        answers.add("ok");
        sendBest(MenuScreen.STATE_TP_ERRSEND);
        assertEquals(1, Phone.get(menu, "sendResult"));
        assertEquals(2, requests.size());
        String first = requests.get(0);
        assertTrue(first, first.matches("http://www\\.highscores\\.example/skore\\.php\\?jmeno=ann&rekord=480&game=SaLb&key=[A-P]{32}"));
        assertNotEquals(key(first), key(requests.get(1)));
        Phone.menuKey(Phone.SOFT_LEFT);
        Phone.waitForMenu(MenuScreen.STATE_SCORES);

        // the server refuses
        answers.add("error");
        sendBest(MenuScreen.STATE_TP_ERRSEND);
        assertEquals(0, Phone.get(menu, "sendResult"));
        Phone.menuKey(Phone.SOFT_LEFT);
        Phone.waitForMenu(MenuScreen.STATE_SCORES);

        // the server is down
        server.stop(0);
        sendBest(MenuScreen.STATE_TP_ERRSEND);
        assertEquals(0, Phone.get(menu, "sendResult"));
        // The refusal took one request, making 3, and the stopped server received none.
        assertEquals(3, requests.size());
    }

    /** High scores > Send scores > the first row, until the menu shows the given state. */
    private static void sendBest(int shownState) {
        Phone.select(2);
        Phone.menuKey(Phone.FIRE);
        if (shownState != MenuScreen.STATE_ERASE) {
            Phone.waitForMenu(MenuScreen.STATE_SENDSCORES);
            Phone.menuKey(Phone.FIRE);
        }
        Phone.waitFor("menu state " + shownState, () -> (Integer) Phone.get(My.menuScreen, "state") == shownState, 20000);
    }

    private static String key(String request) {
        // Takes everything after &key=, which works because key is the last parameter of the
        // request.
        return request.substring(request.indexOf("&key=") + 5);
    }
}
