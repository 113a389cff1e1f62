// Stand-in for the company's document server: the calls the remote makes under /ibase, served on 127.0.0.1
// from a data folder: "users" (one "USER PASSWORD" a line), "brands_index.json" and the documents as DOC_ID.DOC_TYPE.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class DocumentServer {
    private final File folder;
    private final HttpServer server;

    /** Serves the folder on 127.0.0.1 at the port (0: any free one) until {@link #stop()}. */
    public DocumentServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        String path = (uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri).replaceFirst("^//+", "/");
        Map<String, String> query = new HashMap<>();
        for (String pair : uri.contains("?") ? uri.substring(uri.indexOf('?') + 1).split("&") : new String[0]) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        switch (path) {
            case "/ibase/AuthenticateServlet":
                reply(exchange, 200, String.valueOf(known(query)).getBytes(StandardCharsets.UTF_8));
                break;
            case "/ibase/WebITMDocumentHandlerServlet":
                String id = query.getOrDefault("DOC_ID", ""), type = query.getOrDefault("DOC_TYPE", "");
                File[] named = folder.listFiles((dir, file) -> file.equalsIgnoreCase(id + "." + type));
                File doc = named != null && named.length > 0 ? named[0] : new File(folder, id + "." + type);
                if (!"GET_DOCUMENT".equals(query.get("ACTION")) || !known(query)) {
                    reply(exchange, 403, new byte[0]);
                } else if (!id.matches("[\\w-]+") || !type.matches("\\w+") || !doc.isFile()) {
                    reply(exchange, 404, new byte[0]);
                } else {
                    reply(exchange, 200, Files.readAllBytes(doc.toPath()));
                }
                break;
            case "/ibase/rest/user_pres/brands_index":
                reply(exchange, 200, Files.readAllBytes(new File(folder, "brands_index.json").toPath()));
                break;
            default:
                reply(exchange, 404, new byte[0]);
        }
    }

    private boolean known(Map<String, String> query) throws IOException {
        String user = query.get("USER") + " " + query.get("PASSWORD");
        for (String line : Files.readAllLines(new File(folder, "users").toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().equals(user)) {
                return true;
            }
        }
        return false;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
