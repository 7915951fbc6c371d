/*
 * STAND-IN for the document web service, which can't be had here. It is not that service:
 * it only lets the load-test tools run against this machine. Start: java stubs/DocService.java PORT
 *
 * POST /ws  : Basic auth with the password guest, a JSON object as the body; answers 1 for a
 *             body that this user has not sent yet, else a line "error: ...".
 * POST /sys : {"action": "list"} - a line "user count" per user, then the number of users;
 *             {"action": "delete", "username": "X"} - forgets X: 1, or 0 when X is unknown.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DocService {
    /** user -> the request bodies accepted from that user */
    public final Map<String, Set<String>> docs = new ConcurrentHashMap<>();
    public final HttpServer server;

    public DocService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ws", exchange -> handle(exchange, false));
        server.createContext("/sys", exchange -> handle(exchange, true));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DocService service = new DocService(Integer.parseInt(args[0]));
        System.out.println("DocService stand-in on port " + service.server.getAddress().getPort());
    }

    void handle(HttpExchange exchange, boolean sys) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        String user = "-", answer;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String[] userPass = auth == null || !auth.startsWith("Basic ") ? new String[0]
                    : new String(Base64.getDecoder().decode(auth.substring(6)), UTF_8).split(":", 2);
            if (userPass.length > 0) user = userPass[0];
            if (sys) {
                answer = sys(Json.parse(body));
            } else if (userPass.length < 2 || !userPass[1].equals("guest")) {
                answer = "error: access denied";
            } else if (!(Json.parse(body) instanceof Map)) {
                answer = "error: not a JSON object";
            } else {
                answer = docs.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(body)
                        ? "1" : "error: document exists";
            }
        } catch (RuntimeException e) {
            answer = "error: " + e.getMessage();
        }
        System.out.println(user + " " + body.replaceAll("\\s*\n\\s*", " ") + " -> " + answer.replace('\n', ' '));
        byte[] bytes = (answer + "\n").getBytes(UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String sys(Object json) {
        Map<?, ?> request = json instanceof Map ? (Map<?, ?>) json : Map.of();
        switch (String.valueOf(request.get("action"))) {
            case "list":
                StringBuilder list = new StringBuilder();
                new TreeMap<>(docs).forEach((user, bodies) -> list.append(user).append(' ').append(bodies.size()).append('\n'));
                return list.append(docs.size()).toString();
            case "delete":
                return docs.remove(String.valueOf(request.get("username"))) == null ? "0" : "1";
            default:
                return "error: unknown action";
        }
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers BigDecimal; bad text throws. */
    static class Json {
        static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        final String text;
        int pos;

        Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            if (json.skip() < text.length()) throw new IllegalArgumentException("text after JSON at " + json.pos);
            return value;
        }

        int skip() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
            return pos;
        }

        boolean eat(char c) {
            if (skip() < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!eat(c)) throw new IllegalArgumentException("'" + c + "' expected at " + pos);
        }

        Object value() {
            if (eat('{')) {
                Map<String, Object> map = new LinkedHashMap<>();
                if (eat('}')) return map;
                do {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (eat(','));
                expect('}');
                return map;
            }
            if (eat('[')) {
                List<Object> list = new ArrayList<>();
                if (eat(']')) return list;
                do list.add(value()); while (eat(','));
                expect(']');
                return list;
            }
            if (skip() < text.length() && text.charAt(pos) == '"') return string();
            for (Object word : new Object[] {true, false, null}) {
                if (text.startsWith(String.valueOf(word), pos)) {
                    pos += String.valueOf(word).length();
                    return word;
                }
            }
            Matcher number = NUMBER.matcher(text).region(pos, text.length());
            if (!number.lookingAt()) throw new IllegalArgumentException("JSON value expected at " + pos);
            pos = number.end();
            return new BigDecimal(number.group());
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                if (c < ' ') throw new IllegalArgumentException("control character in a string at " + pos);
                if (c != '\\') {
                    out.append(c);
                } else if (text.startsWith("u", pos) && pos + 5 <= text.length()) {
                    out.append((char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16));
                    pos += 5;
                } else if (pos < text.length() && "\"\\/bfnrt".indexOf(text.charAt(pos)) >= 0) {
                    out.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(text.charAt(pos++))));
                } else {
                    throw new IllegalArgumentException("bad escape at " + pos);
                }
            }
            expect('"');
            return out.toString();
        }
    }
}
