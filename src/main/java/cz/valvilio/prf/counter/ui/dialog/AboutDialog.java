/*
 * Shows the About window with an AboutView as content, a title that follows the translated
 * application title, and three beeps once it appears.
 */
package cz.valvilio.prf.counter.ui.dialog;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.component.view.AboutView;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class AboutDialog extends IconAlert {

    private final Translator translator;

    public AboutDialog() {
        super(Alert.AlertType.NONE);

        // AlertType.NONE brings no buttons, and a JavaFX dialog without any button cannot be
        // closed, so Close is how the user dismisses it.
        super.getButtonTypes().add(ButtonType.CLOSE);
        this.translator = Translator.getTranslator();

        titleProperty().bind(translator.getStringBinding("scene.appTitle"));

        getDialogPane().setContent(new AboutView());
        setOnShown(e -> Jukebox.THREE_BEEPS.play());
    }

}
