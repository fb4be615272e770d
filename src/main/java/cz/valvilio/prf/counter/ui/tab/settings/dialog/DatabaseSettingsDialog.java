package cz.valvilio.prf.counter.ui.tab.settings.dialog;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.tab.settings.form.DatabaseForm;

import java.io.IOException;

import javafx.beans.binding.StringBinding;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple dialog to edit the database settings through a piece of form.
 * <p>
 * Dialog will not close with {@link ButtonType#OK} pressed when form data is not
 * {@linkplain DatabaseForm#isValid() valid}. Otherwise the form values are committed and the
 * settings are stored.
 */
public class DatabaseSettingsDialog extends IconAlert {
    /**
     * Class logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseSettingsDialog.class);
    /**
     * Created in the constructor and placed as the dialog content; setEditDialog, isValid and
     * getDatabasePassword act on it.
     */
    private final DatabaseForm form;

    /**
     * Create a database settings dialog.
     */
    public DatabaseSettingsDialog() {
        // Only OK is offered, so closing with OK while the form is invalid is blocked until the
        // input is corrected.
        super(AlertType.NONE, null, ButtonType.OK);

        //    Allow dialog resize
        setResizable(true);

        //    Set dialog title
        Translator translator = Translator.getTranslator();
        super.setTitle(translator.getString("settings.dialog.database.title"));

        //   Create the database form
        form = new DatabaseForm();

        //    Apply stylesheet
        super.getDialogPane().getStylesheets().add("/styles/Styles.css");

        getDialogPane().setContent(form);

        //    Lock dialog from closing when form is invalid
        setOnCloseRequest(event -> {
            //  Validate input only when the OK button was pressed
            ButtonType result = getResult();
            // Non-OK results close the dialog without validating, committing or storing.
            if (ButtonType.OK.equals(result)) {
                // An invalid form consumes the close request, so the dialog stays open and nothing
                // is committed.
                if (!form.isValid()) {
                    //  Inform user that the form is invalid
                    Jukebox.BAD_BEEP.play();
                    //  Prevent event from closing the dialog
                    event.consume();
                } else if (ButtonType.OK.equals(getResult())) {
                    // The values are committed before store() so the written file contains them.
                    // If storing fails, the error is shown and the dialog still closes with the
                    // values committed but not written.
                    form.commitValues();
                    try {
                        Settings.getSettings().store();
                    } catch (IOException ex) {
                        LOGGER.error("Could not store settings to.", ex);
                        new ExceptionDialog(AlertType.ERROR, ex, "exception.settings.canNotStore")
                                .showAndWait();
                    }
                }
            }
        });

        //    Play dialog showing sound when displayed
        setOnShown(e -> Jukebox.THREE_BEEPS.play());
    }

    /**
     * Set title of this dialog.
     *
     * @param title New title of this dialog.
     * @return Always this dialog.
     */
    public DatabaseSettingsDialog setDialogTitle(String title) {
        // Setting a bound property throws, so this fails after the StringBinding overload has been
        // used.
        titleProperty().setValue(title);
        return this;
    }

    /**
     * Set title of this dialog.
     *
     * @param title New title of this dialog.
     * @return Always this dialog.
     * @throws NullPointerException {@code null} value of the {@code title} parameter.
     */
    public DatabaseSettingsDialog setDialogTitle(StringBinding title) {
        // The title then follows the binding, for example on a language change, until it is
        // unbound.
        titleProperty().bind(title);
        return this;
    }

    /**
     * Lets callers check the form's validity without closing the dialog.
     */
    public boolean isValid() {
        return form.isValid();
    }

    /**
     * See {@link DatabaseForm#setEditForm(boolean)}.
     */
    public DatabaseSettingsDialog setEditDialog(boolean editForm) {
        // Returns this for chaining.
        form.setEditForm(editForm);
        return this;
    }

    /**
     * Returns the database password from the form.
     *
     * @return The database password of the form.
     * @see DatabaseForm#getDatabasePassword()
     */
    public String getDatabasePassword() {
        return form.getDatabasePassword();
    }

    @Deprecated
    public DatabaseForm getForm() {
        return form;
    }
}
