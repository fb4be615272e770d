/*
 * Builds a resizable, styled alert around a new SampleWrapperForm with a translated default title.
 * The fluent setters return the dialog, so a caller can chain a title and the SampleWrapper to
 * edit, and read validity back from the form afterwards.
 */
package cz.valvilio.prf.counter.ui.tab.manualcounter.dialog;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.tab.manualcounter.form.SampleWrapperForm;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SampleWrapper;

import java.io.IOException;

import javafx.beans.binding.StringBinding;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Alert with only an OK button that hosts a SampleWrapperForm. The constructor throws IOException
 * if the form cannot be loaded.
 */
public class SampleWrapperFormDialog extends IconAlert {
    private final SampleWrapperForm form;

    public SampleWrapperFormDialog() throws IOException {
        // AlertType.NONE brings no standard graphic or buttons of its own, so the OK passed here
        // is the only button.
        super(Alert.AlertType.NONE, null, ButtonType.OK);
        setResizable(true);
        Translator translator = Translator.getTranslator();
        // Sets a fixed translated title, which setDialogTitle may later replace or bind.
        super.setTitle(translator.getString("sampleEditor.title"));
        form = new SampleWrapperForm();
        // The stylesheet goes on the dialog pane so that the form's controls inside it take the
        // program's styles.
        super.getDialogPane().getStylesheets().add("/styles/Styles.css");
        getDialogPane().setContent(form);
    }

    public SampleWrapperFormDialog setDialogTitle(String title) {
        titleProperty().setValue(title);
        return this;
    }

    /**
     * After the title is bound, the String overload fails, because a bound property cannot be set
     * directly.
     */
    public SampleWrapperFormDialog setDialogTitle(StringBinding title) {
        titleProperty().bind(title);
        return this;
    }

    /**
     * Hands the wrapper to the form and returns this so the call can be chained.
     */
    public SampleWrapperFormDialog bindSampleWrapper(SampleWrapper sample) {
        this.form.bindSampleWrapper(sample);
        return this;
    }

    /**
     * Delegates to the form. This class closes on OK without checking it, so callers must check
     * it.
     */
    public boolean isValid() {
        return form.isValid();
    }

    public SampleWrapperForm getForm() {
        return form;
    }
}
