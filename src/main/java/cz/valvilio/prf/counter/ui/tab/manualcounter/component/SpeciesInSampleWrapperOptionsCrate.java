package cz.valvilio.prf.counter.ui.tab.manualcounter.component;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.dialog.KeyPicker;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SpeciesInSampleWrapper;

import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

/**
 * This class describes {@link cz.valvilio.prf.counter.ui.tab.manualcounter.phase.SettingPhase1} crate for each species
 * on sample.
 */
public class SpeciesInSampleWrapperOptionsCrate {
	/**
	 * Stop counting checkbox.
	 */
	private final CheckBox onBox;
	/**
	 * Key-picker button, used for shortcut assignment.
	 */
	private final Button keyPickerButton;
	/**
	 * Sound selection box - supplied with jukebox list of sounds.
	 */
	private final ComboBox<Jukebox> soundSelectBox;
	/**
	 * Sound select box and removal and play buttons all in horizontal fashion.
	 */
	private final HBox soundBox;
	/**
	 * Button to play selected sound.
	 */
	private final Button playSoundButton;
	/**
	 * Button to remove selected sound from the options.
	 */
	private final Button removeSoundButton;
	/**
	 * Species select box.
	 */
	private final ComboBox<Species> speciesSelectBox;
	/**
	 * Remove button, removes this options model from counter models.
	 */
	private final Button removeMe;
	/**
	 * Actual options model.
	 */
	private SpeciesInSampleWrapper speciesInSampleWrapper;
	/**
	 * Observable list of crates this crate belongs to; the remove button removes this crate from it.
	 */
	private final ObservableList<SpeciesInSampleWrapperOptionsCrate> crates;
	
	/**
	 * Instantiates the wrapper crates and facilities based on models.
	 *
	 * @param species Species list.
	 * @param crates Crate list.
	 * @param speciesInSampleWrapper Model behind this crate.
	 */
	public SpeciesInSampleWrapperOptionsCrate(ObservableList<Species> species,
											  ObservableList<SpeciesInSampleWrapperOptionsCrate> crates,
											  SpeciesInSampleWrapper speciesInSampleWrapper) {
		this.speciesInSampleWrapper = speciesInSampleWrapper;
		this.crates = crates;
		onBox = new CheckBox();
		// The bidirectional binding at the end of the constructor overwrites this with the model's
		// stop value.
		onBox.setSelected(false);
		keyPickerButton = new Button();
		
		// The sound choices are the fixed Jukebox.ALL_BEEPS. The species box, by contrast, uses
		// the passed list directly, so changes to that list show up in it.
		soundSelectBox = new ComboBox<>(FXCollections.observableArrayList(Jukebox.ALL_BEEPS));
		playSoundButton = new Button();
		removeSoundButton = new Button();
		
		soundBox = new HBox(
				soundSelectBox,
				playSoundButton,
				removeSoundButton
		);
		
		speciesSelectBox = new ComboBox<>(species);
		removeMe = new Button();
		
		// Every non-null selection plays the sound, including values that arrive from the model or
		// from setSound. Clearing to null plays nothing.
		soundSelectBox.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				newValue.play();
			}
		});
		
		playSoundButton.textProperty().bind(Translator.getTranslator().getStringBinding("btn.playSound"));
		removeSoundButton.textProperty().bind(Translator.getTranslator().getStringBinding("btn.removeSound"));
		
		playSoundButton.setOnAction(e -> {
			Jukebox sound = soundSelectBox.selectionModelProperty().get().getSelectedItem();
			if (sound != null) {
				sound.play();
			}
		});
		
		// This binding copies the model's sound into the box. Because the listener above is
		// already registered, an existing sound plays once at construction.
		soundSelectBox.valueProperty().bindBidirectional(this.speciesInSampleWrapper.soundProperty());
		// Play and remove stay disabled while no sound is selected.
		playSoundButton.disableProperty().bind(soundSelectBox.valueProperty().isNull());
		removeSoundButton.disableProperty().bind(soundSelectBox.valueProperty().isNull());
		
		
		// This is bidirectional, so the button text and the model's shortcut always hold the same
		// string.
		keyPickerButton.textProperty().bindBidirectional(this.speciesInSampleWrapper.shortCutProperty());
		keyPickerButton.setOnAction(e -> {
			final KeyPicker keyPicker = new KeyPicker(Alert.AlertType.INFORMATION);
			final Optional<javafx.scene.control.ButtonType> result = keyPicker.showAndWait();
			// Only OK stores the picked key; cancelling or closing the picker leaves the shortcut
			// unchanged.
			if (result.isPresent() && result.get() == ButtonType.OK) {
				this.speciesInSampleWrapper.shortCutProperty().setValue(keyPicker.getKeyCode());
			}
		});
		
		removeMe.textProperty().bind(Translator.getTranslator().getStringBinding("btn.remove"));
		removeMe.setOnAction(e -> {
			final Alert alert = new IconAlert(Alert.AlertType.CONFIRMATION);
			
			alert.setTitle(Translator.getTranslator().getString("dialog.confirmation.title"));
			alert.setHeaderText(Translator.getTranslator().getString("confirmation.removeSpecies"));
			
			alert.setOnShown(ev -> Jukebox.THREE_BEEPS.play());
			
			// Only the crates list changes here; the model and its bindings are left as they are.
			if (ButtonType.OK.equals(alert.showAndWait().get())) {
				this.crates.remove(this);
			}
		});
		
		removeSoundButton.setOnAction(e -> {
			// Setting null writes through the binding and clears the model's sound. Focus moves to
			// the box because this button becomes disabled.
			soundSelectBox.setValue(null);
			soundSelectBox.requestFocus();
		});
		
		// setSpeciesInSampleWrapper moves these bindings, like the ones above, to a new model.
		onBox.selectedProperty().bindBidirectional(this.speciesInSampleWrapper.stopProperty());
		speciesSelectBox.valueProperty().bindBidirectional(this.speciesInSampleWrapper.speciesProperty());
	}
	
	
	/**
	 * Getter of stop counting toggle state.
	 *
	 * @return True if checkbox is selected, false if not.
	 */
	public boolean isOn() {
		return onBox.isSelected();
	}
	
	/**
	 * Setter of stop counting box state. The box writes through its binding to the model's stop flag.
	 *
	 * @param on New state of the box.
	 */
	public void setOnBox(boolean on) {
		onBox.setSelected(on);
	}
	
	/**
	 * Getter of spieces select box value.
	 *
	 * @return The {@code speciesSelectBox#value}.
	 */
	public Species getSpecies() {
		return speciesSelectBox.getValue();
	}
	
	/**
	 * Species setter. This method is called only as an update from entity -> model scenario to reflect changes between
	 * them.
	 *
	 * @param species Species to bind to this crate.
	 */
	public void setSpecies(Species species) {
		// The value writes through the bidirectional binding to the model's species.
		speciesSelectBox.setValue(species);
	}
	
	/**
	 * Getter of stop counting box.
	 *
	 * @return The {@code onBox}.
	 */
	public CheckBox getOnBox() {
		return onBox;
	}
	
	/**
	 * Getter of key picker button.
	 *
	 * @return The {@code keyPickerButton}.
	 */
	public Button getKeyPickerButton() {
		return keyPickerButton;
	}
	
	/**
	 * Getter of species selection box.
	 *
	 * @return The {@code speciesSelectBox}.
	 */
	public ComboBox<Species> getSpeciesSelectBox() {
		return speciesSelectBox;
	}
	
	/**
	 * Getter of crate removal button.
	 *
	 * @return The {@code removeMe}.
	 */
	public Button getRemoveMe() {
		return removeMe;
	}
	
	/**
	 * Getter of associated model.
	 *
	 * @return The {@code speciesInSampleWrapper}.
	 */
	public SpeciesInSampleWrapper getSpeciesInSampleWrapper() {
		return speciesInSampleWrapper;
	}
	
	/**
	 * Setter of associated model. This is only used when model changes from entity side. To keep things synchronized
	 * both sides must be updated in case of changes.
	 *
	 * @param model New model to bind.
	 */
	public void setSpeciesInSampleWrapper(SpeciesInSampleWrapper model) {
		// The controls leave the old model's properties and are bound to the new model's.
		soundSelectBox.valueProperty().unbindBidirectional(this.speciesInSampleWrapper.soundProperty());
		keyPickerButton.textProperty().unbindBidirectional(this.speciesInSampleWrapper.shortCutProperty());
		onBox.selectedProperty().unbindBidirectional(this.speciesInSampleWrapper.stopProperty());
		speciesSelectBox.valueProperty().unbindBidirectional(this.speciesInSampleWrapper.speciesProperty());
		this.speciesInSampleWrapper = model;
		soundSelectBox.valueProperty().bindBidirectional(model.soundProperty());
		keyPickerButton.textProperty().bindBidirectional(model.shortCutProperty());
		onBox.selectedProperty().bindBidirectional(model.stopProperty());
		speciesSelectBox.valueProperty().bindBidirectional(model.speciesProperty());
	}

	/**
	 * Setter of sound. Sound is set through system value change. This watch must not overwrite the users one.
	 *
	 * @param sound New sound to bind.
	 */
	public void setSound(Jukebox sound) {
		// The value writes through the binding to the model's sound, and a non-null sound is also
		// played by the value listener.
		soundSelectBox.setValue(sound);
	}
	
	/**
	 * Getter of currently set sound.
	 *
	 * @return The {@code sound}.
	 */
	public Jukebox getSound() {
		return soundSelectBox.getValue();
	}
	
	/**
	 * Getter of sound box.
	 *
	 * @return The {@code soundBox}.
	 */
	public HBox getSoundBox() {
		return soundBox;
	}
		
}
