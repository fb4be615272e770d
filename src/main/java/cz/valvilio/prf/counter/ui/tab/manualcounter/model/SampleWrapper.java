/*
 * Wraps a Sample entity in JavaFX properties that form controls can bind to, and writes the edited
 * values back through generateSample. The constructor copies entity values into properties. It
 * then splits the sample and processed timestamps into separate date and time properties, which
 * listeners keep in step with the combined values, and finally wraps each species entry. Adding a
 * species wrapper to the list links it to this sample and attaches checks. Those checks undo a
 * shortcut, species or sound already used by another entry, then show an informational alert with
 * a beep. generateSample mutates the one wrapped Sample instance and returns it.
 */
package cz.valvilio.prf.counter.ui.tab.manualcounter.model;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.entity.SpeciesInSample;
import cz.valvilio.prf.counter.ui.IconAlert;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleWrapper {

    final private static Logger LOGGER = LoggerFactory.getLogger(SampleWrapper.class);

    private StringProperty sampleType;

    private ObjectProperty<Location> location;

    /**
     * sampleDate and sampleTime are split views of sampleDayTime and are kept in step with it by
     * listeners. sampleDayTimeFormat holds the combined value as dd.MM.yyyy HH:mm:ss text, or an
     * empty string when the entity had no sample date.
     */
    private ObjectProperty<LocalDate> sampleDate;
    private ObjectProperty<LocalTime> sampleTime;
    private ObjectProperty<LocalDateTime> sampleDayTime;
    private ObjectProperty<String> sampleDayTimeFormat;

    /**
     * Same arrangement as the sample timestamp: the processed date and time are split views of
     * processedDateTime, and processedDateTimeFormat is its formatted text, or empty when there is
     * none.
     */
    private ObjectProperty<LocalTime> processedTime;
    private ObjectProperty<LocalDate> processedDate;
    private ObjectProperty<LocalDateTime> processedDateTime;
    private ObjectProperty<String> processedDateTimeFormat;

    private DoubleProperty surfaceArea;
    private DoubleProperty length;
    private DoubleProperty sampleVolume;
    private DoubleProperty concentratedSampleVolume;
    private DoubleProperty chamberVolume;

    private IntegerProperty haulNumber;

    /**
     * Species rows of this sample. Every addition passes through the listener from
     * initializeSpeciesListListener, which links the row back to this sample and installs its
     * duplicate checks.
     */
    private ObservableList<SpeciesInSampleWrapper> speciesInSampleList;

    private StringProperty evaluatorName;
    private StringProperty description;

    /**
     * The single entity that the properties are loaded from and that generateSample writes back
     * into; it is never replaced after construction.
     */
    private final Sample sample;

    /**
     * Starts from a new, empty Sample, so every property begins with whatever defaults that entity
     * returns.
     */
    public SampleWrapper() {
        this(new Sample());
    }

    /**
     * The call order matters. The time split reads sampleDayTime and processedDateTime, which
     * initializeProperties creates. The list listener must exist before the species are added, or
     * they would get no back-links and no duplicate checks.
     */
    public SampleWrapper(final Sample SAMPLE) {
        this.sample = SAMPLE;
        initializeProperties();
        initializePrivateTimeProperties();
        initializeSpeciesListListener();
        // Each entity species is wrapped and added one at a time, so the list listener handles it
        // like a row added from the UI.
        SAMPLE.getSpecies().forEach(s -> {
            speciesInSampleList.addAll(new SpeciesInSampleWrapper(s));
        });
    }

    public ObjectProperty<Location> locationProperty() {
        return this.location;
    }

    public StringProperty evaluatorNameProperty() {
        return this.evaluatorName;
    }

    public StringProperty descriptionProperty() {
        return this.description;
    }

    public StringProperty sampleTypeProperty() {
        return this.sampleType;
    }

    public ObjectProperty<LocalDate> sampleDateProperty() {
        return this.sampleDate;
    }

    public ObjectProperty<LocalTime> sampleTimeProperty() {
        return this.sampleTime;
    }

    public ObjectProperty<LocalDateTime> sampleDayTimeProperty() {
        return sampleDayTime;
    }

    public ObjectProperty<String> sampleDayTimeFormatProperty() {
        return sampleDayTimeFormat;
    }

    public ObjectProperty<LocalTime> processedTimeProperty() {
        return this.processedTime;
    }

    public ObjectProperty<LocalDate> processedDateProperty() {
        return this.processedDate;
    }

    public ObjectProperty<LocalDateTime> processedDateTimeProperty() {
        return this.processedDateTime;
    }

    public ObjectProperty<String> processedDateTimeFormatProperty() {
        return processedDateTimeFormat;
    }

    public DoubleProperty surfaceAreaProperty() {
        return this.surfaceArea;
    }

    public DoubleProperty lengthProperty() {
        return this.length;
    }

    public DoubleProperty sampleVolumeProperty() {
        return this.sampleVolume;
    }

    public DoubleProperty concentratedSampleVolumeProperty() {
        return this.concentratedSampleVolume;
    }

    public DoubleProperty chamberVolumeProperty() {
        return this.chamberVolume;
    }

    /**
     * Read straight from the entity; no property backs it and generateSample does not set it.
     */
    public boolean isFinished() {
        return sample.isFinished();
    }

    /**
     * Copies every property into the wrapped entity and returns that same instance. Species are
     * rebuilt from the wrappers in list order, and the chamber count comes from getTotalChambers.
     */
    public Sample generateSample() {
        List<SpeciesInSample> list = new ArrayList<>();

        speciesInSampleList.stream()
                .map(SpeciesInSampleWrapper::getSpeciesInSample)
                .forEach(list::add);

        sample.setChamberVolume(this.chamberVolume.doubleValue());
        sample.setChambers(getTotalChambers());
        sample.setConcentratedSampleVolume(this.concentratedSampleVolume.doubleValue());
        sample.setDescription(description.get());
        sample.setEvaluatorName(this.evaluatorName.get());
        sample.setLength(this.length.get());
        sample.setLocation(this.location.get());
        // Only the combined date-time values are stored; the split date and time properties reach
        // the entity solely through them, so a time set while no combined value exists is not
        // saved.
        sample.setProcessedDate(this.processedDateTime.get());
        sample.setSampleDate(this.sampleDayTime.get());
        sample.setSampleType(this.sampleType.getValue());
        sample.setSampleVolume(this.sampleVolume.get());
        sample.setSpecies(list);
        sample.setSurfaceArea(this.surfaceArea.get());
        sample.setHaulNumber(this.haulNumber.get());

        return sample;
    }

    /**
     * The id and the two timestamps below come from the entity, not from properties, and
     * generateSample leaves them untouched.
     */
    public int getId() {
        return sample.getId();
    }

    public LocalDateTime getCreatedOn() {
        return sample.getCreatedOn();
    }

    public LocalDateTime getLastUpdatedOn() {
        return sample.getLastUpdatedOn();
    }

    /**
     * Written directly to the entity with no property, so it is kept by the next generateSample
     * without further steps.
     */
    public void setCounterType(String type) {
        this.sample.setCounterType(type);
    }

    /**
     * Returns the live list, not a copy; adding to it directly still runs the list listener.
     */
    public ObservableList<SpeciesInSampleWrapper> getSpeciesInSampleList() {
        return speciesInSampleList;
    }

    public boolean addSpeciesInSample(SpeciesInSampleWrapper speciesInSampleWrapper) {
        return speciesInSampleList.add(speciesInSampleWrapper);
    }

    /**
     * The declared exceptions are the unchecked ones List.remove may throw. The list listener acts
     * on added rows, so removing a row runs no extra handling: the removed wrapper keeps its links
     * and listeners, and their duplicate checks read the current list.
     */
    public boolean removeSpeciesInSampleList(SpeciesInSampleWrapper speciesInSampleWrapper) throws UnsupportedOperationException, NullPointerException, ClassCastException {
        return speciesInSampleList.remove(speciesInSampleWrapper);
    }

    public int getTotalChambers() {
        // Chambers are the maximum over all species, not the sum: species with 3, 5 and 2 chambers
        // give 5. An empty list gives 0.
        return speciesInSampleList.stream().mapToInt(m -> m.chambersProperty().get()).max().orElse(0);
    }

    @Override
    public String toString() {
        // Needs a non-null location and sample date. The date part uses the ISO year-month-day
        // form, not the dotted form of the format properties.
        return location.getValue().toString() + ", " + sampleDate.get().format(DateTimeFormatter.ISO_DATE);
    }

    @Override
    public int hashCode() {
        // Mixes every field with the multiply-by-67-and-add scheme; equals below compares the same
        // fields, so objects that are equal produce the same hash.
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.sampleType);
        hash = 67 * hash + Objects.hashCode(this.location);
        hash = 67 * hash + Objects.hashCode(this.sampleDate);
        hash = 67 * hash + Objects.hashCode(this.sampleTime);
        hash = 67 * hash + Objects.hashCode(this.sampleDayTime);
        hash = 67 * hash + Objects.hashCode(this.processedTime);
        hash = 67 * hash + Objects.hashCode(this.processedDate);
        hash = 67 * hash + Objects.hashCode(this.processedDateTime);
        hash = 67 * hash + Objects.hashCode(this.surfaceArea);
        hash = 67 * hash + Objects.hashCode(this.length);
        hash = 67 * hash + Objects.hashCode(this.sampleVolume);
        hash = 67 * hash + Objects.hashCode(this.concentratedSampleVolume);
        hash = 67 * hash + Objects.hashCode(this.chamberVolume);
        hash = 67 * hash + Objects.hashCode(this.haulNumber);
        hash = 67 * hash + Objects.hashCode(this.speciesInSampleList);
        hash = 67 * hash + Objects.hashCode(this.evaluatorName);
        hash = 67 * hash + Objects.hashCode(this.description);
        hash = 67 * hash + Objects.hashCode(this.sample);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Same class is required, then each field is compared in turn and the first difference
        // returns false; the wrapped entity is compared last.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SampleWrapper other = (SampleWrapper) obj;
        if (!Objects.equals(this.sampleType, other.sampleType)) {
            return false;
        }
        if (!Objects.equals(this.location, other.location)) {
            return false;
        }
        if (!Objects.equals(this.sampleDate, other.sampleDate)) {
            return false;
        }
        if (!Objects.equals(this.sampleTime, other.sampleTime)) {
            return false;
        }
        if (!Objects.equals(this.sampleDayTime, other.sampleDayTime)) {
            return false;
        }
        if (!Objects.equals(this.processedTime, other.processedTime)) {
            return false;
        }
        if (!Objects.equals(this.processedDate, other.processedDate)) {
            return false;
        }
        if (!Objects.equals(this.processedDateTime, other.processedDateTime)) {
            return false;
        }
        if (!Objects.equals(this.surfaceArea, other.surfaceArea)) {
            return false;
        }
        if (!Objects.equals(this.length, other.length)) {
            return false;
        }
        if (!Objects.equals(this.sampleVolume, other.sampleVolume)) {
            return false;
        }
        if (!Objects.equals(this.concentratedSampleVolume, other.concentratedSampleVolume)) {
            return false;
        }
        if (!Objects.equals(this.chamberVolume, other.chamberVolume)) {
            return false;
        }
        if (!Objects.equals(this.haulNumber, other.haulNumber)) {
            return false;
        }
        if (!Objects.equals(this.speciesInSampleList, other.speciesInSampleList)) {
            return false;
        }
        if (!Objects.equals(this.evaluatorName, other.evaluatorName)) {
            return false;
        }
        if (!Objects.equals(this.description, other.description)) {
            return false;
        }
        return Objects.equals(this.sample, other.sample);
    }

    private void initializeProperties() {
        // Pattern for the two text properties; a date-time therefore shows as day.month.year
        // followed by 24-hour hours:minutes:seconds.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
        // Each property takes the entity's current value once; later entity changes do not reach
        // these properties, and edits return only through generateSample.
        sampleType = new SimpleStringProperty(this.sample.getSampleType());
        location = new SimpleObjectProperty<>(this.sample.getLocation());
        surfaceArea = new SimpleDoubleProperty(this.sample.getSurfaceArea());
        length = new SimpleDoubleProperty(this.sample.getLength());
        sampleVolume = new SimpleDoubleProperty(this.sample.getSampleVolume());
        concentratedSampleVolume = new SimpleDoubleProperty(this.sample.getConcentratedSampleVolume());
        chamberVolume = new SimpleDoubleProperty(this.sample.getChamberVolume());
        evaluatorName = new SimpleStringProperty(this.sample.getEvaluatorName());
        description = new SimpleStringProperty(this.sample.getDescription());
        sampleDayTime = new SimpleObjectProperty<>(sample.getSampleDate());
        // A null sample date gives an empty string rather than formatted text, so bound text
        // fields show blank instead of failing.
        sampleDayTimeFormat = new SimpleObjectProperty<>((sample.getSampleDate()!=null)? sample.getSampleDate().format(formatter): "");
        processedDateTime = new SimpleObjectProperty<>(sample.getProcessedDate());
        processedDateTimeFormat = new SimpleObjectProperty<>((sample.getProcessedDate()!=null)? sample.getProcessedDate().format(formatter): "");
        haulNumber = new SimpleIntegerProperty(this.sample.getHaulNumber());
        // Starts empty; the constructor fills it after the list listener is attached.
        this.speciesInSampleList = FXCollections.observableArrayList();
    }

    public IntegerProperty haulNumberProperty() {
        return haulNumber;
    }

    private void initializePrivateTimeProperties() {

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

        // When the entity has a date, sampleDayTime already holds it, so splitting it cannot meet
        // null; otherwise both parts start empty.
        if (sample.getSampleDate() != null) {
            sampleDate = new SimpleObjectProperty<>(sampleDayTime.get().toLocalDate());
            sampleTime = new SimpleObjectProperty<>(sampleDayTime.get().toLocalTime());
        } else {
            sampleDate = new SimpleObjectProperty<>();
            sampleTime = new SimpleObjectProperty<>();
        }

        // Same split for the processed timestamp, guarded by its own null check.
        if (sample.getProcessedDate() != null) {
            processedDate = new SimpleObjectProperty<>(processedDateTime.get().toLocalDate());
            processedTime = new SimpleObjectProperty<>(processedDateTime.get().toLocalTime());
        } else {
            processedDate = new SimpleObjectProperty<>();
            processedTime = new SimpleObjectProperty<>();
        }

        // Rebuilds sampleDayTime from the new date and keeps its existing time part. Date, time
        // and combined value update each other. The cycle stops because a change listener fires
        // only when the new value differs by equals, and the split parts equal what they were set
        // from. Without a combined value the date takes the time part on its own, or midnight,
        // and a time waits for a date. A cleared date or time leaves the combined value as it is.
        sampleDate.addListener((ObservableValue<? extends LocalDate> observable, LocalDate oldValue, LocalDate newValue) -> {
            LOGGER.debug("SampleDateTime was altered by change in SampleDate.");
            if (newValue != null) {
                sampleDayTime.setValue(LocalDateTime.of(newValue, sampleDayTime.getValue() != null ? sampleDayTime.getValue().toLocalTime() : Objects.requireNonNullElse(sampleTime.getValue(), LocalTime.MIDNIGHT)));
            }
        });

        // Replaces only the time part. Example: combined 08:00 on day D, time set to 14:15, gives
        // day D at 14:15. The combined listener then writes D and 14:15 back, both equal to the
        // current parts, so no further event fires.
        sampleTime.addListener((ObservableValue<? extends LocalTime> observable, LocalTime oldValue, LocalTime newValue) -> {
            LOGGER.debug("SampleDateTime was altered by change in SampleTime.");
            if (newValue != null && sampleDayTime.getValue() != null) {
                sampleDayTime.setValue(LocalDateTime.of(sampleDayTime.getValue().toLocalDate(), newValue));
            }
        });

        // Same rules as the sample date and time above, applied to processedDate and
        // processedTime.
        processedDate.addListener((ObservableValue<? extends LocalDate> observable, LocalDate oldValue, LocalDate newValue) -> {
            LOGGER.debug("ProcessedDateTime was altered by change in ProcessedDate.");
            if (newValue != null) {
                processedDateTime.setValue(LocalDateTime.of(newValue, processedDateTime.getValue() != null ? processedDateTime.getValue().toLocalTime() : Objects.requireNonNullElse(processedTime.getValue(), LocalTime.MIDNIGHT)));
            }
        });

        // Like sampleTime: a new time changes processedDateTime only when a processed date-time
        // already exists.
        processedTime.addListener((ObservableValue<? extends LocalTime> observable, LocalTime oldValue, LocalTime newValue) -> {
            LOGGER.debug("PocessedDateTime was altered by change in ProcessedTime.");
            if (newValue != null && processedDateTime.getValue() != null) {
                processedDateTime.setValue(LocalDateTime.of(processedDateTime.getValue().toLocalDate(), newValue));
            }
        });

        // Pushes a new combined value into both parts and refreshes the text. Each part's own
        // listener rebuilds a value equal to this one, so the echo stops after one step.
        sampleDayTime.addListener((observable, oldValue, newValue) -> {
            LOGGER.debug("SampleDate and SampleTime was updated by change in SampleDateTime.");
            LocalDateTime l = sampleDayTime.get();
            sampleDate.setValue(l.toLocalDate());
            sampleTime.setValue(l.toLocalTime());
            sampleDayTimeFormat.setValue(l.format(formatter));
        });

        // Mirror of the sample listener for the processed timestamp: splits the new value into
        // date and time and regenerates the formatted text.
        processedDateTime.addListener((observable, oldValue, newValue) -> {
            LOGGER.debug("SampleDate and SampleTime was updated by change in SampleDateTime.");
            LocalDateTime l = processedDateTime.get();
            processedDate.setValue(l.toLocalDate());
            processedTime.setValue(l.toLocalTime());
            processedDateTimeFormat.setValue(l.format(formatter));
        });
    }

    private void initializeSpeciesListListener() {

        // Each change may hold several segments, so next() is looped until all are read; segments
        // that only remove or permute are passed over.
        speciesInSampleList.addListener((ListChangeListener) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    // Takes the first wrapper of the added range; the callers in this class add
                    // one wrapper per change.
                    final SpeciesInSampleWrapper speciesWrapper = (SpeciesInSampleWrapper) c.getAddedSubList().get(0);
                    // Gives the row a reference to the entity and to this wrapper, so it can reach
                    // its owning sample.
                    speciesWrapper.setSample(sample);
                    speciesWrapper.setSampleWrapper(this);

                    // Reject a shortcut key already used by another species and restore the previous one
                    speciesWrapper.shortCutProperty().addListener((observable, oldValue, newValue) -> {
                        if (newValue != null) {
                            // Counts other rows whose shortcut text equals the new one; the
                            // identity filter keeps the edited row from matching itself. Example:
                            // rows with shortcuts A and B, and B is changed to A, gives a count of
                            // 1, so B is restored.
                            int count = (int) speciesInSampleList.stream()
                                    .filter(p -> speciesWrapper != p)
                                    .filter(m -> m.shortCutProperty().isEqualTo(newValue).getValue())
                                    .count();
                            if (count > 0) {
                                // The restore runs later on the FX application thread, after the
                                // current change notification has finished. Setting the old value
                                // back fires this listener again, and that pass finds the old
                                // value still unused by the others.
                                Platform.runLater(() -> {
                                    ((StringProperty) observable).setValue(oldValue);
                                    LOGGER.debug("Prevented the use of the same shortcut key {}.", newValue);
                                    // The message text comes from the translator by key; the beep
                                    // plays once the dialog is shown, and showAndWait blocks until
                                    // the user closes it.
                                    Alert alert = new IconAlert(Alert.AlertType.INFORMATION, Translator.getTranslator().getString("information.shortcutAlreadyUsed"));
                                    alert.setHeaderText("");
                                    alert.setOnShown((t) -> {
                                        Jukebox.BAD_BEEP.play();
                                    });
                                    alert.showAndWait();
                                });
                            }
                        }
                    });

                    // Species duplicates are matched by equals through isEqualTo, and the species
                    // is restored and reported the same way as a shortcut.
                    speciesWrapper.speciesProperty().addListener((observable, oldValue, newValue) -> {
                        if (newValue != null) {
                            int count = (int) speciesInSampleList.stream()
                                    .filter(p -> speciesWrapper != p)
                                    .filter(m -> m.speciesProperty().isEqualTo(newValue).getValue())
                                    .count();
                            if (count > 0) {
                                Platform.runLater(() -> {
                                    ((ObjectProperty<Species>) observable).set(oldValue);
                                    LOGGER.debug("Prevented the use of the same species \"{}\" multiple times.", newValue);
                                    Alert alert = new IconAlert(Alert.AlertType.INFORMATION, Translator.getTranslator().getString("information.speciesAltreadyUsed"));
                                    alert.setHeaderText("");
                                    alert.setOnShown((t) -> {
                                        Jukebox.BAD_BEEP.play();
                                    });
                                    alert.showAndWait();
                                });
                            }
                        }
                    });

                    // Sounds are matched with ==, so two rows count as duplicates only when they
                    // hold the very same sound object.
                    speciesWrapper.soundProperty().addListener((observable, oldValue, newValue) -> {
                        if (newValue != null) {
                            int count = (int) speciesInSampleList.stream()
                                    .filter(p -> speciesWrapper != p)
                                    .filter(m -> m.getSound() == newValue)
                                    .count();
                            if (count > 0) {
                                Platform.runLater(() -> {
                                    ((ObjectProperty) observable).set(oldValue);
                                    LOGGER.debug("Prevented the use of the same sound \"{}\" multiple times.", newValue);
                                    // Uses its own translation key for the sound message; the rest
                                    // of the alert matches the two checks above.
                                    Alert alert = new IconAlert(Alert.AlertType.INFORMATION, Translator.getTranslator().getString("information.soundAltreadyUsed"));
                                    alert.setHeaderText("");
                                    alert.setOnShown((t) -> {
                                        Jukebox.BAD_BEEP.play();
                                    });
                                    alert.showAndWait();

                                });
                            }
                        }
                    });

                    LOGGER.debug("New model attribute was added.");
                }
            }
        });
    }
}
