package za.ac.sydario.ctext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import com.sun.net.httpserver.HttpServer;

import za.ac.sydario.ctext.runcoretech.Run;
import za.ac.sydario.ctext.utils.Utils;

/**
 * Shared by the tests: serves stubs/resource-server on the address that the build gives in
 * CTEXT_CORE_RESOURCE_SERVER, empties the models folder, and runs the command-line program.
 */
public final class TestSupport {

    /** Paths of the resource server whose answer a test replaces. */
    public static final Map<String, byte[]> OVERRIDES = new HashMap<>();

    /**
     * Started once and shared by every test class in the JVM; it is never stopped.
     */
    private static HttpServer server;

    private TestSupport() {
    }

    public static synchronized void startResourceServer() throws IOException {
        // Each test class calls this before its tests, so a second call must not bind the port
        // again.
        if (server != null)
            return;
        URI base = URI.create(Utils.RESOURCE_SERVER_URL);
        // Listens on loopback at the port of the configured resource server URL, so the program
        // fetches its models from here.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        Path root = Paths.get("stubs", "resource-server");
        server.createContext("/", exchange -> {
            // Drops the leading slash so the path resolves inside the stubs folder.
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] body = OVERRIDES.get(path);
            Path file = root.resolve(path).normalize();
            // An override wins over a file. After normalising, a path that climbs out with ".."
            // fails startsWith and gets a 404.
            if (body == null && file.startsWith(root) && Files.isRegularFile(file))
                body = Files.readAllBytes(file);
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Deletes every model, so the next run fetches what it needs. */
    public static void clearModels() throws IOException {
        // This also removes installed_versions.json, so a test starts with nothing installed.
        FileUtils.deleteDirectory(new File(Utils.getResourcePath()));
        // A replaced answer must not leak into the next test.
        OVERRIDES.clear();
    }

    /** Runs the command-line program and returns what it wrote to stderr. */
    public static String run(String... args) {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            Run.main(args);
        } finally {
            // Restored in finally so a throwing run does not leave stderr captured.
            System.setErr(err);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    public static String read(File f) throws IOException {
        return Files.readString(f.toPath(), StandardCharsets.UTF_8);
    }

    public static File write(File f, String text) throws IOException {
        Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
        return f;
    }
}
