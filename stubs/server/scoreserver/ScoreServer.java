/*
 * Stand-in for the game's online score server (http://scores.example/guestbook), which cannot be
 * had here: a small HTTP server on a loopback port. It keeps in memory what is posted (phone id,
 * name, difficulty, time, date) and answers the form fields that ScoreActivity.ScoreLoadTask sends
 * with the ranking XML that parseScores reads. The app reaches it through http.proxyHost and
 * http.proxyPort pointed at this machine. Start it alone with:
 *   java -cp target/test-classes scoreserver.ScoreServer 18765
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {
    /** The form field of each difficulty, which is also its element in the answer. */
    static final String[] DIFFICULTIES = { "EasyData_Param", "MediumData_Param", "HardData_Param", "VeryhardData_Param" };
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private record Score(String phone, String name, int difficulty, float time, LocalDate date) {
    }

    private final List<Score> scores = new ArrayList<>();
    private final HttpServer server;

    private ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/guestbook", this::handle);
    }

    /** Starts a server on the loopback port and returns it. */
    public static ScoreServer start(int port) throws IOException {
        ScoreServer scoreServer = new ScoreServer(port);
        scoreServer.server.start();
        return scoreServer;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String phone = form.get("PhoneidData_Param");
        boolean weekly = form.containsKey("get_weeklyRanking");
        byte[] answer;
        synchronized (scores) {
            for (int d = 0; d < DIFFICULTIES.length; d++) {
                String time = form.get(DIFFICULTIES[d]);
                if (time != null) {
                    scores.add(new Score(phone, form.get("NameData_Param"), d, Float.parseFloat(time), LocalDate.now()));
                }
            }
            answer = ranking(phone, weekly).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Total: the best 100 of each difficulty; weekly: the best 30 of the last seven days. */
    private String ranking(String phone, boolean weekly) {
        LocalDate from = LocalDate.now().minusDays(6);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ranking>\n");
        for (int d = 0; d < DIFFICULTIES.length; d++) {
            final int difficulty = d;
            List<Score> list = scores.stream()
                    .filter(s -> s.difficulty() == difficulty && (!weekly || !s.date().isBefore(from)))
                    .sorted(Comparator.comparingDouble(Score::time)).limit(weekly ? 30 : 100).toList();
            xml.append("<").append(DIFFICULTIES[d]).append(">\n");
            boolean ownFound = false;
            for (Score s : list) {
                if (!ownFound && phone != null && phone.equals(s.phone())) {
                    xml.append("<own_ranking/>\n");
                    ownFound = true;
                }
                xml.append("<item><time>").append(s.time()).append("</time><NameData_Param>").append(escape(s.name()))
                        .append("</NameData_Param><RankingDate_Param>").append(s.date().format(DATE))
                        .append("</RankingDate_Param></item>\n");
            }
            xml.append("</").append(DIFFICULTIES[d]).append(">\n");
        }
        return xml.append("</ranking>\n").toString();
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
