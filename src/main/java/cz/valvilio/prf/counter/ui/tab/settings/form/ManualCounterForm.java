/*
 * Builds the manual counter settings panel from FXML, using this object as root and controller,
 * and maps two checkboxes to settings flags. A reset button asks for confirmation, then sets two
 * other manual counter settings to true and stores the settings at once. Loading injects the
 * fields and calls initialize, which hides the store checkbox and its label, binds texts, copies
 * current values and only then attaches listeners, so loading leaves changed false. Checkbox edits
 * set the inherited changed flag and, in edit mode, style both the control and its label.
 * commitValues writes both checkboxes back to settings.
 */
package cz.valvilio.prf.counter.ui.tab.settings.form;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;

import java.io.IOException;
import java.util.Optional;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFx form to edit manual counter settings.
 */
public class ManualCounterForm extends SettingsAbstractForm {

  private static final Logger LOGGER = LoggerFactory.getLogger(ManualCounterForm.class);
  public static final String FXML_RESOURCE = "/fxml/tab/settings/form/ManualCounterForm.fxml";

  @FXML
  private CheckBox startUpInput;

  @FXML
  private CheckBox storeInput;

  @FXML
  private Label startUpLabel;

  @FXML
  private Button resetQuestBtn;

  @FXML
  private Label storeLabel;

  /**
   * lang and settings come from the superclass constructor, which runs before load calls
   * initialize. A load IOException becomes the unchecked FxmlTemplateLoadingException.
   */
  public ManualCounterForm() {
    LOGGER.info("Loading ManualCouter form from FXML.");
    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
    fxmlLoader.setResources(Translator.getTranslator().getResources());
    fxmlLoader.setController(this);
    fxmlLoader.setRoot(this);
    try {
      fxmlLoader.load();
      LOGGER.debug("ManualCouter form loaded from FXML.");
    } catch (IOException ex) {
      throw new FxmlTemplateLoadingException("Could not load the form from the FXML.", ex);
    }
  }

  /**
   * storeInput is hidden but still loaded, listened to and committed. Because the user cannot
   * change it, commitValues writes back the value loadValues read.
   */
  public void initialize() {
    storeInput.setVisible(false);
    storeLabel.setVisible(false);
    bindTexts();
    LOGGER.debug("Initializing the values.");
    loadValues();
    LOGGER.debug("Binding the change of values.");
    valuesChangedInit();
    LOGGER.debug("Initialization finished.");
  }

  /**
   * Only an OK result acts. Cancel or closing the dialog leaves the settings untouched. This path
   * skips commitValues and the changed flag: it sets the two flags and calls store directly, so
   * pending checkbox edits are not part of it unless they were committed earlier.
   */
  @FXML
  void resetQuestionAction(ActionEvent event) {
    Alert alert = new IconAlert(Alert.AlertType.CONFIRMATION);
    alert.setTitle(lang.getString("settings.dialog.manualCounter.reset.title"));
    alert.setHeaderText(lang.getString("settings.dialog.manualCounter.reset.header"));
    // The sound plays when the dialog appears, before the user answers.
    alert.setOnShown((e) -> Jukebox.THREE_BEEPS.play());
    Optional<ButtonType> dialogResult = alert.showAndWait();
    if (dialogResult.isPresent() && ButtonType.OK.equals(dialogResult.get())) {
      settings.setManualCounterCountPhaseStore(true);
      settings.setManualCounterNewSpecies(true);
      try {
        // On a store failure the error is logged and shown in a dialog, and the two flags stay set
        // in memory.
        settings.store();
      } catch (IOException ex) {
        LOGGER.error("Could not store settings to.", ex);
        new ExceptionDialog(Alert.AlertType.ERROR, ex, "exception.settings.canNotStore").showAndWait();
      }
    }
  }

  /**
   * @return true always
   */
  @Override
  public boolean isValid() {
    // Both inputs are checkboxes, so no state can be invalid.
    return true;
  }

  /**
   * Add listeners to the input form elements.
   *
   * @param listener listeners to add
   */
  @Override
  public void addListener(InvalidationListener listener) {
    // The hidden checkbox is included, although the user cannot toggle it.
    startUpInput.selectedProperty().addListener(listener);
    storeInput.selectedProperty().addListener(listener);
  }

  @Override
  public void commitValues() throws IllegalArgumentException {
    settings.setManualCounterStartUp(startUpInput.isSelected());
    settings.setManualCounterCheckpointStore(storeInput.isSelected());
  }

  private void bindTexts() {
    startUpLabel.textProperty().bind(lang.getStringBinding("settings.manualCounter.startUp"));
    storeLabel.textProperty().bind(lang.getStringBinding("settings.manualCounter.checkpointStore"));
    LOGGER.debug("Labels text bind to language bundle.");
    resetQuestBtn.textProperty().bind(lang.getStringBinding("settings.manualCounter.resetQuestion"));
    LOGGER.debug("Labels text bind to language bundle.");
  }

  private void loadValues() {
    startUpInput.setSelected(settings.isManualCounterStartUp());
    storeInput.setSelected(settings.isManualCounterCheckpointStore());
  }

  private void valuesChangedInit() {
    // The contains check adds the class once per control. The changed flag is set whether or not
    // editForm is true.
    startUpInput.selectedProperty().addListener((o) -> {
      if (editForm && !startUpInput.getStyleClass().contains("changed")) {
        startUpInput.getStyleClass().add("changed");
        startUpLabel.getStyleClass().add("changed");
      }
      changed.setValue(true);
    });
    storeInput.selectedProperty().addListener((o) -> {
      if (editForm && !storeInput.getStyleClass().contains("changed")) {
        storeInput.getStyleClass().add("changed");
        storeLabel.getStyleClass().add("changed");
      }
      changed.setValue(true);
    });
    // A reset to false, such as setChanged(false), removes every "changed" class. A value of true
    // is ignored.
    changed.addListener((observable, oldValue, newValue) -> {
      if (Boolean.FALSE.equals(newValue)) {
        startUpInput.getStyleClass().remove("changed");
        storeInput.getStyleClass().remove("changed");
        startUpLabel.getStyleClass().remove("changed");
        storeLabel.getStyleClass().remove("changed");
      }
    });
    LOGGER.debug("Values change listeners added.");
  }

}
