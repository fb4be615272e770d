/*
 * Shows the credits window: a CreditsView with a title bound to the translated credits title, and
 * three beeps once shown.
 */
package cz.valvilio.prf.counter.ui.dialog;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.component.view.CreditsView;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class CreditsDialog extends IconAlert {
    
    public CreditsDialog() {
        super(Alert.AlertType.NONE);
        
        // A NONE alert starts with no buttons, so Close is needed to dismiss it.
        super.getButtonTypes().add(ButtonType.CLOSE);
        
        titleProperty().bind(Translator.getTranslator().getStringBinding("creditsDialog.title"));
        
        getDialogPane().setContent(new CreditsView());
        
        setOnShown(e -> Jukebox.THREE_BEEPS.play());
    }
}
