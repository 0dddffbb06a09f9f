/*
 * Stand-in for the rank server and the version-check server, which can't be had: one HTTP server
 * on loopback that answers from a data file (ranks.txt beside this file), in the forms that
 * HttpAsyncTask and UpgrateAsyncTask read. Run alone: java stubs/server/RankServer.java PORT
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankServer {
    public static final String DATA = "stubs/server/ranks.txt";

    /** Phones in the data file's order, as a dict keeps them: no order. */
    private final List<String> models = new ArrayList<>();
    private final List<Double> scores = new ArrayList<>();
    private final Map<String, String> app = new HashMap<>();

    RankServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            int eq = line.lastIndexOf('=');
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            if (key.equals("version") || key.equals("url") || key.equals("force")) {
                app.put(key, value);
                continue;
            }
            models.add(key);
            scores.add(Double.parseDouble(value));
        }
    }

    /** Starts the server on loopback; port 0 takes a free one. */
    public static HttpServer start(int port, Path data) throws IOException {
        RankServer ranks = new RankServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ranks::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : DATA));
        System.out.println("listening on " + server.getAddress());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String arg = query == null ? "" : query.substring(query.indexOf('=') + 1);
        String body;
        try {
            if (path.equals("/rank/top")) {
                body = top(Integer.parseInt(arg));
            } else if (path.equals("/rank/nearby")) {
                body = nearby(Double.parseDouble(arg));
            } else if (path.equals("/rank/percentage")) {
                body = percentage(Double.parseDouble(arg));
            } else if (path.equals("/versioncheck/")) {
                body = "current:" + arg + "\nversion:" + app.get("version") + "\nurl:" + app.get("url")
                        + "\nforce:" + app.get("force") + "\n";
            } else {
                body = null;
            }
        } catch (NumberFormatException e) {
            body = null;
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** 1 + the number of phones with a higher score. */
    private int rank(double score) {
        int rank = 1;
        for (double s : scores) {
            rank += s > score ? 1 : 0;
        }
        return rank;
    }

    /** The n best, as a Python dict: {u'model': score, ...}. */
    private String top(int n) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < models.size(); i++) {
            if (rank(scores.get(i)) <= n) {
                sb.append(sb.length() == 1 ? "" : ", ").append("u'").append(models.get(i)).append("': ").append(scores.get(i));
            }
        }
        return sb.append("}").toString();
    }

    /** The two ranked phones above the score and the two below: {rank: {u'model': score}, ...}. */
    private String nearby(double score) {
        int place = rank(score) - 1;
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < models.size(); i++) {
            int rank = rank(scores.get(i));
            if (rank > place - 2 && rank <= place + 2) {
                sb.append(sb.length() == 1 ? "" : ", ").append(rank).append(": {u'").append(models.get(i))
                        .append("': ").append(scores.get(i)).append("}");
            }
        }
        return sb.append("}").toString();
    }

    /** The share of listed phones that the score beats. */
    private String percentage(double score) {
        int beaten = 0;
        for (double s : scores) {
            beaten += s < score ? 1 : 0;
        }
        return (scores.isEmpty() ? 0 : beaten * 100 / scores.size()) + "%";
    }
}
