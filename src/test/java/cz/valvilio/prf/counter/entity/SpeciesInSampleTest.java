/*
 * Checks the per-volume, per-area and percentage figures of SpeciesInSample against hand-computed
 * values from one fixed sample. entry adds each entry to its sample's list, because a percentage
 * is taken over all entries of the sample.
 */
package cz.valvilio.prf.counter.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The figures an entry computes from its sample's values.
 */
class SpeciesInSampleTest {

    private static Sample sample(String type) {
        Sample s = new Sample();
        s.setSampleType(type);
        s.setConcentratedSampleVolume(10);
        s.setChamberVolume(2);
        s.setSurfaceArea(50);
        s.setLength(2);
        s.setHaulNumber(4);
        s.setSampleVolume(1.5);
        return s;
    }

    private static SpeciesInSample entry(Sample sample, int count, int chambers) {
        SpeciesInSample e = new SpeciesInSample();
        e.setSample(sample);
        // Putting the count into the species name keeps two entries of one sample from having
        // equal species.
        e.setSpecies(new Species("Daphnia", "pulex" + count));
        e.setCount(count);
        e.setChambers(chambers);
        sample.getSpecies().add(e);
        return e;
    }

    @Test
    void indPerM3FollowsTheSampleType() {
        // density 10 / (2 * 5) * 3 = 3; vertical haul: 3 / (50 / 100 * 2) * 4 = 12
        assertEquals(12, entry(sample(Sample.TYPE_VERTICAL_HAUL), 3, 5).getIndPerM3(), 1e-9);
        // Per dm3 is the per m3 value divided by 1000, so 12 becomes 0.012.
        assertEquals(0.012, entry(sample(Sample.TYPE_VERTICAL_HAUL), 3, 5).getIndPerDM3(), 1e-12);
        // discrete volume: 3 / 1.5 = 2
        assertEquals(2, entry(sample(Sample.TYPE_DISCRETE_VOLUME), 3, 5).getIndPerM3(), 1e-9);
        // A type other than the two known ones yields -1.
        assertEquals(-1, entry(sample("OTHER"), 3, 5).getIndPerM3(), 0);
    }

    @Test
    void indPerDM2AndPercentage() {
        Sample s = sample(Sample.TYPE_VERTICAL_HAUL);
        SpeciesInSample first = entry(s, 3, 5);
        SpeciesInSample second = entry(s, 1, 5);
        // density 3 / (50 * 4)
        assertEquals(0.015, first.getIndPerDM2(), 1e-12);
        // 12 of 12 + 4
        assertEquals(75, first.getPercentage(), 1e-9);
        assertEquals(25, second.getPercentage(), 1e-9);
    }
}
