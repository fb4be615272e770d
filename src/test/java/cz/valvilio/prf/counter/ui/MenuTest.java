/*
 * Drives the running application's menu bar through TestFX and checks both what the window shows
 * and what AppTestSupport.stored reads back from the home directory. One application is started
 * for the whole class, so every test sees the state the previous ones left. The tests carry no
 * order annotation, so the language test switches back to English before it ends, and the others
 * can keep finding items by their English labels. The helpers find the bar and the open context
 * menu by style class and click by visible text, waiting each time because menus open
 * asynchronously.
 */
package cz.valvilio.prf.counter.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.valvilio.prf.counter.AppTestSupport;
import cz.valvilio.prf.counter.H2webServer;
import cz.valvilio.prf.counter.JfxApp;
import cz.valvilio.prf.counter.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The Language, Options > Mute, Database and Help menus of the main window.
 */
class MenuTest extends FxRobot {

    /**
     * Home directory set up before the start and shared by all tests, which read the stored
     * settings from it.
     */
    private static Path home;

    @BeforeAll
    static void start() throws Exception {
        // Counter start-up is off so no counter tab opens, and mute is on so the Mute item starts
        // selected, which the mute test relies on.
        home = AppTestSupport.home("manualCounter.startUp", "false", "jukebox.mute", "true");
        AppTestSupport.start();
    }

    @AfterAll
    static void stopServer() {
        // The web console test leaves the H2 web server in whatever state its last click produced,
        // so it is stopped once all tests are done.
        H2webServer.stopH2Server();
    }

    @Test
    void languageSwitchesTextsAndIsStored() throws Exception {
        menu("Language", "Česky");
        WaitForAsyncUtils.waitForFxEvents();
        // Menus are counted from 1: the second is Options and the third Language, both now
        // labelled in Czech.
        assertEquals("Nastavení", menu(2).getText());
        assertEquals("Jazyk", menu(3).getText());
        assertEquals("cs", AppTestSupport.stored(home).getProperty("language"));
        assertEquals("CZ", AppTestSupport.stored(home).getProperty("country"));

        // The Language menu now carries its Czech label, so it is opened by that label; switching
        // back restores the English labels the other tests use.
        menu("Jazyk", "English");
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("Options", menu(2).getText());
        assertEquals("en", AppTestSupport.stored(home).getProperty("language"));
    }

    @Test
    void muteRestoredAtStartAndStored() throws Exception {
        // The second item of Options is the Mute check item.
        CheckMenuItem mute = (CheckMenuItem) menu(2).getItems().get(1);
        assertTrue(mute.isSelected());
        menu("Options", "Mute");
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(mute.isSelected());
        assertFalse(Settings.getSettings().isMute());
        assertEquals("false", AppTestSupport.stored(home).getProperty("jukebox.mute"));
    }

    @Test
    void webConsoleStartsOpensBrowserAndStops() throws Exception {
        Path seen = home.resolve("browser.txt");
        // H2 runs this instead of a browser, with %url replaced by the console's address
        System.setProperty("h2.browser", "sh,-c,echo \"$0\" > " + seen + ",%url");
        // First item of the Database menu, shown only while the console runs.
        MenuItem stop = menu(4).getItems().get(0);
        assertFalse(stop.isVisible());

        menu("Database", "Web console");
        // The server starts asynchronously, hence the wait of up to 20 seconds for the Stop item
        // to show.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, stop::isVisible);
        assertTrue(H2webServer.getInstance().isRunning());
        // The browser command runs in its own process, so the file may appear, and be filled, a
        // little after the server is up.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Files.exists(seen) && Files.size(seen) > 0);
        assertTrue(Files.readString(seen).startsWith("http://"));

        menu("Database", "Stop web console");
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(H2webServer.getInstance().isRunning());
        assertFalse(stop.isVisible());

        // a browser command that can't run brings the warning dialog
        System.setProperty("h2.browser", home.resolve("no-such-browser").toString());
        menu("Database", "Web console");
        // The dialog is awaited by the dialog pane style class, whatever its title.
        DialogPane dialog = AppTestSupport.waitFor(this, ".dialog-pane", DialogPane.class);
        assertEquals("The web console could not be opened.", dialog.getHeaderText());
        AppTestSupport.closeDialog(this, dialog);
    }

    @Test
    void aboutShowsVersionAndCreditsShowsFile() throws Exception {
        menu("Help", "About");
        Text version = AppTestSupport.waitFor(this, "#versionStrLabel", Text.class);
        // Compared with JfxApp.version rather than a literal, so the check holds for any build.
        assertEquals(JfxApp.version, version.getText());
        assertEquals("Species counter", lookup("#appNameLabel").queryAs(Text.class).getText());
        AppTestSupport.closeDialog(this, lookup(".dialog-pane").queryAs(DialogPane.class));

        menu("Help", "Credits");
        Text credits = AppTestSupport.waitFor(this, "#creditsView", Text.class);
        assertEquals("Sounds used in the program:", lookup("#headerView").queryAs(Text.class).getText());
        try (BufferedReader file = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/media_credits.txt"), StandardCharsets.UTF_8))) {
            // Only the first line of the resource is compared, as a prefix of the shown text.
            assertTrue(credits.getText().startsWith(file.readLine()));
        }
        AppTestSupport.closeDialog(this, lookup(".dialog-pane").queryAs(DialogPane.class));
    }

    /**
     * The n-th menu of the menu bar, counted from 1.
     */
    private Menu menu(int n) throws TimeoutException {
        // Waiting for the bar on every call lets tests use it right after the start or after a
        // language switch rebuilds the labels.
        return AppTestSupport.waitFor(this, ".menu-bar", MenuBar.class).getMenus().get(n - 1);
    }

    /**
     * Opens the menu labelled menu and clicks the item labelled item; the item is searched for
     * inside the context menu only, so a menu title with the same text is not clicked instead.
     */
    private void menu(String menu, String item) throws TimeoutException {
        AppTestSupport.click(this, menu);
        AppTestSupport.waitFor(this, ".context-menu");
        clickOn(lookup(".context-menu").lookup(item).<Node>query());
    }

}
