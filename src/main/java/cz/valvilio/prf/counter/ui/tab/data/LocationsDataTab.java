package cz.valvilio.prf.counter.ui.tab.data;

import cz.valvilio.prf.counter.dao.impl.JpaFactory;
import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.ui.dialog.ExceptionDialog;
import cz.valvilio.prf.counter.ui.dialog.form.LocationFormDialog;
import cz.valvilio.prf.counter.ui.form.AbstractEntityForm;
import cz.valvilio.prf.counter.ui.form.LocationForm;

import java.io.IOException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data tab to edit locations
 *
 */
public class LocationsDataTab extends DataTab<Location> {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LocationsDataTab.class);

	/**
	 * Loads the <code>Fxml</code> from its resource and sets the scene
	 *
	 * @throws IOException in case of resource loading error
	 */
	public LocationsDataTab() throws IOException {
		super();
	}

	/**
	 * Method called every time the Fxml file has loaded
	 */
	@Override
	public void initialize() {
		// This runs inside the super constructor's FXML load. The form is wired before setDao so
		// that loaded items have a form to show them in.
		super.initialize();
		textProperty().bind(translator.getStringBinding("dataTab.locations.tab"));
		LOGGER.debug("Binding the change of values.");
		AbstractEntityForm entityEditForm = new LocationForm();
		// The form is marked as an edit form, as opposed to the blank one used by the add dialog.
		entityEditForm.setEditForm(true);
		super.setEntityForm(entityEditForm);
		super.setDao(JpaFactory.getLocationDao());
		// The Species specific buttons are hidden in Locations tab
		btnExport.setVisible(false);
		btnImport.setVisible(false);
		LOGGER.debug("Initialization finished.");
	}

	/**
	 * Defines how to remove entity from the list
	 * Must be defined in implementations to add them into the FXML file
	 *
	 * @param event event to handle
	 */
	@Override
	@FXML
	public void removeEntityAction(ActionEvent event) {
		// The entry is deleted from the database first. It leaves the list only if that succeeds,
		// otherwise a warning is shown and the list is unchanged.
		new Alert(Alert.AlertType.CONFIRMATION,
				translator.getString("confirmationDialog.location.delete"),
				ButtonType.YES, ButtonType.CANCEL)
				.showAndWait().ifPresent(b -> {
			if (ButtonType.YES.equals(b)) {
				// Get selected value
				Location location = entityListView.getSelectionModel().selectedItemProperty().get();
				if (location != null) {
					try {
						// Remove from the DB
						getDao().delete(location);
						// Remove from the list
						entityListView.getItems().remove(location);
					} catch (Exception e) {
						new ExceptionDialog(Alert.AlertType.WARNING, e, "exception.canNotRemove").showAndWait();
					}
				}
			}
		});
	}

	/**
	 * Defines how to add new entity
	 * Must be defined in implementations to add them into the FXML file
	 *
	 * @param event event to handle
	 */
	@Override
	@FXML
	public void addNewEntityAction(ActionEvent event) {
		LocationFormDialog dialog = new LocationFormDialog();
		dialog.setLocation(new Location());
		dialog.showAndWait().ifPresent(b -> {
			if (ButtonType.OK.equals(b)) {
				Location l = dialog.getLocation();
				try {
					// The list receives the object returned by saveOrUpdate, not the dialog's own
					// object. On failure nothing is added.
					entityListView.getItems().add(getDao().saveOrUpdate(l));
					Platform.runLater(entityListView::refresh);
				} catch (Exception ex) {
					new ExceptionDialog(Alert.AlertType.WARNING, ex, "exception.canNotPersist").showAndWait();
				}
			}
		});
	}
}
