/*
 * Edits the genus, species and description of a Species in an FXML-loaded layout. Setting
 * editedDataProperty fills and enables all three inputs, or clears and disables them, and then
 * resets the changed flag. Each text edit sets changed and, in edit mode, adds the "changed" style
 * class to that input; resetting changed to false removes those classes. getData writes the texts
 * into the edited entity, or into a new Species when nothing is edited. Unlike the other forms,
 * the constructor passes a load failure on as IOException.
 */
package cz.valvilio.prf.counter.ui.form;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.entity.Species;

import java.io.IOException;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeciesForm extends AbstractEntityForm<Species> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpeciesForm.class);
    public static final String FXML_RESOURCE = "/fxml/component/form/SpeciesForm.fxml";
    @FXML
    private TextField genusInput;
    @FXML
    private TextField speciesInput;
    @FXML
    private TextArea descriptionInput;
    @FXML
    private Label labelGenus;
    @FXML
    private Label labelSpecies;
    @FXML
    private Label labelDescription;
    private final Translator translator = Translator.getTranslator();

    /**
     * Root and controller must be set before load. A missing or broken layout surfaces here as
     * IOException to the caller.
     */
    public SpeciesForm() throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        fxmlLoader.setResources(translator.getResources());
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        fxmlLoader.load();
    }

    public void initialize() {
        LOGGER.debug("Initializing the texts");
        bindTexts();
        LOGGER.debug("Binding the change of values.");
        super.editedDataProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                genusInput.setText(newValue.getGenus());
                speciesInput.setText(newValue.getSpecies());
                descriptionInput.setText(newValue.getDescription());
                genusInput.setDisable(false);
                speciesInput.setDisable(false);
                descriptionInput.setDisable(false);
            } else {
                genusInput.setText(null);
                speciesInput.setText(null);
                descriptionInput.setText(null);
                genusInput.setDisable(true);
                speciesInput.setDisable(true);
                descriptionInput.setDisable(true);
            }
            // This reset must follow the setText calls, whose text listeners set changed to true.
            changed.set(false);
        });
        bindCssChanges();
        LOGGER.debug("Initialization finished.");
    }

    /**
     * Only the genus is required. null and "" both fail and move focus to the genus input.
     */
    @Override
    public boolean isValid() {
        String genus = genusInput.getText();
        if (genus == null || genus.isEmpty()) {
            genusInput.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Only the species and genus texts notify the given listener; description edits do not.
     */
    @Override
    public void addListener(InvalidationListener listener) {
        speciesInput.textProperty().addListener(listener);
        genusInput.textProperty().addListener(listener);
    }

    private void bindTexts() {
        LOGGER.debug("Binding texts to language bundle...");
        labelGenus.textProperty().bind(translator.getStringBinding("species.genus"));
        labelSpecies.textProperty().bind(translator.getStringBinding("species.species"));
        labelDescription.textProperty().bind(translator.getStringBinding("species.description"));
        LOGGER.debug("Labels text bind to language bundle.");
    }

    /**
     * Each highlight is added only in edit mode and only once, because remove drops a single copy
     * of the class.
     */
    private void bindCssChanges() {
        genusInput.textProperty().addListener(c -> {
            if (editForm && !genusInput.getStyleClass().contains("changed")) {
                genusInput.getStyleClass().add("changed");
            }
            changed.set(true);
        });
        speciesInput.textProperty().addListener(c -> {
            if (editForm && !speciesInput.getStyleClass().contains("changed")) {
                speciesInput.getStyleClass().add("changed");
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
        changed.addListener((observable, oldValue, newValue) -> {
            // A reset of changed, from this form or through setChanged, clears the highlight on
            // all three inputs.
            if (!newValue) {
                genusInput.getStyleClass().remove("changed");
                speciesInput.getStyleClass().remove("changed");
                descriptionInput.getStyleClass().remove("changed");
            }
        });
    }

    @Override
    public Species getData() throws IllegalArgumentException {
        // The held entity is changed in place and returned, not copied.
        Species species = super.editedDataProperty().get();
        if (species == null) {
            species = new Species();
        }
        species.setGenus(genusInput.getText());
        species.setSpecies(speciesInput.getText());
        species.setDescription(descriptionInput.getText());
        return species;
    }

}
