package cz.valvilio.prf.counter.ui.tab.settings.dialog;

import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.tab.settings.form.DatabaseListForm;

import java.io.IOException;

import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog with only an OK button that shows the list of database locations. Closing with OK commits
 * the form and stores the settings. A storage failure is reported, but the dialog still closes.
 */
public class DatabaseListDialog extends IconAlert {
    /**
     * Class logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseListDialog.class);

    /**
     * The form is given this dialog at creation.
     */
    public final DatabaseListForm form;

    /**
     * Create a dialog with the list of database locations.
     * Changes are committed and stored to the settings when the dialog is closed with OK.
     */
    public DatabaseListDialog() {
        super(AlertType.NONE, null, ButtonType.OK);

        //    Allow dialog resize
        setResizable(true);

        //    Set dialog title
        Translator translator = Translator.getTranslator();
        super.setTitle(translator.getString("settings.dialog.databaseList.title"));

        //    Apply stylesheet
        super.getDialogPane().getStylesheets().add("/styles/Styles.css");

        //   Create the list form and place it to the dialog
        form = new DatabaseListForm(this);
        getDialogPane().setContent(form);

        //    Store changes on OK
        setOnCloseRequest(event -> {
            //  Store changes if the OK button was pressed
            if (ButtonType.OK.equals(getResult())) {
                // The values are committed before store() so the written file contains them. Any
                // other result leaves the form uncommitted.
                form.commitValues();
                try {
                    Settings.getSettings().store();
                } catch (IOException ex) {
                    LOGGER.error("Could not store settings to.", ex);
                    new ExceptionDialog(AlertType.ERROR, ex, "exception.settings.canNotStore")
                            .showAndWait();
                }
            }
        });
    }
}
