package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the firmware server (FirmwareManager's base URL, set by -Dquicksetup.firmware.url),
 * on loopback only. It serves a folder over HTTP: GET &lt;path&gt; answers 200 with the file's bytes
 * (index.json = [{"name": device type, "id": id}], &lt;id&gt;/index.json = the firmware list, and the
 * firmware files the list names), 404 with an error page when there is no such file, and 304 Not
 * Modified when the file is not newer than the request's If-Modified-Since.
 */
public class FirmwareServerStandIn implements Closeable {

    /** Each request answered, in order: "&lt;path&gt; &lt;status&gt;". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** How long each answer waits, as a slow link would. */
    public volatile int delayMs;
    private final File folder;
    private final HttpServer server;

    public FirmwareServerStandIn(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
        server.createContext("/", this::serve);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (HttpExchange e = exchange) {
            Thread.sleep(delayMs);
            String path = e.getRequestURI().getPath();
            File file = new File(folder, path);
            String since = e.getRequestHeaders().getFirst("If-Modified-Since");
            int status = !file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath()) ? 404
                    : since != null && file.lastModified() / 1000
                    <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() ? 304 : 200;
            requests.add(path + " " + status);
            if (status == 304) {
                e.sendResponseHeaders(status, -1);
                return;
            }
            byte[] bytes = status == 200 ? Files.readAllBytes(file.toPath())
                    : "<html><body><h1>404 Not Found</h1></body></html>".getBytes(StandardCharsets.US_ASCII);
            e.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = e.getResponseBody()) {
                out.write(bytes);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Serves a folder: [folder [port]], defaults the working folder and 8080. */
    public static void main(String[] args) throws Exception {
        FirmwareServerStandIn server = new FirmwareServerStandIn(new File(args.length > 0 ? args[0] : "."),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Firmware server stand-in on http://127.0.0.1:" + server.getPort());
    }
}
