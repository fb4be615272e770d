/*
 * Shows media credits. It loads its template with itself as root and controller, then binds the
 * localized header in initialize. It fills the body text with the contents of a classpath text
 * file.
 */
package cz.valvilio.prf.counter.ui.component.view;

import cz.valvilio.prf.counter.Translator;
import cz.valvilio.prf.counter.exceptions.FxmlTemplateLoadingException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreditsView extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreditsView.class);

    /** Location of the FXML resource of this class */
    public static final String FXML_RESOURCE = "/fxml/component/view/CreditsView.fxml";
    /**
     * Read once per view; its lines are joined with \n, so a trailing newline in the file does not
     * appear in the text.
     */
    public static final String CREDITS_FILE = "/media_credits.txt";

    private final Translator translator = Translator.getTranslator();

    @FXML private Text creditsView;
    @FXML private Text headerView;

    public CreditsView() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        fxmlLoader.setResources(translator.getResources());
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new FxmlTemplateLoadingException("Failed to load FXML template for the " + CreditsView.class, e);
        }

        LOGGER.debug("Successfully constructed");
    }

    @FXML
    private void initialize() {
        headerView.textProperty().bind(translator.getStringBinding("creditsDialog.content"));
        // The header wraps at whatever width the credits text uses, so both texts wrap alike.
        headerView.wrappingWidthProperty().bind(creditsView.wrappingWidthProperty());

        // requireNonNull raises NullPointerException if the credits resource is absent;
        // try-with-resources closes the reader after the lines are joined.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(Objects.requireNonNull(getClass().getResourceAsStream(CREDITS_FILE))))) {
            creditsView.setText(br.lines().collect(Collectors.joining("\n")));
        } catch (IOException ex) {
            LOGGER.error("Could not load the credit file", ex);
        }

    }
}
