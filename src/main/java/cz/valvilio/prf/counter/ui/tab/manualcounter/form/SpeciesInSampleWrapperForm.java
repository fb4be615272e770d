/*
 * Builds the editor for one species entry of a sample from an FXML layout, using this object as
 * both the root and the controller, and ties its controls to a SpeciesInSampleWrapper. The
 * constructor loads the FXML, which injects the @FXML fields and calls initialize. initialize
 * binds the labels, shortcut, total, chamber count, stop flag, sound and checkpoint list to the
 * wrapper. On a later FX pulse it loads all species, sorted by genus and then species, and binds
 * the species combo. The button handlers open dialogs for a new species or a key shortcut and add
 * or remove checkpoints through the wrapper. isValid requires both a species and a shortcut.
 */
package cz.valvilio.prf.counter.ui.tab.manualcounter.form;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.dao.impl.JpaFactory;
import cz.valvilio.prf.counter.dao.params.OrderParam;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.dialog.KeyPicker;
import cz.valvilio.prf.counter.ui.dialog.form.SpeciesFormDialog;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SpeciesInSampleWrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeciesInSampleWrapperForm extends VBox {

    private static final Logger log = LoggerFactory.getLogger(SpeciesInSampleWrapperForm.class);
    
    public static final String FXML_RESOURCE = "/fxml/tab/manualCounter/component/form/SpeciesInSampleForm.fxml";
    
    @FXML
    private Label labStop;
    @FXML
    private Label labShort;
    @FXML
    private Label labSound;
    @FXML
    private Label labSpecies;
    @FXML
    private Label labTotal;
    @FXML
    private Label labChambers;

    @FXML
    private CheckBox onBox;
    @FXML
    private ComboBox<Jukebox> soundSelectBox;
    @FXML
    private ComboBox<Species> speciesSelectBox;
    @FXML
    private Button btnPlaySound;
    @FXML
    private Button btnRemoveSound;
    @FXML
    private Label totalLabel;
    @FXML
    private Label chambersLabel;
    @FXML
    private Button keyPickerButton;
    @FXML
    private Button newSpeciesBtn;
    @FXML
    private Button addChamberBtn;
    @FXML
    private Button removeChamberBtn;
    @FXML
    private ListView<Integer> checkpointView;
    
    private final Translator translator;
    private final SpeciesInSampleWrapper speciesInSample;
    
    /**
     * Set in initialize and reused by newSpeciesAction.
     */
    private AbstractEntityDao<Species> speciesDao;

    // Prefix search for the species combo
    final StringBuilder typed = new StringBuilder();
    /**
     * Single-element holder for the time, in milliseconds, of the last key typed in the species
     * combo.
     */
    final long[] last = {0};
    /**
     * A gap longer than this starts a new search prefix. Typing "c" then "y" within 700 ms
     * searches "cy", while a longer pause restarts with just "y".
     */
    final long RESET_MS = 700; // jak dlouho reset “prefix”
    
    /**
     * setRoot(this) makes this VBox the fx:root of the layout. load injects the fields and calls
     * initialize before the constructor returns, which is why speciesInSample must be assigned
     * first.
     */
    public SpeciesInSampleWrapperForm(SpeciesInSampleWrapper speciesInSample) throws IOException {
        this.speciesInSample = speciesInSample;
        
        this.translator = Translator.getTranslator();
        
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        fxmlLoader.setResources(translator.getResources());
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        
        fxmlLoader.load();
    }
    
    public void initialize(){
        languagebinding();

        // asString turns the numeric chamber count and total into text. These labels are one-way
        // views of the wrapper.
        chambersLabel.textProperty().bind(speciesInSample.chambersProperty().asString());
        keyPickerButton.textProperty().bind(speciesInSample.shortCutProperty());
        totalLabel.textProperty().bind(speciesInSample.totalProperty().asString());
        // The stop flag is the only control here that edits the wrapper directly. The shortcut
        // changes only through keyPickerAction.
        onBox.selectedProperty().bindBidirectional(speciesInSample.stopProperty());
        // Play and remove stay disabled while no sound is chosen.
        btnPlaySound.disableProperty().bind(soundSelectBox.valueProperty().isNull());
        btnRemoveSound.disableProperty().bind(soundSelectBox.valueProperty().isNull());
        
        checkpointView.setCellFactory(e -> new TextFieldListCell<>(new StringConverter<>(){
            @Override
            public String toString(Integer object) {
                return object.toString();
            }

            @Override
            public Integer fromString(String string) {
                return Integer.parseInt(string);
            }
        }));
        
        // Remove stays disabled while no checkpoint is selected, so removeChamberAction receives a
        // real index when triggered from this button.
        removeChamberBtn.disableProperty().bind(checkpointView.getSelectionModel().selectedItemProperty().isNull());
        
        // Shows the wrapper's own checkpoint list, so additions and removals made through the
        // wrapper appear without a refresh.
        checkpointView.setItems(speciesInSample.getCheckpoints());

        soundSelectBox.setItems(FXCollections.observableArrayList(Jukebox.ALL_BEEPS));
        // The combo first takes the wrapper's sound and is bound before the listener below is
        // added, so loading the form plays nothing.
        soundSelectBox.valueProperty().bindBidirectional(speciesInSample.soundProperty());
        // Plays each newly picked sound as a preview. Clearing the choice to null plays nothing.
        soundSelectBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue != null){
                newValue.play();
            }
        });

        speciesDao = JpaFactory.getSpeciesDao();

		// If the DAO fails, an error dialog is shown and the species combo stays empty and
		// unbound.
		Platform.runLater(() -> {

            List<Species> allSpecies = null;
            try {
                allSpecies = speciesDao.findAll(null, Arrays.asList(
                    new OrderParam("genus", OrderParam.Direction.ASCENT), 
                    new OrderParam("species", OrderParam.Direction.ASCENT)));
            } catch (DaoException e) {
                log.error("Failed to load all available species.", e);
                
                new ExceptionDialog(Alert.AlertType.ERROR, e, "exception.db.species").show();
                return;
            }

            speciesSelectBox.setItems(FXCollections.observableArrayList(allSpecies));

            var species = speciesInSample.speciesProperty().get();

            if (species != null) {

                // Swaps the wrapper's species for the loaded instance with the same id, so the
                // combo's value is one of its items. With no match, the original object stays.
                allSpecies.stream().filter(s -> s.getId() == species.getId()).findFirst().ifPresent(s -> speciesInSample.speciesProperty().set(s));
            }

			speciesSelectBox.valueProperty().bindBidirectional(speciesInSample.speciesProperty());
        	speciesSelectBox.setEditable(false);

			// Keyboard prefix search. Each typed character is appended in lower case, and the
			// first item whose lower-cased text starts with the prefix is selected. If the popup
			// list exists, it is scrolled to that item. An unmatched prefix changes nothing.
			speciesSelectBox.addEventHandler(KeyEvent.KEY_TYPED, e -> {
				long now = System.currentTimeMillis();
				if (now - last[0] > RESET_MS)
					typed.setLength(0);
				last[0] = now;

				String ch = e.getCharacter();
				// Blank characters such as a space are ignored, but they have already refreshed
				// the timer above.
				if (ch == null || ch.isBlank())
					return;

				typed.append(ch.toLowerCase());

				ObservableList<Species> items = speciesSelectBox.getItems();
                for (int i = 0; i < items.size(); i++) {
                    String s = String.valueOf(items.get(i)).toLowerCase();

                    if (s.startsWith(typed.toString())) {
					
                        speciesSelectBox.getSelectionModel().select(i);

						// scrollni otevřený popup na danou položku
						Skin<?> skin = speciesSelectBox.getSkin();
						if (skin instanceof ComboBoxListViewSkin<?> ) {
							ListView<Species> lv = (ListView<Species>) ((ComboBoxListViewSkin<?>) skin).getPopupContent();
							if (lv != null && i >= 0)
								lv.scrollTo(i);
						}
						break;
					}
				}

				Platform.runLater(() -> {
				});
			});
		});

    }	
    
    @FXML
    private void newSpeciesAction(ActionEvent event){

        var speDao = speciesDao;

        // The duplicate check queries the DAO for a species with the same genus and species name.
        // A match returns true, with an error alert when showError is set. With no match, or when
        // the query throws and a warning is shown, the dialog's own check decides.
        var speciesDialog = new SpeciesFormDialog(){

            @Override
            public boolean checkDuplicity(boolean showError){

                try {
                    var s = getSpecies();
        
                    var searchCriteria = new HashMap<String, Object>();

                    searchCriteria.put("genus", s.getGenus());
                    searchCriteria.put("species", s.getSpecies());

                    var found = speDao.findAll(searchCriteria);

                    if(!found.isEmpty()){
                        if(showError){
                            new Alert(Alert.AlertType.ERROR, SpeciesInSampleWrapperForm.this.translator.getString("speciesFormDialog.duplicity")).showAndWait();
                        }

                        return true;
                    }
                } catch (Exception ex) {
                    new ExceptionDialog(Alert.AlertType.WARNING, ex, "exception.canNotPersist").showAndWait();
                }

                return super.checkDuplicity(showError);
            }
        }.setSpecies(new Species());

        Optional<ButtonType> result = speciesDialog.showAndWait();

		
        // Only OK saves. The entity returned by saveOrUpdate is appended to the combo items
        // without being selected and without re-sorting the list.
        if (result.isPresent() && ButtonType.OK.equals(result.get())) {

			try {

                var s = speciesDao.saveOrUpdate(speciesDialog.getSpecies());

				speciesSelectBox.getItems().add(s);

			} catch (Exception e) {
                new ExceptionDialog(Alert.AlertType.INFORMATION, e, "exception.canNotPersist").showAndWait();
            }

		}

    }

    @FXML
    private void keyPickerAction(ActionEvent event){
        var keyPicker = new KeyPicker(Alert.AlertType.INFORMATION);

        Optional<ButtonType> result = keyPicker.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            
            // The button text is bound to this property, so the new shortcut shows at once.
            // Cancelling leaves the old shortcut.
            speciesInSample.shortCutProperty().setValue(keyPicker.getKeyCode());
        }

    }

    @FXML
    private void playSoundAction(ActionEvent event){
        Jukebox sound = soundSelectBox.getValue();
        if (sound!=null)
            sound.play();
    }

    @FXML
    private void removeSoundAction(ActionEvent event){
        // Null clears the wrapper's sound through the binding and disables the play and remove
        // buttons.
        soundSelectBox.setValue(null);
        soundSelectBox.requestFocus();
    }
    
    @FXML
    private void removeChamberAction(ActionEvent event) {
        
        int index = checkpointView.getSelectionModel().getSelectedIndex();

        speciesInSample.removeCheckpoint(index);
    }
    
    @FXML
    private void addChamberAction(ActionEvent event){

        speciesInSample.addNewCheckPoint();
    }

    /**
     * Checks the species first and then the shortcut, moving focus to the first one that is
     * missing. The shortcut is read from the button text, which mirrors the wrapper's
     * shortCutProperty.
     */
    public boolean isValid() {
        var species = speciesSelectBox.getValue();

        if (species == null) {
            speciesSelectBox.requestFocus();
            return false;
        }

        var text = keyPickerButton.getText();

        if (text == null || text.isEmpty()) {
            keyPickerButton.requestFocus();
            return false;
        }

        return true;
    }

    private void languagebinding() {
		// Each caption is bound to the translator's string binding for its resource key instead of
		// being set once.
		labStop.textProperty().bind(translator.getStringBinding("grid.species.stop"));
		labShort.textProperty().bind(translator.getStringBinding("grid.species.shortcut"));
		labSound.textProperty().bind(translator.getStringBinding("grid.species.sound"));
		btnPlaySound.textProperty().bind(translator.getStringBinding("btn.playSound"));
		btnRemoveSound.textProperty().bind(translator.getStringBinding("btn.removeSound"));
		labSpecies.textProperty().bind(translator.getStringBinding("grid.species.species"));
		labTotal.textProperty().bind(translator.getStringBinding("counter.total"));
		labChambers.textProperty().bind(translator.getStringBinding("counter.chambers"));
		newSpeciesBtn.textProperty().bind(translator.getStringBinding("btn.newSpecies"));
		removeChamberBtn.textProperty().bind(translator.getStringBinding("btn.remove.checkpoint"));
		addChamberBtn.textProperty().bind(translator.getStringBinding("btn.add.checkpoint"));
	}
}
