/*
 * Stand-in for the newsstand web service at mobile.newsstand.example, which can't be had here.
 * It listens on 127.0.0.1:80 and serves a folder of issues, each a file <idUscita>.pdf:
 * the list of issues, the bytes of one issue, and the record of each push registration.
 * Run on its own: java -cp target/classes newsstand.NewsstandServer <folder>
 */
package newsstand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class NewsstandServer {
    private final File folder;
    private final HttpServer server;
    private final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();

    public NewsstandServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/edicola/WSA_Edicola.asmx/_getUscite", this::uscite);
        server.createContext("/edicola/getContent.ashx", this::content);
        server.createContext("/edicola/WSA_Edicola.asmx/_pushNotification", this::pushNotification);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The form fields last posted for this device, or null. */
    public Map<String, String> recorded(String deviceuid) {
        return registrations.get(deviceuid);
    }

    public void stop() {
        server.stop(0);
    }

    private void uscite(HttpExchange exchange) throws IOException {
        File[] issues = folder.listFiles((dir, name) -> name.matches("\\d+\\.pdf"));
        if (issues == null) {
            issues = new File[0];
        }
        Arrays.sort(issues, Comparator.comparingLong(File::lastModified).reversed());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<uscite>\n");
        for (File issue : issues) {
            xml.append("  <uscita><idUscita>").append(issue.getName().replace(".pdf", ""))
               .append("</idUscita><timestamp>").append(issue.lastModified() / 1000)
               .append("</timestamp></uscita>\n");
        }
        send(exchange, 200, xml.append("</uscite>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void content(HttpExchange exchange) throws IOException {
        String id = form(exchange.getRequestURI().getRawQuery()).get("idUscita");
        File issue = new File(folder, id + ".pdf");
        if (id == null || !issue.isFile()) {
            send(exchange, 404, ("Uscita " + id + " non trovata\n").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, Files.readAllBytes(issue.toPath()));
        }
    }

    private void pushNotification(HttpExchange exchange) throws IOException {
        Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        registrations.put(String.valueOf(fields.get("deviceuid")), fields);
        send(exchange, 200, ("registrato " + fields + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new NewsstandServer(new File(args[0]));
        System.out.println("Edicola su 127.0.0.1:80 da " + args[0]);
    }
}
