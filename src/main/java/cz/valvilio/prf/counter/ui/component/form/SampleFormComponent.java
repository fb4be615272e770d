/*
 * Builds a JavaFX form for entering a sample, with the object acting as both the FXML root and its
 * controller, so FXMLLoader injects the @FXML fields and then calls initialize. initialize binds
 * label texts to translation keys, fills the location combo box from the location DAO on a later
 * FX pulse, and attaches listeners that add the "changed" and "badInput" style classes to the
 * inputs. These listeners share changedProperty: each input event sets it to true, and setting it
 * back to false removes "changed" from the controls, while editForm decides whether "changed" is
 * added at all. isValid checks the fields in a fixed order and focuses the first failing control;
 * addListener lets a caller observe the same inputs.
 */
package cz.valvilio.prf.counter.ui.component.form;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.dao.impl.JpaFactory;
import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.dialog.form.LocationFormDialog;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.util.converter.LocalDateStringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sample abstract form component.
 */
public class SampleFormComponent extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger(SampleFormComponent.class);
    /**
     * Resolved through getClass().getResource on the classpath; because the constructor calls
     * setRoot(this), the template has to use an fx:root element.
     */
    public static final String FXML_RESOURCE = "/fxml/component/form/SampleForm.fxml";

    @FXML
    private Label labelLocation;
    @FXML
    private Label labelSampleDate;
    @FXML
    private Label labelProcessingDate;
    @FXML
    private Label labelSampleType;
    @FXML
    private Label labelSurfaceArea;
    @FXML
    private Label labelLength;
    @FXML
    private Label labelHaulNumber;
    @FXML
    private Label labelVolume;
    @FXML
    private Label labelConcentratedVolume;
    @FXML
    private Label labelChamberVolume;
    @FXML
    private Label labelEvaluator;
    @FXML
    private Label labelDescription;
    @FXML
    private Button buttonLocations;
    @FXML
    private Button buttonSampleDate;
    @FXML
    private Button buttonProcessingDate;
    @FXML
    private ComboBox<Location> locationInput;
    @FXML
    private ToggleGroup sampleTypeGroup;
    @FXML
    private RadioButton verticalHaulRadio;
    @FXML
    private RadioButton discreteVolumeRadio;
    @FXML
    private TextField sampleTimeInput;
    @FXML
    private DatePicker sampleDateInput;
    @FXML
    private DatePicker processingDateInput;
    @FXML
    private TextField processingTimeInput;
    @FXML
    private TextField surfaceAreaInput;
    @FXML
    private TextField lengthInput;
    @FXML
    private TextField haulNumberInput;
    @FXML
    private TextField volumeInput;
    @FXML
    private TextField concetratedVolumeInput;
    @FXML
    private TextField chamberVolumeInput;
    @FXML
    private TextField evaluatorInput;
    @FXML
    private TextArea descriptionInput;

    /**
     * Assigned in initialize rather than in the constructor; newLocation relies on it, so it is
     * only usable after FXML loading has run initialize.
     */
    private AbstractEntityDao<Location> ldao;
    private final Translator translator;
    /**
     * Becomes true on any watched input event; a caller resets it with setChanged(false), which
     * fires the style-clearing listener registered in bindCssChanges.
     */
    private final BooleanProperty changedProperty;
    /**
     * False by default, so a new form never gets "changed" classes; listeners read it when each
     * event fires, so calling setEditForm after construction still takes effect.
     */
    private boolean editForm;

    /**
     * translator and changedProperty are assigned before load() because load() runs initialize,
     * which uses the translator and registers listeners that write changedProperty.
     */
    public SampleFormComponent() {
        super();
        LOGGER.debug("Creating Sample abstract form.");
        translator = Translator.getTranslator();
        changedProperty = new SimpleBooleanProperty();

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        fxmlLoader.setResources(translator.getResources());
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
            LOGGER.debug("Sample abstract form created.");
        } catch (IOException ex) {
            // The checked IOException is wrapped so callers can construct the component without
            // handling it.
            throw new FxmlTemplateLoadingException("Could not load view.", ex);
        }
    }

    public void initialize() {
        languageBindings();

        ldao = JpaFactory.getLocationDao();
        // The location query is deferred to a later pulse on the FX thread, after FXML loading has
        // finished. If it fails, the error is logged and shown, and the combo box stays empty.
        Platform.runLater(() -> {
            try {
                List<Location> findAll = ldao.findAll();
                locationInput.setItems(FXCollections.observableList(findAll));
                LOGGER.info("{} locations has been loaded and added to the view", findAll.size());
            } catch (DaoException e) {
                LOGGER.error("Failed to load all available Locations", e);
                new ExceptionDialog(Alert.AlertType.ERROR, e, "exception.db.locations").show();
            }
        });

        // These user-data strings are what isValid compares against to choose which numeric fields
        // to check, and the same strings serve as translation keys for the radio texts.
        verticalHaulRadio.setUserData("VERTICAL_HAUL");
        discreteVolumeRadio.setUserData("DISCRETE_VOLUME");
        // Each selection change re-runs lockUnlockInputs, so the enabled fields always follow the
        // chosen sample type.
        sampleTypeGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            lockUnlockInputs(newValue);
            String value = (String) newValue.getUserData();
            LOGGER.info("{} Sample type selected", value);
        });
        // Listeners are attached only now, so values already present when FXML loading finishes do
        // not mark the form as changed.
        bindCssChanges();
        LOGGER.info("Successfully initialized");
    }

    /**
     * Opens the location dialog on a blank Location; only an OK result saves it. The whole list is
     * reloaded so the combo box contains the new entry, and the instance returned by saveOrUpdate
     * is selected, which also fires the location listeners and marks the form changed. If
     * saveOrUpdate throws, findAll is skipped and the existing list stays.
     */
    public void newLocation(ActionEvent event) {
        LocationFormDialog locationDialog = new LocationFormDialog();
        locationDialog.setLocation(new Location());
        Optional<ButtonType> result = locationDialog.showAndWait();
        if (result.isPresent() && ButtonType.OK.equals(result.get())) {
            try {
                Location newLocation = ldao.saveOrUpdate(locationDialog.getLocation());
                List<Location> findAll = ldao.findAll();
                locationInput.setItems(FXCollections.observableList(findAll));
                locationInput.setValue(newLocation);
                LOGGER.info("New location added {}.", newLocation);
            } catch (Exception e) {
                new ExceptionDialog(Alert.AlertType.INFORMATION, e, "exception.canNotPersist").showAndWait();
            }
        }
    }

    /**
     * Fills the sample date with today and the time as HH:mm:ss, e.g. 14:05:09, the pattern the
     * time listeners and isValid parse.
     */
    public void sampleTimeResetAction(ActionEvent event) {
        sampleDateInput.valueProperty().setValue(LocalDate.now());
        sampleTimeInput.textProperty().setValue(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
    }

    /**
     * Same as the sample reset, applied to the processing date and time fields.
     */
    public void processingTimeResetAction(ActionEvent event) {
        processingDateInput.valueProperty().setValue(LocalDate.now());
        processingTimeInput.textProperty().setValue(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
    }

    /**
     * Checks in order: chamber volume, concentrated volume, location, sample type, dates, times
     * (logged only), type-specific numbers, evaluator. It stops at the first failure, focusing
     * that control. NumberFormat.getInstance follows the default locale and parse reads only a
     * leading number, so "12abc" passes while "" or "abc" fail.
     */
    public boolean isValid() {
        NumberFormat format = NumberFormat.getInstance();

        try {
            // The parsed value is discarded; only whether parsing succeeds matters.
            format.parse(chamberVolumeInput.getText()).doubleValue();
        } catch (ParseException ex) {
            chamberVolumeInput.requestFocus();
            return false;
        }

        try {
            format.parse(concetratedVolumeInput.getText()).doubleValue();
        } catch (ParseException ex) {
            concetratedVolumeInput.requestFocus();
            return false;
        }

        if (locationInput.valueProperty().getValue() == null) {
            locationInput.requestFocus();
            return false;
        }

        // This is the only check that also shows a dialog; the others only move focus.
        if (sampleTypeGroup.getSelectedToggle() == null) {
            verticalHaulRadio.requestFocus();

            IconAlert alert = new IconAlert(Alert.AlertType.INFORMATION);
            alert.titleProperty().bind(translator.getStringBinding("dialog.information.title"));
            alert.headerTextProperty().bind(translator.getStringBinding("counter.dialog.info.type"));
            alert.showAndWait();
            return false;
        }

        if (sampleDateInput.valueProperty().get() == null) {
            sampleDateInput.requestFocus();
            return false;
        }

        if (processingDateInput.valueProperty().get() == null) {
            processingDateInput.requestFocus();
            return false;
        }

        if (sampleDateInput.valueProperty().get() == null) {
            sampleDateInput.requestFocus();
            return false;
        }

        // Invalid times are only logged, they do not fail the validation
        try {
            LocalTime.parse(processingTimeInput.getText(),
                    DateTimeFormatter.ofPattern("HH:mm:ss"));
        } catch (DateTimeParseException e) {
            LOGGER.debug("Failed to processing date '{}' as valid date.", processingTimeInput.getText(), e);
        }

        try {
            LocalTime.parse(sampleTimeInput.getText(),
                    DateTimeFormatter.ofPattern("HH:mm:ss"));
        } catch (DateTimeParseException e) {
            LOGGER.debug("Failed to parse sample date '{}' as valid date.", sampleTimeInput.getText(), e);
        }

        // The selected toggle is non-null here, since the check above returns false when nothing
        // is selected.
        if ("VERTICAL_HAUL".equals(sampleTypeGroup.getSelectedToggle().getUserData())) {
            try {
                format.parse(surfaceAreaInput.getText()).doubleValue();
            } catch (ParseException ex) {
                surfaceAreaInput.requestFocus();
                return false;
            }

            try {
                format.parse(lengthInput.getText()).doubleValue();
            } catch (ParseException ex) {
                lengthInput.requestFocus();
                return false;
            }
            try {
                // intValue only converts the parsed number, so a fractional entry still passes.
                format.parse(haulNumberInput.getText()).intValue();
            } catch (ParseException ex) {
                haulNumberInput.requestFocus();
                return false;
            }
        } else {
            // The non-vertical branch matches lockUnlockInputs: with discrete volume only the
            // volume is checked, as length and haul number are disabled.
            try {
                format.parse(volumeInput.getText()).doubleValue();
            } catch (ParseException ex) {
                volumeInput.requestFocus();
                return false;
            }
        }

        String evaluator = evaluatorInput.getText();
        // Only null or empty text fails; a value of spaces passes.
        if (evaluator == null || evaluator.equals("")) {
            evaluatorInput.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * The same listener is registered on every input property, so any edit fires it once; calling
     * this twice registers it twice. It works alongside the style listeners from bindCssChanges
     * rather than replacing them.
     */
    public void addListener(InvalidationListener listener) {
        LOGGER.info("Adding listener.");
        chamberVolumeInput.textProperty().addListener(listener);
        concetratedVolumeInput.textProperty().addListener(listener);
        descriptionInput.textProperty().addListener(listener);
        evaluatorInput.textProperty().addListener(listener);
        lengthInput.textProperty().addListener(listener);
        haulNumberInput.textProperty().addListener(listener);
        locationInput.valueProperty().addListener(listener);
        processingTimeInput.textProperty().addListener(listener);
        processingDateInput.valueProperty().addListener(listener);
        sampleTimeInput.textProperty().addListener(listener);
        sampleDateInput.valueProperty().addListener(listener);
        surfaceAreaInput.textProperty().addListener(listener);
        sampleTypeGroup.selectedToggleProperty().addListener(listener);
        volumeInput.textProperty().addListener(listener);
        LOGGER.info("Listeners added.");
    }

    /**
     * The texts are bound, not set, so they follow the translator's string bindings; both "now"
     * buttons share one key. Since the text properties are bound, setting them directly later
     * throws.
     */
    private void languageBindings() {
        LOGGER.info("Binding text values.");
        labelLocation.textProperty().bind(translator.getStringBinding("sample.location"));
        labelSampleType.textProperty().bind(translator.getStringBinding("sample.sampleType"));
        labelSampleDate.textProperty().bind(translator.getStringBinding("sample.sampleDate"));
        labelProcessingDate.textProperty().bind(translator.getStringBinding("sample.processDate"));
        labelSurfaceArea.textProperty().bind(translator.getStringBinding("sample.surfaceArea"));
        labelLength.textProperty().bind(translator.getStringBinding("sample.length"));
        labelHaulNumber.textProperty().bind(translator.getStringBinding("sample.haulNumber"));
        labelVolume.textProperty().bind(translator.getStringBinding("sample.sampleVolume"));
        labelConcentratedVolume.textProperty().bind(translator.getStringBinding("sample.concentratedSampleVolume"));
        labelChamberVolume.textProperty().bind(translator.getStringBinding("sample.chamberVolume"));
        labelEvaluator.textProperty().bind(translator.getStringBinding("sample.evaluator"));
        labelDescription.textProperty().bind(translator.getStringBinding("sample.description"));
        LOGGER.debug("Labels texts have been bound.");
        verticalHaulRadio.textProperty().bind(translator.getStringBinding("VERTICAL_HAUL"));
        discreteVolumeRadio.textProperty().bind(translator.getStringBinding("DISCRETE_VOLUME"));
        buttonLocations.textProperty().bind(translator.getStringBinding("btn.newLocation"));
        buttonSampleDate.textProperty().bind(translator.getStringBinding("info.buttton.now"));
        buttonProcessingDate.textProperty().bind(translator.getStringBinding("info.buttton.now"));

        LOGGER.debug("Buttons texts have been bound.");
        LOGGER.info("All texts have been bound.");
    }

    /**
     * Numeric text fields get the number-parsing listener, the time fields the HH:mm:ss listener,
     * the date pickers the dd.MM.yyyy listener, and the remaining inputs only the change marker.
     * Both radios listen to the same group property, so one selection marks both radios as
     * changed.
     */
    private void bindCssChanges() {
        createCssChangeDoubleListener(chamberVolumeInput, chamberVolumeInput.textProperty());
        createCssChangeDoubleListener(concetratedVolumeInput, concetratedVolumeInput.textProperty());
        setCssChange(descriptionInput, descriptionInput.textProperty());
        setCssChange(evaluatorInput, evaluatorInput.textProperty());
        createCssChangeDoubleListener(lengthInput, lengthInput.textProperty());
        createCssChangeDoubleListener(haulNumberInput, haulNumberInput.textProperty());
        setCssChange(locationInput, locationInput.valueProperty());
        createCssChangeTimeListener(processingTimeInput,processingTimeInput.textProperty());
        createCssChangeDateListener(processingDateInput, processingDateInput.valueProperty());
        createCssChangeTimeListener(sampleTimeInput, sampleTimeInput.textProperty());
        createCssChangeDateListener(sampleDateInput, sampleDateInput.valueProperty());
        createCssChangeDoubleListener(surfaceAreaInput, surfaceAreaInput.textProperty());
        createCssChangeDoubleListener(volumeInput, volumeInput.textProperty());
        setCssChange(verticalHaulRadio, sampleTypeGroup.selectedToggleProperty());
        setCssChange(discreteVolumeRadio, sampleTypeGroup.selectedToggleProperty());
        // A change listener fires only on a real transition, so setChanged(false) when already
        // false clears nothing. Only "changed" is removed; "badInput" stays until the input parses
        // again.
        changedProperty.addListener((observable, oldValue, newValue) -> {
            if (Boolean.FALSE.equals(newValue)) {
                chamberVolumeInput.getStyleClass().remove("changed");
                concetratedVolumeInput.getStyleClass().remove("changed");
                descriptionInput.getStyleClass().remove("changed");
                evaluatorInput.getStyleClass().remove("changed");
                lengthInput.getStyleClass().remove("changed");
                haulNumberInput.getStyleClass().remove("changed");
                locationInput.getStyleClass().remove("changed");
                processingTimeInput.getStyleClass().remove("changed");
                processingDateInput.getStyleClass().remove("changed");
                sampleTimeInput.getStyleClass().remove("changed");
                sampleDateInput.getStyleClass().remove("changed");
                surfaceAreaInput.getStyleClass().remove("changed");
                verticalHaulRadio.getStyleClass().remove("changed");
                discreteVolumeRadio.getStyleClass().remove("changed");
                volumeInput.getStyleClass().remove("changed");
            }
        });
    }

    /**
     * Marks the control changed in edit mode and always raises changedProperty, without any
     * parsing.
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
     * HH:mm:ss needs two digits per part, so "9:05:00" gets "badInput" while "09:05:00" passes; an
     * empty text also gets "badInput".
     */
    private void createCssChangeTimeListener(Control control, StringProperty property) {
        property.addListener((observable, oldValue, newValue) -> {
            if (editForm && !control.getStyleClass().contains("changed")) {
                control.getStyleClass().add("changed");
            }
            try {
                LocalTime.parse(newValue, DateTimeFormatter.ofPattern("HH:mm:ss"));
                control.getStyleClass().remove("badInput");
            } catch (DateTimeParseException exception) {
                if (!control.getStyleClass().contains("badInput")) {
                    control.getStyleClass().add("badInput");
                }
            }
            changedProperty.set(true);
        });
    }

    /**
     * The cast means this helper accepts only DatePicker controls. It listens to the editor's text
     * instead of the value, so each keystroke that forms a full dd.MM.yyyy date updates the value
     * immediately.
     */
    private void createCssChangeDateListener(Control control, ObjectProperty property) {
        DateTimeFormatter pattern = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        DatePicker dp = (DatePicker) control;
        // The picker shows its date in the same pattern that the listener below reads back.
        dp.setConverter(new LocalDateStringConverter(pattern, pattern));
        dp.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (editForm && !control.getStyleClass().contains("changed")) {
                // "changed" is added only when a date is already set and its formatting differs
                // from the typed text, so retyping the same date does not mark the picker.
                if (property.getValue() != null && property.getValue() instanceof LocalDate) {
                    if (!((LocalDate) property.getValue())
                            .format(pattern)
                            .equals(newValue)) {
                        control.getStyleClass().add("changed");
                    }
                }
            }
            try {
                // Unparseable text leaves the previous date as the value, so isValid's null check
                // still sees that older date.
                property.setValue(LocalDate.parse(newValue, pattern));
                control.getStyleClass().remove("badInput");
            } catch (DateTimeParseException exception) {
                if (!control.getStyleClass().contains("badInput")) {
                    control.getStyleClass().add("badInput");
                }
            }
            changedProperty.set(true);
        });
    }

    /**
     * Uses the same leading-number rule as isValid, with a fresh locale-dependent NumberFormat on
     * each event.
     */
    private void createCssChangeDoubleListener(Control control, StringProperty property) {
        property.addListener((observable, oldValue, newValue) -> {
            if (editForm && !control.getStyleClass().contains("changed")) {
                control.getStyleClass().add("changed");
            }
            try {
                NumberFormat.getInstance().parse(newValue);
                control.getStyleClass().remove("badInput");
            } catch (ParseException exception) {
                if (!control.getStyleClass().contains("badInput")) {
                    control.getStyleClass().add("badInput");
                }
            }
            changedProperty.set(true);
        });
    }

    /**
     * Exposed so a caller can listen for the first edit or bind to it.
     */
    public BooleanProperty changedProperty() {
        return changedProperty;
    }

    public boolean isEditForm() {
        return editForm;
    }

    public void setEditForm(boolean editForm) {
        this.editForm = editForm;
    }

    /**
     * Mirrors changedProperty; it stays true until a caller sets it to false.
     */
    public boolean isChanged() {
        return changedProperty.get();
    }

    /**
     * Passing false also strips the "changed" classes through the listener from bindCssChanges.
     */
    public void setChanged(boolean changed) {
        changedProperty.set(changed);
    }

    /**
     * The getters return the live controls, so callers read and fill the form's values through
     * them directly.
     */
    public ComboBox<Location> getLocationInput() {
        return locationInput;
    }

    public ToggleGroup getSampleTypeGroup() {
        return sampleTypeGroup;
    }

    public RadioButton getVerticalHaulRadio() {
        return verticalHaulRadio;
    }

    public RadioButton getDiscreteVolumeRadio() {
        return discreteVolumeRadio;
    }

    public TextField getSampleTimeInput() {
        return sampleTimeInput;
    }

    public DatePicker getSampleDateInput() {
        return sampleDateInput;
    }

    public DatePicker getProcessingDateInput() {
        return processingDateInput;
    }

    public TextField getProcessingTimeInput() {
        return processingTimeInput;
    }

    public TextField getSurfaceAreaInput() {
        return surfaceAreaInput;
    }

    public TextField getLengthInput() {
        return lengthInput;
    }

    public TextField getHaulNumberInput() {
        return haulNumberInput;
    }

    public TextField getVolumeInput() {
        return volumeInput;
    }

    public TextField getConcetratedVolumeInput() {
        return concetratedVolumeInput;
    }

    public TextField getChamberVolumeInput() {
        return chamberVolumeInput;
    }

    public TextField getEvaluatorInput() {
        return evaluatorInput;
    }

    public TextArea getDescriptionInput() {
        return descriptionInput;
    }

    /**
     * All three fields are enabled first so a previous choice leaves nothing disabled. Vertical
     * haul then disables only the volume; any other toggle, including null, disables length and
     * haul number. The surface area field is never disabled.
     */
    public void lockUnlockInputs(Toggle value) {
        volumeInput.setDisable(false);
        lengthInput.setDisable(false);
        haulNumberInput.setDisable(false);
        if (value == verticalHaulRadio) {
            volumeInput.setDisable(true);
        } else {
            lengthInput.setDisable(true);
            haulNumberInput.setDisable(true);
        }
    }
}
