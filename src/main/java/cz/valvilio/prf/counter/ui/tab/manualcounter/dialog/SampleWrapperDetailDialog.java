/*
 * Shows a SampleWrapperView for one sample inside a resizable alert with a single Apply button.
 * The constructor sets a translated default title, builds the view, applies the editable flag and
 * stylesheet, and uses the view as the dialog content. The setDialogTitle overloads replace that
 * title with a fixed or bound value and return the dialog for chaining.
 */
package cz.valvilio.prf.counter.ui.tab.manualcounter.dialog;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.IconAlert;
import cz.valvilio.prf.counter.ui.component.view.AbstractSampleView;
import cz.valvilio.prf.counter.ui.tab.manualcounter.component.view.SampleWrapperView;
import cz.valvilio.prf.counter.ui.tab.manualcounter.model.SampleWrapper;

import java.io.IOException;

import javafx.beans.binding.StringBinding;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class SampleWrapperDetailDialog extends IconAlert {
    private final AbstractSampleView<SampleWrapper> sampleView;

    public SampleWrapperDetailDialog(SampleWrapper sample, boolean editable) throws IOException {
        // AlertType.NONE adds no default icon or buttons, and the null content text leaves room
        // for the view set below.
        super(Alert.AlertType.NONE, null, ButtonType.APPLY);
        setResizable(true);
        Translator translator = Translator.getTranslator();
        super.setTitle(translator.getString("sampleEditor.title"));
        sampleView = new SampleWrapperView().setSample(sample);
        sampleView.setEditable(editable);
        super.getDialogPane().getStylesheets().add("/styles/Styles.css");
        getDialogPane().setContent(sampleView);
    }

    /**
     * Setting a bound property throws, so this must not follow the StringBinding overload.
     */
    public SampleWrapperDetailDialog setDialogTitle(String title) {
        titleProperty().setValue(title);
        return this;
    }

    public SampleWrapperDetailDialog setDialogTitle(StringBinding title) {
        titleProperty().bind(title);
        return this;
    }

}
