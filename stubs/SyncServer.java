// Stand-in for the sync server (sync.example:8089), which can't be had here: it takes the records that
// BackgroundTask.run pushes and stores them. Run: java stubs/SyncServer.java PORT DIR
// It listens on 127.0.0.1:PORT; the app reaches it through the JVM's proxy setting, so the request line
// carries the code's full URL. Each record's image goes to DIR/record-N.jpg, its fields to a line of
// DIR/records.txt, and the answer is that line.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncServer {
    private static final String[] FIELDS = {"pid", "ptnameId", "geoLon", "geoLat", "timestamp"};
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        Path dir = Files.createDirectories(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!"POST".equals(exchange.getRequestMethod()) || !uri.getPath().endsWith("/bradarixApi.do")
                    || !"doPushdata".equals(uri.getQuery()) || type == null || !type.contains("boundary=")) {
                answer(exchange, 404, "no such call\n");
                return;
            }
            Map<String, byte[]> parts = parts(exchange.getRequestBody().readAllBytes(),
                    type.substring(type.indexOf("boundary=") + 9));
            StringBuilder record = new StringBuilder();
            for (String field : FIELDS) {
                if (!parts.containsKey(field)) {
                    answer(exchange, 400, "missing " + field + "\n");
                    return;
                }
                record.append(field).append('=').append(new String(parts.get(field), StandardCharsets.UTF_8)).append('\t');
            }
            if (!parts.containsKey("imageFile")) {
                answer(exchange, 400, "missing imageFile\n");
                return;
            }
            Path records = dir.resolve("records.txt");
            long number = Files.exists(records) ? Files.readAllLines(records).size() + 1 : 1;
            String image = "record-" + number + ".jpg";
            Files.write(dir.resolve(image), parts.get("imageFile"));
            record.append("imageFile=").append(image).append('\n');
            Files.write(records, record.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer(exchange, 200, record.toString());
        });
        server.start();
        System.out.println("sync server stand-in on 127.0.0.1:" + args[0] + ", storing in " + dir);
    }

    // the parts of a multipart/form-data body by their names
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            Matcher name = NAME.matcher(part.substring(0, headersEnd));
            if (name.find()) {
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
