/*
 * Builds the About panel. The constructor loads the FXML template with this object as both root
 * and controller. The loader then injects the @FXML text nodes and calls initialize, which binds
 * them to translator string bindings. A failed load surfaces as FxmlTemplateLoadingException,
 * carrying the resource path and the IOException. The version text is the only one not bound; it
 * is set directly, once, from JfxApp.version.
 */
package cz.valvilio.prf.counter.ui.component.view;

import cz.valvilio.prf.counter.JfxApp;
import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains a template that and works as a view displayed within the AboutDialog.
 * It works as controller for the AboutView.fxml template.
 * Template: AboutView.fxml
 */
public class AboutView extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger(AboutView.class);

    /** Location of the FXML resource of this class */
    public static final String FXML_RESOURCE = "/fxml/component/view/AboutView.fxml";

    @FXML private Text appNameLabel;
    @FXML private Text quotationLabel;
    @FXML private Text acknowledgementLabel;
    @FXML private Text versionLabel;
    @FXML private Text versionStrLabel;
    @FXML private Text acknowledgementTableFirstTitleLabel;
    @FXML private Text acknowledgementTableFirstTextLabel;
    @FXML private Text acknowledgementTableSecondTitleLabel;
    @FXML private Text acknowledgementTableSecondTextLabel;

    /**
     * The same translator supplies the resource bundle used while loading and the string bindings
     * used afterwards.
     */
    private final Translator translator = Translator.getTranslator();

    /**
     * Creates a new AboutView instance.
     */
    public AboutView() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        fxmlLoader.setResources(translator.getResources());
        // Root and controller must both be set before load(), so the template's root element
        // becomes this VBox itself rather than a new node.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            // load() injects the fields and runs initialize before returning, so all texts are
            // bound by the time this line logs.
            fxmlLoader.load();
            LOGGER.debug("{} loaded.", AboutView.class.getName());
        } catch (IOException exception) {
            // Wrapping the checked IOException in this exception lets the constructor fail without
            // declaring a throws clause.
            throw new FxmlTemplateLoadingException("Failed to load the '" + FXML_RESOURCE + "' template", exception);
        }
        LOGGER.debug("Successfully constructed");
    }

    @FXML
    private void initialize() {
        bindTexts();
    }

    /**
     * Binds label texts to the language string Bindings of Translator.
     */
    private void bindTexts() {
        LOGGER.debug("Binding texts to language bundle...");
        appNameLabel.textProperty().bind(translator.getStringBinding("scene.appTitle"));
        quotationLabel.textProperty().bind(translator.getStringBinding("aboutDialog.quotation"));
        acknowledgementLabel.textProperty().bind(translator.getStringBinding("aboutDialog.acknowledgement"));
        versionLabel.textProperty().bind(translator.getStringBinding("aboutDialog.version"));
        // This text is set once rather than bound. Calling setText on any of the bound texts here
        // would throw instead.
        versionStrLabel.setText(JfxApp.version);
        acknowledgementTableFirstTitleLabel.textProperty().bind(translator.getStringBinding("aboutDialog.table.firstTitle"));
        acknowledgementTableFirstTextLabel.textProperty().bind(translator.getStringBinding("aboutDialog.table.firstText"));
        acknowledgementTableSecondTitleLabel.textProperty().bind(translator.getStringBinding("aboutDialog.table.secondTitle"));
        acknowledgementTableSecondTextLabel.textProperty().bind(translator.getStringBinding("aboutDialog.table.secondText"));
        LOGGER.debug("Labels text bind to language bundle.");
    }
}
