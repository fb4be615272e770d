/*
 * Builds an application-modal window with a small progress spinner beside a translated message,
 * its title and text taken from Translator bindings.
 */
package cz.valvilio.prf.counter.updatechecker;

import cz.valvilio.prf.counter.Translator;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Modal window shown while the update check runs; {@link #close()} closes it.
 */
public class UpdateCheckDialog extends Stage {

    public UpdateCheckDialog() {
        Translator translator = Translator.getTranslator();
        // Modality must be set before the stage is first shown; application modal blocks input to
        // the program's other windows meanwhile.
        initModality(Modality.APPLICATION_MODAL);
        // Bound rather than set, so the title follows any later change in the binding's value.
        titleProperty().bind(translator.getStringBinding("update.check.title"));
        Label label = new Label();
        label.textProperty().bind(translator.getStringBinding("update.check.text"));
        ProgressIndicator progress = new ProgressIndicator();
        progress.setPrefSize(24, 24);
        HBox box = new HBox(10, progress, label);
        box.setPadding(new Insets(20));
        setScene(new Scene(box));
        getIcons().add(new Image(UpdateCheckDialog.class.getResourceAsStream("/icon.png")));
    }
}
