/*
 * Imports genus and species name pairs from an xlsx workbook or a CSV file into a species DAO and
 * a list view. Each row with a non-blank genus is looked up in the DAO by genus and species. New
 * pairs are saved and the saved entity is appended to the list, matches count as duplicates, and
 * blank rows count as failures. The counts are then logged and shown in a dialog, and a refresh
 * and sort of the list is queued on the JavaFX thread. Read and DAO errors are rethrown as
 * FileExportException.
 */
package cz.valvilio.prf.counter.util.importer;

import com.opencsv.CSVReader;

import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.exceptions.FileExportException;
import cz.valvilio.prf.counter.ui.IconAlert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ListView;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Importer for species
 */
public class SpeciesImporter {

    private final static Logger LOGGER = LoggerFactory.getLogger(SpeciesImporter.class);

    private final Settings settings = Settings.getSettings();
    private final Translator translator = Translator.getTranslator();

    /**
     * @param file     file to import
     * @param dao      species dao
     * @param listView species view
     */
    public void importer(File file, AbstractEntityDao<Species> dao, ListView<Species> listView) {
        // Every row read adds one to exactly one of these three counters, so their sum is the row
        // total shown in the dialog.
        int failCount = 0;
        int successCount = 0;
        int duplicityCount = 0;
        Species species = null;
        String genus = "";
        String spec = "";
        // The branch is chosen by whether the name contains ".csv" anywhere: "a.csv.xlsx" goes to
        // the CSV branch, and every other name is read as xlsx.
        if (!file.getName().contains(".csv")) {
            // load from xlsx; the workbook is closed with the stream on every way out
            try (FileInputStream inputStream = new FileInputStream(file);
                    Workbook workbook = new XSSFWorkbook(inputStream)) {
                // The sheet name is fixed; if the workbook lacks it, an error dialog is shown and
                // the method returns before any row is saved and without the summary dialog.
                Sheet sheet = workbook.getSheet("abecedně");
                if (sheet == null) {
                    Alert alert = new IconAlert(Alert.AlertType.ERROR);
                    alert.setContentText(translator.getString("import.sheetNotFound"));
                    alert.setHeaderText("");
                    alert.showAndWait();
                    return;
                }
                Iterator<Row> rowIterator = sheet.iterator();
                // skip first row
                rowIterator.next();
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    // skip empty lines; a missing cell reads as blank
                    genus = row.getCell(0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getStringCellValue();
                    spec = row.getCell(1, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getStringCellValue();
                    // A row whose genus is blank is counted as a failure even when the species
                    // cell has text.
                    if (genus != null && !genus.trim().isEmpty()) {
                        species = new Species(genus, spec);
                        HashMap<String, Object> searchCriteria = new HashMap<>();
                        searchCriteria.put("genus", species.getGenus());
                        searchCriteria.put("species", species.getSpecies());
                        // Only an exact genus and species match counts as a duplicate, which keeps
                        // reimporting the same file from creating copies.
                        if (dao.findAll(searchCriteria).isEmpty()) {
                            // The entity returned by saveOrUpdate is the one added, so the list
                            // holds the DAO's saved instance rather than the local object.
                            listView.getItems().add(dao.saveOrUpdate(species));
                            ++successCount;
                        } else ++duplicityCount;
                    } else {
                        ++failCount;
                    }
                }
            } catch (IOException | DaoException e) {
                throw new FileExportException("Unable to import species from:'" + file + "' ", e);
            }
        } else {
            // The separator is the first character of the configured setting, and unlike the xlsx
            // branch, no header row is skipped, so a header line is imported as data.
            try (CSVReader reader = new CSVReader(new FileReader(file), settings.getCsvColumnSeparator().charAt(0))) {
                String[] row;
                // load from csv
                while ((row = reader.readNext()) != null) {
                    // Rows with fewer than two columns count as failures without touching the DAO.
                    if (row.length >= 2) {
                        genus = row[0];
                        spec = row[1];
                        if (genus != null && !genus.trim().isEmpty()) {
                            species = new Species(genus, spec);
                            HashMap<String, Object> searchCriteria = new HashMap<>();
                            searchCriteria.put("genus", species.getGenus());
                            searchCriteria.put("species", species.getSpecies());
                            if (dao.findAll(searchCriteria).isEmpty()) {
                                listView.getItems().add(dao.saveOrUpdate(species));
                                ++successCount;
                            } else ++duplicityCount;
                        } else {
                            ++failCount;
                        }
                    } else {
                        ++failCount;
                    }
                }
            } catch (IOException | NullPointerException | MissingResourceException | ClassCastException | DaoException e) {
                // Species saved before the error stay in the DAO and the list, because nothing
                // here undoes them.
                throw new FileExportException("Unable to import species from:'" + file + "' ", e);
            }
        }

        LOGGER.info("Species import successfully: {}, fail: {}, duplicity: {}", successCount, failCount, duplicityCount);
        Alert alert = new IconAlert(Alert.AlertType.INFORMATION);
        // For example, 8 saved, 1 blank and 1 duplicate rows show "8/10".
        alert.setContentText(translator.getString("import.success")
            .concat("\n\r")
            .concat(translator.getString("import.speciesSucccessCount"))
            .concat(" ")
            .concat(String.valueOf(successCount))
            .concat("/")
            .concat(String.valueOf(successCount + failCount + duplicityCount))
        );
        alert.setHeaderText("");
        alert.showAndWait();

        // The refresh and sort are queued to run later on the JavaFX application thread.
        Platform.runLater(() -> {
            listView.refresh();
            // Sort entity list.
            sortEntityList(listView);
        });

    }

    /**
     * Sort list of species.
     *
     * @param listView list of species.
     */
    public void sortEntityList(ListView<Species> listView) {
        // Sorts the items in place by their toString text and sets the same list back; an empty
        // list is left untouched.
        if (!listView.getItems().isEmpty()) {
            ObservableList<Species> list = listView.getItems();
            // Sort by display text.
            list.sort((o1, o2) -> o1.toString().compareTo(o2.toString()));
            listView.setItems(list);
        }
    }

}
