/*
 * Starts the application on a home directory holding one stored sample and follows it through the
 * database dialog to the main window. The sample is written before the start, so the list of
 * unfinished samples must load it from the database. The test then removes the counter tab with
 * its Exit button and reopens it through the Count menu.
 */
package cz.valvilio.prf.counter.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.valvilio.prf.counter.AppTestSupport;
import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.ui.tab.manualcounter.ManualCounterTab;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The start: database dialog, then the main window with the counter's init phase.
 */
class StartTest extends FxRobot {

    @Test
    void startOpensDatabaseThenMainWindowListingStoredSample() throws Exception {
        // No settings are given, so the database dialog shows its defaults.
        Path home = AppTestSupport.home();
        storeUnfinishedSample(home);

        Stage stage = AppTestSupport.start();
        TextField url = AppTestSupport.waitFor(this, "#urlInput");
        // The suggested URL points to a database named counter inside the home directory, the one
        // the sample was stored in.
        assertEquals("jdbc:h2:" + home.resolve("counter"), url.getText());
        assertEquals("sa", lookup("#usrInput").queryAs(TextField.class).getText());
        AppTestSupport.click(this, "OK");

        ListView<Sample> unfinished = AppTestSupport.waitFor(this, "#unfinishedSamples");
        // The list fills asynchronously after OK, so it is awaited for up to 20 seconds.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> unfinished.getItems().size() == 1);
        assertEquals("Lake", unfinished.getItems().get(0).getLocation().getName());
        assertEquals("Species counter", stage.getTitle());

        // the counter tab's Exit removes it, Count > Manual counter opens it again
        TabPane playground = lookup("#playground").query();
        clickOn("#btnExit");
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(playground.getTabs().isEmpty());
        clickOn("Count").clickOn("Manual counter");
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(playground.getTabs().get(0) instanceof ManualCounterTab);
    }

    private static void storeUnfinishedSample(Path home) throws Exception {
        Location lake = new Location();
        lake.setName("Lake");
        Sample sample = new Sample();
        sample.setLocation(lake);
        sample.setSampleType(Sample.TYPE_VERTICAL_HAUL);
        sample.setSampleDate(LocalDateTime.of(2023, 5, 1, 9, 0));
        sample.setProcessedDate(LocalDateTime.of(2023, 5, 2, 9, 0));
        // The sample gets a processed date and the manual counter's type; with these the test
        // expects it in the unfinished list.
        sample.setCounterType(ManualCounterTab.THIS_TYPE);
        AppTestSupport.store(home, lake, sample);
    }
}
