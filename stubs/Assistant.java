/*
 * A plain stand-in for ZALVENO's assistant, sign-in and billing server, which can't be had here: not the real
 * service. It speaks the protocol that Desktop's api uses (POST <server>/<endpoint>, JSON in and out, a Bearer
 * token once signed in): code, verify, account, chat, settle and logout. Sign-in codes are printed on its
 * console, the chat reply is made from the message and the design it gets, and settle always answers unpaid.
 * Start it with `java stubs/Assistant.java 8765` and point the app at it with -Dzalveno.api=http://127.0.0.1:8765.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Assistant {
    /** The last code sent to each e-mail, and the e-mail that each token signs in. */
    public final Map<String, String> codes = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    public final HttpServer server;
    final SecureRandom random = new SecureRandom();

    /** Starts on the loopback address; port 0 takes a free one. */
    public Assistant(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Assistant assistant = new Assistant(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Assistant stand-in on http://127.0.0.1:" + assistant.server.getAddress().getPort());
    }

    /** An answer of 400 or more, sent as {error}. */
    static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            Object parsed = new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).read();
            Map<?, ?> body = parsed instanceof Map<?, ?> map ? map : Map.of();
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
            reply = answer(exchange.getRequestURI().getPath(), body, token);
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = "{\"error\":" + quote(refusal.getMessage()) + "}";
        } catch (RuntimeException e) {
            status = 400;
            reply = "{\"error\":\"طلب غير صالح.\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    String answer(String path, Map<?, ?> body, String token) throws Refusal {
        String email = String.valueOf(body.get("email")).trim().toLowerCase();
        switch (path) {
            case "/code" -> {
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "البريد الإلكتروني غير صالح.");
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(email, code);
                System.out.println("Sign-in code for " + email + ": " + code);
                return "{}";
            }
            case "/verify" -> {
                String code = codes.get(email);
                if (code == null || !code.equals(String.valueOf(body.get("code")).trim())) throw new Refusal(401, "الرمز غير صحيح.");
                codes.remove(email);
                byte[] secret = new byte[16];
                random.nextBytes(secret);
                String fresh = HexFormat.of().formatHex(secret);
                tokens.put(fresh, email);
                return "{\"token\":" + quote(fresh) + "}";
            }
            default -> { }
        }
        String account = tokens.get(token);
        if (account == null) throw new Refusal(401, "سجّل الدخول أولًا.");
        return switch (path) {
            case "/account" -> "{\"email\":" + quote(account) + "}";
            case "/chat" -> "{\"reply\":" + quote(chat(body.get("message"), body.get("design"))) + "}";
            case "/settle" -> throw new Refusal(402, "لم يتم الدفع: خدمة الدفع غير متاحة هنا.");
            case "/logout" -> {
                tokens.remove(token);
                yield "{}";
            }
            default -> throw new Refusal(404, "طلب غير معروف.");
        };
    }

    /** A reply made from the message and the design: what was asked, and what the design holds. */
    static String chat(Object message, Object design) throws Refusal {
        String text = message instanceof String value ? value.trim() : "";
        if (text.isEmpty()) throw new Refusal(400, "اكتب رسالتك أولًا.");
        if (!(design instanceof Map<?, ?> doc)) return "وصلتني رسالتك «" + text + "». افتح تصميمًا لأقترح عليك ما يناسبه.";
        List<?> layers = doc.get("layers") instanceof List<?> list ? list : List.of();
        long texts = layers.stream().filter(layer -> layer instanceof Map<?, ?> map && "text".equals(map.get("type"))).count();
        return "وصلتني رسالتك «" + text + "» عن تصميم «" + doc.get("title") + "» بمقاس "
            + number(doc.get("w")) + "×" + number(doc.get("h")) + ": فيه " + layers.size() + " عناصر، منها "
            + texts + " نصوص.";
    }

    static String number(Object value) { return value instanceof Double d ? String.valueOf(Math.round(d)) : String.valueOf(value); }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /** Reads JSON into maps, lists, strings, doubles, booleans and null. */
    static final class Json {
        final String text;
        int at;

        Json(String text) { this.text = text; }

        Object read() {
            space();
            if (at == text.length()) return null;
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new HashMap<>();
                if (!close('{', '}')) do { space(); String key = string(); space(); expect(':'); map.put(key, read()); space(); } while (next(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (!close('[', ']')) do { list.add(read()); space(); } while (next(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) if (text.startsWith(word, at)) {
                at += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
            int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
            return Double.valueOf(text.substring(start, at));
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"';) {
                if (c != '\\') { out.append(c); continue; }
                c = text.charAt(at++);
                if (c == 'u') { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; }
                else out.append(switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; });
            }
            return out.toString();
        }

        /** Steps over the opening bracket, and says whether the closing one follows at once. */
        boolean close(char open, char closing) { expect(open); space(); return at < text.length() && text.charAt(at) == closing; }
        boolean next(char c) { if (at < text.length() && text.charAt(at) == c) { at++; return true; } return false; }
        void expect(char c) { if (!next(c)) throw new IllegalArgumentException("expected " + c + " at " + at); }
        void space() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }
    }
}
