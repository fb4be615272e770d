/*
 * Runs the manual counter through TestFX against a database seeded before the application starts.
 * The seed holds one location, two species and three samples: a vertical haul and a discrete
 * volume sample that get finished, and an unfinished sample that is continued. The ordered tests
 * share that database and the running window, and several start where the previous one stopped:
 * test 7 works in the setting form that test 6 leaves open, and test 13 works in the counting
 * phase of sample 5. Alert ids 1 to 3 are the seeded samples and 4 and 5 are new ones. Results are
 * checked in the count grid, in the overview table, and by reading samples back through
 * JpaFactory's sample DAO.
 */
package cz.valvilio.prf.counter.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.valvilio.prf.counter.AppTestSupport;
import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.dao.impl.JpaFactory;
import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.entity.SpeciesInSample;
import cz.valvilio.prf.counter.ui.tab.manualcounter.ManualCounterTab;
import cz.valvilio.prf.counter.ui.tab.manualcounter.entity.ManualCounterData;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SampleWrapper;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SpeciesInSampleWrapper;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The manual counter wizard run as a user runs it: setting, counting, overview, continue and fork.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManualCounterTest extends FxRobot {

    /**
     * Kept as fields so later tests can pick the same species and compare their ids after storing
     * has assigned them.
     */
    private static Species daphnia;
    private static Species bosmina;

    @BeforeAll
    static void start() throws Exception {
        Path home = AppTestSupport.home();
        Location lake = new Location();
        lake.setName("Lake");
        daphnia = new Species("Daphnia", "pulex");
        bosmina = new Species("Bosmina", "longirostris");
        // vertical haul: conc. 10, chamber 1, surface 20, length 5, 2 hauls
        Sample vertical = sample(lake, Sample.TYPE_VERTICAL_HAUL, 1);
        vertical.setSurfaceArea(20);
        vertical.setLength(5);
        vertical.setHaulNumber(2);
        entry(vertical, daphnia, "A", 2, 1);
        entry(vertical, bosmina, "B", 1);
        // discrete volume: conc. 10, chamber 2, sample volume 5, surface 10, 1 haul
        Sample discrete = sample(lake, Sample.TYPE_DISCRETE_VOLUME, 2);
        discrete.setSampleVolume(5);
        discrete.setSurfaceArea(10);
        discrete.setHaulNumber(1);
        entry(discrete, daphnia, "A", 4);
        Sample unfinished = sample(lake, Sample.TYPE_VERTICAL_HAUL, 3);
        entry(unfinished, daphnia, "A", 2, 1);
        entry(unfinished, bosmina, "B", 1);
        // Everything is stored before start so the counter lists it. The unfinished sample is
        // dated the 3rd and is the one continued in test 2.
        AppTestSupport.store(home, lake, daphnia, bosmina, vertical, discrete, unfinished);

        AppTestSupport.start();
    }

    @Test
    @Order(1)
    void overviewFiguresForEachSampleType() throws Exception {
        // Confirms the start dialog; only this first test does so, and the later tests reuse the
        // open main view.
        AppTestSupport.confirmDatabase(this);
        continueSample("2023-05-01");
        clickOn("#btnNext");
        // The shares match counts per chamber, not raw counts. Daphnia has 3 over 2 chambers,
        // which gives 1.5, and Bosmina has 1 over 1, which gives 1. Then 1.5 / 2.5 is 60% and 1 /
        // 2.5 is 40%.
        assertEquals(Map.of("Daphnia pulex", List.of("60.00", "30.00", "0.38", "0.03"),
                "Bosmina longirostris", List.of("40.00", "20.00", "0.25", "0.02")), overview());
        clickOn("#finishBtn");
        closeAlert("The sample was stored with id 1");

        continueSample("2023-05-02");
        clickOn("#btnNext");
        assertEquals(Map.of("Daphnia pulex", List.of("100.00", "4.00", "2.00", "0.00")), overview());
        // editing the sample form recomputes the table: twice the sample volume halves ind/m3
        TextField volume = lookup("#volumeInput").query();
        interact(() -> volume.setText("10"));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(List.of("100.00", "2.00", "2.00", "0.00"), overview().get("Daphnia pulex"));
        clickOn("#finishBtn");
        closeAlert("The sample was stored with id 2");
        // Read back from the database, not from the screen.
        assertTrue(stored(2).isFinished());
    }

    @Test
    @Order(2)
    void continuedSampleKeepsCountsAndShortcutsAndStoresNewCounts() throws Exception {
        continueSample("2023-05-03");
        // A row reads: shortcut, species, total count, count of the last chamber, chambers,
        // actions button. Daphnia's seeded checkpoints 2 and 1 give 3, 1 and 2.
        assertEquals(List.of("A", "Daphnia pulex", "3", "1", "2", "Actions"), row("Daphnia pulex"));
        assertEquals(List.of("B", "Bosmina longirostris", "1", "1", "1", "Actions"), row("Bosmina longirostris"));

        // The two clicks around the key presses add a single chamber. Daphnia goes from [2, 1] to
        // [2, 1, 2], so total 5, last 2, chambers 3. The B press adds 1 to Bosmina.
        clickOn("#btnNextChamber");
        type(KeyCode.A, KeyCode.A, KeyCode.B);
        clickOn("#btnNextChamber");
        assertEquals(List.of("A", "Daphnia pulex", "5", "2", "3", "Actions"), row("Daphnia pulex"));
        clickOn("#btnStoreProgress");
        closeAlert("The sample was stored with id 3");

        Sample sample = stored(3);
        assertFalse(sample.isFinished());
        // The sample's chambers are the most that any species has, here Daphnia's 3.
        assertEquals(3, sample.getChambers());
        SpeciesInSample d = entries(sample).get("Daphnia pulex");
        assertEquals(5, d.getCount());
        assertEquals(3, d.getChambers());
        ManualCounterData data = (ManualCounterData) d.getAppData();
        assertArrayEquals(new Integer[]{2, 1, 2}, data.getCheckpoints());
        assertEquals("A", data.getShortCut());
        // The sound seeded for shortcut A must survive the continue and the store.
        assertEquals(Jukebox.BEEP_00, data.getSound());
        assertEquals(2, entries(sample).get("Bosmina longirostris").getCount());
    }

    @Test
    @Order(3)
    void hiddenSpeciesLeavesTheOthersShownAndRemovedSpeciesIsNotReadBack() throws Exception {
        // still counting sample 3: hiding the first species keeps the second one in the grid
        clickOn(row("Daphnia pulex", Button.class).get(0)).clickOn("Hide");
        assertTrue(lookup("Daphnia pulex").tryQuery().isEmpty());
        assertEquals(List.of("B", "Bosmina longirostris", "2", "1", "2", "Actions"), row("Bosmina longirostris"));
        assertEquals("Show hidden species (1)", lookup("#hiddenSpeciesBtn").queryButton().getText());

        // Bosmina is removed while Daphnia is only hidden, so after the store only the hidden
        // species is read back.
        clickOn(row("Bosmina longirostris", Button.class).get(0)).clickOn("Remove");
        closeAlert("Remove this species from the sample?");
        clickOn("#btnStoreProgress");
        closeAlert("The sample was stored with id 3");
        assertEquals(List.of("Daphnia pulex"), List.copyOf(entries(stored(3)).keySet()));
    }

    @Test
    @Order(4)
    void leavingTheTabPausesCountingAfterGarbageCollection() throws Exception {
        // Showing the hidden species again and starting a new chamber leaves counting running, so
        // pause starts unselected.
        clickOn("#hiddenSpeciesBtn").clickOn("#btnNextChamber");
        ToggleButton pause = lookup("#btnPause").query();
        assertFalse(pause.isSelected());
        // The collection runs before the tab change, so the pause checked below must still happen
        // once unreferenced objects are gone.
        System.gc();
        // the user turns to another tab (a plain one here, the data tabs are other views)
        TabPane playground = lookup("#playground").query();
        Tab other = new Tab("other");
        interact(() -> playground.getTabs().add(other));
        clickOn("other");
        // Selecting another tab must have switched the pause toggle on.
        assertTrue(pause.isSelected());
        interact(() -> playground.getTabs().remove(other));
        // While paused the A press is not counted, so Daphnia's current chamber stays at 0.
        type(KeyCode.A);
        assertEquals("0", row("Daphnia pulex").get(3));
        clickOn("#btnNextChamber");
        exitCounter();
    }

    @Test
    @Order(5)
    void forkCopiesSettingsAndSpeciesWithoutCounts() throws Exception {
        openCounter();
        // Finished switches the list to finished samples, where the sample of the 1st is forked.
        clickOn("Finished");
        clickOn(sampleCell("2023-05-01")).clickOn("#btnFork");
        assertEquals("20", lookup("#surfaceAreaInput").queryAs(TextField.class).getText());
        assertTrue(lookup("#verticalHaulRadio").queryAs(RadioButton.class).isSelected());
        // Lines come back in the seeded order: Daphnia with A, then Bosmina with B.
        assertEquals(List.of("A", "B"), settingLines().stream().map(l -> l.keys.getText()).collect(Collectors.toList()));
        assertEquals(List.of(daphnia.getId(), bosmina.getId()),
                settingLines().stream().map(l -> l.species.getValue().getId()).collect(Collectors.toList()));

        clickOn("#nextBtn");
        // The fork keeps species and shortcuts but starts every count and chamber at zero.
        assertEquals(List.of("A", "Daphnia pulex", "0", "0", "0", "Actions"), row("Daphnia pulex"));
        assertEquals(List.of("B", "Bosmina longirostris", "0", "0", "0", "Actions"), row("Bosmina longirostris"));
        exitCounter();
    }

    @Test
    @Order(6)
    void nextRefusesInvalidFormLineWithoutSpeciesAndLineWithoutShortcut() throws Exception {
        openCounter();
        // A new sample opens the setting form with one empty line.
        clickOn("#btnNew");
        clickOn("#nextBtn");
        // The checks come in this order: form first, then species, then shortcuts. Each alert is
        // passed by fixing only its own cause.
        closeAlert("The sample form is not filled in correctly.");
        fillForm();
        clickOn("#nextBtn");
        closeAlert("Every line needs a species.");
        pickSpecies(settingLines().get(0), daphnia);
        clickOn("#nextBtn");
        closeAlert("Every line needs a shortcut.");
        // Still in the setting phase; test 7 carries on in this same form.
        assertTrue(lookup("#nextBtn").tryQuery().isPresent());
    }

    @Test
    @Order(7)
    void shortcutOfAnotherLineIsRefused() throws Exception {
        pickKey(settingLines().get(0), KeyCode.A);
        clickOn("#btnAdd");
        pickKey(settingLines().get(1), KeyCode.A);
        closeAlert("This shortcut is already used by another species.");
        WaitForAsyncUtils.waitForFxEvents();
        String second = settingLines().get(1).keys.getText();
        // The refused key leaves the button text null or empty.
        assertTrue(second == null || second.isEmpty());
        // Leaves the form without a sample, so test 8 starts from the list.
        clickOn("#stornoBtn");
    }

    @Test
    @Order(8)
    void newSampleSetUpCountedWithKeysStoredAndReadBack() throws Exception {
        openCounter();
        clickOn("#btnNew");
        fillForm();
        pickSpecies(settingLines().get(0), daphnia);
        pickKey(settingLines().get(0), KeyCode.A);
        clickOn("#btnAdd");
        pickSpecies(settingLines().get(1), bosmina);
        pickKey(settingLines().get(1), KeyCode.B);
        clickOn("#nextBtn");

        clickOn("#btnNextChamber");
        // C belongs to no line and is not counted, so the first chamber ends with Daphnia 3 and
        // Bosmina 1.
        type(KeyCode.A, KeyCode.A, KeyCode.A, KeyCode.B, KeyCode.C);
        // These clicks close chamber 1 and open chamber 2. There B gives Bosmina 1 and Daphnia 0,
        // so Daphnia's checkpoints are [3, 0] and Bosmina's total is 2.
        clickOn("#btnNextChamber").clickOn("#btnNextChamber");
        type(KeyCode.B);
        clickOn("#btnNextChamber");
        clickOn("#btnStoreProgress");
        closeAlert("The sample was stored with id 4");

        Sample sample = stored(4);
        assertFalse(sample.isFinished());
        assertEquals(ManualCounterTab.THIS_TYPE, sample.getCounterType());
        assertEquals(Sample.TYPE_VERTICAL_HAUL, sample.getSampleType());
        assertEquals("Lake", sample.getLocation().getName());
        assertEquals(20, sample.getSurfaceArea());
        assertEquals("Eve", sample.getEvaluatorName());
        assertEquals(2, sample.getChambers());
        Map<String, SpeciesInSample> entries = entries(sample);
        assertEquals(3, entries.get("Daphnia pulex").getCount());
        assertArrayEquals(new Integer[]{3, 0}, ((ManualCounterData) entries.get("Daphnia pulex").getAppData()).getCheckpoints());
        assertEquals(2, entries.get("Bosmina longirostris").getCount());
        assertEquals("B", ((ManualCounterData) entries.get("Bosmina longirostris").getAppData()).getShortCut());
    }

    @Test
    @Order(9)
    void exitCancelKeepsCountingPhaseAndItsCounts() throws Exception {
        clickOn("#btnExit");
        waitForDialog();
        // Cancel in the exit question must leave the counting phase as it was.
        clickOn("Cancel");
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(lookup("#btnNextChamber").tryQuery().isPresent());
        // Daphnia of sample 4 is unchanged: total 3, last chamber 0, 2 chambers.
        assertEquals(List.of("A", "Daphnia pulex", "3", "0", "2", "Actions"), row("Daphnia pulex"));
    }

    @Test
    @Order(10)
    void removingEveryChamberOfASpeciesLeavesItWithNone() throws Exception {
        clickOn(row("Daphnia pulex", Button.class).get(0)).clickOn("Details");
        waitForDialog();
        ListView<Integer> chambers = lookup("#checkpointView").query();
        // Index 0 is selected on each pass because removing a chamber shifts the remaining one to
        // the top.
        for (int i = 0; i < 2; i++) {
            interact(() -> chambers.getSelectionModel().select(0));
            clickOn("Remove chamber");
        }
        clickOn("OK");
        WaitForAsyncUtils.waitForFxEvents();
        // With both checkpoints gone the total, last chamber and chamber count all drop to 0.
        assertEquals(List.of("A", "Daphnia pulex", "0", "0", "0", "Actions"), row("Daphnia pulex"));
    }

    @Test
    @Order(11)
    void newFirstSpeciesMovedUpStaysInTheGrid() throws Exception {
        // the second species keeps its order 2 when the first is removed, so it is offered Move up
        clickOn(row("Daphnia pulex", Button.class).get(0)).clickOn("Remove");
        closeAlert("Remove this species from the sample?");
        clickOn(row("Bosmina longirostris", Button.class).get(0)).clickOn("Move up");
        clickOn("#hiddenSpeciesBtn").clickOn("#hiddenSpeciesBtn");
        // Bosmina's values from test 8 survive the move: total 2, last chamber 1, 2 chambers.
        assertEquals(List.of("B", "Bosmina longirostris", "2", "1", "2", "Actions"), row("Bosmina longirostris"));
        exitCounter();
    }

    @Test
    @Order(12)
    void sampleWithoutSpeciesOpensCountingAndIsStored() throws Exception {
        openCounter();
        clickOn("#btnNew");
        fillForm();
        // A new form starts with one line, so its Remove is the only one on screen.
        clickOn("Remove");
        closeAlert("Remove this species from the sample?");
        clickOn("#nextBtn");
        AppTestSupport.waitFor(this, "#btnNextChamber");
        clickOn("#btnStoreProgress");
        closeAlert("The sample was stored with id 5");
        // With no species, the stored sample has 0 chambers.
        assertEquals(0, stored(5).getChambers());
    }

    @Test
    @Order(13)
    void refusedStoreLeavesOverviewAndCountingUsable() throws Exception {
        // a description longer than its column makes the database refuse the store
        clickOn("#btnNext");
        TextArea description = AppTestSupport.waitFor(this, "#descriptionInput", TextArea.class);
        interact(() -> description.setText("x".repeat(300)));
        storeRefused();
        // After the refused store from the overview, the store button must be enabled again.
        assertFalse(lookup("#btnStoreProgress").query().isDisabled());
        clickOn("#stornoBtn");
        // The same refusal is repeated from the counting phase after storno returns there.
        storeRefused();
        assertFalse(lookup("#btnStoreProgress").query().isDisabled());
        exitCounter();
    }

    @Test
    @Order(14)
    void pickingTheDateOfASampleWithoutOneSetsIt() {
        // Works on the wrapper alone, without the window: the time is set first and the date
        // afterwards, and the combined date-time must contain both.
        SampleWrapper sample = new SampleWrapper();
        sample.sampleTimeProperty().set(LocalTime.of(9, 30));
        sample.sampleDateProperty().set(LocalDate.of(2023, 5, 4));
        assertEquals(LocalDateTime.of(2023, 5, 4, 9, 30), sample.sampleDayTimeProperty().get());
    }

    // ---- helpers ----

    private static Sample sample(Location location, String type, int day) {
        Sample sample = new Sample();
        sample.setLocation(location);
        sample.setSampleType(type);
        // The day becomes the date 2023-05-day at 9:00, which is the text sampleCell later
        // matches, e.g. "2023-05-01" for day 1.
        sample.setSampleDate(LocalDateTime.of(2023, 5, day, 9, 0));
        sample.setProcessedDate(LocalDateTime.of(2023, 5, day, 12, 0));
        sample.setCounterType(ManualCounterTab.THIS_TYPE);
        sample.setEvaluatorName("Eve");
        sample.setConcentratedSampleVolume(10);
        // Chamber volume is 1 for a vertical haul and 2 otherwise, as the figures at the top
        // assume.
        sample.setChamberVolume(type.equals(Sample.TYPE_VERTICAL_HAUL) ? 1 : 2);
        return sample;
    }

    private static void entry(Sample sample, Species species, String key, Integer... checkpoints) {
        SpeciesInSample entry = new SpeciesInSample();
        entry.setSample(sample);
        entry.setSpecies(species);
        // The count is the sum of the checkpoints, e.g. 2 + 1 = 3 for seeded Daphnia.
        entry.setCount(List.of(checkpoints).stream().mapToInt(i -> i).sum());
        entry.setChambers(checkpoints.length);
        // Only shortcut A gets BEEP_00. The last argument is the 1-based position in insertion
        // order, so the second entry of a sample gets 2.
        entry.setAppData(new ManualCounterData(checkpoints, key, "A".equals(key) ? Jukebox.BEEP_00 : null,
                sample.getSpecies().size() + 1));
        sample.getSpecies().add(entry);
        // The sample's chambers become the longest checkpoint list so far, e.g. 2 after entries of
        // 2 and 1 chambers.
        sample.setChambers(Math.max(sample.getChambers(), checkpoints.length));
    }

    private static Sample stored(int id) throws Exception {
        // Reads the stored state directly, independent of what the window shows.
        return JpaFactory.getSampleDao().getSingle(id);
    }

    private static Map<String, SpeciesInSample> entries(Sample sample) {
        // Keyed by the species text, e.g. "Daphnia pulex"; Collectors.toMap throws
        // IllegalStateException if a species appeared twice.
        return sample.getSpecies().stream().collect(Collectors.toMap(e -> e.getSpecies().toString(), Function.identity()));
    }

    private void openCounter() throws Exception {
        // The menu is used only when the list is not already shown, so this works from the main
        // view and from the counter's list alike.
        if (lookup("#btnNew").tryQuery().isEmpty()) {
            clickOn("Count").clickOn("Manual counter");
        }
        AppTestSupport.waitFor(this, "#btnNew");
    }

    /** Picks the unfinished sample of the given date in the init phase and continues it. */
    private void continueSample(String date) throws Exception {
        openCounter();
        clickOn(sampleCell(date)).clickOn("#btnFinish");
        AppTestSupport.waitFor(this, "#btnNextChamber");
    }

    private Node sampleCell(String date) throws Exception {
        // String.valueOf turns a null cell text into "null" rather than failing. Only visible
        // cells count, so a hidden cell with an older text is not matched.
        Predicate<Node> cell = n -> n instanceof ListCell && n.isVisible()
                && String.valueOf(((ListCell<?>) n).getText()).contains(date);
        // The list may fill after the counter opens, so the cell is polled for up to ten seconds.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> lookup(cell).tryQuery().isPresent());
        return lookup(cell).query();
    }

    private void exitCounter() throws Exception {
        clickOn("#btnExit");
        waitForDialog();
        // No answers the exit question; test 9 shows that Cancel instead keeps counting.
        clickOn("No");
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Texts of the count grid's row that shows the species, left to right, without the stop box. */
    private List<String> row(String species) {
        // Only labels and buttons carry text here; other controls map to null and are dropped.
        return row(species, Node.class).stream()
                .map(n -> n instanceof Label ? ((Label) n).getText() : n instanceof Button ? ((Button) n).getText() : null)
                .filter(t -> t != null).collect(Collectors.toList());
    }

    private <T extends Node> List<T> row(String species, Class<T> type) {
        GridPane grid = lookup("#speciesGrid").query();
        // The row index comes from the first label holding the species name. A hidden or removed
        // species has no such label, and orElseThrow fails.
        Integer r = grid.getChildren().stream().filter(n -> n instanceof Label && species.equals(((Label) n).getText()))
                .map(GridPane::getRowIndex).findFirst().orElseThrow();
        // Sorting by column index returns the cells left to right, whatever the order of the
        // grid's children.
        return grid.getChildren().stream().filter(n -> r.equals(GridPane.getRowIndex(n)) && type.isInstance(n))
                .sorted(Comparator.comparing(GridPane::getColumnIndex)).map(type::cast).collect(Collectors.toList());
    }

    /** Species name to its percentage, ind/m3, ind/dm2 and ind/dm3 as the overview shows them. */
    private Map<String, List<String>> overview() throws Exception {
        TableView<SpeciesInSampleWrapper> table = AppTestSupport.waitFor(this, "#speciesTable", TableView.class);
        Map<String, List<String>> rows = new HashMap<>();
        // subList(3, 7) takes the four columns from index 3 to 6: percentage, ind/m3, ind/dm2,
        // ind/dm3.
        List<TableColumn<SpeciesInSampleWrapper, ?>> columns = table.getColumns().subList(3, 7);
        for (int i = 0; i < table.getItems().size(); i++) {
            int r = i;
            // Cell values are read through each column's observable value, so rows scrolled out of
            // view are included too.
            rows.put(table.getItems().get(i).getSpecies().toString(), columns.stream()
                    .map(c -> String.valueOf(c.getCellObservableValue(r).getValue())).collect(Collectors.toList()));
        }
        return rows;
    }

    private void fillForm() throws Exception {
        ComboBox<Location> location = AppTestSupport.waitFor(this, "#locationInput", ComboBox.class);
        // The location box fills after the form opens, so this waits for items before selecting
        // the first one, the only seeded location.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !location.getItems().isEmpty());
        interact(() -> location.getSelectionModel().select(0));
        clickOn("#verticalHaulRadio");
        // The same figures as the seeded vertical haul, so the form passes validation.
        for (String[] field : new String[][]{{"#surfaceAreaInput", "20"}, {"#lengthInput", "5"},
                {"#haulNumberInput", "2"}, {"#concetratedVolumeInput", "10"}, {"#chamberVolumeInput", "1"},
                {"#evaluatorInput", "Eve"}}) {
            TextField input = lookup(field[0]).query();
            interact(() -> input.setText(field[1]));
        }
    }

    /** One species line of the setting phase: its species box and its shortcut button. */
    private static final class Line {
        ComboBox<Species> species;
        Button keys;
    }

    @SuppressWarnings("unchecked")
    private List<Line> settingLines() {
        GridPane grid = lookup("#speciesGrid").query();
        // In the setting grid each line's species box is in column 3 and its shortcut button in
        // column 1 of the same row. Sorting by row puts the top line at index 0.
        return grid.getChildren().stream().filter(n -> n instanceof ComboBox && GridPane.getColumnIndex(n) == 3)
                .sorted(Comparator.comparing(GridPane::getRowIndex)).map(n -> {
                    Line line = new Line();
                    line.species = (ComboBox<Species>) n;
                    line.keys = (Button) grid.getChildren().stream().filter(k -> GridPane.getColumnIndex(k) == 1
                            && GridPane.getRowIndex(k).equals(GridPane.getRowIndex(n))).findFirst().orElseThrow();
                    return line;
                }).collect(Collectors.toList());
    }

    private void pickSpecies(Line line, Species species) {
        // The box's items are matched by id, since the test's Species object is not one of the
        // instances the box lists.
        interact(() -> line.species.setValue(line.species.getItems().stream()
                .filter(s -> s.getId() == species.getId()).findFirst().orElseThrow()));
    }

    /** Presses keys in the main window, which a closed dialog may have left unfocused. */
    @Override
    public FxRobot type(KeyCode... keys) {
        Node playground = lookup("#playground").query();
        // Focus is requested on the FX thread before the keys are sent, so the presses reach the
        // counter and not a closed dialog's owner.
        interact(() -> playground.getScene().getWindow().requestFocus());
        return super.type(keys);
    }

    private void pickKey(Line line, KeyCode key) throws Exception {
        clickOn(line.keys);
        waitForDialog();
        // super.type skips the refocusing above, which would take the key away from the shortcut
        // dialog.
        super.type(key);
        clickOn("OK");
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Clicks Store progress, whose store the database refuses, and drops the exception it leaves. */
    private void storeRefused() {
        // With automatic checking off, waitForFxEvents does not rethrow the store exception from
        // the FX thread.
        WaitForAsyncUtils.autoCheckException = false;
        try {
            clickOn("#btnStoreProgress");
            WaitForAsyncUtils.waitForFxEvents();
        } finally {
            // The exception is cleared and checking is turned back on even if the click fails, so
            // later tests are still checked.
            WaitForAsyncUtils.clearExceptions();
            WaitForAsyncUtils.autoCheckException = true;
        }
    }

    private void waitForDialog() throws Exception {
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> lookup(".dialog-pane").tryQuery().isPresent());
        // A last wait for FX events lets the dialog finish showing before its buttons are clicked.
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Waits for the dialog that tells the text in its header or content, then closes it with OK. */
    private void closeAlert(String text) throws Exception {
        // Several dialog panes can be open at once, so the wait is for one whose header or content
        // equals the text.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> lookup(".dialog-pane").queryAllAs(DialogPane.class)
                .stream().anyMatch(p -> text.equals(p.getHeaderText()) || text.equals(p.getContentText())));
        DialogPane pane = lookup(".dialog-pane").queryAllAs(DialogPane.class).stream()
                .filter(p -> text.equals(p.getHeaderText()) || text.equals(p.getContentText())).findFirst().orElseThrow();
        // OK is looked up inside that pane, so a button of another open dialog is never clicked.
        clickOn(from(pane).lookup("OK").queryButton());
        WaitForAsyncUtils.waitForFxEvents();
    }
}
