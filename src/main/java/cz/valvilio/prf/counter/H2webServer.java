package cz.valvilio.prf.counter;

import java.sql.SQLException;

import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one H2 web console server per JVM; it is created on the first getInstance call and
 * reused after that.
 */
public class H2webServer {

    private static H2webServer instance;

    private static final Logger LOGGER = LoggerFactory.getLogger(H2webServer.class);

    private final Server server;

    /**
     * Constructor creates the h2 web server.
     *
     * @throws ClassNotFoundException when h2 server class is not found
     * @throws SQLException           when a database errors occur
     */
    private H2webServer() throws ClassNotFoundException, SQLException {
        // Throws ClassNotFoundException when the H2 library is not on the classpath, before any
        // server is created.
        Class.forName("org.h2.tools.Server");
        // The server is only created here; openBrowser starts it when it is first needed.
        server = Server.createWebServer();
        LOGGER.info("The H2 web server has been started.");
    }

    /**
     * Creates the H2 database web server when needed.
     *
     * @throws ClassNotFoundException when h2 server class is not found
     * @throws SQLException           when a database errors occur
     */
    public static H2webServer getInstance() throws ClassNotFoundException, SQLException {
        if (instance == null) {
            instance = new H2webServer();
        }
        return instance;
    }

    public static void stopH2Server() {
        // Does nothing when getInstance was never called, so it is fine to call on every
        // application exit.
        if (instance != null) {
            instance.server.stop();
            LOGGER.info("The H2 web server was stopped.");
        }
    }

    public void openBrowser() throws Exception {
        // Starts the server only when it is not running, so repeated calls reuse the same server
        // and port.
        if (!server.isRunning(true)) {
            server.start();
        }
        Server.openBrowser(server.getURL());
    }

    public boolean isRunning() {
        // Returns false until getInstance has created the server.
        return instance != null && instance.server.isRunning(false);

    }
}
