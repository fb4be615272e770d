/*
 * Walks the settings tab through Apply, OK and Cancel. The tests run in the order of their Order
 * annotations, and each starts from the state the previous one left: the separator emptied in the
 * second test is overwritten in the third, and the filter change left pending in the fourth is
 * dropped by Cancel in the fifth. The application starts once with manual counter start-up off, so
 * the playground begins empty and the settings tab becomes its first tab. Checks go both to
 * Settings.getSettings() and to the stored properties read from the home directory.
 */
package cz.valvilio.prf.counter.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.valvilio.prf.counter.AppTestSupport;
import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.ui.tab.settings.SettingsTab;

import java.nio.file.Path;
import java.util.concurrent.TimeoutException;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Options > Options: the settings tab's Apply, OK and Cancel, and the start without the counter.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsTabTest extends FxRobot {

    private static Path home;

    @BeforeAll
    static void start() throws Exception {
        home = AppTestSupport.home("manualCounter.startUp", "false");
        AppTestSupport.start();
    }

    @Test
    @Order(1)
    void startUpOffOpensNoCounter() throws Exception {
        TabPane playground = AppTestSupport.waitFor(this, "#playground");
        WaitForAsyncUtils.waitForFxEvents();
        // With start-up off nothing is added to the playground and no node with the id urlInput
        // exists.
        assertTrue(playground.getTabs().isEmpty());
        assertTrue(lookup("#urlInput").tryQuery().isEmpty());
    }

    @Test
    @Order(2)
    void applyStoresChangedGeneralFormAndRefusesInvalidOne() throws Exception {
        openSettings();
        TextField csv = AppTestSupport.waitFor(this, "#csvSeparatorInput");
        Button apply = lookup("#applyBtn").queryButton();
        // Apply stays disabled until a form differs from what is stored.
        assertTrue(apply.isDisabled());

        // Text is set through interact so the change runs on the JavaFX thread.
        interact(() -> csv.setText(","));
        clickOn("#filterOnStartInput");
        assertFalse(apply.isDisabled());
        // A pending change also marks the settings tab with the changed style class.
        assertTrue(settingsTab().getStyleClass().contains("changed"));
        clickOn(apply);
        // Applying confirms with a dialog, which must be closed before the next clicks reach the
        // tab.
        AppTestSupport.closeDialog(this, AppTestSupport.waitFor(this, ".dialog-pane"));
        assertTrue(apply.isDisabled());
        assertFalse(settingsTab().getStyleClass().contains("changed"));
        assertEquals(",", Settings.getSettings().getCsvColumnSeparator());
        assertTrue(Settings.getSettings().isDataFilterOnStart());
        assertEquals(",", AppTestSupport.stored(home).getProperty("export.cvsColumnSeparator"));
        assertEquals("true", AppTestSupport.stored(home).getProperty("data.sample.list.filterOnStart"));

        // an empty separator is refused: nothing stored, no dialog, the form stays changed
        interact(() -> csv.setText(""));
        clickOn(apply);
        WaitForAsyncUtils.waitForFxEvents();
        // A refused Apply opens no dialog, so the absence of a dialog pane is checked once the FX
        // events have settled.
        assertTrue(lookup(".dialog-pane").tryQuery().isEmpty());
        assertFalse(apply.isDisabled());
        assertEquals(",", Settings.getSettings().getCsvColumnSeparator());
        assertEquals(",", AppTestSupport.stored(home).getProperty("export.cvsColumnSeparator"));
    }

    @Test
    @Order(3)
    void okStoresBothForms() throws Exception {
        // The field still holds the empty text refused in the previous test; a valid value
        // replaces it so OK can store the general form.
        interact(() -> lookup("#csvSeparatorInput").queryAs(TextField.class).setText("|"));
        clickOn("Manual counter");
        // The Manual counter form is shown when its tab is clicked, hence the wait for its check
        // box; the click turns start-up from false to true.
        clickOn(AppTestSupport.<Node>waitFor(this, "#startUpInput"));
        clickOn("#okBtn");
        AppTestSupport.closeDialog(this, AppTestSupport.waitFor(this, ".dialog-pane"));
        assertEquals("|", AppTestSupport.stored(home).getProperty("export.cvsColumnSeparator"));
        assertEquals("true", AppTestSupport.stored(home).getProperty("manualCounter.startUp"));
        assertTrue(Settings.getSettings().isManualCounterStartUp());
    }

    @Test
    @Order(4)
    void applyFollowsSelectedFormAndOkWaitsForTheOther() throws Exception {
        Button apply = lookup("#applyBtn").queryButton();
        Button ok = lookup("#okBtn").queryButton();
        clickOn("General");
        // The filter goes from the stored true to false and, two lines on, start-up from true back
        // to false, so both forms now hold a change.
        clickOn("#filterOnStartInput");
        clickOn("Manual counter");
        clickOn(AppTestSupport.<Node>waitFor(this, "#startUpInput"));
        // Switching away and back checks that Apply follows the form shown when it is clicked.
        clickOn("General");
        clickOn("Manual counter");
        assertFalse(apply.isDisabled());

        // Apply stores only the Manual counter form.
        clickOn(apply);
        AppTestSupport.closeDialog(this, AppTestSupport.waitFor(this, ".dialog-pane"));
        assertEquals("false", AppTestSupport.stored(home).getProperty("manualCounter.startUp"));
        assertTrue(apply.isDisabled());
        // the general form still holds its change
        assertFalse(ok.isDisabled());
        clickOn("General");
        assertFalse(apply.isDisabled());
    }

    @Test
    @Order(5)
    void cancelDropsTabAndEdits() throws Exception {
        // This click turns the filter back to true on a form that still holds the unsaved change
        // from the previous test.
        clickOn("General");
        clickOn("#filterOnStartInput");
        clickOn("#cancelBtn");
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(lookup("#playground").queryAs(TabPane.class).getTabs().isEmpty());
        // The stored value is still the true written by the second test's Apply.
        assertEquals("true", AppTestSupport.stored(home).getProperty("data.sample.list.filterOnStart"));

        openSettings();
        // The reopened tab reads the stored value, not the dropped edits.
        assertTrue(AppTestSupport.waitFor(this, "#filterOnStartInput", CheckBox.class).isSelected());
    }

    private void openSettings() throws TimeoutException {
        clickOn("Options");
        AppTestSupport.waitFor(this, ".context-menu");
        // The lookup is limited to the context menu because Options is also the menu's own label.
        clickOn(lookup(".context-menu").lookup("Options").<Node>query());
    }

    private SettingsTab settingsTab() {
        // Holds only while the settings tab is the first tab, which the empty playground at start
        // ensures.
        return (SettingsTab) lookup("#playground").queryAs(TabPane.class).getTabs().get(0);
    }
}
