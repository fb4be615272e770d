/*
 * Builds the export settings pane from an FXML layout: the user picks a CSV file path and one of
 * the two SampleExporter.CalculationType values, IND_DM2 or IND_M3. The constructor loads the
 * layout with this object as both root and controller, and the loader then calls initialize.
 * initialize binds the translated texts, attaches the enum values to the radio buttons, and adds
 * listeners that clear the "badInput" marking. Callers should run isValid first, which marks and
 * focuses the first missing input, and only then read getPath and getCalculationType.
 */
package cz.valvilio.prf.counter.ui.form;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;
import cz.valvilio.prf.counter.util.export.SampleExporter;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportForm extends GridPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportForm.class);
    /**
     * Resolved from the classpath root through getClass().getResource. Because setRoot(this) is
     * used, the layout must use fx:root with a GridPane-compatible root.
     */
    public static final String FXML_RESOURCE = "/fxml/component/form/ExportForm.fxml";
    @FXML
    private Label calculationLabel;
    @FXML
    private ToggleGroup calculationType;
    @FXML
    private RadioButton dm2RadioButton;
    @FXML
    private Label urlLabel;
    @FXML
    private RadioButton m3RadioButton;
    @FXML
    private Button browseButton;
    @FXML
    private TextField urlField;
    /**
     * Supplies the resource bundle for the FXML loader and the string bindings that keep the texts
     * in step with the chosen language.
     */
    private final Translator translator = Translator.getTranslator();

    /**
     * setRoot and setController must come before load, or the FXML cannot attach to this instance.
     * The checked IOException is rethrown as FxmlTemplateLoadingException, so callers do not have
     * to declare it.
     */
    public ExportForm() {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
            fxmlLoader.setResources(translator.getResources());
            fxmlLoader.setRoot(this);
            fxmlLoader.setController(this);

            fxmlLoader.load();
        } catch (IOException ex) {
            throw new FxmlTemplateLoadingException("Can not load the view.", ex);
        }
    }

    public void initialize() {
        LOGGER.debug("Initializing the texts");
        bindTexts();
        // The enum value travels in userData, so getCalculationType reads it straight from the
        // selected toggle without any mapping.
        dm2RadioButton.setUserData(SampleExporter.CalculationType.IND_DM2);
        m3RadioButton.setUserData(SampleExporter.CalculationType.IND_M3);
        LOGGER.debug("Binding the change of values.");
        // Any edit of the path clears the error marking that isValid set. Removing a style class
        // that is not present does nothing.
        urlField.textProperty().addListener(c -> {            
            urlLabel.getStyleClass().remove("badInput");
            urlField.getStyleClass().remove("badInput");
        });
        calculationType.selectedToggleProperty().addListener(c -> {
            dm2RadioButton.getStyleClass().remove("badInput");
            m3RadioButton.getStyleClass().remove("badInput");
            calculationLabel.getStyleClass().remove("badInput");
        });
        LOGGER.debug("Initialization finished.");
    }

    /**
     * Checks run in a fixed order, path first and then calculation type, and only the first
     * failure is marked and focused. Example: with both empty, the first call marks only the path;
     * once a path is typed, the next call marks the radio buttons.
     */
    public boolean isValid() {
        if(urlField.textProperty().isEmpty().get()) {
            urlField.requestFocus();
            // The contains check stops the class from being added twice on repeated failed calls.
            // ObservableList.remove(Object) drops only one copy, so a duplicate would survive the
            // clearing listener.
            if(!urlField.getStyleClass().contains("badInput")){
                urlField.getStyleClass().add("badInput");
                urlLabel.getStyleClass().add("badInput");
            }
            return false;
        } else if (calculationType.getSelectedToggle()==null) {
            dm2RadioButton.requestFocus();
            if(!dm2RadioButton.getStyleClass().contains("badInput")){
                dm2RadioButton.getStyleClass().add("badInput");
                m3RadioButton.getStyleClass().add("badInput");
                calculationLabel.getStyleClass().add("badInput");
            }
            return false;
        }
        return true;
    }

    private void bindTexts() {
        LOGGER.debug("Binding texts to language bundle...");
        calculationLabel.textProperty().bind(translator.getStringBinding("export.calculation"));
        dm2RadioButton.textProperty().bind(translator.getStringBinding("speciesInSample.inDM2"));
        urlLabel.textProperty().bind(translator.getStringBinding("export.fileLocation"));
        m3RadioButton.textProperty().bind(translator.getStringBinding("speciesInSample.inM3"));
        browseButton.textProperty().bind(translator.getStringBinding("btn.browse"));
        LOGGER.debug("Labels text bind to language bundle.");
    }

    @FXML
    private void browseAction(ActionEvent event) {
        // A new chooser is built on each click. The CSV filter is preselected, and the suggested
        // name is today's date in ISO year-month-day form plus ".csv".
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        fileChooser.setSelectedExtensionFilter(fileChooser.getExtensionFilters().get(0));
        fileChooser.setInitialFileName(LocalDate.now().format(DateTimeFormatter.ISO_DATE)+".csv");
        fileChooser.titleProperty().bind(translator.getStringBinding("export.title"));
        // The clicked node's window owns the dialog. A cancelled dialog returns null, which leaves
        // the current path unchanged.
        File file = fileChooser.showSaveDialog(((Node)event.getTarget()).getScene().getWindow());
        if(file != null) {
            urlField.setText(file.getPath());
        }
    }

    public String getPath() {
        return urlField.getText();
    }

    /**
     * Precondition: a toggle must be selected, which isValid checks. Otherwise getSelectedToggle()
     * returns null and this call fails.
     */
    public SampleExporter.CalculationType getCalculationType() {
        return (SampleExporter.CalculationType) calculationType.getSelectedToggle().getUserData();
    }
}
