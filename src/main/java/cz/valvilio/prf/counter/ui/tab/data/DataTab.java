package cz.valvilio.prf.counter.ui.tab.data;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.dao.AbstractEntityDao;
import cz.valvilio.prf.counter.entity.AbstractEntity;
import cz.valvilio.prf.counter.entity.Species;
import cz.valvilio.prf.counter.exceptions.DaoException;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.form.AbstractEntityForm;
import cz.valvilio.prf.counter.ui.form.SpeciesForm;
import cz.valvilio.prf.counter.ui.tab.TabController;

import java.io.IOException;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base for all tabs in Data tab
 *
 * @param <T> The type of entity edited in this pane
 */
abstract class DataTab<T extends AbstractEntity> extends TabController {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DataTab.class);

	/**
	 * This layout is shared by every data tab. It is loaded with this instance as controller, so
	 * its fx:id names must match the fields below.
	 */
	public static final String FXML_RESOURCE =
			"/fxml/tab/data/DataTab.fxml";

	/**
	 * Button to remove the given entity
	 */
	@FXML
	protected Button btnRemoveEntity;
	/**
	 * Holds the translated "id" caption, while iDLabel shows the id of the selected entity.
	 */
	@FXML
	protected Label labelId;
	/**
	 * Button to add new entity
	 */
	@FXML
	protected Button btnNewEntity;
	/**
	 * Button to reload list of items
	 */
	@FXML
	protected Button btnReload;
	/**
	 * Button to store changes in the pane
	 */
	@FXML
	protected Button btnStore;
	/**
	 * Label of ID field
	 */
	@FXML
	protected Label iDLabel;
	/**
	 * Pane to display the entity editation components
	 */
	@FXML
	protected Pane entityEditPane;
	/**
	 * List of items to display
	 */
	@FXML
	protected ListView<T> entityListView;
	/**
	 * Form to edit the given entity
	 */
	@FXML
	private AbstractEntityForm entityForm;

	/**
	 * Button to export the data
	 */
	@FXML
	protected Button btnExport;
	/**
	 * Button to import the entities
	 */
	@FXML
	protected Button btnImport;
	/**
	 * The DAO to access the data
	 */
	private AbstractEntityDao dao;

	/**
	 * Loads the <code>Fxml</code> from its resource and sets the scene
	 *
	 * @throws IOException in case of resource loading error
	 */
	public DataTab() throws IOException {
		LOGGER.info("Loading Data tab from FXML.");
		// The controller is set before load() so the @FXML fields get injected. FXMLLoader calls
		// initialize() inside load(), so it runs before any subclass constructor body or field
		// initializer.
		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource(DataTab.FXML_RESOURCE));
		fxmlLoader.setResources(translator.getResources());
		fxmlLoader.setController(this);
        fxmlLoader.setRoot(new HBox());
		setContent(fxmlLoader.load());
		LOGGER.debug("Settings tab loaded from FXML.");
	}

	/**
	 * Method called every time the Fxml file has loaded
	 */
	public void initialize() {
		// This runs during the FXML load in the constructor, so overrides may only use injected
		// fields and what TabController has already set.
		LOGGER.debug("Initializing the texts");
		bindTexts();
		// Prevent deleting item when no entity selected
		btnRemoveEntity.disableProperty().bind(entityListView.getSelectionModel().selectedItemProperty().isNull());
	}

	/**
	 * Defines how to remove entity from the list
	 * Must be defined in implementations to add them into the FXML file
	 * @param event event to handle
	 */
	@FXML
	public abstract void removeEntityAction(ActionEvent event);

	/**
	 * The action called when user clicks to reload entities
	 * @param event the event fired
	 */
	@FXML
	void reloadAction(ActionEvent event) {
		LOGGER.debug("Loading items.");
		try {
			// The whole list is replaced by a fresh query. On a DaoException the old items stay
			// and the error is only logged.
			entityListView.setItems(FXCollections.observableArrayList(dao.findAll()));
			sortEntityList();
			LOGGER.debug("Items successfully loaded.");
		} catch (DaoException e) {
			LOGGER.error("Failed to reload items.", e);
		}
	}

	/**
	 * The action to store changes in the entity
	 * @param event the event fired
	 */
	@FXML
	public void storeChangesAction(ActionEvent event) {
        // Nothing is stored unless YES is chosen. Cancelling or closing the dialog leaves the form
        // and its changed flag as they are.
        Alert dialog = new IconAlert(Alert.AlertType.CONFIRMATION, null, ButtonType.YES, ButtonType.CANCEL);
        dialog.titleProperty().bind(translator.getStringBinding("dialog.confirmation.title"));
        dialog.headerTextProperty().bind(translator.getStringBinding("confirmationDialog.storeChanges"));
        dialog.showAndWait().ifPresent(b -> {
            if (ButtonType.YES.equals(b)) {
				boolean duplicity = false; // Flag to indicate if there is a duplicity of some kind
				// Species only: saving is refused when the DAO already finds another entry with
				// the same genus and species. A failed lookup shows a warning and leaves
				// duplicity false.
				if(entityForm instanceof SpeciesForm) {
					try {
						SpeciesForm spForm = (SpeciesForm)entityForm;
						Species s = spForm.getData();
						HashMap<String,Object> searchCriteria = new HashMap<>();
						searchCriteria.put("genus", s.getGenus());
						searchCriteria.put("species", s.getSpecies());
						if(dao.findAll(searchCriteria).stream().anyMatch(f -> ((Species) f).getId() != s.getId())) {
							Alert al = new Alert(Alert.AlertType.ERROR, translator.getString("speciesFormDialog.duplicity"));
							al.showAndWait();
							duplicity = true;
						}
					} catch (Exception ex) {
						new ExceptionDialog(Alert.AlertType.WARNING, ex, "exception.canNotPersist").showAndWait();
					}
				}
                // Invalid or duplicate data never reaches the DAO. The beep is the only feedback
                // for invalid input.
                if (entityForm.isValid() && !duplicity) {
                    try {
                        dao.saveOrUpdate(entityForm.getData());
						// Clearing the flag disables btnStore again through the binding made in
						// setEntityForm. refresh() redraws the cells so the edited values show.
						entityForm.changedProperty().set(false);
						entityListView.refresh();
						sortEntityList();
                    } catch (DaoException e) {
						LOGGER.error("Failed to save the changes.", e);
						// The changed flag stays true here, so Store remains enabled for another
						// attempt.
						Jukebox.BAD_BEEP.play();
					}
                } else {
                	Jukebox.BAD_BEEP.play();
				}
            }
        });
	}

	/**
	 * Defines how to add new entity
	 * Must be defined in implementations to add them into the FXML file
	 * @param event event to handle
	 */
	@FXML
	public abstract void addNewEntityAction(ActionEvent event);

	/**
	 * Opens a dialog for data export
	 */
	@FXML
	public void exportAction(ActionEvent event) {}

	/**
	 * Opens import dialog
	 */
	@FXML
	public void importAction(ActionEvent event) {}

	/**
	 * Initializes the language for texts in GUI
	 */
	private void bindTexts() {
		LOGGER.debug("Binding texts to language bundle...");
		btnNewEntity.textProperty().bind(translator.getStringBinding("btn.newEntity"));
		btnReload.textProperty().bind(translator.getStringBinding("btn.reload"));
		btnRemoveEntity.textProperty().bind(translator.getStringBinding("btn.removeEntity"));
		btnStore.textProperty().bind(translator.getStringBinding("btn.storeChanges"));
		btnExport.textProperty().bind(translator.getStringBinding("btn.exportSpecies"));
		btnImport.textProperty().bind(translator.getStringBinding("btn.importSpecies"));
		LOGGER.debug("Buttons text bind to language bundle.");
		labelId.textProperty().bind(translator.getStringBinding("id"));
		LOGGER.debug("Labels text bind to language bundle.");
	}

	/**
	 * Set the dao and display the entities
	 * @param dao the DAO to access the data
	 */
	public void setDao(AbstractEntityDao<T> dao) {
		// Loading is deferred with runLater, so the list fills only after the current event, such
		// as the FXML load, has finished. A null dao leaves the list untouched.
		this.dao = dao;
		if(this.dao != null) {
			Platform.runLater(() -> {
				try {
					entityListView.setItems(FXCollections.observableArrayList(dao.findAll()));
					sortEntityList();
				} catch (DaoException e) {
					LOGGER.error("Failed to load values", e);
				}
			});
		}
	}

	/**
	 * Sorts the list in the list view
	 */
	public void sortEntityList() {}

	/**
	 * Returns the dao for the generic class <T>
	 * @return the dao
	 */
	public AbstractEntityDao<T> getDao() {
		return dao;
	}

	/**
	 * Call this once, after FXML injection. Each call adds another selection listener and another
	 * child to entityEditPane.
	 */
	public void setEntityForm(AbstractEntityForm<T> entityForm) {
		this.entityForm = entityForm;
		// Property to bind observable from ListView and form
		ReadOnlyObjectProperty<T> selectedItemProperty = entityListView.getSelectionModel().selectedItemProperty();
		// Set bind for edited widget
		this.entityForm.editedDataProperty().bind(selectedItemProperty);
		// Update text property for ID
		selectedItemProperty.addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				iDLabel.setText(String.valueOf(newValue.getId()));
			} else {
				iDLabel.setText(null);
			}
		});
		// Store is enabled only while the form reports unsaved changes.
		btnStore.disableProperty().bind(this.entityForm.changedProperty().not());

		// Add the form to the edit pane
		entityEditPane.getChildren().add(entityForm);
	}
}
