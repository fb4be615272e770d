/*
 * Reports a Throwable to the user: title and header come from a translation key, and the full
 * stack trace sits in a read-only, wrapping text area inside the pane's expandable details,
 * together with a Copy button. setException fills the trace text; the constructor calls it, and it
 * can be called again to show another throwable. The sound played on showing depends on the alert
 * type, and title and header can be overridden through chained setters.
 */
package cz.valvilio.prf.counter.ui.dialog;

import cz.valvilio.prf.counter.Jukebox;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.ui.IconAlert;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.beans.binding.StringBinding;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class ExceptionDialog extends IconAlert {

    private final Label stackTraceLabel;
    private final TextArea stackTrace;

    public ExceptionDialog(AlertType alertType, Throwable thrwbl, String textKey) {
        super(alertType);
        setResizable(true);
        Translator translator = Translator.getTranslator();

        stackTraceLabel = new Label();
        stackTraceLabel.textProperty().bind(translator.getStringBinding("exceptionDialog.label"));
        stackTrace = new TextArea();
        stackTrace.setEditable(false);
        stackTrace.setWrapText(true);
        stackTrace.setMaxWidth(Double.MAX_VALUE);
        stackTrace.setMaxHeight(Double.MAX_VALUE);
        // Letting the text area grow both ways makes it fill the grid when the resizable dialog is
        // enlarged.
        GridPane.setVgrow(stackTrace, Priority.ALWAYS);
        GridPane.setHgrow(stackTrace, Priority.ALWAYS);

        titleProperty().bind(translator.getStringBinding(textKey + ".title"));
        headerTextProperty().bind(translator.getStringBinding(textKey + ".header"));
        
        Button copyButton = new Button();
        copyButton.textProperty().bind(translator.getStringBinding("btn.copy"));
        copyButton.setOnAction(e -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            // The text is read at click time, so after setException has replaced the trace, the
            // new trace is the one copied.
            content.putString(stackTrace.getText());
            clipboard.setContent(content);
        });

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.addRow(0, stackTraceLabel);
        expContent.addRow(1, stackTrace);
        expContent.addRow(2, copyButton);

        getDialogPane().setExpandableContent(expContent);

        setException(thrwbl);
        
        setOnShown(e -> {
            // WARNING and ERROR get the bad beep; any other type, for example INFORMATION, gets
            // three beeps.
            if (alertType == AlertType.WARNING || alertType == AlertType.ERROR) {
                Jukebox.BAD_BEEP.play();
            } else {
                Jukebox.THREE_BEEPS.play();
            }
        });
    }

    public ExceptionDialog setException(Throwable thrwbl) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace writes the trace, causes included, into the StringWriter; a null
        // throwable fails here with a NullPointerException.
        thrwbl.printStackTrace(pw);
        stackTrace.setText(sw.toString());
        return this;
    }

    public ExceptionDialog setDialogTitle(String title) {
        // Setting a bound property throws, so the binding is removed first; the title then no
        // longer follows language changes.
        titleProperty().unbind();
        titleProperty().setValue(title);
        return this;
    }

    public ExceptionDialog setHeader(String header) {
        headerTextProperty().unbind();
        headerTextProperty().setValue(header);
        return this;
    }

    public ExceptionDialog setDialogTitle(StringBinding title) {
        titleProperty().bind(title);
        return this;
    }

    public ExceptionDialog setHeader(StringBinding header) {
        headerTextProperty().bind(header);
        return this;
    }

}
