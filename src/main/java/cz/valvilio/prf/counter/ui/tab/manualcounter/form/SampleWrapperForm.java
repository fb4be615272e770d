/*
 * Ties the inputs of a SampleFormComponent to the properties of a SampleWrapper, so that edits in
 * the inputs reach the model and model changes show in the inputs. bindSampleWrapper stores the
 * model and then sets up every binding. After that, getData returns that same model, and the other
 * FormInterface methods pass straight through to the component. The numeric and time text fields
 * use converters that parse the typed text. When parsing fails, they mark the field with the
 * "changed" style class and keep the old model value. The sample type is synced both ways, through
 * the toggle group and through a weak listener on the model.
 */
package cz.valvilio.prf.counter.ui.tab.manualcounter.form;

import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.ui.component.form.SampleFormComponent;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SampleWrapper;
import cz.valvilio.prf.counter.util.form.FormInterface;

import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a form for editing a {@link SampleWrapper}.
 */
public class SampleWrapperForm extends VBox implements FormInterface<SampleWrapper>{

    private static final Logger LOGGER = LoggerFactory.getLogger(SampleWrapperForm.class);

    /**
     * Null until bindSampleWrapper runs, so getData returns null before then.
     */
    private SampleWrapper sample;
	private final SampleFormComponent form;

	/**
	 * The listener behind the weak one on the model's sample type; the weak listener holds it weakly,
	 * so this form keeps it alive.
	 */
	private ChangeListener<String> sampleTypeListener;

    /**
     * Default constructor
     */
	public SampleWrapperForm() {
		this.form = new SampleFormComponent();

		// The component is the only child, so this VBox only hosts it and passes validity and
		// change tracking to it.
		getChildren().add(form);
	}

    /**
	 * This method binds the Sample wrapper entity to the form.
	 *  
	 * @param sample Sample view model.
	 * 
	 * @return this object
	 */
	public SampleWrapperForm bindSampleWrapper(SampleWrapper sample) {

		// Must be stored before bindingsModel runs, because every binding below reads this field.
		this.sample = sample;

		bindingsModel();

		return this;
	}

    /**
     * Sets bindings between the form inputs and the sample model.
     */
	private void bindingsModel() {
		// Runs later on the JavaFX application thread. The model's location is first swapped for
		// the combo item with the same id, so the combo's value is an instance from its own item
		// list. Only then is the combo bound, and the "changed" class is cleared so the field
		// starts unmarked.
		Platform.runLater(() -> {
			Location originalLocation = sample.locationProperty().get();
			if (originalLocation != null) {
				// If no item has a matching id, the model keeps its original location object.
				form.getLocationInput().getItems().stream().filter(newLocation -> originalLocation.getId() == newLocation.getId()).findFirst().ifPresent(newLocation -> sample.locationProperty().set(newLocation));
			}

			// bindBidirectional first copies the model's location into the combo and then keeps
			// the two in step.
			form.getLocationInput().valueProperty().bindBidirectional(sample.locationProperty());
			form.getLocationInput().getStyleClass().remove("changed");
		});

		// Time fields use the HH:mm:ss text form described in
		// bindBidirectionallyTimeToStringProperty.
		bindBidirectionallyTimeToStringProperty(form.getSampleTimeInput(), sample.sampleTimeProperty());
		bindBidirectionallyTimeToStringProperty(form.getProcessingTimeInput(), sample.processedTimeProperty());
		
		form.getSampleDateInput().valueProperty().bindBidirectional(sample.sampleDateProperty());
		form.getProcessingDateInput().valueProperty().bindBidirectional(sample.processedDateProperty());

		// Surface area, length and the three volumes use the locale-aware double converter. Haul
		// number uses the integer variant.
		bindBidirectionallyDoubleToStringProperty(form.getSurfaceAreaInput(), sample.surfaceAreaProperty());
		bindBidirectionallyDoubleToStringProperty(form.getLengthInput(), sample.lengthProperty());
		bindBidirectionallyNumberToStringProperty(form.getHaulNumberInput(), sample.haulNumberProperty());
		bindBidirectionallyDoubleToStringProperty(form.getVolumeInput(), sample.sampleVolumeProperty());
		bindBidirectionallyDoubleToStringProperty(form.getConcetratedVolumeInput(), sample.concentratedSampleVolumeProperty());
		bindBidirectionallyDoubleToStringProperty(form.getChamberVolumeInput(), sample.chamberVolumeProperty());
		
		form.getEvaluatorInput().textProperty().bindBidirectional(sample.evaluatorNameProperty());
		form.getDescriptionInput().textProperty().bindBidirectional(sample.descriptionProperty());

		// Writes the selected toggle's user data, read as the type name, into the model's sample
		// type.
		form.getSampleTypeGroup().selectedToggleProperty().addListener((ov, oldValue, newValue) -> {

			String value = (String) newValue.getUserData();

			LOGGER.info("{} Sample type selected", value);

			sample.sampleTypeProperty().setValue(value);
		});

		// The reverse direction. A model value of DISCRETE_VOLUME selects that radio, and any
		// other value, null included, selects the vertical haul radio. Selecting a radio fires the
		// toggle listener above, which writes that radio's user data back into the model.
		sampleTypeListener = (observable, oldValue, newValue) -> {
            LOGGER.info("Sample property has changed to {}.", newValue);

			if ("DISCRETE_VOLUME".equals(newValue)) {
				form.getDiscreteVolumeRadio().setSelected(true);
			} else {
				form.getVerticalHaulRadio().setSelected(true); // Defaultne to zvolime tuhle..
			}

		};
		sample.sampleTypeProperty().addListener(new WeakChangeListener<>(sampleTypeListener));

		// Initial sync, because the listener only fires on later changes. Unlike the listener, a
		// null or unknown type here leaves both radios unselected.
		String sampleType = sample.sampleTypeProperty().get();

		if (sampleType != null) {
			if ("DISCRETE_VOLUME".equals(sampleType)) {
				form.getDiscreteVolumeRadio().setSelected(true);
			} else if ("VERTICAL_HAUL".equals(sampleType)) {
				form.getVerticalHaulRadio().setSelected(true);
			}
		}

		LOGGER.info("Modlel attributes have been bound correctly.");
	}

	/**
	 * Binds a double type property to the text input.
	 * 
	 * @param textField Text input
	 * @param doubleProperty Value that has been bound to the TextField
	 */
	private void bindBidirectionallyDoubleToStringProperty(TextField textField, DoubleProperty doubleProperty) {
		// When bound, the text first takes the property's formatted value. Formatting and parsing
		// both use the default locale's NumberFormat, so 1234.5 shows as "1,234.5" in an English
		// locale.
		textField.textProperty().bindBidirectional(doubleProperty, new StringConverter<>() {

			@Override
			public String toString(Number object) {
				NumberFormat format = NumberFormat.getInstance();

				LOGGER.debug("Double property has changed. Parsing the change to {}", textField.getId());

				return format.format(object);

			}

			@Override
			public Number fromString(String string) {

				try {
					NumberFormat format = NumberFormat.getInstance();
					format.parse(string); // operation only for validation result

					// NumberFormat.parse reads the longest valid leading number, so "12abc" yields
					// 12. Only text with no leading number, the empty string included, throws
					// ParseException.
					Number number = format.parse(string);

					// A successful parse removes the error marker from the field.
					textField.getStyleClass().removeIf(styleName -> "changed".equals(styleName));

					return number.doubleValue();
				} catch (ParseException ex) {
	                LOGGER.debug("Reverting value '{}' for field {}.", string, textField.getId());

                    if (!textField.getStyleClass().contains("changed")) {
                        textField.getStyleClass().add("changed");
                    }

					// Returning the current value leaves the model unchanged. The typed text stays
					// in the field, now flagged with "changed".
					return doubleProperty.get();
                }
			}
		});

		LOGGER.debug("{} bindided to double property.", textField.getId());
	}

	/**
	 * Binds a integer type property to the text input.
	 * 
	 * @param textField Text input
	 * @param integerProperty Value that has been bound to the TextField
	 */
	private void bindBidirectionallyNumberToStringProperty(TextField textField, IntegerProperty integerProperty) {
		textField.textProperty().bindBidirectional(integerProperty, new StringConverter<>() {

			@Override
			public String toString(Number object) {
				NumberFormat format = NumberFormat.getInstance();

				LOGGER.debug("Integer property has changed. Parsing the change to {}", textField.getId());

				return format.format(object);
			}

			@Override
            public Number fromString(String string) {
                try {
                    NumberFormat format = NumberFormat.getInstance();
                    format.parse(string); // operation only for validation result

                    Number number = format.parse(string);

                    textField.getStyleClass().removeIf(styleName -> "changed".equals(styleName));

                    // intValue drops any fraction, so in an English locale "2.7" stores 2.
                    return number.intValue();
                } catch (ParseException ex) {
	                LOGGER.debug("Reverting value '{}' for field {}", string, textField.getId());
                    if (!textField.getStyleClass().contains("changed")) {
                        textField.getStyleClass().add("changed");
                    }
                    return integerProperty.get();
                }
            }
		});

		LOGGER.debug("{} bindided to double property.", textField.getId());
	}

	/**
	 * Binds a time type property to the text input.
	 * 
	 * @param textField Text input
	 * @param timeProperty Value that has been bound to the TextField
	 */
	private void bindBidirectionallyTimeToStringProperty(TextField textField, ObjectProperty<LocalTime> timeProperty) {
		textField.textProperty().bindBidirectional(timeProperty, new StringConverter<LocalTime>() {

			@Override
			public String toString(LocalTime object) {

				LOGGER.debug("Double property has changed. Parsing the change to {}", textField.getId());

				// Prints two-digit 24-hour fields, for example 14:03:09.
				return object.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
			}

			@Override
			public LocalTime fromString(String string) {

				LOGGER.debug("{} value has changed to \"{}\".", textField.getId(), string);

				try {
					// Parsing needs the full HH:mm:ss form, so "14:03" fails and the previous time
					// is kept.
					LocalTime time = LocalTime.parse(string, DateTimeFormatter.ofPattern("HH:mm:ss"));
                    textField.getStyleClass().removeIf(styleName -> "changed".equals(styleName));

					return time;
				} catch (DateTimeParseException e) {
					LOGGER.debug("Reverting value '{}' for field {}.", string, textField.getId());
					textField.getStyleClass().add("changed");

					return timeProperty.get();
				}
			}
		});

		LOGGER.debug("{} bindided to LocalTime property.", textField.getId());
	}

	/**
	 * Returns the bound model itself, which the bindings have already updated. Nothing is copied
	 * or checked here.
	 */
	@Override
	public SampleWrapper getData() throws IllegalArgumentException {
		return sample;
	}

    @Override
    public boolean isValid() {
        // Validity and change tracking belong entirely to the component. This form adds no checks
        // of its own.
        return form.isValid();
    }

    @Override
    public void addListener(InvalidationListener listener) {
        form.addListener(listener);
    }

    @Override
    public BooleanProperty changedProperty() {
        return form.changedProperty();
    }

    @Override
    public boolean isEditForm() {
        return form.isEditForm();
    }

    @Override
    public void setEditForm(boolean editForm) {
        form.setEditForm(editForm);
    }

    @Override
    public boolean isChanged() {
        return form.isChanged();
    }

    @Override
    public void setChanged(boolean changed) {
        form.setChanged(changed);
    }
}
