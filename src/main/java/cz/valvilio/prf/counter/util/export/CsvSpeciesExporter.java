/*
 * Writes a species list to CSV, one row per entry, with the genus in the first column and the
 * species name in the second, split by the first character of the configured separator.
 */
package cz.valvilio.prf.counter.util.export;

import com.opencsv.CSVWriter;

import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.exceptions.FileExportException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.MissingResourceException;

import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvSpeciesExporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(CsvSpeciesExporter.class);

    private final Settings settings = Settings.getSettings();
    private final Translator translator = Translator.getTranslator();

    public void export(File file, ObservableList<Species> entityList) throws FileExportException {
        try (CSVWriter writer = new CSVWriter(new FileWriter(file),settings.getCsvColumnSeparator().charAt(0));){
            // One two-element array is reused for every row; writeNext formats it right away,
            // before the next iteration overwrites it.
            String[] row = new String[2];
            Species species = null;
            for (int i=0;i<entityList.size();i++) {
                species = entityList.get(i);
                row[0] = species.getGenus();
                // A null species name becomes an empty field, so genus-only entries still produce
                // two columns.
                row[1] = species.getSpecies() == null ? "" : species.getSpecies();
                writer.writeNext(row,false);
            }
            writer.flush();
        } catch (IOException | NullPointerException | MissingResourceException | ClassCastException e) {
            throw new FileExportException("Unable to export species to:'" + file + "' ",e);
        }
        // Reached only after a successful write; an empty list gives an empty file and a count of
        // 0.
        LOGGER.info("{} Species successfully written to:'{}'.", entityList.size(), file);
    }
}
