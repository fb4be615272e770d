/*
 * Asks the user to confirm an action named by an option key and remembers the answer in the
 * application Settings. The key picks the translated title and header (key plus ".title" and
 * ".header"), and a checkbox, selected at start, lets the user say whether to keep being asked.
 * When a button other than Cancel closes the dialog, the result converter saves the checkbox state
 * and the chosen button and then hands that button back; a failed save is logged and reported in a
 * warning ExceptionDialog.
 */
package cz.valvilio.prf.counter.ui.dialog;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.IconAlert;

import java.io.IOException;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmationDialog extends IconAlert {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfirmationDialog.class);

    private final CheckBox checkBox;
    private final String option;

    public ConfirmationDialog(AlertType alertType, String option,
            ButtonType... buttons) {
        // The given buttons take the place of the alert type's default ones, and the content text
        // stays null because the checkbox becomes the content.
        super(alertType, null, buttons);
        Translator translator = Translator.getTranslator();
        this.option = option;
        setResizable(true);

        checkBox = new CheckBox();
        checkBox.textProperty().bind(translator.getStringBinding(
                "confirmationDialog.alwaysAsk"));

        titleProperty().bind(translator.getStringBinding(
                option + ".title"));
        headerTextProperty().bind(translator.getStringBinding(
                option + ".header"));

        super.getDialogPane().getStylesheets().add("/styles/Styles.css");

        checkBox.setSelected(true);
        HBox content = new HBox();
        content.getChildren().add(checkBox);

        getDialogPane().setContent(content);

        /*
        Set the actions after closing
        * Result can be any of ButtonType contained in the dialog
        * Unless the dialog was cancelled, store the chosen button and
          the checkbox state in the application settings
         */
        super.setResultConverter((ButtonType dialogButton) -> {
            // Closing without a button, or with Cancel, skips saving, so the stored choice stays
            // as it was.
            if ((dialogButton != null) && (!dialogButton.equals(ButtonType.CANCEL))) {
                String result = dialogButton == null ? null : dialogButton.getButtonData().getTypeCode();
                try {
                    Settings settings = Settings.getSettings();
                    // Example: for option "exit", pressing OK with the box cleared stores
                    // exit=false and exit.value as the type code of OK's ButtonData, then writes
                    // the settings out.
                    settings.setProperty(option, String.valueOf(checkBox.isSelected()));
                    settings.setProperty(option + ".value", result);
                    settings.store();
                } catch (IOException e) {
                    LOGGER.error("Can not store option '" + option + "=" + dialogButton + "'.", e);
                    new ExceptionDialog(AlertType.WARNING, e,
                            "exception.settings.canNotStore").showAndWait();
                }
            }

            // The button goes back unchanged, so showAndWait reports what was pressed whether or
            // not saving worked.
            return dialogButton;
        });

        setOnShown(e -> Jukebox.THREE_BEEPS.play());
    }

    public ConfirmationDialog setDialogTitle(String title) {
        // Setting a bound property throws, so the translation binding is dropped first; after that
        // the title no longer follows language changes.
        titleProperty().unbind();
        titleProperty().setValue(title);
        return this;
    }

    public ConfirmationDialog setHeader(String header) {
        headerTextProperty().unbind();
        headerTextProperty().setValue(header);
        return this;
    }

    public ConfirmationDialog setDialogTitle(StringBinding title) {
        // bind replaces whatever binding or fixed text the title had before.
        titleProperty().bind(title);
        return this;
    }

    public ConfirmationDialog setHeader(StringBinding header) {
        headerTextProperty().bind(header);
        return this;
    }

    public boolean isSelected() {
        return checkBox.isSelected();
    }

    private void setSelected(boolean value) {
        checkBox.setSelected(value);
    }

    public BooleanProperty selectedProperty() {
        return checkBox.selectedProperty();
    }
}
