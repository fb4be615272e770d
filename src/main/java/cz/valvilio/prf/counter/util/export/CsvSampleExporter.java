/*
 * Writes samples to CSV through opencsv, using the first character of the configured separator and
 * labels from the translator's resource bundle. The single-sample export writes a UTF-8 file with
 * a byte order mark. It contains a translated header, metadata rows, one row per species and a
 * totals row. The multi-sample export builds a matrix with one column per distinct species and one
 * row per sample, holding per-dm² or per-m³ densities. Both exports turn I/O, null, missing-key
 * and cast failures into FileExportException, and they log only after writing finished without
 * error.
 */
package cz.valvilio.prf.counter.util.export;

import com.opencsv.CSVWriter;

import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.entity.SpeciesInSample;
import cz.valvilio.prf.counter.exceptions.FileExportException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvSampleExporter implements SampleExporter{

    private static final Logger LOGGER = LoggerFactory.getLogger(CsvSampleExporter.class);
    private final Settings settings = Settings.getSettings();
    private final Translator translator = Translator.getTranslator();

    @Override
    public void export(File file, Sample sample) throws FileExportException {

        // BOM byte write (EF BB BF)
        try (
                OutputStream os = new FileOutputStream(file);
        ) {
            // The three bytes go to the raw stream before the UTF-8 writer wraps it, so the file
            // starts with a UTF-8 byte order mark that spreadsheet programs use to detect the
            // encoding; sent through the writer as chars they would be re-encoded into other
            // bytes.
            os.write(0xEF);
            os.write(0xBB);
            os.write(0xBF);

            // The writer is not a try resource; only the stream is, so buffered text reaches the
            // file through the flush at the end.
            CSVWriter writer = new CSVWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8),
                    settings.getCsvColumnSeparator().charAt(0));

            ResourceBundle resources = translator.getResources();
            // Column labels for the species table, in the same seven-column order used by every
            // species row and by the totals row; a missing key throws MissingResourceException.
            final String[] HEADER = {
                    resources.getString("speciesInSample.species"),
                    resources.getString("speciesInSample.count"),
                    resources.getString("speciesInSample.chambers"),
                    resources.getString("speciesInSample.percentage"),
                    resources.getString("speciesInSample.inDM2"),
                    resources.getString("speciesInSample.inDM3"),
                    resources.getString("speciesInSample.inM3")};
            // Passing false quotes only fields that need it rather than every field.
            writer.writeNext(HEADER,false);
            final String[] SAMPLE_LOCATION = {sample.getLocation().toString()};
            writer.writeNext(SAMPLE_LOCATION,false);
            final String[] SAMPLE_DESCRIPTION = {sample.getDescription()};
            writer.writeNext(SAMPLE_DESCRIPTION,false);
            // The sample type string itself serves as a bundle key, and its translated name is
            // appended to the label in a single cell.
            final String[] SAMPLE_TYPE = {resources.getString("sample.sampleType") + ": " +
                    resources.getString(sample.getSampleType())};
            writer.writeNext(SAMPLE_TYPE,false);
            // Label and date share one cell, formatted with the dd.MM.yyyy HH:mm pattern shared
            // through SampleExporter; a null date throws NullPointerException, which is wrapped
            // below.
            final String[] SAMPLE_DATE = {resources.getString("sample.sampleDate") + ": " +
                    sample.getSampleDate().format(formatter)};
            writer.writeNext(SAMPLE_DATE,false);
            final String[] PROCESSED_DATE = {resources.getString("sample.processDate") + ": " +
                    sample.getProcessedDate().format(formatter)};
            writer.writeNext(PROCESSED_DATE,false);
            writer.writeNext(new String[]{},false);
            // The empty second field pushes each metadata value into the third column, under the
            // chambers heading.
            final String[] SURFACE_AREA = {resources.getString("sample.surfaceArea"), "", String.valueOf(sample.getSurfaceArea())};
            writer.writeNext(SURFACE_AREA,false);
            final String[] LENGTH = {resources.getString("sample.length"), "", String.valueOf(sample.getLength())};
            writer.writeNext(LENGTH,false);
            final String[] HAUL_NUMBER = {resources.getString("sample.haulNumber"), "", String.valueOf(sample.getHaulNumber())};
            writer.writeNext(HAUL_NUMBER,false);
            final String[] SAMPLE_VOLUME = {resources.getString("sample.sampleVolume"), "" ,String.valueOf(sample.getSampleVolume())};
            writer.writeNext(SAMPLE_VOLUME,false);
            final String[] CONCENTRATED_SAMPLE_VOLUME = {resources.getString("sample.concentratedSampleVolume"), "", String.valueOf(sample.getConcentratedSampleVolume())};
            writer.writeNext(CONCENTRATED_SAMPLE_VOLUME,false);
            final String[] CHAMBER_VOLUME = {resources.getString("sample.chamberVolume"), "", String.valueOf(sample.getChamberVolume())};
            writer.writeNext(CHAMBER_VOLUME,false);
            // Chambers counted is the largest chamber count of any species, not a sum: species
            // counted in 3, 5 and 2 chambers give 5, and an empty list gives 0.
            final String[] CHAMBERS = {resources.getString("sample.chamberCounted"), "",
                    String.valueOf(sample.getSpecies().stream()
                            .mapToInt(SpeciesInSample::getChambers)
                            .max().orElse(0))};
            writer.writeNext(CHAMBERS,false);
            writer.writeNext(new String[]{},false);
            List<SpeciesInSample> speciesList = sample.getSpecies();
            // Numbers go through String.valueOf, so doubles always use a dot as the decimal mark,
            // whatever the separator.
            for (SpeciesInSample species : speciesList) {
                final String[] ROW = {
                        species.getSpecies().toString(),
                        String.valueOf(species.getCount()),
                        String.valueOf(species.getChambers()),
                        String.valueOf(species.getPercentage()),
                        String.valueOf(species.getIndPerDM2()),
                        String.valueOf(species.getIndPerDM3()),
                        String.valueOf(species.getIndPerM3())};
                writer.writeNext(ROW,false);
            }
            writer.writeNext(new String[]{},false);
            // Counts, percentages and densities are summed across species, but the chambers column
            // repeats the maximum; counts of 4 and 6 give 10.
            final String[] SUMS = {
                    resources.getString("export.totals"),
                    String.valueOf(speciesList.stream()
                            .mapToInt(SpeciesInSample::getCount)
                            .sum()),
                    String.valueOf(sample.getSpecies().stream()
                            .mapToInt(SpeciesInSample::getChambers)
                            .max().orElse(0)),
                    String.valueOf(speciesList.stream()
                            .mapToDouble(SpeciesInSample::getPercentage)
                            .sum()),
                    String.valueOf(speciesList.stream()
                            .mapToDouble(SpeciesInSample::getIndPerDM2)
                            .sum()),
                    String.valueOf(speciesList.stream()
                            .mapToDouble(SpeciesInSample::getIndPerDM3)
                            .sum()),
                    String.valueOf(speciesList.stream()
                            .mapToDouble(SpeciesInSample::getIndPerM3)
                            .sum())};
            writer.writeNext(SUMS,false);
            // Flushing moves the writer's buffered text into the stream before try-with-resources
            // closes it.
            writer.flush();
        } catch (IOException | NullPointerException | MissingResourceException | ClassCastException e) {
            throw new FileExportException("Unable to export sample '" + sample + "' to:'" + file + "' ",e);
        }
        LOGGER.info("Sample '{}' successfully writen to:'{}'.", sample, file);
    }

    @Override
    public void export(File file, CalculationType calculationType, Sample[] samples) {
        // No byte order mark is written here, and FileWriter uses the default charset; the
        // CSVWriter is the resource, so closing it also closes the file.
        try (CSVWriter writer = new CSVWriter(new FileWriter(file),settings.getCsvColumnSeparator().charAt(0));){
            // Arrays.asList returns a view backed by samples, so the date sort below also reorders
            // the caller's array; a null sample date throws NullPointerException.
            List<Sample> sampleList = Arrays.asList(samples);

            // get all species used
            List<Species> list = new ArrayList<>();
            // Collects every species from every sample, duplicates included; distinct then removes
            // duplicates by equals, and the rest are ordered by name, ignoring case.
            sampleList.forEach(sample->{
                sample.getSpecies().forEach(s->list.add(s.getSpecies()));
            });
            // sort species by name
            Species[] orderedSpecies = list.stream().distinct().sorted((a,b)->a.toString().compareToIgnoreCase(b.toString())).toArray(Species[]::new);

            // write header row
            String[] row = new String[orderedSpecies.length + 2];
            // Species names start at index 2, and the two slots above the index and date columns
            // stay null.
            for (int i=0;i<orderedSpecies.length;i++) {
                row[i+2] = orderedSpecies[i].toString();
            }
            writer.writeNext(row,false);
            writer.flush();

            // sort samples by date
            sampleList.sort(Comparator.comparing(Sample::getSampleDate));
            int samplesSize = sampleList.size();
            for (int i=0;i<samplesSize;i++) {
                // write one row - sample with values of all species
                List<String> sampleRow = new ArrayList<>();
                Sample current = sampleList.get(i);
                // The first column is the zero-based position after sorting by date, not an
                // identifier of the sample.
                sampleRow.add(String.valueOf(i));
                sampleRow.add(current.getSampleDate().format(DateTimeFormatter.ISO_DATE));
                // add species values - in the order of species list
                List<SpeciesInSample> speciesInSample = current.getSpecies();

                for (int speciesIndex=0;speciesIndex<orderedSpecies.length;speciesIndex++) {
                    Species species = orderedSpecies[speciesIndex];
                    // Matching uses equals, as distinct did; if a sample lists the same species
                    // twice, only the first entry counts.
                    Optional<SpeciesInSample> findFirst = speciesInSample.stream().filter(s -> species.equals(s.getSpecies())).findFirst();
                    if (findFirst.isPresent()) {
                        // IND_DM2 selects individuals per dm², and any other type selects per m³;
                        // absent species get 0. With species A and B and a sample holding only B,
                        // the row is index, date, 0, B's value.
                        sampleRow.add(String.valueOf(calculationType == CalculationType.IND_DM2 ? findFirst.get().getIndPerDM2() : findFirst.get().getIndPerM3()));
                    } else {
                        sampleRow.add("0");
                    }
                }
                writer.writeNext(sampleRow.toArray(new String[sampleRow.size()]),false);
                writer.flush();
            }
        }catch (IOException | NullPointerException | MissingResourceException | ClassCastException e) {
            throw new FileExportException("Unable to export samples to:'" + file + "' ",e);
        }
        // Written only when no exception occurred; the count is the number of input samples, one
        // row each.
        LOGGER.info("{} Samples successfully written to:'{}'.", samples.length, file);
    }
}
