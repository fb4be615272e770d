package cz.valvilio.prf.counter.ui.dialog.form;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.entity.Location;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.form.AbstractEntityForm;
import cz.valvilio.prf.counter.ui.form.LocationForm;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog form for manipulation with entity Location
 */
public class LocationFormDialog extends IconAlert {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocationFormDialog.class);

    private final Translator lang;
    private final AbstractEntityForm<Location> input;

    /**
     * Starts in create mode, with edit form off. setLocation loads an existing location for
     * editing.
     */
    public LocationFormDialog() {
        super(Alert.AlertType.NONE, null, ButtonType.OK, ButtonType.CANCEL);
        this.lang = Translator.getTranslator();
        super.setTitle(lang.getString("locationDialog.title"));
        super.getDialogPane().getStylesheets().add("/styles/Styles.css");

        input = new LocationForm();
        input.setEditForm(false);
        getDialogPane().setContent(input);

        setOnCloseRequest(event -> {
            // OK with invalid input keeps the dialog open and beeps. Unlike the sample dialogs,
            // there is no confirmation for changes.
            if (ButtonType.OK.equals(getResult())) {
                if (!input.isValid()) {
                    Jukebox.BAD_BEEP.play();
                    event.consume();
                }
            }
        });
        setOnShown(e -> Jukebox.THREE_BEEPS.play());
        LOGGER.debug("New Location dialog has been created.");
    }

    /**
     * Get location created in the dialog
     *
     * @return The location created in the dialog
     */
    public Location getLocation() {
        // Returns whatever the form builds, even after Cancel, so callers should check the result
        // first.
        return input.getData();
    }

    /**
     * Set location to dialog that will be edited.
     *
     * @param location Location that will be edited
     * @return This dialog
     */
    public LocationFormDialog setLocation(Location location) {
        // Goes through the form's edited data property. Returns this, so it can be chained before
        // showing.
        input.editedDataProperty().set(location);
        return this;
    }

}
