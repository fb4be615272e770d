package cz.valvilio.prf.counter.ui.tab.settings.dialog;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.form.AbstractEntityForm;
import cz.valvilio.prf.counter.ui.tab.settings.Database;
import cz.valvilio.prf.counter.ui.tab.settings.form.DatabaseNewForm;

import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple dialog to add a {@linkplain Database database location} through a piece of form.
 * <p>
 * Dialog will not close with {@link ButtonType#OK} pressed when form data is not
 * {@linkplain DatabaseNewForm#isValid() valid}. Otherwise see super documentation.
 */
public class DatabaseNewDialog extends IconAlert {
    /**
     * Class logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseNewDialog.class);
    /**
     * Default application translator with
     * {@linkplain Translator#getResources() language resources} for UI.
     */
    private final Translator lang = Translator.getTranslator();
    /**
     * Input form for this dialog.
     */
    private final AbstractEntityForm<Database> input;

    /**
     * Creates a new database location dialog.
     * Adjust some parameters and set content.
     */
    public DatabaseNewDialog() {
        //    Create a simple window with OK and Cancel buttons
        super(AlertType.NONE, null, ButtonType.OK, ButtonType.CANCEL);

        //    Set simple title
        super.setTitle(lang.getString("settings.dialog.databaseNew.title"));

        //    Apply stylesheet
        super.getDialogPane().getStylesheets().add("/styles/Styles.css");

        /*
            Create basic input form for new database and place it to the dialog
         */
        input = new DatabaseNewForm();
        input.setEditForm(false);
        getDialogPane().setContent(input);

        /*
            Block closing of the dialog when any form value is invalid.
         */
        setOnCloseRequest(event -> {
            // Validation runs only for OK; Cancel always closes, whatever the form holds.
            if (ButtonType.OK.equals(getResult())) {
                // Consuming the close request keeps the dialog open so the user can correct the
                // input. This dialog commits nothing itself; callers read getDatabase().
                if (!input.isValid()) {
                    //  Inform user that the form is invalid
                    Jukebox.BAD_BEEP.play();
                    //  Prevent event from closing the dialog
                    event.consume();
                }
            }
        });

        //    Play dialog showing sound when displayed
        setOnShown(e -> Jukebox.THREE_BEEPS.play());
        // The dialog is fully configured here; showing it is left to the caller.
        LOGGER.debug("New database dialog has been created.");
    }

    /**
     * Returns the database location from the form data.
     *
     * @return The database location assembled from form data.
     * @see AbstractEntityForm#getData()
     */
    public Database getDatabase() {
        // The form data is read whatever button closed the dialog, so callers decide by the dialog
        // result whether to use it.
        return input.getData();
    }

    /**
     * Sets the edited database location of the dialog's form.
     *
     * @param location The database location to edit.
     * @return Always this dialog.
     * @see AbstractEntityForm#editedDataProperty()
     */
    public DatabaseNewDialog setDatabase(Database location) {
        // Returns this for chaining, as in new
        // DatabaseNewDialog().setDatabase(location).showAndWait().
        input.editedDataProperty().set(location);
        return this;
    }
}
