/*
 * Writes one sample to an .xlsx workbook with Apache POI, following the CSV layout on a single
 * sheet: a translated header, metadata rows, species rows and a totals row. The whole workbook is
 * built in memory and reaches the file only at the end, so a failure before that point leaves the
 * target file untouched. rowId and cellId act as a cursor, and increments that skip a createRow
 * leave blank rows. Every value is stored as a text cell.
 */
package cz.valvilio.prf.counter.util.export;

import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.entity.SpeciesInSample;
import cz.valvilio.prf.counter.exceptions.FileExportException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XlsxSampleExporter implements SampleExporter{

    private static final Logger LOGGER = LoggerFactory.getLogger(XlsxSampleExporter.class);
    private final Settings settings = Settings.getSettings();
    private final Translator translator = Translator.getTranslator();

    @Override
    public void export(File file, Sample sample) throws FileExportException {
        try (Workbook workbook = new XSSFWorkbook()) {
            // The sheet name joins the location and the ISO sampling date; a null location or date
            // throws NullPointerException, which the catch below does not handle.
            Sheet sheet = workbook.createSheet(sample.getLocation() + "_" + sample.getSampleDate().format(DateTimeFormatter.ISO_DATE));
            ResourceBundle resources = translator.getResources();
            // Zero-based row and column of the next cell; each block resets cellId and advances
            // rowId before creating its row.
            int rowId = 0, cellId = 0;
            Row row = sheet.createRow(rowId);
            Cell cell;
            String[] cells = {
                    resources.getString("speciesInSample.species"),
                    resources.getString("speciesInSample.count"),
                    resources.getString("speciesInSample.chambers"),
                    resources.getString("speciesInSample.percentage"),
                    resources.getString("speciesInSample.inDM2"),
                    resources.getString("speciesInSample.inDM3"),
                    resources.getString("speciesInSample.inM3")};
            // Header labels fill row 0, columns 0 to 6, in the same order as the species rows and
            // the totals.
            for (String s : cells) {
                cell = row.createCell(cellId);
                cell.setCellValue(s);
                cellId++;
            }
            cellId=0;
            // write meta data
            rowId++;
            row = sheet.createRow(rowId);
            cell = row.createCell(cellId);
            cell.setCellValue(sample.getLocation().toString());

            cellId=0;
            rowId++;
            row = sheet.createRow(rowId);
            cell = row.createCell(cellId);
            cell.setCellValue(sample.getDescription());

            cellId=0;
            rowId++;
            row = sheet.createRow(rowId);
            cell = row.createCell(cellId);
            // Unlike the CSV export, label and value sit in separate cells: the label goes in
            // column 0, and the type string, used as a bundle key, is translated into column 1.
            cell.setCellValue(resources.getString("sample.sampleType"));
            cellId++;
            cell = row.createCell(cellId);
            cell.setCellValue(resources.getString(sample.getSampleType()));

            cellId=0;
            rowId++;
            row = sheet.createRow(rowId);
            cell = row.createCell(cellId);
            cell.setCellValue(resources.getString("sample.sampleDate"));
            cellId++;
            cell = row.createCell(cellId);
            // Both dates use the shared dd.MM.yyyy HH:mm formatter; the processed date follows on
            // row 5.
            cell.setCellValue(sample.getSampleDate().format(formatter));

            cellId=0;
            rowId++;
            row = sheet.createRow(rowId);
            cell = row.createCell(cellId);
            cell.setCellValue(resources.getString("sample.processDate"));
            cellId++;
            cell = row.createCell(cellId);
            cell.setCellValue(sample.getProcessedDate().format(formatter));

            // This advance reaches row 6 without creating it, which leaves a blank row, so the
            // next block starts at row 7.
            cellId=0;
            rowId++;

            cellId=0;
            rowId++;
            row = sheet.createRow(rowId);
            cell = row.createCell(cellId);
            cell.setCellValue(resources.getString("sample.surfaceArea"));
            // The double increment skips column 1, so values land in column 2 under the chambers
            // heading, as in the CSV export; rows 7 to 13 follow this pattern.
            cellId++;
            cellId++;
            cell = row.createCell(cellId);
            cell.setCellValue(String.valueOf(sample.getSurfaceArea()));

            cellId=0;
            rowId++;
            row = sheet.createRow(rowId);
            cell = row.createCell(cellId);
            cell.setCellValue(resources.getString("sample.length"));
            cellId++;
            cellId++;
            cell = row.createCell(cellId);
            cell.setCellValue(String.valueOf(sample.getLength()));

            cellId=0;
            rowId++;
            row = sheet.createRow(rowId);
            cell = row.createCell(cellId);
            cell.setCellValue(resources.getString("sample.haulNumber"));
            cellId++;
            cellId++;
            cell = row.createCell(cellId);
            cell.setCellValue(String.valueOf(sample.getHaulNumber()));

            cellId=0;
            rowId++;
            row = sheet.createRow(rowId);
            cell = row.createCell(cellId);
            cell.setCellValue(resources.getString("sample.sampleVolume"));
            cellId++;
            cellId++;
            cell = row.createCell(cellId);
            cell.setCellValue(String.valueOf(sample.getSampleVolume()));

            cellId=0;
            rowId++;
            row = sheet.createRow(rowId);
            cell = row.createCell(cellId);
            cell.setCellValue(resources.getString("sample.concentratedSampleVolume"));
            cellId++;
            cellId++;
            cell = row.createCell(cellId);
            cell.setCellValue(String.valueOf(sample.getConcentratedSampleVolume()));

            cellId=0;
            rowId++;
            row = sheet.createRow(rowId);
            cell = row.createCell(cellId);
            cell.setCellValue(resources.getString("sample.chamberVolume"));
            cellId++;
            cellId++;
            cell = row.createCell(cellId);
            cell.setCellValue(String.valueOf(sample.getChamberVolume()));

            cellId=0;
            rowId++;
            row = sheet.createRow(rowId);
            cell = row.createCell(cellId);
            cell.setCellValue(resources.getString("sample.chamberCounted"));
            cellId++;
            cellId++;
            cell = row.createCell(cellId);
            // Chambers counted is the maximum over species, not the sum: 3, 5 and 2 give 5, and an
            // empty list gives 0.
            cell.setCellValue(String.valueOf(sample.getSpecies().stream()
                            .mapToInt(SpeciesInSample::getChambers)
                            .max().orElse(0)));

            // rowId becomes 14 without a row being created, and each loop pass advances before
            // creating, so row 14 stays blank and species start at row 15.
            cellId=0;
            rowId++;
            // write species data
            List<SpeciesInSample> speciesList = sample.getSpecies();
            for (SpeciesInSample species : speciesList) {
                cellId = 0;
                rowId++;
                row = sheet.createRow(rowId);
                cells = new String[] {
                        species.getSpecies().toString(),
                        String.valueOf(species.getCount()),
                        String.valueOf(species.getChambers()),
                        String.valueOf(species.getPercentage()),
                        String.valueOf(species.getIndPerDM2()),
                        String.valueOf(species.getIndPerDM3()),
                        String.valueOf(species.getIndPerM3())};
                for (String s:cells) {
                    cell = row.createCell(cellId);
                    cell.setCellValue(s);
                    cellId++;
                }
            }
            // These two advances leave row 15+n blank for n species and put the totals on row
            // 16+n; with no species, rows 14 and 15 are blank and the totals land on row 16.
            cellId=0;
            rowId++;
            // write totals
            cellId=0;
            rowId++;
            row = sheet.createRow(rowId);
            // Counts, percentages and densities are summed, while the chambers column repeats the
            // maximum; counts of 4 and 6 give 10.
            cells = new String[]{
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
            for (String s:cells) {
                cell = row.createCell(cellId);
                cell.setCellValue(s);
                cellId++;
            }

            // The file is opened only now, once the sheet is complete; its stream closes before
            // the workbook does.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                workbook.write(fos);
            }
        } catch (IOException e) {
            // Only IOException is caught here, so missing bundle keys or null sample fields
            // propagate unwrapped.
            throw new FileExportException("Unable to export sample '" + sample + "' to:'" + file + "' ",e);
        }
    }

    @Override
    public void export(File file, CalculationType calculationType, Sample[] samples) throws FileExportException {

    }
}
