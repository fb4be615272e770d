/*
 * Shows a SpeciesInSampleWrapperForm for one species entry in an alert that blocks closing on OK
 * while the form is invalid. The one-argument constructor supplies a single OK button. The full
 * constructor loads the form, registers the close and shown handlers, and sets a translated title.
 * A bad beep sounds on a rejected close, and three beeps sound when the dialog opens.
 */
package cz.valvilio.prf.counter.ui.tab.manualcounter.dialog;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.tab.manualcounter.form.SpeciesInSampleWrapperForm;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SpeciesInSampleWrapper;

import java.io.IOException;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeciesInSampleWrapperFormDialog extends IconAlert {
    private static final Logger LOGGER=LoggerFactory.getLogger(SpeciesInSampleWrapperFormDialog.class);
    private SpeciesInSampleWrapperForm form;


    public SpeciesInSampleWrapperFormDialog(SpeciesInSampleWrapper speciesInSampleWrapper) {
        this(speciesInSampleWrapper, ButtonType.OK);
    }

    /**
     * Any buttons may be passed. Only an OK result is validated, so without OK among them the
     * dialog always closes.
     */
    public SpeciesInSampleWrapperFormDialog(SpeciesInSampleWrapper speciesInSampleWrapper, ButtonType... buttons) {
        super(Alert.AlertType.NONE, null, buttons);
        try {
            form = new SpeciesInSampleWrapperForm(speciesInSampleWrapper);
            getDialogPane().setContent(form);
        } catch (IOException ex) {
            LOGGER.error("Can not load SpeciesInSampleEditor",ex);
        }

        // Consuming the close request keeps the dialog open so the user can correct the form.
        // Results other than OK close it without validation.
        setOnCloseRequest(event -> {
            if (ButtonType.OK.equals(getResult()) && !form.isValid()) {
                Jukebox.BAD_BEEP.play();
                event.consume();
            }

        });
        setOnShown( e->{
            LOGGER.debug("Start Playing {}", Jukebox.THREE_BEEPS);
            Jukebox.THREE_BEEPS.play();
        });

        setTitle(Translator.getTranslator().getString("speciesInSampleEditor.title"));
    }


}
