/*
 * Wraps a stored SpeciesInSample entity in JavaFX properties so the manual counting tab can bind
 * to it and count individuals chamber by chamber. Per-chamber counts live in the observable
 * checkpoints list, and index selects the active chamber that add and resetChamber change. A
 * listener on that list keeps currentProperty equal to the active chamber's count and
 * totalProperty equal to the sum of all chambers. getSpeciesInSample writes the state back into
 * the same entity as a ManualCounterData snapshot. The density methods read sample-level volumes
 * and the sample type from the SampleWrapper given through setSampleWrapper.
 */
package cz.valvilio.prf.counter.ui.tab.manualcounter.model;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.entity.SpeciesInSample;
import cz.valvilio.prf.counter.ui.tab.manualcounter.entity.ManualCounterData;

import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeciesInSampleWrapper {

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(SpeciesInSampleWrapper.class);

    /**
     * Changed only through setStop; inside this class it is read by isStopped, toString, equals
     * and hashCode.
     */
    private final BooleanProperty stopProperty;

    private final StringProperty shortCutProperty;

    private final ObjectProperty<Species> speciesProperty;
    private final ObjectProperty<Jukebox> soundProperty;

    /**
     * Mirrors the count of the chamber at index; the checkpoints listener refreshes it on every
     * list change.
     */
    private final IntegerProperty currentProperty;
    /**
     * Starts from the entity's stored count, then becomes the sum of checkpoints once the list
     * changes.
     */
    private final IntegerProperty totalProperty;
    /**
     * Starts from the entity's stored chamber number; addNewCheckPoint and removeCheckpoint then
     * set it to the list size.
     */
    private final IntegerProperty chambersProperty;

    /**
     * One count per chamber. add and resetChamber need at least one entry, so an empty wrapper
     * needs addNewCheckPoint first.
     */
    private final ObservableList<Integer> checkpoints;
    /**
     * Defaults to 0 and is never bounds-checked; track, add and resetChamber rely on it pointing
     * into checkpoints.
     */
    private int index;
    /**
     * Stored and compared in equals, but getSpeciesInSample does not write it into
     * ManualCounterData, so it is not kept in the entity.
     */
    private final BooleanProperty hideProperty;
    private final IntegerProperty orderProperty;

    /**
     * Stays null until setSampleWrapper is called; getIndPerDM2 returns -1.0 in that case.
     */
    private SampleWrapper sampleWrapper;

    private final SpeciesInSample speciesInSample;

    /**
     * Wraps a fresh SpeciesInSample, so the wrapper starts with no app data and an empty chamber
     * list.
     */
    public SpeciesInSampleWrapper() {
        this(new SpeciesInSample());
    }

    public SpeciesInSampleWrapper(SpeciesInSample speciesInSample) {
        LOGGER.debug("Creating new wrapper...");
        this.speciesInSample = speciesInSample;

        stopProperty = new SimpleBooleanProperty(false);
        shortCutProperty = new SimpleStringProperty();
        // Read once here; changes to the entity afterwards are not picked up, while
        // getSpeciesInSample pushes this value back.
        speciesProperty = new SimpleObjectProperty(this.speciesInSample.getSpecies());
        soundProperty = new SimpleObjectProperty();
        currentProperty = new SimpleIntegerProperty(0);
        totalProperty = new SimpleIntegerProperty(this.speciesInSample.getCount());
        chambersProperty = new SimpleIntegerProperty(this.speciesInSample.getChambers());
        hideProperty = new SimpleBooleanProperty(false);
        orderProperty = new SimpleIntegerProperty(0);

        // No app data means the entity holds no counts from this tab yet, so the list starts empty
        // and no chamber is active.
        Object data = this.speciesInSample.getAppData();
        if (data == null) {
            checkpoints = FXCollections.observableArrayList();
        } else {

            // The cast requires the entity's app data to be a ManualCounterData; any other type
            // throws ClassCastException here.
            ManualCounterData appData = (ManualCounterData) data;
            checkpoints = FXCollections.observableArrayList(appData.getCheckpoints());
            shortCutProperty.set(appData.getShortCut());
            soundProperty.set(appData.getSound());
            orderProperty.set(appData.getOrder());

            // A restored wrapper activates its last chamber, e.g. stored counts [3, 5, 2] give
            // index 2 and current 2.
            if (!checkpoints.isEmpty()) {
                this.track(checkpoints.size() - 1);
            }
        }

        // Registered only after restoring, so filling the list above does not fire it. On each
        // change it refreshes current when index is still in range and recomputes the total; e.g.
        // [3, 5, 2] with index 1 after add becomes [3, 6, 2], current 6, total 11.
        checkpoints.addListener((InvalidationListener) (Observable observable1) -> {
            // After a removal the old index can lie past the end, so current is left for the
            // caller to set.
            if (checkpoints.size() > index) {
                currentProperty.setValue(checkpoints.get(index));
            }
            totalProperty.setValue(checkpoints.stream().mapToInt(p -> p).sum());
        });
        LOGGER.debug("Model wrapper successfully created.");
    }

    /**
     * Makes current chamber active.
     *
     * @param index - chamber index.
     */
    public void track(int index) {
        // The index must lie within checkpoints, because get throws otherwise.
        LOGGER.debug("Tracking {}", index);

        this.index = index;
        currentProperty.setValue(checkpoints.get(index));
    }

    public void addNewCheckPoint() {
        LOGGER.debug("Adding new checkpoint");
        // The listener fires while index still points at the previous chamber; track below then
        // switches current to the new chamber's 0. The total is unchanged since 0 is added.
        checkpoints.add(0);
        int size = checkpoints.size();

        this.track(size - 1);
        chambersProperty.set(size);
    }

    /**
     * Removes a chamber by position, because an int argument selects remove(int), not
     * remove(Object). The last remaining chamber then becomes active. Removing the only chamber
     * leaves none active and the current count at 0.
     */
    public void removeCheckpoint(int index) {
        // The listener runs during this removal with the old index, e.g. [4, 7] at index 1 becomes
        // [4] and total 4, and current is then set by track(0) below.
        checkpoints.remove(index);
        int size = checkpoints.size();

        if (size > 0) {
            this.track(size - 1);
        } else {
            currentProperty.setValue(0);
        }
        chambersProperty.set(size);
    }

    /**
     * Increments the active chamber and returns its new count; set fires the listener, which
     * updates current and total before the sound plays. For example, [3, 5] at index 0 becomes [4,
     * 5], returns 4, and total becomes 9.
     */
    public int add() {
        int value = checkpoints.get(index);
        checkpoints.set(index, ++value);

        Jukebox sound = soundProperty.get();
        if (sound != null) {
            sound.play();
        }
        return value;
    }

    /**
     * Zeroes only the active chamber; the listener then sets current to 0 and lowers the total by
     * the old count.
     */
    public void resetChamber() {
        checkpoints.set(index, 0);
    }

    /**
     * Returns the same entity instance it wraps, after overwriting its fields. Each call replaces
     * the app data with a new ManualCounterData built from an array copy of checkpoints plus
     * shortcut, sound and order.
     */
    public SpeciesInSample getSpeciesInSample() {
        speciesInSample.setChambers(chambersProperty.getValue());
        speciesInSample.setCount(totalProperty.getValue());
        speciesInSample.setSpecies(speciesProperty.getValue());
        speciesInSample.setAppData(new ManualCounterData(checkpoints.toArray(new Integer[checkpoints.size()]), shortCutProperty.get(), soundProperty.get(), orderProperty.getValue()));

        return speciesInSample;
    }

    /**
     * Gives this species' share of the summed ind/m³ of every species in the sample wrapper's
     * list, in percent, e.g. 20 out of 80 gives 25.0. A zero sum makes the double division give
     * NaN or Infinity.
     */
    public double getPercentage() {
        return getIndPerM3() / sampleWrapper.getSpeciesInSampleList().stream().mapToDouble(s -> s.getIndPerM3()).sum() * 100.0;
    }

    /**
     * Hands sample volumes, surface area and haul number from the sample wrapper, together with
     * this species' chamber count and total, to Settings; -1.0 marks a missing sample wrapper.
     */
    public double getIndPerDM2() {
        if (sampleWrapper != null) {
            return Settings.getIndPerDM2(sampleWrapper.concentratedSampleVolumeProperty().get(), sampleWrapper.chamberVolumeProperty().get(), chambersProperty.get(), totalProperty.get(), sampleWrapper.surfaceAreaProperty().get(), sampleWrapper.haulNumberProperty().get());
        } else {
            return -1.0;
        }
    }

    /**
     * Chooses the formula by sample type: vertical hauls use surface area, length and haul number,
     * discrete volumes use the sample volume, and any other type returns -1.0. Calls
     * setSampleWrapper must come first.
     */
    public double getIndPerM3() {

        if ("VERTICAL_HAUL".equals(sampleWrapper.sampleTypeProperty().get())) {
            return Settings.getIndPerM3Vertical(sampleWrapper.concentratedSampleVolumeProperty().get(), sampleWrapper.chamberVolumeProperty().get(), chambersProperty.get(), totalProperty.get(), sampleWrapper.surfaceAreaProperty().get(), sampleWrapper.lengthProperty().get(), sampleWrapper.haulNumberProperty().get());
        } else if ("DISCRETE_VOLUME".equals(sampleWrapper.sampleTypeProperty().get())) {
            return Settings.getIndPerM3Presny(sampleWrapper.concentratedSampleVolumeProperty().get(), sampleWrapper.chamberVolumeProperty().get(), chambersProperty.get(), totalProperty.get(), sampleWrapper.sampleVolumeProperty().get());

        } else {
            return -1.0;
        }

    }

    public double getIndPerDM3() {
        // 1 m³ holds 1000 dm³, so an unknown sample type's -1.0 comes out as -0.001.
        return getIndPerM3() / 1000.0;
    }

    public void setSound(Jukebox sound) {
        soundProperty.setValue(sound);
    }

    public Jukebox getSound() {
        return soundProperty.getValue();
    }

    public BooleanProperty stopProperty() {
        return this.stopProperty;
    }

    public ObjectProperty<Jukebox> soundProperty() {
        return this.soundProperty;
    }

    public StringProperty shortCutProperty() {
        return this.shortCutProperty;
    }

    public ObjectProperty<Species> speciesProperty() {
        return this.speciesProperty;
    }

    public IntegerProperty currentProperty() {
        return this.currentProperty;
    }

    public IntegerProperty totalProperty() {
        return this.totalProperty;
    }

    public IntegerProperty chambersProperty() {
        return this.chambersProperty;
    }

    public boolean isStopped() {
        return this.stopProperty.get();
    }

    public void setStop(boolean stop) {
        this.stopProperty.setValue(stop);
    }

    public String getShortCut() {
        return this.shortCutProperty.get();
    }

    public void setShortCut(String shortCut) {
        this.shortCutProperty.setValue(shortCut);
    }

    public Species getSpecies() {
        return this.speciesProperty.getValue();
    }

    public void setSpecies(Species species) {
        this.speciesProperty.setValue(species);
    }

    public int getCurrent() {
        return this.currentProperty.get();
    }

    public void setSample(Sample sample) {
        this.speciesInSample.setSample(sample);
    }

    public void setSampleWrapper(SampleWrapper sampleWrapper) {
        this.sampleWrapper = sampleWrapper;
    }

    public SampleWrapper getSampleWrapper() {
        return sampleWrapper;
    }

    /**
     * The listener overwrites this value on the next change to checkpoints.
     */
    @Deprecated
    public void setCurrent(int current) {
        this.currentProperty.setValue(current);
    }

    public int getTotal() {
        return this.totalProperty.get();
    }

    /**
     * The listener replaces this with the sum of checkpoints on the next list change.
     */
    @Deprecated
    public void setTotal(int total) {
        this.totalProperty.setValue(total);
    }

    /**
     * Returns the live list, so edits made through it fire the listener but leave index and
     * chambersProperty unchanged.
     */
    public ObservableList<Integer> getCheckpoints() {
        return checkpoints;
    }

    @Override
    public String toString() {
        return "SpeciesInSampleWrapper{"
                + "stopped=" + this.stopProperty.get()
                + ", shortCutProperty=" + this.shortCutProperty.getValue() + ""
                + ", sound=" + this.soundProperty.get()
                + ", speciesProperty=" + this.speciesProperty.getValue() + ""
                + ", currentProperty=" + this.currentProperty.get()
                + ", counts=" + checkpoints.size()
                + ", index=" + index
                + ", speciesInSample=" + speciesInSample
                + '}';
    }

    /**
     * Starts at 3 and folds in each field with multiplier 23. orderProperty is compared in equals
     * but not hashed here, which keeps equal objects' hashes equal.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 23 * hash + Objects.hashCode(this.stopProperty);
        hash = 23 * hash + Objects.hashCode(this.shortCutProperty);
        hash = 23 * hash + Objects.hashCode(this.speciesProperty);
        hash = 23 * hash + Objects.hashCode(this.soundProperty);
        hash = 23 * hash + Objects.hashCode(this.currentProperty);
        hash = 23 * hash + Objects.hashCode(this.checkpoints);
        hash = 23 * hash + this.index;
        hash = 23 * hash + Objects.hashCode(this.speciesInSample);
        hash = 23 * hash + Objects.hashCode(this.hideProperty);
        return hash;
    }

    /**
     * Requires the exact same class, then compares field by field and stops at the first
     * difference.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        final SpeciesInSampleWrapper other = (SpeciesInSampleWrapper) obj;

        if (!Objects.equals(this.stopProperty, other.stopProperty)) {
            return false;
        } else if (!Objects.equals(this.shortCutProperty, other.shortCutProperty)) {
            return false;
        } else if (!Objects.equals(this.speciesProperty, other.speciesProperty)) {
            return false;
        } else if (!Objects.equals(this.soundProperty, other.soundProperty)) {
            return false;
        } else if (!Objects.equals(this.currentProperty, other.currentProperty)) {
            return false;
        } else if (!Objects.equals(this.checkpoints, other.checkpoints)) {
            return false;
        } else if (this.index != other.index) {
            return false;
        } else if (!Objects.equals(this.hideProperty, other.hideProperty)) {
            return false;
        } else if (!Objects.equals(this.orderProperty, other.orderProperty)) {
            return false;
        } else {
            return Objects.equals(this.speciesInSample, other.speciesInSample);
        }
    }

    public BooleanProperty getHideProperty() {
        return hideProperty;
    }

    public void setHide(boolean hide) {
        this.hideProperty.setValue(hide);
    }

    /**
     * Unlike hide, the order is saved into ManualCounterData and restored by the constructor.
     */
    public IntegerProperty getOrderProperty() {
        return orderProperty;
    }

    public int getOrder() {
        return orderProperty.get();
    }

    public void setOrder(int order) {
        this.orderProperty.setValue(order);
    }

}
