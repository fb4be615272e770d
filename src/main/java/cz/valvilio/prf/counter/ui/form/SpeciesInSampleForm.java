/*
 * Edits one SpeciesInSample (chambers, count and species) in an FXML form that is its own root and
 * controller. When the edited entity changes, the fields are filled at once and the form is
 * disabled. Species are then loaded from the DAO on a worker thread, and the FX thread installs
 * them only if that entity is still the one being edited. Field listeners toggle the "badInput"
 * style and, in edit mode, the "changed" style, and they set the shared changed flag; resetting
 * that flag to false removes the "changed" styles. getData writes the field values back into the
 * edited entity.
 */
package cz.valvilio.prf.counter.ui.form;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.dao.impl.JpaFactory;
import cz.valvilio.prf.counter.dao.params.OrderParam;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.entity.SpeciesInSample;
import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeciesInSampleForm extends AbstractEntityForm<SpeciesInSample> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpeciesInSampleForm.class);
    public static final String FXML_RESOURCE = "/fxml/component/form/SpeciesInSampleForm.fxml";
    
    @FXML
    private Label labelCount;
    @FXML
    private ComboBox<Species> speciesInput;
    @FXML
    private TextField chambersInput;
    @FXML
    private TextField countInput;
    @FXML
    private Label labelChambers;
    @FXML
    private Label labelSpecies;
    private final AbstractEntityDao<Species> speciesDao;
    private final Translator translator;

    public SpeciesInSampleForm() {
        LOGGER.debug("Creating form.");
        this.translator = Translator.getTranslator();
        this.speciesDao = JpaFactory.getSpeciesDao();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        fxmlLoader.setResources(translator.getResources());
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
            LOGGER.debug("Form created.");
        } catch (IOException ex) {
            throw new FxmlTemplateLoadingException("Could not load view.", ex);
        }
    }

    public void initialize() {
        LOGGER.debug("Initializing the texts");
        bindTexts();
        LOGGER.debug("Binding the change of values.");
        // Error styles are cleared first so a new entity does not inherit marks from the previous
        // one; the setText calls below re-run the field listeners, which mark their own state
        // again.
        super.editedDataProperty().addListener((observable, oldValue, newValue) -> {
            chambersInput.getStyleClass().remove("badInput");
            labelChambers.getStyleClass().remove("badInput");
            countInput.getStyleClass().remove("badInput");
            labelCount.getStyleClass().remove("badInput");
            labelSpecies.getStyleClass().remove("badInput");
            speciesInput.getStyleClass().remove("badInput");
            if (newValue != null) {
                countInput.setText(String.valueOf(newValue.getCount()));
                chambersInput.setText(String.valueOf(newValue.getChambers()));
                // The form stays disabled until this entity's species list is installed; if the
                // load throws DaoException, nothing re-enables it.
                setDisable(true);

                // The DAO query runs off the FX thread so the UI does not block, and both places
                // that touch the scene from it go through Platform.runLater.
                new Thread(() -> {
                    try {
                        // Sorted ascending by genus, then by species within the same genus.
                        List<Species> speciesList = speciesDao.findAll(null, Arrays.asList(new OrderParam("genus", OrderParam.Direction.ASCENT),
                                new OrderParam("species", OrderParam.Direction.ASCENT)));
                        LOGGER.info("{} species has been loaded and added to the view.", speciesList.size());
                        Species newSpecies = newValue.getSpecies();
                        // Matching is by id rather than by instance, so the combo box selects
                        // the loaded object that is actually in its item list. An entity with no
                        // species, or one missing from the list, keeps its own.
                        Species species = newSpecies == null ? null : speciesList.stream()
                                .filter((s) -> newSpecies.getId() == s.getId()).findFirst().orElse(newSpecies);
                        Platform.runLater(() -> {
                            // A load for an entity that is no longer edited must not overwrite
                            // the one that is.
                            if (newValue != editedDataProperty().get()) {
                                return;
                            }
                            speciesInput.setItems(FXCollections.observableList(speciesList));
                            speciesInput.valueProperty().setValue(species);
                            // Setting the species value fires the species listener, which sets
                            // changed to true, so changed is reset here and loading does not count
                            // as a user edit.
                            changed.set(false);
                            setDisable(false);
                        });
                    } catch (DaoException e) {
                        LOGGER.error("Failed to load all the locations.", e);
                        // The error dialog must also be created and shown on the FX thread.
                        Platform.runLater(() -> new ExceptionDialog(Alert.AlertType.ERROR, e, "exception.db.species").show());
                    }
                }).start();
            } else {
                // Clearing fires the text listeners, and Integer.valueOf(null) throws
                // NumberFormatException, so both text fields end up marked badInput; the species
                // field is marked too if it held a value.
                countInput.setText(null);
                chambersInput.setText(null);
                speciesInput.setValue(null);
                setDisable(true);
            }
            // Undoes the changed=true set by the synchronous setText calls above; the asynchronous
            // load resets it again on its own.
            changed.set(false);
        });
        initCssChanges();
        LOGGER.debug("Initialization finished.");

    }

    /**
     * Checks presence only, in the order chambers, count, species, and focuses the first missing
     * field; the text is parsed later in getData.
     */
    @Override
    public boolean isValid() {
        if (chambersInput.textProperty().isEmpty().get()) {
            chambersInput.requestFocus();
            return false;
        } else if (countInput.textProperty().isEmpty().get()) {
            countInput.requestFocus();
            return false;
        } else if (speciesInput.valueProperty().getValue() == null) {
            speciesInput.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Forwards the caller's listener to the three inputs so it is invalidated by any edit to them.
     */
    @Override
    public void addListener(InvalidationListener listener) {
        LOGGER.info("Adding listener.");
        this.countInput.textProperty().addListener(listener);
        this.chambersInput.textProperty().addListener(listener);
        this.speciesInput.valueProperty().addListener(listener);
        LOGGER.info("Listeners added.");
    }

    /**
     * Writes into the edited entity itself when there is one, so the caller gets that same
     * instance back; with none, a new entity is filled. Integer.valueOf throws
     * NumberFormatException, an IllegalArgumentException, for empty or non-numeric text such as
     * "12a"; if only count fails, chambers has already been written.
     */
    @Override
    public SpeciesInSample getData() throws IllegalArgumentException {
        SpeciesInSample s = super.editedDataProperty().get();
        if (s == null) {
            s = new SpeciesInSample();
        }
        s.setChambers(Integer.valueOf(chambersInput.getText()));
        s.setCount(Integer.valueOf(countInput.getText()));
        s.setSpecies(speciesInput.getValue());
        return s;
    }

    private void bindTexts() {
        LOGGER.debug("Binding texts to language bundle...");
        labelChambers.textProperty().bind(translator.getStringBinding("speciesInSample.chambers"));
        labelCount.textProperty().bind(translator.getStringBinding("speciesInSample.count"));
        labelSpecies.textProperty().bind(translator.getStringBinding("speciesInSample.species"));
        LOGGER.debug("Labels text bind to language bundle.");

    }

    /**
     * Each text listener adds "changed" to its field and label only in edit mode and only once,
     * since style class lists accept duplicates. badInput follows whether the text parses as an
     * Integer, so "5" clears it while "" or "x" sets it, and every edit sets changed to true.
     */
    private void initCssChanges() {
        countInput.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (editForm && !countInput.getStyleClass().contains("changed")) {
                countInput.getStyleClass().add("changed");
                labelCount.getStyleClass().add("changed");
            }
            try {
                Integer.valueOf(newValue);
                countInput.getStyleClass().remove("badInput");
                labelCount.getStyleClass().remove("badInput");
            } catch (NumberFormatException exception) {
                if (!countInput.getStyleClass().contains("badInput")) {
                    countInput.getStyleClass().add("badInput");
                    labelCount.getStyleClass().add("badInput");
                }
            }
            changed.set(true);
        });
        chambersInput.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (editForm && !chambersInput.getStyleClass().contains("changed")) {
                chambersInput.getStyleClass().add("changed");
                labelChambers.getStyleClass().add("changed");
            }
            try {
                Integer.valueOf(newValue);
                chambersInput.getStyleClass().remove("badInput");
                labelChambers.getStyleClass().remove("badInput");
            } catch (NumberFormatException exception) {
                if (!chambersInput.getStyleClass().contains("badInput")) {
                    chambersInput.getStyleClass().add("badInput");
                    labelChambers.getStyleClass().add("badInput");
                }
            }
            changed.set(true);
        });
        // Species has no parse step; a null selection is what counts as bad input here.
        speciesInput.valueProperty().addListener((c) -> {
            if (editForm && !speciesInput.getStyleClass().contains("changed")) {
                speciesInput.getStyleClass().add("changed");
                labelSpecies.getStyleClass().add("changed");
            }
            if (speciesInput.getValue() == null && !speciesInput.getStyleClass().contains("badInput")) {
                speciesInput.getStyleClass().add("badInput");
                labelSpecies.getStyleClass().add("badInput");
            } else {
                speciesInput.getStyleClass().remove("badInput");
                labelSpecies.getStyleClass().remove("badInput");
            }
            changed.set(true);
        });
        LOGGER.debug("Values change listeners added.");

        // Only a reset to false clears the "changed" styles; badInput marks are left as they are.
        changed.addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                labelChambers.getStyleClass().remove("changed");
                labelCount.getStyleClass().remove("changed");
                labelSpecies.getStyleClass().remove("changed");
                chambersInput.getStyleClass().remove("changed");
                countInput.getStyleClass().remove("changed");
                speciesInput.getStyleClass().remove("changed");
            }
        });

    }

}
