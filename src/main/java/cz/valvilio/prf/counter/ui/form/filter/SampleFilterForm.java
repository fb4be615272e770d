/*
 * Collects optional sample filter criteria into a map: a sample date range, a processed date
 * range, a location and a deleted flag. The FXML template uses this VBox as its root and
 * controller. initialize binds label texts, attaches style listeners and disables the form, then
 * loads locations on a worker thread, sorts them by name and enables the form on the FX thread.
 * Each value change sets changedProperty and, in edit mode, marks the control "changed"; resetting
 * the property to false removes those marks. isValid accepts any input, since getData skips every
 * criterion left empty.
 */
package cz.valvilio.prf.counter.ui.form.filter;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.dao.impl.JpaFactory;
import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;
import cz.valvilio.prf.counter.util.form.FormInterface;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleFilterForm extends VBox implements FormInterface<Map<String, Object>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SampleFilterForm.class);
    public static final String FXML_RESOURCE = "/fxml/component/filter/SampleFilterForm.fxml";

    @FXML
    private ChoiceBox<Location> locationListInput;
    @FXML
    private DatePicker sampleToInput;
    @FXML
    private Label processedToLabel;
    @FXML
    private Label locationLabel;
    @FXML
    private Label sampleToLabel;
    @FXML
    private Label deletedLabel;
    @FXML
    private DatePicker processedFromInput;
    @FXML
    private Label sampleFromLabel;
    @FXML
    private DatePicker processedToInput;
    @FXML
    private Label processedFromLabel;
    @FXML
    private DatePicker sampleFromInput;
    @FXML
    private CheckBox deletedCheckBox;

    /**
     * Not final because it is assigned in initialize, during load, rather than in the constructor
     * body.
     */
    private AbstractEntityDao<Location> locationDao;
    private final Translator translator;
    private final BooleanProperty changedProperty;
    /**
     * When false, edits still set changedProperty but add no "changed" style.
     */
    private boolean editForm;

    /**
     * Translator and changedProperty must exist before load, because load calls initialize, which
     * binds labels to the translator and listeners to changedProperty.
     */
    public SampleFilterForm() {
        super();
        LOGGER.debug("Creating Sample filter form.");
        this.translator = Translator.getTranslator();
        this.changedProperty = new SimpleBooleanProperty();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        fxmlLoader.setResources(translator.getResources());
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
            LOGGER.debug("Sample filter form created.");
        } catch (IOException ex) {
            throw new FxmlTemplateLoadingException("Could not load view.", ex);
        }
    }

    public void initialize() {
        languageBindings();
        locationDao = JpaFactory.getLocationDao();
        bindCssChanges();
        setDisabled(true);
        // Locations are fetched off the FX thread; only the runLater block fills the box and
        // re-enables the form, so after a DaoException the form stays disabled and the failure is
        // only logged.
        new Thread(() -> {
            try {
                List<Location> findAll = locationDao.findAll();
                if (!findAll.isEmpty()) {
                    // String.compareTo is case-sensitive, so a name like "Beta" sorts before
                    // "alpha".
                    Comparator<Location> sortComparator = (Location first, Location second) -> first.getName().compareTo(second.getName());
                    Collections.sort(findAll, sortComparator);
                }
                Platform.runLater(() -> {
                    locationListInput.setItems(FXCollections.observableList(findAll));
                    // Resets changed so the form starts out unchanged once loading is done.
                    changedProperty.set(false);
                    setDisabled(false);
                    LOGGER.info("{} locations has been loaded and added to the view", findAll.size());
                });
            } catch (DaoException e) {
                LOGGER.info("Failed to load all the available Locations.");
            }
        }).start();
        LOGGER.info("Successfully initialized");
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Only criteria that were set get a key, so an empty map means no criterion was chosen.
     */
    @Override
    public Map<String, Object> getData() {
        Map<String, Object> params = new HashMap<>();
        LocalDate date = sampleFromInput.getValue();
        if (date != null) {
            // A "from" day starts at 00:00 and a "to" day ends at its last instant, so both days
            // are included.
            params.put("sampleDateFrom", LocalDateTime.of(date, LocalTime.MIN));
        }
        date = sampleToInput.getValue();
        if (date != null) {
            // LocalTime.MAX is 23:59:59.999999999, so choosing day D as both bounds covers all of
            // D.
            params.put("sampleDateTo", LocalDateTime.of(date, LocalTime.MAX));
        }
        date = processedFromInput.getValue();
        if (date != null) {
            params.put("processedDateFrom", LocalDateTime.of(date, LocalTime.MIN));
        }
        date = processedToInput.getValue();
        if (date != null) {
            params.put("processedDateTo", LocalDateTime.of(date, LocalTime.MAX));
        }
        Location location = locationListInput.getValue();
        if (location != null) {
            params.put("location", location);
        }
        // The deleted key is put, with value true, only when the box is ticked; unticked leaves
        // the key absent rather than false.
        if (deletedCheckBox.isSelected()) {
            params.put("deleted", deletedCheckBox.isSelected());
        }
        return params;
    }

    private void languageBindings() {
        sampleFromLabel.textProperty().bind(translator.getStringBinding("sample.filter.sampleDateFrom"));
        sampleToLabel.textProperty().bind(translator.getStringBinding("sample.filter.sampleDateTo"));
        processedFromLabel.textProperty().bind(translator.getStringBinding("sample.filter.processDateFrom"));
        processedToLabel.textProperty().bind(translator.getStringBinding("sample.filter.processDateTo"));
        locationLabel.textProperty().bind(translator.getStringBinding("sample.location"));
        deletedLabel.textProperty().bind(translator.getStringBinding("sample.filter.deleted"));
        LOGGER.debug("Language have been bound.");
    }

    private void bindCssChanges() {
        setCssChange(locationListInput, locationListInput.valueProperty());
        setCssChange(processedFromInput, processedFromInput.valueProperty());
        setCssChange(processedToInput, processedToInput.valueProperty());
        setCssChange(sampleFromInput, sampleFromInput.valueProperty());
        setCssChange(sampleToInput, sampleToInput.valueProperty());
        // Boolean.FALSE.equals also copes with a null new value.
        changedProperty.addListener((observable, oldValue, newValue) -> {
            if (Boolean.FALSE.equals(newValue)) {
                locationListInput.getStyleClass().remove("changed");
                processedFromInput.getStyleClass().remove("changed");
                processedToInput.getStyleClass().remove("changed");
                sampleFromInput.getStyleClass().remove("changed");
                sampleToInput.getStyleClass().remove("changed");
            }
        });
    }

    /**
     * Takes a raw ObservableValue with an invalidation listener so one helper serves the choice
     * box and the date pickers alike.
     */
    private void setCssChange(Control control, ObservableValue property) {
        property.addListener((c) -> {
            if (editForm && !control.getStyleClass().contains("changed")) {
                control.getStyleClass().add("changed");
            }
            changedProperty.set(true);
        });
    }

    /**
     * Forwards the caller's listener to the four date pickers and the location box.
     */
    @Override
    public void addListener(InvalidationListener listener) {
        sampleFromInput.valueProperty().addListener(listener);
        sampleToInput.valueProperty().addListener(listener);
        processedFromInput.valueProperty().addListener(listener);
        processedToInput.valueProperty().addListener(listener);
        locationListInput.valueProperty().addListener(listener);
    }

    @Override
    public BooleanProperty changedProperty() {
        return changedProperty;
    }

    @Override
    public boolean isEditForm() {
        return this.editForm;
    }

    @Override
    public void setEditForm(boolean editForm) {
        this.editForm = editForm;
    }

    @Override
    public boolean isChanged() {
        return changedProperty.get();
    }

    @Override
    public void setChanged(boolean changed) {
        changedProperty.set(changed);
    }

}
