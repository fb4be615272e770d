/*
 * Creates or edits a Species through a SpeciesForm in an OK/Cancel dialog. The form is built
 * inside a try block because its constructor can throw IOException, which is logged. On OK the
 * close request is vetoed with a bad beep unless the form is valid and checkDuplicity reports no
 * duplicate. getSpecies and setSpecies work through the form's data and its edited-data property.
 */
package cz.valvilio.prf.counter.ui.dialog.form;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.form.AbstractEntityForm;
import cz.valvilio.prf.counter.ui.form.SpeciesForm;

import java.io.IOException;

import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeciesFormDialog extends IconAlert {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SpeciesFormDialog.class);
    private final Translator lang;
    private AbstractEntityForm<Species> input;
    
    /**
     * Dialog form for manipulation with entity Species
     */
    public SpeciesFormDialog() {
        super(AlertType.NONE, null, ButtonType.OK, ButtonType.CANCEL);
        
        this.lang = Translator.getTranslator();

        // The title is read once as a plain string, not bound to the translation.
        super.setTitle(lang.getString("speciesDialog.title"));
        super.getDialogPane().getStylesheets().add("/styles/Styles.css");
        
        try {
            input = new SpeciesForm();
            input.setEditForm(false);
            getDialogPane().setContent(input);
        } catch (IOException ex) {
            LOGGER.error("Can NOT load Species form", ex);
        }

        setOnCloseRequest(event -> {
            System.out.println("Result: " + getResult());
            System.out.println("Target: " + event.getTarget());
            System.out.println("Source: " + event.getSource());
            
            if (ButtonType.OK.equals(getResult())) {
                // Short-circuit evaluation means the duplicate check runs only when the form is
                // valid.
                if (!input.isValid() || checkDuplicity(true)) {
                    Jukebox.BAD_BEEP.play();
                    event.consume();
                    // Besides consuming the event, this clears the stored OK result while the
                    // dialog stays open.
                    setResult(null);
                }
            }
        });
        setOnShown(e -> Jukebox.THREE_BEEPS.play());
        LOGGER.debug("New Species dialog has been created.");

    }
    
    /**
     * Get species created in the dialog
     * @return The species created in the dialog
     */
    public Species getSpecies() {
        return input.getData();
    }
    
    /**
     * Set species to dialog that will be edited.
     * @param species Species that will be edited
     * @return This dialog
     */
    public SpeciesFormDialog setSpecies(Species species) {
        // Setting the edited-data property hands the species to the form for editing; the dialog
        // returns itself so calls can be chained.
        input.editedDataProperty().set(species);
        return this;
    }

    public boolean checkDuplicity(boolean showError) {
        return false;
    }
}
