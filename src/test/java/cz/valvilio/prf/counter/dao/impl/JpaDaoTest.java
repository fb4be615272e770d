/*
 * Each test gets its own in-memory H2 database, built from the program's persistence unit, with
 * the three DAOs sharing one factory, so no test sees another's rows; tearDown closes the factory.
 * The tests cover saving and updating, soft deletion, inclusive date ranges, ordering by several
 * parameters, lookup by genus and species, cascading of a sample's species entries with their app
 * data, and a failed commit that still closes its entity manager.
 */
package cz.valvilio.prf.counter.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.dao.params.OrderParam;
import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.entity.SpeciesInSample;
import cz.valvilio.prf.counter.ui.tab.manualcounter.entity.ManualCounterData;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.SessionFactory;
import org.hibernate.stat.Statistics;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The DAO rules on an H2 database built from the program's persistence unit.
 */
class JpaDaoTest {

    private EntityManagerFactory factory;
    private LocationJPADao locations;
    private SpeciesJPADao species;
    private SampleJPADao samples;

    @BeforeEach
    void setUp() throws Exception {
        Properties props = new Properties();
        props.load(getClass().getResourceAsStream("/properties/database.properties"));
        // A name taken from nanoTime keeps each test's in-memory database apart.
        props.setProperty("javax.persistence.jdbc.url", "jdbc:h2:mem:dao" + System.nanoTime());
        props.setProperty("javax.persistence.jdbc.user", "sa");
        props.setProperty("javax.persistence.jdbc.password", "");
        factory = Persistence.createEntityManagerFactory("persistenceUnit", props);
        locations = new LocationJPADao(factory);
        species = new SpeciesJPADao(factory);
        samples = new SampleJPADao(factory);
    }

    @AfterEach
    void tearDown() {
        factory.close();
    }

    private Location location(String name) throws Exception {
        Location l = new Location();
        l.setName(name);
        // The entity that saveOrUpdate returns is used, since the tests read its generated id and
        // stamps from it.
        return locations.saveOrUpdate(l);
    }

    private Sample sample(Location location, LocalDateTime date) {
        Sample s = new Sample();
        s.setLocation(location);
        s.setSampleType(Sample.TYPE_VERTICAL_HAUL);
        s.setSampleDate(date);
        // The processed date is always one day after the sample date, and the processed range
        // check depends on that.
        s.setProcessedDate(date.plusDays(1));
        return s;
    }

    @Test
    void saveOrUpdatePersistsNewAndUpdatesStored() throws Exception {
        Location stored = location("Lake");
        // A positive id shows the insert happened, since zero marks an unsaved entity.
        assertTrue(stored.getId() > 0);
        assertNotNull(stored.getCreatedOn());

        stored.setName("Pond");
        locations.saveOrUpdate(stored);

        // Still one row after the second save, so a stored entity is updated and not inserted
        // again.
        assertEquals(1, locations.findAll().size());
        Location read = locations.getSingle(stored.getId());
        assertEquals("Pond", read.getName());
        assertNotNull(read.getLastUpdatedOn());
    }

    @Test
    void softDeleteHidesRowUnlessDeletedAsked() throws Exception {
        Location keep = location("Keep");
        Location gone = location("Gone");
        locations.delete(gone);

        // The deleted criterion returns deleted rows as well as live ones, hence two.
        assertEquals(List.of(keep), locations.findAll());
        assertEquals(2, locations.findAll(Map.of("deleted", true)).size());

        Species sp = species.saveOrUpdate(new Species("Daphnia", "pulex"));
        species.delete(sp);
        assertTrue(species.findAll().isEmpty());

        Sample s = samples.saveOrUpdate(sample(keep, LocalDateTime.of(2020, 1, 1, 10, 0)));
        samples.delete(s);
        assertTrue(samples.findAll().isEmpty());
        assertEquals(1, samples.findAll(Map.of("deleted", true)).size());
    }

    @Test
    void sampleDateRangeCriteriaAreInclusive() throws Exception {
        Location lake = location("Lake");
        for (int day = 1; day <= 5; day++) {
            samples.saveOrUpdate(sample(lake, LocalDateTime.of(2021, 3, day, 12, 0)));
        }
        // Samples fall on days 1 to 5 at noon; from day 2 noon to day 4 noon finds days 2, 3 and
        // 4, so both bounds are inclusive.
        List<Sample> found = samples.findAll(Map.of(
                "sampleDateFrom", LocalDateTime.of(2021, 3, 2, 12, 0),
                "sampleDateTo", LocalDateTime.of(2021, 3, 4, 12, 0)));
        assertEquals(3, found.size());

        // Processed dates are days 2 to 6 at noon, so from day 6 at midnight leaves only the last
        // sample.
        found = samples.findAll(Map.of("processedDateFrom", LocalDateTime.of(2021, 3, 6, 0, 0)));
        assertEquals(1, found.size());
        assertEquals(LocalDateTime.of(2021, 3, 6, 12, 0), found.get(0).getProcessedDate());
    }

    @Test
    void orderParamOrdersAscendingAndDescending() throws Exception {
        species.saveOrUpdate(new Species("Bosmina", "longirostris"));
        species.saveOrUpdate(new Species("Daphnia", "pulex"));
        species.saveOrUpdate(new Species("Daphnia", "galeata"));

        // null criteria mean no filter; genus then species ascending puts Bosmina first and the
        // two Daphnia in species order.
        List<String> asc = species.findAll(null, List.of(
                new OrderParam("genus", OrderParam.Direction.ASCENT),
                new OrderParam("species", OrderParam.Direction.ASCENT)))
                .stream().map(Species::toString).collect(Collectors.toList());
        assertEquals(List.of("Bosmina longirostris", "Daphnia galeata", "Daphnia pulex"), asc);

        // Genus descending puts Daphnia before Bosmina while the species order inside Daphnia
        // stays ascending, so the second parameter only orders rows that tie on the first.
        List<String> desc = species.findAll(null, List.of(
                new OrderParam("genus", OrderParam.Direction.DESCENT),
                new OrderParam("species", OrderParam.Direction.ASCENT)))
                .stream().map(Species::toString).collect(Collectors.toList());
        assertEquals(List.of("Daphnia galeata", "Daphnia pulex", "Bosmina longirostris"), desc);
    }

    @Test
    void speciesFoundByGenusAndSpecies() throws Exception {
        species.saveOrUpdate(new Species("Daphnia", "pulex"));
        Species galeata = species.saveOrUpdate(new Species("Daphnia", "galeata"));

        assertEquals(List.of(galeata), species.findAll(Map.of("genus", "Daphnia", "species", "galeata")));
        // Both criteria must match, so an existing species under another genus finds nothing.
        assertTrue(species.findAll(Map.of("genus", "Bosmina", "species", "galeata")).isEmpty());
    }

    @Test
    void sampleStoredWithSpeciesCascadesAndReadsBack() throws Exception {
        Species daphnia = species.saveOrUpdate(new Species("Daphnia", "pulex"));
        Species bosmina = species.saveOrUpdate(new Species("Bosmina", ""));
        Sample s = sample(location("Lake"), LocalDateTime.of(2022, 6, 1, 8, 30));
        // Entries are added only to the sample's list, so storing the sample must cascade them;
        // one carries ManualCounterData and one has no app data.
        s.getSpecies().add(entry(s, daphnia, 12, 2,
                new ManualCounterData(new Integer[]{5, 7}, "A", Jukebox.BEEP_03, 0)));
        s.getSpecies().add(entry(s, bosmina, 3, 1, null));
        s.setChambers(2);
        Sample stored = samples.saveOrUpdate(s);

        Sample read = samples.getSingle(stored.getId());
        assertEquals(2, read.getSpecies().size());
        SpeciesInSample d = read.getSpecies().stream()
                .filter(e -> e.getSpecies().equals(daphnia)).findFirst().orElseThrow();
        assertEquals(12, d.getCount());
        assertEquals(2, d.getChambers());
        ManualCounterData data = (ManualCounterData) d.getAppData();
        // The checkpoints come back as an Integer array, compared as a list to check both contents
        // and order.
        assertEquals(List.of(5, 7), List.of(data.getCheckpoints()));
        assertEquals("A", data.getShortCut());
        assertEquals(Jukebox.BEEP_03, data.getSound());

        // a stored sample is updated with its entries, and takes a new one
        d.setCount(13);
        // Changing a count and adding a Keratella entry before one save checks that an update both
        // merges changed entries and persists new ones; three entries with a top count of 13 prove
        // both.
        Species keratella = species.saveOrUpdate(new Species("Keratella", "cochlearis"));
        read.getSpecies().add(entry(read, keratella, 1, 1, null));
        samples.saveOrUpdate(read);
        List<SpeciesInSample> updated = samples.getSingle(stored.getId()).getSpecies();
        assertEquals(3, updated.size());
        assertEquals(13, updated.stream().mapToInt(SpeciesInSample::getCount).max().getAsInt());
    }

    @Test
    void failedCommitClosesItsEntityManager() throws Exception {
        // Hibernate's statistics count opened and closed sessions; they are switched on only after
        // the setup saves, so only the three updates below are counted.
        Statistics statistics = factory.unwrap(SessionFactory.class).getStatistics();
        Location lake = location("Lake");
        Species daphnia = species.saveOrUpdate(new Species("Daphnia", "pulex"));
        Sample sample = samples.saveOrUpdate(sample(lake, LocalDateTime.of(2020, 1, 1, 10, 0)));
        statistics.setStatisticsEnabled(true);
        // too long for their columns, so each commit fails
        lake.setName("x".repeat(300));
        daphnia.setGenus("x".repeat(300));
        sample.setSampleType("x".repeat(300));

        // Each failing commit surfaces as DaoException.
        assertThrows(DaoException.class, () -> locations.update(lake));
        assertThrows(DaoException.class, () -> species.update(daphnia));
        assertThrows(DaoException.class, () -> samples.update(sample));
        // Three sessions opened and three closed shows that each failed update closed the entity
        // manager it opened.
        assertEquals(3, statistics.getSessionOpenCount());
        assertEquals(3, statistics.getSessionCloseCount());
    }

    /**
     * Links the entry to both the sample and the species; the caller still adds it to the sample's
     * list.
     */
    private static SpeciesInSample entry(Sample sample, Species species, int count, int chambers,
            ManualCounterData data) {
        SpeciesInSample e = new SpeciesInSample();
        e.setSample(sample);
        e.setSpecies(species);
        e.setCount(count);
        e.setChambers(chambers);
        e.setAppData(data);
        return e;
    }
}
