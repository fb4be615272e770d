/*
 * Read-only view that shows the name, user and URL of the Database held in the inherited edited
 * data property, built from FXML with this object as root and controller. initialize binds the
 * caption labels to translated strings and listens on the edited data, copying its fields into the
 * display controls whenever a non-null value arrives. The entity form methods do nothing here:
 * getData returns null, isValid returns false, and addListener registers nothing.
 */
package cz.valvilio.prf.counter.ui.tab.settings.view;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;
import cz.valvilio.prf.counter.ui.form.AbstractEntityForm;
import cz.valvilio.prf.counter.ui.tab.settings.Database;

import java.io.IOException;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFx view to display detail of the current database settings.
 */
public class DatabaseDetailView extends AbstractEntityForm<Database> {

  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseDetailView.class);
  public static final String FXML_RESOURCE = "/fxml/tab/settings/view/DatabaseDetailView.fxml";

  @FXML
  private Label nameLabel;

  @FXML
  private Label nameInput;

  @FXML
  private Label usrLabel;

  @FXML
  private Label usrInput;

  @FXML
  private Label urlLabel;

  @FXML
  private Text urlText;

  private final Translator translator;

  /**
   * The translator is assigned before load because FXMLLoader calls initialize inside load, and
   * bindTexts reads the field there. Any IOException becomes the unchecked
   * FxmlTemplateLoadingException.
   */
  public DatabaseDetailView() {
    translator = Translator.getTranslator();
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
    // The listener reacts only to later changes, so a Database set before initialize is not shown.
    // Setting null keeps the previous texts on screen.
    super.editedDataProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue != null) {
        nameInput.setText(newValue.getName());
        usrInput.setText(newValue.getUsername());
        urlText.setText(newValue.getUrl());
      }
    });
  }

  private void bindTexts() {
    LOGGER.debug("Binding texts to language bundle...");
    nameLabel.textProperty().bind(translator.getStringBinding("settings.database.name"));
    usrLabel.textProperty().bind(translator.getStringBinding("settings.database.user"));
    urlLabel.textProperty().bind(translator.getStringBinding("settings.database.url"));
    LOGGER.debug("Labels text bind to language bundle.");
  }

  @Override
  public Database getData() throws IllegalArgumentException {
    return null;
  }

  @Override
  public boolean isValid() {
    return false;
  }

  @Override
  public void addListener(InvalidationListener listener) {

  }

}
