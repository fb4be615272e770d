/*
 * Lets the user pick a key: each key press on the dialog pane writes that key's name into a label
 * beside a translated prompt, and the same text property is exposed as the picked key code. Three
 * beeps sound once the dialog is shown.
 */
package cz.valvilio.prf.counter.ui.dialog;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.IconAlert;

import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyPicker extends IconAlert {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(KeyPicker.class);
    
    private final Label label;
    private final Label keyLabel;
    private final StringProperty keyCode;
    
    public KeyPicker(AlertType alertType) {
        super(alertType);
        
        Translator translator = Translator.getTranslator();
        
        titleProperty().bind(translator.getStringBinding("keyPicker.title"));
        headerTextProperty().bind(translator.getStringBinding("keyPicker.header"));
        
        setResizable(true);
        
        label = new Label();
        label.textProperty().bind(translator.getStringBinding("keyPicker.label"));
        
        keyLabel = new Label();
        // keyCode is the label's own text property, so reading it gives exactly what the user
        // sees, and setting it updates the label.
        keyCode = keyLabel.textProperty();
        
        GridPane content = new GridPane();
        content.setMaxWidth(Double.MAX_VALUE);
        
        content.add(label, 0, 0);
        content.add(keyLabel, 1, 0);
        
        getDialogPane().setContent(content);
        
        getDialogPane().setOnKeyPressed(e -> {
            // Stores the KeyCode name; for example, pressing F5 yields "F5", and a later press
            // overwrites the earlier one.
            keyCode.setValue(e.getCode().getName());
            LOGGER.debug("The key {} was pressed.", e.getCode().getName());
        });
        
        setOnShown(e -> Jukebox.THREE_BEEPS.play());
    }
    
    public StringProperty keyCodeProperty() {
        return keyCode;
    }
    
    public String getKeyCode() {
        return keyCode.get();
    }
}
