package cz.valvilio.prf.counter.ui.tab.settings.form;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;
import cz.valvilio.prf.counter.ui.tab.settings.Database;
import cz.valvilio.prf.counter.ui.tab.settings.dialog.DatabaseListDialog;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX form for setting the database connection parameters.
 */
public class DatabaseForm extends SettingsAbstractForm {

    /**
     * Logger for the form.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseForm.class);

    /** Path to the FXML file with form content. */
    public static final String FXML_RESOURCE = "/fxml/tab/settings/form/DatabaseForm.fxml";

    /* --------------- *
     * Form components *
     * --------------- */
    /** Label for the database user. */
    @FXML
    private Label usrLabel;
    /** Label for the password to database. */
    @FXML
    private Label passLabel;
    /** Label for the database URL. */
    @FXML
    private Label urlLabel;
    /** Input field for the database user. */
    @FXML
    private TextField usrInput;
    /** Input field for the password to database. */
    @FXML
    private TextField passInput;
    /** Input field for the database URL. */
    @FXML
    private TextField urlInput;
    /** Button for selecting the database. */
    @FXML
    private Button browseBtn;

    /**
     * JavaFX form for setting the database connection parameters.
     */
    public DatabaseForm() {
        LOGGER.info("Loading database form from FXML.");
        // Controller and root are both this form, so the FXML's fx:root content and @FXML fields
        // bind here and FXMLLoader calls initialize() during load().
        final FXMLLoader fxmlLoader = new FXMLLoader(DatabaseForm.this.getClass().getResource(FXML_RESOURCE));
        fxmlLoader.setResources(Translator.getTranslator().getResources());
        fxmlLoader.setController(DatabaseForm.this);
        fxmlLoader.setRoot(DatabaseForm.this);
        try {
            fxmlLoader.load();
            LOGGER.debug("Database form loaded from FXML.");
        } catch (IOException ex) {
            // The checked IOException is rethrown unchecked, so callers of the constructor need
            // not handle it.
            throw new FxmlTemplateLoadingException("Could not load the form from the fxm.", ex);
        }
    }

    /**
     * Action for the button to select the database.
     * Invoked from FXML.
     *
     * @param event everything for describing the event
     */
    public void browseAction(ActionEvent event) {
        LOGGER.debug("Browse action");

        final DatabaseListDialog databaseDialog = new DatabaseListDialog();

        databaseDialog.showAndWait().ifPresent((ButtonType buttonType) -> {
            if (ButtonType.OK.equals(buttonType)) {
                // Read after the dialog has closed. With nothing selected the result is null and
                // the fields keep their current values.
                final Database db = databaseDialog.form.listView.getSelectionModel().getSelectedItem();
                if (db != null) {
                    usrInput.setText(db.getUsername());
                    passInput.setText(db.getPassword());
                    // Joins the directory and the name with the platform separator. For example,
                    // URL "/data" and name "counter" give "jdbc:h2:/data/counter".
                    final Path path = Paths.get(db.getUrl(), db.getName());
                    urlInput.setText("jdbc:h2:" + path.toString());
                }
            }
        });
    }

    /**
     * Initialize the form.
     * Invoked from FXML.
     */
    public void initialize() {
        // Values are loaded before the change listeners are added, so filling the fields from
        // settings neither marks them "changed" nor sets the changed flag.
        bindTexts();
        LOGGER.debug("Initializing the values.");
        loadValues();
        LOGGER.debug("Binding the change of values.");
        valuesChangedInit();
        LOGGER.debug("Initialization finished.");
    }

    /**
     * Get the database password as plain text.
     *
     * @return password
     */
    public String getDatabasePassword() {
        // A disabled password field reads as null rather than its text, so callers can tell "no
        // password in use" apart from an empty one.
        if (!this.passInput.isDisabled()) {
            return this.passInput.getText();
        }
        return null;
    }

    /**
     * Set the database password as plain text.
     *
     * @param password password
     */
    public void setDatabasePassword(final String password) {
        // Writes are ignored while the field is disabled.
        if (!this.passInput.isDisabled()) {
            this.passInput.setText(password);
        }
    }

    /**
     * Check if all the values are properly filled.
     *
     * @return if true then is possible to save the values.
     */
    @Override
    public boolean isValid() {
        // The password is optional. The user field is checked before the URL, and the first empty
        // one gets the focus.
        if (usrInput.getText() == null || usrInput.getText().isEmpty()) {
            usrInput.requestFocus();
            return false;
        }
        if (urlInput.getText() == null || urlInput.getText().isEmpty()) {
            urlInput.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public void addListener(InvalidationListener listener) {
        // The password field is included, so an edit there notifies the listener even though it is
        // not required.
        usrInput.textProperty().addListener(listener);
        passInput.textProperty().addListener(listener);
        urlInput.textProperty().addListener(listener);
    }

    /**
     * Save values from the fields to the settings.
     *
     * @throws IllegalArgumentException is some value in the form is invalid.
     */
    @Override
    public void commitValues() throws IllegalArgumentException {
        // Only the user and the URL are written here, and null is stored as an empty string.
        settings.setDatabaseUser(usrInput.getText() == null ? "" : usrInput.getText());
        settings.setDatabaseUrl(urlInput.getText() == null ? "" : urlInput.getText());
    }

    /**
     * Bind labels to the templates in the translator.
     */
    private void bindTexts() {
        this.usrLabel.textProperty().bind(this.lang.getStringBinding("settings.database.user"));
        this.passLabel.textProperty().bind(this.lang.getStringBinding("settings.database.password"));
        this.urlLabel.textProperty().bind(this.lang.getStringBinding("settings.database"));
        LOGGER.debug("Labels text bind to language bundle.");
        this.browseBtn.textProperty().bind(this.lang.getStringBinding("btn.selectDatabase"));
        LOGGER.debug("Labels text bind to language bundle.");
    }

    /**
     * Load values from settings to the fields.
     */
    private void loadValues() {
        this.usrInput.textProperty().setValue(this.settings.getDatabaseUser());
        this.urlInput.textProperty().setValue(this.settings.getDatabaseUrl());
    }

    /**
     * Initialize listener changes in fields.
     */
    private void valuesChangedInit() {
        // mark changed fields and flag empty required ones
        this.usrInput.textProperty().addListener((observable, oldValue, newValue) -> {
            // In edit mode the "changed" class is added once. "badInput" follows whether the field
            // is empty after every edit.
            if (DatabaseForm.this.editForm && !DatabaseForm.this.usrInput.getStyleClass().contains("changed")) {
                DatabaseForm.this.usrInput.getStyleClass().add("changed");
            }
            if (newValue == null || newValue.isEmpty()) {
                if (!DatabaseForm.this.usrInput.getStyleClass().contains("badInput")) {
                    DatabaseForm.this.usrInput.getStyleClass().add("badInput");
                }
            } else {
                DatabaseForm.this.usrInput.getStyleClass().remove("badInput");
            }
            DatabaseForm.this.changed.set(true);
        });
        // An invalidation listener is enough here because the password is never checked for
        // emptiness.
        this.passInput.textProperty().addListener((observable) -> {
            if (DatabaseForm.this.editForm && !DatabaseForm.this.passInput.getStyleClass().contains("changed")) {
                DatabaseForm.this.passInput.getStyleClass().add("changed");
            }
            DatabaseForm.this.changed.set(true);
        });
        this.urlInput.textProperty().addListener((observable, oldValue, newValue) -> {
            if (DatabaseForm.this.editForm && !DatabaseForm.this.urlInput.getStyleClass().contains("changed")) {
                DatabaseForm.this.urlInput.getStyleClass().add("changed");
            }
            if (newValue == null || newValue.isEmpty()) {
                if (!DatabaseForm.this.urlInput.getStyleClass().contains("badInput")) {
                    DatabaseForm.this.urlInput.getStyleClass().add("badInput");
                }
            } else {
                DatabaseForm.this.urlInput.getStyleClass().remove("badInput");
            }
            DatabaseForm.this.changed.set(true);
        });
        // Resetting the flag to false clears the "changed" markers on all three fields but leaves
        // any "badInput" class in place.
        this.changed.addListener((observable, oldValue, newValue) -> {
            if (Boolean.FALSE.equals(newValue)) {
                DatabaseForm.this.usrInput.getStyleClass().remove("changed");
                DatabaseForm.this.urlInput.getStyleClass().remove("changed");
                DatabaseForm.this.passInput.getStyleClass().remove("changed");
            }
        });
        LOGGER.debug("Values change listeners added.");
    }

    /**
     * Enable or disable the password field.
     *
     * @param enable if true is the password enabled
     */
    public void enabledPasswordField(final boolean enable) {
        // Both the visible and the disabled state are switched. The disabled state is what the
        // password getter and setter test.
        this.passInput.setVisible(enable);
        this.passInput.setDisable(!enable);
        this.passLabel.setVisible(enable);
        this.passLabel.setDisable(!enable);
    }

}
