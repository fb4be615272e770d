/*
 * Shows one Sample entity in the shared sample template. setSample either fills the labels from
 * the entity or blanks them. editSample opens a form dialog on the current sample, stores the
 * result back into this view, saves it through the sample DAO and then notifies registered
 * listeners.
 */
package cz.valvilio.prf.counter.ui.component.view;

import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.dao.impl.JpaFactory;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.dialog.form.SampleFormDialog;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays information of the chosen instance of the {@link Sample} entity class.
 */
public class SampleEntityView extends AbstractSampleView<Sample> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SampleEntityView.class);

    /**
     * Null until setSample receives one; setSample(null) stores null and clears the labels.
     */
    private Sample sample;

    public SampleEntityView() {
        super();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public SampleEntityView setSample(Sample sample) {
        this.sample = sample;

        if (sample != null) {
            modelBinding();
        } else {
            clearView();
        }
        return this;
    }

    @Override
    public void editSample(ActionEvent event) {
        SampleFormDialog dialog = new SampleFormDialog().setSample(sample);
        dialog.setEditForm(true);
        dialog.showAndWait().ifPresent(s -> {
            if (ButtonType.OK.equals(s)) {
                // Replaces the field with the dialog's sample and refreshes the labels before
                // saving, so the saveOrUpdate call below persists the edited object.
                setSample(dialog.getSample());
                try {
                    JpaFactory.getSampleDao().saveOrUpdate(sample);
                    // Listeners fire only after a successful save. If the save fails, the view
                    // keeps showing the edited values and a warning dialog reports the exception.
                    super.fireListeners();
                } catch (Exception exception) {
                    LOGGER.info("Can not persist sample", exception);
                    new ExceptionDialog(Alert.AlertType.WARNING, exception, "exception.canNotPersist").showAndWait();
                }
            }

        });
    }

    private void modelBinding() {

        // The settings pattern is used for length and the two volumes. Surface area always gets
        // two decimals in the default locale, e.g. 12.345 shows as 12.35, or 12,35 where commas
        // are the decimal sign.
        final String numberFormat = Settings.getSettings().getDecimalFormat();
        final String numberFormatSurfaceArea = "%.2f";
        //Date Format Template
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(translator.getString("dateTimeFormat"));

        locationLabel.setText(sample.getLocation().toString());
        // The sample type value serves as a translation key, so this label follows a translator
        // binding rather than raw text. Binding again on a later call replaces the previous
        // binding.
        sampleTypeLabel.textProperty().bind(translator.getStringBinding(sample.getSampleType()));

        LocalDateTime date = sample.getSampleDate();
        // A missing date sets null text, so the label shows nothing instead of format failing.
        sampleDateLabel.setText(date != null ? date.format(formatter) : null);

        date = sample.getProcessedDate();
        processingTimeLabel.setText(date != null ? date.format(formatter) : null);

        surfaceAreaLabel.setText(String.format(numberFormatSurfaceArea, sample.getSurfaceArea()));
        lengthLabel.setText(String.format(numberFormat, sample.getLength()));
        haulNumberLabel.setText(String.valueOf(sample.getHaulNumber()));
        volumeLabel.setText(String.format(numberFormat, sample.getSampleVolume()));
        concetratedVolumeLabel.setText(String.format(numberFormat, sample.getConcentratedSampleVolume()));
        // Chamber volume bypasses the number format and only swaps dots for commas, e.g. 0.5
        // becomes 0,5.
        chamberVolumeLabel.setText(String.valueOf(sample.getChamberVolume()).replaceAll("\\.", ","));
        chamberCountedLabel.setText(String.valueOf(sample.getChambers()));
        evaluatorLabel.setText(String.valueOf(sample.getEvaluatorName()));
        descriptionInput.setText(String.valueOf(sample.getDescription()));
    }

    private void clearView() {
        locationLabel.setText("");
        // A bound property rejects setText, so the binding made in modelBinding has to be removed
        // first.
        sampleTypeLabel.textProperty().unbind();
        sampleTypeLabel.setText("");
        sampleDateLabel.setText("");
        processingTimeLabel.setText("");
        surfaceAreaLabel.setText("");
        lengthLabel.setText("");
        haulNumberLabel.setText("");
        volumeLabel.setText("");
        concetratedVolumeLabel.setText("");
        chamberVolumeLabel.setText("");
        chamberCountedLabel.setText("");
        evaluatorLabel.setText("");
        descriptionInput.setText("");
    }

}
