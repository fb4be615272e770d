package cz.valvilio.prf.counter.updatechecker;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.IconAlert;

/**
 * Tells the user that a newer version was downloaded and the program should be restarted.
 */
public class UpdateSuccessDialog extends IconAlert {

    public UpdateSuccessDialog() {
        super(AlertType.INFORMATION);
        Translator translator = Translator.getTranslator();
        titleProperty().bind(translator.getStringBinding("update.success.title"));
        headerTextProperty().bind(translator.getStringBinding("update.success.header"));
        contentTextProperty().bind(translator.getStringBinding("update.success.text"));
    }
}
