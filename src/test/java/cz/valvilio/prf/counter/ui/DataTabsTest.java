/*
 * End-to-end test of the Data menu's Locations, Species and Samples tabs. start seeds a temporary
 * home's database with three locations, two species and three finished samples, launches the
 * program once, confirms the database dialog and waits for the main tab pane. The tests then run
 * in their Order numbers on that one program, each relying on what earlier ones left behind, such
 * as the species removed in the second test. Each checks results on the screen and through the
 * DAOs of JpaFactory.
 */
package cz.valvilio.prf.counter.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.valvilio.prf.counter.AppTestSupport;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.dao.impl.JpaFactory;
import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.entity.SpeciesInSample;
import cz.valvilio.prf.counter.util.importer.SpeciesImporter;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;


import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxRobot;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The Data menu's tabs, driven as a user does on a database stored before the start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataTabsTest extends FxRobot {

    /**
     * Static because all tests share one start of the program.
     */
    private static Path home;
    /**
     * The main window, which dialog uses to tell a dialog's window from the main one.
     */
    private static Window main;

    @BeforeAll
    static void start() throws Exception {
        home = AppTestSupport.home();
        // The entities built here are unsaved; store persists them all in one transaction.
        Location lake = location("Lake");
        Location pond = location("Pond");
        Species daphnia = new Species("Daphnia", "pulex");
        Species bosmina = new Species("Bosmina", "longirostris");
        // The first sample has two entries, Daphnia with 30 in 2 chambers and Bosmina with 10 in
        // 1; the others have one each.
        AppTestSupport.store(home, lake, pond, location("Bay"), daphnia, bosmina,
                sample(lake, LocalDateTime.of(2023, 5, 1, 9, 0), daphnia, 30, 2, bosmina, 10, 1),
                sample(pond, LocalDateTime.of(2023, 6, 1, 9, 0), bosmina, 20, 3),
                sample(lake, LocalDateTime.of(2023, 7, 1, 9, 0), daphnia, 8, 4));

        main = AppTestSupport.start();
        // The program first opens a database dialog, which must be confirmed before the main tab
        // pane appears.
        AppTestSupport.confirmDatabase(new FxRobot());
        AppTestSupport.waitFor(new FxRobot(), "#playground");
    }

    private static Location location(String name) {
        Location l = new Location();
        l.setName(name);
        return l;
    }

    /** A finished vertical haul sample with (species, count, chambers) entries. */
    private static Sample sample(Location location, LocalDateTime date, Object... entries) {
        Sample s = new Sample();
        s.setLocation(location);
        s.setSampleType(Sample.TYPE_VERTICAL_HAUL);
        s.setSampleDate(date);
        s.setProcessedDate(date.plusDays(1));
        s.setFinished(true);
        s.setConcentratedSampleVolume(10);
        s.setChamberVolume(2);
        s.setSurfaceArea(50);
        // The last test checks that this five-decimal length comes back unchanged after an edit.
        s.setLength(2.12345);
        s.setHaulNumber(4);
        s.setEvaluatorName("Eva");
        // entries must hold whole triples of Species, Integer and Integer, or the casts and
        // indexes fail.
        for (int i = 0; i < entries.length; i += 3) {
            SpeciesInSample e = new SpeciesInSample();
            e.setSample(s);
            e.setSpecies((Species) entries[i]);
            e.setCount((Integer) entries[i + 1]);
            e.setChambers((Integer) entries[i + 2]);
            s.getSpecies().add(e);
        }
        return s;
    }

    private Node openTab(String item) {
        clickOn("Data");
        clickOn(lookup(".menu-item .label").match(LabeledMatchers.hasText(item)).queryAs(Node.class));
        // Lets pending events run so that the tab opened from the menu is selected before it is
        // read.
        WaitForAsyncUtils.waitForFxEvents();
        TabPane playground = lookup("#playground").query();
        return playground.getSelectionModel().getSelectedItem().getContent();
    }

    private void clickCell(Node parent, String text) {
        clickOn(from(parent).lookup(".cell").match(LabeledMatchers.hasText(text)).queryAs(Node.class));
    }

    private static void waitUntil(Supplier<Boolean> condition) throws TimeoutException {
        // Polls the condition for up to twenty seconds and throws TimeoutException after that.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> condition.get());
    }

    private static List<String> texts(List<?> items) {
        // String.valueOf uses each item's toString, which is the name of a location, or genus and
        // species for a species.
        return items.stream().map(String::valueOf).collect(Collectors.toList());
    }

    private static List<String> stored(Map<String, Object> criteria, boolean species) throws Exception {
        // Reads straight from the DAOs, not from the screen, to check what was stored.
        return texts(species ? JpaFactory.getSpeciesDao().findAll(criteria) : JpaFactory.getLocationDao().findAll(criteria));
    }

    /** The root of the dialog in front of the main window that shows a node matching the query. */
    private Node dialog(String query) throws TimeoutException {
        // Skips the main window and hidden windows, so it finds the dialog even when the main tab
        // holds a node with the same id, such as #nameInput.
        Supplier<Optional<Node>> find = () -> lookup(query).queryAll().stream()
                .filter(n -> n.getScene() != null && n.getScene().getWindow() != main && n.getScene().getWindow().isShowing())
                .map(n -> (Node) n.getScene().getRoot()).findFirst();
        waitUntil(() -> find.get().isPresent());
        // Lets pending events run so the dialog is laid out before the caller clicks in it.
        WaitForAsyncUtils.waitForFxEvents();
        return find.get().get();
    }

    /** Waits for the alert that tells the text (or the text of the bundle key) and presses a button. */
    private void answer(String text, String button) throws TimeoutException {
        // A text that is a bundle key is translated first, so callers may pass either a key or
        // finished text, as the import test does.
        String told = Translator.getTranslator().getResources().containsKey(text) ? Translator.getTranslator().getString(text) : text;
        // Matches content or header text and also requires the button, so an alert with the same
        // text but without that button is not taken.
        Supplier<Optional<DialogPane>> find = () -> lookup(".dialog-pane").queryAllAs(DialogPane.class).stream()
                .filter(p -> p.getScene() != null && p.getScene().getWindow().isShowing()
                        && (told.equals(p.getContentText()) || told.equals(p.getHeaderText()))
                        && from(p).lookup(button).tryQuery().isPresent()).findFirst();
        waitUntil(() -> find.get().isPresent());
        clickOn(from(find.get().get()).lookup(button).queryButton());
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Selects the species' row and picks an item of the table's menu (the headless screen opens no menu on a right click). */
    private void menu(Node detail, String species, String item) {
        // Clicking the cell selects its row, so the menu item acts on that species.
        Node cell = from(detail).lookup(".table-cell").match(LabeledMatchers.hasText(species)).queryAs(Node.class);
        clickOn(cell);
        TableView<?> table = from(detail).lookup("#speciesTable").query();
        // interact runs the show call on the FX thread.
        interact(() -> table.getContextMenu().show(cell, Side.BOTTOM, 0, 0));
        clickOn(item);
    }

    @Test
    @Order(1)
    void locationsAddEditAndRemove() throws Exception {
        Node tab = openTab("Locations");
        ListView<Location> list = from(tab).lookup("#entityListView").query();
        // Waits because the list may fill only after the tab opens.
        waitUntil(() -> texts(list.getItems()).containsAll(List.of("Lake", "Pond", "Bay")));

        // New refuses an empty name, then adds the named location
        clickOn(from(tab).lookup("#btnNewEntity").queryButton());
        Node dialog = dialog("#nameInput");
        clickOn(from(dialog).lookup("OK").queryButton());
        // The dialog still showing after OK with an empty name proves it refused to close.
        assertTrue(dialog.getScene().getWindow().isShowing());
        clickOn(from(dialog).lookup("#nameInput").queryAs(TextField.class)).write("River");
        clickOn(from(dialog).lookup("OK").queryButton());
        waitUntil(() -> texts(list.getItems()).contains("River"));
        // Checks the stored rows through the DAO, not only the list.
        assertTrue(stored(null, false).contains("River"));

        // the selected location shows in the form; Store saves the edit after a confirmation
        clickCell(tab, "Bay");
        // END moves the caret to the end, so the name becomes Bay 2.
        clickOn(from(tab).lookup("#nameInput").queryAs(TextField.class)).type(KeyCode.END).write(" 2");
        clickOn(from(tab).lookup("#btnStore").queryButton());
        answer("confirmationDialog.storeChanges", "Yes");
        assertTrue(stored(null, false).contains("Bay 2"));

        // Remove soft-deletes after a confirmation; Reload reads the list again
        clickCell(tab, "River");
        clickOn(from(tab).lookup("#btnRemoveEntity").queryButton());
        answer("confirmationDialog.location.delete", "Yes");
        // River is gone from the default search but kept with its deleted mark, since removal is
        // soft.
        assertEquals(List.of("Lake", "Pond", "Bay 2"), stored(null, false));
        assertTrue(stored(Map.of("deleted", true), false).contains("River"));
        clickOn(from(tab).lookup("#btnReload").queryButton());
        WaitForAsyncUtils.waitForFxEvents();
        // After Reload, the list matches the stored rows without River.
        assertEquals(List.of("Lake", "Pond", "Bay 2"), texts(list.getItems()));
    }

    @Test
    @Order(2)
    void speciesAddEditAndRemoveRefusingDuplicates() throws Exception {
        Node tab = openTab("Species");
        ListView<Species> list = from(tab).lookup("#entityListView").query();
        // The list is exact and in order: Bosmina before Daphnia, although the seed stored Daphnia
        // first.
        waitUntil(() -> texts(list.getItems()).equals(List.of("Bosmina longirostris", "Daphnia pulex")));

        // New refuses a genus and species that exist
        clickOn(from(tab).lookup("#btnNewEntity").queryButton());
        Node dialog = dialog("#genusInput");
        clickOn(from(dialog).lookup("#genusInput").queryAs(TextField.class)).write("Daphnia");
        clickOn(from(dialog).lookup("#speciesInput").queryAs(TextField.class)).write("pulex");
        clickOn(from(dialog).lookup("OK").queryButton());
        // The duplicate alert leaves the form open, so the same dialog is edited again.
        answer("speciesFormDialog.duplicity", "OK");
        // The double click selects the species word, so typing replaces it.
        doubleClickOn(from(dialog).lookup("#speciesInput").queryAs(TextField.class)).write("galeata");
        clickOn(from(dialog).lookup("OK").queryButton());
        waitUntil(() -> texts(list.getItems()).contains("Daphnia galeata"));

        // a species keeps its own genus and species when only its description changes
        clickCell(tab, "Daphnia pulex");
        clickOn(from(tab).lookup("#descriptionInput").queryAs(Node.class)).write("water flea");
        clickOn(from(tab).lookup("#btnStore").queryButton());
        answer("confirmationDialog.storeChanges", "Yes");
        // The lookup by genus and species shows that the description edit kept both names.
        assertEquals("water flea", JpaFactory.getSpeciesDao()
                .findAll(Map.of("genus", "Daphnia", "species", "pulex")).get(0).getDescription());

        // Store refuses to turn one species into another that exists
        clickCell(tab, "Daphnia galeata");
        doubleClickOn(from(tab).lookup("#speciesInput").queryAs(TextField.class)).write("pulex");
        clickOn(from(tab).lookup("#btnStore").queryButton());
        // The duplicate check comes only after the store confirmation.
        answer("confirmationDialog.storeChanges", "Yes");
        answer("speciesFormDialog.duplicity", "OK");
        // Daphnia galeata is still stored, so the refused edit changed nothing.
        assertTrue(stored(null, true).contains("Daphnia galeata"));

        clickCell(tab, "Bosmina longirostris");
        clickOn(from(tab).lookup("#btnRemoveEntity").queryButton());
        answer("confirmationDialog.species.delete", "Yes");
        // The empty result under genus Bosmina shows that the soft-deleted species is hidden from
        // the default search.
        assertEquals(List.of(), stored(Map.of("genus", "Bosmina"), true));
    }

    @Test
    @Order(3)
    void speciesImportCountsNewDuplicateAndFailure() throws Exception {
        Node tab = openTab("Species");
        ListView<Species> list = from(tab).lookup("#entityListView").query();

        // Each file holds one new species, the existing Daphnia pulex and a row without a genus,
        // hence 1/3 for each.
        File csv = home.resolve("species.csv").toFile();
        Files.writeString(csv.toPath(), "Asplanchna;priodonta\nDaphnia;pulex\n;nameless\n");
        File xlsx = home.resolve("species.xlsx").toFile();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx.toPath())) {
            XSSFSheet sheet = workbook.createSheet("abecedně");
            // Row 0 is a header; the asserted 1/3 counts only the three rows below it.
            sheet.createRow(0).createCell(0).setCellValue("genus");
            sheet.createRow(1).createCell(0).setCellValue("Filinia");
            XSSFRow duplicate = sheet.createRow(2);
            duplicate.createCell(0).setCellValue("Daphnia");
            duplicate.createCell(1).setCellValue("pulex");
            sheet.createRow(3).createCell(1).setCellValue("nameless");
            workbook.write(out);
        }

        for (File file : new File[]{csv, xlsx}) {
            // asyncFx runs the import on the FX thread without waiting, because the import ends in
            // a modal alert that answer then closes.
            WaitForAsyncUtils.asyncFx(() -> new SpeciesImporter().importer(file, JpaFactory.getSpeciesDao(), list));
            // The expected text joins the two bundle strings with a newline and a carriage return,
            // then appends the count.
            answer(Translator.getTranslator().getString("import.success") + "\n\r"
                    + Translator.getTranslator().getString("import.speciesSucccessCount") + " 1/3", "OK");
        }
        waitUntil(() -> texts(list.getItems()).containsAll(List.of("Asplanchna priodonta", "Filinia")));
        List<String> stored = stored(null, true);
        assertTrue(stored.containsAll(List.of("Asplanchna priodonta", "Filinia")));
        // Only one Daphnia pulex is stored, although both imports tried to add it again.
        assertEquals(1, stored.stream().filter("Daphnia pulex"::equals).count());
        // Four: the two Daphnia and the two imported species, while the soft-deleted Bosmina is
        // not counted.
        assertEquals(4, stored.size());
    }

    @Test
    @Order(4)
    void sampleFilterByDateRangeAndByLocation() throws Exception {
        Node tab = openTab("Samples");
        ListView<Sample> list = from(tab).lookup("#sampleListView").query();

        // a "to" day takes in the samples of that whole day
        clickOn(from(tab).lookup("#btnFilter").queryButton());
        Node filter = dialog("#sampleFromInput");
        interact(() -> {
            // The pickers are set through interact, without typing; the range runs from the second
            // sample's day to the third's.
            from(filter).lookup("#sampleFromInput").queryAs(DatePicker.class).setValue(LocalDate.of(2023, 6, 1));
            from(filter).lookup("#sampleToInput").queryAs(DatePicker.class).setValue(LocalDate.of(2023, 7, 1));
        });
        clickOn(from(filter).lookup("OK").queryButton());
        // Two samples show, so a to day equal to a sample's day takes in its morning time.
        waitUntil(() -> list.getItems().size() == 2);
        assertEquals(List.of(LocalDate.of(2023, 6, 1), LocalDate.of(2023, 7, 1)),
                list.getItems().stream().map(s -> s.getSampleDate().toLocalDate()).sorted().collect(Collectors.toList()));

        // The same filter node is used again, so the earlier dates are cleared before a location
        // is picked.
        clickOn(from(tab).lookup("#btnFilter").queryButton());
        interact(() -> {
            from(filter).lookup("#sampleFromInput").queryAs(DatePicker.class).setValue(null);
            from(filter).lookup("#sampleToInput").queryAs(DatePicker.class).setValue(null);
            ChoiceBox<Location> locations = from(filter).lookup("#locationListInput").query();
            // Picks the item named Lake from the choice box's own items.
            locations.getItems().stream().filter(l -> "Lake".equals(l.getName())).forEach(locations::setValue);
        });
        clickOn(from(filter).lookup("OK").queryButton());
        // Only the two Lake samples remain.
        waitUntil(() -> list.getItems().size() == 2 && list.getItems().stream().allMatch(s -> "Lake".equals(s.getLocation().getName())));
    }

    @Test
    @Order(5)
    void sampleDetailEditsAndRemovesSpeciesAndListRemovesSample() throws Exception {
        Node tab = openTab("Samples");
        ListView<Sample> list = from(tab).lookup("#sampleListView").query();
        // The first seeded sample, the one with two species entries.
        Sample may = list.getItems().stream().filter(s -> s.getSampleDate().getMonthValue() == 5).findFirst().orElseThrow();
        clickCell(tab, may.toString());
        // Show opens the sample in a new tab, which becomes the selected one.
        clickOn(from(tab).lookup("#btnShow").queryButton());
        WaitForAsyncUtils.waitForFxEvents();
        TabPane playground = lookup("#playground").query();
        Node detail = playground.getSelectionModel().getSelectedItem().getContent();

        // Edit: the count and chambers of a species are stored with the sample
        menu(detail, "Daphnia pulex", "Details");
        Node form = dialog("#countInput");
        // The count field stays disabled until the form has loaded the entry.
        waitUntil(() -> !form.lookup("#countInput").isDisabled());
        // The double click selects the old count, so 12 replaces it.
        doubleClickOn(from(form).lookup("#countInput").queryAs(TextField.class)).write("12");
        clickOn(from(form).lookup("OK").queryButton());
        answer("confirmationDialog.sample.edit", "OK");
        // an entry whose species was removed from the Species tab opens with that species too
        menu(detail, "Bosmina longirostris", "Details");
        waitUntil(() -> !form.lookup("#countInput").isDisabled());
        assertEquals("Bosmina longirostris", String.valueOf(from(form).lookup("#speciesInput").queryComboBox().getValue()));
        clickOn(from(form).lookup("Cancel").queryButton());
        // Remove takes a species out after a confirmation; the rest is 100 % and no removed row stays selected
        menu(detail, "Bosmina longirostris", "Remove species");
        answer("confirmationDialog.sample.edit", "OK");
        // With one entry left, its percentage is 100, shown with two decimals.
        assertTrue(from(detail).lookup(".table-cell").match(LabeledMatchers.hasText("100.00")).tryQuery().isPresent());
        TableView<?> table = from(detail).lookup("#speciesTable").query();
        assertTrue(table.getItems().containsAll(table.getSelectionModel().getSelectedItems()));
        // Reads the sample back through the DAO; one entry with count 12 shows that both the edit
        // and the removal were stored.
        List<SpeciesInSample> entries = JpaFactory.getSampleDao().getSingle(may.getId()).getSpecies();
        assertEquals(1, entries.size());
        assertEquals(12, entries.get(0).getCount());

        // the list's Remove soft-deletes the sample after a confirmation
        openTab("Samples");
        // Removes the first listed sample, keeping its id to check the row afterwards.
        clickCell(tab, list.getItems().get(0).toString());
        int id = list.getItems().get(0).getId();
        clickOn(from(tab).lookup("#btnRemove").queryButton());
        answer("confirmationDialog.sample.delete", "Yes");
        // The row still exists with deletedOn set, so getSingle also finds soft-deleted rows.
        assertTrue(JpaFactory.getSampleDao().getSingle(id).getDeletedOn() != null);
        // The list drops from the two Lake samples of the last filter to one.
        assertEquals(1, list.getItems().size());
    }

    @Test
    @Order(6)
    void sampleEditChecksTheVolumeOfItsTypeAndKeepsExactValues() throws Exception {
        Node tab = openTab("Samples");
        ListView<Sample> list = from(tab).lookup("#sampleListView").query();
        // Edits the first listed sample, keeping its id to read it back.
        int id = list.getItems().get(0).getId();
        clickCell(tab, list.getItems().get(0).toString());
        clickOn(from(tab).lookup("#btnEditSample").queryButton());
        Node form = dialog("#volumeInput");
        // Waits until the form has filled before editing it.
        waitUntil(() -> !form.lookup("#evaluatorInput").isDisabled());

        // a discrete volume sample needs its volume; a vertical haul does without the field it disables
        clickOn(from(form).lookup("#discreteVolumeRadio").queryAs(Node.class));
        // The double click selects the volume and Backspace clears it, leaving a discrete volume
        // sample without a volume.
        doubleClickOn(from(form).lookup("#volumeInput").queryAs(TextField.class)).type(KeyCode.BACK_SPACE);
        clickOn(from(form).lookup("OK").queryButton());
        WaitForAsyncUtils.waitForFxEvents();
        // Only the edit dialog is showing, so OK refused to close it and no confirmation came.
        assertEquals(1, lookup(".dialog-pane").queryAll().stream().filter(p -> p.getScene().getWindow().isShowing()).count());
        // Switching back to vertical haul disables the volume field, so the empty volume no longer
        // blocks OK.
        clickOn(from(form).lookup("#verticalHaulRadio").queryAs(Node.class));
        clickOn(from(form).lookup("#descriptionInput").queryAs(Node.class)).write("net");
        clickOn(from(form).lookup("OK").queryButton());
        answer("confirmationDialog.sample.edit", "OK");

        Sample stored = JpaFactory.getSampleDao().getSingle(id);
        assertEquals("net", stored.getDescription());
        // The length seeded with five decimals comes back unchanged after the form stored the
        // sample.
        assertEquals(2.12345, stored.getLength());
    }
}
