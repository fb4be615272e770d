/*
 * Shows a SampleWrapper's data by binding the base view's labels to the sample's properties, so
 * they follow the model as it changes. setSample stores the sample and builds all bindings.
 * editSample opens a form dialog on that same sample in edit mode.
 */
package cz.valvilio.prf.counter.ui.tab.manualcounter.component.view;

import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.ui.component.view.AbstractSampleView;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.tab.manualcounter.dialog.SampleWrapperFormDialog;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SampleWrapper;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleWrapperView extends AbstractSampleView<SampleWrapper> {
    private final static Logger LOGGER = LoggerFactory.getLogger(SampleWrapperView.class);


    private SampleWrapper sample;


    private void modelBinding() {
        // Length and the three volumes use the decimal format from settings, while surface area
        // always shows two decimals, for example 3.14159 becomes "3.14".
        String numberFormat = Settings.getSettings().getDecimalFormat();
        String numberFormatSurfaceArea = "%.2f";

        locationLabel.textProperty().bind(sample.locationProperty().asString());
        // The translated binding is built from the sample type's value at bind time, so it would
        // keep showing the old type. The listener rebuilds the binding whenever the type changes.
        sample.sampleTypeProperty().addListener(o -> {
            LOGGER.debug("Labels texts have been bound.");
            sampleTypeLabel.textProperty().bind(translator.getStringBinding(sample.sampleTypeProperty().get()));
        });
        // Sets the initial translated text, because the listener above fires only on a later
        // change.
        sampleTypeLabel.textProperty().bind(translator.getStringBinding(sample.sampleTypeProperty().get()));
        sampleDateLabel.textProperty().bind(sample.sampleDayTimeFormatProperty());
        processingTimeLabel.textProperty().bind(sample.processedDateTimeFormatProperty());

        surfaceAreaLabel.textProperty().bind(sample.surfaceAreaProperty().asString(numberFormatSurfaceArea));
        lengthLabel.textProperty().bind(sample.lengthProperty().asString(numberFormat));
        haulNumberLabel.textProperty().bind(sample.haulNumberProperty().asString());
        volumeLabel.textProperty().bind(sample.sampleVolumeProperty().asString(numberFormat));
        concetratedVolumeLabel.textProperty().bind(sample.concentratedSampleVolumeProperty().asString(numberFormat));
        chamberVolumeLabel.textProperty().bind(sample.chamberVolumeProperty().asString(numberFormat));
        // Set once as plain text rather than bound, so this label keeps the count read at binding
        // time.
        chamberCountedLabel.setText(String.valueOf(sample.getTotalChambers()));
        evaluatorLabel.textProperty().bind(sample.evaluatorNameProperty());

        // A one-way binding: the description flows from the model into the input.
        descriptionInput.textProperty().bind(sample.descriptionProperty());



    }

    /**
     * Each call binds again. bind replaces a label's earlier binding, but the sample-type listener
     * is added to every sample passed in. Returns this for chaining.
     */
    @Override
    public SampleWrapperView setSample(SampleWrapper sample) {
        this.sample = sample;
        modelBinding();
        return this;
    }


    @Override
    public void editSample(ActionEvent event) {
        try {
            SampleWrapperFormDialog dialog = new SampleWrapperFormDialog().bindSampleWrapper(sample);
            dialog.getForm().setEditForm(true);
            dialog.showAndWait();
        } catch (IOException ex) {
            LOGGER.error("Could not load SampleEditDialog", ex);
            new ExceptionDialog(Alert.AlertType.ERROR, ex, "exception.sampleInfoView.noEditDialog").showAndWait();
        }
    }
}
