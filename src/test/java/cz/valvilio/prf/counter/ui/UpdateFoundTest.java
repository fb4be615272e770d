/*
 * Runs the whole update path at start against an in-process HTTP server. The application reads the
 * latest version, downloads its file next to its own classes and shows the restart notice; after
 * OK it still goes on to the database dialog. The server and the downloaded file are removed in
 * finally, so a failing run leaves neither behind.
 */
package cz.valvilio.prf.counter.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import cz.valvilio.prf.counter.AppTestSupport;
import cz.valvilio.prf.counter.updatechecker.NetUtil;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

/**
 * The start finds a newer version on the update server, downloads it and asks for a restart.
 */
class UpdateFoundTest extends FxRobot {

    @Test
    void newerVersionIsDownloadedThenRestartDialogThenDatabaseDialog() throws Exception {
        byte[] file = "version 1.2.0".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back for update.url.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any other path gets an empty body, still with status 200.
            byte[] body = path.equals("/latest.txt") ? "1.2.0".getBytes(StandardCharsets.UTF_8)
                    : path.equals("/counter-1.2.0.jar") ? file : new byte[0];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The download is written beside the location NetUtil's classes were loaded from.
        Path downloaded = Paths.get(NetUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent().resolve("counter-1.2.0.jar");
        try {
            AppTestSupport.home("update.url", "http://localhost:" + server.getAddress().getPort());
            AppTestSupport.start();

            AppTestSupport.waitFor(this, "A new version was downloaded.");
            assertEquals("version 1.2.0", Files.readString(downloaded));
            AppTestSupport.click(this, "OK");
            // Closing the notice does not end the start: the database dialog still follows.
            AppTestSupport.waitFor(this, "#urlInput");
        } finally {
            server.stop(0);
            Files.deleteIfExists(downloaded);
        }
    }
}
