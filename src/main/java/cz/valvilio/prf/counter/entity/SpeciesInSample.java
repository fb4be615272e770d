/*
 * Links one species to one sample as a composite-key entity holding counted individuals, counted
 * chambers and an opaque AppData payload. Density getters pass these counts and the owning
 * sample's volumes to Settings formulas, returning -1 when no formula applies. getPercentage
 * relates this entry's density to the total over the sample's entries.
 */
package cz.valvilio.prf.counter.entity;

import cz.valvilio.prf.counter.Settings;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity(name = "species_sample")
@Data
@EqualsAndHashCode(of = {"species", "count"})
@IdClass(SpeciesInSamplePK.class)
public class SpeciesInSample implements Serializable {
    // Together with sample this forms the key mirrored by SpeciesInSamplePK, while equality
    // compares only species and count.
    @Id
    @ManyToOne(targetEntity = Species.class)
    @JoinColumn(name = "species_id")
    private Species species;
    @Id
    @ManyToOne(targetEntity = Sample.class)
    @JoinColumn(name = "sample_id")
    private Sample sample;
    private int count;
    private int chambers;
    // Serialized counter data outgrows a plain binary column, so it is kept as a large object.
    @Lob
    @Column(name = "app_data")
    private AppData appData;

    public double getIndPerDM2() {
        if (sample != null) {
            return Settings.getIndPerDM2(sample.getConcentratedSampleVolume(), sample.getChamberVolume(), chambers, count, sample.getSurfaceArea(), sample.getHaulNumber());
        }
        return -1d;
    }

    public double getIndPerM3() {
        // Vertical haul also uses the sample length; discrete volume uses sampleVolume in place of
        // surface area and haul number.
        if (Sample.TYPE_VERTICAL_HAUL.equals(sample.getSampleType())) {
            return Settings.getIndPerM3Vertical(
                    sample.getConcentratedSampleVolume(),
                    sample.getChamberVolume(),
                    chambers,
                    count,
                    sample.getSurfaceArea(),
                    sample.getLength(),
                    sample.getHaulNumber()
            );
        } else if (Sample.TYPE_DISCRETE_VOLUME.equals(sample.getSampleType())) {
            return Settings.getIndPerM3Presny(sample.getConcentratedSampleVolume(), sample.getChamberVolume(), chambers, count, sample.getSampleVolume());
        }
        return -1d;
    }

    public double getPercentage() {
        if (sample != null) {
            // The sum includes this entry, so for densities of 30 and 70 this gives 30 and the
            // other 70.
            return this.getIndPerM3() / sample.getSpecies().stream().mapToDouble(SpeciesInSample::getIndPerM3).sum() * 100;
        }
        return -1d;
    }

    public double getIndPerDM3() {
        // With 1000 dm³ per m³, 5000 per m³ becomes 5 per dm³, and -1 becomes -0.001.
        return getIndPerM3()/1000;
    }
}
