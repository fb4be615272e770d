/*
 * Alert subclass whose two constructors add the program's icon to the alert's window once the
 * superclass has built the dialog pane.
 */
package cz.valvilio.prf.counter.ui;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Alert showing the program's icon in its window.
 */
public class IconAlert extends Alert {

    public IconAlert(AlertType alertType) {
        super(alertType);
        addIcon();
    }

    public IconAlert(AlertType alertType, String contentText, ButtonType... buttons) {
        super(alertType, contentText, buttons);
        addIcon();
    }

    /**
     * Each alert loads its own copy of the icon from the classpath root.
     */
    private void addIcon() {
        ((Stage) getDialogPane().getScene().getWindow()).getIcons()
                .add(new Image(IconAlert.class.getResourceAsStream("/icon.png")));
    }
}
