/*
 * Builds samples in memory, feeds them to the CSV and XLSX exporters and compares the written
 * files with expected text. REPORT is the single-sample layout: a header, the descriptive rows,
 * the measured values, one row per species and a total row. The workbook test reuses it with the
 * label rows split into two cells. The several-sample test checks the pivoted table, one column
 * per species and one row per sample, for two calculation types. All files go to the directory
 * from AppTestSupport.home().
 */
package cz.valvilio.prf.counter.util.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.valvilio.prf.counter.AppTestSupport;
import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.entity.SpeciesInSample;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sample exporters' files, line by line and cell by cell, against the figures worked out by
 * hand from the samples' values.
 */
class SampleExportersTest {

    private static final Species DAPHNIA = new Species("Daphnia", "pulex");
    private static final Species BOSMINA = new Species("Bosmina", "longirostris");
    private static final Species KERATELLA = new Species("Keratella", "cochlearis");

    /** One vertical haul sample; ind/m3 = 10 / (2 * chambers) * count / (50 / 100 * 2) * 4. */
    private static final List<String> REPORT = List.of(
            "Species;Count;Chambers;Percentage;ind/dm2;ind/dm3;ind/m3",
            "Lake",
            "first haul",
            "Sample type: Vertical haul",
            "Sample date: 01.05.2023 09:00",
            "Processing date: 02.05.2023 10:30",
            "",
            "Surface area;;50.0",
            "Length;;2.0",
            "Haul number;;4",
            "Sample volume;;1.5",
            "Concentrated volume;;10.0",
            "Chamber volume;;2.0",
            "Chambers counted;;2",
            "",
            "Daphnia pulex;30;2;60.0;0.375;0.3;300.0",
            "Bosmina longirostris;10;1;40.0;0.25;0.2;200.0",
            "",
            "Total;40;2;100.0;0.625;0.5;500.0");

    private static Path dir;

    @BeforeAll
    static void settings() throws Exception {
        dir = AppTestSupport.home();
    }

    private static Sample sample(String type, LocalDateTime date) {
        Location lake = new Location();
        lake.setName("Lake");
        Sample s = new Sample();
        s.setLocation(lake);
        s.setSampleType(type);
        s.setSampleDate(date);
        // The processing date is one day and 90 minutes after sampling, which is what the report
        // prints on its processing-date line.
        s.setProcessedDate(date.plusDays(1).plusMinutes(90));
        s.setDescription("first haul");
        s.setConcentratedSampleVolume(10);
        s.setChamberVolume(2);
        s.setSurfaceArea(50);
        s.setLength(2);
        s.setHaulNumber(4);
        s.setSampleVolume(1.5);
        return s;
    }

    private static Sample add(Sample sample, Species species, int count, int chambers) {
        SpeciesInSample e = new SpeciesInSample();
        e.setSample(sample);
        e.setSpecies(species);
        e.setCount(count);
        e.setChambers(chambers);
        // The entry goes into the sample's own species list, and add returns the sample so calls
        // can be nested.
        sample.getSpecies().add(e);
        return sample;
    }

    private static Sample haul() {
        Sample s = sample(Sample.TYPE_VERTICAL_HAUL, LocalDateTime.of(2023, 5, 1, 9, 0));
        // Daphnia: 10 / (2 * 2) * 30 / (50 / 100 * 2) * 4 = 2.5 * 30 / 1 * 4 = 300 ind/m3;
        // Bosmina: 10 / (2 * 1) * 10 / 1 * 4 = 200. Together they make 500, so the percentages are
        // 300 / 500 = 60.0 and 40.0. These come from the densities; the counts would give 75 and
        // 25. The ind/dm3 column is ind/m3 divided by 1000.
        return add(add(s, DAPHNIA, 30, 2), BOSMINA, 10, 1);
    }

    private static List<String> lines(File file) throws Exception {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The byte order mark is read as U+FEFF at the start of the first line and stripped, so
        // that line compares as plain text.
        lines.set(0, lines.get(0).replace("\uFEFF", ""));
        return lines;
    }

    @Test
    void singleSampleCsvHoldsHeaderSampleRowsSpeciesAndTotals() throws Exception {
        File file = dir.resolve("sample.csv").toFile();
        new CsvSampleExporter().export(file, haul());
        // 0xEF is the first byte of the UTF-8 byte order mark, so this proves the exporter writes
        // one.
        assertEquals((byte) 0xEF, Files.readAllBytes(file.toPath())[0]);
        // In the total row the chambers column shows 2, the Daphnia row's value, not the sum 3 of
        // both rows.
        assertEquals(REPORT, lines(file));
    }

    @Test
    void singleSampleXlsxHoldsTheSameCells() throws Exception {
        File file = dir.resolve("sample.xlsx").toFile();
        new XlsxSampleExporter().export(file, haul());

        // the workbook puts each label and its value in cells of their own
        List<String> expected = new ArrayList<>(REPORT);
        expected.set(3, "Sample type;Vertical haul");
        expected.set(4, "Sample date;01.05.2023 09:00");
        expected.set(5, "Processing date;02.05.2023 10:30");
        List<String> rows = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(file)) {
            assertEquals(1, workbook.getNumberOfSheets());
            // The only sheet is named after the location and the sample date, joined by an
            // underscore.
            Sheet sheet = workbook.getSheet("Lake_2023-05-01");
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                List<String> cells = new ArrayList<>();
                // A missing row yields no cells and a missing cell an empty string, so blank
                // report lines still join to an empty string.
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    // Every cell is read as a string, so the workbook is expected to hold even the
                    // numbers as text.
                    cells.add(cell == null ? "" : cell.getStringCellValue());
                }
                rows.add(String.join(";", cells));
            }
        }
        assertEquals(expected, rows);
    }

    @Test
    void severalSamplesMakeOneTableOfSpeciesForEachCalculation() throws Exception {
        // a discrete volume sample taken earlier: ind/m3 = 10 / (2 * chambers) * count / 2
        Sample earlier = sample(Sample.TYPE_DISCRETE_VOLUME, LocalDateTime.of(2023, 4, 1, 9, 0));
        // Keratella: 10 / (2 * 4) * 8 / 2 = 5.0 ind/m3; Daphnia: 10 / (2 * 1) * 4 / 2 = 10.0.
        earlier.setSampleVolume(2);
        add(add(earlier, KERATELLA, 8, 4), DAPHNIA, 4, 1);
        Sample[] samples = {haul(), earlier};

        File m3 = dir.resolve("m3.csv").toFile();
        new CsvSampleExporter().export(m3, SampleExporter.CalculationType.IND_M3, samples);
        // Species columns are sorted by name and rows by sample date, so the earlier sample comes
        // first even though it is passed second. The first column numbers the rows from 0, and a
        // species missing from a sample shows 0.
        assertEquals(List.of(
                ";;Bosmina longirostris;Daphnia pulex;Keratella cochlearis",
                "0;2023-04-01;0;10.0;5.0",
                "1;2023-05-01;200.0;300.0;0"), lines(m3));

        File dm2 = dir.resolve("dm2.csv").toFile();
        new CsvSampleExporter().export(dm2, SampleExporter.CalculationType.IND_DM2, samples);
        // The earlier sample's ind/dm2 values are its ind/m3 divided by 100 (10.0 becomes 0.1, 5.0
        // becomes 0.05), while the haul keeps the 0.25 and 0.375 of its single report.
        assertEquals(List.of(
                ";;Bosmina longirostris;Daphnia pulex;Keratella cochlearis",
                "0;2023-04-01;0;0.1;0.05",
                "1;2023-05-01;0.25;0.375;0"), lines(dm2));
    }
}
