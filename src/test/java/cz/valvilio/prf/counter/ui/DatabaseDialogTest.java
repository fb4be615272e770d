/*
 * Drives the start dialog through TestFX to check that an empty database URL is refused, and that
 * a database created from the browse list can be picked, stored and opened. A home folder with a
 * URL prefix is prepared before the application starts. Both tests share that one running
 * application, so they run in @Order, and the second test uses the dialog the first one leaves
 * open. The second test ends by reading the properties file in that home and checking the H2
 * database file on disk.
 */
package cz.valvilio.prf.counter.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.valvilio.prf.counter.AppTestSupport;
import cz.valvilio.prf.counter.ui.tab.settings.Database;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The start's database dialog: its refusal of an empty URL, then a database added to the list and
 * picked from it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DatabaseDialogTest extends FxRobot {

    /**
     * The folder returned by AppTestSupport.home; the second test reads it again to create the
     * data folder and to find .counter.properties.
     */
    private static Path home;

    @BeforeAll
    static void start() throws Exception {
        // a URL prefix set earlier in the settings tab
        home = AppTestSupport.home("database.urlPrefix", "jdbc:h2:");
        AppTestSupport.start();
    }

    @Test
    @Order(1)
    void emptyUrlKeepsDialogOpen() throws Exception {
        TextField url = AppTestSupport.waitFor(this, "#urlInput");
        // Clearing goes through interact so the field is changed on the FX thread.
        interact(url::clear);
        AppTestSupport.click(this, "OK");
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(url.getScene().getWindow().isShowing());
        assertTrue(url.getStyleClass().contains("badInput"));
        // No #playground means the main view was never opened.
        assertTrue(lookup("#playground").tryQuery().isEmpty());
    }

    @Test
    @Order(2)
    void databaseAddedToListAndPicked() throws Exception {
        Path folder = Files.createDirectories(home.resolve("data"));
        AppTestSupport.click(this, "#browseBtn");
        ListView<Database> list = AppTestSupport.waitFor(this, "#listView");
        AppTestSupport.click(this, "#btnNewEntity");
        // the new database dialog, in front of the list
        Node dialog = AppTestSupport.waitFor(this, "#nameInput", TextField.class).getScene().getRoot();
        WaitForAsyncUtils.waitForFxEvents();
        clickOn(from(dialog).lookup("#nameInput").queryAs(TextField.class)).write("plankton");
        clickOn(from(dialog).lookup("#usrInput").queryAs(TextField.class)).write("bio");
        // the password is left empty
        clickOn(from(dialog).lookup("#urlInput").queryAs(TextField.class)).write(folder.toString());
        clickOn(from(dialog).lookup("OK").queryButton());
        // The list gets the entry after OK; polling up to ten seconds for exactly one item avoids
        // reading the list too early.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> list.getItems().size() == 1);

        doubleClickOn("plankton", MouseButton.PRIMARY);
        WaitForAsyncUtils.waitForFxEvents();
        // The list entry keeps only the folder as its URL (database.1.url below), but the picked
        // URL is prefix, folder and name together: jdbc:h2: followed by <home>/data/plankton.
        assertEquals("jdbc:h2:" + folder.resolve("plankton"), lookup("#urlInput").queryAs(TextField.class).getText());
        assertEquals("bio", lookup("#usrInput").queryAs(TextField.class).getText());
        AppTestSupport.click(this, "OK");
        // Waiting for #playground proves that OK opened the main view.
        AppTestSupport.waitFor(this, "#playground");

        Properties stored = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve(".counter.properties"))) {
            stored.load(in);
        }
        assertEquals("plankton", stored.getProperty("database.1.name"));
        assertEquals("bio", stored.getProperty("database.1.username"));
        assertEquals(folder.toString(), stored.getProperty("database.1.url"));
        assertEquals("jdbc:h2:" + folder.resolve("plankton"), stored.getProperty("database.url"));
        assertEquals("bio", stored.getProperty("database.user"));
        assertEquals("jdbc:h2:", stored.getProperty("database.urlPrefix"));
        // H2 keeps a file database named plankton in plankton.mv.db, so this file shows the
        // connection was really made.
        assertTrue(Files.exists(folder.resolve("plankton.mv.db")));
    }
}
