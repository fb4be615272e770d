/*
 * Collects sample filter criteria through a SampleFilterForm in an OK/Cancel dialog; OK cannot
 * close it while the form is invalid, and getFilterParams hands back the form data as a map.
 */
package cz.valvilio.prf.counter.ui.dialog.filter;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.form.filter.SampleFilterForm;

import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleFilterDialog extends IconAlert {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SampleFilterDialog.class);
    private final Translator translator = Translator.getTranslator();

    private final SampleFilterForm form;

    /**
     * Creates a dialog with the sample filter form
     */
    public SampleFilterDialog() {
        super(Alert.AlertType.NONE, null, ButtonType.OK, ButtonType.CANCEL);
        // The title is read once as a plain string, not bound, so it keeps the language that was
        // active at construction.
        super.setTitle(translator.getString("sampleFilterDialog.title"));
        super.getDialogPane().getStylesheets().add("/styles/Styles.css");

        form = new SampleFilterForm();
        getDialogPane().setContent(form);

        setOnCloseRequest(event -> {
            // Only an OK result is checked: consuming the close request keeps the dialog open
            // after a bad beep, while any other result lets it close.
            if (ButtonType.OK.equals(getResult()) && !form.isValid()) {
                    Jukebox.BAD_BEEP.play();
                    event.consume();
            }
        });
        
        setOnShown(e -> Jukebox.THREE_BEEPS.play());
        // Clears the form's changed flag each time the dialog is about to show.
        setOnShowing(e -> form.setChanged(false));

        form.setEditForm(true);
        LOGGER.debug("Sample filter dialog has been created.");
    }

    /**
     * Gets properties for filter from user
     * @return Map with names of filtered fields and properties
     */
    public Map<String, Object> getFilterParams() {
        return form.getData();
    }

}
