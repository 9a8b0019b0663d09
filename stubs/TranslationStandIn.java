/*
 * Stand-in for the two online translation services, which these machines cannot reach. It is an
 * HTTP server on 127.0.0.1 that MicroEmulator uses as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so the URLs in the MIDlet stay as they are. It cannot translate: it
 * answers with the text it was sent, the language pair in front, as in "[en>vi] Hello world".
 * Start: java stubs/TranslationStandIn.java [PORT]   (8089 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TranslationStandIn {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TranslationStandIn::answer);
        server.start();
        System.out.println("translation stand-in on 127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String body;
        int status = 200;
        if (path.endsWith("/ajax/services/language/translate") && query.containsKey("q")) {
            String[] pair = query.getOrDefault("langpair", "|").split("\\|", -1);
            body = "{\"responseData\": {\"translatedText\":\"[" + pair[0] + ">" + pair[1] + "] " + query.get("q")
                    + "\"}, \"responseDetails\": null, \"responseStatus\": 200}";
        } else if (path.endsWith("/V2/Http.svc/Translate") && query.containsKey("text")) {
            body = "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">[" + query.get("from") + ">"
                    + query.get("to") + "] " + query.get("text") + "</string>";
        } else {
            status = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
