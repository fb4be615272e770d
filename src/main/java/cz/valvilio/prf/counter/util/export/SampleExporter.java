/*
 * Contract for sample exporters: one method writes a single sample, the other writes several
 * samples reduced to one density type, and all share one date-time pattern.
 */
package cz.valvilio.prf.counter.util.export;

import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.exceptions.FileExportException;

import java.io.File;
import java.time.format.DateTimeFormatter;

public interface SampleExporter {

    enum CalculationType {
        IND_DM2,IND_M3
    }

    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    void export(File file, Sample sample) throws FileExportException;

    void export(File file, CalculationType calculationType, Sample[] samples) throws FileExportException;

}
