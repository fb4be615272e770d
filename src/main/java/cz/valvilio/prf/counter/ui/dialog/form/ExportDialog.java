package cz.valvilio.prf.counter.ui.dialog.form;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.form.ExportForm;
import cz.valvilio.prf.counter.util.export.SampleExporter;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a dialog window for export data.
 * User can choose the target path and the type of calculation.
 */
public class ExportDialog extends IconAlert {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ExportDialog.class);
    private final Translator lang;
    private final ExportForm form;

    public ExportDialog() {
        super(Alert.AlertType.NONE, null, ButtonType.OK, ButtonType.CANCEL);
        super.setResizable(true);
        lang = Translator.getTranslator();
        // The title is read once rather than bound, so it won't follow a later language change.
        super.setTitle(lang.getString("export.title"));

        super.getDialogPane().getStylesheets().add("/styles/Styles.css");
        
        form = new ExportForm();
        super.getDialogPane().setContent(form);

        super.setOnCloseRequest((DialogEvent event) -> {
            // Only OK with an invalid form is held back. Cancel always closes the dialog.
            if (ButtonType.OK.equals(super.getResult()) && !(form.isValid())) {
                    Jukebox.BAD_BEEP.play();
                    event.consume(); // to prevent closing
            }
        });

        super.setOnShown((DialogEvent e) -> {
            LOGGER.debug("Dialog shown.");
            Jukebox.THREE_BEEPS.play();
        });
        LOGGER.debug("New export dialog has been created.");
    }

    /**
     * Get a directory or file for data create by export
     * @return Directory/File with data
     */
    public String getPath() {
        // Comes straight from the form, which Cancel doesn't reset. Check the dialog result before
        // using this value.
        return form.getPath();
    }

    /**
     * Get the chosen type of calculation for the export
     * @return Type of result of export
     */
    public SampleExporter.CalculationType getCalculationType() {
        // Like the path, this is read from the form whatever button closed the dialog.
        return form.getCalculationType();
    }

}
