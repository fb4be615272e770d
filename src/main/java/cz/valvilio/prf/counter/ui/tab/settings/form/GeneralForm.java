/*
 * Builds the general settings panel from its FXML layout, using this object as both root and
 * controller, and keeps three inputs (filter on start, database URL prefix, CSV column separator)
 * in step with the shared settings object. Loading the FXML injects the annotated fields and then
 * calls initialize. initialize binds the label texts, copies the current settings into the inputs
 * and only then attaches the change listeners. Edits set the inherited changed flag and, in edit
 * mode, mark the edited control and its label with a "changed" style class. commitValues writes
 * the inputs back to settings, while isValid rejects an empty separator.
 */
package cz.valvilio.prf.counter.ui.tab.settings.form;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;

import java.io.IOException;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFx form to edit and create general settings.
 */
public class GeneralForm extends SettingsAbstractForm {

  private static final Logger LOGGER = LoggerFactory.getLogger(GeneralForm.class);
  public static final String FXML_RESOURCE = "/fxml/tab/settings/form/GeneralForm.fxml";

  @FXML
  private Label urlPrefixLabel;

  @FXML
  private CheckBox filterOnStartInput;

  @FXML
  private Label filterOnStartLabel;

  @FXML
  private TextField urlPrefixInput;

  @FXML
  private Label csvSeparatorLabel;

  @FXML
  private TextField csvSeparatorInput;

  /**
   * The superclass constructor has already set lang and settings, which initialize uses while load
   * runs. An IOException from load is wrapped in the unchecked FxmlTemplateLoadingException, so
   * construction fails instead of returning a half-built form.
   */
  public GeneralForm() {
    LOGGER.info("Loading ManualCouter form from FXML.");
    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
    fxmlLoader.setResources(Translator.getTranslator().getResources());
    fxmlLoader.setController(this);
    fxmlLoader.setRoot(this);
    try {
      fxmlLoader.load();
    } catch (IOException ex) {
      throw new FxmlTemplateLoadingException("Could not load the form from the FXML.", ex);
    }
  }

  /**
   * FXMLLoader calls this after injecting the fields. loadValues must run before
   * valuesChangedInit: filling the inputs then fires no listener, so changed stays false and
   * nothing is styled as edited.
   */
  public void initialize() {
    bindTexts();
    LOGGER.debug("Initializing the values.");
    loadValues();
    LOGGER.debug("Binding the change of values.");
    valuesChangedInit();
    LOGGER.debug("Initialization finished.");
  }

  /**
   * Check the correctness of the delimiter field
   *
   * @return true if the delimiter is not empty.
   */
  @Override
  public boolean isValid() {
    // Only emptiness is checked, so a separator of any length passes. Focus moves to the field so
    // the user sees what blocks saving.
    if (csvSeparatorInput.getText().isEmpty()) {
      csvSeparatorInput.requestFocus();
      return false;
    }
    return true;
  }

  /**
   * Add listeners to the input form elements.
   *
   * @param listener listeners to add
   */
  @Override
  public void addListener(InvalidationListener listener) {
    filterOnStartInput.selectedProperty().addListener(listener);
    urlPrefixInput.textProperty().addListener(listener);
    csvSeparatorInput.textProperty().addListener(listener);
  }

  @Override
  public void commitValues() throws IllegalArgumentException {
    // Values are copied as they are. An empty separator is written unless the caller checked
    // isValid first.
    settings.setDataFilterOnStart(filterOnStartInput.isSelected());
    settings.setDatabaseUrlPrefix(urlPrefixInput.getText());
    settings.setCsvColumnSeparator(csvSeparatorInput.getText());
  }

  private void bindTexts() {
    filterOnStartLabel.textProperty().bind(lang.getStringBinding("settings.data.sample.filterOnStart"));
    urlPrefixLabel.textProperty().bind(lang.getStringBinding("settings.general.database.extension"));
    csvSeparatorLabel.textProperty().bind(lang.getStringBinding("settings.general.export.cvsColumnDelimeter"));
    LOGGER.debug("Labels text bind to language bundle.");
  }

  private void loadValues() {
    filterOnStartInput.setSelected(settings.isDataFilterOnStart());
    urlPrefixInput.setText(settings.getDatabaseUrlPrefix());
    csvSeparatorInput.setText(settings.getCsvColumnSeparator());
  }

  private void valuesChangedInit() {
    // The contains check adds the class only once, however many edits follow. The changed flag is
    // set in both modes, but the styling happens only when editForm is true.
    filterOnStartInput.selectedProperty().addListener((o) -> {
      if (editForm && !filterOnStartInput.getStyleClass().contains("changed")) {
        filterOnStartLabel.getStyleClass().add("changed");
        filterOnStartInput.getStyleClass().add("changed");
      }
      changed.setValue(true);
    });
    urlPrefixInput.textProperty().addListener((o) -> {
      if (editForm && !urlPrefixInput.getStyleClass().contains("changed")) {
        urlPrefixInput.getStyleClass().add("changed");
        urlPrefixLabel.getStyleClass().add("changed");
      }
      changed.setValue(true);
    });
    // Besides the change marking, this listener toggles "badInput". Clearing the field to "" adds
    // the class, and any non-empty text removes it.
    csvSeparatorInput.textProperty().addListener((observable, oldValue, newValue) -> {
      if (editForm && !csvSeparatorInput.getStyleClass().contains("changed")) {
        csvSeparatorInput.getStyleClass().add("changed");
        csvSeparatorLabel.getStyleClass().add("changed");
      }
      if (csvSeparatorInput.getText().isEmpty()) {
        csvSeparatorInput.getStyleClass().add("badInput");
      } else {
        csvSeparatorInput.getStyleClass().remove("badInput");
      }
      changed.setValue(true);
    });
    // Only a reset to false, for example through setChanged(false), reacts here. It strips every
    // "changed" class so the next edit marks its control again. A value of true does nothing.
    changed.addListener((observable, oldValue, newValue) -> {
      if (Boolean.FALSE.equals(newValue)) {
        filterOnStartLabel.getStyleClass().remove("changed");
        filterOnStartInput.getStyleClass().remove("changed");
        urlPrefixLabel.getStyleClass().remove("changed");
        urlPrefixInput.getStyleClass().remove("changed");
        csvSeparatorInput.getStyleClass().remove("changed");
        csvSeparatorLabel.getStyleClass().remove("changed");
      }
    });
    LOGGER.debug("Values change listeners added.");
  }

}
