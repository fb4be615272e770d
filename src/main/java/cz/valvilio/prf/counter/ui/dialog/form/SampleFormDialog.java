package cz.valvilio.prf.counter.ui.dialog.form;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.entity.Sample;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.form.SampleForm;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OK/Cancel dialog for creating or editing a Sample. It starts in create mode.
 */
public class SampleFormDialog extends IconAlert {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SampleFormDialog.class);
    
    private final Translator lang;
    private final SampleForm form;
    
    /**
     * Create new dialog for adding new Sample to database.
     */
    public SampleFormDialog() {
        super(Alert.AlertType.NONE, null, ButtonType.OK, ButtonType.CANCEL);
        super.setResizable(true);
        lang = Translator.getTranslator();
        super.setTitle(lang.getString("sampleEditor.title"));
        
        super.getDialogPane().getStylesheets().add("/styles/Styles.css");
        
        form = new SampleForm();
        form.setEditForm(false);
        super.getDialogPane().setContent(form);
        
        // OK goes through two checks in order. An invalid form blocks closing. A changed form then
        // asks for confirmation.
        super.setOnCloseRequest(event -> {
            if (ButtonType.OK.equals(super.getResult())) {
                if (!form.isValid()) {
                    Jukebox.BAD_BEEP.play();
                    event.consume();
                    return;
                }
                if (form.isChanged()) {
                    Alert alert = new IconAlert(AlertType.CONFIRMATION);
                    alert.setTitle(lang.getString("confirmationDialog.title"));
                    alert.setHeaderText(lang.getString("confirmationDialog.sample.edit"));
                    alert.setOnShown(e -> {
                    LOGGER.debug("Confirmation dialog show");
                    Jukebox.THREE_BEEPS.play();
                    });
                    // The confirmation's answer replaces this dialog's result. The event isn't
                    // consumed, so the dialog still closes, but declining means the caller doesn't
                    // get OK.
                    super.setResult(alert.showAndWait().get());
                }
            }
        });
        super.setOnShown(e -> {
            LOGGER.debug("Dialog show");
            Jukebox.THREE_BEEPS.play();
        });
        LOGGER.debug("New Sample dialog has been created.");
    }

    /**
     * Get Sample to add to database
     * @return Sample that has been created in the dialog
     */
    public Sample getSample() {
        return form.getData();
    }

    /**
     * Set a Sample that will be edited.
     * @param sample Sample to edit
     * @return Dialog with sample in the form.
     */
    public SampleFormDialog setSample(Sample sample) {
        form.editedDataProperty().set(sample);
        return this;
    }

    /**
     * Set whether the form works as an edit form
     * @param edit Edit mode of the form
     * @return This dialog
     */
    public SampleFormDialog setEditForm(boolean edit) {
        // Call this before showing to switch between create and edit mode.
        form.setEditForm(edit);
        return this;
    }

    /**
     * Get content of the dialog like a Form
     * @return Form for sample in the dialog
     */
    public SampleForm getForm() {
        // Gives out the form itself, so callers can change it beyond what the setters here offer.
        return form;
    }

}
