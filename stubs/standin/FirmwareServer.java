/*
 * Replacement for the firmware update server at firmware.example, which cannot be reached here:
 * a small HTTP server on loopback that serves the Intel HEX files of a folder, each named
 * <version>.hex. GET /fan/update.ashx?version=V answers the newest version when it is newer than
 * V, compared as dotted numbers, and an empty body otherwise; with &download=true it answers the
 * lines of that firmware separated by \r\n. start() sets the JVM's http.proxyHost and
 * http.proxyPort to it, so that the app's firmware.example address reaches this server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FirmwareServer {

    private final File folder;
    private final HttpServer server;

    public FirmwareServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fan/update.ashx", this::answer);
    }

    public void start() {
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        String newest = query.get("version");
        for (String name : folder.list()) {
            if (name.endsWith(".hex") && compareVersions(name.substring(0, name.length() - 4), newest) > 0) {
                newest = name.substring(0, name.length() - 4);
            }
        }
        String body = "";
        if (!newest.equals(query.get("version"))) {
            body = "true".equals(query.get("download"))
                    ? String.join("\r\n", Files.readAllLines(new File(folder, newest + ".hex").toPath()))
                    : newest;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int difference = (i < partsA.length ? Integer.parseInt(partsA[i]) : 0)
                    - (i < partsB.length ? Integer.parseInt(partsB[i]) : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }
}
