/*
 * Persists one sample taken at a location, together with its species entries and the volumes and
 * counts that SpeciesInSample reads to compute densities. The sampleType string picks the density
 * formula by matching one of the two TYPE constants. Entries load eagerly with the sample and
 * share its lifecycle through cascade and orphan removal.
 */
package cz.valvilio.prf.counter.entity;

import cz.valvilio.prf.counter.Translator;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Data
@EqualsAndHashCode(callSuper = true)
public class Sample extends AbstractEntity {
    /**
     * Only these two sampleType values select a per-cubic-metre formula; any other value makes
     * getIndPerM3 return -1.
     */
    public static final String TYPE_VERTICAL_HAUL = "VERTICAL_HAUL";
    public static final String TYPE_DISCRETE_VOLUME = "DISCRETE_VOLUME";

    /**
     * Required, and at most 32 characters, so a constant longer than that would not fit the
     * column.
     */
    @Column(nullable = false, length = 32, name = "sample_type")
    private String sampleType;

    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    private Location location;

    @Column(nullable = false, name = "sample_date")
    private LocalDateTime sampleDate;
    @Column(nullable = false, name = "processed_date")
    private LocalDateTime processedDate;
    @Column(name = "evaluator")
    private String evaluatorName;
    private String description;

    /**
     * SpeciesInSample.sample owns the join. Saving or removing a Sample cascades to its entries,
     * and an entry dropped from the list is deleted when the Sample is updated.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, mappedBy = "sample", orphanRemoval = true)
    private List<SpeciesInSample> species = new ArrayList<>();

    private boolean finished;

    /**
     * Unset primitive measurements default to 0 and are passed to the Settings formulas as they
     * are.
     */
    @Column(name = "surface_area")
    private double surfaceArea;
    private double length;
    @Column(name = "sample_volume")
    private double sampleVolume;
    @Column(name = "concentrated_sample_volume")
    private double concentratedSampleVolume;
    @Column(name = "chamber_volume")
    private double chamberVolume;
    @Column
    private int chambers;
    @Column(name = "haul_number")
    private int haulNumber;

    @Column(name = "counter_type", length = 32)
    private String counterType;

    @Override
    public String toString() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        Translator lang = Translator.getTranslator();
        // A soft-deleted sample shows only the marker; a null sampleDate leaves an empty slot
        // between the commas.
        return super.getDeletedOn() != null ? "[DELETED]" :
                location + " , " +
                        (sampleDate != null ? sampleDate.format(formatter) : "") + " , " +
                        lang.getString("sample.chambers") + " " + this.chambers;
    }
}
