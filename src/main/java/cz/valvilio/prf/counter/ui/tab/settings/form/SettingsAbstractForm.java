package cz.valvilio.prf.counter.ui.tab.settings.form;

import cz.valvilio.prf.counter.Settings;
import cz.valvilio.prf.counter.Translator;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.layout.VBox;

/**
 * The abstract class with some default implementation for data form in the settings.
 */
public abstract class SettingsAbstractForm extends VBox {

  /** The form change status. */
  protected BooleanProperty changed = new SimpleBooleanProperty(false);

  /** The status whenever the form is used for an editation of the existing data. */
  protected boolean editForm;

  /** The translator of UI components. */
  protected Translator lang;

  /** The settings object. */
  protected Settings settings;

  /**
   * The superclass constructor runs before a subclass loads its FXML, so lang and settings are
   * already set when initialize() uses them.
   */
  public SettingsAbstractForm() {
    lang = Translator.getTranslator();
    settings = Settings.getSettings();
  }

  /**
   * Check the correctness of the input data in the form.
   *
   * @return true if data is okay and is possible to save
   */
  public abstract boolean isValid();

  /**
   * Add listeners to the input form elements.
   *
   * @param listener listeners to add
   */
  public abstract void addListener(InvalidationListener listener);

  /**
   * Returns value that indicates whenever the form has changed.
   *
   * @return changed property
   */
  public BooleanProperty changedProperty() {
    // Subclasses set this to true on any user edit. Outside code resets it to false, which clears
    // the change markers.
    return changed;
  }

  /**
   * Set the values to the settings object.
   *
   * @throws IllegalArgumentException value from form is not valid
   */
  public abstract void commitValues() throws IllegalArgumentException;

  /**
   * Returns true if form is for editation.
   *
   * @return if the for is for edit.
   */
  public boolean isEditForm() {
    // Defaults to false, so change markers stay hidden until setEditForm(true) is called.
    return editForm;
  }

  /**
   * Checks whenever the form data has been changed.
   *
   * @return if some data changed
   */
  public boolean isChanged() {
    return changed.get();
  }

  /**
   * Set changed status
   *
   * @param changed the form change status
   */
  public void setChanged(boolean changed) {
    // Passing false also clears the "changed" style markers in subclasses that listen to this
    // property.
    this.changed.set(changed);
  }

  /**
   * Set if form is used for editation or creating a new data.
   *
   * @param editForm true if form is used for editation.
   */
  public void setEditForm(boolean editForm) {
    // Read each time a change listener fires, so it can be set after construction and still take
    // effect.
    this.editForm = editForm;
  }
}
