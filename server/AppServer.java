// Replacement of the app's server, for this machine only (the real one can't be had). Run from the
// repository root: java server/AppServer.java [port]   (port 8765 by default, on 127.0.0.1)
//   GET  /config         the remote app config: server/config.json ("none" as an ad id turns it off)
//   GET  /<path>         files under server/www/ (the online template page, template pack zips)
//   POST /report         a crash report (form fields id, data): printed
//   POST /token          a push registration token (form field token): printed
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AppServer {

    /**
     * Relative to the working directory and read anew on each request, so the server finds the
     * config only when started from the repository root, and edits to the file apply without a
     * restart.
     */
    private static final Path CONFIG = Paths.get("server", "config.json");
    /**
     * Made absolute and normalized once, so the prefix check in the catch-all handler compares
     * normalized paths against one fixed root.
     */
    private static final Path WWW = Paths.get("server", "www").toAbsolutePath().normalize();

    public static void main(String[] args) throws IOException {
        // A port argument that is not a number makes parseInt throw NumberFormatException, and the
        // server does not start.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        server.createContext("/config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 200, "application/json", Files.readAllBytes(CONFIG));
            }
        });

        server.createContext("/report", new PrintingHandler("Crash report"));
        server.createContext("/token", new PrintingHandler("Push token"));

        // The server picks the longest matching context, so "/" gets every path that /config,
        // /report and /token do not claim.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The leading slash is stripped so that resolve treats the path as relative to
                // WWW: "/packs/a.zip" becomes WWW/packs/a.zip. normalize then folds any ".."
                // segments before the check below.
                Path file = WWW.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                // A path that normalizes to somewhere outside WWW, a directory and a missing file
                // all get the same 404.
                if (!file.startsWith(WWW) || !Files.isRegularFile(file)) {
                    respond(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                respond(exchange, 200, contentType(file), Files.readAllBytes(file));
            }
        });

        server.start();
        System.out.println("App server on http://127.0.0.1:" + port + "/ serving " + WWW);
    }

    /** Prints the form fields of a POST request and answers "OK". */
    private static class PrintingHandler implements HttpHandler {
        /**
         * Heading of each printed report, e.g. "Crash report received:".
         */
        private final String what;

        PrintingHandler(String what) {
            this.what = what;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // Any other method gets a 405, and its body is never read.
            if (!exchange.getRequestMethod().equals("POST")) {
                respond(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The whole body is read into memory as UTF-8 and parsed as URL-encoded form pairs.
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            StringBuilder printed = new StringBuilder(what).append(" received:");
            // Each pair is split at its first '=', and a pair with no '=' or an empty name (eq of
            // -1 or 0) is skipped. For example, "id=7&data=a%20b" prints "id: 7" and "data: a b".
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    printed.append(System.lineSeparator())
                           .append(URLDecoder.decode(pair.substring(0, eq), "UTF-8")).append(": ")
                           .append(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            System.out.println(printed);
            respond(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Chooses the type by file suffix alone; any suffix other than .html, .zip and .json is sent
     * as generic binary.
     */
    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    /**
     * Copies the stream in 8 KiB chunks until read stops returning data.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Logs each exchange, then sends headers carrying the exact body length. In this API a length
     * of 0 selects chunked encoding, which closing the stream ends.
     */
    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        // Closing the response body completes the exchange; until then the client keeps waiting.
        out.close();
    }
}
