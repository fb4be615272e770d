/*
 * Test helpers that run the real program against its own home folder. home writes the settings
 * file, store seeds that folder's H2 database through JPA, start launches JfxApp, and the wait and
 * click methods drive its windows with TestFX. home must run first, since store needs its path and
 * the program finds its settings through user.home.
 */
package cz.valvilio.prf.counter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.stage.Stage;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program as a user does, in a home folder of its own, and waits for its screens.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Points user.home at a fresh folder whose settings name a database in it and no update server,
     * plus the given key/value pairs. Call before Settings is first used.
     */
    public static Path home(String... keyValues) throws IOException {
        Path home = Files.createTempDirectory("counter-home");
        // The property belongs to the whole JVM, so every later read of user.home in this run sees
        // the temporary folder.
        System.setProperty("user.home", home.toString());
        Properties settings = new Properties();
        settings.setProperty("database.url", "jdbc:h2:" + home.resolve("counter"));
        // The update setting points at this machine, so the program's update requests never leave
        // it.
        settings.setProperty("update.url", "http://localhost:1/");
        // keyValues must hold whole key/value pairs, and each pair may override a default set
        // above.
        for (int i = 0; i < keyValues.length; i += 2) {
            settings.setProperty(keyValues[i], keyValues[i + 1]);
        }
        try (OutputStream out = Files.newOutputStream(home.resolve(".counter.properties"))) {
            settings.store(out, null);
        }
        return home;
    }

    /**
     * Stores the entities, in their order, in the database of the home folder, as the program
     * would find them at its start.
     */
    public static void store(Path home, Object... entities) throws IOException {
        Properties props = new Properties();
        props.load(AppTestSupport.class.getResourceAsStream("/properties/database.properties"));
        // The URL is built from the same home path as in home, so the entities land in the
        // database the program will open.
        props.setProperty("javax.persistence.jdbc.url", "jdbc:h2:" + home.resolve("counter"));
        props.setProperty("javax.persistence.jdbc.user", "sa");
        props.setProperty("javax.persistence.jdbc.password", "");
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("persistenceUnit", props);
        EntityManager manager = factory.createEntityManager();
        // All entities share one transaction and are committed together.
        manager.getTransaction().begin();
        for (Object entity : entities) {
            manager.persist(entity);
        }
        manager.getTransaction().commit();
        manager.close();
        factory.close();
    }

    /**
     * The settings the program has stored in the home folder.
     */
    public static Properties stored(Path home) throws IOException {
        Properties stored = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve(".counter.properties"))) {
            stored.load(in);
        }
        return stored;
    }

    /**
     * Starts JfxApp on the primary stage without waiting, since its start shows modal dialogs.
     */
    public static Stage start() throws TimeoutException {
        Stage stage = FxToolkit.registerPrimaryStage();
        Platform.runLater(() -> {
            try {
                new JfxApp().start(stage);
            } catch (Exception e) {
                // The exception is thrown on the FX thread, not in the test that called start.
                throw new IllegalStateException(e);
            }
        });
        return stage;
    }

    /**
     * Waits until a node matching the query shows in any window.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T waitFor(FxRobot robot, String query) throws TimeoutException {
        // The cast is unchecked, so a caller that expects the wrong node type fails with
        // ClassCastException at its own assignment.
        return (T) waitFor(robot, query, Node.class);
    }

    /**
     * Waits until a node of the type matching the query shows in any window.
     */
    public static <T extends Node> T waitFor(FxRobot robot, String query, Class<T> type) throws TimeoutException {
        // Polls for up to thirty seconds, then queries again, so the node returned is the first
        // match at that moment.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS,
                () -> robot.lookup(query).match(type::isInstance).tryQuery().isPresent());
        return robot.lookup(query).match(type::isInstance).queryAs(type);
    }

    /**
     * Clicks the node matching the query once it shows in a window.
     */
    public static void click(FxRobot robot, String query) throws TimeoutException {
        // Waits until a match is visible in a showing window, then lets pending FX events run so
        // that layout settles before the robot moves the mouse.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> robot.lookup(query).match(Node::isVisible)
                .match(n -> n.getScene() != null && n.getScene().getWindow() != null
                        && n.getScene().getWindow().isShowing()).tryQuery().isPresent());
        WaitForAsyncUtils.waitForFxEvents();
        robot.clickOn(query);
    }

    /**
     * Closes the dialog with its first button and waits until no dialog is left.
     */
    public static void closeDialog(FxRobot robot, Node pane) throws TimeoutException {
        WaitForAsyncUtils.waitForFxEvents();
        // Clicks the first .button in the pane, whichever button that is in the dialog's button
        // order.
        robot.clickOn(robot.from(pane).lookup(".button").<Node>query());
        // Succeeds only when no .dialog-pane is left anywhere, so any other open dialog makes this
        // time out after ten seconds.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane").tryQuery().isEmpty());
    }

    /**
     * Closes the start's database dialog with OK, as it comes.
     */
    public static void confirmDatabase(FxRobot robot) throws TimeoutException {
        // Waiting for the URL input first makes sure the OK clicked belongs to the database
        // dialog.
        waitFor(robot, "#urlInput");
        click(robot, "OK");
    }
}
