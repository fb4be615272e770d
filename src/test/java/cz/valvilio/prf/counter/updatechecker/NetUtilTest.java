/*
 * Tests NetUtil's version check and download against an HTTP server on a free local port. serve()
 * publishes the version and writes the server's address into update.url through Settings. Each
 * test starts its own server, and stop() closes it after each test.
 */
package cz.valvilio.prf.counter.updatechecker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import cz.valvilio.prf.counter.Settings;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The update check against a local server that publishes a version.
 */
class NetUtilTest {

    /**
     * Null while no server runs, so stop() skips it.
     */
    private HttpServer server;

    /** Starts a server publishing the version and its file, and points update.url at it. */
    private void serve(String version, byte[] file) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The published version ends with a newline, and checkLatestAsync is expected to
            // return it without one.
            byte[] body = path.equals("/latest.txt") ? (version + "\n").getBytes(StandardCharsets.UTF_8)
                    : path.equals("/counter-" + version + ".jar") ? file : null;
            // A length of -1 sends no body, so unpublished paths give an empty 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        Settings.getSettings().setProperty("update.url", "http://localhost:" + server.getAddress().getPort() + "/");
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    void newerVersionIsFoundAndDownloaded() throws Exception {
        byte[] file = "new version".getBytes(StandardCharsets.UTF_8);
        serve("1.10.0", file);

        assertTrue(NetUtil.hasInternetAsync().get());
        assertEquals(Optional.of("1.10.0"), NetUtil.checkLatestAsync().get());
        // Parts compare as numbers: 10 beats 9 in the second part, where a text comparison would
        // rank 1.9.9 higher.
        assertTrue(NetUtil.isNewer("1.10.0", "1.9.9"));
        assertTrue(NetUtil.downloadNewer("1.10.0").get());

        Path written = Paths.get(NetUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent().resolve("counter-1.10.0.jar");
        assertArrayEquals(file, Files.readAllBytes(written));
        Files.delete(written);
        // a version the server does not publish is no download
        assertFalse(NetUtil.downloadNewer("9.9.9").get());
    }

    @Test
    void equalVersionIsNotNewer() throws Exception {
        serve("1.1.9", new byte[0]);
        String latest = NetUtil.checkLatestAsync().get().orElseThrow();
        assertFalse(NetUtil.isNewer(latest, "1.1.9"));
        // A missing third part counts as no higher than 0, and 1.9.9 is older than 1.10.0.
        assertFalse(NetUtil.isNewer("1.1", "1.1.0"));
        assertFalse(NetUtil.isNewer("1.9.9", "1.10.0"));
    }

    @Test
    void unreachableServerIsNoInternet() throws Exception {
        serve("1.2.0", new byte[0]);
        server.stop(0);
        // Cleared so stop() does not stop the server a second time.
        server = null;
        // With the configured server gone, the check is expected to report no internet.
        assertFalse(NetUtil.hasInternetAsync().get());
    }
}
