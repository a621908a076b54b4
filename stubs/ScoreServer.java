// Stand-in for the game's score server (skore.php), which cannot be had: java stubs/ScoreServer.java PORT
// Listens on 127.0.0.1 only; point the game at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
    // the key bytes shared with the game (App.generateKey), which the game leaves as zeros
    private static final byte[] SHARED_KEY = new byte[16];

    private final Set<String> usedKeys = new HashSet<>();
    private final Map<String, List<Entry>> tables = new HashMap<>();

    record Entry(String name, int score) {
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/skore.php", scores::handle);
        server.start();
        System.out.println("Score server on 127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String answer = answer(query(exchange.getRequestURI().getRawQuery()));
        byte[] body = answer.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> query) {
        String name = query.get("jmeno");
        String score = query.get("rekord");
        String game = query.get("game");
        String key = query.get("key");
        if (name == null || score == null || key == null || !("SaLb".equals(game) || "SaLf".equals(game))
                || !score.matches("-?\\d+") || !keyChecks(key)) {
            return "error";
        }
        if (!usedKeys.add(key)) {
            return "errorexist";
        }
        List<Entry> table = tables.computeIfAbsent(game, g -> new ArrayList<>());
        table.add(new Entry(name, Integer.parseInt(score)));
        // best first: the highest score, or the fewest moves
        table.sort((a, b) -> "SaLb".equals(game) ? b.score() - a.score() : a.score() - b.score());
        System.out.println(game + ":");
        for (int i = 0; i < table.size(); i++) {
            System.out.println("  " + (i + 1) + ". " + table.get(i).name() + " " + table.get(i).score());
        }
        return "ok";
    }

    // 32 letters 'A'-'P': for each shared key byte, (byte XOR n) and then n
    private static boolean keyChecks(String key) {
        if (key.length() != 32) {
            return false;
        }
        for (int i = 0; i < 32; i++) {
            if (key.charAt(i) < 'A' || key.charAt(i) > 'P') {
                return false;
            }
        }
        for (int i = 0; i < 16; i++) {
            if (((key.charAt(2 * i) - 'A') ^ (key.charAt(2 * i + 1) - 'A')) != SHARED_KEY[i]) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }
}
