/*
 * Adapts a SampleFormComponent to the entity form contract for Sample: it converts between a
 * Sample and the component's text, date and toggle inputs. The constructor adds the component,
 * registers the listener that fills the inputs when editedDataProperty changes, and binds changed
 * bidirectionally with the component's flag, so a reset on either side shows on the other. getData
 * parses the inputs back with the default-locale NumberFormat and the HH:mm:ss time pattern.
 * Validation, listener registration and edit mode are passed on to the component.
 */
package cz.valvilio.prf.counter.ui.form;

import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.ui.component.form.SampleFormComponent;

import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.scene.control.Toggle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleForm extends AbstractEntityForm<Sample> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SampleForm.class);

    private final SampleFormComponent form = new SampleFormComponent();

    public SampleForm() {
        getChildren().add(form);
        initEditEntityListener();
        // bindBidirectional first copies the component's current value into changed, then keeps
        // the two in sync.
        changed.bindBidirectional(form.changedProperty());
    }

    @Override
    public Sample getData() throws IllegalArgumentException {
        try {
            Sample sample = super.editedDataProperty().get();
            if (sample == null) {
                sample = new Sample();
            }
            // Parse and set all values to sample
            NumberFormat format = NumberFormat.getInstance();
            // A field that the sample type disables keeps the sample's value.
            if (!form.getVolumeInput().isDisable()) {
                sample.setSampleVolume(format.parse(form.getVolumeInput().getText()).doubleValue());
            }
            // Unlike volume, length and haul number, these fields are always parsed.
            sample.setChamberVolume(format.parse(form.getChamberVolumeInput().getText()).doubleValue());
            sample.setConcentratedSampleVolume(format.parse(form.getConcetratedVolumeInput().getText()).doubleValue());
            sample.setDescription(form.getDescriptionInput().getText());
            sample.setEvaluatorName(form.getEvaluatorInput().getText());
            if (!form.getLengthInput().isDisable()) {
                sample.setLength(format.parse(form.getLengthInput().getText()).doubleValue());
            }
            sample.setLocation(form.getLocationInput().valueProperty().getValue());
            if (!form.getHaulNumberInput().isDisable()) {
                // Integer.parseInt throws NumberFormatException, a subclass of
                // IllegalArgumentException, which the catch below handles.
                sample.setHaulNumber(Integer.parseInt(form.getHaulNumberInput().getText()));
            }
            // Times must match HH:mm:ss exactly. "08:05:00" parses, but "8:05" throws
            // DateTimeParseException.
            LocalTime time = LocalTime.parse(form.getProcessingTimeInput().getText(), DateTimeFormatter.ofPattern("HH:mm:ss"));
            sample.setProcessedDate(LocalDateTime.of(form.getProcessingDateInput().getValue(), time));
            time = LocalTime.parse(form.getSampleTimeInput().getText(), DateTimeFormatter.ofPattern("HH:mm:ss"));
            sample.setSampleDate(LocalDateTime.of(form.getSampleDateInput().getValue(), time));
            sample.setSurfaceArea(format.parse(form.getSurfaceAreaInput().getText()).doubleValue());
            Toggle selectedType = form.getSampleTypeGroup().getSelectedToggle();
            sample.setSampleType((String) selectedType.getUserData());
            return sample;
        } catch (ParseException | IllegalArgumentException | DateTimeParseException exception) {
            LOGGER.info("The Sample form is filled incorectly.", exception);
            throw new IllegalArgumentException("Could not parse form.", exception);
        }
    }
    
    /**
     * Fills or clears the component inputs when the edited entity changes.
     */
    private void initEditEntityListener() {
        // Initialize the value changed listener for edited entity
        super.editedDataProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                NumberFormat format = NumberFormat.getInstance();
                // All fraction digits are shown, so saving the form keeps the stored values as
                // they are.
                format.setMaximumFractionDigits(Integer.MAX_VALUE);
                // No grouping, so the haul number reads back with Integer.parseInt in getData.
                format.setGroupingUsed(false);
                form.getChamberVolumeInput().setText(format.format(newValue.getChamberVolume()));
                form.getConcetratedVolumeInput().setText(format.format(newValue.getConcentratedSampleVolume()));
                form.getDescriptionInput().setText(newValue.getDescription());
                form.getEvaluatorInput().setText(newValue.getEvaluatorName());
                form.getLengthInput().setText(format.format(newValue.getLength()));
                form.getHaulNumberInput().setText(format.format(newValue.getHaulNumber()));
                // The whole form stays disabled until the runLater task finds the entity's
                // location among the combo items by id. Only then does it select that item, enable
                // the form and reset changed again. If no item matches, the form stays disabled.
                setDisable(true);
                Platform.runLater(() -> {
                    Location newLocation = newValue.getLocation();
                    if (newLocation != null) {
                        form.getLocationInput().getItems().stream()
                                .filter((originalLocation) -> newLocation.getId() == originalLocation.getId())
                                .findFirst().ifPresent(c -> {
                            form.getLocationInput().valueProperty().setValue(c);
                            setDisable(false);
                            changed.set(false);
                        });
                    }
                });
                form.getProcessingTimeInput().setText(newValue.getProcessedDate().toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
                form.getProcessingDateInput().setValue(newValue.getProcessedDate().toLocalDate());
                form.getSampleTimeInput().setText(newValue.getSampleDate().toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
                form.getSampleDateInput().setValue(newValue.getSampleDate().toLocalDate());
                form.getSurfaceAreaInput().setText(format.format(newValue.getSurfaceArea()));
                // Any other sample type leaves the current toggle selection unchanged.
                if ("DISCRETE_VOLUME".equals(newValue.getSampleType())) {
                    form.getSampleTypeGroup().selectToggle(form.getDiscreteVolumeRadio());
                } else if ("VERTICAL_HAUL".equals(newValue.getSampleType())) {
                    form.getSampleTypeGroup().selectToggle(form.getVerticalHaulRadio());
                }
                form.getVolumeInput().setText(format.format(newValue.getSampleVolume()));
            } else {
                // Clears every input and disables the form when no sample is being edited.
                form.getChamberVolumeInput().setText(null);
                form.getConcetratedVolumeInput().setText(null);
                form.getDescriptionInput().setText(null);
                form.getEvaluatorInput().setText(null);
                form.getLengthInput().setText(null);
                form.getHaulNumberInput().setText(null);
                form.getLocationInput().valueProperty().setValue(null);
                form.getProcessingTimeInput().setText(null);
                form.getProcessingDateInput().setValue(null);
                form.getSampleTimeInput().setText(null);
                form.getSampleDateInput().setValue(null);
                form.getSurfaceAreaInput().setText(null);
                form.getSampleTypeGroup().selectToggle(null);
                form.getVolumeInput().setText(null);
                setDisable(true);
            }
            // This runs after all the setters, whose listeners may have set changed through the
            // bidirectional binding, so a freshly loaded or cleared sample starts unchanged.
            changed.set(false);
        });
    }

    @Override
    public boolean isValid() {
        return form.isValid();
    }

    @Override
    public void addListener(InvalidationListener listener) {
        form.addListener(listener);
    }

    /**
     * The flag is kept both here and in the component, which applies it to its own inputs.
     */
    @Override
    public void setEditForm(boolean editForm) {
        super.setEditForm(editForm);
        form.setEditForm(editForm);
    }
}
