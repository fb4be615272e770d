/*
 * Edits the name and description of a Location in an FXML-loaded layout. Setting
 * editedDataProperty either fills and enables both inputs or clears and disables them, and then
 * resets the changed flag. Typing sets changed, and in edit mode it also adds the "changed" style
 * class to the edited input. When changed returns to false, those classes are removed. getData
 * writes the input texts into the edited entity, or into a new Location when nothing is being
 * edited.
 */
package cz.valvilio.prf.counter.ui.form;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;

import java.io.IOException;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationForm extends AbstractEntityForm<Location> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocationForm.class);
    public static final String FXML_RESOURCE = "/fxml/component/form/LocationForm.fxml";
    @FXML
    private Label labelName;
    @FXML
    private Label labelDescription;
    @FXML
    private TextField nameInput;
    @FXML
    private TextArea descriptionInput;
    private final Translator translator = Translator.getTranslator();

    /**
     * The root and controller are set before load so the FXML attaches to this instance.
     * IOException is wrapped in the unchecked FxmlTemplateLoadingException.
     */
    public LocationForm() {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
            fxmlLoader.setResources(translator.getResources());
            fxmlLoader.setRoot(this);
            fxmlLoader.setController(this);

            fxmlLoader.load();
        } catch (IOException ex) {
            throw new FxmlTemplateLoadingException("Can not load the view.", ex);
        }
    }

    public void initialize() {
        LOGGER.debug("Initializing the texts");
        bindTexts();
        LOGGER.debug("Binding the change of values.");
        super.editedDataProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                nameInput.setText(newValue.getName());
                descriptionInput.setText(newValue.getDescription());
                nameInput.setDisable(false);
                descriptionInput.setDisable(false);
            } else {
                nameInput.setText(null);
                descriptionInput.setText(null);
                nameInput.setDisable(true);
                descriptionInput.setDisable(true);
            }
            // This reset must run after the setText calls. Those calls fire the text listeners
            // below, which set changed to true, so loading an entity would otherwise count as a
            // user edit.
            changed.set(false);
        });
        nameInput.textProperty().addListener(c -> {
            // The highlight is added only in edit mode and only once, since remove drops only one
            // copy of the class.
            if (editForm && !nameInput.getStyleClass().contains("changed")) {
                nameInput.getStyleClass().add("changed");
            }
            changed.set(true);
        });
        descriptionInput.textProperty().addListener(c -> {
            if (editForm && !descriptionInput.getStyleClass().contains("changed")) {
                descriptionInput.getStyleClass().add("changed");
            }
            changed.set(true);
        });
        LOGGER.debug("Values change listeners added.");
        // A reset of changed, whether from this form or from outside through setChanged, clears
        // the highlight on both inputs.
        changed.addListener((observable, oldValue, newValue) -> {
            if (Boolean.FALSE.equals(newValue)) {
                nameInput.getStyleClass().remove("changed");
                descriptionInput.getStyleClass().remove("changed");
            }
        });
        LOGGER.debug("Initialization finished.");
    }

    @Override
    public boolean isValid() {
        // Only the name is required. Both null and "" fail, and focus moves to the name input.
        String s = nameInput.getText();
        if (s == null || s.isEmpty()) {
            nameInput.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * The listener is attached to both text properties, so it fires on an edit of either one.
     */
    @Override
    public void addListener(InvalidationListener listener) {
        nameInput.textProperty().addListener(listener);
        descriptionInput.textProperty().addListener(listener);
    }

    @Override
    public Location getData() throws IllegalArgumentException {
        // The instance held by editedDataProperty is changed in place and returned, so the held
        // entity already carries the form values after this call.
        Location l = super.editedDataProperty().get();
        if (l == null) {
            l = new Location();
        }
        l.setName(nameInput.getText());
        l.setDescription(descriptionInput.getText());
        return l;
    }

    private void bindTexts() {
        LOGGER.debug("Binding texts to language bundle...");
        labelName.textProperty().bind(translator.getStringBinding("location.name"));
        labelDescription.textProperty().bind(translator.getStringBinding("location.description"));
        LOGGER.debug("Labels text bind to language bundle.");
    }

}
