package cz.valvilio.prf.counter.ui.dialog.form;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.entity.SpeciesInSample;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.form.AbstractEntityForm;
import cz.valvilio.prf.counter.ui.form.SpeciesInSampleForm;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates dialog for edit SpeciesInSample. When is dialog closed and changes are
 * in the form then is it shown confirmation dialog
 *
 */
public class SpeciesInSampleFormDialog extends IconAlert {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SpeciesInSampleFormDialog.class);
    private final Translator lang;
    private final AbstractEntityForm<SpeciesInSample> form;

    /**
     * Creates new dialog with form
     */
    public SpeciesInSampleFormDialog() {
        super(Alert.AlertType.NONE, null, ButtonType.OK, ButtonType.CANCEL);

        lang = Translator.getTranslator();
        
        super.setTitle(lang.getString("speciesInSampleDialog.title"));
        super.getDialogPane().getStylesheets().add("/styles/Styles.css");

        form = new SpeciesInSampleForm();
        // Starts in create mode. setEditForm(true) switches to editing.
        form.setEditForm(false);
        getDialogPane().setContent(form);
        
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
                    // Reuses the header text of the sample edit confirmation.
                    alert.setHeaderText(lang.getString("confirmationDialog.sample.edit"));
                    alert.setOnShown(e -> {
                    LOGGER.debug("Confirmation dialog show");
                    Jukebox.THREE_BEEPS.play();
                    });
                    // The answer replaces this dialog's result. The dialog still closes, but
                    // declining means the caller doesn't get OK.
                    super.setResult(alert.showAndWait().get());
                }
            }
        });
        super.setOnShown(e -> {
            LOGGER.debug("Dialog show");
            Jukebox.THREE_BEEPS.play();
        });
        LOGGER.debug("New Location dialog has been created.");
    }

    /**
     * Returns the form's data whatever button closed the dialog, so callers should check the
     * result first.
     */
    public SpeciesInSample getSpeciesInSample() {
        return form.getData();
    }

    /**
     * Set SpeciesInSample to input form.
     * @param speciesInSample SpeciesInSample to edit
     * @return  Dialog with preset values
     */
    public SpeciesInSampleFormDialog setSpeciesInSample(SpeciesInSample speciesInSample) {
        form.editedDataProperty().set(speciesInSample);
        return this;
    }

    /**
     * Set whether the form works as an edit form
     * @param edit Edit mode of the form
     * @return Dialog with SpeciesInSample inside
     */
    public SpeciesInSampleFormDialog setEditForm(boolean edit) {
        form.setEditForm(edit);
        return this;
    }
}
