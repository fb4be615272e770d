package cz.valvilio.prf.counter.ui.tab.settings.form;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;
import cz.valvilio.prf.counter.ui.form.AbstractEntityForm;
import cz.valvilio.prf.counter.ui.tab.settings.Database;

import java.io.File;
import java.io.IOException;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Form to create the new database.
 */
public class DatabaseNewForm extends AbstractEntityForm<Database> {

    /**
     * Logger for the dialog form.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseNewForm.class);

    /**
     * Path to the FXML file with form content.
     */
    public static final String FXML_RESOURCE = "/fxml/tab/settings/form/DatabaseNewForm.fxml";

    /* --------------- *
     * Form components *
     * --------------- */
    /**
     * Label for the database name.
     */
    @FXML
    private Label nameLabel;
    /**
     * Input field for the database name.
     */
    @FXML
    private TextField nameInput;
    /**
     * Label for the database user.
     */
    @FXML
    private Label usrLabel;
    /**
     * Input field for the database user.
     */
    @FXML
    private TextField usrInput;
    /**
     * Label for the password to database.
     */
    @FXML
    private Label passLabel;
    /**
     * Input field for the password to database.
     */
    @FXML
    private TextField passInput;
    /**
     * Label for the database URL.
     */
    @FXML
    private Label urlLabel;
    /**
     * Input field for the database URL.
     */
    @FXML
    private TextField urlInput;
    /**
     * Show directory chooser.
     */
    @FXML
    private Button browseBtn;

    /**
     * Translator to use.
     */
    private final Translator translator = Translator.getTranslator();

    /**
     * Form to create the new database.
     */
    public DatabaseNewForm() {
        super();

        // Same loading pattern as the other forms. Root and controller must be set before load(),
        // which calls initialize().
        final FXMLLoader fxmlLoader = new FXMLLoader(DatabaseNewForm.this.getClass().getResource(FXML_RESOURCE));
        fxmlLoader.setResources(translator.getResources());
        fxmlLoader.setRoot(DatabaseNewForm.this);
        fxmlLoader.setController(DatabaseNewForm.this);

        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            throw new FxmlTemplateLoadingException("Can not load the view.", ex);
        }
    }

    /**
     * Initialize the form.
     * Invoked from FXML.
     */
    public void initialize() {
        LOGGER.debug("Initializing the texts");
        bindTexts();
        LOGGER.debug("Binding the change of values.");
        // fill the fields from the edited database
        super.editedDataProperty().addListener((observable, oldValue, newValue) -> {
            // A null record clears and disables every field. A record fills and enables them.
            if (newValue != null) {
                final Database database = newValue;
                this.nameInput.setText(database.getName());
                this.nameInput.setDisable(false);
                this.usrInput.setText(database.getUsername());
                this.usrInput.setDisable(false);
                this.passInput.setText(database.getPassword());
                this.passInput.setDisable(false);
                this.urlInput.setText(database.getUrl());
                this.urlInput.setDisable(false);
            } else {
                this.nameInput.setText(null);
                this.nameInput.setDisable(true);
                this.usrInput.setText(null);
                this.usrInput.setDisable(true);
                this.passInput.setText(null);
                this.passInput.setDisable(true);
                this.urlInput.setText(null);
                this.urlInput.setDisable(true);
            }
            // Must stay last. The setText calls above fire the text listeners, which set the flag
            // to true, so loading a record would otherwise count as an edit.
            this.changed.set(false);
        });
        // The password field gets no marker listener, so only name, user and URL are flagged as
        // "changed" and cleared below.
        this.nameInput.textProperty().addListener((observable) -> {
            if (editForm && !this.nameInput.getStyleClass().contains("changed")) {
                this.nameInput.getStyleClass().add("changed");
            }
            this.changed.set(true);
        });
        this.usrInput.textProperty().addListener((observable) -> {
            if (editForm && !this.usrInput.getStyleClass().contains("changed")) {
                this.usrInput.getStyleClass().add("changed");
            }
            this.changed.set(true);
        });
        this.urlInput.textProperty().addListener((observable) -> {
            if (editForm && !this.urlInput.getStyleClass().contains("changed")) {
                this.urlInput.getStyleClass().add("changed");
            }
            this.changed.set(true);
        });
        LOGGER.debug("Values change listeners added.");
        this.changed.addListener((observable, oldValue, newValue) -> {
            if (Boolean.FALSE.equals(newValue)) {
                this.nameInput.getStyleClass().remove("changed");
                this.usrInput.getStyleClass().remove("changed");
                this.urlInput.getStyleClass().remove("changed");
            }
        });
        LOGGER.debug("Initialization finished.");
    }

    /**
     * Check if all the values are properly filled.
     *
     * @return if true then is possible to save the values.
     */
    @Override
    public boolean isValid() {
        // The password is optional. Fields are checked in this order, and the first empty one gets
        // the focus.
        for (TextField control : new TextField[]{
            this.nameInput,
            this.usrInput,
            this.urlInput
        }) {
            String s = control.getText();
            if (s == null || s.isEmpty()) {
                control.requestFocus();
                return false;
            }
        }
        return true;
    }

    @Override
    public void addListener(InvalidationListener listener) {
        // All four fields notify the listener, the password included.
        this.nameInput.textProperty().addListener(listener);
        this.usrInput.textProperty().addListener(listener);
        this.passInput.textProperty().addListener(listener);
        this.urlInput.textProperty().addListener(listener);
    }

    /**
     * Fill the edited database (or a new one) with the values from the fields.
     *
     * @return the database with the values from the form.
     * @throws IllegalArgumentException is some value in the form is invalid.
     */
    @Override
    public Database getData() throws IllegalArgumentException {
        // The edited instance is changed in place, so the object shown in the list is updated
        // directly. A new Database is made only when none is being edited.
        Database database = super.editedDataProperty().get();
        if (database == null) {
            database = new Database();
        }
        database.setName(this.nameInput.getText());
        database.setUsername(this.usrInput.getText());
        database.setUrl(this.urlInput.getText());
        database.setPassword(this.passInput.getText());
        return database;
    }

    /**
     * Bind labels to the templates in the translator.
     */
    private void bindTexts() {
        LOGGER.debug("Binding texts to language bundle...");

        this.nameLabel.textProperty().bind(this.translator.getStringBinding("settings.database.name"));
        this.usrLabel.textProperty().bind(this.translator.getStringBinding("settings.database.user"));
        this.passLabel.textProperty().bind(this.translator.getStringBinding("settings.database.password"));
        this.urlLabel.textProperty().bind(this.translator.getStringBinding("settings.database.url"));
        this.browseBtn.textProperty().bind(this.translator.getStringBinding("btn.browse"));
        LOGGER.debug("Labels text bind to language bundle.");
    }

    /**
     * Open directory chooser and put the selected directory to the URL field.
     *
     * @param event the utility class for describing the events.
     */
    @FXML
    private void browseAction(final ActionEvent event) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle(this.translator.getString("settings.database.fileChooser.title"));
        File dir = directoryChooser.showDialog(((Node) event.getTarget()).getScene().getWindow());
        if (dir != null) {
            // The absolute path of the chosen directory becomes the URL. Cancelling returns null
            // and leaves the field unchanged.
            urlInput.textProperty().set(dir.getAbsolutePath());
        }
    }

}
